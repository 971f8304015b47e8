package com.google.android.gms.maps.model;

/** Stand-in for the maps MarkerOptions: where a marker goes and its icon. */
public class MarkerOptions {

	LatLng position;
	BitmapDescriptorFactory.BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptorFactory.BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
