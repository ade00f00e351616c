/*
 * Stand-in for Umeng's analytics and update SDK: the update listener. Status 0 has an update,
 * 1 has none, 2 no network, 3 time-out.
 */
package com.mobclick.android;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus);
}
