/*
 * Drives the deal screens end to end against the test backend: a dashboard started at a fix lists
 * deals, openFirstDeal taps the first row to reach the detail screen, and each test checks one
 * flow from there or from an activity it builds itself. The detail screen takes its deal from
 * TemporalPersistenceUtil.holdedDeal, which a tap on a deal fills, so activities built afresh here
 * show whatever deal is held there. Getting a deal needs a stored user, so that test goes through
 * the login redirect before the purchase. The search test stops and restarts the backend to reach
 * its loading and failed states.
 */
package com.dorrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.activity.DetailedDealActivity;
import com.dorrevia.app.activity.GotDealActivity;
import com.dorrevia.app.custom.HorizontalListView;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.dorrevia.app.utils.UserUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J5 to J8: a deal's detail, getting it, the search screen and the city picker. */
public class DealDetailTest extends AppTestBase {

	/**
	 * Waiting for at least five rows makes sure row 0 holds a loaded deal rather than a loading
	 * row; the tap on position 0 then opens the detail screen, which next hands back.
	 */
	private DetailedDealActivity openFirstDeal(final DashboardActivity dashboard) throws Exception {
		final ListView list = (ListView) dashboard.findViewById(R.id.deallist_fagment_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
		shadowOf(list).performItemClick(0);
		return next(dashboard, DetailedDealActivity.class);
	}

	@Test
	public void detailTabsShowTheDeal() throws Exception {
		// The business name reads in upper case on the detail screen, and so does the time text,
		// which the list row shows in mixed case.
		DetailedDealActivity detail = openFirstDeal(startDashboard(30.2672, -97.7431));
		assertEquals("TACO TOWN", text(detail, R.id.detaileddeal_general_buisnessname_field));
		assertEquals("Two tacos for the price of one", text(detail, R.id.detaileddeal_general_title_field));
		assertEquals("THIS DEAL ENDS TODAY AT 9PM", text(detail, R.id.detaileddeal_general_timedescription_field));
		assertEquals("Dine in only.", text(detail, R.id.detaileddeal_general_fineprint_field));

		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Tapping the second tab moves the outer pager to index 1, the Detail page whose inner
		// deals pager the next steps page through.
		detail.findViewById(R.id.tab2).performClick();
		assertEquals(1, pager.getCurrentItem());
		ViewPager dealsPager = (ViewPager) detail.findViewById(R.id.detaileddeal_detail_dealspageview);
		detail.findViewById(R.id.detaileddeal_detail_nextbutton).performClick();
		assertEquals(1, dealsPager.getCurrentItem());
		// Two presses of Previous from index 1 end at 0 and not below: the second press, made on
		// the first page, leaves the pager where it is.
		detail.findViewById(R.id.detaileddeal_detail_previousbutton).performClick();
		detail.findViewById(R.id.detaileddeal_detail_previousbutton).performClick();
		assertEquals(0, dealsPager.getCurrentItem());

		// Location: the address and the map's marker navigate; the phone places a call.
		assertEquals("100 Congress Ave, Austin", text(detail, R.id.detaileddeal_location_businessaddress_field));
		// The address and the map option each start a view intent on the same maps URL built from
		// the deal's latitude and longitude; getNextStartedActivity takes one started intent off
		// the queue, so each tap is read before the next.
		detail.findViewById(R.id.detaileddeal_location_businessaddress_field).performClick();
		assertEquals("http://maps.google.com/maps?daddr=30.2672,-97.7431", shadowOf(detail).getNextStartedActivity().getDataString());
		clickOn(detail, "Map");
		assertEquals("http://maps.google.com/maps?daddr=30.2672,-97.7431", shadowOf(detail).getNextStartedActivity().getDataString());
		// ACTION_CALL places the call directly instead of opening the dialer, so both the action
		// and the tel: data are checked.
		detail.findViewById(R.id.detaileddeal_location_phone_field).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5125550101", call.getDataString());

		// Photos: six thumbnails, wider than the screen, so Next moves the strip; About: only the
		// business's Facebook button shows.
		HorizontalListView gallery = (HorizontalListView) detail.findViewById(R.id.detaileddeal_photo_gallery_view);
		// The gallery's first child is the row holding the thumbnails, so its child count is the
		// number of photos, six for this deal.
		assertEquals(6, ((android.view.ViewGroup) gallery.getChildAt(0)).getChildCount());
		detail.findViewById(R.id.detaileddeal_photo_nextbutton_view).performClick();
		idle();
		// The 60-pixel move is read only after idle, once the work posted by the Next click has
		// run.
		assertEquals(60, gallery.getScrollX());
		assertEquals("Street tacos since 1998.", text(detail, R.id.detaileddeal_about_businessdescription_field));
		// The deal has one social profile, so one button is VISIBLE and the other is GONE, taking
		// no space in the layout.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detaileddeal_about_busisnessfb_button).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.detaileddeal_about_busisnesstt_button).getVisibility());
		detail.findViewById(R.id.detaileddeal_about_busisnessfb_button).performClick();
		assertEquals("http://www.facebook.com/tacotown", shadowOf(detail).getNextStartedActivity().getDataString());

		// Rebuilt, as on a rotation: the Detail tab's pages come back.
		ActivityController<DetailedDealActivity> rebuilt = Robolectric.buildActivity(DetailedDealActivity.class).setup().recreate();
		idle();
		assertTrue(((ViewPager) rebuilt.get().findViewById(R.id.detaileddeal_detail_dealspageview)).getChildCount() > 0);

		// One slider image fewer than thumbnails: every thumbnail shown opens its image.
		JSONArray slider = new JSONArray(TemporalPersistenceUtil.holdedDeal.mobile_slider);
		slider.remove(5);
		TemporalPersistenceUtil.holdedDeal.mobile_slider = slider.toString();
		DetailedDealActivity uneven = Robolectric.buildActivity(DetailedDealActivity.class).setup().get();
		android.view.ViewGroup thumbnails = (android.view.ViewGroup) ((HorizontalListView) uneven.findViewById(R.id.detaileddeal_photo_gallery_view)).getChildAt(0);
		assertEquals(5, thumbnails.getChildCount());
		// The last thumbnail shown, index 4, is tapped; the test only needs the tap to complete
		// without an exception.
		thumbnails.getChildAt(4).findViewById(R.id.detaileddeal_photo_view).performClick();
	}

	@Test
	public void gettingADealLogsInFirstThenConfirmsAndListsIt() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		DetailedDealActivity detail = openFirstDeal(dashboard);
		// With no stored user, Get deal buys nothing: the detail screen sets
		// RESULT_CODE_REDIRECT_LOGIN as its result, and returnTo hands that back to the dashboard.
		detail.findViewById(R.id.detaileddeal_general_getdeal_button).performClick();
		assertEquals(DashboardActivity.RESULT_CODE_REDIRECT_LOGIN, shadowOf(detail).getResultCode());
		returnTo(dashboard, detail);

		// After the login the dashboard is expected to start the detail screen again, so the
		// second Get deal runs with a stored user.
		logInThrough(dashboard);
		assertTrue(UserUtils.isLogued(dashboard));
		final DetailedDealActivity again = next(dashboard, DetailedDealActivity.class);
		again.findViewById(R.id.detaileddeal_general_getdeal_button).performClick();
		// The purchase goes through a backend request, so the test waits until the detail screen
		// has started an activity before taking it as GotDealActivity.
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		GotDealActivity got = next(again, GotDealActivity.class);
		assertEquals("You got the deal of Taco Town!", text(got, R.id.public_deal_description1_field));

		// My deals finishes the confirmation screen and opens the voucher list, which holds two
		// vouchers, the new one in row 1.
		clickOn(got, "My deals");
		assertTrue(got.isFinishing());
		final MyVouchersActivity vouchers = next(got, MyVouchersActivity.class);
		final ListView list = (ListView) vouchers.findViewById(R.id.myvoucher_list_view);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Two tacos for the price of one", text(list.getChildAt(1), R.id.myvoucher_dealname_field));
	}

	@Test
	public void searchScreenListsMatchesOpensOneAndCloses() throws Exception {
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		SearchView searchView = (SearchView) search.findViewById(R.id.search_view);
		final ListView list = (ListView) search.findViewById(R.id.deallist_fagment_listview);
		// A tap on the loading row does nothing; a failed search leaves its empty-state row, and
		// the next search replaces it.
		backend.stop();
		// With the backend stopped the search cannot succeed; the tap on row 0 while the request
		// is still loading starts no activity.
		searchView.setQuery("taco", true);
		shadowOf(list).performItemClick(0);
		assertEquals(null, shadowOf(search).peekNextStartedActivity());
		// The failed search leaves one row without the loading animation view, which tells the
		// empty-state row apart from the loading row; tapping it only has to not fail.
		waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.deallist_fragment_animation_view) == null);
		shadowOf(list).performItemClick(0);
		// With the backend back, the repeated query replaces the empty-state row with two results
		// and no footer left.
		startBackend();
		searchView.setQuery("taco", true);
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getFooterViewsCount() == 0);
		// Tapping a result stores its deal in TemporalPersistenceUtil.holdedDeal before opening
		// the detail screen that reads it.
		shadowOf(list).performItemClick(0);
		assertEquals("Taco Town", TemporalPersistenceUtil.holdedDeal.business_name);
		next(search, DetailedDealActivity.class);

		searchView.setQuery("zzz", true);
		// A query with no match shows one header row and nothing else: the adapter count of 1
		// includes that header, since a list with headers counts them in its adapter.
		waitFor(() -> list.getHeaderViewsCount() == 1 && list.getAdapter().getCount() == 1);

		// The close button belongs to the platform SearchView and is found by its android:id
		// resource name.
		View close = searchView.findViewById(search.getResources().getIdentifier("android:id/search_close_btn", null, null));
		close.performClick();
		close.performClick();
		// The screen is expected to be finishing only after both presses of close; nothing is
		// asserted between them.
		assertTrue(search.isFinishing());
	}

	@Test
	public void cityPickerPicksACityOrMyLocation() throws Exception {
		final DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		// Started for a result with REQUEST_CODE_CITYPICKER so that returnTo delivers the picker's
		// result to the dashboard under that code.
		dashboard.startActivityForResult(new Intent(dashboard, CitySearchActivity.class), DashboardActivity.REQUEST_CODE_CITYPICKER);
		final CitySearchActivity picker = next(dashboard, CitySearchActivity.class);
		SearchView searchView = (SearchView) picker.findViewById(R.id.search_view);
		final ListView cities = (ListView) picker.findViewById(R.id.city_listview);

		searchView.setQuery("zzz", true);
		// A query matching no city raises an alert with this text instead of listing rows.
		waitFor(() -> "We couldn't find a location with that criteria".equals(latestAlert()));

		searchView.setQuery("Hou", true);
		// Two rows for "Hou": My Location at position 0 and the one matching city at position 1.
		waitFor(() -> cities.getAdapter().getCount() == 2);
		assertEquals("My Location", cities.getAdapter().getItem(0).toString());
		// Picking a city row finishes the picker with RESULT_OK; back on the dashboard the list is
		// then paged to its end, leaving two deals, the first in HOUSTON.
		shadowOf(cities).performItemClick(1);
		waitFor(() -> picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		returnTo(dashboard, picker);
		final ListView deals = (ListView) dashboard.findViewById(R.id.deallist_fagment_listview);
		waitFor(() -> {
			// Each check scrolls to the last row, so paging goes on while the test waits; the wait
			// ends with two deals listed and no footer.
			deals.setSelection(deals.getCount() - 1);
			return deals.getAdapter().getCount() == 2 && deals.getFooterViewsCount() == 0;
		});
		assertEquals("HOUSTON", text(deals.getChildAt(0), R.id.deallist_fragment_row_businesscity_field));

		dashboard.startActivityForResult(new Intent(dashboard, CitySearchActivity.class), DashboardActivity.REQUEST_CODE_CITYPICKER);
		CitySearchActivity again = next(dashboard, CitySearchActivity.class);
		// Row 0, My Location, answers RESULT_CODE_SAVE_DEFAULT instead of RESULT_OK and stores My
		// Location as the session city; once it returns, the dashboard waits for a GPS fix.
		shadowOf((ListView) again.findViewById(R.id.city_listview)).performItemClick(0);
		assertEquals(DashboardActivity.RESULT_CODE_SAVE_DEFAULT, shadowOf(again).getResultCode());
		assertEquals("My Location", UserUtils.getCurrentCityLocationFromSessionData(dashboard));
		returnTo(dashboard, again);
		assertTrue(dashboard.fragment.waitingForGPS);
	}
}
