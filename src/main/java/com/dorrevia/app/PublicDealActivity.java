/*
 * Shows a voucher screen for the deal held in TemporalPersistenceUtil.holdedDeal, which every
 * view-filling step reads, so that field has to hold a deal when this activity is created.
 * onCreate inflates the layout, sets up the back action bar and title, then calls initComponents
 * to bind the views and fill them from that shared deal. The deal's expired flag chooses the
 * content text, the expiry colour and clock icon, whether the stamp shows and whether the image
 * goes through ExpiredDealsTransformation. Tapping the phone field starts a call, and the action
 * button opens MoreInfoPublicActivity.
 */
package com.dorrevia.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevia.app.picasso.transformations.ExpiredDealsTransformation;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.StringUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.squareup.picasso.Picasso;

public class PublicDealActivity extends DorreViaActivity {

	private TextView 	titleField;
	private TextView 	contentField;
	private TextView 	dealDescriptionField;
	private TextView 	finePrintField;
	private ImageView 	dealImageView;
	private TextView 	expiresField;
	private ImageView 	expiresIcon;
	private ImageView 	dealStampImageView;
	private TextView	businessNameField;
	private TextView 	businessAddressField;
	private TextView 	businessPhoneField;
	private TextView 	boughtOnField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.publicdeal_layout);
		
		initActionBar(R.layout.general_backactionbar_layout);
		setSupportTitle("Voucher");
		
		// This has to come after setContentView, because each findViewById inside it looks up ids
		// in that inflated layout and would return null before it.
		initComponents();
	}

	private void initComponents() {
		
		setActionButtonStyle(R.drawable.general_more_button_bg);
		setActionButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NavigationUtil.startActivity(PublicDealActivity.this, MoreInfoPublicActivity.class);
			}
		});
		
		titleField 				= (TextView) findViewById(R.id.publicdeal_title_field);
		contentField			= (TextView) findViewById(R.id.publicdeal_content_field); 
		dealDescriptionField 	= (TextView) findViewById(R.id.publicdeal_dealdescription_field); 
		dealImageView			= (ImageView) findViewById(R.id.publicdeal_dealimage_view);
		finePrintField			= (TextView) findViewById(R.id.publicdeal_fineprint_field);
		expiresField 			= (TextView) findViewById(R.id.publicdeal_expires_field);
		expiresIcon 			= (ImageView) findViewById(R.id.publicdeal_expires_icon);
		dealStampImageView		= (ImageView) findViewById(R.id.stamp_deal_expired);
		businessNameField		= (TextView) findViewById(R.id.publicdeal_businessname_field);
		businessAddressField	= (TextView) findViewById(R.id.publicdeal_businessaddress_field);
		businessPhoneField 		= (TextView) findViewById(R.id.publicdeal_businessphone_field);
		boughtOnField			= (TextView) findViewById(R.id.publicdeal_boughton_field);
		
		// The resource string is parsed as HTML, so markup inside it renders as styled text rather
		// than literal tags.
		titleField.setText(Html.fromHtml(getString(R.string.publicdeal_title_text)));
		
		dealDescriptionField.setText(TemporalPersistenceUtil.holdedDeal.title);
		
		// The business name is formatted into whichever string is chosen, so both variants take
		// the same single argument.
		if (TemporalPersistenceUtil.holdedDeal.expired) {
			contentField.setText(Html.fromHtml(getString(R.string.publicdeal_content_text_expired, TemporalPersistenceUtil.holdedDeal.business_name)));
		} else {
			contentField.setText(Html.fromHtml(getString(R.string.publicdeal_content_text, TemporalPersistenceUtil.holdedDeal.business_name)));
		}
		
		businessNameField.setText(TemporalPersistenceUtil.holdedDeal.business_name);
		businessAddressField.setText(TemporalPersistenceUtil.holdedDeal.business_address);
		businessPhoneField.setText(TemporalPersistenceUtil.holdedDeal.business_phone_number);
		businessPhoneField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// The dialled number comes from business_phone_number_digits, a separate field
				// from the business_phone_number text shown on screen; ACTION_CALL dials directly
				// and needs the CALL_PHONE permission.
				callIntent.setData(Uri.parse("tel:" + TemporalPersistenceUtil.holdedDeal.business_phone_number_digits));
				startActivity(callIntent);
			}
		});
		finePrintField.setText(StringUtils.validateString(TemporalPersistenceUtil.holdedDeal.fine_print));
		// Upper-cased before display; toUpperCase on a null expires_on would throw here.
		expiresField.setText(TemporalPersistenceUtil.holdedDeal.expires_on.toUpperCase());
		boughtOnField.setText(TemporalPersistenceUtil.holdedDeal.voucher_date);
		
		// Both branches set the colour, icon, stamp visibility and image, so none of them depend
		// on the layout's defaults.
		if (TemporalPersistenceUtil.holdedDeal.expired) {
			expiresField.setTextColor(Color.parseColor("#909299"));
			expiresIcon.setImageResource(R.drawable.general_clock_disabled_icon);
			dealStampImageView.setVisibility(View.VISIBLE);
			// Picasso loads detail_image asynchronously and applies the transformation to the
			// loaded bitmap before placing it in dealImageView.
			Picasso.with(getApplicationContext()).load(TemporalPersistenceUtil.holdedDeal.detail_image).transform(new ExpiredDealsTransformation()).into(dealImageView);
		} else {
			expiresField.setTextColor(Color.parseColor("#FC5F0C"));
			expiresIcon.setImageResource(R.drawable.general_clock_selected_icon);
			dealStampImageView.setVisibility(View.GONE);
			Picasso.with(getApplicationContext()).load(TemporalPersistenceUtil.holdedDeal.detail_image).into(dealImageView);
		}
		
		
		
	}

}
