/*
 * Runs the dashboard from launch with a given or missing location and checks what it shows: the
 * register popup and started services, the deal list paged near the fix or for a picked city, pull
 * to refresh, the in-dashboard search with its city field and city list, and push messages that
 * arrive while it is open. deals finds the deal list, and business reads a row's deal through the
 * adapter, so rows are matched by their data rather than by their views. pull drags the swipe
 * layout down and giveFix supplies a location; together they make the list load again.
 */
package com.dorrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.models.DealModel;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.dorrevia.app.utils.UserUtils;
import com.dorrevia.app.widgets.SwipeRefreshLayout;
import com.pushio.manager.PushIOManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J1 to J4 and J28: the dashboard from the app's start. */
public class StartAndDealsTest extends AppTestBase {

	private static ListView deals(DashboardActivity dashboard) {
		return (ListView) dashboard.findViewById(R.id.deallist_fagment_listview);
	}

	/** The business of the deal in the row, or null when there is none. */
	private static String business(DashboardActivity dashboard, int index) {
		// The adapter's positions include header rows, so the header count is added to reach deal
		// rows: with one header row, index 0 maps to adapter position 1.
		DealModel deal = (DealModel) deals(dashboard).getAdapter().getItem(index + deals(dashboard).getHeaderViewsCount());
		return deal == null ? null : deal.business_name;
	}

	@Test
	public void startOpensDrawerListAndRegisterPopupAndStartsServices() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		idle();
		// The register popup is a support DialogFragment found by its tag once idle has run the
		// transaction that adds it.
		DialogFragment popup = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("register_dialog_popup");
		assertTrue(popup.getDialog().isShowing());
		// The first log line under the PushIO tag starts with "registered", and the tracker is
		// set, showing both were started at launch.
		assertTrue(ShadowLog.getLogsForTag("PushIO").get(0).msg.startsWith("registered"));
		assertNotNull(TemporalPersistenceUtil.tracker);

		openDrawer(dashboard);
		DrawerLayout drawer = (DrawerLayout) dashboard.findViewById(R.id.drawer_layout);
		// Gravity.LEFT is the side the drawer is checked on here.
		assertTrue(drawer.isDrawerVisible(Gravity.LEFT));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.leftmenu_buttons_view).getVisibility());
	}

	@Test
	public void dealsNearTheFixArePagedToTheEnd() throws Exception {
		final DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		final ListView list = deals(dashboard);
		// Five rows mean the first page has loaded; row 0 then shows its business and city in
		// upper case and its time left as text.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
		assertEquals("TACO TOWN", text(list.getChildAt(0), R.id.deallist_fragment_row_businessname_field));
		assertEquals("AUSTIN", text(list.getChildAt(0), R.id.deallist_fragment_row_businesscity_field));
		assertEquals("Ends today at 9PM", text(list.getChildAt(0), R.id.deallist_fragment_row_timeleftdescription_field));
		// Each check scrolls to the last row, and the wait ends once no footer is left: 11 deals
		// in all, with no header row since a fix was given.
		waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return list.getFooterViewsCount() == 0;
		});
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(0, list.getHeaderViewsCount());
	}

	@Test
	public void noFixAfterTimeoutListsAllDealsUnderTheAccuracyRow() throws Exception {
		// Passing null for both coordinates gives no fix; the list then shows deals under one
		// header row, and the wait for more than two rows lets deals load under it.
		final DashboardActivity dashboard = startDashboard(null, null);
		final ListView list = deals(dashboard);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		assertEquals(1, list.getHeaderViewsCount());
	}

	@Test
	public void pullToRefreshReadsTheLocationAgain() throws Exception {
		final DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		final ListView list = deals(dashboard);
		// The pull starts only after the first load and with no fix awaited, so the waitingForGPS
		// seen true inside pull comes from the pull itself.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5 && !dashboard.fragment.waitingForGPS);
		pull(dashboard);
		giveFix(dashboard, 29.7604, -95.3698);
		// The new fix differs from the first, so Sushi Bay at the top shows the list was loaded
		// again for it.
		waitFor(() -> !dashboard.fragment.waitingForGPS && list.getAdapter().getCount() > 0
				&& "Sushi Bay".equals(business(dashboard, 0)));

		// With a city picked, the fix after a pull lists that city again and paging goes on.
		dashboard.startActivityForResult(new Intent(dashboard, CitySearchActivity.class), DashboardActivity.REQUEST_CODE_CITYPICKER);
		final CitySearchActivity picker = next(dashboard, CitySearchActivity.class);
		((android.widget.SearchView) picker.findViewById(R.id.search_view)).setQuery("Aus", true);
		final ListView cities = (ListView) picker.findViewById(R.id.city_listview);
		waitFor(() -> cities.getAdapter().getCount() == 2);
		shadowOf(cities).performItemClick(1);
		waitFor(() -> picker.isFinishing());
		returnTo(dashboard, picker);
		// After the pick the dashboard lists Taco Town first with no fix awaited; a pull then asks
		// for a fix again, and with the fix given the list stays on the picked city and pages to 6
		// deals.
		waitFor(() -> "Taco Town".equals(business(dashboard, 0)) && !dashboard.fragment.waitingForGPS);
		pull(dashboard);
		giveFix(dashboard, 29.7604, -95.3698);
		final ListView cityDeals = deals(dashboard);
		waitFor(() -> {
			cityDeals.setSelection(cityDeals.getCount() - 1);
			return cityDeals.getFooterViewsCount() == 0;
		});
		assertEquals(6, cityDeals.getAdapter().getCount());
	}

	/** A finger pulling the deal list down. */
	private static void pull(DashboardActivity dashboard) {
		// idle runs pending work first, so layout is done before the touch events arrive.
		idle();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) dashboard.findViewById(R.id.swipe_container);
		long now = SystemClock.uptimeMillis();
		// One down at y 10, ten moves from y 40 to 400 in steps of 40, each stamped y milliseconds
		// after the down, and an up at y 400 after 500 ms: a 390-pixel drag.
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 40) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 400, 0));
		// The drag must start a refresh: the fragment is waiting for a new fix as soon as the up
		// event is handled.
		assertTrue(dashboard.fragment.waitingForGPS);
	}

	@Test
	public void searchInACityShowsItsMatchingDeals() throws Exception {
		final DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		final ListView list = deals(dashboard);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
		// The result button opens the filter panel; text set in the city field fills the city list
		// beneath it.
		dashboard.findViewById(R.id.result_button).performClick();
		idle();
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.filter_view).getVisibility());
		((EditText) dashboard.findViewById(R.id.search_field)).setText("sushi");
		((EditText) dashboard.findViewById(R.id.city_field)).setText("Hou");
		final ListView cities = (ListView) dashboard.findViewById(R.id.city_listview);
		waitFor(() -> cities.getAdapter().getCount() == 2);
		// The city list offers My Location first, then the city matching "Hou".
		assertEquals("My Location", cities.getAdapter().getItem(0).toString());
		assertEquals("Houston", cities.getAdapter().getItem(1).toString());

		// The search button in the action bar's custom view runs the search: the typed "Hou" is
		// saved as Houston, the result line joins query and city with a space, and the filter
		// panel closes.
		dashboard.getActionBar().getCustomView().findViewById(R.id.dashboard_actionbarsearch_button).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && "Sushi Bay".equals(business(dashboard, 0)));
		assertEquals("Houston", UserUtils.getCurrentCityLocationFromSessionData(dashboard));
		assertEquals("sushi Houston", text(dashboard, R.id.result_field));
		assertEquals(View.GONE, dashboard.findViewById(R.id.filter_view).getVisibility());

		// Nothing matches: the empty-state row.
		dashboard.findViewById(R.id.result_button).performClick();
		((EditText) dashboard.findViewById(R.id.search_field)).setText("zzz");
		dashboard.getActionBar().getCustomView().findViewById(R.id.dashboard_actionbarsearch_button).performClick();
		// No match: the only row is the empty-state header, so the adapter count of 1 is that
		// header and there is no footer.
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getHeaderViewsCount() == 1 && list.getFooterViewsCount() == 0);
	}

	@Test
	public void pickingACityRowKeepsItAndMyLocationGoesBackToTheDevice() throws Exception {
		final DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		final ListView list = deals(dashboard);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
		dashboard.findViewById(R.id.result_button).performClick();
		((EditText) dashboard.findViewById(R.id.city_field)).setText("Dal");
		final ListView cities = (ListView) dashboard.findViewById(R.id.city_listview);
		waitFor(() -> cities.getAdapter().getCount() == 2);
		// Picking row 1 saves Dallas as the session city and returns the screen to the deal list.
		shadowOf(cities).performItemClick(1);
		waitFor(() -> "Dallas".equals(UserUtils.getCurrentCityLocationFromSessionData(dashboard)));
		idle();
		assertDealsShownAndPullable(dashboard);

		// The city list's first row, and the button beside the field, go back to the device.
		((EditText) dashboard.findViewById(R.id.city_field)).setText("Dal");
		waitFor(() -> cities.isShown() && cities.getAdapter().getCount() == 2);
		// Row 0, My Location, resets the session city at once, with no search pressed.
		shadowOf(cities).performItemClick(0);
		assertEquals("My Location", UserUtils.getCurrentCityLocationFromSessionData(dashboard));
		assertDealsShownAndPullable(dashboard);
		((EditText) dashboard.findViewById(R.id.city_field)).setText("Dal");
		// The clear button beside the city field resets the city to My Location in the same way.
		dashboard.findViewById(R.id.clear_set_location_btn).performClick();
		assertEquals("My Location", UserUtils.getCurrentCityLocationFromSessionData(dashboard));
		assertDealsShownAndPullable(dashboard);
		// A search with My Location set waits for a device fix instead of using a city; the fix
		// given here brings River Walk Cafe to the top.
		dashboard.getActionBar().getCustomView().findViewById(R.id.dashboard_actionbarsearch_button).performClick();
		assertTrue(dashboard.fragment.waitingForGPS);
		giveFix(dashboard, 29.4241, -98.4936);
		waitFor(() -> list.getAdapter().getCount() > 0 && "River Walk Cafe".equals(business(dashboard, 0)));

		// Cancel leaves search.
		dashboard.findViewById(R.id.result_button).performClick();
		// While the filter panel is open the drawer button acts as cancel and closes it.
		dashboard.getActionBar().getCustomView().findViewById(R.id.dashboard_actionbardrawer_button).performClick();
		idle();
		assertEquals(View.GONE, dashboard.findViewById(R.id.filter_view).getVisibility());
	}

	/**
	 * After any city choice the deal list must be on screen, the city list hidden and pull to
	 * refresh enabled again.
	 */
	private static void assertDealsShownAndPullable(DashboardActivity dashboard) {
		assertTrue(deals(dashboard).isShown());
		assertFalse(dashboard.findViewById(R.id.city_listview).isShown());
		assertTrue(dashboard.findViewById(R.id.swipe_container).isEnabled());
	}

	@Test
	public void pushWhileOpenShowsItsAlertAndIsHandledInApp() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		final boolean[] reachedTheNotification = new boolean[1];
		IntentFilter lowerPriority = new IntentFilter("com.pushio.basic.PUSHIOPUSH");
		// At priority -100 this receiver comes after the app's own in the ordered broadcast; it is
		// never reached, so a receiver ahead of it stops the broadcast while the dashboard is
		// open.
		lowerPriority.setPriority(-100);
		dashboard.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reachedTheNotification[0] = true;
			}
		}, lowerPriority);
		dashboard.sendOrderedBroadcast(new Intent("com.pushio.basic.PUSHIOPUSH").putExtra("alert", "New deals today"), null);
		idle();
		// A push with an alert is shown as a toast carrying its text.
		assertEquals("New deals today", ShadowToast.getTextOfLatestToast());
		assertFalse(reachedTheNotification[0]);
		// A push without an alert shows no toast and logs one line under "Last Push: ".
		dashboard.sendOrderedBroadcast(new Intent("com.pushio.basic.PUSHIOPUSH"), null);
		idle();
		assertEquals(1, ShadowLog.getLogsForTag("Last Push: ").size());
		assertFalse(reachedTheNotification[0]);

		// A dashboard started with an alert extra, as when it is opened from a push, logs that
		// alert under "Last Push: ---> ".
		Robolectric.buildActivity(DashboardActivity.class,
				new Intent(dashboard, DashboardActivity.class).putExtra("alert", "Opened by push")).setup();
		assertTrue(ShadowLog.getLogsForTag("Last Push: ---> ").get(0).msg.equals("Opened by push"));
	}
}
