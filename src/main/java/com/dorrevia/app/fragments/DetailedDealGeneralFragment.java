/*
 * Shows the main tab of a deal and lets a logged-in user claim it. onCreateView copies image,
 * business name and city, title, description, fine print and closing time from the shared
 * TemporalPersistenceUtil.holdedDeal into the views, hiding the description and fine-print blocks
 * when they are empty. The get-deal button either sends doRequestGetDeal or asks the host
 * DetailedDealActivity to go to login. A successful claim marks the shared deal as bought and
 * tells the host activity to show the claimed state.
 */
package com.dorrevia.app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevia.app.R;
import com.dorrevia.app.activity.DetailedDealActivity;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.StringUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class DetailedDealGeneralFragment extends Fragment {

	private ImageView dealImageView;
	private TextView buisnessNameField;
	private TextView buisnessCityField;
	private TextView titleField;
	private TextView descriptionField;
	private TextView finePrintField;
	private TextView timeDescriptionField;
	private LinearLayout containerDescriptionField;
	/**
	 * Package-private, unlike the other view fields.
	 */
	View getDealButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.detaileddeal_general_layout, container, false);
		
		initComponentsFromMainView(rootView);

		// The placeholder shows until the image loads, so the view is never blank while it
		// downloads.
		Picasso.with(getActivity().getApplicationContext()).load(TemporalPersistenceUtil.holdedDeal.mobile_detail_image)
			.placeholder(R.drawable.general_nophoto_bg)
			.into(dealImageView);
		
		// Name and city are shown in upper case; a null value throws here.
		buisnessNameField.setText(TemporalPersistenceUtil.holdedDeal.business_name.toUpperCase());
		buisnessCityField.setText(TemporalPersistenceUtil.holdedDeal.business_city.toUpperCase());
		titleField.setText(TemporalPersistenceUtil.holdedDeal.title);
		// An empty description hides its container. Otherwise the text is passed through
		// StringUtils.validateString before it is shown.
		if (TemporalPersistenceUtil.holdedDeal.description.equals("")) {
			containerDescriptionField.setVisibility(TextView.GONE);
		} else {
			descriptionField.setText(StringUtils.validateString(TemporalPersistenceUtil.holdedDeal.description));
		}
		// Empty fine print hides its container and shows a separator instead; the text is still
		// set below, into the hidden view.
		if (TemporalPersistenceUtil.holdedDeal.fine_print.length() == 0) {
			rootView.findViewById(R.id.detaileddeal_general_fineprintcontainer_view).setVisibility(View.GONE);
			rootView.findViewById(R.id.separator_no_fine_print).setVisibility(View.VISIBLE);
		}
		finePrintField.setText(StringUtils.validateString(TemporalPersistenceUtil.holdedDeal.fine_print));
		timeDescriptionField.setText("THIS DEAL " + TemporalPersistenceUtil.holdedDeal.time_left_type + " TODAY AT " + TemporalPersistenceUtil.holdedDeal.max_to_time);
		
		return rootView;
	}

	private void initComponentsFromMainView(View rootView) {
		dealImageView = (ImageView) rootView.findViewById(R.id.detaileddeal_general_imageview);
		buisnessNameField = (TextView) rootView.findViewById(R.id.detaileddeal_general_buisnessname_field);
		buisnessCityField = (TextView) rootView.findViewById(R.id.detaileddeal_general_area_field);
		titleField = (TextView) rootView.findViewById(R.id.detaileddeal_general_title_field);
		descriptionField = (TextView) rootView.findViewById(R.id.detaileddeal_general_description_field);
		finePrintField = (TextView) rootView.findViewById(R.id.detaileddeal_general_fineprint_field);
		timeDescriptionField = (TextView) rootView.findViewById(R.id.detaileddeal_general_timedescription_field);
		containerDescriptionField = (LinearLayout) rootView.findViewById(R.id.container_detaileddeal_general_description_field);
		getDealButton = rootView.findViewById(R.id.detaileddeal_general_getdeal_button);
		// The logged-in check runs on every click, so a user who logs in and returns can claim
		// without the screen being rebuilt.
		getDealButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserUtils.isLogued(getActivity())) {
					doRequestGetDeal();
				} else {
					((DetailedDealActivity) getActivity()).redirectToLogin();
				}
			}
		});
	}
	
	/**
	 * Sends a GET to the host plus "get-mobile/", the deal's dl_id, and the device id. For
	 * example, dl_id 42 and device "abc" give host + "get-mobile/42/?device_id=abc".
	 */
	private void doRequestGetDeal() {
		final Dialog pDialog = DialogUtils.createLoadingMessage(getActivity(), "Please wait");
		pDialog.show();
    	final AsyncHttpClient client = new AsyncHttpClient();
    	
		Log.i("URL", ServerHostUtils.getServerHost() + "get-mobile/" + TemporalPersistenceUtil.holdedDeal.dl_id + "/?device_id=" + DeviceUtils.getDeviceId(getActivity()));
    	
		client.get(ServerHostUtils.getServerHost() + "get-mobile/" + TemporalPersistenceUtil.holdedDeal.dl_id + "/?device_id=" + DeviceUtils.getDeviceId(getActivity()), 
    				new AsyncHttpResponseHandler() {
	    	
				    	@Override
				    	public void onStart() {
				    		
				    	}

				    	// Only a response that HTTPRequestUtil.responseWasSuccess accepts changes
				    	// state. Any other response, or one that fails to parse, leaves the deal
				    	// unchanged, and onFinish then closes the dialog.
				    	@Override
			    		public void onSuccess(String response) {
			    			try {
							    JSONObject jresponse = new JSONObject(response);
							    Log.i("Response", jresponse.toString());
							    
							    if(HTTPRequestUtil.responseWasSuccess(jresponse)) {
							    	// The flag is set on the shared deal object as the string
							    	// "true", so other screens that read holdedDeal see the deal
							    	// as bought.
							    	TemporalPersistenceUtil.holdedDeal.already_bought = "true";
							    	pDialog.dismiss();
							    	Toast.makeText(getActivity(), "Bought!", Toast.LENGTH_SHORT).show();
							    	((DetailedDealActivity) getActivity()).showGotDeal();
							    	return;
							    }
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
			    		}

			    		@Override
				    	public void onFailure(Throwable e, String response) {
				    		Log.i("HTTP", "onFailure");
				    	}

				    	@Override
				    	public void onFinish() {
				    		pDialog.dismiss();
				    	}
			    	});
	}

}
