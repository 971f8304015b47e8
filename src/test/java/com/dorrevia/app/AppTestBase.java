package com.dorrevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;



import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.dorrevia.stubs.StubAccounts;
import com.dorrevia.stubs.backend.StubBackend;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as its users do: a fresh stub backend per test, the app pointed at it, and
 * helpers that wait for the app's requests to come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubBackend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new StubBackend(0, System.getProperty("stub.data", "stubs/data.json"));
		System.setProperty("dorrevia.host", backend.host());
		StubAccounts.clear();
		TemporalPersistenceUtil.holdedDeal = null;
		DashboardActivity.customBackAction = null;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A user's finger: the screen is in touch mode, so lists keep no selection.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stopBackend() {
		backend.stop();
		System.clearProperty("dorrevia.host");
	}

	/** Runs the main thread until the condition holds, for at most 15 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// A frame's worth of the device's clock, so layouts and scroll callbacks run too.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher as the host starts it, with the device at the given position (or none). */
	protected DashboardActivity startDashboard(Double lat, Double lng) throws Exception {
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		final DashboardActivity dashboard = controller.get();
		idle();
		if (lat != null) {
			giveFix(dashboard, lat, lng);
		}
		return dashboard;
	}

	/** A GPS fix, as the device's location provider gives it. */
	protected static void giveFix(Activity activity, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** Opens the dashboard's drawer with its action bar button, running the frames of its slide. */
	protected static void openDrawer(DashboardActivity dashboard) {
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) dashboard.findViewById(R.id.drawer_layout);
		runFrames(drawer);
		if (!drawer.isDrawerOpen(android.view.Gravity.LEFT)) {
			dashboard.getActionBar().getCustomView().findViewById(R.id.dashboard_actionbardrawer_button).performClick();
			runFrames(drawer);
		}
	}

	private static void runFrames(View view) {
		for (int frame = 0; frame < 40; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			view.computeScroll();
		}
	}

	/** The intent of the last activity next() built. */
	protected Intent lastStarted;

	/** The next activity the given one started, built and shown. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
		}
		lastStarted = intent;
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Hands the finished child's result to the parent that started it (the last next()). */
	protected void returnTo(Activity parent, Activity child) {
		if (!child.isFinishing()) {
			throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
		}
		shadowOf(parent).receiveResult(lastStarted, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** The dashboard from the app's start, logged in as the stub's user through its drawer. */
	protected DashboardActivity loggedInDashboard() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		openDrawer(dashboard);
		clickOn(dashboard, "Sign in");
		logInThrough(dashboard);
		return dashboard;
	}

	/** Logs in with email and password through the log in screen that from started. */
	protected void logInThrough(Activity from) throws Exception {
		final Activity login = next(from, com.dorrevia.app.activity.LoginActivity.class);
		((android.widget.EditText) login.findViewById(R.id.login_username_field)).setText("ann@example.com");
		((android.widget.EditText) login.findViewById(R.id.login_password_field)).setText("dorrevia1");
		clickOn(login, "Log in");
		waitFor(() -> login.isFinishing());
		returnTo(from, login);
	}

	/** Clicks the view of the activity whose text is the one given, as a finger would. */
	protected static void clickOn(Activity activity, String label) {
		View view = find(activity.getWindow().getDecorView(), label);
		if (view == null) {
			throw new AssertionError("no view reads " + label);
		}
		// The finger lands on the label; the nearest clickable view under it takes the tap.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	private static View find(View view, String label) {
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String latestAlert() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
