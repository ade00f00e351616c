/*
 * Stand-in for the DianJoy offer-wall SDK: the balance callback.
 */
package com.haozhuowe;

public interface GetTotalMoneyListener {
	void getTotalMoneyFailed(String error);

	void getTotalMoneySuccessed(String name, long amount);
}
