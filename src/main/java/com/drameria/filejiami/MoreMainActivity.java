/*
 * Shows a "more" screen with two lists of actions and a title bar whose back and home buttons
 * return to the caller. Rows come from string arrays through getAdapter, and each list's click
 * listener switches on the row position, so the array order and the switch cases must stay in
 * step. onResume reads an "activityFrom" extra from the launching intent into activityFromFlag,
 * and onClick uses it to choose between the login screen and the main locker screen. Banner and
 * interstitial ads load in onCreate unless the "remove_ad" preference is true.
 */
package com.drameria.filejiami;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.feedback.UMFeedbackService;
import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.view.MyListView;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreMainActivity extends Activity implements View.OnClickListener {
	private ImageView titleBack;
	private ImageView titleHome;
 
	/**
	 * Holds the launching intent's "activityFrom" extra, read in onResume and defaulting to 0;
	 * only the value 1 sends the title buttons to LoginActivity.
	 */
	private int activityFromFlag;
	
	private SharedPreferences spf;
	private MyListView moreSoftList;
	private MyListView moreUsList;
	
	/**
	 * Makes one row map per name under the key "more_item_name", bound to the more_item_name text
	 * view, so row position equals array index; an empty array gives an empty list.
	 */
	private SimpleAdapter getAdapter(String[] names){
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

		for (String name : names) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("more_item_name", name);
			listData.add(data);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, listData,
				R.layout.more_main__item, new String[] { "more_item_name" },
				new int[] { R.id.more_item_name });
		return adapter;
	}
	//底部的更多信息
		void initMoreUsList() {
			List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

			Map<String, String> data = new HashMap<String, String>();
			data.put("more_item_name", "帮助文档");
			listData.add(data);

			Map<String, String> data1 = new HashMap<String, String>();
			data1.put("more_item_name", "更多软件");
			listData.add(data1);

			Map<String, String> data2 = new HashMap<String, String>();
			data2.put("more_item_name", "关于我们");
			listData.add(data2);
			Map<String, String> data3 = new HashMap<String, String>();
			data3.put("more_item_name", "用户反馈");
			listData.add(data3);
			Map<String, String> data4 = new HashMap<String, String>();
			data4.put("more_item_name", "分享软件");
			listData.add(data4);

			// Positions follow the order the rows were added above, so position 2 is the third
			// row.
			this.moreUsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					switch (arg2) {
					case 2:
						// 关于我们
						break;
					}
				}
			});
			SimpleAdapter adapter = new SimpleAdapter(this, listData,
					R.layout.more_main__item,
					new String[] { "more_item_name" },
					new int[] { R.id.more_item_name });
			moreUsList.setAdapter(adapter);
		}
	
	@Override
	public void onClick(View v) {
		// Both title buttons route the same way; only the view id differs.
		switch(v.getId()){
		case R.id.title_back:
			Intent intent=new Intent();
			// For example, a caller that put activityFrom=1 gets LoginActivity; a missing extra
			// gives 0 and FileLockerMainActivity.
			if(activityFromFlag==1){
				intent.setClass(getApplicationContext(), LoginActivity.class);
			}else{
				intent.setClass(getApplicationContext(), FileLockerMainActivity.class);
			}
			// This activity is not finished here, so it stays on the back stack under the started
			// screen.
			startActivity(intent);
			break;
		case R.id.title_home:Intent intent1=new Intent();
		if(activityFromFlag==1){
			intent1.setClass(getApplicationContext(), LoginActivity.class);
		}else{
			intent1.setClass(getApplicationContext(), FileLockerMainActivity.class);
		}
		startActivity(intent1);
		break;
		}
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_main);
		titleBack = (ImageView) findViewById(R.id.title_back);
		titleHome = (ImageView) findViewById(R.id.title_home);
		titleBack.setOnClickListener(this);
		titleHome.setOnClickListener(this);
		this.spf = PreferenceManager.getDefaultSharedPreferences(this);
		// Ads show by default, because the preference is read as false when it was never stored.
		boolean removeAd = this.spf.getBoolean("remove_ad", false);
		if (!removeAd) {

			// 广告
			WanghaoJUHEView juheView1 = (WanghaoJUHEView) findViewById(R.id.ad_layout_cc);
			// findViewById gives null when the layout has no view with this id, so the ad calls
			// are skipped rather than failing.
			if (juheView1 != null) {
				juheView1.startBannerLoadAd();
				juheView1.startInterstitialAd(this, false);
			}
		}
		this.moreSoftList = (MyListView) findViewById(R.id.more_soft_list);
		this.moreUsList = (MyListView) findViewById(R.id.more_us_list);
		// Index order matters: 0 help, 1 update check, 2 feedback, matching the switch in the
		// listener below.
		this.moreSoftList.setAdapter(getAdapter(new String[] { "帮助文档",
				"软件更新", "意见反馈" }));
		// Index order matters: 0 more apps, 1 share, 2 about.
		this.moreUsList.setAdapter(getAdapter(new String[] { "更多应用", "分享软件",
				"关于我们" }));
		moreSoftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = null;
				switch (arg2) {
				case 0:
					// 帮助文档
					intent = new Intent(MoreMainActivity.this,
							HelpActivity.class);
					// The help screen receives activityFrom=1 as a marker of where it was opened
					// from.
					intent.putExtra("activityFrom", 1);
					break;
				case 1:// 软件更新
					Toast.makeText(MoreMainActivity.this, "正在检查更新，请稍等...",
							Toast.LENGTH_SHORT).show();
					// The check is requested before auto-popup is turned off and the listener is
					// set; both are static settings on MobclickAgent and stay in force for later
					// calls.
					MobclickAgent.update(MoreMainActivity.this);
					MobclickAgent.updateAutoPopup = false;
					MobclickAgent
							.setUpdateListener(new UmengUpdateListener() {

								@Override
								public void onUpdateReturned(int updateStatus) {
									// Codes 0 to 3 map to dialog, up to date, network error and
									// timeout; any other code is ignored silently.
									switch (updateStatus) {
									case 0: // has update
										MobclickAgent
												.showUpdateDialog(MoreMainActivity.this);
										break;
									case 1: // has no update
										Toast.makeText(MoreMainActivity.this,
												"该版本已经是最行版本了！",
												Toast.LENGTH_SHORT).show();
										break;
									case 2: // none wifi
										Toast.makeText(MoreMainActivity.this,
												"对不起，网络出问题了，请重试！",
												Toast.LENGTH_SHORT).show();
										break;
									case 3: // time out
										Toast.makeText(MoreMainActivity.this,
												"对不起，网络超时，请重试！",
												Toast.LENGTH_SHORT).show();
										break;
									}

								}
							});

					break;
				case 2:// 意见反馈
					UMFeedbackService
							.openUmengFeedbackSDK(MoreMainActivity.this);
					break;
				default:
					break;
				}
				// Only the help row leaves an intent here; the other rows open their own UI
				// directly.
				if (intent != null) {
					startActivity(intent);
				}

			}
		});

		moreUsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				Intent intent = null;
				switch (arg2) {
				case 0: // 更多应用
					WanghaoAdView.openOfferWall(MoreMainActivity.this, false);
					break;
				case 1: // 分享软件
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "给你推荐一款好用的软件");
					intent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.share_tips));
					// The send intent is wrapped in a chooser titled with this activity's title,
					// then cleared so the shared start call below does not launch it a second
					// time.
					startActivity(Intent.createChooser(intent, getTitle()));
					intent = null;
					break;
				case 2: // 关于我们
					intent = new Intent(MoreMainActivity.this, AboutUsActivity.class);
					break;
				}
				if(intent!=null){
				MoreMainActivity.this.startActivity(intent);
				}

			}
		});
		

	}

@Override
protected void onResume() {
	super.onResume();
	// Reading the flag in onResume rather than onCreate refreshes it every time the screen returns
	// to the foreground; getIntent gives the intent that started this activity.
	Intent intent=getIntent();
	this.activityFromFlag=intent.getIntExtra("activityFrom", 0);
}


}
