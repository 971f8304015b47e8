package com.dorrevia.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevia.app.activity.ExclusiveDealActivity;
import com.dorrevia.app.models.DealModel;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the deals bought from this device. onCreate attaches an empty adapter and then calls
 * requestMyVouchers, which fetches the bought deals by device id, refills dealListDatasource and
 * refreshes the adapter reading that list. Tapping a row stores that deal in the shared
 * TemporalPersistenceUtil.holdedDeal field and opens the exclusive or public detail screen
 * according to is_public. Tapping a row's phone number starts a call to the business.
 */
public class MyVouchersActivity extends DorreViaActivity implements AdapterView.OnItemClickListener {

	private ListView voucherListView;
	private List<DealModel> dealListDatasource;
	private VoucherDealListAdapter deallistAdapter;
	private View emptyStateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myvouchers_layout);
		initActionBar(R.layout.general_backactionbar_layout);
		setSupportTitle("My Deals");
		voucherListView = (ListView) findViewById(R.id.myvoucher_list_view);

		// The adapter is attached while the list is still empty, so rows appear only when the
		// response refills it in place.
		dealListDatasource = new ArrayList<DealModel>();
		deallistAdapter = new VoucherDealListAdapter();
		voucherListView.setAdapter(deallistAdapter);

		// The empty-state view is made visible only when the server returns zero deals.
		emptyStateView = findViewById(R.id.myvoucher_emptystate_view);

		voucherListView.setOnItemClickListener(this);

		// The request runs on every creation of the screen; no earlier result is reused.
		requestMyVouchers();
	}

	private void requestMyVouchers() 
	{

		final Dialog pDialog = DialogUtils.createLoadingMessage(this,
				"Please wait");
		// The dialog is shown before the request and dismissed in onFinish, which runs after both
		// success and failure.
		pDialog.show();

		AsyncHttpClient client = new AsyncHttpClient();

		Log.i("URL", ServerHostUtils.getServerHost() + "api/deals/bought-deals-mobile/?device_id=" + DeviceUtils.getDeviceId(this));
		
		client.get(ServerHostUtils.getServerHost() + "api/deals/bought-deals-mobile/?device_id=" + DeviceUtils.getDeviceId(this), 
			new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				try {
					Log.i("Response", response);
					JSONObject jresponse = new JSONObject(response);
					Log.i("Response", response);
					if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
						JSONArray jdealList = jresponse.getJSONObject("data").getJSONArray("deal_list");

						// Raises the list above the empty-state view in case the layout stacks
						// them.
						voucherListView.bringToFront();
						
						// Clearing before adding prevents deals from being listed twice if the
						// list was already filled.
						dealListDatasource.clear();
						

						for (int i = 0; i < jdealList.length(); i++) {
							JSONObject jcurrent = jdealList.getJSONObject(i);
							DealModel dealModel = DealModel
									.fillFromRawDeal(jcurrent);
							dealListDatasource.add(dealModel);
						}

						deallistAdapter.notifyDataSetChanged();

						// An empty deal_list leaves the list blank and shows the empty state. A
						// reply that is not successful changes neither, so the screen stays blank
						// with no message.
						if (jdealList.length() == 0) {
							emptyStateView.bringToFront();
							emptyStateView.setVisibility(View.VISIBLE);
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// Failures are only logged. The user sees the dialog close and the list stay
				// empty.
				Log.i("HTTP", "onFailure:" + e);
			}

			@Override
			public void onFinish() {
				try {
					pDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index,
			long id) {
		gotoDetailIndex(index);
	}

	private void gotoDetailIndex(int index) {
		// The detail screens read this shared static field, so it has to be set before one of them
		// starts.
		TemporalPersistenceUtil.holdedDeal = dealListDatasource.get(index);
		
		// Any is_public value other than 0 or 1 stores the deal but opens no screen.
		if (TemporalPersistenceUtil.holdedDeal.is_public == 0) {
			NavigationUtil.startActivity(
					MyVouchersActivity.this, ExclusiveDealActivity.class);
		} else if (TemporalPersistenceUtil.holdedDeal.is_public == 1) {
			NavigationUtil.startActivity(
					MyVouchersActivity.this, PublicDealActivity.class);
		}
	}

	private class VoucherDealListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dealListDatasource.size();
		}

		@Override
		public Object getItem(int position) {
			return dealListDatasource.get(position);
		}

		/**
		 * Every row reports id 0; clicks are resolved by index instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup vGroup) {
			// Inflates a row only when no recycled view is passed in. Every field below is then
			// rebound for this position.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.myvoucher_row_layout, null);
			}

			TextView dealName = (TextView) view
					.findViewById(R.id.myvoucher_dealname_field);
			TextView businessName = (TextView) view
					.findViewById(R.id.myvoucher_businessname_field);
			TextView businessTel = (TextView) view
					.findViewById(R.id.myvoucher_businessphone_field);
			TextView buyedOn = (TextView) view
					.findViewById(R.id.myvoucher_buyedon_field);
			TextView expiresField = (TextView) view
					.findViewById(R.id.myvoucher_expires_field);

			ImageView expiresIcon = (ImageView) view.findViewById(R.id.myvoucher_expires_image);
			
			dealName.setText(dealListDatasource.get(position).title);
			businessName.setText(dealListDatasource.get(position).business_name);
			businessTel.setText(dealListDatasource.get(position).business_phone_number);
			// A new listener is attached each time the row is bound, so a recycled row always
			// dials the deal now shown in it.
			businessTel.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
			        // ACTION_CALL places the call directly instead of opening the dialer. It dials
			        // the separate digits field, not the displayed phone text.
			        Intent callIntent = new Intent(Intent.ACTION_CALL);
			            callIntent.setData(Uri.parse("tel:"+dealListDatasource.get(position).business_phone_number_digits));
			        startActivity(callIntent);
					
				}});
			buyedOn.setText(dealListDatasource.get(position).voucher_date);
			expiresField.setText(dealListDatasource.get(position).expires_on.toUpperCase());
			
			// Both branches set both the text color and the icon, so a recycled row never keeps
			// the previous deal's expired styling. Expired deals get grey text and the disabled
			// clock icon; the others get orange text and the selected clock icon.
			if (dealListDatasource.get(position).expired){
				expiresField.setTextColor(Color.parseColor("#666666"));
				expiresIcon.setImageResource(R.drawable.general_clock_disabled_icon);				
			}
			else{
				expiresField.setTextColor(Color.parseColor("#FC5F0C"));
				expiresIcon.setImageResource(R.drawable.general_clock_selected_icon);				
			}

			return view;
		}
	}
}
