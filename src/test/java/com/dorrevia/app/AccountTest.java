/*
 * Drives the account flows end to end against the stub backend started by AppTestBase. Each test
 * launches the dashboard with a fixed GPS fix, walks from screen to screen with next(), clickOn()
 * and returnTo(), and then checks the stored user, the drawer and the backend. Social accounts are
 * staged with StubAccounts.give before the button that uses them is tapped. Network answers arrive
 * asynchronously, so the checks that depend on them run inside waitFor.
 */
package com.dorrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.activity.EditProfileActivity;
import com.dorrevia.app.activity.EmailInputActivity;
import com.dorrevia.app.activity.ForgotPassActivity;
import com.dorrevia.app.activity.LoginActivity;
import com.dorrevia.app.activity.ProfileActivity;
import com.dorrevia.app.experimental.ChangePasswordActivity;
import com.dorrevia.app.utils.UserUtils;
import com.dorrevia.stubs.StubAccounts;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 to J19: the register popup, log in, sign up, social sign-in, profile and sign out. */
public class AccountTest extends AppTestBase {

	/**
	 * Sets the text directly; no key events or focus changes take place.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static View popupView(DashboardActivity dashboard, int id) {
		// Looks up the register popup by its fragment tag. If the popup is not there, the cast
		// value is null and getDialog() throws.
		DialogFragment popup = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("register_dialog_popup");
		return popup.getDialog().findViewById(id);
	}

	private static boolean popupShowing(DashboardActivity dashboard) {
		DialogFragment popup = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("register_dialog_popup");
		// Returns false when the fragment is missing, has no dialog yet, or its dialog has been
		// hidden.
		return popup != null && popup.getDialog() != null && popup.getDialog().isShowing();
	}

	/** What the backend answers a forgot-password call for this email: whether it knows it. */
	private boolean backendKnows(String email) throws Exception {
		// Asks the forgot-password endpoint directly, outside the app, with the device id "t" and
		// the email as the form body.
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.host() + "api/accounts/forgot-password/?device_id=t").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("email=" + email).getBytes("UTF-8"));
		try (InputStream in = connection.getInputStream()) {
			// The "\\A" delimiter makes next() return the whole body, which is then searched for
			// API_SUCCESS.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("API_SUCCESS");
		}
	}

	/** The screen a drawer button of the dashboard opens, from the app's start. */
	private <T extends Activity> T fromDrawer(String button, Class<T> screen) throws Exception {
		// Starts a fresh dashboard, opens its drawer, taps the named button, and returns the
		// screen it started.
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		openDrawer(dashboard);
		clickOn(dashboard, button);
		return next(dashboard, screen);
	}

	@Test
	public void registerPopupButtons() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		// Each button is tried on its own fresh dashboard because each tap closes the popup.
		popupView(dashboard, R.id.btnClosePopup).performClick();
		idle();
		assertFalse(popupShowing(dashboard));

		dashboard = startDashboard(30.2672, -97.7431);
		popupView(dashboard, R.id.btnAlreadyMember).performClick();
		idle();
		assertFalse(popupShowing(dashboard));
		// "Already a member" hides the popup and also opens the log-in screen.
		next(dashboard, LoginActivity.class);

		dashboard = startDashboard(30.2672, -97.7431);
		popupView(dashboard, R.id.btnEmailSignUp).performClick();
		next(dashboard, SignUpActivity.class);

		// Rebuilt with the popup up, as on a rotation: the popup is there again and works.
		DashboardActivity rotated = Robolectric.buildActivity(DashboardActivity.class).setup().recreate().get();
		idle();
		// The popup is shown again after the recreation and still responds to taps.
		assertTrue(popupShowing(rotated));
		popupView(rotated, R.id.btnAlreadyMember).performClick();
		next(rotated, LoginActivity.class);
	}

	@Test
	public void registerPopupFacebookAndGoogleSignInAndRefreshTheDashboard() throws Exception {
		// Only the staged account is returned when the Facebook button is tapped.
		StubAccounts.give("facebook", "fiona@example.com", "Fiona", "Brown", "77");
		final DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		popupView(dashboard, R.id.btnRegisterFacebook).performClick();
		// A successful sign-in closes the popup; the checks after this confirm that the drawer was
		// refreshed with the user.
		waitFor(() -> !popupShowing(dashboard));
		assertEquals("Fiona Brown", text(dashboard, R.id.leftmenu_username_field));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.leftoption_profile_view).getVisibility());
		assertEquals("fiona@example.com", UserUtils.getUserField(dashboard, "email"));

		// Clears the stored user so the Google run starts logged out.
		UserUtils.clearUserPreferences(dashboard);
		StubAccounts.give("google", "gus@example.com", "Gus", "Grant", "88");
		final DashboardActivity second = startDashboard(30.2672, -97.7431);
		popupView(second, R.id.btnRegisterGoogle).performClick();
		waitFor(() -> "Gus Grant".equals(text(second, R.id.leftmenu_username_field)));
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		openDrawer(dashboard);
		clickOn(dashboard, "Sign in");
		final LoginActivity login = next(dashboard, LoginActivity.class);
		type(login, R.id.login_username_field, "ann@example.com");
		type(login, R.id.login_password_field, "wrong");
		clickOn(login, "Log in");
		// A wrong password leaves the user logged out and shows the backend's rejection alert.
		waitFor(() -> "Incorrect Email or Password.".equals(latestAlert()));
		assertFalse(UserUtils.isLogued(login));

		// With the backend stopped the request fails at the network, which brings up the
		// communication alert instead of the rejection.
		backend.stop();
		clickOn(login, "Log in");
		waitFor(() -> "There was an error in the comunication, please try again.".equals(latestAlert()));
		// Calls the @Before method again: it creates a new stub backend and points dorrevia.host
		// at it.
		startBackend();

		// Only the password is retyped; the email from the first try is kept.
		type(login, R.id.login_password_field, "dorrevia1");
		clickOn(login, "Log in");
		waitFor(() -> login.isFinishing());
		returnTo(dashboard, login);
		assertEquals("Ann Lee", text(dashboard, R.id.leftmenu_username_field));
		// Once a user is logged in, the drawer hides its sign-in and sign-up buttons.
		assertEquals(View.GONE, dashboard.findViewById(R.id.leftmenu_buttons_view).getVisibility());
	}

	@Test
	public void forgotPassword() throws Exception {
		LoginActivity login = fromDrawer("Sign in", LoginActivity.class);
		clickOn(login, "Forgot your password?");
		final ForgotPassActivity forgot = next(login, ForgotPassActivity.class);
		clickOn(forgot, "Reset my password");
		// Empty and malformed emails are rejected at once, without waiting, so this check happens
		// before any request is sent.
		assertEquals("Enter a valid email address.", latestAlert());
		type(forgot, R.id.forgotpass_email_field, "ann-at-example");
		clickOn(forgot, "Reset my password");
		assertEquals("Enter a valid email address.", latestAlert());
		type(forgot, R.id.forgotpass_email_field, "nobody@example.com");
		clickOn(forgot, "Reset my password");
		// A well-formed email the backend does not know is rejected only after its answer, which
		// is why this check waits.
		waitFor(() -> "Incorrect email.".equals(latestAlert()));
		type(forgot, R.id.forgotpass_email_field, "ann@example.com");
		clickOn(forgot, "Reset my password");
		waitFor(() -> latestAlert().startsWith("We reset your password"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void signUpWithEmail() throws Exception {
		final SignUpActivity signUp = fromDrawer("Sign up", SignUpActivity.class);
		clickOn(signUp, "Sign up");
		// An empty form is rejected locally.
		assertEquals("Incorrect Fields, Please check.", latestAlert());

		signUp.findViewById(R.id.signup_birthdate_field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 2 is March; the field shows month-day-year with a trailing
		// space, "3-5-1990 ".
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("3-5-1990 ", text(signUp, R.id.signup_birthdate_field));
		signUp.findViewById(R.id.signup_gender_field).performClick();
		// Item 1 of the gender list is "Female".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Female", text(signUp, R.id.signup_gender_field));

		type(signUp, R.id.signup_name_field, "Bea Cole");
		// This email belongs to the stub's existing user, so the backend refuses the sign-up.
		type(signUp, R.id.sigup_mail_field, "ann@example.com");
		type(signUp, R.id.signup_password_field, "secret");
		type(signUp, R.id.signup_repassword_field, "secret");
		// Resetting clears the earlier identical alert, so the wait below matches only a new one.
		ShadowDialog.reset();
		clickOn(signUp, "Sign up");
		waitFor(() -> "Incorrect Fields, Please check.".equals(latestAlert()));

		type(signUp, R.id.sigup_mail_field, "bea@example.com");
		clickOn(signUp, "Sign up");
		// With a new email the sign-up succeeds, the screen finishes with RESULT_OK, and the name
		// is stored.
		waitFor(() -> signUp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		assertEquals("Bea Cole", UserUtils.getUserCompleteName(signUp));
	}

	@Test
	public void facebookLogInFromTheLogInScreen() throws Exception {
		// With no staged account the Facebook login fails and the log-in screen stays open.
		final LoginActivity refused = fromDrawer("Sign in", LoginActivity.class);
		clickOn(refused, "Log in with Facebook");
		idle();
		assertFalse(refused.isFinishing());

		StubAccounts.give("facebook", "fiona@example.com", "Fiona", "Brown", "77");
		final LoginActivity login = fromDrawer("Sign in", LoginActivity.class);
		clickOn(login, "Log in with Facebook");
		waitFor(() -> login.isFinishing());
		assertEquals("Fiona", UserUtils.getUserField(login, "first_name"));
		// Confirms that the login also created the account on the backend.
		assertTrue(backendKnows("fiona@example.com"));

		// A Facebook user who shares no email still logs in.
		UserUtils.clearUserPreferences(login);
		StubAccounts.give("facebook", null, "Finn", "Shaw", "78");
		final LoginActivity noEmail = fromDrawer("Sign in", LoginActivity.class);
		clickOn(noEmail, "Log in with Facebook");
		waitFor(() -> noEmail.isFinishing());
		assertEquals("Finn", UserUtils.getUserField(noEmail, "first_name"));
	}

	@Test
	public void googleSignUpFromTheSignUpScreen() throws Exception {
		StubAccounts.give("google", "gus@example.com", "Gus", "Grant", "88");
		final SignUpActivity signUp = fromDrawer("Sign up", SignUpActivity.class);
		clickOn(signUp, "Sign up with Google+");
		waitFor(() -> signUp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		assertEquals("gus@example.com", UserUtils.getUserField(signUp, "email"));
	}

	@Test
	public void twitterLogInAsksForTheEmailTwitterDoesNotGive() throws Exception {
		// Twitter gives no email, so the app has to ask for one.
		StubAccounts.give("twitter", "", "Tom", "Hill", "4242");
		final LoginActivity login = fromDrawer("Sign in", LoginActivity.class);
		clickOn(login, "Log in with Twitter");
		// The login runs asynchronously, so the test waits until the email screen has actually
		// been started.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		EmailInputActivity emailInput = next(login, EmailInputActivity.class);
		// Tapping Ok with an empty field cancels the email screen.
		clickOn(emailInput, "Ok");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(emailInput).getResultCode());
		returnTo(login, emailInput);

		// The second attempt supplies an email; the login then finishes with RESULT_OK and the
		// email reaches both the device and the backend.
		clickOn(login, "Log in with Twitter");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		emailInput = next(login, EmailInputActivity.class);
		type(emailInput, R.id.input_email_field, "tom@example.com");
		clickOn(emailInput, "Ok");
		returnTo(login, emailInput);
		waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("tom@example.com", UserUtils.getUserField(login, "email"));
		assertTrue(backendKnows("tom@example.com"));
	}

	@Test
	public void profileEditProfileChangePasswordAndSignOut() throws Exception {
		// Starts already logged in as the stub's user, Ann Lee.
		final DashboardActivity dashboard = loggedInDashboard();
		openDrawer(dashboard);
		dashboard.findViewById(R.id.leftoption_avatar_view).performClick();
		ProfileActivity profile = next(dashboard, ProfileActivity.class);
		assertEquals("Ann Lee", text(profile, R.id.profile_name_field));
		assertEquals("ann@example.com", text(profile, R.id.profile_email_field));
		assertEquals("512-555-0100", text(profile, R.id.profile_phone_field));
		// "My vouchers" and the profile's action-bar button each start a screen; both are only
		// checked for being started.
		clickOn(profile, "My vouchers");
		next(profile, MyVouchersActivity.class);
		profile.findViewById(R.id.general_actionbaraction_button).performClick();
		next(profile, EditProfileActivity.class);

		// Edit profile from the drawer: the drawer name follows.
		dashboard.findViewById(R.id.btn_leftmenu_myprofile_field).performClick();
		final EditProfileActivity edit = next(dashboard, EditProfileActivity.class);
		assertEquals("Ann Lee", text(edit, R.id.editprofile_firstname_field));
		type(edit, R.id.editprofile_firstname_field, "Ann Smith");
		edit.findViewById(R.id.general_actionbaraction_button).performClick();
		waitFor(() -> edit.isFinishing());
		// Saving the edit shows a toast and the drawer name follows once the result is returned.
		assertEquals("Your profile has been updated", ShadowToast.getTextOfLatestToast());
		returnTo(dashboard, edit);
		assertEquals("Ann Smith", text(dashboard, R.id.leftmenu_username_field));

		dashboard.findViewById(R.id.btn_leftmenu_myprofile_field).performClick();
		final EditProfileActivity again = next(dashboard, EditProfileActivity.class);
		clickOn(again, "Change password");
		final ChangePasswordActivity change = next(again, ChangePasswordActivity.class);
		type(change, R.id.editprofile_newpassword_field, "newpass1");
		type(change, R.id.editprofile_renewpassword_field, "newpass2");
		clickOn(change, "Change password");
		// The mismatch is caught locally, so no waiting is needed before this check.
		assertEquals("The passwords don't match.", latestAlert());
		type(change, R.id.editprofile_renewpassword_field, "newpass1");
		clickOn(change, "Change password");
		waitFor(() -> change.isFinishing());
		assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());

		again.findViewById(R.id.editprofile_useravatar_field).performClick();
		// Tapping the avatar asks for an image pick from external storage.
		Intent pick = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The 8-by-8 bitmap stands in as the thumbnail for any image row, so the avatar can be
		// compared with it by identity.
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		org.robolectric.shadows.ShadowMediaStore.setStubBitmapForThumbnails(picture);
		android.content.ContentValues row = new android.content.ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
		// Inserting a row gives a content Uri that can be returned as the picked image.
		Uri picked = again.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picture, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
				again.findViewById(R.id.editprofile_useravatar_field)).getDrawable()).getBitmap());

		clickOn(again, "Sign out");
		waitFor(() -> again.isFinishing());
		// The logout result carries "logoutresult" set to 10000 in its intent.
		assertEquals(10000, shadowOf(again).getResultIntent().getIntExtra("logoutresult", 0));
		// The result is handed over with an intent built here, because returnTo would pass
		// lastStarted, which here is the change-password intent.
		shadowOf(dashboard).receiveResult(new Intent(dashboard, EditProfileActivity.class), Activity.RESULT_OK,
				shadowOf(again).getResultIntent());
		idle();
		// After the dashboard handles the logout result, no user is stored and the drawer's
		// sign-in buttons are visible again.
		assertFalse(UserUtils.isLogued(dashboard));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.leftmenu_buttons_view).getVisibility());
		assertNull(UserUtils.getLoguedUser(dashboard));
	}
}
