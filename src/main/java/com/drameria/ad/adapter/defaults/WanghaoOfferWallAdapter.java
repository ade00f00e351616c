/*
 * Maps offer-wall actions straight onto static WanghaoAdView calls, all synchronous. getJifen
 * sends the balance to the Handler as an empty message's what value, or -1 if the lookup throws.
 * deductJifen, when spendMoney returns true, marks each given key true in the base class's
 * preferences spf; either outcome shows a long toast on the calling thread, which therefore needs
 * a Looper.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.adapter.OfferWallAdapter;

/**
 * WanghaoAd的积分墙适配器
 */
public class WanghaoOfferWallAdapter extends OfferWallAdapter {

    /**
     * 构造函数
     */
    public WanghaoOfferWallAdapter(Activity context) {
        super(context);
    }

    @Override
    public void openOfferWall() {
        WanghaoAdView.openOfferWall(context, true);
    }

    @Override
    public void getJifen(Handler mHandler) {
        try {
            mHandler.sendEmptyMessage(WanghaoAdView.getMoney(context));
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(-1);
        }
    }

    @Override
    public void deductJifen(String[] xmlNodes, int spend) {
        boolean flag = WanghaoAdView.spendMoney(context, spend);
        if (flag) {
            for (String gn : xmlNodes) {
                spf.edit().putBoolean(gn, true).commit();
            }
            Toast.makeText(context, "恭喜，操作成功！", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "恭喜，操作失败，积分不足！", Toast.LENGTH_LONG).show();
        }
    }

}
