/*
 * Shows the voucher for the deal in TemporalPersistenceUtil.holdedDeal, which must be set before
 * this screen starts because initComponents reads it at once. The expired flag picks the grey or
 * orange styling, the stamp and the image transformation. Together with is_printed_only it also
 * picks one of four content texts. The reveal button calls getPromoCard, which stores the promo
 * card in holdedPromoCard and opens PromoCardActivity. When that request finishes,
 * requestMyVouchers refetches the bought deals and copies is_code_revealed back onto holdedDeal.
 * setStatusRevealedCode shows holdedDeal.reveal_code after a reveal-voucher-code call and
 * refreshes the same way.
 */
package com.dorrevia.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.MoreInfoExclusiveActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.models.DealModel;
import com.dorrevia.app.picasso.transformations.ExpiredDealsTransformation;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.StringUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExclusiveDealActivity extends DorreViaActivity {

    private TextView titleField;
    private TextView contentField;
    private TextView dealDescriptionField; //Is the text under the Deal Image
    private TextView businessNameField;
    private TextView businessAddressField;
    private TextView businessPhoneField;
    private TextView boughtOnField;
    private TextView refCodeField;

    private TextView finePrintField;
    private TextView expiresField;
    private ImageView expiresIcon;
    private ImageView dealImageView;
    private ImageView dealReferenceImageView;
    private ImageView dealStampImageView;
    private RelativeLayout containerRevealedCode;
    private TextView lblRevealedCodeNumber;
    private LinearLayout containerRevealCodeButton;
    private LinearLayout btnRevealCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exclusivedeal_layout);

        this.initActionBar(R.layout.general_backactionbar_layout);
        this.setSupportTitle("Voucher");

        initComponents();
    }

    private void initComponents() {
        // The action button opens MoreInfoExclusiveActivity rather than finishing, as a back or
        // done button would.
        this.setActionButtonStyle(R.drawable.general_more_button_bg);
        this.setActionButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtil.startActivity(ExclusiveDealActivity.this, MoreInfoExclusiveActivity.class);
            }
        });

        titleField = (TextView) findViewById(R.id.exclusivedeal_title_field);
        contentField = (TextView) findViewById(R.id.exclusivedeal_content_field);
        dealDescriptionField = (TextView) findViewById(R.id.exclusivedeal_dealdescription_field);

        dealImageView = (ImageView) findViewById(R.id.exclusivedeal_dealimage_view);
        finePrintField = (TextView) findViewById(R.id.exclusivedeal_fineprint_field);
        expiresField = (TextView) findViewById(R.id.exclusivedeal_expires_field);
        expiresIcon = (ImageView) findViewById(R.id.exclusivedeal_expires_image_view);
        dealReferenceImageView = (ImageView) findViewById(R.id.exclusivedeal_coupon_view);
        dealStampImageView = (ImageView) findViewById(R.id.stamp_deal_expired);

        containerRevealedCode = (RelativeLayout)findViewById(R.id.container_revealed_code);
        lblRevealedCodeNumber = (TextView)findViewById(R.id.exclusivedeal_revealed_code_field);
        containerRevealCodeButton = (LinearLayout) findViewById(R.id.container_bottom_reveal_code);
        btnRevealCode = (LinearLayout) findViewById(R.id.exclusivedeal_reveal_code_button);
        btnRevealCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Tapping reveal fetches the promo card rather than calling
                    // setStatusRevealedCode.
                    getPromoCard();
            }
        });

        // The reveal button appears only when the deal carries a reveal_code. The expired branch
        // below runs afterwards and hides it again, so an expired deal never shows it.
        if(TemporalPersistenceUtil.holdedDeal.reveal_code != null){
            containerRevealCodeButton.setVisibility(View.VISIBLE);
        }else{
            containerRevealCodeButton.setVisibility(View.GONE);
        }


        if( TemporalPersistenceUtil.holdedDeal.expired ) {
            containerRevealCodeButton.setVisibility(View.GONE);
            // Grey text and the disabled clock mark an expired deal; the orange value in the other
            // branch marks a live one.
            expiresField.setTextColor(Color.parseColor("#909299"));
            expiresIcon.setImageResource(R.drawable.general_clock_disabled_icon);
            dealStampImageView.setVisibility(View.VISIBLE);
            // Expired deals load detail_image through ExpiredDealsTransformation, and the expired
            // stamp view is shown over it.
            Picasso.with(this.getApplicationContext()).load(
                    TemporalPersistenceUtil.holdedDeal.detail_image)
                    .transform(new ExpiredDealsTransformation()).into(dealImageView);
        } else {
            expiresField.setTextColor(Color.parseColor("#FC5F0C"));
            expiresIcon.setImageResource(R.drawable.general_clock_selected_icon);
            dealStampImageView.setVisibility(View.GONE);
            Picasso.with(this.getApplicationContext()).load(
                    TemporalPersistenceUtil.holdedDeal.detail_image)
                    .into(dealImageView);
        }



        businessNameField = (TextView) findViewById(R.id.exclusivedeal_businessname_field);
        businessAddressField = (TextView) findViewById(R.id.exclusivedeal_businessaddress_field);
        businessPhoneField = (TextView) findViewById(R.id.exclusivedeal_businessphone_field);
        boughtOnField = (TextView) findViewById(R.id.exclusivedeal_boughton_field);
        refCodeField = (TextView) findViewById(R.id.exclusivedeal_refcode_field);

        titleField.setText(Html.fromHtml(getString(R.string.exclusivedeal_title_text)));

        // is_printed_only is compared as the string "true", so null or any other value takes the
        // no-print texts. For example, "true" with expired false selects
        // exclusivedeal_content_print_text.
        if("true".equals(TemporalPersistenceUtil.holdedDeal.is_printed_only)){
            if(TemporalPersistenceUtil.holdedDeal.expired){
                // Each content string is formatted with business_name and then rendered as HTML.
                contentField.setText(Html.fromHtml(getString(R.string.exclusivedeal_content_print_text_expired,TemporalPersistenceUtil.holdedDeal.business_name)));
            }else{
                contentField.setText(Html.fromHtml(getString(R.string.exclusivedeal_content_print_text, TemporalPersistenceUtil.holdedDeal.business_name)));
            }
        }else{
            if(TemporalPersistenceUtil.holdedDeal.expired){
                contentField.setText(Html.fromHtml(getString(R.string.exclusivedeal_content_no_print_text_expired,TemporalPersistenceUtil.holdedDeal.business_name)));
            }else{
                contentField.setText(Html.fromHtml(getString(R.string.exclusivedeal_content_no_print_text, TemporalPersistenceUtil.holdedDeal.business_name)));
            }
        }

        dealDescriptionField.setText(TemporalPersistenceUtil.holdedDeal.title);

        businessNameField.setText(TemporalPersistenceUtil.holdedDeal.business_name);
        businessAddressField.setText(TemporalPersistenceUtil.holdedDeal.business_address);
        businessPhoneField.setText(TemporalPersistenceUtil.holdedDeal.business_phone_number);
        businessPhoneField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // Dials business_phone_number_digits, not the displayed business_phone_number.
                // ACTION_CALL places the call directly, so the app needs the CALL_PHONE
                // permission.
                callIntent.setData(Uri.parse("tel:" + TemporalPersistenceUtil.holdedDeal.business_phone_number_digits));
                startActivity(callIntent);
            }
        });

        finePrintField.setText(StringUtils.validateString(TemporalPersistenceUtil.holdedDeal.fine_print));

        // expires_on must be non-null here because it is upper-cased before being shown.
        expiresField.setText(TemporalPersistenceUtil.holdedDeal.expires_on.toUpperCase());
        boughtOnField.setText(TemporalPersistenceUtil.holdedDeal.voucher_date);
        refCodeField.setText("Ref Cod. " + TemporalPersistenceUtil.holdedDeal.uuid_code);

        // The reference-image container is shown only for a non-null, non-empty reference_image.
        // Otherwise it is hidden and no load starts.
        if( (TemporalPersistenceUtil.holdedDeal.reference_image != null) && TemporalPersistenceUtil.holdedDeal.reference_image.length() > 0 ) {
            findViewById(R.id.exclusivedeal_ref_imageview_container).setVisibility(View.VISIBLE);
            Picasso.with(this.getApplicationContext()).load(
                    TemporalPersistenceUtil.holdedDeal.reference_image)
                    .into(dealReferenceImageView);
        } else {
            findViewById(R.id.exclusivedeal_ref_imageview_container).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the voucher code as revealed on the server. On any success reply it shows the
     * reveal_code already held in holdedDeal; the response body is only logged and parsed.
     */
    private void setStatusRevealedCode(){

        final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
        pDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        Log.i("URL",ServerHostUtils.getServerHost() + "api/deals/reveal-voucher-code/"+TemporalPersistenceUtil.holdedDeal.id+"/?device_id=" + DeviceUtils.getDeviceId(this));

        client.get(ServerHostUtils.getServerHost() + "api/deals/reveal-voucher-code/"+TemporalPersistenceUtil.holdedDeal.id+"/?device_id=" + DeviceUtils.getDeviceId(this),
                new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(String response) {
                        containerRevealedCode.setVisibility(View.VISIBLE);
                        // Five spaces pad each side of the code inside the revealed-code box.
                        lblRevealedCodeNumber.setText("     "+TemporalPersistenceUtil.holdedDeal.reveal_code+"     ");
                        // Once the code is shown the reveal button is hidden, so it cannot be
                        // tapped again on this screen.
                        containerRevealCodeButton.setVisibility(View.GONE);
                        try {


                            Log.i("Response", response);
                            JSONObject jresponse = new JSONObject(response);
                            Log.i("Response", response);

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Throwable e, String response){
                        Log.i("HTTP", "onFailure:" + e);
                    }

                    @Override
                    public void onFinish(){
                        try {
                            //Recargo Todo
                            requestMyVouchers();
                            pDialog.dismiss();
                        } catch (Exception e) {

                        }

                    }
                });
    }

    /**
     * Fetches the promo card for holdedDeal.id and opens PromoCardActivity with it. A failed
     * request only logs, and the dialog is still closed in onFinish.
     */
    private void getPromoCard(){
        final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
        pDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        Log.i("URL",ServerHostUtils.getServerHost() + "api/deals/get-promo-card/"+TemporalPersistenceUtil.holdedDeal.id+"/?device_id=" + DeviceUtils.getDeviceId(this));

        client.get(ServerHostUtils.getServerHost() + "api/deals/get-promo-card/"+TemporalPersistenceUtil.holdedDeal.id+"/?device_id=" + DeviceUtils.getDeviceId(this),
                new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(String response) {
                        try {
                            Log.i("Response", response);
                            JSONObject jresponse = new JSONObject(response);
                            Log.i("Response", response);
                            // holdedPromoCard is set before PromoCardActivity starts so that the
                            // new screen can read it. If "data" is missing, the catch skips the
                            // navigation.
                            TemporalPersistenceUtil.holdedPromoCard = jresponse.getJSONObject("data");
                            NavigationUtil.startActivity(ExclusiveDealActivity.this, PromoCardActivity.class);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response){
                        Log.i("HTTP", "onFailure:" + e);
                    }

                    @Override
                    public void onFinish(){
                        try {
                            // Refreshes is_code_revealed after either outcome, before the dialog
                            // is dismissed.
                            requestMyVouchers();
                            pDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Refreshes only is_code_revealed on holdedDeal, copied from the deal_list entry with the same
     * id. Without such an entry holdedDeal stays unchanged.
     */
    private void requestMyVouchers(){

        AsyncHttpClient client = new AsyncHttpClient();

        Log.i("URL",ServerHostUtils.getServerHost() + "api/deals/bought-deals-mobile/?device_id=" + DeviceUtils.getDeviceId(this));

        client.get(ServerHostUtils.getServerHost() + "api/deals/bought-deals-mobile/?device_id=" + DeviceUtils.getDeviceId(this),
                new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(String response) {
                        try {
                            Log.i("Response", response);
                            JSONObject jresponse = new JSONObject(response);
                            Log.i("Response", response);


                            // An unsuccessful reply, judged by HTTPRequestUtil, leaves holdedDeal
                            // untouched.
                            if( HTTPRequestUtil.responseWasSuccess(jresponse) ) {
                                JSONArray jdealList = jresponse.getJSONObject("data").getJSONArray("deal_list");
                                for (int i = 0; i < jdealList.length(); i++) {
                                    // Every entry is parsed to compare ids, and a parse failure in
                                    // any one entry stops the loop through the catch.
                                    DealModel dealModel = DealModel.fillFromRawDeal(jdealList.getJSONObject(i));
                                    // If several entries share the id, the last one's
                                    // is_code_revealed wins.
                                    if (dealModel.id.equals(TemporalPersistenceUtil.holdedDeal.id)) {
                                        TemporalPersistenceUtil.holdedDeal.is_code_revealed = dealModel.is_code_revealed;
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Throwable e, String response){
                        Log.i("HTTP", "onFailure:" + e);
                    }
                });
    }

}
