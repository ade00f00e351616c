/*
 * Stand-in for the DianJoy offer-wall SDK: the spend callback.
 */
package com.haozhuowe;

public interface SpendMoneyListener {
	void spendMoneyFailed(String error);

	void spendMoneySuccess(long amount);
}
