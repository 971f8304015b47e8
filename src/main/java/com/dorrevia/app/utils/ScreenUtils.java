package com.dorrevia.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen utility methods
 *
 */
public class ScreenUtils {

	/**
	 * Returns the screen width in density-independent pixels
	 * @param mContext
	 * @return
	 */
	public static float getScreenWidth(Context mContext){
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// For example, 1080 px at density 3.0 gives 360 dp.
		return metrics.widthPixels / metrics.density;
	}
	
	/**
	 * Converts pixels to density-independent pixels
	 * @param mContext
	 * @param pixels
	 */
	public static float pixelToDependentPixel(Context mContext,float pixels){
		Resources r = mContext.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// densityDpi / 160f is the scale factor; for example, 480 dpi gives 3, so 300 px becomes
		// 100 dp. The f keeps the division in floating point.
		float dp = pixels / (metrics.densityDpi / 160f);
		return dp;
	}
	
	public static float dependentPixelToPixel(Context mContext,float dependentPixel){
		Resources r = mContext.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// The inverse of pixelToDependentPixel; for example, 100 dp at 480 dpi gives 300 px.
		return dependentPixel * (metrics.densityDpi / 160f);
	}
	
}
