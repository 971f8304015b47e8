package com.dorrevia.app.utils;

public class ServerHostUtils {

	public static final int PRODUCTION_INSTANCE = 1;
	public static final int DEVELOPMENT_INSTANCE = 2;
	public static final int STAGING_INSTANCE = 3;

	/**
	 * The backend is chosen at compile time, unless the dorrevia.host setting names another one.
	 * Every host ends in a slash because callers append paths such as "api/...".
	 */
	private static final int INSTANCE = PRODUCTION_INSTANCE;
	
	public static String getServerHost(){
		String host = "https://shop.example/";

		switch (INSTANCE) {
			case PRODUCTION_INSTANCE:
				break;
			case DEVELOPMENT_INSTANCE:
				host = "http://local.shop.example:8000/";
				break;
			case STAGING_INSTANCE:
				host = "https://t1.shop.example/";
				break;
			default:
				break;
		}
		host = System.getProperty("dorrevia.host", host);

		return host;
	}
	
}
