/*
 * An Android Dialog subclass whose constructors just pass their arguments to Dialog.
 */
package com.drameria.filejiami;

import android.app.Dialog;
import android.content.Context;

public class TestDialog extends Dialog{

	/**
	 * The theme value goes to Dialog unchanged as its style resource.
	 */
	public TestDialog(Context context, int theme) {
		super(context, theme);
	}

	
	public TestDialog(Context context) {
		super(context);
	}

	
}
