/*
 * Loads ad-network settings from a cached appid.json file into public fields: credentials, banner
 * and interstitial rations keyed by hour range, the offer-wall choice, a publish strategy and an
 * offer-wall point count. The constructor parses the cached file synchronously, and
 * updateLatestData refreshes it later on a background thread. Both pass the JSON text to
 * parseData, which hands the banner and interstitial arrays to parseBanner and parseInterstitial.
 * When parsing throws, the built-in default JSON strings and freshly created holder objects are
 * used instead.
 */
package com.drameria.ad.model.entity;

import android.content.Context;
import android.text.TextUtils;

import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppId {
	private static final String SPLITSEPARATOR = ",";
	/**
	 * Fallback used when the banner key is missing or parsing fails; each object gives an hour
	 * pair in t, and weights in r matched by position to names in p.
	 */
	private static final String defaultBannerJSONstring = "[{\"t\":\"9,18\",\"r\":\"50,50\",\"p\":\"b_wanghao,b_baidu\"},{\"t\":\"18,9\",\"r\":\"50,100\",\"p\":\"b_wanghao,b_baidu\"}]";
	private static final String defaultInterstitialJSONstring = "[{\"t\":\"9,17\",\"r\":\"0,50\",\"p\":\"f_wanghao,f_baidu\"},{\"t\":\"17,9\",\"r\":\"0,50\",\"p\":\"f_wanghao,f_baidu\"}]";

	public Baidu baidu = null;
	public Dianjoy dianjoy = null;
	/**
	 * HTime does not override equals or hashCode, so every parsed entry becomes its own key, even
	 * when two entries share the same hours.
	 */
	public Map<HTime, List<Ration>> bannerConfig = null;
	public Map<HTime, List<Ration>> interstitialConfig = null;
	public String offerWall = "dianjoy";
	public int publishStrategy = 2;
	public int offerWallJifen = 30;

	private Context context;
	/**
	 * If the cache file is absent, nothing is parsed, so baidu, dianjoy and both maps stay null
	 * until updateLatestData assigns them.
	 */
	public AppId(Context context) {
		this.context = context;
		
		try {
			File appidDataFile = new File(AdManager.getCacheDirPath(context) + "appid.json");
			if (appidDataFile != null && appidDataFile.exists()) {
				String jsonStr = FileUtils.readFileToString(appidDataFile, "utf-8");
				parseData(jsonStr);
			}
		} catch (Exception e) {
			// Any read or parse failure, including a non-positive status, swaps in the defaults;
			// publishStrategy and offerWallJifen are not reset here.
			e.printStackTrace();
			bannerConfig = parseBanner(defaultBannerJSONstring);
			interstitialConfig = parseInterstitial(defaultInterstitialJSONstring);
			baidu = new Baidu();
			dianjoy = new Dianjoy();
			offerWall = "wanghao";
		}
	}
	
	/**
	 * Null or empty text is ignored. Fields are assigned one section at a time, so an exception
	 * thrown midway leaves the earlier sections updated and the later ones untouched.
	 */
	void parseData(String data) throws Exception{
		if (!TextUtils.isEmpty(data)) {
			JSONObject jsonBody = new JSONObject(data);
			// check status
			int status = 0;
			// A missing status counts as 0, so the check below rejects it the same way as an
			// explicit non-positive value.
			if (jsonBody.has("status"))
				status = jsonBody.getInt("status");
			if (status <= 0) {
				System.out.println("解析status不正确，请检查返回数据。");
				throw new Exception("解析status不正确，请检查返回数据。。。。。。。");
			}
			if(jsonBody.has("appids")){
			try{
				JSONObject appids = jsonBody.getJSONObject("appids");
				
				JSONObject baiduJb = appids.getJSONObject("baidu");
				baidu = new Baidu();
				baidu.setApp_id(baiduJb.getString("app_id"));
				baidu.setApp_sec(baiduJb.getString("app_sec"));
				
				dianjoy = new Dianjoy();
				JSONObject dianjoyJb = appids.getJSONObject("dianjoy");
				dianjoy.setAppid(dianjoyJb.getString("appid"));
				
				}catch(Exception e){
					e.printStackTrace();
					baidu = new Baidu();
					dianjoy = new Dianjoy();
				}
			}else{
				baidu = new Baidu();
				dianjoy = new Dianjoy();
				System.out.println("不存在appids节点，请检查数据...");
			}
			//parse banner
			if(jsonBody.has("banner")){
				String bannerStr = jsonBody.getString("banner");
				bannerConfig = parseBanner(bannerStr);
			}else{
				bannerConfig = parseBanner(defaultBannerJSONstring);
				System.out.println("不存在banner节点，请检查数据...");
			}
			
			//parse interstitial
			if(jsonBody.has("interstitial")){
				String interstitialStr = jsonBody.getString("interstitial");
				interstitialConfig = parseInterstitial(interstitialStr);
			}else{
				interstitialConfig = parseInterstitial(defaultInterstitialJSONstring);
				System.out.println("不存在interstitial节点，请检查数据...");
			}
			
			//parse offerwall
			if(jsonBody.has("offerwall")){
				offerWall = jsonBody.getString("offerwall");
			}else{
				offerWall = "wanghao";
				System.out.println("不存在offerwall节点，请检查数据...");
			}
			
			//publishStrategy
			if(jsonBody.has("publishStrategy")){
				publishStrategy = jsonBody.getInt("publishStrategy");
			}else{
				publishStrategy = 2;
				System.out.println("不存在publishStrategy节点，请检查数据...");
			}
			
			//offerWallJifen
			if(jsonBody.has("offerWallJifen")){
				offerWallJifen = jsonBody.getInt("offerWallJifen");
			}else{
				offerWallJifen = 30;
				System.out.println("不存在offerWallJifen节点，请检查数据...");
			}
		}
	}

	/**
	 * Builds an insertion-ordered map from a JSON array. For example,
	 * {"t":"8,20","r":"30,70","p":"a,b"} gives HTime(8,20) mapped to rations (a,30) and (b,70),
	 * each with priority 0. Text that is not a JSON array returns an empty map, not null.
	 */
	Map<HTime, List<Ration>> parseBanner(String strConfig) {
		Map<HTime, List<Ration>> result = null;
		try {
			System.out.println("jsonString==>" + strConfig);
			result = new LinkedHashMap<HTime, List<Ration>>();
			JSONArray jsonArr = new JSONArray(strConfig);
			for (int i = 0; i < jsonArr.length(); i++) {
				try {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					String strR = jsonObj.getString("r");
					String strT = jsonObj.getString("t");
					String strP = jsonObj.getString("p");
					String[] r = strR.split(SPLITSEPARATOR);
					String[] t = strT.split(SPLITSEPARATOR);
					String[] p = strP.split(SPLITSEPARATOR);
					
					HTime hTime = new HTime(t[0], t[1]);

					List<Ration> rations = new ArrayList<Ration>();
					// The loop length comes from r, so an entry with fewer names than weights
					// throws and is skipped, and so does one whose t has fewer than two parts.
					// Later entries still parse, and extra names in p are ignored.
					for (int j = 0; j < r.length; j++) {
						String name = p[j];
						rations.add(new Ration(name, r[j],0));
					}
					result.put(hTime, rations);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Follows the same entry-skipping and empty-map rules as parseBanner.
	 */
	Map<HTime, List<Ration>> parseInterstitial(String strConfig) {
		Map<HTime, List<Ration>> result = null;
		try {
			System.out.println("jsonString==>" + strConfig);
			result = new LinkedHashMap<HTime, List<Ration>>();
			JSONArray jsonArr = new JSONArray(strConfig);
			for (int i = 0; i < jsonArr.length(); i++) {
				try {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					String strR = jsonObj.getString("r");
					String strT = jsonObj.getString("t");
					String strP = jsonObj.getString("p");
					String[] r = strR.split(SPLITSEPARATOR);
					String[] t = strT.split(SPLITSEPARATOR);
					String[] p = strP.split(SPLITSEPARATOR);
					
					HTime hTime = new HTime(t[0], t[1]);

					List<Ration> rations = new ArrayList<Ration>();
					for (int j = 0; j < r.length; j++) {
						String name = p[j];
						rations.add(new Ration(name, r[j],0));
					}
					result.put(hTime, rations);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts a new thread on every call and assigns the fields from that thread, so readers keep
	 * seeing the old values until it finishes.
	 */
	public void updateLatestData() {
		new Thread() {
			@Override
			public void run() {
				try {
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("packageName", context.getPackageName()));
					File appidDataFile = new File(AdManager.getCacheDirPath(context) + "appid.json");
					String returnValue = "";
					if (appidDataFile != null && appidDataFile.exists()) {
						// refresh the cached data only when it is older than one hour
						try{if(System.currentTimeMillis() - appidDataFile.lastModified() > 3600000L){
							// When the file is still fresh, the thread ends without calling
							// parseData, so the fields keep what the constructor read.
							returnValue = AdDataManager.requestAndCacheAppidData(context).toString();
						}else
							return ;
						}catch(Exception e){
							e.printStackTrace();
							throw e;
						}
					}else{
						returnValue = AdDataManager.requestAndCacheAppidData(context).toString();
					}
					parseData(returnValue);
				} catch (Exception e) {
					e.printStackTrace();
					bannerConfig = parseBanner(defaultBannerJSONstring);
					interstitialConfig = parseInterstitial(defaultInterstitialJSONstring);
					baidu = new Baidu();
					dianjoy = new Dianjoy();
					offerWall = "wanghao";
				}
			}
		}.start();
	}

	/**
	 * Non-static inner class, so an enclosing AppId is needed to create one. Its initial strings
	 * remain whenever parseData cannot read credentials.
	 */
	public class Baidu {
		private String app_id = "YOUR_BAIDU_APP_ID";
		private String app_sec = "YOUR_BAIDU_APP_SECRET";
		public String getApp_id() {
			return app_id;
		}
		public String getApp_sec() {
			return app_sec;
		}
		public void setApp_id(String app_id) {
			this.app_id = app_id;
		}
		public void setApp_sec(String app_sec) {
			this.app_sec = app_sec;
		}
	}
	
	public class Dianjoy{
		private String appid = "YOUR_DIANJOY_APP_ID";

		public String getAppid() {
			return appid;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}
	}
	
}
