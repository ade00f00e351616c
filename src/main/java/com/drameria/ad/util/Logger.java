package com.drameria.ad.util;

import android.util.Log;

/**
 * 广告库的日志工具，统一使用 "WH" 标签
 */
public class Logger {
	/**
	 * Same "WH" tag as the app's own Logger, so both appear together.
	 */
	private static final String TAG = "WH";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
