/*
 * Builds a banner from WanghaoAdView for the shared banner base adapter and maps its load
 * callbacks to base reports: click, failure and success, the last two also clearing the listener.
 * getAdView catches any exception during creation, prints it and returns whatever adView holds,
 * which is null if no view was ever obtained.
 */
package com.drameria.ad.adapter.defaults;

import android.view.View;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.BannerAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;

/**
 * WanghaoAdView的横幅广告适配器
 */
public class WanghaoBannerAdapter extends BannerAdBaseAdapter implements WanghaoAdView.OnAdListener {

    WanghaoAdView adManager = null;
    WanghaoAdView adView = null;

    /**
     * 构造函数
     */
    public WanghaoBannerAdapter(WanghaoJUHEView juheView, AppId appid, String adName) {
        super(juheView, appid, adName);
    }

    @Override
    public View getAdView() {
        try {
            // 1 = 横幅广告
            adManager = new WanghaoAdView(juheView.getContext(), null, 1);
            adView = adManager.getAdView();
            // The manager's getAdView can yield null; then no tag or listener is set and null is
            // returned.
            if (adView != null) {
                adView.setTag(requestTime);
                adView.setAdListeneer(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adView;
    }

    @Override
    public void onAdLoadClickedd() {
        super.onAdViewClicked();
    }

    @Override
    public void onAdLoadFailed(String reason) {
        super.onAdRequestFailed();
        adView.setAdListeneer(null);
    }

    @Override
    public void onAdLoadSuccessed(View view) {
        super.onAdRequestSuccessed();
        adView.setAdListeneer(null);
    }
}
