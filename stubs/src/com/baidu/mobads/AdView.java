/*
 * Stand-in for Baidu's mobile ad SDK (com.baidu.mobads), which is not available here.
 * A blank view: there is no ad server, so it neither loads an ad nor calls its listener back.
 */
package com.baidu.mobads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdViewListener listener;

	public AdView(Context context) {
		super(context);
	}

	public static void setAppSec(Context context, String appSec) {
	}

	public static void setAppSid(Context context, String appSid) {
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}
}
