/*
 * Helpers for null or empty strings: a fallback text for display and an emptiness check.
 */
package com.dorrevia.app.utils;

public class StringUtils {

	public static final String GENERAL_EMPTY_MESSAGE = "No description";
	
	public static String validateString(String target){
		return (target == null || target.length() == 0 ? GENERAL_EMPTY_MESSAGE : target);
	}
	
	public static boolean isEmpty(String target){
		// Text made only of whitespace counts as not empty.
		return (target == null || "".equals(target));
	}
	
	
}
