/*
 * Banner adapter base: interstitial display is a no-op here, and request results are passed on to
 * the owning view before the shared per-name counting runs.
 */
package com.drameria.ad.adapter;

import android.app.Activity;

import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.model.entity.AppId;

/**
 * Banner广告公用属性的父类
 *
 */
public abstract class BannerAdBaseAdapter extends AdBaseAdapter
{

	public BannerAdBaseAdapter(WanghaoJUHEView juheView, AppId appid, String adName)
	{
		super(juheView, appid, adName);
	}

	/**
	 * Banners show through getAdView, so this interstitial entry point does nothing.
	 */
	@Override
	public void initAndShowInterstitialAd(Activity arg0)
	{

	}

	@Override
	protected void onAdRequestFailed()
	{
		juheView.onAdRequestFailed();
		super.onAdRequestFailed();
	}

	@Override
	protected void onAdRequestSuccessed()
	{
		// The view receives the ad name and the adapter's creation time along with the success.
		juheView.onAdRequestSuccessed(adName, requestTime);
		super.onAdRequestSuccessed();
	}

}
