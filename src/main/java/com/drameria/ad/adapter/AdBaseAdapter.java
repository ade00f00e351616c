/*
 * Shared base for ad adapters that keeps the owning view, ad name, app ids and request timestamp,
 * and counts request failures, successes and clicks per ad name in the default SharedPreferences.
 * Subclasses call the protected event hooks, and each hook bumps a persistent counter and reports
 * it through AdDataManager once every AdManager.JUHE_EFFECT_COUNT events. The counters live in
 * preferences rather than in the instance, so every adapter with the same adName adds to the same
 * totals across instances and app restarts.
 */
package com.drameria.ad.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.Logger;

/**
 * Banner广告和插屏广告公用属性的父类
 *
 */
public abstract class AdBaseAdapter extends AdAdapter
{

	protected WanghaoJUHEView	juheView	= null;
	protected String			adName		= null;
	protected String			requestTime = null;
	protected AppId				appid		= null;

	public AdBaseAdapter(WanghaoJUHEView juheView, AppId appid, String adName)
	{
		super();
		this.juheView = juheView;
		this.appid = appid;
		this.adName = adName;
		// The creation time in milliseconds, as a string; banner subclasses pass it back to the
		// view with each success.
		this.requestTime = String.valueOf(System.currentTimeMillis());
		// juheView must be non-null, since its context supplies the preferences that the three
		// counters use.
		spf = PreferenceManager.getDefaultSharedPreferences(juheView.getContext());
	}
	public abstract View getAdView();

	/**
	 * Declared after the constructor, but field initializers run before the constructor body, so
	 * this null does not overwrite the assignment made there.
	 */
	protected SharedPreferences spf = null;
	public abstract void initAndShowInterstitialAd(Activity arg0);

	protected void onAdRequestFailed()
	{
		Logger.i(AdBaseAdapter.this.adName + "     onAdRequestFailed================");
		// The key is adName plus a suffix, so each ad name has its own failure, success and click
		// counters.
		String key = adName + "_failed";
		int count = spf.getInt(key, 0);
		spf.edit().putInt(key, count + 1).commit();
		// count holds the value before the increment, so the report fires when the stored total
		// hits a multiple of the effect count. With an effect count of 10, the tenth failure reads
		// 9, stores 10, passes 10 % 10 == 0 and reports 10. The count > 0 test means the very
		// first event never reports.
		if (count > 0 && spf.getInt(key, 0) % AdManager.JUHE_EFFECT_COUNT == 0)
		{
			AdDataManager.countData(juheView.getContext(), key, ++count);
		}
	}

	protected void onAdRequestSuccessed()
	{
		Logger.i(AdBaseAdapter.this.adName + "     onAdRequestSuccessed================");
		String key = adName + "_success";
		int count = spf.getInt(key, 0);
		spf.edit().putInt(key, count + 1).commit();
		if (count > 0 && spf.getInt(key, 0) % AdManager.JUHE_EFFECT_COUNT == 0)
		{
			AdDataManager.countData(juheView.getContext(), key, ++count);
		}

	}

	protected void onAdViewClicked()
	{
		Logger.i(AdBaseAdapter.this.adName + "     onAdViewClicked================");

		String key = adName + "_click";
		int count = spf.getInt(key, 0);
		spf.edit().putInt(key, count + 1).commit();
		if (count > 0 && spf.getInt(key, 0) % AdManager.JUHE_EFFECT_COUNT == 0)
		{
			AdDataManager.countData(juheView.getContext(), key, ++count);
		}
	}

}
