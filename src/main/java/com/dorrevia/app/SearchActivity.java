/*
 * Runs a paged deal search. Submitting a query clears the header and footer rows, resets the list
 * and pager through initList and fetches the first page with requestDeals. EndlessScrollListener
 * requests the next page when the list reaches its end, and DealListAdapter draws rows from
 * dealListDatasource. An animated loading footer stays while more pages may follow; an empty page
 * or a failed request marks the pager done and removes it, with emptyStateView shown as a header
 * for a search with no results or as a footer after a failure. A tapped row opens
 * DetailedDealActivity, and onActivityResult routes its result through login or signup and back.
 */
package com.dorrevia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.activity.DetailedDealActivity;
import com.dorrevia.app.activity.LoginActivity;
import com.dorrevia.app.models.DealModel;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.PaginatorHelper;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Activity {
	
	// private variables
	private List<DealModel> dealListDatasource;
	/**
	 * Its loading flag is shared with requestDeals: onStart sets it and onFinish clears it, so
	 * scrolling can't start a second page request while one is running.
	 */
	private EndlessScrollListener dealScrollListener;
	private ListView dealListView;
	private View emptyStateView;
	private DealListAdapter deallistAdapter;
	private PaginatorHelper dealsPaginatorHelper;
	private SearchView mSearchView;
	/**
	 * The last submitted query; it is sent with every page request, including those triggered by
	 * scrolling.
	 */
	private String mSearchCriteria;
	private View animationFooterView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);	
		
		// search view initialize
		mSearchView = (SearchView) findViewById(R.id.search_view);		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default behaviour; a search only runs on
				// submit.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Both views are removed as header and as footer, because a previous search may
				// have left emptyStateView in either place. This has to happen before initList,
				// which only adds the loading footer when the list has no footers.
				dealListView.removeHeaderView(emptyStateView);
				dealListView.removeFooterView(emptyStateView);
				dealListView.removeHeaderView(animationFooterView);
				dealListView.removeFooterView(animationFooterView);
				mSearchCriteria = query;
				initList();
				requestDeals();
				mSearchView.clearFocus();
				return true;
			}
		});
		
		mSearchView.setIconified(false);
		dealListView = (ListView) findViewById(R.id.deallist_fagment_listview);

		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {		
			@Override
			public boolean onClose() {
				// Closing the search field closes the whole screen; returning false still lets
				// SearchView run its default close handling.
				finish();								
				return false;
			}
		});

        // Looks up the platform's internal query text view by resource name so its text and hint
        // can be coloured.
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(id);
        textView.setHintTextColor(Color.WHITE);
        textView.setTextColor(Color.WHITE);

        // Inflated once and reused across searches, which is why every place that adds it removes
        // it first.
        emptyStateView = getLayoutInflater().inflate(R.layout.deallist_fragment_emptystate_layout, null);

		dealListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped deal is handed to the next screen through holdedDeal. Its request
				// code is handled in onActivityResult. The loading or empty-state footer row has
				// no deal behind it.
				if (position < dealListDatasource.size()) {
					TemporalPersistenceUtil.holdedDeal = dealListDatasource.get(position);
					NavigationUtil.startActivityForResult(SearchActivity.this, DetailedDealActivity.class, DashboardActivity.REQUEST_CODE_DEALDETAIL);
				}
			}
		});

	}

	public void initList() {
		// Each search gets a new list and adapter, so results from the previous query are dropped.
		dealListDatasource = new ArrayList<DealModel>();
		deallistAdapter = new DealListAdapter();
		animationFooterView = getLayoutInflater().inflate(R.layout.general_loading_row_layout, null);
		ImageView customClockImage = (ImageView)animationFooterView.findViewById(R.id.deallist_fragment_animation_view);
		AnimationDrawable frame_animation = (AnimationDrawable)customClockImage.getDrawable();
		// setVisible(true, true) resets the frame animation to its first frame before start runs
		// it.
		frame_animation.setVisible(true, true);
		frame_animation.start();
		// Adding only when no footer exists keeps repeated searches from stacking loading rows. It
		// is added before setAdapter, which older Android versions require for list footers.
		if (dealListView.getFooterViewsCount() == 0) {
			dealListView.addFooterView(animationFooterView);
		}
		dealListView.setAdapter(deallistAdapter);
		// A new listener starts with loading true, so scrolling triggers nothing until the first
		// request's onFinish clears it.
		dealScrollListener = new EndlessScrollListener();
		dealListView.setOnScrollListener(dealScrollListener);
		dealsPaginatorHelper = new PaginatorHelper(1,1,Integer.MAX_VALUE, 1, 5);
	}

	public void requestDeals() {
		// Once the pager is done, after an empty page or a failure, calls from scrolling do
		// nothing.
		if(! dealsPaginatorHelper.isDone()){
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("search_text", mSearchCriteria);
			client.get(buildURLFromPaginator(),params, new AsyncHttpResponseHandler(){
				@Override
				public void onStart() {
					dealScrollListener.setLoading(true);
				}							
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject jresponse = new JSONObject(response);
						// If the server reports no success, nothing changes and the pager is not
						// advanced, so the next scroll to the end requests the same page again.
						if (HTTPRequestUtil.responseWasSuccess(jresponse))
						{
							JSONArray jdealList =jresponse.getJSONObject("data").getJSONArray("deal_list");
							
							dealListView.removeHeaderView(emptyStateView);

							// A page with deals is appended and the pager advanced, e.g. five
							// deals on page 1 give five rows, and the next request asks for the
							// page moveFoward sets.
							if(jdealList.length() > 0){
								for(int i = 0; i < jdealList.length(); ++i)
								{
									JSONObject jcurrent = jdealList.getJSONObject(i);														
									DealModel dealModel =  DealModel.fillFromRawDeal(jcurrent);
									dealListDatasource.add(dealModel);				
								}
								dealsPaginatorHelper.moveFoward();
								deallistAdapter.notifyDataSetChanged();
							}else{
								dealsPaginatorHelper.done();
								dealListView.removeHeaderView(animationFooterView);
								dealListView.removeFooterView(animationFooterView);
								deallistAdapter.notifyDataSetChanged();								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dealsPaginatorHelper.done();
										deallistAdapter.notifyDataSetChanged();
										dealListView.removeHeaderView(animationFooterView);
										dealListView.removeFooterView(animationFooterView);

										// The empty state appears only if the whole search
										// returned nothing, e.g. an empty first page; an empty
										// third page after ten rows just drops the loading row.
										if (dealListDatasource.size() == 0) {
											// Added as a non-selectable header, so tapping it
											// doesn't count as a row click.
											dealListView.addHeaderView(emptyStateView, null, false);
										}
									}
								});

							}

						}
					}
					catch(Exception e)
					{
						// A malformed response only prints the error; rows already loaded stay.
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable e, String response){
					// A failure ends paging and swaps the loading footer for emptyStateView;
					// removing it first keeps it from being added twice.
					dealsPaginatorHelper.done();
					dealListView.removeFooterView(animationFooterView);
					dealListView.removeFooterView(emptyStateView);
					dealListView.addFooterView(emptyStateView);
					deallistAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFinish()
				{
					// Runs after success or failure, allowing scrolling to trigger requests again.
					dealScrollListener.setLoading(false);
				}

			});
		}			
	}

	public String buildURLFromPaginator(){
		// Page number and page size go into the path, e.g. current page 2 and amount 5 give
		// ".../list-deals-mobile/2/5/?device_id=<id>"; search_text is added separately as a
		// request parameter.
		String url = ServerHostUtils.getServerHost() +"api/deals/list-deals-mobile/" + dealsPaginatorHelper.getCurrentPage() + "/" + dealsPaginatorHelper.getAmmount() + "/?device_id=" + DeviceUtils.getDeviceId(this);
		Log.i("info", url);
		return url;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Login is relaunched with the detail request code, so its OK result reopens the detail
		// screen; signup uses its own code, whose OK result does the same. Other result codes are
		// ignored.
		if (requestCode == DashboardActivity.REQUEST_CODE_DEALDETAIL) {
			if (resultCode == DashboardActivity.RESULT_CODE_REDIRECT_LOGIN) { // not logged
				NavigationUtil.startActivityForResult(this, LoginActivity.class, DashboardActivity.REQUEST_CODE_DEALDETAIL);				
			} else if (resultCode == DashboardActivity.RESULT_CODE_REDIRECT_SIGNUP) { // If enter unlogued or need to register
				NavigationUtil.startActivityForResult(this, SignUpActivity.class, DashboardActivity.REQUEST_CODE_DEALDETAIL_SIGNUP);
			} else if (resultCode == Activity.RESULT_OK) { // If enter logued
				NavigationUtil.startActivityForResult(this, DetailedDealActivity.class, DashboardActivity.REQUEST_CODE_DEALDETAIL);
			} 
		}  else if (requestCode == DashboardActivity.REQUEST_CODE_DEALDETAIL_SIGNUP) {
			if (resultCode == Activity.RESULT_OK) {
				NavigationUtil.startActivityForResult(this, DetailedDealActivity.class, DashboardActivity.REQUEST_CODE_DEALDETAIL);
			}
		}
	}
	
	/**
	 * Fetches the next page without resetting, so initList must have run first to create the pager
	 * and listener that requestDeals uses.
	 */
	public void prepareDealViews() {
		dealListView.setVisibility(View.VISIBLE);
		requestDeals();
	}
	
	class EndlessScrollListener implements AbsListView.OnScrollListener {
		private boolean loading = true;
		private static final String TAG = "CacheToDBActivity." + "EndlessScrollListener";
		public EndlessScrollListener() {}	

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(!loading)
			{
				// totalItemCount includes header and footer rows, e.g. five deals plus the loading
				// footer give 6; with 4 visible and the first at index 2, 6 - 4 = 2 <= 2 triggers
				// a request.
				if ((totalItemCount - visibleItemCount) <= firstVisibleItem) {			
					requestDeals();																
					// If the pager is already done, requestDeals starts nothing and onFinish never
					// clears this, so scrolling stops requesting for this search.
					loading = true;
				}
			}

		}	

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		public boolean isLoading() {
			return loading;
		}

		public void setLoading(boolean loading) {
			this.loading = loading;
		}
	}		


	/**
	 * Public with a single View parameter, the signature Android needs for an onClick handler
	 * declared in a layout.
	 */
	public void onIconViewClick(View view) {
		finish();
	}
	
	private class DealListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dealListDatasource.size();
		}
		@Override
		public Object getItem(int position) {
			return dealListDatasource.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A holder is built only for newly inflated rows; recycled rows reuse the one stored
			// in their tag.
			if (view == null) {
	
				view = getLayoutInflater().inflate(R.layout.deallist_fragment_row_layout, null);
				DealTagHolder holder = new DealTagHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.dealllist_fragment_row_dealimage);
				holder.businessNameField = (TextView) view.findViewById(R.id.deallist_fragment_row_businessname_field);
				holder.descriptionField = (TextView) view.findViewById(R.id.deallist_fragment_row_description_field);
				holder.timeLeftField = (TextView) view.findViewById(R.id.deallist_fragment_row_timeleftdescription_field);
				holder.businessCityField = (TextView) view.findViewById(R.id.deallist_fragment_row_businesscity_field);
				view.setTag(holder);
	
			}
	
			DealTagHolder holder = (DealTagHolder) view.getTag();		
			// business_name and business_city are upper-cased, so either one being null would
			// throw here.
			holder.businessNameField.setText(dealListDatasource.get(position).business_name.toUpperCase());
			holder.descriptionField.setText(dealListDatasource.get(position).title);
			holder.timeLeftField.setText(dealListDatasource.get(position).time_left_description);
			holder.businessCityField.setText(dealListDatasource.get(position).business_city.toUpperCase());
			ImageView imgRef = holder.imageView;
			// The placeholder shows until the image loads; loading into a recycled ImageView
			// cancels Picasso's earlier request for that view.
			Picasso.with(getApplicationContext()).load(dealListDatasource.get(position).image).placeholder(R.drawable.general_nophoto_bg).into(imgRef);
			return view;
		}
	}
	
	/**
	 * Caches a row's child views so getView doesn't call findViewById for each bind.
	 */
	private class DealTagHolder {
		public TextView businessNameField;
		public TextView descriptionField;
		public TextView timeLeftField;
		public TextView businessCityField;
		public ImageView imageView;
	}
	
	
}
