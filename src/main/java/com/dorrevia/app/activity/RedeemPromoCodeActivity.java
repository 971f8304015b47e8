/*
 * Lets the user type a promo code and redeem it with a GET to the deals redeem-voucher endpoint,
 * with the code in the path and the device id in the query. The screen switches between three
 * states by toggling visibility: the entry form, a success panel whose button opens
 * MyVouchersActivity, and an error panel whose button restores the form. A user who is not logged
 * in is sent to LoginActivity for a result instead of making the request. Network failures show an
 * alert and leave the form as it is.
 */
package com.dorrevia.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.MyVouchersActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class RedeemPromoCodeActivity extends DorreViaActivity {

	private EditText txtpromoCodeField;
	private TextView lblerrorCode;
	private TextView lbltitlePromoCode;
	private TextView lbldescriptionPromoCode;
	private TextView lblsuccessCode;
	private LinearLayout promoCodeContainer;
	private LinearLayout promoContainer;
	private LinearLayout btnPromoContainer;
	private LinearLayout btnSuccessContainer;
	private LinearLayout btnErrorContainer;
	/**
	 * Request code for the login screen that opens when a signed-out user presses redeem.
	 */
	public final static int REQUEST_CODE_REDIRECT_LOGIN = 51;

	@Override
	public void onStart() {
		super.onStart();

		// The tracker is initialised on each start, but this screen sends no event.
		TemporalPersistenceUtil.initTracker(getApplicationContext());
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.redeem_promo_code);
		initActionBar(R.layout.general_backactionbar_layout);
		setSupportTitle("Promo Code");
		initComponents();
	}

	private void initComponents() {
		txtpromoCodeField = (EditText)this.findViewById(R.id.redeem_promo_code_field);
		lblerrorCode = (TextView)this.findViewById(R.id.lbl_error_promo_code);
		lbltitlePromoCode = (TextView)this.findViewById(R.id.lbl_title_promo_code);
		lbldescriptionPromoCode = (TextView)this.findViewById(R.id.lbl_description_promo_code);
		lblsuccessCode = (TextView)this.findViewById(R.id.lbl_success_promo_code);
		promoCodeContainer = (LinearLayout)this.findViewById(R.id.container_promo_code);
		promoContainer = (LinearLayout)this.findViewById(R.id.container_txt_promo_code);
		btnErrorContainer = (LinearLayout)this.findViewById(R.id.error_promo_code_button);
		btnPromoContainer = (LinearLayout)this.findViewById(R.id.redeem_promo_code_button);
		btnSuccessContainer = (LinearLayout)this.findViewById(R.id.success_promo_code_button);
		
		// Login status is checked on each click. A signed-out user goes to LoginActivity with
		// REQUEST_CODE_REDIRECT_LOGIN, and no request is sent.
		btnPromoContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!txtpromoCodeField.getText().equals(""))
				{
					if (UserUtils.isLogued(RedeemPromoCodeActivity.this)) {
						doRedeemPromoCodeRequest();
					} else {
						NavigationUtil.startActivityForResult(RedeemPromoCodeActivity.this, LoginActivity.class, REQUEST_CODE_REDIRECT_LOGIN);
					}
				}				
			}
			
		});
		
		btnSuccessContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSuccesRedeemPromoCodeClick();
			}
			
		});
		
		btnErrorContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onErrorRedeemPromoCodeClick();	
			}
			
		});
		
		
	}
	/**
	 * Opens the vouchers list without finishing, so going back returns to the success panel.
	 */
	public void onSuccesRedeemPromoCodeClick()
	{
		NavigationUtil.startActivity(this, MyVouchersActivity.class);
	}
	/**
	 * Reverses the visibility changes made by the error branch in doRedeemPromoCodeRequest. The
	 * typed text is not cleared, so the user can correct the code and try again.
	 */
	public void onErrorRedeemPromoCodeClick()
	{
		lbltitlePromoCode.setVisibility(View.VISIBLE);
		lbldescriptionPromoCode.setVisibility(View.VISIBLE);
		promoContainer.setVisibility(View.VISIBLE);
		txtpromoCodeField.setVisibility(View.VISIBLE);
		btnErrorContainer.setVisibility(View.GONE);
		promoCodeContainer.setVisibility(View.GONE);
		lblerrorCode.setVisibility(View.GONE);
	}
	
	private void doRedeemPromoCodeRequest() {
		// Only request when a code was typed
		if(txtpromoCodeField.getText().length()>0)
		{
			final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
			pDialog.show();
			try {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				
		        // Uri.encode escapes characters such as spaces and slashes so the typed code stays
		        // a single path segment; for example, "AB 12" becomes "AB%2012".
		        client.get(ServerHostUtils.getServerHost() + "api/deals/redeem-voucher/"+Uri.encode(txtpromoCodeField.getText().toString())+"/?device_id=" + DeviceUtils.getDeviceId(this), params, new AsyncHttpResponseHandler() {
		
		            @Override
		            public void onSuccess(String content) {
		            	pDialog.dismiss();
		            	try {
		            		
		    				JSONObject jresponse = new JSONObject(content);
		    				Log.i("promo code - response", "" + content);
		   				 // API_SUCCESS shows the success panel and any other code shows the error
		   				 // panel, and both hide the entry form. A JSON parse error changes nothing
		   				 // except the dialog already dismissed above.
		   				 if (jresponse.getString("code").equals("API_SUCCESS")) {
		   					 lbltitlePromoCode.setVisibility(View.GONE);
		   					 lbldescriptionPromoCode.setVisibility(View.GONE);
		   					promoContainer.setVisibility(View.GONE);
		   					txtpromoCodeField.setVisibility(View.GONE);
		   					btnSuccessContainer.setVisibility(View.VISIBLE);
		   					promoCodeContainer.setVisibility(View.VISIBLE);
		   					lblsuccessCode.setVisibility(View.VISIBLE);
		   					lblsuccessCode.setText(Html.fromHtml(RedeemPromoCodeActivity.this.getString(R.string.title_success_promo_code)));
		   				 } else {
		   					lbltitlePromoCode.setVisibility(View.GONE);
		   					lbldescriptionPromoCode.setVisibility(View.GONE);
		   					promoContainer.setVisibility(View.GONE);
		   					txtpromoCodeField.setVisibility(View.GONE);
		   					btnErrorContainer.setVisibility(View.VISIBLE);
		   					promoCodeContainer.setVisibility(View.VISIBLE);
		   					lblerrorCode.setVisibility(View.VISIBLE);
		   					lblerrorCode.setText(Html.fromHtml(RedeemPromoCodeActivity.this.getString(R.string.title_error_promo_code)));
		   					 
		   				 }
		   				
		   			} catch (Exception e) {
		   				e.printStackTrace();
		   			}
	  				
		            }
		
		            @Override
		            public void onFailure(Throwable error, String content) {
		            	pDialog.dismiss();
		            	Log.i("fail", "onFailure: " + content);
		            	showFailureDialog();
		            }
		        });
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			
		}
		else
		{
			// This branch is reached when the field is empty, and no request is made.
			Dialog pDialog = DialogUtils.createAlertMessage(this, "Type a promo code first!");
			pDialog.show();
		}
	}
	/**
	 * Used only for network failures. Codes the server rejects show the error panel instead.
	 */
	private void showFailureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("There was an error in the comunication, please try again.")
			   .setPositiveButton("Ok", null).show();
	}

}
