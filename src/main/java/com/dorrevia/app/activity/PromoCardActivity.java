/*
 * Shows the promo card stored in TemporalPersistenceUtil.holdedPromoCard by loading its "html"
 * string into a WebView. The card must be set before this activity starts.
 */
package com.dorrevia.app.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.utils.TemporalPersistenceUtil;

/**
 * Shows the promo card held in TemporalPersistenceUtil.holdedPromoCard: the page in its "html".
 */
public class PromoCardActivity extends DorreViaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_card_layout);
		initActionBar(R.layout.general_backactionbar_layout);
		setSupportTitle("Promo Card");

		WebView webView = (WebView) findViewById(R.id.promo_card_webview);
		// With a null base URL, relative links in the page have no host. optString returns "" when
		// the card has no "html" key, which leaves the page blank.
		webView.loadDataWithBaseURL(null, TemporalPersistenceUtil.holdedPromoCard.optString("html"), "text/html", "utf-8", null);
	}
}
