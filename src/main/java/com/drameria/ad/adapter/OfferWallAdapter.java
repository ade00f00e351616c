/*
 * Base for point-based offer-wall adapters. getInstance picks a subclass by the ad key loaded into
 * the shared AppId and builds it by reflection through its Activity constructor. It falls back to
 * the Wanghao adapter whenever the lookup or the construction fails. The constructor copies the
 * point price from AppId, then starts an update check and a background fetch of an online flag.
 * Most open… methods show a prompt that quotes a price. Choosing "my points" fetches the balance
 * through the subclass's getJifen, and the unlock dialog that follows calls deductJifen with the
 * function's node names when the balance covers the price.
 */
package com.drameria.ad.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drameria.ad.adapter.defaults.WanghaoOfferWallAdapter;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.util.Logger;
import com.drameria.ad.util.PublishStatusUtil;
import com.drameria.ad.util.ResourcesUtil;
import com.drameria.ad.util.UpdateUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * 积分墙广告的接口类
 *
 */

public abstract class OfferWallAdapter extends AdAdapter
{
	/**
	 * Node names passed to deductJifen identify which function is being unlocked;
	 * XML_NODE_ONLIE_VALUE is also the preference key for the online flag.
	 */
	public static final String	XML_NODE_REMOVE_AD						= "remove_ad";
	public static final String	XML_NODE_OPENROOT_SAVE_SUCCESS			= "openroot_save_success";
	public static final String	XML_NODE_ONLIE_VALUE					= "online_value";
	public static final String	XML_NODE_OPENUNINSTALL_SAVE_SUCCESS		= "open_sysapp_uninstall_save_success";
	public static final String	XML_NODE_OPENAPP_SAVE_SUCCESS			= "open_app_save_success";
	public static final String	XML_NODE_OPENAD_SAVE_SUCCESS			= "open_ad_save_success";
	public static final String	XML_NODE_OPENFILE_SAVE_SUCCESS			= "open_file_save_success";
	public static final String	XML_NODE_CONSUME_ALL_JIFEN				= "consume_all_jifen";

	/**
	 * Defaults only: the constructor overwrites all six prices with appids.offerWallJifen whenever
	 * appids is loaded.
	 */
	public static int			REMOVE_AD_SAVE_REQUEST_JIFEN			= 30;							//删除广告(移除广告)正式申请成功的积分
	public static int			OPEN_ROOT_SAVE_REQUEST_JIFEN			= 30;
	public static int			OPEN_UNINSTALL_SAVE_REQUEST_JIFEN		= 30;
	public static int			OPEN_APP_SAVE_REQUEST_JIFEN				= 30;
	public static int			OPEN_AD_REQUEST_JIFEN					= 30;
	public static int			OPEN_FILE_SAVE_REQUEST_JIFEN			= 30;
	public static boolean		IS_REMOVE_AD_SUCCESS					= false;

	protected Activity			context									= null;
	protected SharedPreferences	spf										= null;
	/**
	 * Channel name from the manifest meta-data; it is left empty when the meta-data or appids
	 * cannot be read, and an empty value turns updateOnlineParams into a no-op.
	 */
	protected String			online_key_string						= null;
	protected String			online_key_value						= null;
	/**
	 * Static and shared by all instances; getInstance loads it once, and the constructor reads
	 * prices from it.
	 */
	protected static AppId			appids									= null;
	private static OfferWallAdapter		offerWall								= null;
	/**
	 * Hides AdAdapter.adMapping; getInstance registers and looks up through AdAdapter's static
	 * methods, which use the parent's map.
	 */
	protected static Map<String, String>	adMapping = new HashMap<String, String>();

	public OfferWallAdapter(Activity context)
	{
		super();
		this.context = context;
		spf = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Any exception in this block, such as missing meta-data or appids still null
			// (getDefaultInstance called before getInstance), lands in the catch. That resets the
			// channel to empty even if it was already read, and leaves the prices at their current
			// values.
			online_key_string = appInfo.metaData.getString("UMENG_CHANNEL");
			REMOVE_AD_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
			OPEN_ROOT_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
			OPEN_UNINSTALL_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
			OPEN_APP_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
			OPEN_AD_REQUEST_JIFEN = appids.offerWallJifen;
			OPEN_FILE_SAVE_REQUEST_JIFEN = appids.offerWallJifen;
		} catch (Exception e) {
			e.printStackTrace();
			online_key_string = "";
		}
		// start update
		UpdateUtil.checkUpdate(context);
		// end update

		updateOnlineParams();
	}

	/**
	 * Return the instance of the class that implements the default integral wall ad interface 
	 * 
	 * @param activity Context
	 * @return
	 */
	public static OfferWallAdapter getDefaultInstance(Activity activity)
	{
		// Creates a new adapter on each call and does not store it in offerWall.
		OfferWallAdapter offerWallAdaper = new WanghaoOfferWallAdapter(activity);
		return offerWallAdaper;
	}

	/**
	 * Return the instance of the class that implements the integral wall  ad interface 
	 * 
	 * @param activity Context
	 * @return
	 */
	public static OfferWallAdapter getInstance(Activity activity)
	{
		// Only the first call registers the two known adapters and loads AppId; later calls reuse
		// the same appids, so a changed offer-wall key is picked up only through whatever updated
		// that object.
		if (appids == null)
		{
			AdAdapter.addAd("dianjoy", "com.drameria.ad.adapter.defaults.DianJoyOfferWallAdapter");
			AdAdapter.addAd("wanghao", "com.drameria.ad.adapter.defaults.WanghaoOfferWallAdapter");
			appids = new AppId(activity);
			appids.updateLatestData();
		}
		// appids.offerWall names the registered key; an unregistered key, or a class whose
		// registration failed, yields null and the default adapter.
		String className = AdAdapter.getAd(appids.offerWall);
		if (className == null)
		{
			Logger.d("Couldn't find a Adapter for this ad type: " + appids.offerWall + ".Please set the adapter.");
			return getDefaultInstance(activity);
		}
		Class aClass = null;
		try {
			aClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Logger.d("Couldn't find " + className + "class. Make sure the project includes the adapter library for " + className + " from the extras folder");
			return getDefaultInstance(activity);
		}

		try {
			// The subclass needs a public constructor taking exactly an Activity. Any failure here
			// falls back to the default adapter, including an exception thrown inside that
			// constructor.
			Constructor constructor = aClass.getConstructor(Activity.class);
			offerWall = (OfferWallAdapter) constructor.newInstance(activity);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.d("constructor " + className + "class. but failed,Please check  constructor parameters");
			return getDefaultInstance(activity);
		}
		// offerWall keeps only the most recent reflectively built instance.
		return offerWall;
	}

	private void showRemoveAdDialog(final int curentJifen, final int xiaohaoJifen, String buttonText, boolean removeAd, final String[] xmlNodes, String tips)
	{
		// The layout "jfdialog_tips" must contain a view named "dianjoy_tip_text", or setText
		// fails on a null view.
		View customView = LayoutInflater.from(context).inflate(ResourcesUtil.getLayoutId(context, "jfdialog_tips"), null);
		TextView textView = (TextView) customView.findViewById(ResourcesUtil.getViewId(context, "dianjoy_tip_text"));
		textView.setText(tips);
		// The removeAd flag is passed through to showDialog.
		showDialog(buttonText, removeAd, xmlNodes, customView, xiaohaoJifen, curentJifen);
	}
	/**
	 * Fetches the current points and delivers them to the handler as the message's what value; a negative value means failure.
	 * 
	 * @param handler
	 *            Must callback handler.sendMessage(arg0);
	 */
	public abstract void getJifen(Handler handler);

	/**
	 * Deducts points to unlock the functions named by the given XML nodes.
	 * 
	 * @param xmlNodes
	 *            The XML node strings of the functions to unlock.
	 * @param count
	 *            Reduce the number of points
	 */
	public abstract void deductJifen(String[] xmlNodes, int count);

	/**
	 * Two-button prompt for the ad-free function: "my points" checks the balance against
	 * OPEN_AD_REQUEST_JIFEN and offers to unlock XML_NODE_OPENAD_SAVE_SUCCESS; the neutral button
	 * opens the offer wall.
	 */
	public void openAdVip(final String tips)
	{
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(tips + String.format(",因为你还没有完全开启该功能，如果完全开启该功能，您可以使用本软件所有功能，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。", OPEN_AD_REQUEST_JIFEN))
				.setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
						// The empty tips string means the follow-up dialog shows only the balance
						// and price text.
						openOneFunction(OPEN_AD_REQUEST_JIFEN, "", new String[] { XML_NODE_OPENAD_SAVE_SUCCESS });
					}
				}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openOfferWall();
					}
				}).show();
	}

	public abstract void openOfferWall();

	/**
	 * Skips the price prompt and goes straight to the balance check, using the app-protection
	 * price for whatever nodes the caller passes.
	 */
	public void openFunction(final String tips, final String[] xmlNodes)
	{
		openOneFunction(OPEN_APP_SAVE_REQUEST_JIFEN, tips, xmlNodes);
	}

	/**
	 * Asks the subclass for the balance and, when it arrives, shows the unlock dialog priced at
	 * jifen for xml_nodes. The Handler binds to the calling thread's Looper, so this must run on a
	 * Looper thread; the callers here run it from dialog clicks on the UI thread.
	 */
	void openOneFunction(final int jifen, final String tips, final String[] xml_nodes)
	{
		getJifen(new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message arg0) {
				int currentJifen = arg0.what;
				// A zero balance still opens the unlock dialog; only a negative what, which marks
				// failure, shows the error toast.
				if (arg0.what >= 0) {
					showRemoveAdDialog(currentJifen, jifen, "立即开启", false, xml_nodes, tips + String.format("您当前积分为%s积分，要永久开启该功能只需要%s积分，一旦开启将永久有效，您可以完全免费获取积分!", currentJifen, jifen));
				} else {
					// Duration 0 is Toast.LENGTH_SHORT.
					Toast.makeText(context, "对不起，获取信息失败，请重试！", 0).show();
				}
				;
				// Returning false lets the Handler's own handleMessage run too; the default one
				// does nothing.
				return false;
			}
		}));
	}

	public void openRoot(final String tips)
	{
		// The quoted price comes from REMOVE_AD_SAVE_REQUEST_JIFEN, while the unlock uses
		// OPEN_ROOT_SAVE_REQUEST_JIFEN; the constructor gives both the same value.
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(tips + String.format(",因为你还没有完全开启该功能，如果完全开启该功能，您可以使用本软件所有功能，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。", REMOVE_AD_SAVE_REQUEST_JIFEN))
				.setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
						openOneFunction(OPEN_ROOT_SAVE_REQUEST_JIFEN, "", new String[] { XML_NODE_OPENROOT_SAVE_SUCCESS });
					}
				}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openOfferWall();
					}
				}).show();
	}

	/**
	 * Unlike the other prompts, this one takes no caller tips and always shows a fixed message
	 * about protecting more than one app.
	 */
	public void openSaveAppFunction()
	{
		new AlertDialog.Builder(context).setTitle("温馨提示 ").setMessage(String.format("对不起，你保护的软件不能超过1个，因为你还没有完全开启该功能，如果完全开启该功能，可以保护全部软件，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。", OPEN_APP_SAVE_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
				openOneFunction(OPEN_APP_SAVE_REQUEST_JIFEN, "", new String[] { XML_NODE_OPENAPP_SAVE_SUCCESS });
			}
		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openOfferWall();
			}
		}).show();
	}

	/**
	 * Same prompt pattern, priced by OPEN_FILE_SAVE_REQUEST_JIFEN and unlocking
	 * XML_NODE_OPENFILE_SAVE_SUCCESS.
	 */
	public void openSaveFileFunction(final String tips)
	{
		new AlertDialog.Builder(context).setTitle("温馨提示 ").setMessage(tips + String.format(",您需要用免费积分开启该功能，然后加密或者解密任意文件，并且永久有效，开启该功能只需要%s积分，积分可以完全免费获取。", OPEN_FILE_SAVE_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
				openOneFunction(OPEN_FILE_SAVE_REQUEST_JIFEN, "", new String[] { XML_NODE_OPENFILE_SAVE_SUCCESS });
			}
		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openOfferWall();
			}
		}).show();
	}

	/**
	 * Same prompt pattern, priced by OPEN_UNINSTALL_SAVE_REQUEST_JIFEN and unlocking
	 * XML_NODE_OPENUNINSTALL_SAVE_SUCCESS.
	 */
	public void openSysUninstall(final String tips)
	{
		new AlertDialog.Builder(context).setTitle("温馨提示 ").setMessage(tips + String.format(",因为你还没有完全开启该功能，如果完全开启该功能，您可以使用本软件所有功能，并且永久有效，完全开启该功能只需要%s积分，积分可以完全免费获取。", OPEN_UNINSTALL_SAVE_REQUEST_JIFEN)).setPositiveButton("我的积分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Toast.makeText(context, "正在获取你的积分，请稍等....", Toast.LENGTH_LONG).show();
				openOneFunction(OPEN_UNINSTALL_SAVE_REQUEST_JIFEN, "", new String[] { XML_NODE_OPENUNINSTALL_SAVE_SUCCESS });
			}
		}).setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openOfferWall();
			}
		}).show();
	}

	/**
	 * Show dialog
	 * @param buttonText
	 * @param removeAd
	 * @param xmlNodes
	 * @param customView
	 * @param xiaohaoJifen
	 * @param currentJifen
	 */
	private void showDialog(String buttonText, boolean removeAd, final String[] xmlNodes, View customView, final int xiaohaoJifen, final int currentJifen)
	{
		// Final confirm dialog for an unlock. Its positive button compares the balance captured
		// when the points were fetched, not a fresh one, against the price.
		final AlertDialog.Builder removeT = new AlertDialog.Builder(context).setTitle("温馨提示").setView(customView)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Equal values pass: a balance of 30 against a price of 30 deducts, while
						// 25 against 30 shows the shortfall toast with 25.
						if (currentJifen >= xiaohaoJifen) {
							deductJifen(xmlNodes, xiaohaoJifen);
						} else {
							Toast.makeText(context, String.format("对不起，积分不足，您当前积分为%s积分", currentJifen), Toast.LENGTH_LONG).show();
						}
					}
				});
			removeT.setNeutralButton("免费获积分", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					openOfferWall();
				}
			});
		removeT.show();
	};

	/**
	 * Empty hook for subclasses.
	 */
	public void removeAdTips()
	{

	}

	/**
	 * Fetches the online flag once per install in the background and caches it in preferences.
	 * After the cached value becomes true, later calls return at once and never fetch again.
	 */
	public void updateOnlineParams()
	{
		// Skips the fetch when no channel was read, which includes any failure in the
		// constructor's meta-data block.
		if (TextUtils.isEmpty(online_key_string) || spf.getBoolean(XML_NODE_ONLIE_VALUE, false))
			return;
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try {
					// Runs off the UI thread because getPublishStatus is called from the worker
					// thread, and online_key_value is written from it too.
					online_key_value = PublishStatusUtil.getPublishStatus(context, XML_NODE_ONLIE_VALUE);
					System.out.println(online_key_string + "==" + online_key_value);
					// Only the text "true", after trimming, sets the flag; null or any other value
					// stores false. With " true\n" the trim gives "true", so the flag becomes
					// true.
					if (online_key_value == null || !online_key_value.trim().equals("true")) {
						spf.edit().putBoolean(XML_NODE_ONLIE_VALUE, false).commit();
						return;
					}
					spf.edit().putBoolean(XML_NODE_ONLIE_VALUE, true).commit();
				} catch (Exception e) {
					// On an exception the stored flag keeps its previous value.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
