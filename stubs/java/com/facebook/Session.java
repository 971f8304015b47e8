package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorrevia.stubs.StubAccounts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Session (Facebook can't be reached here): opening it signs in
 * as the "facebook" account given to StubAccounts; with none given, the status callback gets an
 * exception. Callbacks run on the main thread.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String SAVED_TOKEN = "com.facebook.stub.token";
	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private JSONObject account;
	private String accessToken;
	private Date expirationDate;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Always null here, so nothing is restored from the bundle, unlike the SDK.
	 */
	public static Session restoreSession(Context context, Object cache, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && session.accessToken != null) {
			bundle.putString(SAVED_TOKEN, session.accessToken);
		}
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession == null || activeSession.isClosed()) {
			activeSession = new Session();
		}
		activeSession.open(callback);
		return activeSession;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	private void open(final StatusCallback callback) {
		final Exception exception;
		account = StubAccounts.get("facebook");
		if (account == null) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			exception = new Exception("Facebook sign-in was refused");
		} else {
			state = SessionState.OPENED;
			accessToken = "fb-" + UUID.randomUUID();
			expirationDate = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
			exception = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(Session.this, state, exception);
			}
		});
	}

	JSONObject getAccount() {
		return state.isOpened() ? account : null;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		account = null;
	}

	/**
	 * Callbacks added here are kept but never called, unlike the SDK, which calls them on each
	 * state change.
	 */
	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Always false here, unlike the SDK, which handles the result of its login activity.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
