/*
 * Walks the drawer's information pages on the dashboard: each drawer entry puts a fragment into
 * R.id.content_frame, shown reads which fragment is there and page reads the URL last loaded into
 * its web view. The policy pages stack on About, so a back press or the action bar's back button
 * returns to About, and one more back returns to the deal list. The contact test reads the
 * messages the backend received to check that the stored user's name and email go with the typed
 * text.
 */
package com.dorrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.fragments.AboutFragment;
import com.dorrevia.app.fragments.ContactFragment;
import com.dorrevia.app.fragments.DealListFragment;
import com.dorrevia.app.fragments.HowFragment;
import com.dorrevia.app.fragments.PrivacyPolicyFragment;
import com.dorrevia.app.fragments.TOSFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** J24 to J27: how it works, about, contact us and the merchant sign up. */
public class InformationTest extends AppTestBase {

	/**
	 * Looks up by container id, so it returns the fragment currently in R.id.content_frame, or
	 * null if there is none.
	 */
	private static android.app.Fragment shown(DashboardActivity dashboard) {
		return dashboard.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String page(DashboardActivity dashboard) {
		// The WebView shadow records the last URL passed to loadUrl, so this is the page asked
		// for, whether or not it rendered.
		return shadowOf((WebView) dashboard.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void howItWorksShowsItsPageAndOpensTheVideo() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		openDrawer(dashboard);
		clickOn(dashboard, "How it works");
		assertTrue(shown(dashboard) instanceof HowFragment);
		assertEquals("file:///android_asset/howitworks.html", page(dashboard));
		// Opening the asset throws an IOException if the HTML file the page points at is not among
		// the app's assets; it is closed straight away.
		dashboard.getAssets().open("howitworks.html").close();
		clickOn(dashboard, "Play the video");
		Intent video = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("http://www.youtube.com/watch?v=Hy7FPwfLSOA", video.getDataString());
	}

	@Test
	public void aboutLinksPoliciesAndBack() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		openDrawer(dashboard);
		clickOn(dashboard, "About");
		assertTrue(shown(dashboard) instanceof AboutFragment);
		assertEquals("About DorreVia", text(dashboard, R.id.general_actionbartitle_field));
		assertEquals("DorreVia brings you the best deals of the businesses around you.", text(dashboard, R.id.about_text_1));
		assertEquals("Follow us to hear of new deals first.", text(dashboard, R.id.about_text_4));
		// Each of the four link labels must start a view intent; the URLs they open are not
		// checked here.
		for (String link : new String[] { "Nasdaq", "Facebook", "Twitter", "Google+" }) {
			clickOn(dashboard, link);
			assertEquals(Intent.ACTION_VIEW, shadowOf(dashboard).getNextStartedActivity().getAction());
		}

		clickOn(dashboard, "Privacy policy");
		assertTrue(shown(dashboard) instanceof PrivacyPolicyFragment);
		assertEquals("file:///android_asset/privacypolicy.html", page(dashboard));
		// Back from the privacy page returns to About; idle lets the pending fragment transaction
		// run before shown reads the container.
		dashboard.onBackPressed();
		idle();
		assertTrue(shown(dashboard) instanceof AboutFragment);
		clickOn(dashboard, "Terms of service");
		assertTrue(shown(dashboard) instanceof TOSFragment);
		assertEquals("file:///android_asset/termofuse.html", page(dashboard));
		// The action bar's back button returns to About the same way the system back key does.
		dashboard.findViewById(R.id.general_backaction_button).performClick();
		idle();
		assertTrue(shown(dashboard) instanceof AboutFragment);
		dashboard.onBackPressed();
		idle();
		assertTrue(shown(dashboard) instanceof DealListFragment);
		dashboard.getAssets().open("termofuse.html").close();
		dashboard.getAssets().open("privacypolicy.html").close();
	}

	@Test
	public void contactUsChecksTheMessageAndSendsItWithTheUser() throws Exception {
		DashboardActivity dashboard = loggedInDashboard();
		openDrawer(dashboard);
		clickOn(dashboard, "Contact us");
		assertTrue(shown(dashboard) instanceof ContactFragment);
		// With a logged-in user the row holding the name field is hidden, and the name sent comes
		// from the stored user.
		assertEquals(View.GONE, ((View) dashboard.findViewById(R.id.contact_name_field).getParent()).getVisibility());
		clickOn(dashboard, "Send");
		// An empty message is refused with this alert and nothing reaches the backend, so the
		// first recorded message below is the one with text.
		assertEquals("The message field can't to be blank", latestAlert());
		((EditText) dashboard.findViewById(R.id.contact_message_field)).setText("Loved the tacos");
		clickOn(dashboard, "Send");
		waitFor(() -> "Your message has been sent!".equals(latestAlert()));
		// The backend's first recorded message carries the stored user's full name and email
		// together with the typed text.
		JSONObject message = backend.messages.get(0);
		assertEquals("Ann Lee", message.getString("name"));
		assertEquals("ann@example.com", message.getString("email_address"));
		assertEquals("Loved the tacos", message.getString("message"));

		// The user leaves before a failed send comes back: nothing is shown.
		backend.stop();
		dashboard.findViewById(R.id.contact_acept_button).performClick();
		final android.app.Dialog sending = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dashboard.onBackPressed();
		// The back press queues a fragment transaction; executing it now removes the contact
		// screen before the failed send comes back, which is the case under test.
		dashboard.getFragmentManager().executePendingTransactions();
		waitFor(() -> !sending.isShowing());
		assertTrue(shown(dashboard) instanceof DealListFragment);
	}

	@Test
	public void merchantSignUpShowsItsLayoutAndMenu() {
		MerchantSignUp merchant = Robolectric.buildActivity(MerchantSignUp.class).setup().get();
		// The menu is inflated into a RoboMenu with no action bar involved, so its first item can
		// be read directly.
		RoboMenu menu = new RoboMenu(merchant);
		assertTrue(merchant.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
	}
}
