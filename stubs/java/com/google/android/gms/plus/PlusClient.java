package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorrevia.stubs.StubAccounts;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Collections;

/**
 * Stand-in for Google+ sign-in (PlusClient): connecting signs in as the "google" account given
 * to StubAccounts, reported on the main thread; with none given, onConnectionFailed.
 */
public class PlusClient implements GooglePlayServicesClient {

	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public static class Builder {
		private final Context context;
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * Scopes are ignored here, unlike Play services, which requests them at sign-in.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private Person person;

	private PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	@Override
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (StubAccounts.get("google") == null) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				} else {
					person = new Person(StubAccounts.get("google"));
					callbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		// No callback is told of the disconnect.
		person = null;
	}

	@Override
	public boolean isConnected() {
		return person != null;
	}

	public void clearDefaultAccount() {
		person = null;
	}

	public String getAccountName() {
		return StubAccounts.get("google").optString("email");
	}

	public Person getCurrentPerson() {
		return person;
	}

	/**
	 * Answers at once with only the signed-in person, whatever the person id, unlike Play
	 * services, which loads people asynchronously.
	 */
	public void loadPeople(OnPeopleLoadedListener listener, String personId) {
		listener.onPeopleLoaded(new ConnectionResult(0),
				new PersonBuffer(person == null ? Collections.<Person>emptyList() : Collections.singletonList(person)), null);
	}
}
