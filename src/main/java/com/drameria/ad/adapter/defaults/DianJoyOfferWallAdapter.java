/*
 * Connects offer-wall actions to the DianJoy SDK through DevInit, after the constructor
 * initialises it with the app id from the base class's appids. Balance queries and point spending
 * are asynchronous: each call passes a fresh DianJoyMananger that the SDK calls back. A balance
 * result goes to the caller's Handler as the message's what value, with -1 on failure. A
 * successful spend marks every given key as true in the default SharedPreferences and shows a
 * toast unless the first key is consume_all_jifen.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drameria.ad.adapter.OfferWallAdapter;
import com.haozhuowe.DevInit;
import com.haozhuowe.GetTotalMoneyListener;
import com.haozhuowe.SpendMoneyListener;

/**
 * DianJoy的积分墙适配器
 */
public class DianJoyOfferWallAdapter extends OfferWallAdapter {

    /**
     * 构造函数
     */
    public DianJoyOfferWallAdapter(Activity context) {
        super(context);
        DevInit.initGoogleContext(context, appids.dianjoy.getAppid());
    }

    @Override
    public void openOfferWall() {
        DevInit.showOffers(context);
    }

    @Override
    public void getJifen(Handler mHandler) {
        DevInit.getTotalMoney(context, new DianJoyMananger(mHandler));
    }

    @Override
    public void deductJifen(String[] xmlNodes, int spend) {
        DevInit.spendMoney(context, spend, new DianJoyMananger(context, xmlNodes));
    }

    /**
     * DianJoy的回调类
     */
    class DianJoyMananger implements GetTotalMoneyListener, SpendMoneyListener {

        private Activity activity = null;
        private String[] xmlNodeArray;
        private Handler handler;

        //构造函数
        public DianJoyMananger(Activity activity, String[] gridNodes) {
            this.activity = activity;
            this.xmlNodeArray = gridNodes;
        }

        //构造函数，将Handler放入，用于回传积分
        public DianJoyMananger(Handler mHandler) {
            this.handler = mHandler;
        }

        //获取积分失败
        public void getTotalMoneyFailed(String error) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = -1;
                handler.sendMessage(msg);
            }
        }

        //获取积分成功
        public void getTotalMoneySuccessed(String spendId, long jifen) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                // The long balance is cast to int, so a balance of 350 arrives as what = 350,
                // while values beyond the int range wrap.
                msg.what = (int) jifen;
                handler.sendMessage(msg);
            }
        }

        //花钱失败
        public void spendMoneyFailed(String error) {
            if (xmlNodeArray.length > 0) {
                if (!xmlNodeArray[0].equals("consume_all_jifen")) {
                    // An empty key array shows nothing; otherwise the toast is posted through
                    // runOnUiThread because a Toast has to be shown on the UI thread.
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(activity, "对不起，操作失败，请重试！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        //花钱成功
        public void spendMoneySuccess(long spend_jifen) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            for (String gn : xmlNodeArray) {
                // Each key gets its own synchronous commit, so with keys {a, b} two writes finish
                // before the toast is posted.
                sharedPreferences.edit().putBoolean(gn, true).commit();
            }
            if (xmlNodeArray.length > 0) {
                if (!xmlNodeArray[0].equals("consume_all_jifen")) {
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(activity, "恭喜，操作成功！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

    }

}
