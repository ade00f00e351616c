/*
 * Holds the ad server endpoints, the timing and weight settings, and the storage directories used
 * by the ad code. When the class loads, it checks once whether external storage is mounted and, if
 * so, creates the home, APK and cache directories. The path getters then return external paths, or
 * the app's internal cache directory when storage was not mounted.
 */
package com.drameria.ad.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AdManager {
	
	/**
	 * The endpoint fields below are built from this value when the class loads. Reassigning it
	 * later changes only code that reads it directly, such as getAbsoluteUrl.
	 */
	public static String SERVER_BASE_URL = "http://api.adhost.example/";
	
	public static  String AD_LIST_URL           = SERVER_BASE_URL + "getad.php";
	public static  String AD_WEB_LIST_URL       = SERVER_BASE_URL + "index.html";
	public static  String AD_APPID_GET_URL      = SERVER_BASE_URL + "getappid.php";
	public static final String AD_LIST_FILE_NAME      = "adlist.json";
	public static final String AD_APPID_FILE_NAME      = "appid.json";
	public static   String AD_UPDATE_APP_URL 	= SERVER_BASE_URL + "updateapp.php";
	public static final String AD_UPDATE_APP_FILE_NAME = "updateapp.json";	
	public static   String AD_EFFECT_COUNT_URL	= SERVER_BASE_URL + "adcount.php";
	public static   String AD_OFFERWALL_COUNT_URL	= SERVER_BASE_URL + "offerwallcount.php";
	public static   String AD_PUBLISH_GET_URL	= SERVER_BASE_URL + "publish/publishapi.php";
	
	private static final String HOME_DIR_NAME      = "WanghaoAd";
	private static String SDPATH                   = "";
    private static final String APK_CACHE_BASE_DIR = "download";
    private static final String CACHE_BASE_DIR     = ".whcache";
    public static       int    AD_WEIGHT_TOTAL     = 100;
	public static       long   NEXT_AD_REQUEST_TIME    = 20 * 1000;
	public static       long   MONITOR_SPAN_TIME    = 30 * 1000;
	/**
	 * Durations are in milliseconds: 60 * 60 * 1000 is one hour and 24 * 60 * 60 * 1000 is one
	 * day.
	 */
	public static final long   AD_LIST_EXPIRED     = 60 * 60 * 1000;
	public static final long   AD_IMAGE_EXPIRED    = 24 * 60 * 60 * 1000;
	public static final long   NEXT_BANNER_AD_EXPIRED = 20 * 1000;
	public static final long   FLOAT_AD_EXPIRED = 30 * 1000;
	public static       int    FLOAT_AD_SHOW_RANDOM = 100;
	public static       int    JUHE_EFFECT_COUNT = 40;
	public static String AD_RESOURCES_PREFIX = "wanghao_ad_";
	
	  /**
	   * Evaluated once at class load, before the static block that depends on it. A card mounted
	   * later is not detected.
	   */
	  private static boolean sdCardExist=Environment.getExternalStorageState() .equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在
	  static{
		  if(sdCardExist)                                                          
		     {                                                                    
		       SDPATH = Environment.getExternalStorageDirectory()+File.separator;//获取根目录
		       File home = new File(getHOME_DIR());
		       if(!home.exists()){
		    	   home.mkdirs();
		       }

		       // The APK directory sits at the storage root beside the home directory, while the
		       // cache directory is inside the home directory.
		       File apkDir = new File(getApkDir());
		       if(!apkDir.exists()){
		    	   apkDir.mkdirs();
		       }
		       File cacheDir = new File(getCacheDir());
		       if(!cacheDir.exists()){
		    	   cacheDir.mkdirs();
		       }
		     } 
	  }
		   /**
		   * 获取sd卡路径
		   * @return sd卡路径
		   */
		 private static String getSDPATH(){
		 	return sdCardExist?SDPATH:"";
		 }
		  /**Home 路径
		   */
		 private static String getHOME_DIR(){
			 return getSDPATH() + HOME_DIR_NAME + File.separator;
		 }
		 /**
		  * 获取APK路径
		  */
		 private static String getApkDir(){
			 return sdCardExist?getSDPATH() + APK_CACHE_BASE_DIR + File.separator:"";
		 }
		 /**  获取缓存路径
		 */
		 private static String getCacheDir(){
			return sdCardExist?getHOME_DIR() + CACHE_BASE_DIR + File.separator:"";
		 }
		/**
		 * 获取广告的存放目录地址
		 * @param context
		 */
		public static String getAPKDirPath(Context context) {
			// Both public getters return paths ending with a separator, so callers append a file
			// name directly, as AdDataManager does with the list file name.
			return sdCardExist ? getApkDir() : context.getCacheDir().getAbsolutePath() + File.separator;	
		}
		static String apk_cache_base_dir = null;
		/**
		 * 获取缓存目录
		 * @param context
		 */
		public static String getCacheDirPath(Context context) {
			return sdCardExist?getCacheDir():context.getCacheDir().getAbsolutePath() + File.separator;
		}
}
