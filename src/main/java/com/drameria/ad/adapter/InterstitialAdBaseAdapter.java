/*
 * Interstitial adapter base: it has no embedded view, so getAdView returns null, and request
 * results go only to the shared per-name counters, without notifying the owning view.
 */
package com.drameria.ad.adapter;

import android.view.View;

import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.model.entity.AppId;

/**
 * 插屏广告公用属性的父类
 * 
 * 
 */
public abstract class InterstitialAdBaseAdapter extends AdBaseAdapter
{

	public InterstitialAdBaseAdapter(WanghaoJUHEView juheView, AppId appid, String adName)
	{
		super(juheView, appid, adName);
	}

	@Override
	public View getAdView()
	{
		return null;
	}

	@Override
	protected void onAdRequestFailed()
	{
		super.onAdRequestFailed();
	}

	@Override
	protected void onAdRequestSuccessed()
	{
		super.onAdRequestSuccessed();
	}

}
