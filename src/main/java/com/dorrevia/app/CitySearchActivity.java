/*
 * Searches cities on the server by name and lets the user set one as their location. Submitting a
 * query sends it as city_name in a GET request. The reply rebuilds cityListDatasource with the
 * fixed entry first and the returned cities after it, then refreshes CityListAdapter, which reads
 * that same list. Tapping a server city posts its id, saves its name to the session through
 * UserUtils and closes with RESULT_OK, while an error reply leaves the screen open. Closing the
 * search view or calling onIconViewClick finishes without setting a result.
 */
package com.dorrevia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.models.CityModel;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.PaginatorHelper;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick a location. Row 0 is always a fixed "My Location" entry, which is handled
 * locally and closes with RESULT_CODE_SAVE_DEFAULT. Every other row is a city from the server,
 * posted via updateLocation, which closes with RESULT_OK on success.
 */
public class CitySearchActivity extends Activity {

	private SearchView mSearchView;
	/**
	 * Last submitted query text, which requestCity sends as the city_name parameter.
	 */
	private String mSearchCriteria;

	private ListView cityListView;
	/**
	 * Shared by the adapter, the click listener and the response handler. Once initList has run,
	 * index 0 is always the fixed entry, so server cities start at index 1.
	 */
	private List<CityModel> cityListDatasource;
	private CityListAdapter citylistAdapter;

	private PaginatorHelper dealsPaginatorHelper;
	
	private View headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_search_layout);

		// Get the SearchView
		mSearchView = (SearchView) findViewById(R.id.search_view);

		// Looks up the platform's inner text field of the SearchView by resource name, since it
		// has no public id constant, so that its colors can be changed.
		int id = mSearchView.getContext()
				.getResources()
				.getIdentifier("android:id/search_src_text", null, null);

		TextView textView = (TextView) mSearchView.findViewById(id);

		// Opaque white, used for both the hint and the typed text.
		textView.setHintTextColor(Color.WHITE);
		textView.setTextColor(Color.WHITE);

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false without doing any work means typing alone sends nothing; a
				// request goes out only on submit.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				mSearchCriteria = query;
				// Makes sure the list and adapter exist before the response handler clears and
				// refills them.
				initList();
				requestCity();
				// Clearing focus hides the keyboard so the results can be seen. Returning true
				// marks the submit as handled.
				mSearchView.clearFocus();
				return true;
			}
		});
		// Opens the search view already expanded, so the field is ready for input when the screen
		// appears.
		mSearchView.setIconified(false);
		
		cityListView = (ListView) findViewById(R.id.city_listview);

		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				finish();
				// Returning false lets the search view's default close handling run as well.
				return false;
			}
		});

		initList();
		
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the fixed entry, so it never causes a server call; every other
				// position maps directly to a city at the same index.
				if (position > 0){
					updateLocation(cityListDatasource.get(position));
				}
				else{
					try {
						CityModel myLocation = new CityModel();
						myLocation.id = "0";
						myLocation.name = "My Location";
						UserUtils.mergeSessionDataAndLocationCity(CitySearchActivity.this, myLocation.name);
						// RESULT_CODE_SAVE_DEFAULT tells the caller "My Location" was chosen, as
						// opposed to RESULT_OK for a server city.
						setResult(DashboardActivity.RESULT_CODE_SAVE_DEFAULT);
						finish();
					} catch (Exception e) {
					}
				}
			}});
	}

	public void initList() {
		// Builds the list only once. Later calls find it non-null and leave its contents alone, so
		// resetting the list for a new search is left to the response handler.
		if (cityListDatasource == null) {
			cityListDatasource = new ArrayList<CityModel>();
			citylistAdapter = new CityListAdapter();
			cityListView.setAdapter(citylistAdapter);
			
			CityModel myLocation = new CityModel();
			myLocation.id = "0";
			myLocation.name = "My Location";
			
			cityListDatasource.add(myLocation);
			citylistAdapter.notifyDataSetChanged();
		}
	}

	public void requestCity() {

		final Dialog pDialog = DialogUtils.createLoadingMessage(this,
				"Please wait");

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		params.put("city_name", this.mSearchCriteria);

		// The device id travels in the URL's query string, and city_name is appended from params.
		String url = ServerHostUtils.getServerHost()
				+ "api/misc/search-location/?device_id="
				+ DeviceUtils.getDeviceId(this);

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String response) {
				try {
					System.out.println(response);
					JSONObject jresponse = new JSONObject(response);

					if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
						JSONArray jcities = jresponse.getJSONObject("data")
								.getJSONArray("cities");

						
						// Clearing the list and adding the fixed entry again keeps it at index 0
						// and drops the previous search's cities.
						cityListDatasource.clear();
						
						CityModel myLocation = new CityModel();
						myLocation.id = "0";
						myLocation.name = "My Location";
						
						cityListDatasource.add(myLocation);
						
						for (int i = 0; i < jcities.length(); i++) {
							JSONObject jcity = jcities.getJSONObject(i);

							CityModel currentCity = CityModel
									.fillCityFromRawCity(jcity);
							cityListDatasource.add(currentCity);
						}

						citylistAdapter.notifyDataSetChanged();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
			}

			// Runs after both success and failure.
			@Override
			public void onFinish() {
				pDialog.dismiss();
				
				// A size of 1 means only the fixed entry is left. For example, an empty cities
				// array gives [My Location] and shows the alert, while three cities give size 4
				// and no alert. A failed request leaves the old list in place, so the alert
				// appears only if no earlier search had filled it.
				if (cityListDatasource.size() == 1){
					Dialog noCitiesAlert = DialogUtils.createAlertMessage(CitySearchActivity.this, "We couldn't find a location with that criteria");
					noCitiesAlert.show();					
				}
			}
		});
	}
	
	/**
	 * Posts an empty body to a URL that carries the city id and the device id. Only a reply that
	 * HTTPRequestUtil accepts updates the session and closes the screen.
	 */
	private void updateLocation(final CityModel city) {

		final Dialog pDialog = DialogUtils.createLoadingMessage(this,
				"Please wait");

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		String url = ServerHostUtils.getServerHost()
				+ "api/misc/update-location/"+city.id+"/?device_id="
				+ DeviceUtils.getDeviceId(this);
		
		
		System.out.println(url);
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				try {
					// The loading dialog is shown here and dismissed in onFinish; exceptions from
					// either call are ignored.
					pDialog.show();
				} catch (Exception e) {
				}
			}

			@Override
			public void onSuccess(String response) {
				try {
					System.out.println(response);
					JSONObject jresponse = new JSONObject(response);

					// A reply that is not successful changes nothing, so the user stays on the
					// list and can pick again.
					if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
						UserUtils.mergeSessionDataAndLocationCity(CitySearchActivity.this, city.name);
						setResult(Activity.RESULT_OK);
						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				e.printStackTrace();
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

	/**
	 * Takes a View so it can serve as a click handler, and finishes without setting a result.
	 */
	public void onIconViewClick(View view) {
		finish();
	}
	
	private class CityListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cityListDatasource.size();
		}

		@Override
		public Object getItem(int position) {
			return cityListDatasource.get(position);
		}

		/**
		 * Every row reports id 0; the click listener uses the position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup vGroup) {
			// Inflates a row only when no recycled view is passed in. The text is then rebound for
			// this position every time.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.city_search_row_layout, null);
			}

			TextView cityField = (TextView) view
					.findViewById(R.id.city_search_description_field);

			cityField.setText(cityListDatasource.get(position).name);

			return view;
		}
	}
}
