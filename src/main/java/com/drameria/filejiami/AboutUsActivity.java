package com.drameria.filejiami;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Static about page. The title bar's back image is the only click handled, and it closes the page.
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {
	private ImageView titleBack;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		titleBack = (ImageView) findViewById(R.id.title_back);
		titleBack.setOnClickListener(this);
	}

}
