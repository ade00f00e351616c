/*
 * Stand-in for the DianJoy offer-wall SDK (com.haozhuowe), a points service that is not
 * available here. It answers unpaid: the balance is always 0 and every spend fails.
 */
package com.haozhuowe;

import android.content.Context;

public class DevInit {

	public static void initGoogleContext(Context context, String appId) {
	}

	public static void showOffers(Context context) {
	}

	public static void getTotalMoney(Context context, GetTotalMoneyListener listener) {
		listener.getTotalMoneySuccessed("", 0);
	}

	public static void spendMoney(Context context, int amount, SpendMoneyListener listener) {
		listener.spendMoneyFailed("no points");
	}
}
