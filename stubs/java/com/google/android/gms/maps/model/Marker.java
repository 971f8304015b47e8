package com.google.android.gms.maps.model;

/** Stand-in for the maps Marker: a marker placed on the map. */
public class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}
}
