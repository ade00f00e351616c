/*
 * Stand-in for Umeng's feedback SDK (com.feedback), whose service is not available here:
 * opening the feedback screen does nothing.
 */
package com.feedback;

import android.content.Context;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
	}
}
