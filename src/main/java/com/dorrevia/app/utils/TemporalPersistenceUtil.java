package com.dorrevia.app.utils;

import android.content.Context;

import com.dorrevia.app.models.DealModel;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hands the current deal and promo card from one screen to the next, and keeps the analytics
 * tracker.
 */
public class TemporalPersistenceUtil {

	public static DealModel holdedDeal;
	public static JSONObject holdedPromoCard;

	public static Tracker tracker;

	public static void initTracker(Context mContext) {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(mContext).newTracker("UA-DORREVIA-1");
		}
	}

	/**
	 * Sends one event hit on the screen given; a call before initTracker sends nothing.
	 */
	public static void trackEvent(String screen, String category, String action, String label) {
		if (tracker != null) {
			tracker.setScreenName(screen);
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("category", category);
			hit.put("action", action);
			hit.put("label", label);
			tracker.send(hit);
		}
	}

}
