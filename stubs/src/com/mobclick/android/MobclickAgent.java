/*
 * Stand-in for Umeng's analytics and update SDK (com.mobclick.android), whose service is not
 * available here. Statistics calls do nothing, there are no online parameters, and an update
 * check answers later on the main looper: no network (2) when there is no active network,
 * else no newer version (1).
 */
package com.mobclick.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class MobclickAgent {
	public static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Umeng asks its server; here the status rests only on the active network.
		final int status = info != null && info.isConnected() ? 1 : 2;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(status);
				}
			}
		});
	}

	public static void showUpdateDialog(Context context) {
	}
}
