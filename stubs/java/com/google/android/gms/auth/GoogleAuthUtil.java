package com.google.android.gms.auth;

import android.content.Context;

import com.dorrevia.stubs.StubAccounts;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's token service: a fresh token for the "google" account given to
 * StubAccounts, refused for any other account.
 */
public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws IOException {
		if (StubAccounts.get("google") == null || !StubAccounts.get("google").optString("email").equals(accountName)) {
			throw new IOException("no token for " + accountName);
		}
		return "gp-" + UUID.randomUUID();
	}
}
