package com.drameria.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.ResourcesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 自家广告：横幅广告(1)、插屏广告(2)，以及积分墙的积分、下载路径等公用方法
 */
public class WanghaoAdView extends LinearLayout {

	/**
	 * Values for the adType argument. showAd checks only for 2, so any other value is shown as a
	 * banner.
	 */
	private static final int AD_TYPE_BANNER = 1;
	private static final int AD_TYPE_INTERSTITIAL = 2;

	// 偏好设置中的键
	private static final String KEY_AD_LIST_TYPE = "_wanghao_ad_list_type";
	/**
	 * Offer-wall points are stored as one int under this key in the default shared preferences.
	 */
	private static final String KEY_MONEY = "_wanghao_ad_money";
	/**
	 * This is only a prefix: the package name is appended, so each app gets its own saved path.
	 */
	private static final String KEY_DOWNLOADED_FILE_PATH = "_downloaded_file_path_";

	private Context context;
	private int adType = AD_TYPE_BANNER;
	private OnAdListener listener = null;
	/**
	 * Results are handed back on the main thread. The adapters set the listener only after
	 * getAdView returns, so the listener is read when the result is delivered, not before.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 广告加载的回调
	 */
	public interface OnAdListener {
		public void onAdLoadClickedd();

		public void onAdLoadFailed(String reason);

		public void onAdLoadSuccessed(View view);
	}

	/**
	 * 构造函数，不加载任何广告；调用getAdView才开始加载
	 * @param adType 1--横幅广告，2--插屏广告
	 */
	public WanghaoAdView(Context context, AttributeSet attrs, int adType) {
		super(context, attrs);
		this.context = context;
		this.adType = adType;
	}

	public void setAdListeneer(OnAdListener listener) {
		this.listener = listener;
	}

	/**
	 * 开始加载广告，立即返回本View；结果稍后在主线程通知给listener
	 */
	public WanghaoAdView getAdView() {
		// Returns before an ad is chosen. The list lookup and the weighted pick run on this
		// thread. Any exception leaves app null and is reported to the listener as a failed load.
		new Thread() {
			@Override
			public void run() {
				AdAppEntity app = null;
				try {
					// getAppList may go to the network when there is no cache, hence this thread.
					// Installed apps are already filtered out of the list.
					List<AdAppEntity> appList = AdDataManager.getAppList(context, true);
					app = getAppByWeight(appList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The posted Runnable needs a final copy of the chosen app.
				final AdAppEntity showApp = app;
				handler.post(new Runnable() {
					@Override
					public void run() {
						showAd(showApp);
					}
				});
			}
		}.start();
		return this;
	}

	/**
	 * 按权重选择一个应用：在1..AD_WEIGHT_TOTAL中取随机数，依次累加权重直到达到该数；
	 * 累加不到则返回null
	 */
	private AdAppEntity getAppByWeight(List<AdAppEntity> appList) {
		// nextInt throws when AD_WEIGHT_TOTAL is not positive; the try in getAdView turns that
		// into a failed load. Example: with weights 10, 30, 60 and a total of 100, a draw of 35
		// passes 10 and reaches 40, so the second app wins. When the weights add up to less than
		// the total, high draws return null.
		int i = new Random().nextInt(AdManager.AD_WEIGHT_TOTAL) + 1;
		int count = 0;
		for (AdAppEntity app : appList) {
			count += app.getWeight();
			if (count >= i) {
				return app;
			}
		}
		return null;
	}

	/**
	 * 主线程中显示广告并通知listener
	 */
	private void showAd(final AdAppEntity app) {
		// The listener that hears the result is also the one told of a later click, since the
		// adapters detach themselves right after the first outcome.
		final OnAdListener l = listener;
		// Null covers an empty list, an exception while loading, or a draw beyond the summed
		// weights.
		if (app == null) {
			if (l != null) {
				l.onAdLoadFailed("没有可显示的广告");
			}
			return;
		}
		// The interstitial is a dialog, so this View stays empty but is still passed to
		// onAdLoadSuccessed below.
		if (adType == AD_TYPE_INTERSTITIAL) {
			new AlertDialog.Builder(context).setTitle(app.getName()).setMessage(app.getJianjie())
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 插屏广告按横幅广告的动作处理
							onWanghaoAdClick(context, app, l, true);
						}
					}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else {
			buildBanner(app, l);
		}
		// Called after the banner views are added, so the View is already filled in. Its icon may
		// still arrive later.
		if (l != null) {
			l.onAdLoadSuccessed(this);
		}
	}

	/**
	 * 用代码生成横幅广告：图标、名称、简介
	 */
	private void buildBanner(final AdAppEntity app, final OnAdListener l) {
		// Sizes are in dp. At density 2.0 the padding is 12 px and the icon 96 px.
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (6 * density);
		int iconSize = (int) (48 * density);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(padding, padding, padding, padding);
		setBackgroundColor(Color.WHITE);

		final ImageView icon = new ImageView(context);
		// Shown until the download finishes, and kept if the download fails.
		icon.setImageResource(ResourcesUtil.getDrawableId(context, "default_icon"));
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setPadding(padding, 0, 0, 0);

		TextView name = new TextView(context);
		name.setText(app.getName());
		name.setTextColor(Color.BLACK);
		name.setTextSize(16);
		name.setSingleLine(true);
		textLayout.addView(name);

		TextView jianjie = new TextView(context);
		jianjie.setText(app.getJianjie());
		jianjie.setTextColor(Color.DKGRAY);
		jianjie.setTextSize(13);
		jianjie.setMaxLines(2);
		textLayout.addView(jianjie);

		// Width 0 with weight 1 gives the text all the space left beside the icon.
		addView(textLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		// 下载图标，成功后替换默认图标
		Handler iconHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Object[] obj = (Object[]) msg.obj;
				// obj[1] is null when fetching or decoding failed, so the default icon stays.
				if (obj != null && obj.length == 2 && obj[1] != null) {
					icon.setImageDrawable((Drawable) obj[1]);
				}
			}
		};
		// The network runs on its own thread. The handler returns the drawable to the main looper
		// before the ImageView is touched.
		new AdImageDownloadThread(app.getIconUrl(), iconHandler).start();

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWanghaoAdClick(context, app, l, true);
			}
		});
	}

	/**
	 * 打开应用列表
	 * @param isJifenWall true--积分墙，false--推荐应用列表
	 */
	public static void openOfferWall(Context context, boolean isJifenWall) {
		Intent intent = new Intent(context, WanghaoAdAppListActivity.class);
		intent.putExtra(WanghaoAdAppListActivity.TAG_JIFENWALL, isJifenWall);
		context.startActivity(intent);
	}

	/**
	 * 保存应用列表的类型
	 */
	public static void setAdListType(Context context, boolean isJifenWall) {
		// commit writes synchronously, so the value is stored when this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_AD_LIST_TYPE, isJifenWall).commit();
	}

	/**
	 * 获取应用列表的类型
	 */
	public static boolean getAdListType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AD_LIST_TYPE, false);
	}

	/**
	 * 点击广告：已安装则启动，否则按动作下载或打开详情
	 * @param isBanner true--横幅/插屏广告（bannerAction），false--应用列表（offerWallAction）
	 */
	public static void onWanghaoAdClick(Context context, AdAppEntity app, OnAdListener listener, boolean isBanner) {
		// The click is reported first, even when the app is already installed and just launched.
		if (listener != null) {
			listener.onAdLoadClickedd();
		}
		if (isAppInstalled(context, app.getPackageName())) {
			startNewActivity(context, app.getPackageName());
			return;
		}
		int action = isBanner ? app.getBannerAction() : app.getOfferWallAction();
		// Action 1 starts the download service. Every other value opens the detail page.
		if (action == 1) {
			// 直接下载
			Intent intent = new Intent(context, WanghaoAdDownloadService.class);
			intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_ADD);
			intent.putExtra("data", app);
			context.startService(intent);
		} else {
			// 打开详情
			Intent intent = new Intent(context, WanghaoAdDetailActivity.class);
			intent.putExtra("data", app);
			intent.putExtra("fromAppList", context instanceof WanghaoAdAppListActivity);
			intent.putExtra("showBottomToolBar", isBanner ? 1 : 0);// 横幅/插屏广告显示浏览器工具栏
			context.startActivity(intent);
		}
	}

	/**
	 * 获取积分
	 */
	public static int getMoney(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MONEY, 0);
	}

	/**
	 * 消费积分，积分不足时返回false且不扣除
	 */
	public static boolean spendMoney(Context context, int money) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		int total = spf.getInt(KEY_MONEY, 0);
		// Example: with 20 stored, spending 30 returns false and leaves 20; spending 20 leaves 0.
		// A negative amount passes this check and raises the total.
		if (total < money) {
			return false;
		}
		spf.edit().putInt(KEY_MONEY, total - money).commit();
		return true;
	}

	/**
	 * 增加积分
	 */
	public static void addMoney(Context context, int money) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		// Adds to the stored total, which starts from 0 when nothing is stored yet.
		spf.edit().putInt(KEY_MONEY, spf.getInt(KEY_MONEY, 0) + money).commit();
	}

	/**
	 * 判断应用是否已安装
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		// Any exception, such as an unknown package name, counts as not installed.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 启动已安装的应用
	 */
	public static void startNewActivity(Context context, String packageName) {
		// Null when the package has no launch activity; then nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return;
		}
		// Required when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 保存已下载APK的路径
	 */
	public static void setDownloadedFilePath(Context context, String packageName, String path) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DOWNLOADED_FILE_PATH + packageName, path).commit();
	}

	/**
	 * 获取已下载APK的路径，没有保存过则为APK目录下的“包名.apk”
	 */
	public static String getDownloadedFilePath(Context context, String packageName) {
		// An app whose path was never saved falls back to the APK folder plus "<package>.apk".
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DOWNLOADED_FILE_PATH + packageName,
				AdManager.getAPKDirPath(context) + packageName + ".apk");
	}

	/**
	 * 判断APK文件是否有效
	 */
	public static boolean isOK2apk(Context context, String path) {
		try {
			// Null when the file cannot be parsed as a package, which here counts as invalid.
			PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
			return info != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取已安装应用的包名
	 */
	public List<String> getInstalledApplications() {
		List<String> ret = new ArrayList<String>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			ret.add(info.packageName);
		}
		return ret;
	}

	/**
	 * 广告列表的缓存文件（与AdDataManager相同）
	 */
	public File getAdListFile() {
		return new File(AdManager.getCacheDirPath(context) + AdManager.AD_LIST_FILE_NAME);
	}

	/**
	 * 重新计算总权重：未安装应用的权重之和
	 */
	public void countTotalWeight(List<String> installed, List<AdAppEntity> apps) {
		int total = 0;
		for (AdAppEntity app : apps) {
			if (!installed.contains(app.getPackageName())) {
				total += app.getWeight();
			}
		}
		// Overwrites the shared total that getAppByWeight draws from. Example: weights 10
		// (installed), 30 and 60 give 90.
		AdManager.AD_WEIGHT_TOTAL = total;
	}

	/**
	 * 下载图片，结果以Object[]{url, drawable}发给handler；失败时drawable为null
	 */
	public class AdImageDownloadThread extends Thread {
		/**
		 * Not static, because it needs getResources() of the enclosing view to build the drawable.
		 */
		private String url;
		private Handler handler;

		public AdImageDownloadThread(String url, Handler handler) {
			this.url = url;
			this.handler = handler;
		}

		@Override
		public void run() {
			Drawable drawable = null;
			HttpURLConnection conn = null;
			InputStream input = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// Only connecting is limited, to 30 seconds.
				conn.setConnectTimeout(30 * 1000);
				// Any status other than 200 leaves drawable null.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					if (bitmap != null) {
						drawable = new BitmapDrawable(getResources(), bitmap);
					}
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
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Always sent, also after a failure, so the receiver hears back once per request.
			handler.sendMessage(handler.obtainMessage(0, new Object[] { url, drawable }));
		}
	}
}
