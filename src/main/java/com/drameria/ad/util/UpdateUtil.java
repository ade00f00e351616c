/*
 * Checks for a newer build of the host app, downloads it in the background when Wi-Fi is
 * connected, and later asks the user to install it. checkUpdate branches on a shared-preferences
 * flag. When the flag is set, it shows the install dialog at most once every five minutes. When it
 * is clear, a worker thread asks the server for update info at most once a day, fetches the APK
 * the server names, and sets the flag only if download returns true. The dialog's button clears
 * the flag before calling installAPK, and both download and installAPK require the file to have
 * the host's package name and the same signature set.
 */
package com.drameria.ad.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drameria.ad.WanghaoAdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class UpdateUtil {
	/**
	 * This needs an Activity because the prompt path builds a dialog. The method returns at once,
	 * since any network work runs on its own thread.
	 */
	public static void checkUpdate(final Activity context) {
		final SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isDownloaded = spf.getBoolean("_update_app_downloaded", false);
		if (isDownloaded) {
			long lastTime = spf.getLong("_update_app_tip_last_time", 0);
			long now = System.currentTimeMillis();
			// 300000 ms is five minutes. On the first prompt lastTime is 0, so any real clock
			// value passes and the dialog shows at once. The new time is stored afterwards, so
			// calls within the next five minutes stay silent.
			if ((now - lastTime) > 300000L) {
				showInstalldDialog(context);
				spf.edit().putLong("_update_app_tip_last_time", now).commit();
			}

		} else {
			//如果有wifi，下载最新APK
			if (WanghaoNetworkUtil.isWifiConnected(context)) {
				new Thread() {
					public void run() {
						try {
							// The cached response file also acts as a throttle, because its
							// modification time records the last request.
							File updateDataFile = new File(AdManager.getCacheDirPath(context) + AdManager.AD_UPDATE_APP_FILE_NAME);

							// 86400000 ms is 24 hours. A missing file, or one older than a day,
							// starts a new request; otherwise the thread ends without doing
							// anything.
							if (updateDataFile == null || !updateDataFile.exists() || ((System.currentTimeMillis() - updateDataFile.lastModified()) > 86400000L)) {

								PackageManager pm = context.getPackageManager();
								//获取版本号
								String version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
								ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
								String channel = AdDataManager.getMataValue(context, "UMENG_CHANNEL");
								String app_name = appInfo.loadLabel(pm).toString();
								String url = AdManager.AD_UPDATE_APP_URL;
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("packageName", context.getPackageName()));
								params.add(new BasicNameValuePair("appName", app_name));
								params.add(new BasicNameValuePair("appChannel", channel));
								params.add(new BasicNameValuePair("version", version));
								// The four pairs are appended to the base URL as a utf-8 encoded
								// query.
								url += AdDataManager.makeEncodeUrlFromList(params, "utf-8");
								// The cache path passed here is the same file the throttle check
								// reads.
								String result = AdDataManager.requestAndCacheData(context, url, AdManager.getCacheDirPath(context) + AdManager.AD_UPDATE_APP_FILE_NAME).toString();
								//下载apk最新安装包
								if (!TextUtils.isEmpty(result)) {
									JSONObject obj = new JSONObject(result);
									if (obj.has("status")) {
										int status = obj.getInt("status");
										// Only a positive status leads to a download. A missing,
										// zero or negative status leaves the flag clear, so the
										// next eligible call asks again.
										if (status > 0) {
											String loadurl = obj.getString("url");
											// The APK path is fixed per package, so each download
											// overwrites the last one, and showInstalldDialog
											// rebuilds the same path.
											String apkPath = AdManager.getAPKDirPath(context) + context.getPackageName() + ".apk";
											boolean isSuccess = download(context, loadurl, apkPath);
											if (isSuccess) {
												// Set only after a verified download. Until the user
												// taps install, later calls skip the network and
												// only prompt.
												spf.edit().putBoolean("_update_app_downloaded", true).commit();
											}
										}

									}
								}
							}
						} catch (Exception e) {
							// Any failure in package lookup, the request or JSON parsing is only
							// logged, and the flag stays false.
							e.printStackTrace();
						}
					};
				}.start();
			}
		}
	}

	/**
	 * 下载APK文件
	 */
	static boolean download(Context context, String url, String path) {
		// The data is streamed into a ".temp" sibling file and then renamed onto path.
		File tmp = new File(path + ".temp");
		HttpURLConnection con = null;
		BufferedInputStream bis = null;
		BufferedOutputStream o = null;
		try {
			URL u = new URL(url);
			// setFollowRedirects is static, so it affects every HttpURLConnection created later in
			// the process.
			HttpURLConnection.setFollowRedirects(true);
			con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod("GET");
			//设置连接超时
			con.setConnectTimeout(30000);
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// size is only logged; the loop reads until the end of the stream whatever the
				// header says.
				int size = con.getContentLength();
				System.out.println("获得下载文件大小=====》" + size);
				o = new BufferedOutputStream(new FileOutputStream(tmp, false));
				bis = new BufferedInputStream(con.getInputStream());
				byte[] buff = new byte[1024 * 4];
				int len = -1;
				while ((len = bis.read(buff)) != -1) {
					o.write(buff, 0, len);
				}
				System.out.println("下载成功，重命名......");
				if (tmp.renameTo(new File(path))) {
				}
				o.flush();
				//安装包文件有效性的判断
				boolean isOK = WanghaoAdView.isOK2apk(context, path) && isSignedLikeSelf(context, path);
				if (isOK) {
					return true;
				}
			} else {
				System.out.println("网络连接失败");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (o != null) {
				try {
					o.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (con != null) {
				con.disconnect();
			}
		}
		// This is reached when a 200 response produced a file that failed validation.
		return false;
	}

	/**
	 * 校验安装包与当前应用的包名及签名一致
	 */
	private static boolean isSignedLikeSelf(Context context, String path) {
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageArchiveInfo parses the file on disk, and a null result means it could not
			// be read as a package.
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (self.signatures == null || self.signatures.length == 0) {
				return false;
			}
			// Comparing sets ignores order, but every certificate must match. For example, self
			// {A} against archive {A,B} gives false.
			return new HashSet<Signature>(Arrays.asList(self.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * 安装APK 文件
	 */
	static void installAPK(Context context, String apkPath) {
		// The file is checked again at install time because it stays on disk between download and
		// the tap. A mismatch returns without any message to the user.
		if (!isSignedLikeSelf(context, apkPath)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a plain Context, not only an Activity, start the installer.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The file Uri together with the package-archive MIME type sends the intent to the system
		// installer.
		i.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		context.startActivity(i);
	}

	/**
	 * 显示安装Dialog
	 */
	static void showInstalldDialog(final Activity context) {
		//解析layout文件
		View view = LayoutInflater.from(context).inflate(ResourcesUtil.getLayoutId(context, "jfdialog_tips"), null);
		TextView tv = (TextView) view.findViewById(ResourcesUtil.getViewId(context, "dianjoy_tip_text"));
		tv.setText("已经为您准备好了最新版本的安装包，请安装最新版本以体验更多新特性。");

		new AlertDialog.Builder(context).setTitle("温馨提示").setView(view).setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 安装后清除标记，以后重新检查更新
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("_update_app_downloaded", false).commit();
				installAPK(context, AdManager.getAPKDirPath(context) + context.getPackageName() + ".apk");
			}
		}).show();
	}
}
