/*
 * Drives the app's voucher screens end to end under Robolectric: each test starts from a
 * dashboard, reaches a screen through the left drawer or a list click, and checks the views of the
 * activity that opens next. The private helpers chain these steps: redeemScreen opens the
 * promo-code screen, redeem also types a code and waits for its result, and myDeals opens My
 * Vouchers and waits for an exact row count. The counts follow from state built inside each test.
 * A logged-in user's list is checked at one row, and at two once a code has been redeemed.
 */
package com.dorrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.activity.ExclusiveDealActivity;
import com.dorrevia.app.activity.LoginActivity;
import com.dorrevia.app.activity.PromoCardActivity;
import com.dorrevia.app.activity.RedeemPromoCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J20 to J23: My vouchers, the exclusive and public vouchers, and promo codes. */
public class VoucherTest extends AppTestBase {

	/**
	 * Returns only after the promo-code container turns visible, because the answer to Redeem
	 * arrives asynchronously and callers read the error or success label straight away.
	 */
	private RedeemPromoCodeActivity redeem(DashboardActivity dashboard, String code) throws Exception {
		final RedeemPromoCodeActivity redeem = redeemScreen(dashboard);
		((EditText) redeem.findViewById(R.id.redeem_promo_code_field)).setText(code);
		clickOn(redeem, "Redeem");
		waitFor(() -> redeem.findViewById(R.id.container_promo_code).getVisibility() == View.VISIBLE);
		return redeem;
	}

	/**
	 * count must match exactly rather than be non-zero, so a voucher that was just redeemed has
	 * reached the list before rows are read, e.g. 2 after BURGER2027.
	 */
	private MyVouchersActivity myDeals(DashboardActivity dashboard, final int count) throws Exception {
		openDrawer(dashboard);
		dashboard.findViewById(R.id.leftmenu_myvouchers_field).performClick();
		MyVouchersActivity vouchers = next(dashboard, MyVouchersActivity.class);
		final ListView list = (ListView) vouchers.findViewById(R.id.myvoucher_list_view);
		waitFor(() -> list.getAdapter().getCount() == count);
		return vouchers;
	}

	@Test
	public void myVouchersRowsAndEmptyState() throws Exception {
		DashboardActivity dashboard = loggedInDashboard();
		MyVouchersActivity vouchers = myDeals(dashboard, 1);
		ListView list = (ListView) vouchers.findViewById(R.id.myvoucher_list_view);
		// getChildAt(0) is the first laid-out row view, which exists only once the adapter count
		// has reached the expected 1.
		View row = list.getChildAt(0);
		assertEquals("A dozen bagels for $6", text(row, R.id.myvoucher_dealname_field));
		assertEquals("Old Mill Bakery", text(row, R.id.myvoucher_businessname_field));
		assertEquals("(512) 555-0112", text(row, R.id.myvoucher_businessphone_field));
		assertEquals("2025-11-02", text(row, R.id.myvoucher_buyedon_field));
		assertEquals("2025-12-31", text(row, R.id.myvoucher_expires_field));
		assertEquals(Color.parseColor("#666666"), ((TextView) row.findViewById(R.id.myvoucher_expires_field)).getCurrentTextColor());

		// An expired exclusive voucher: stamp shown, no code to reveal.
		shadowOf(list).performItemClick(0);
		// Row 0 opens ExclusiveDealActivity, so this voucher is an exclusive one; because it has
		// expired, the reveal-code bar stays hidden.
		ExclusiveDealActivity expired = next(vouchers, ExclusiveDealActivity.class);
		assertEquals(View.VISIBLE, expired.findViewById(R.id.stamp_deal_expired).getVisibility());
		assertEquals(View.GONE, expired.findViewById(R.id.container_bottom_reveal_code).getVisibility());
		assertEquals("This voucher of Old Mill Bakery has expired.", text(expired, R.id.exclusivedeal_content_field));

		// A new user has none.
		final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		((EditText) signUp.findViewById(R.id.signup_name_field)).setText("Bea Cole");
		((EditText) signUp.findViewById(R.id.sigup_mail_field)).setText("bea@example.com");
		((EditText) signUp.findViewById(R.id.signup_password_field)).setText("secret");
		((EditText) signUp.findViewById(R.id.signup_repassword_field)).setText("secret");
		clickOn(signUp, "Sign up");
		// Waits for sign-up to finish so My Vouchers is built only after the new account exists.
		waitFor(() -> signUp.isFinishing());
		// Built directly rather than from the drawer; the empty-state view only turns visible
		// after the list request answers with no rows.
		final MyVouchersActivity none = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
		waitFor(() -> none.findViewById(R.id.myvoucher_emptystate_view).getVisibility() == View.VISIBLE);
	}

	@Test
	public void promoCodeGivesAnExclusiveVoucherWhosePromoCardIsRevealed() throws Exception {
		// This dashboard has no login, so the first Redeem press below leads to LoginActivity
		// instead of a result.
		DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		RedeemPromoCodeActivity notLogged = redeemScreen(dashboard);
		((EditText) notLogged.findViewById(R.id.redeem_promo_code_field)).setText("WELCOME10");
		clickOn(notLogged, "Redeem");
		next(notLogged, LoginActivity.class);

		dashboard = loggedInDashboard();
		RedeemPromoCodeActivity empty = redeemScreen(dashboard);
		clickOn(empty, "Redeem");
		// An empty field is refused with an alert before redeem() would wait for the result
		// container.
		assertEquals("Type a promo code first!", latestAlert());

		RedeemPromoCodeActivity bad = redeem(dashboard, "NOPE");
		assertEquals("This promo code is not valid.", text(bad, R.id.lbl_error_promo_code));
		// After a refused code the Redeem button is hidden until "Try again" restores the field
		// and hides the error.
		assertFalse(bad.findViewById(R.id.redeem_promo_code_button).isShown());
		clickOn(bad, "Try again");
		assertEquals(View.VISIBLE, bad.findViewById(R.id.redeem_promo_code_field).getVisibility());
		assertEquals(View.GONE, bad.findViewById(R.id.lbl_error_promo_code).getVisibility());

		RedeemPromoCodeActivity good = redeem(dashboard, "WELCOME10");
		assertEquals(View.VISIBLE, good.findViewById(R.id.lbl_success_promo_code).getVisibility());
		clickOn(good, "Go to My Deals");
		MyVouchersActivity vouchers = next(good, MyVouchersActivity.class);
		final ListView list = (ListView) vouchers.findViewById(R.id.myvoucher_list_view);
		// The redeemed code adds a second voucher, which the next step opens at position 1.
		waitFor(() -> list.getAdapter().getCount() == 2);

		shadowOf(list).performItemClick(1);
		final ExclusiveDealActivity voucher = next(vouchers, ExclusiveDealActivity.class);
		assertEquals("Print this voucher and bring it to Lone Star Spa.", text(voucher, R.id.exclusivedeal_content_field));
		assertEquals(View.GONE, voucher.findViewById(R.id.stamp_deal_expired).getVisibility());
		voucher.findViewById(R.id.exclusivedeal_reveal_code_button).performClick();
		// The reveal press only starts PromoCardActivity after an asynchronous answer, so next()
		// is called once an activity has actually been started.
		waitFor(() -> shadowOf(voucher).peekNextStartedActivity() != null);
		PromoCardActivity card = next(voucher, PromoCardActivity.class);
		// The card's HTML is read back from the WebView's last loadDataWithBaseURL call and must
		// contain this voucher's code.
		String page = shadowOf((android.webkit.WebView) card.findViewById(R.id.promo_card_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("SPA-3003"));
		// The reload marks this voucher revealed, though it is not the first of the user's.
		waitFor(() -> com.dorrevia.app.utils.TemporalPersistenceUtil.holdedDeal.is_code_revealed);

		// The action-bar button of an exclusive voucher opens MoreInfoExclusiveActivity with the
		// deal's legal text.
		voucher.findViewById(R.id.general_actionbaraction_button).performClick();
		MoreInfoExclusiveActivity moreInfo = next(voucher, MoreInfoExclusiveActivity.class);
		assertEquals("Only a printed voucher is accepted. One voucher per visit.", text(moreInfo, R.id.moreinfo_exlusive_legal_field));
	}

	/**
	 * Also used on its own where a test needs the screen before or without typing a code, as in
	 * the not-logged-in and empty-field cases.
	 */
	private RedeemPromoCodeActivity redeemScreen(DashboardActivity dashboard) {
		openDrawer(dashboard);
		clickOn(dashboard, "Redeem promo code");
		return next(dashboard, RedeemPromoCodeActivity.class);
	}

	@Test
	public void publicVoucherAndItsMoreInfo() throws Exception {
		DashboardActivity dashboard = loggedInDashboard();
		// BURGER2027 adds a public voucher at row 1, so opening it leads to PublicDealActivity
		// rather than ExclusiveDealActivity.
		redeem(dashboard, "BURGER2027");
		MyVouchersActivity vouchers = myDeals(dashboard, 2);
		shadowOf((ListView) vouchers.findViewById(R.id.myvoucher_list_view)).performItemClick(1);
		PublicDealActivity voucher = next(vouchers, PublicDealActivity.class);
		assertEquals("Show this voucher at Bayou Burgers.", text(voucher, R.id.publicdeal_content_field));
		assertEquals("Burger, fries and shake for $9", text(voucher, R.id.publicdeal_dealdescription_field));
		voucher.findViewById(R.id.general_actionbaraction_button).performClick();
		MoreInfoPublicActivity moreInfo = next(voucher, MoreInfoPublicActivity.class);
		assertEquals("Before you go", text(moreInfo, R.id.disclaimer_title_field));

		// Built on its own, the print-only more-info screen shows the same disclaimer title as the
		// public one.
		MoreInfoPrintOnlyActivity printOnly = Robolectric.buildActivity(MoreInfoPrintOnlyActivity.class).setup().get();
		assertEquals("Before you go", text(printOnly, R.id.disclaimer_title_field));
	}
}
