/*
 * Creates a WanghaoAdView interstitial and reports its callbacks to the shared interstitial base
 * adapter. Unlike the banner, it stamps requestTime with the current millisecond time before
 * tagging the view. The manager is a local and only the view is kept; success detaches the
 * listener before reporting, while failure leaves it attached.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.view.View;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.InterstitialAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;

/**
 * WanghaoAd的插屏广告适配器
 */
public class WanghaoInterstitialAdapter extends InterstitialAdBaseAdapter implements WanghaoAdView.OnAdListener {

    WanghaoAdView adView = null;

    public WanghaoInterstitialAdapter(WanghaoJUHEView juheView, AppId appid, String adName) {
        super(juheView, appid, adName);
    }

    @Override
    public void initAndShowInterstitialAd(Activity activity) {
        // 2 = 插屏广告
        WanghaoAdView adManager = new WanghaoAdView(activity, null, 2);
        adView = adManager.getAdView();
        if (adView != null) {
            // Only set when a view exists, so a null view leaves requestTime unchanged.
            requestTime = String.valueOf(System.currentTimeMillis());
            adView.setTag(requestTime);
            adView.setAdListeneer(this);
        }
    }

    @Override
    public void onAdLoadClickedd() {
        super.onAdViewClicked();
    }

    @Override
    public void onAdLoadFailed(String reason) {
        super.onAdRequestFailed();
    }

    @Override
    public void onAdLoadSuccessed(View view) {
        adView.setAdListeneer(null);
        super.onAdRequestSuccessed();
    }
}
