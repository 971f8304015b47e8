/*
 * Shows where the deal held in TemporalPersistenceUtil.holdedDeal takes place: business name,
 * address, phone, a closing-time sentence and a small static map with a marker at the business.
 * onCreateView fills the text fields. onActivityCreated finds or adds a SupportMapFragment in the
 * child fragment manager under map_container. onResume configures that map the first time it runs.
 * Tapping the phone places a call. Tapping the address or the marker hands off to
 * DetailedDealActivity.navigateToLocation, so the fragment only works inside that activity.
 */
package com.dorrevia.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorrevia.app.R;
import com.dorrevia.app.activity.DetailedDealActivity;
import com.dorrevia.app.utils.StringUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;

public class DetailedDealLocationFragment extends Fragment {
	
	private TextView buisnessNameField;
	private TextView buisnessAddressField;
	private TextView buisnessPhoneField;
	private TextView timeDescriptionField;
	
	private SupportMapFragment fragment;
	private GoogleMap mapView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.detaileddeal_location_layout, container, false);

		initComponentsFromMainView(rootView);
		
		buisnessNameField.setText(TemporalPersistenceUtil.holdedDeal.business_name);
		buisnessAddressField.setText(StringUtils.validateString(TemporalPersistenceUtil.holdedDeal.business_address));
		buisnessPhoneField.setText(StringUtils.validateString(TemporalPersistenceUtil.holdedDeal.business_phone_number));
		// Plain concatenation of two deal fields: if time_left_type were "ENDS" and max_to_time
		// "9PM", the text reads "THIS DEAL ENDS TODAY AT 9PM".
		timeDescriptionField.setText("THIS DEAL " + TemporalPersistenceUtil.holdedDeal.time_left_type + " TODAY AT " + TemporalPersistenceUtil.holdedDeal.max_to_time);
		
		return rootView;
	}
	
	private void initComponentsFromMainView(View rootView) {
		buisnessNameField = (TextView)rootView.findViewById(R.id.detaileddeal_location_businessname_field);
		buisnessAddressField = (TextView)rootView.findViewById(R.id.detaileddeal_location_businessaddress_field);
		buisnessPhoneField = (TextView)rootView.findViewById(R.id.detaileddeal_location_phone_field);
		timeDescriptionField = (TextView)rootView.findViewById(R.id.detaileddeal_location_timedescription_field);
		
		// The call uses business_phone_number_digits, not the formatted number shown in the field,
		// and ACTION_CALL dials at once instead of opening the dialer.
		buisnessPhoneField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				Log.i("PHONE", TemporalPersistenceUtil.holdedDeal.business_phone_number_digits);
				callIntent.setData(Uri.parse("tel:"+TemporalPersistenceUtil.holdedDeal.business_phone_number_digits));
				startActivity(callIntent);
			}
		});
		
		buisnessAddressField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cast throws ClassCastException if the host activity is not a
				// DetailedDealActivity.
				DetailedDealActivity parentActivity = (DetailedDealActivity)getActivity();
				parentActivity.navigateToLocation();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentManager fm = getChildFragmentManager();
        // Reuses a map fragment the child manager already holds, such as one restored after
        // re-creation, so a second map is not added into the same container.
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, fragment).commit();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Because mapView stays set after the first pass, later resumes skip this block and the
		// marker and listener are not added again.
		if (mapView == null) {
			// Set up the map once: static view with a marker at the business location
			mapView = fragment.getMap();
			// Coordinates are stored as strings; Double.valueOf throws NumberFormatException on
			// non-numeric text and NullPointerException on null.
			final LatLng position = new LatLng(Double.valueOf(TemporalPersistenceUtil.holdedDeal.business_geo_lat),
	        																Double.valueOf(TemporalPersistenceUtil.holdedDeal.business_geo_long));
			// All gestures are off, so the map works as a fixed preview that the user cannot pan
			// or zoom.
			mapView.getUiSettings().setAllGesturesEnabled(false);
			mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					DetailedDealActivity parentActivity = (DetailedDealActivity)getActivity();
					// Returning true consumes the tap and suppresses the map's default marker
					// behaviour; returning false lets it run.
					return parentActivity.navigateToLocation();
				}
			});
			
			mapView.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.general_mapmarker_icon)));
			// Centres the camera on the business at zoom level 13 without animation.
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13));
		}
	}
}
