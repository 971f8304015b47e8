package com.google.android.gms.maps.model;

/** Stand-in for the maps BitmapDescriptorFactory: a marker icon names its drawable. */
public class BitmapDescriptorFactory {

	public static class BitmapDescriptor {
		public final int resourceId;

		BitmapDescriptor(int resourceId) {
			this.resourceId = resourceId;
		}
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
