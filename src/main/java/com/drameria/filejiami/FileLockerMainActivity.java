package com.drameria.filejiami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drameria.ad.WanghaoAdFloatIconView;
import com.drameria.ad.adapter.OfferWallAdapter;
import com.drameria.filejiami.fileutils.FileAdapter;
import com.drameria.filejiami.fileutils.FileComparator;
import com.drameria.filejiami.fileutils.FileInfo;
import com.drameria.filejiami.service.FileDecryptionService;
import com.drameria.filejiami.service.FileEncryptionService;
import com.drameria.filejiami.util.DownloadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File browser that starts at the external storage root and hands selected files to the encryption
 * or decryption service.
 */
public class FileLockerMainActivity extends Activity implements View.OnClickListener {
	private ListView fileList;
	private TextView filePath;
	private List<FileInfo> list;
	private File rootDir;
	private File currentDir;

	// 显示文件夹内容
	private void showDir(File dir) {
		this.currentDir = dir;
		this.list = new ArrayList<FileInfo>();
		// listFiles returns null for a folder that cannot be read; the list is then shown empty.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				FileInfo info = new FileInfo();
				info.Name = f.getName();
				info.Path = f.getPath();
				info.IsDirectory = f.isDirectory();
				list.add(info);
			}
		}
		Collections.sort(list, new FileComparator());
		this.fileList.setAdapter(new FileAdapter(this, list));
		this.filePath.setText(dir.getPath());
	}

	// 把选中的文件交给加密/解密服务
	private void startFileService(Class<?> cls, String prefix, String tips) {
		// Each selected file gets its own service start. Selected folders are skipped.
		boolean hasFile = false;
		for (FileInfo info : list) {
			if (info.isSelected && !info.IsDirectory) {
				Intent intent = new Intent(this, cls);
				intent.putExtra("fileInputPath", info.Path);
				// Output goes into the current folder with the prefix added, so a.txt becomes
				// jiami_a.txt or jiemi_a.txt.
				intent.putExtra("fileOutPath", new File(currentDir, prefix + info.Name).getPath());
				startService(intent);
				hasFile = true;
			}
		}
		if (!hasFile) {
			Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
		}
	}

	// 返回上一级目录，已在根目录时返回false
	private boolean goParent() {
		// Back stops at rootDir. File.equals compares paths, so the same folder reached again
		// still matches.
		if (currentDir.equals(rootDir)) {
			return false;
		}
		showDir(currentDir.getParentFile());
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.encryption_btn:
			startFileService(FileEncryptionService.class, "jiami_", "请选择要加密的文件！");
			break;
		case R.id.decryption_btn:
			startFileService(FileDecryptionService.class, "jiemi_", "请选择要解密的文件！");
			break;
		case R.id.modify_pwd__btn:
			startActivity(new Intent(this, PasswordModifyActivity.class));
			break;
		case R.id.system_setting_btn:
			startActivity(new Intent(this, SystemSettingActivity.class));
			break;
		case R.id.more_btn:
			startActivity(new Intent(this, MoreMainActivity.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelocker_main);
		this.fileList = (ListView) findViewById(R.id.file_list);
		this.filePath = (TextView) findViewById(R.id.file_path);
		((Button) findViewById(R.id.encryption_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.decryption_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.modify_pwd__btn)).setOnClickListener(this);
		((Button) findViewById(R.id.system_setting_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.more_btn)).setOnClickListener(this);
		this.fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 点击文件夹则进入
				FileInfo info = list.get(arg2);
				if (info.IsDirectory) {
					showDir(new File(info.Path));
				}
			}
		});
		// 从SD卡根目录开始，onResume时读取
		this.rootDir = Environment.getExternalStorageDirectory();
		// The folder is listed in onResume, so it is read again each time the screen comes back.
		this.currentDir = rootDir;
		// 积分墙、更新检查和浮动图标
		OfferWallAdapter.getInstance(this);
		WanghaoAdFloatIconView.showOfferwallIcon(this);
		// 预下载在线参数download_content中的文件
		new Thread() {
			@Override
			public void run() {
				DownloadUtil.download(FileLockerMainActivity.this);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showDir(currentDir);
	}

	@Override
	public void onBackPressed() {
		if (!goParent()) {
			super.onBackPressed();
		}
	}

}
