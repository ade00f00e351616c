package com.drameria.filejiami;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen built entirely from the file_system_setting XML resource.
 */
public class SystemSettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 自动删除原文件的设置
		addPreferencesFromResource(R.xml.file_system_setting);
	}

}
