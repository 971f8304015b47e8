package com.dorrevia.stubs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in setting for the sign-in stand-ins (Facebook, Google+, Twitter): the account each of
 * them signs in as. A provider with no account given refuses the sign-in.
 */
public class StubAccounts {

	private static final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();

	/** provider is "facebook", "google" or "twitter"; email may be empty (Twitter gives none). */
	public static void give(String provider, String email, String firstName, String lastName, String id) {
		try {
			accounts.put(provider, new JSONObject().put("email", email).put("first_name", firstName)
					.put("last_name", lastName).put("id", id).put("name", firstName + " " + lastName));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void clear() {
		accounts.clear();
	}

	public static JSONObject get(String provider) {
		return accounts.get(provider);
	}
}
