/*
 * Fills the business tab of a deal's detail screen from the deal held in
 * TemporalPersistenceUtil.holdedDeal, which must be set before this view is created. onCreateView
 * first looks up the views and wires the phone click (initComponentsFromMainView), then shows or
 * hides the social buttons (validateSocials), then copies image, name, address, phone, description
 * and closing time into the views. Clicks read holdedDeal again when they fire, so they follow
 * later changes to that shared object. The address click and the cast in it need the host activity
 * to be a DetailedDealActivity.
 */
package com.dorrevia.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevia.app.R;
import com.dorrevia.app.activity.DetailedDealActivity;
import com.dorrevia.app.utils.StringUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.squareup.picasso.Picasso;

public class DetailedDealAboutFragment extends Fragment {

	private TextView buisnessNameField;
	private TextView businessAddressField;
	private TextView businessDescriptionField;
	private ImageView businessImageView;
	private LinearLayout businessDescriptionContainer;
	private TextView timeDescriptionField;
	private TextView businessPhoneField;
	private View lineSeparatorDescriptor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated against the container without attaching, so the container's layout params apply
		// and the framework adds the view.
		View rootView = inflater.inflate(R.layout.detaileddeal_about_layout, container, false);
		
		// Must run before the setText calls below, which use the fields it assigns.
		initComponentsFromMainView(rootView);
		
		validateSocials(rootView);

		// The image load is skipped when there is no image address, leaving the layout's default
		// image in place.
		if(TemporalPersistenceUtil.holdedDeal.business_image != null)
			Picasso.with(getActivity().getApplicationContext())
				.load(TemporalPersistenceUtil.holdedDeal.business_image)
				.into(businessImageView);
			
		
		buisnessNameField.setText(TemporalPersistenceUtil.holdedDeal.business_name);
		
		businessAddressField.setText(TemporalPersistenceUtil.holdedDeal.business_address);
		
		businessPhoneField.setText(TemporalPersistenceUtil.holdedDeal.business_phone_number);

		// The description view is looked up again here together with its container and separator,
		// which the hide or show choice below needs.
		businessDescriptionContainer = (LinearLayout) rootView.findViewById(R.id.containter_detaileddeal_about_businessdescription_field);
		businessDescriptionField = (TextView) rootView.findViewById(R.id.detaileddeal_about_businessdescription_field);
		lineSeparatorDescriptor = rootView.findViewById(R.id.separator_description);
		// An empty description hides its whole container and shows the separator line instead. A
		// null description throws here, so holdedDeal must supply at least an empty string.
		if (TemporalPersistenceUtil.holdedDeal.business_description.equals("")) {
			businessDescriptionContainer.setVisibility(TextView.GONE);
			lineSeparatorDescriptor.setVisibility(TextView.VISIBLE);
		} else {
			businessDescriptionContainer.setVisibility(TextView.VISIBLE);
			businessDescriptionField.setText(StringUtils.validateString(TemporalPersistenceUtil.holdedDeal.business_description ));
		}
		
		// Example: time_left_type "ENDS" and max_to_time "9PM" give "THIS DEAL ENDS TODAY AT 9PM".
		timeDescriptionField.setText("THIS DEAL " + TemporalPersistenceUtil.holdedDeal.time_left_type + " TODAY AT " + TemporalPersistenceUtil.holdedDeal.max_to_time);
		
		// Tapping the address hands navigation to the host activity.
		businessAddressField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DetailedDealActivity parentActivity= (DetailedDealActivity)getActivity();
				parentActivity.navigateToLocation();
			}
		});
		
		return rootView;
	}
	
	private void initComponentsFromMainView(View rootView) {
		businessImageView = (ImageView) rootView.findViewById(R.id.detaileddeal_about_imageview);
		buisnessNameField = (TextView) rootView.findViewById(R.id.detaileddeal_about_businessname_field);
		businessAddressField = (TextView) rootView.findViewById(R.id.detaileddeal_about_businessaddress_field);
		businessPhoneField = (TextView) rootView.findViewById(R.id.detaileddeal_about_phone_field);
		timeDescriptionField = (TextView) rootView.findViewById(R.id.detaileddeal_about_timedescription_field);
		businessDescriptionField = (TextView) rootView.findViewById(R.id.detaileddeal_about_businessdescription_field);
		
		// The call uses business_phone_number_digits, not the formatted number shown in the view.
		// ACTION_CALL dials directly and needs the CALL_PHONE permission.
		businessPhoneField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				Log.i("PHONE", TemporalPersistenceUtil.holdedDeal.business_phone_number_digits);
				callIntent.setData(Uri.parse("tel:" + TemporalPersistenceUtil.holdedDeal.business_phone_number_digits));
				startActivity(callIntent);
			}
		});
	}
	
	/**
	 * Each of the three social buttons is hidden when its profile address is empty; otherwise its
	 * click opens that address. The address is read at click time, not when the listener is set.
	 */
	private void validateSocials(View view) {
		if(StringUtils.isEmpty(TemporalPersistenceUtil.holdedDeal.business_facebook_profile))
			view.findViewById(R.id.detaileddeal_about_busisnessfb_button).setVisibility(View.GONE);
		else
			view.findViewById(R.id.detaileddeal_about_busisnessfb_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					launchURL(TemporalPersistenceUtil.holdedDeal.business_facebook_profile);
				}
			});
		
		if(StringUtils.isEmpty(TemporalPersistenceUtil.holdedDeal.business_twitter_profile))
			view.findViewById(R.id.detaileddeal_about_busisnesstt_button).setVisibility(View.GONE);
		else
			view.findViewById(R.id.detaileddeal_about_busisnesstt_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					launchURL(TemporalPersistenceUtil.holdedDeal.business_twitter_profile);
				}
			});
		
		if(StringUtils.isEmpty(TemporalPersistenceUtil.holdedDeal.business_google_profile))
			view.findViewById(R.id.detaileddeal_about_busisnessgp_button).setVisibility(View.GONE);
		else
			view.findViewById(R.id.detaileddeal_about_busisnessgp_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					launchURL(TemporalPersistenceUtil.holdedDeal.business_google_profile);
				}
			});
	}
	
	/**
	 * Opens the address with an ACTION_VIEW intent, letting the system choose the app.
	 */
	private void launchURL(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

}
