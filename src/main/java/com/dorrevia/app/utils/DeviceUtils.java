package com.dorrevia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtils {

	/**
	 * A stable id of this device, made once and kept in its own preferences file, so that
	 * clearing the user's preferences keeps it. The backend keys its session on it.
	 */
	public static String getDeviceId(Context mContext) {
		SharedPreferences preferences = mContext.getApplicationContext().getSharedPreferences("DEVICE_PREFERENCES", Context.MODE_PRIVATE);
		String deviceId = preferences.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			preferences.edit().putString("device_id", deviceId).commit();
		}
		return deviceId;
	}

}
