/*
 * Displays the signed-in user's profile. onResume refreshes the name, email and phone from
 * UserUtils each time the screen comes to the front. onCreate loads the avatar once through
 * Picasso, resized to 205 by 205 and passed through AvatarTransformation. The cog action button
 * opens EditProfileActivity for a result, and an OK from it is passed on to this screen's caller
 * before this screen closes.
 */
package com.dorrevia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.MyVouchersActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.picasso.transformations.AvatarTransformation;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.SignoutFlowInterface;
import com.dorrevia.app.utils.UserUtils;
import com.squareup.picasso.Picasso;

public class ProfileActivity extends DorreViaActivity implements SignoutFlowInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_layout);
		
		initComponents();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// These are read on every resume rather than once in onCreate, so the values are current
		// whenever the user comes back from another screen.
		nameField.setText(UserUtils.getUserCompleteName(getApplicationContext()));
		emailField.setText(UserUtils.getUserField(this, "email"));
		phoneField.setText(UserUtils.getUserField(this, "phone"));
	}
	
	private ImageView avatarImageView;
	private TextView nameField;
	private TextView emailField;
	private TextView phoneField;
	
	private void initComponents() {
		initActionBar(R.layout.general_backactionbar_layout);
		findViewById(R.id.general_actionbaraction_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoEditProfile();
			}
			
		});
		setSupportTitle("Profile");
		setActionButtonStyle(R.drawable.general_cog_icon);
		setActionButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoEditProfile();
			}
			
		});
		
		avatarImageView = (ImageView)findViewById(R.id.profile_avatar_imageview);
		
		nameField = (TextView)findViewById(R.id.profile_name_field);
		emailField = (TextView)findViewById(R.id.profile_email_field);
		phoneField = (TextView)findViewById(R.id.profile_phone_field);
		
		// With no avatar URL, the image view keeps whatever its layout sets.
		if (UserUtils.getUserFieldAvatar(this) != null) {
			Picasso.with(getApplicationContext())
				   .load(UserUtils.getUserFieldAvatar(this)).resize(205, 205).transform(new AvatarTransformation()).into(avatarImageView);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code matches gotoEditProfile. On RESULT_OK the edit result is forwarded to
		// this screen's caller with result code 400, and this screen closes.
		if (requestCode == ACTIVITY_LOGOUT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				setResult(400, data);
				finish();
			}
		}
	}
	
	public void onMyVouchersClick(View v) {
		NavigationUtil.startActivity(this, MyVouchersActivity.class);
	}

	public void gotoEditProfile() {
		// ACTIVITY_LOGOUT_REQUEST_CODE is the code onActivityResult checks to recognise the edit
		// screen's answer.
		NavigationUtil.startActivityForResult(this, EditProfileActivity.class, ACTIVITY_LOGOUT_REQUEST_CODE);
	}
}
