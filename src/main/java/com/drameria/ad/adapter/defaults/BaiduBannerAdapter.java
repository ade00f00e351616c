/*
 * Bridges the Baidu banner SDK to the shared banner base adapter. getAdView registers the app
 * secret and id from the AppId config against the container's context, builds a new AdView, tags
 * it with the base class's requestTime and makes this adapter its listener. SDK callbacks are then
 * mapped to base reports: a click reports a click, a failure reports a failed request, and a show
 * or a switch reports success, each of those three outcomes also clearing the listener.
 */
package com.drameria.ad.adapter.defaults;

import android.view.View;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.BannerAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;

import org.json.JSONObject;

/**
 * Baidu的横幅广告适配器
 */
public class BaiduBannerAdapter extends BannerAdBaseAdapter implements AdViewListener {

    /**
     * Set only by getAdView; the failure, show and switch callbacks dereference it, so they rely
     * on getAdView having run first.
     */
    AdView adView = null;

    /**
     * 构造函数
     */
    public BaiduBannerAdapter(WanghaoJUHEView juheView, AppId appid, String adName) {
        super(juheView, appid, adName);
    }

    @Override
    public View getAdView() {
        AdView.setAppSec(juheView.getContext(), appid.baidu.getApp_sec());
        AdView.setAppSid(juheView.getContext(), appid.baidu.getApp_id());
        adView = new AdView(juheView.getContext());
        adView.setTag(requestTime);
        adView.setListener(this);

        return adView;
    }

    @Override
    public void onAdClick(JSONObject jsonObject) {
        super.onAdViewClicked();
    }

    @Override
    public void onAdFailed(String s) {
        super.onAdRequestFailed();
        adView.setListener(null);
    }

    @Override
    public void onAdReady(AdView adView) {

    }

    @Override
    public void onAdShow(JSONObject jsonObject) {
        super.onAdRequestSuccessed();
        adView.setListener(null);
    }

    @Override
    public void onAdSwitch() {
        super.onAdRequestSuccessed();
        adView.setListener(null);
    }

    @Override
    public void onVideoClickAd() {

    }

    @Override
    public void onVideoClickClose() {

    }

    @Override
    public void onVideoClickReplay() {

    }

    @Override
    public void onVideoError() {

    }

    @Override
    public void onVideoFinish() {

    }

    @Override
    public void onVideoStart() {

    }
}
