/*
 * Loads the ad app list and the shared request parameters, talks to the ad server, and reports
 * counts and offer-wall rewards. getAppList reads the cached list file or, failing that, calls
 * requestAndCacheAdData, and parse turns the JSON into entities whose download state comes from
 * files on disk. Every request URL is an AdManager endpoint followed by makeEncodeUrlFromList over
 * the pairs from getBaseParams, fetched by requestAndCacheData, which can also save the body to a
 * cache file. countData and countOfferWallData run their requests on new threads and record
 * results in the default shared preferences.
 */
package com.drameria.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDataManager {
	
	/**
	 * Resolves a server-supplied URL. Empty input gives the web list page when withdefault is set,
	 * else an empty string. Absolute http or https URLs pass through, and anything else is
	 * prefixed with SERVER_BASE_URL, so "img/a.png" becomes SERVER_BASE_URL + "img/a.png".
	 * SERVER_BASE_URL is read at call time, unlike the endpoint constants, which are fixed when
	 * AdManager loads.
	 */
	static String getAbsoluteUrl(String srcUrl , boolean withdefault){
		if(TextUtils.isEmpty(srcUrl)){
			return withdefault ? AdManager.AD_WEB_LIST_URL : "";
		} else {
			if(srcUrl.startsWith("http://") || srcUrl.startsWith("https://")){
				return srcUrl;
			} else {
				return AdManager.SERVER_BASE_URL + srcUrl;
			}
		}
	}
	
	/**
	 * Builds the preference key that countOfferWallData sets to true once a matching downloaded
	 * app has been through the reward request.
	 */
	public static String getAccessedPackageName(String packagename){
		return "_accessed_package_" + packagename;
	}
	
	/* 获取包名和版本 */
	public static String getApkInfo(String absPath, Context context) {
		// Result has the form "packageName_versionName", the same form countOfferWallData builds
		// for the installed app. It stays empty if the archive cannot be read.
		String strRet = "";
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(absPath,0);
			if(pkgInfo!=null){
				strRet = pkgInfo.packageName +"_" + pkgInfo.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strRet;
	}
	
	/**
	 * Prefers the cached list file. If reading it or the first parse throws, the list is fetched
	 * from the network, which also rewrites the cache. The final parse runs on whichever text was
	 * obtained, and an empty or failed response yields an empty list because parse catches the
	 * JSON error itself.
	 */
	public static List<AdAppEntity> getAppList(Context context,boolean filterInstalledApp){
		List<AdAppEntity> ret = new ArrayList<AdAppEntity>();
		String jstr = "";
		
		File  dataFile = new File(AdManager.getCacheDirPath(context) + AdManager.AD_LIST_FILE_NAME);
		if(dataFile != null && dataFile.exists()){
			try {
				jstr = FileUtils.readFileToString(dataFile, "utf-8");
				parse(context,jstr,filterInstalledApp);
			} catch (Exception e) {
				e.printStackTrace();
				jstr= requestAndCacheAdData(context).toString(); 
			}
		} else {
            jstr= requestAndCacheAdData(context).toString();
		}
		ret = parse(context,jstr,filterInstalledApp);
		return ret;
	}
	
	/**
	 * Built once and then reused. Its fourth entry must stay publishStatus, because the cached
	 * path replaces index 3 by position.
	 */
	private static  List<BasicNameValuePair> baseParams = new ArrayList<BasicNameValuePair>(); 
	/**
	 * Synchronized so the first build cannot run twice at once. Each call returns a new list, so
	 * callers such as countData can append their own pairs without changing the shared one.
	 * publishStatus is re-read from the online_value preference on every call.
	 */
	public static synchronized List<BasicNameValuePair> getBaseParams(Context context){
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		if(baseParams != null && baseParams.size() > 0){
			// 每次返回副本，只更新第4项publishStatus
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(baseParams);
			params.set(3, new BasicNameValuePair("publishStatus", String.valueOf(spf.getBoolean("online_value", false))));
			return params;
		}else{
			baseParams = new ArrayList<BasicNameValuePair>(); 
			baseParams.add(new BasicNameValuePair("packageName",context.getPackageName()));
			baseParams.add(new BasicNameValuePair("publishChannel",getMataValue(context,"UMENG_CHANNEL")));
			baseParams.add(new BasicNameValuePair("umengKey",getMataValue(context,"UMENG_APPKEY")));
			baseParams.add(new BasicNameValuePair("publishStatus", String.valueOf(spf.getBoolean("online_value", false))));
			try{
				try{
					PackageManager pm = context.getPackageManager();
					ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 
							      PackageManager.GET_META_DATA);
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
					baseParams.add(new BasicNameValuePair("appName",ai.loadLabel(pm).toString()));
					baseParams.add(new BasicNameValuePair("versionName",pi.versionName));
					baseParams.add(new BasicNameValuePair("versionCode",String.valueOf(pi.versionCode)));
				}catch(PackageManager.NameNotFoundException e){
					e.printStackTrace();
				}
				
				
				String deviceId = null;
				// A stored device id is reused; a missing or empty one is obtained from
				// DeviceUuidFactory.
				if(spf.getString(PublishStatusUtil.PREFS_DEVICE_ID, null) == null || spf.getString(PublishStatusUtil.PREFS_DEVICE_ID, null).equals("")){
					deviceId = new PublishStatusUtil.DeviceUuidFactory(context).getDeviceUuid();
				} else {
					deviceId = spf.getString(PublishStatusUtil.PREFS_DEVICE_ID, null);
				}
				baseParams.add(new BasicNameValuePair("deviceId",deviceId));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return new ArrayList<BasicNameValuePair>(baseParams);
	}
	
	
	/**
	 * Reads a string from the application's manifest meta-data. It gives an empty string when
	 * there is no meta-data bundle, otherwise whatever Bundle.getString returns for the key, which
	 * is null when the key is absent; makeEncodeUrlFromList then sends that null as an empty
	 * value.
	 */
	static String getMataValue(Context context,String key){
		String value = "";
		try {
			 ApplicationInfo appInfo = context.getPackageManager()
			          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			  if(appInfo.metaData != null){
				  value = appInfo.metaData.getString(key);
			  }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * make url params string with provide params
	 * @param params
	 * @param encode uft-8
	 */
	public static String makeEncodeUrlFromList(List<BasicNameValuePair> params,String encode){
		StringBuffer url = new StringBuffer();
		// The first pair is prefixed with "?" and later ones with "&". For example, [(a, "x y"),
		// (b, null)] becomes "?a=x+y&b=" before the suffix.
		if(params != null && params.size() > 0){
			try{
				BasicNameValuePair param = null;
				for(int i=0;i<params.size();i++){
					 param = params.get(i);
					// 空值按空串发送；URLEncoder已把空格编码为+
					String value = param.getValue() == null ? "" : param.getValue();
					if(i == 0){
						url.append("?").append(param.getName())
						.append("=").append(URLEncoder.encode(value, encode));
					}else{
						url.append("&").append(param.getName())
						.append("=").append(URLEncoder.encode(value, encode));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// The current time in milliseconds is appended to every result, so each URL differs from
		// the previous one.
		url.append("&random=" + System.currentTimeMillis());
		return url.toString();
	}
	
	/**
	 * An item that lacks any expected key, or whose bannerAction, offerWallAction, weight or jifen
	 * is not an integer, throws inside the per-item try and is skipped. A body that is not a JSON
	 * array gives an empty list.
	 */
	public static List<AdAppEntity> parse(Context context,String jstr,boolean filterInstalledApp) {
		List<AdAppEntity> ret = new ArrayList<AdAppEntity>();
		try {
			JSONArray  jadata = new JSONArray(jstr);
			for(int i=0;i<jadata.length();i++){
				try{
					JSONObject item = jadata.getJSONObject(i);
					String name = item.getString("name");
					String jianjie = item.getString("jianjie");
					String icon = item.getString("icon");
					String bannerUrl = item.getString("banner");
					String floatUrl = item.getString("float");
					String fullScreenUrl = item.getString("fullScreen");
					String appUrl = item.getString("detail");
					String apkUrl = item.getString("apk");
					String fileSize = item.getString("fileSize");
					String packageName = item.getString("packageName");
					String downloadCount = item.getString("downloadCount");
					
					int bannerAction = item.getInt("bannerAction");
					int offerWallAction = item.getInt("offerWallAction");
					int weight = item.getInt("weight");
					int jifen = item.getInt("jifen");
					
					AdAppEntity aae = new AdAppEntity(
							name, 
							jianjie, 
							getAbsoluteUrl(icon,false), 
							getAbsoluteUrl(apkUrl,false), 
							getAbsoluteUrl(appUrl,true), 
							getAbsoluteUrl(floatUrl,false), 
							getAbsoluteUrl(bannerUrl,false),
							getAbsoluteUrl(fullScreenUrl,false),
							packageName,
							bannerAction,
							offerWallAction,
							downloadCount,
							fileSize,
							weight,
							jifen
							);
					//如果安换过滤，则将已经安装的应用静默
					if(filterInstalledApp && WanghaoAdView.isAppInstalled(context, aae.getPackageName())){
						aae.setDownloadStatus(WanghaoAdDownloadService.DOWNLOADSTATUS_INSTALLED);
					} else{
						String filePath = WanghaoAdView.getDownloadedFilePath(context, aae.getPackageName());
						File f = new File(filePath);
						if(f.exists()){
							// 在WIFI情况下，清除过期的APK
							if(WanghaoNetworkUtil.isWifiConnected(context) && System.currentTimeMillis() - f.lastModified() > 24 * 3600 * 1000){
								f.delete();
								// 已经下载
							} else if(WanghaoAdView.isOK2apk(context,f.getAbsolutePath())){
								aae.setFilePath(f.getAbsolutePath());
								aae.setDownloadStatus(WanghaoAdDownloadService.DOWNLOADSTATUS_SUCCESS);
								// apk已经损坏，删除之
							}else{
								f.delete();
							}
						} else {
							// For an APK not yet on disk, a target path is chosen. An apk URL that
							// contains "/" and ends in ".apk" gives its last segment, so
							// ".../files/game.apk" gives "game.apk". Otherwise the app name plus
							// ".apk" is used.
							String apkName = "";
							if(aae.getName() != null ){
								apkName = aae.getName();
							}
							if(aae.getApkUrl() != null && aae.getApkUrl().contains("/") && aae.getApkUrl().endsWith(".apk")){
								apkName = aae.getApkUrl().substring(aae.getApkUrl().lastIndexOf("/") + 1);
							} else {
								apkName = apkName + ".apk";
							}
							aae.setFilePath(AdManager.getAPKDirPath(context) + apkName);
						}
						
						ret.add(aae);
					}
				}catch(Exception e){
					e.printStackTrace();
					
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static StringBuffer requestAndCacheAdData(Context context) {
		// The response is cached at the same list file that getAppList reads.
		String url=AdManager.AD_LIST_URL+makeEncodeUrlFromList(AdDataManager.getBaseParams(context),"utf-8");
		String filePath = AdManager.getCacheDirPath(context) + AdManager.AD_LIST_FILE_NAME;
		return requestAndCacheData(context, url, filePath);
	}	
	
	// json参数获取
	public static StringBuffer requestAndCacheAppidData(Context context) {
		// Works like the list request but uses the app id endpoint and the app id cache file.
		String url = AdManager.AD_APPID_GET_URL+makeEncodeUrlFromList(AdDataManager.getBaseParams(context),"utf-8");
		String filePath = AdManager.getCacheDirPath(context) + AdManager.AD_APPID_FILE_NAME;
		return requestAndCacheData(context, url, filePath);
	}	
	
	// json参数获取
	public static StringBuffer requestAndCacheData(Context context, String srcUrl, String filePath) {
		// Never returns null: a non-200 status or any exception leaves the buffer empty or partly
		// filled. Lines are joined without separators.
		BufferedReader reader = null;
		InputStream input = null;
		HttpURLConnection httpConnection = null;
		StringBuffer json = new StringBuffer();
		try {
			Logger.e("Request url===>"+srcUrl);
			System.out.println("get data from network..........");
			URL url = new URL(srcUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) { 
				System.out.println("get data from network error:" + httpConnection.getResponseCode());
				return json;
			}
			input = httpConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(input,"utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				json.append(line);
			}
			// Bodies of five characters or fewer are not cached. Nothing is cached when filePath
			// is null or empty, which is what countData and countOfferWallData pass.
			if (json.length() > 5 && !TextUtils.isEmpty(filePath)) {
				// 写入缓存文件
				FileUtils.writeStringToFile(new File(filePath), json.toString(), "utf-8");
			} 
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return json;
	}
	
	/**
	 * Sends the count for an action on a new thread. When the server answers with a positive
	 * status, the preference int stored under the action name is reset to zero.
	 */
	public static void countData(final Context context,final String action,final int count){
		
		new Thread(){
			public void run() {
				try{
					List<BasicNameValuePair> params  = getBaseParams(context); 
					params.add(new BasicNameValuePair("action",action));
					params.add(new BasicNameValuePair("count",String.valueOf(count)));
                    StringBuffer receivedContent = AdDataManager.requestAndCacheData(context, AdManager.AD_EFFECT_COUNT_URL+makeEncodeUrlFromList(params,"utf-8"), null);
					if(receivedContent != null){
						String stringContent = receivedContent.toString();
						if (!TextUtils.isEmpty(stringContent)) {
							JSONObject json = new JSONObject(stringContent);
							if (json.has("status") && json.getInt("status") > 0) {
								// 上传成功，计数归零
								PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(action, 0).commit();
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Runs on a new thread and passes its UI text to a Handler bound to the main looper, where the
	 * toasts are shown.
	 */
	public static void countOfferWallData(final Context context,final String installedPackageName){
		new Thread(){
			
			
			// The obj of each message is shown as a short toast.
			Handler handle = new Handler(context.getMainLooper()){

				@Override
				public void dispatchMessage(Message msg) {
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
			};
			
			public void run() {
				try{
					SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
					PackageManager pm = context.getPackageManager();
					// Throws if the package is not installed, which ends the thread in the catch
					// without a toast.
					PackageInfo pi = pm.getPackageInfo(installedPackageName, 0);
					String versionName = pi.versionName;
					String installedPackageInfo = installedPackageName + "_" + versionName;
					File dirFile = new File(AdManager.getAPKDirPath(context));
					// info holds the default message shown at the end, unless a reward or the
					// server's info text replaces it.
					String info = "\u5bf9\u4e0d\u8d77\uff0c\u83b7\u53d6\u5956\u52b1\u5931\u8d25\u3002\u3002\u3002";
					boolean isDownloaded = false;
					// A reward is attempted only when some APK in the download directory has the
					// same package name and version as the installed app, as reported by
					// getApkInfo.
					if(dirFile != null && dirFile.list().length > 0){
						for(File f:dirFile.listFiles()){
							if(f.getAbsolutePath().toLowerCase().endsWith(".apk")){
								String packageInfo = getApkInfo(f.getAbsolutePath(), context);
								if(packageInfo.equals(installedPackageInfo)){
									isDownloaded = true;
									break;
								}
							}
						}
					}
					
					if(isDownloaded){
						System.out.println("\u7b49\u5f85\u5956\u52b1\u3002\u3002\u3002\u3002");
						// An interim message is shown before the server call.
						handle.sendMessage(handle.obtainMessage(0, "\u8bd5\u752810\u79d2\u540e\u81ea\u52a8\u83b7\u5f97\u5956\u52b1\u3002\u3002\u3002"));
						List<BasicNameValuePair> params  = getBaseParams(context); 
						params.add(new BasicNameValuePair("installedPackageName",installedPackageName));
						
						StringBuffer receivedContent = AdDataManager.requestAndCacheData(context, AdManager.AD_OFFERWALL_COUNT_URL+makeEncodeUrlFromList(params,"utf-8"), null);
						if(receivedContent != null){
							String stringContent = receivedContent.toString();
							if (!TextUtils.isEmpty(stringContent)) {
								JSONObject json = new JSONObject(stringContent);
								// On a positive status, the jifen of the matching app in the
								// unfiltered list is credited through addMoney and formatted into
								// info. Otherwise the server's own info text is used.
								if (json.has("status") && json.getInt("status") > 0) {
									List<AdAppEntity> appList = getAppList(context,false);
									if(appList != null && appList.size() > 0){
										for(AdAppEntity aae:appList){
											if(aae.getPackageName().equalsIgnoreCase(installedPackageName)){
												info = String.format("\u606d\u559c\uff0c\u5956\u52b1%d\u79ef\u5206\uff01", aae.getJifen());
												WanghaoAdView.addMoney(context, aae.getJifen());
												break;
											}
										}			
									}
								}else{
									info = json.getString("info");
								}
							}else{
								System.out.println("\u4e0d\u5408\u6cd5\uff0c\u4e0d\u5956\u52b1\u3002\u3002\u3002\u3002");
							}
						}
						// The accessed flag is set whenever the APK matched, whatever the server
						// returned.
						spf.edit().putBoolean(getAccessedPackageName(installedPackageName), true).commit();
					}
					// The final message is sent even when no matching APK was found.
					handle.sendMessage(handle.obtainMessage(0, info));
				}catch(Exception e){
					e.printStackTrace();
					System.out.println("\u5956\u52b1\u5f02\u5e38\u3002\u3002\u3002\u3002");
				}
			}
		}.start();
	}
}
