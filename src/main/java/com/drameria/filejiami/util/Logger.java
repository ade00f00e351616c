package com.drameria.filejiami.util;

import android.util.Log;

/**
 * 日志工具，统一使用 "WH" 标签
 */
public class Logger {
	/**
	 * Same tag as the ad library's Logger, so both logs share one filter.
	 */
	private static final String TAG = "WH";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
