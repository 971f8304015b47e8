/*
 * main runs the nested Run class through JUnitCore, prints each failure's trace and exits with 0
 * only on success. Run polls the main looper in 16 ms steps with 50 ms sleeps for up to 20
 * seconds, until the deal list has an adapter with rows and more than one child, and imagesSet
 * finds no row still on the placeholder. Placeholders are recognised by comparing drawable
 * ConstantState objects. print walks visible views recursively and prints non-empty texts.
 */
package com.dorrevia.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevia.app.R;
import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.stubs.backend.StubBackend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, as a device would play it: starts the stub backend on this machine, points the
 * app at it, launches the manifest's launcher activity under Robolectric with a location fix
 * (Austin), lets the start-up run, then prints what the screen shows and saves a screenshot.
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {

		@Test
		public void start() throws Exception {
			StubBackend backend = new StubBackend(Integer.getInteger("stub.port", 0), System.getProperty("stub.data"));
			System.setProperty("dorrevia.host", backend.host());
			System.out.println("Stub backend at " + backend.host());
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

			DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(30.2672);
			fix.setLongitude(-97.7431);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) dashboard.getSystemService(LocationManager.class)).simulateLocation(fix);

			ListView deals = (ListView) dashboard.findViewById(R.id.deallist_fagment_listview);
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
				if (deals.getAdapter() != null && deals.getAdapter().getCount() > 0 && deals.getChildCount() > 1
						&& imagesSet(deals)) {
					break;
				}
				Thread.sleep(50);
			}
			// Picasso fades the images in.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

			View screen = dashboard.getWindow().getDecorView();
			System.out.println("== Action bar ==");
			print(dashboard.getActionBar().getCustomView());
			System.out.println("== Screen ==");
			print(dashboard.findViewById(R.id.content_frame));
			System.out.println("== Register popup ==");
			for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
				print(dialog.getWindow().getDecorView());
			}

			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			String file = System.getProperty("screenshot", "target/dashboard.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot saved to " + file);
			backend.stop();
		}

		/** Whether every shown deal row's image is the one served, not the placeholder. */
		private static boolean imagesSet(ListView deals) {
			android.graphics.drawable.Drawable.ConstantState placeholder = deals.getResources()
					.getDrawable(R.drawable.general_nophoto_bg, null).getConstantState();
			for (int i = 0; i < deals.getChildCount(); i++) {
				android.widget.ImageView image = (android.widget.ImageView) deals.getChildAt(i).findViewById(R.id.dealllist_fragment_row_dealimage);
				if (image != null && (image.getDrawable() == null || image.getDrawable().getConstantState() == placeholder)) {
					return false;
				}
			}
			return true;
		}

		private static void print(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
