package com.drameria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 更多页面中的列表
 */
public class MyListView extends ListView {

	/**
	 * Only the constructor used for XML inflation is provided.
	 */
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
