/*
 * Request ignores the parameters and HTTP method it is given, unlike the SDK, which sends them;
 * only the graph path shapes the answer.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph requests (Facebook can't be reached here): "me" and
 * "me/picture" answer from the account the open session signed in as.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	/** Answers the requests in order, on the main thread. */
	public static void executeBatchAsync(final List<Request> requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					request.callback.onCompleted(new Response(request.answer()));
				}
			}
		});
	}

	/**
	 * No error object is given: a session that is not opened, or JSON that fails, just yields a
	 * null graph object.
	 */
	private GraphObject answer() {
		JSONObject account = session.getAccount();
		if (account == null) {
			return null;
		}
		try {
			if (graphPath.equals("me/picture")) {
				return GraphObject.Factory.create(new JSONObject().put("data", new JSONObject().put("url", account.optString("avatar"))));
			}
			return GraphObject.Factory.create(account);
		} catch (JSONException e) {
			return null;
		}
	}
}
