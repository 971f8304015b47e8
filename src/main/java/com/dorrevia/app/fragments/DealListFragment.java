/*
 * Shows a paged list of deals fetched from the server, with a search box and a city field above
 * it, and hosts a second list of city suggestions that overlays the deal list while a city is
 * being typed. Typing in the city field schedules a delayed call to requestCity, which fills
 * cityListDatasource; choosing a city posts it to the server and then shows the deals again.
 * Pull-to-refresh, scrolling to the end and a search all reach requestDeals, which reads the page
 * from dealsPaginatorHelper, appends rows to dealListDatasource and moves the paginator forward
 * until an empty page marks it done. The loading flag in EndlessScrollListener is shared by
 * scrolling, refresh and requestDeals so that only one page request runs at a time, and
 * resetPaginator must run before a fresh load so that old rows, headers and page position are
 * cleared.
 */
package com.dorrevia.app.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dorrevia.app.R;
import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.activity.DetailedDealActivity;
import com.dorrevia.app.models.CityModel;
import com.dorrevia.app.models.DealModel;
import com.dorrevia.app.picasso.transformations.RoundedImageDealTransformation;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.PaginatorHelper;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.dorrevia.app.utils.UserUtils;
import com.dorrevia.app.widgets.SwipeRefreshLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getActivity() is cast to DashboardActivity in several handlers, so this fragment only works
 * while attached to that activity.
 */
public class DealListFragment extends Fragment {

	/**
	 * Suggestion rows for the city list; initCityList and requestCity put a "My Location" entry at
	 * index 0 and server matches from index 1 on, so a size above 1 means the server found at
	 * least one city.
	 */
	private List<CityModel> cityListDatasource;
	private ListView cityListView;
	private CityListAdapter citylistAdapter;
	private View resultView;
	private TextView resultField, searchField;
	private EditText cityField;
	private String mSearchCriteria;
	private View filterView;
	private ListView dealListView;
	private List<DealModel> dealListDatasource;
	private LayoutInflater layoutInflater;
	private DealListAdapter deallistAdapter;
	private View animationFooterView;
	private Runnable requestCityRunnable;
	/**
	 * Holds the page position; buildURLFromPaginator puts its current page and amount into the
	 * request path.
	 */
	private PaginatorHelper dealsPaginatorHelper;
	private EndlessScrollListener dealScrollListener;
	private View accuracyView;
	private View rootView;
	private View emptyStateView;
	/**
	 * Called once the view is built in onCreateView; prepareDealViews clears it, so a later
	 * re-created view does not fire it again.
	 */
	public OnReadyCallback mOnReadyCallback;
	/**
	 * While true, EndlessScrollListener ignores reaching the end of the list and requests no page.
	 */
	public boolean waitingForGPS = false;
	private ImageView btnClearCity, btnSetClearCity;
	/**
	 * Disabled while the city suggestions cover the deal list so that a pull gesture there does
	 * not reload deals; re-enabled whenever the deal list is shown again.
	 */
	SwipeRefreshLayout mPullToRefreshLayout;

	public interface OnReadyCallback {
		void isReady();
	}

	@Override
	public View onCreateView(LayoutInflater lInflater, ViewGroup vContainer,
			Bundle savedInstanceState) {
		// Kept because initList, resetPaginator and DealListAdapter inflate rows after this method
		// returns.
		layoutInflater = lInflater;
		rootView = layoutInflater.inflate(R.layout.deallist_fragment_layout, null);
		resultView = rootView.findViewById(R.id.result_button);
		resultField = (TextView) rootView.findViewById(R.id.result_field);
		
		filterView = rootView.findViewById(R.id.filter_view);
		btnClearCity = (ImageView) rootView.findViewById(R.id.clear_location_btn);
		btnSetClearCity = (ImageView) rootView.findViewById(R.id.clear_set_location_btn);
		
		(rootView.findViewById(R.id.clear_btn))
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// searchField is only assigned further down in this method, but a click can only
				// arrive after onCreateView has returned, so it is set by then.
				searchField.setText("");
			}
		});
		
		
		(rootView.findViewById(R.id.clear_location_btn))
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cityField.setText("");
			}
		});
		
		searchField = (TextView) rootView
				.findViewById(R.id.search_field);
		// Shows the stored city in the summary field unless it is the "My Location" entry, which
		// shows the prompt instead; with no stored city the layout's own text stays.
		if (UserUtils.getCurrentCityLocationFromSessionData(getActivity()) != null) {
			if (UserUtils
					.getCurrentCityLocationFromSessionData(
							getActivity()).
							contains("My Location")==true)
				resultField.setText("Search for (tacos, sushi, etc.)");
			else
				resultField.setText(UserUtils
					.getCurrentCityLocationFromSessionData(
							getActivity()));
		}
		
		searchField
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focusing the search box swaps the two clear buttons, the inverse of what
						// focusing the city field does.
						if (hasFocus) {
							showSearchActionbar();
							btnClearCity.setVisibility(View.GONE);
							btnSetClearCity.setVisibility(View.VISIBLE);
						}
					}
				});
		searchField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pull-to-refresh is off while the user edits the search, matching the other
				// search entry points.
				mPullToRefreshLayout.setEnabled(false);
				showSearchActionbar();
			}
		});
		cityField = (EditText) rootView
				.findViewById(R.id.city_field);
		// A single-line field turns Enter into an editor action, which the listener further down
		// handles as a search.
		cityField.setSingleLine(true);
		cityField
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						
						if (hasFocus) {
							btnClearCity.setVisibility(View.VISIBLE);
							btnSetClearCity.setVisibility(View.GONE);
							showSearchActionbar();
						} else{
							btnClearCity.setVisibility(View.GONE);
						}
					}
				});
		
		btnSetClearCity.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Picks "My Location" without a server call: stores it in the session, puts it in
				// the field and brings the deal list back; clearing the suggestions leaves the
				// list empty, so a later search takes the GPS branch of searchFromActionBar. Any
				// exception here is swallowed.
				try{
					
				cityListDatasource.clear();
				CityModel myLocation = new CityModel();
				myLocation.id = "0";
				myLocation.name = "My Location";
				UserUtils.mergeSessionDataAndLocationCity(getActivity(),
						myLocation.name);
				// Set before the lists are restored, since cityField's watcher hides the deal list.
				cityField.setText(myLocation.name);
				// The setText above also makes the watcher schedule a lookup for "My Location";
				// its answer refills cityListDatasource but does not change which list is visible.
				mPullToRefreshLayout.setEnabled(true);
				cityListView.setVisibility(View.INVISIBLE);
				dealListView.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						cityField.getWindowToken(),
						0);
				}catch(Exception e){}
			}
		});
		
		cityField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens the search action bar only when the suggestions are hidden, so taps
				// while they are showing do nothing.
				if (cityListView.getVisibility() == View.INVISIBLE) {
					showSearchActionbar();
				}
			}
		});

		cityField
				.addTextChangedListener(new TextWatcher() {

					// Debounce timer: each change cancels the pending lookup and schedules a new
					// one 300 ms ahead, so typing "Par" quickly sends one request for "Par" rather
					// than three.
					private Timer timer = new Timer();
					private final long DELAY = 300; // in ms

					@Override
					public void onTextChanged(CharSequence s,
							int start, int before, int count) {
					
					}

					@Override
					public void beforeTextChanged(
							CharSequence s, int start,
							int count, int after) {
					
					}

					@Override
					public void afterTextChanged(final Editable s) {
						try {
							// Runs for every change, including setText calls from code, so each of
							// those also shows the city list over the deals and disables refresh.
							mPullToRefreshLayout.setEnabled(false);
							cityListView.setVisibility(View.VISIBLE);
							dealListView
									.setVisibility(View.INVISIBLE);
							// A cancelled Timer cannot schedule again, so a new one replaces it
							// before each schedule.
							timer.cancel();
							timer.purge();
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									try {
										if (getActivity() != null){
										
											// The task fires on the timer thread. requestCity
											// reads cityField and touches the list adapter, so it
											// is posted to the UI thread. The null check skips the
											// lookup once the fragment is detached, and the timer
											// is then cancelled here.
											getActivity()
													.runOnUiThread(
															new Runnable() {
																@Override
																public void run() {
																	requestCity();
																	timer.cancel();
																	timer.purge();
																}
															});
										} else {
											timer.cancel();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}, DELAY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		
		searchField
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						// Only the search key of the keyboard is consumed; returning false for
						// other actions leaves the default handling in place.
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							// Both fields end in the same search, which reads the text of both.
							searchFromActionBar();
							handled = true;
						}
						return handled;
					}
				});
		
		cityField
		.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v,
					int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					// Same handling as the search field, so the search key works from either
					// field.
					searchFromActionBar();
					handled = true;
				}
				return handled;
			}
		});
		resultView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the filter and then puts focus and the keyboard on the search box.
				showSearchActionbar();
				showFilterView();

				// toggleSoftInput would close a keyboard that is already open, so it is only
				// toggled when the box did not have focus yet.
				if (!searchField.hasFocus()) {
					searchField.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}
			}
		});

		dealListView = (ListView) rootView
				.findViewById(R.id.deallist_fagment_listview);
		
		mPullToRefreshLayout = (SwipeRefreshLayout)  rootView.findViewById(R.id.swipe_container);
		
		mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				System.out.println("Loading:"+dealScrollListener.isLoading());
				// A refresh while a page is loading is dropped and the spinner stopped; otherwise
				// the flag is set first so the scroll listener cannot start a parallel request.
				if (dealScrollListener.isLoading() == true){
					mPullToRefreshLayout.setRefreshing(false);
					return;
				} else {
					dealScrollListener.setLoading(true);
				}
						
				// With a city match in the suggestions, deals reload from the first page;
				// otherwise the choice depends on whether the GPS provider is enabled, and only
				// the disabled branch resets the paginator here before asking the activity to
				// update the position with null.
				if (cityListDatasource.size() > 1) {
					resetPaginator();
					prepareDealViews();
				} else {	
					LocationManager service = (LocationManager)
							getActivity().getSystemService(Context.LOCATION_SERVICE); 
					
					boolean gpsStatus = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (gpsStatus == true){
						DashboardActivity parentActivity = (DashboardActivity) getActivity();
						parentActivity.updateDeviceLocationInfo();
					} else {
						DashboardActivity parentActivity = (DashboardActivity) getActivity();
						resetPaginator();
						parentActivity.updateUserPosition(null);
					}
				}
			}
		});
		
		mPullToRefreshLayout.mListTarget = dealListView;
		
		mPullToRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
		
		// Used as a non-selectable header when a load ends with no deals at all.
		emptyStateView = lInflater.inflate(R.layout.deallist_fragment_emptystate_layout, null);
		// initList needs dealListView and layoutInflater, both set above; cityListView is looked
		// up after it, and initCityList must follow that lookup.
		initList();
		
		cityListView = (ListView) rootView.findViewById(R.id.city_listview);
		cityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Row 0 is the "My Location" entry, handled locally; any other row goes through
				// updateLocation, which posts the city to the server first.
				if (position > 0) {
					updateLocation(cityListDatasource.get(position));
				}
				else{
					try{
						CityModel myLocation = new CityModel();
						myLocation.id = "0";
						myLocation.name = "My Location";
						UserUtils.mergeSessionDataAndLocationCity(getActivity(),
								myLocation.name);
						cityField.setText(myLocation.name);
						mPullToRefreshLayout.setEnabled(true);
						cityListView.setVisibility(View.INVISIBLE);
						dealListView.setVisibility(View.VISIBLE);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								cityField.getWindowToken(),
								0);
						
					}catch(Exception e){}
				}
					
			}
		});
		initCityList();
		
		dealListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, 
			        int position, long id) {
				// Accuracy or empty-state headers shift the list positions, so the header count is
				// subtracted before indexing dealListDatasource.
				if (dealListView.getHeaderViewsCount() > 0){
					position = position - dealListView.getHeaderViewsCount();
				} 
					
				// The loading footer row has no deal behind it
				if (position > -1 && position < dealListDatasource.size()){
					// The chosen deal is handed to the detail screen through a static holder, not
					// through the intent.
					TemporalPersistenceUtil.holdedDeal = dealListDatasource.get(position);
					NavigationUtil.startActivityForResult(getActivity(), DetailedDealActivity.class, DashboardActivity.REQUEST_CODE_DEALDETAIL);
				}
			}
		});

		
		
		
		// Called last so the receiver gets a fully wired view.
		if (mOnReadyCallback != null) {
			mOnReadyCallback.isReady();
		}
		return rootView;
	}
	
	public void showSearchActionbar() {
		((DashboardActivity) getActivity())
				.initSearchActionBar();
	}
	/**
	 * Undoes the search mode: filter closed, suggestions hidden, deals shown, refresh re-enabled
	 * and keyboard hidden.
	 */
	public void cancelSearchFromActionBar(){
		hideFilterView();
		btnSetClearCity.setVisibility(View.VISIBLE);
		cityListView.setVisibility(View.INVISIBLE);
		dealListView.setVisibility(View.VISIBLE);
		mPullToRefreshLayout.setEnabled(true);
		hideKeyboard();
	}
	
	public void showRegularActionbar() {
		((DashboardActivity) getActivity())
				.initActionBar();
	}
	/**
	 * Posts the chosen city to the server and, on a success response, stores its name, shows it in
	 * the field and returns to the deal list. onFinish runs after onSuccess or onFailure, so the
	 * deal list is shown again even on failure, and the setText in onSuccess, which makes the
	 * watcher show the suggestions, is undone right after.
	 */
	private void updateLocation(CityModel city) {
		// Shown in onStart and dismissed in onFinish; exceptions from either are swallowed so a
		// closed window does not break the callback.
		Dialog pDialog = DialogUtils.createLoadingMessage(getActivity(),
				"Please wait");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// City id goes in the path and device id in the query; the POST body is empty.
		String url = ServerHostUtils.getServerHost() + 
				"api/misc/update-location/" + city.id +"/?device_id="+DeviceUtils.getDeviceId(getActivity());
		System.out.println(url);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				try{
					pDialog.show();
				}catch(Exception e){}
			}

			@Override
			public void onSuccess(String response) {
				try {
					System.out.println(response);
					JSONObject jresponse = new JSONObject(response);
					// A response that HTTPRequestUtil does not accept changes nothing but the list
					// visibility set in onFinish.
					if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
						UserUtils.mergeSessionDataAndLocationCity(getActivity(),
								city.name);
						cityField.setText(city.name);
						mPullToRefreshLayout.setEnabled(true);
						cityListView.setVisibility(View.INVISIBLE);
						dealListView.setVisibility(View.VISIBLE);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								cityField.getWindowToken(),
								0);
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
				try{
					pDialog.dismiss();
					cityListView.setVisibility(View.INVISIBLE);
					dealListView.setVisibility(View.VISIBLE);
				}catch(Exception e){}
			}
		});
	}
	
	/**
	 * Same request as updateLocation, but onFinish also calls requestDeals, so deals load for the
	 * current state whether the update succeeded or not; the caller resets the paginator
	 * beforehand.
	 */
	private void requestDealsUpdatedLocationSearch(CityModel city) {
		Dialog pDialog = DialogUtils.createLoadingMessage(getActivity(),
				"Please wait");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = ServerHostUtils.getServerHost() + 
				"api/misc/update-location/" + city.id +"/?device_id="+DeviceUtils.getDeviceId(getActivity());
		System.out.println(url);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				try{
					pDialog.show();
				}catch(Exception e){}
			}

			@Override
			public void onSuccess(String response) {
				try {
					System.out.println(response);
					JSONObject jresponse = new JSONObject(response);
					if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
						UserUtils.mergeSessionDataAndLocationCity(getActivity(),city.name);
						
						mPullToRefreshLayout.setEnabled(true);
						cityListView.setVisibility(View.INVISIBLE);
						dealListView.setVisibility(View.VISIBLE);
						cityField.setText(city.name);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								cityField.getWindowToken(),
								0);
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
				try{
					pDialog.dismiss();
					cityListView.setVisibility(View.INVISIBLE);
					dealListView.setVisibility(View.VISIBLE);
					requestDeals();
					
				}catch(Exception e){}
			}
		});
	}
	
	public void searchFromActionBar() {


		// The pattern drops only trailing whitespace, so "  tacos  " becomes "  tacos". Setting
		// the city field's text also triggers its watcher, which shows the suggestions and
		// schedules a lookup.
		searchField.setText(searchField.getText().toString().replaceFirst("\\s+$", ""));
		cityField.setText(cityField.getText().toString().replaceFirst("\\s+$", ""));
		Log.i("CITIES", cityListDatasource.toString());		
		// With a server match present, the first match at index 1 is used, not the "My Location"
		// entry at index 0.
		if (cityListDatasource.size() > 1) {
			hideKeyboard();
			hideFilterView();
			showRegularActionbar();

			resetPaginator();
			requestDealsUpdatedLocationSearch(cityListDatasource.get(1));
			// The summary shows the search text and the string form of the chosen city.
			configureSearchDescription(searchField.getText().toString(), cityListDatasource.get(1).toString());
			
		} else {
			try{
				cityListView.setVisibility(View.INVISIBLE);
				dealListView.setVisibility(View.VISIBLE);
				LocationManager service = (LocationManager)
						getActivity().getSystemService(Context.LOCATION_SERVICE); 
				
				boolean gpsStatus = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (gpsStatus == true){
					hideKeyboard();
					hideFilterView();
					showRegularActionbar();
					DashboardActivity parentActivity = (DashboardActivity) getActivity();
					parentActivity.updateDeviceLocationInfo();
					// The summary is only rewritten when the city field reads "My Location"; for
					// other text it keeps its previous content.
					if (cityField.getText().toString().contains(
							"My Location")==true)
						configureSearchDescription(searchField.getText().toString(), "");
				} else {
					hideKeyboard();
					hideFilterView();
					showRegularActionbar();
					resetPaginator();
					((DashboardActivity) getActivity()).updateUserPosition(null);
					if (cityField.getText().toString().contains(
							"My Location")==true)
						configureSearchDescription(searchField.getText().toString(), "");
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token identifies the window, so the summary field serves to close a keyboard opened
		// from either input.
		imm.hideSoftInputFromWindow(resultField.getWindowToken(), 0);
	}

	/**
	 * Builds the summary text: a null argument or two empty ones give the prompt; otherwise the
	 * description plus a space gets the first color and bold, and the city, if any, a second
	 * color. For "sushi" and "Lima" the text is "sushi Lima", with characters 0 to 6 styled as the
	 * description and 6 to 10 as the city.
	 */
	private void configureSearchDescription(String description,
			String city) {
		if (description != null && city != null) {
			if (city.equals("")) {
				if (description.equals("")) {
					resultField
							.setText("Search for (tacos, sushi, etc.)");
				} else {
					String firstSpanText = description + " ";

					Spannable wordtoSpan = new SpannableString(
							firstSpanText);
					wordtoSpan
							.setSpan(
									new ForegroundColorSpan(Color
											.parseColor("#FF5910")),
									0, firstSpanText.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					wordtoSpan.setSpan(new StyleSpan(
							android.graphics.Typeface.BOLD), 0,
							firstSpanText.length(), 0);
					// Start and end are both the text length, so this span covers no characters.
					wordtoSpan.setSpan(new ForegroundColorSpan(Color
							.parseColor("#666666")),
							firstSpanText.length(), firstSpanText
									.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					resultField.setText(wordtoSpan);
				}
			} else {
				String firstSpanText = description + " ";
				String lastSpanText = city;

				Spannable wordtoSpan = new SpannableString(
						firstSpanText + lastSpanText);
				wordtoSpan
						.setSpan(
								new ForegroundColorSpan(Color
										.parseColor("#FF5910")), 0,
								firstSpanText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				wordtoSpan.setSpan(new StyleSpan(
						android.graphics.Typeface.BOLD), 0,
						firstSpanText.length(), 0);
				wordtoSpan
						.setSpan(
								new ForegroundColorSpan(Color
										.parseColor("#666666")),
								firstSpanText.length(),
								firstSpanText.length()
										+ lastSpanText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				resultField.setText(wordtoSpan);
			}
		} else {
			resultField.setText("Search for (tacos, sushi, etc.)");
		}
	}

	/**
	 * Posted to the UI thread. Filling the city field from the session fires its watcher, which
	 * shows the suggestions; the next line hides them again at once, though the scheduled lookup
	 * still runs.
	 */
	public void showFilterView() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btnSetClearCity.setVisibility(View.VISIBLE);
				resultView.setVisibility(View.GONE);
				cityField
						.setText(UserUtils
								.getCurrentCityLocationFromSessionData(getActivity()));
				cityListView.setVisibility(View.GONE);
				dealListView.setVisibility(View.VISIBLE);
				filterView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideFilterView() {
		// Posted to the UI thread like showFilterView, so the two keep their order when both are
		// queued.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				resultView.setVisibility(View.VISIBLE);
				filterView.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Sends the current city field text as city_name to the location search. A success response
	 * rebuilds the suggestions as "My Location" followed by each returned city in order; a failure
	 * leaves them unchanged.
	 */
	public void requestCity() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("city_name", cityField.getText().toString());
		String url = ServerHostUtils.getServerHost()
				+ "api/misc/search-location/?device_id="
				+ DeviceUtils.getDeviceId(getActivity());
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jresponse = new JSONObject(response);
					if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
						// The cities array is read before the list is cleared, so a response
						// without it throws here and the old suggestions stay.
						JSONArray jcities = jresponse.getJSONObject("data")
								.getJSONArray("cities");
						cityListDatasource.clear();
						CityModel myLocation = new CityModel();
						myLocation.id = "0";
						myLocation.name = "My Location";
						cityListDatasource.add(myLocation);
						
						for (int i = 0; i < jcities.length(); i++) {
							JSONObject jcity = jcities.getJSONObject(i);
							CityModel currentCity = CityModel.fillCityFromRawCity(jcity);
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

			@Override
			public void onFinish() {

			}
		});
	}

	/**
	 * Reads cityListDatasource directly, so each change to that list must be followed by
	 * notifyDataSetChanged. getItemId is 0 for every row.
	 */
	private class CityListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cityListDatasource.size();
		}

		@Override
		public Object getItem(int position) {
			return cityListDatasource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup vGroup) {
			// A recycled row is reused and only its text is replaced.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.city_search_row_layout, null);
			}
			TextView cityField = (TextView) view
					.findViewById(R.id.city_search_description_field);
			cityField.setText(cityListDatasource.get(position).name);
			return view;
		}
	}

	/**
	 * Builds the animated loading footer, the accuracy header, an empty deal list with its
	 * adapter, the scroll listener and the paginator.
	 */
	public void initList() {
		animationFooterView = layoutInflater.inflate(
				R.layout.general_loading_row_layout, null);
		ImageView customClockImage = (ImageView) animationFooterView
				.findViewById(R.id.deallist_fragment_animation_view);
		AnimationDrawable frame_animation = (AnimationDrawable) customClockImage
				.getDrawable();
		frame_animation.setVisible(true, true);
		frame_animation.start();
		accuracyView = layoutInflater.inflate(
				R.layout.accuracy_fail_layout, null);
		
		
		
		this.dealListDatasource = new ArrayList<DealModel>();
		this.deallistAdapter = new DealListAdapter();
		// Adding the footer before setAdapter keeps it working on older platform versions that do
		// not accept footers added after an adapter is set.
		addLoadingAnimation();
		
		this.dealListView.setAdapter(this.deallistAdapter);
		this.dealScrollListener = new EndlessScrollListener();
		this.dealListView
				.setOnScrollListener(this.dealScrollListener);
		
		this.dealsPaginatorHelper = new PaginatorHelper(1, 1, Integer.MAX_VALUE, 1,5);

	}

	/**
	 * Only the first call creates the list and its adapter and seeds the "My Location" entry;
	 * later calls change nothing.
	 */
	public void initCityList() {
		if (this.cityListDatasource == null) {
			this.cityListDatasource = new ArrayList<CityModel>();
			this.citylistAdapter = new CityListAdapter();
			this.cityListView.setAdapter(this.citylistAdapter);
			CityModel myLocation = new CityModel();
			myLocation.id = "0";
			myLocation.name = "My Location";
			cityListDatasource.add(myLocation);
			citylistAdapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * Binds dealListDatasource rows and caches each row's views in a DealTagHolder tag, so
	 * findViewById runs only when a row is first inflated.
	 */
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
		public View getView(int position, View view, ViewGroup vGroup) {
			if (view == null) {
				view = layoutInflater.inflate(
						R.layout.deallist_fragment_row_layout, null);
				DealTagHolder holder = new DealTagHolder();
				holder.imageView = (ImageView) view
						.findViewById(R.id.dealllist_fragment_row_dealimage);
				holder.businessNameField = (TextView) view
						.findViewById(R.id.deallist_fragment_row_businessname_field);
				holder.descriptionField = (TextView) view
						.findViewById(R.id.deallist_fragment_row_description_field);
				holder.timeLeftField = (TextView) view
						.findViewById(R.id.deallist_fragment_row_timeleftdescription_field);
				
				holder.businessCityField = (TextView) view
						.findViewById(R.id.deallist_fragment_row_businesscity_field);
				
				view.setTag(holder);
			}
			DealTagHolder holder = (DealTagHolder) view.getTag();
			// business_name and business_city are upper-cased, so both must be non-null for every
			// deal.
			holder.businessNameField.setText(dealListDatasource
					.get(position).business_name.toUpperCase());
			holder.descriptionField.setText(dealListDatasource
					.get(position).title);
			holder.timeLeftField
					.setText(dealListDatasource.get(position).time_left_description);
			
			holder.businessCityField
			.setText(dealListDatasource.get(position).business_city.toUpperCase());
			ImageView imgRef = holder.imageView;
			// Picasso shows the placeholder until the image arrives and applies the rounded
			// transformation; reusing the same ImageView target replaces any earlier load for that
			// recycled row.
			Picasso.with(getActivity().getApplicationContext())
					.load(dealListDatasource.get(position).image)
					.placeholder(R.drawable.general_nophoto_bg)
					.transform(new RoundedImageDealTransformation(5))
					.into(imgRef);
			return view;
		}

	}

	private class DealTagHolder {
		public ImageView imageView;
		public TextView businessNameField, businessCityField;
		public TextView descriptionField;
		public TextView timeLeftField;
	}

	/**
	 * Starts in the loading state, so scrolling requests nothing until a load in requestDeals
	 * clears the flag.
	 */
	class EndlessScrollListener implements OnScrollListener {
		private static final String TAG = "CacheToDBActivity.EndlessScrollListener";
		/**
		 * volatile because it is set from HTTP callbacks and from runnables posted to the UI
		 * thread.
		 */
		private volatile boolean loading = true;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (waitingForGPS == true || loading == true) {
				return;
			}

			// Not scrolled to the end of the list yet.
			if (totalItemCount - visibleItemCount > firstVisibleItem) {
				return;
			}

			// With 25 items, 5 visible and the first visible at 20, 25 - 5 is not greater than 20,
			// so the end is reached; a page is only requested when the list already has deals,
			// while the first page comes from prepareDealViews, refresh or search.
			if (dealListDatasource.size() > 0) {
				loading = true;
				requestDeals();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public boolean isLoading() {
			return loading;
		}

		public void setLoading(boolean loading) {
			this.loading = loading;
		}
	}

	/**
	 * Fetches the paginator's current page; once the paginator is done it only clears the loading
	 * flag and re-enables refresh.
	 */
	public void requestDeals() {
		if (dealsPaginatorHelper.isDone() == true) {
			dealScrollListener.setLoading(false);
			mPullToRefreshLayout.setEnabled(true);
			return;
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		String url = buildURLFromPaginator();
		
		Log.i("info", "URL:" + url);
		RequestParams params = new RequestParams();
		// The search text is sent only when not empty, so an empty box lists deals without a text
		// filter.
		if (searchField.getText() != null && searchField.getText().length() > 0) {
			params.put("search_text", searchField.getText().toString());
		}

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// Sets the flag again here, since a call from prepareDealViews or onFinish of the
				// location update may arrive with it cleared.
				dealScrollListener.setLoading(true);
				cityListView.setVisibility(View.INVISIBLE);
				dealListView.setVisibility(View.VISIBLE);
				addLoadingAnimation();
			}

			@Override
			public void onSuccess(String response) {
				try {

					JSONObject jresponse = new JSONObject(response);
					System.out.println(jresponse);
					
					if (HTTPRequestUtil.responseWasSuccess(jresponse)) {
						JSONArray jdealList = jresponse
								.getJSONObject("data").getJSONArray("deal_list");
						
						// The response must contain total_deals; without it getInt throws and the
						// whole page is dropped.
						jresponse.getJSONObject("data").getInt("total_deals");
						
						// The empty-state header goes on each successful response and only comes
						// back below if the list is still empty.
						dealListView.removeHeaderView(emptyStateView);
						
						// An inaccurate location adds the accuracy header once, and only when no
						// header is present; an accurate one removes it.
						if (jresponse.getJSONObject("data").getBoolean("is_accurate") == false){
							if (dealListView.getHeaderViewsCount() == 0){
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dealListView.addHeaderView(accuracyView, null, false);
									}
								});
							}
						} else {
							dealListView.removeHeaderView(accuracyView);
						}
						
						// A non-empty page is appended and the paginator moves on; an empty page
						// marks it done and removes the footer, and with no deals at all the
						// accuracy header gives way to the empty-state header.
						if (jdealList.length() > 0) {
							for (int i = 0; i < jdealList.length(); i++) {
								JSONObject jcurrent = jdealList.getJSONObject(i);
								DealModel dealModel = DealModel.fillFromRawDeal(jcurrent);
								dealListDatasource.add(dealModel);
							}
							dealsPaginatorHelper.moveFoward();
		
							getActivity().runOnUiThread(new Runnable() {
		
								@Override
								public void run() {									
									deallistAdapter.notifyDataSetChanged();
								}
							});
		
						} else {
							getActivity().runOnUiThread(new Runnable() {
		
								@Override
								public void run() {
									dealsPaginatorHelper.done();
		
									deallistAdapter.notifyDataSetChanged();
		
									dealListView
											.removeFooterView(animationFooterView);
									if (dealListDatasource.size() == 0) {
										dealListView.removeHeaderView(accuracyView);
										dealListView.addHeaderView(emptyStateView, null, false);
									}
								}
							});
						}
		
						// Clears the flag after the list updates above are queued, and stops a
						// running refresh spinner.
						getActivity().runOnUiThread(new Runnable() {
		
							@Override
							public void run() {
								dealScrollListener.setLoading(false);
								
								if (mPullToRefreshLayout.isRefreshing())
									mPullToRefreshLayout.setRefreshing(false);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// A failed request clears the flag so a later scroll or refresh can retry the same
				// page.
				dealScrollListener.setLoading(false);
				e.printStackTrace();
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so the flag is always cleared and refresh
				// re-enabled when a request ends.
				dealScrollListener.setLoading(false);
				mPullToRefreshLayout.setEnabled(true);
				
				Log.i("onFinish", "Loading = " + dealScrollListener.isLoading() + "***********");
				
				if (mPullToRefreshLayout.isRefreshing())
					mPullToRefreshLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * With current page 3 and amount 5 the path ends in list-deals-mobile/3/5/ followed by the
	 * device id query.
	 */
	public String buildURLFromPaginator() {
		String url = ServerHostUtils.getServerHost()
				+ "api/deals/list-deals-mobile/"
				+ dealsPaginatorHelper.getCurrentPage() + "/"
				+ this.dealsPaginatorHelper.getAmmount() + "/?device_id="
				+ DeviceUtils.getDeviceId(getActivity());
		return url;
	}

	/**
	 * Does not reset the paginator, so it continues from the current page; callers that need a
	 * fresh list call resetPaginator first.
	 */
	public void prepareDealViews() {
		dealListView.setVisibility(View.VISIBLE);
		mOnReadyCallback = null;
		addLoadingAnimation();
		requestDeals();
	}

	/**
	 * Keeps the footer from being added twice; this is the only footer the list gets.
	 */
	public void addLoadingAnimation() {
		if (dealListView.getFooterViewsCount() == 0) { // If footer is
														// not
														// being
														// showed.
			dealListView.addFooterView(animationFooterView);
		}
	}

	/**
	 * Clears rows, both headers and the page position, and builds a fresh animated footer; the
	 * adapter is not notified here, so the list updates at the next notifyDataSetChanged after a
	 * load.
	 */
	public void resetPaginator() {
		dealListView.removeFooterView(animationFooterView);
		animationFooterView = layoutInflater.inflate(
				R.layout.general_loading_row_layout, null); // Creating
															// a new
															// loading
															// animation
		// to avoid problems
		// with remove/add the
		// view
		ImageView customClockImage = (ImageView) animationFooterView
				.findViewById(R.id.deallist_fragment_animation_view);
		AnimationDrawable frame_animation = (AnimationDrawable) customClockImage
				.getDrawable();
		frame_animation.setVisible(true, true);
		frame_animation.start();
		dealListView.removeHeaderView(accuracyView);
		dealListView.removeHeaderView(emptyStateView);
		dealListDatasource.clear();
		dealsPaginatorHelper.reset();
	}
}
