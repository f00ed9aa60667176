package edu.telrorex.util;

import android.util.DisplayMetrics;
import android.view.View;

/**
 * The screen's display metrics, refreshed by the activities and views that create themselves.
 */
public class DisplayHolder {
	public static DisplayMetrics displayMetrics;

	/**
	 * The dimen resource in pixels for the view's resources.
	 */
	public static float getDimension(View view, int id) {
		return view.getResources().getDimension(id);
	}
}
