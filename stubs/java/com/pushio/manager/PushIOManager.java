package com.pushio.manager;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Push IO SDK: registration is kept locally. A push reaches the app as the
 * ordered broadcast com.pushio.basic.PUSHIOPUSH with the text in its "alert" extra.
 */
public class PushIOManager {

	public static final String PUSH_STATUS = "PUSH_STATUS";
	public static final int PUSH_HANDLED_IN_APP = 1;

	private static PushIOManager instance;
	private String eid;

	public static synchronized PushIOManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushIOManager();
		}
		return instance;
	}

	public void ensureRegistration() {
		if (eid == null) {
			eid = UUID.randomUUID().toString();
		}
		Log.i("PushIO", "registered " + eid);
	}

	public void resetEID() {
		eid = null;
	}
}
