/*
 * Loads and shows a Baidu interstitial through the shared interstitial base adapter.
 * initAndShowInterstitialAd keeps the activity, registers credentials from the AppId config,
 * creates the ad with this adapter as listener and starts loading; onAdReady then shows it,
 * reports success and detaches the listener. A failure is reported but leaves the listener
 * attached, and a dismissal is only logged.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.util.Log;

import com.baidu.mobads.AdView;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.InterstitialAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;

/**
 * Baidu的插屏广告适配器
 */
public class BaiduInterstitialAdapter extends InterstitialAdBaseAdapter implements InterstitialAdListener {

    InterstitialAd interstitialAd = null;
    /**
     * Kept from initAndShowInterstitialAd so onAdReady, which arrives later, has an activity to
     * show the ad in.
     */
    Activity activity = null;

    /**
     * 构造函数
     */
    public BaiduInterstitialAdapter(WanghaoJUHEView juheView, AppId appid, String adName) {
        super(juheView, appid, adName);
    }

    @Override
    public void initAndShowInterstitialAd(Activity activity) {
        this.activity = activity;

        AdView.setAppSec(juheView.getContext(), appid.baidu.getApp_sec());
        AdView.setAppSid(juheView.getContext(), appid.baidu.getApp_id());
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClick(InterstitialAd ad) {
        super.onAdViewClicked();
    }

    @Override
    public void onAdDismissed() {
        Log.e("WH", "Baidu InterstitialAd onAdDismissed");
    }

    @Override
    public void onAdFailed(String reason) {
        super.onAdRequestFailed();
    }

    @Override
    public void onAdPresent() {
    }

    @Override
    public void onAdReady() {
        if (activity != null) {
            interstitialAd.showAd(activity);
        }
        super.onAdRequestSuccessed();
        interstitialAd.setListener(null);
    }
}
