package com.drameria.filejiami.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetWorkStatusUtil {
	public static boolean isNetActive(Context context) {

		boolean isActive = false;
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo networkinfo = connectManager.getActiveNetworkInfo();
			if (networkinfo != null) {
				isActive = networkinfo.isAvailable();
			}
		}
		return isActive;
	}

	public void closeNetConnection() {

	}

	public static boolean isWiFiActive(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		int ipAddress = info == null ? 0 : info.getIpAddress();
		return wifiManager.isWifiEnabled() && ipAddress != 0;
	}

}
