/*
 * A LinearLayout that mediates between registered ad networks. For the current hour it picks a
 * time slot from the AppId config and draws a weighted Ration, then reflectively builds the
 * adapter class registered under that ration's name, either adding its view as a banner child or
 * asking it to show an interstitial. Adapters report back through onAdRequestSuccessed or
 * onAdRequestFailed: success prunes older banner children and schedules the next rotation after
 * AdManager.NEXT_AD_REQUEST_TIME, while failure retries at once. nextThread drives rotation and
 * monitorThread reloads when activity goes stale, and both run only while the window is visible.
 * removeAdCache separately empties download cache folders on external storage.
 */
package com.drameria.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.drameria.ad.adapter.AdBaseAdapter;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.model.entity.HTime;
import com.drameria.ad.model.entity.NextAdSuccessItem;
import com.drameria.ad.model.entity.Ration;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.Logger;
import com.drameria.ad.util.WanghaoNetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WanghaoJUHEView extends LinearLayout{
	/**
	 * Folder names, relative to the external storage root, whose direct entries removeAdCache
	 * deletes.
	 */
	public static final String[] Donwload_AD_Cache_Dir_Array = new String[]{"diandong","bddownload"};
	/**
	 * Loaded in init; it supplies bannerConfig and interstitialConfig and is handed to every
	 * adapter constructor.
	 */
	AppId appids;
	/**
	 * Milliseconds of the last ad success, visibility change or quiet monitor check; monitorThread
	 * measures staleness against it.
	 */
	private long lastAdShowTime=0;
	/**
	 * Default shared preferences, holding the install-wide InterstitialRequestTimes counter.
	 */
	private SharedPreferences spf;
	static {
		// Keys are the names a Ration carries; values are adapter class names resolved by
		// reflection when that ration is drawn.
		AdBaseAdapter.addAd("b_baidu","com.drameria.ad.adapter." +"defaults.BaiduBannerAdapter");
		AdBaseAdapter.addAd("f_baidu","com.drameria.ad.adapter." +"defaults.BaiduInterstitialAdapter");
		AdBaseAdapter.addAd("b_wanghao","com.drameria.ad.adapter." +"defaults.WanghaoBannerAdapter");
		AdBaseAdapter.addAd("f_wanghao","com.drameria.ad.adapter." +"defaults.WanghaoInterstitialAdapter");
	}
	public WanghaoJUHEView(Context context) {
		super(context);
		init(context);
	}
	public WanghaoJUHEView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that built the view, so the child
	 * pruning below runs on that thread even if the success callback arrives elsewhere.
	 */
	private Handler nextAdReturnedHanlder=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				NextAdSuccessItem nasi=(NextAdSuccessItem)msg.obj;
				// With at most one child there is nothing older to drop. Otherwise every child
				// whose tag differs from the successful request's time is removed, and children
				// are gathered first because removing while indexing would shift positions.
				if(getChildCount()>1){
					List<View> lsit=new ArrayList<View>();
					for(int i=0;i<getChildCount();i++){
						View v=getChildAt(i);
						if(!v.getTag().equals(nasi.getRequestTime())){
							lsit.add(v);
						}
					}
					for (View view : lsit) {
						removeView(view);
					}
				}
				lastAdShowTime=System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * 获得广告的具体类型
	 * @param r
	 * @return
	 */
	private View getAdViewByName(Ration r) {
		System.out.println("Ration  AD..."+r.name);
		View ad = null;
		// Returns null when no adapter is registered under the ration name, when the class cannot
		// be loaded, or when construction or getAdView throws.
		String nameClass = AdBaseAdapter.getAd(r.name);
		if(nameClass==null){
			Logger.d("Couldn't find a Adapter for this ad type: "+r.name+".Please set the adapter.");
			return ad;
		}
		//得到类名，并反射创建对象。
		Class adMaker;
		try {
			adMaker = Class.forName(nameClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Logger.d("Couldn't find " +nameClass+ "class. Make sure the project includes the adapter library for " +nameClass+ " from the extras folder");
			return null;
		}
		try {
			// Adapters must declare a public constructor taking this view, the AppId and the
			// ration name, in that order.
			ad=((AdBaseAdapter) adMaker.getConstructor(WanghaoJUHEView.class,AppId.class,String.class).newInstance(this,appids,r.name)).getAdView();
			return ad;
		} catch (Exception e1) {
			e1.printStackTrace();
			Logger.d("constructor " +nameClass+ "class. but failed,Please check  constructor parameters");
		}
		return ad;
	}
	/**
	 * 删除广告的缓存
	 */
	public static void removeAdCache(){

		try {
		// Deletion runs on a new thread so file work stays off the caller. Only entries directly
		// inside each folder are targeted, and a failure on one folder does not stop the others.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )	{
		final String SDPATH = Environment.getExternalStorageDirectory() + "/";
		new Thread(){
			@Override
			public void run() {
				for(String dname:Donwload_AD_Cache_Dir_Array){
					try {
						File file = new File(SDPATH+dname);
						if(file.exists()&&file.isDirectory()){
							File[] files=file.listFiles();
							if(files!=null&&files.length>0){
								for(File f:files){
									f.delete();
								}
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}.start();
		
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * 计算广告的权重、选择加载广告
	 * @param list
	 * @return
	 */
	public Ration getRation(List<Ration> list){
		try {
			// Weighted pick: draw i in 1..100 and return the first ration whose running weight
			// total reaches i. With weights 30, 50, 20 and i = 45, the totals are 30 then 80, so
			// the second ration wins. If the weights sum below 100, draws above the sum return
			// null, which is why callers retry.
			if(list==null||list.size()==0)return null;
			Random r=new Random();
			int i=r.nextInt(100)+1;//1-100随机数
			int count=0;
			for (Ration rat : list) {
				count+=rat.weight;
				if(count>=i){
					return rat;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 初始化
	 */
	void init(Context context){
		appids=new AppId(context);
		spf=PreferenceManager.getDefaultSharedPreferences(context);
		appids.updateLatestData();
	}
	/**
	 * 广告请求失败的回调
	 */
	public void onAdRequestFailed(){
		// Retries immediately with a fresh weighted draw; nextThread clears any duplicate posts of
		// itself before loading.
		nextHandler.post(nextThread);
	}
	/**
	 * 广告请求成功的回调
	 */
	public void onAdRequestSuccessed(String time,String name){
		// Pruning is sent through the handler rather than run inline, so it happens on the
		// handler's thread.
		Message msg=nextAdReturnedHanlder.obtainMessage(0);
		NextAdSuccessItem nasi=new NextAdSuccessItem(time, name);
		msg.obj=nasi;
		nextAdReturnedHanlder.sendMessage(msg);
		//指定秒后，开始下个广告的请求。
		nextHandler.postDelayed(nextThread, AdManager.NEXT_AD_REQUEST_TIME);
	}


	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		try {
			System.out.println("onWindowVisibilityChanged==="+visibility);
			// Any visibility change counts as recent activity, so the monitor does not reload
			// right after the view reappears.
			lastAdShowTime=System.currentTimeMillis();
			switch (visibility) {
			case View.VISIBLE:
				if(visibility==View.VISIBLE){
					if(nextHandler!=null&&nextThread!=null){
						// Becoming visible starts a rotation at once plus the monitor loop; hiding
						// cancels both so no requests run off screen.
						nextHandler.post(nextThread);
					}
					monitorHandler.post(monitorThread);//广告监控线程
				}
				break;
			case GONE:
			case View.INVISIBLE:
				nextHandler.removeCallbacks(nextThread);
				monitorHandler.removeCallbacks(monitorThread);
			break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * 旋转横幅广告
     * @param rationsList
     */
    void roateBannerAD(List<Ration> rationsList){
		try {
			Ration r = null;
			int count=0;
			// getRation can return null when weights sum below 100, so it is called up to ten
			// times in total before giving up.
			do {
				r = getRation(rationsList);
			} while (r == null && ++count < 10);
			if (r == null)
				return;
			View ad = getAdViewByName(r);
			if (ad != null) {
				// The new view is appended beside the current banner, and the older one stays
				// until a success for the new request prunes it.
				addView(ad,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				System.out.println("AdView added......");
			} else {
				System.out.println("AdView is null......");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 旋转插屏广告
	 * @param activity
	 * @param rationsList
	 */
	void roateInterstitialAD(Activity activity,List<Ration> rationsList){
		try {
			int count=0;
			Ration r = null;
			// Only two draws here: the loop stops once the counter reaches 2.
			do {
				r = getRation(rationsList);
			} while (r == null && ++count < 2);
			if (r == null) return;
			System.out.println("Ration  AD..."+r.name)	;
			String nameClass = AdBaseAdapter.getAd(r.name);
			if(nameClass==null){
				Logger.d("Couldn't find a Adapter for this ad type: "+r.name+".Please set the adapter.");
				return ;
			}
			//得到类名，并反射创建对象。
			Class adMaker = null;
			try {
				adMaker = Class.forName(nameClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Logger.d("Couldn't find " +nameClass+ "class. Make sure the project includes the adapter library for " +nameClass+ " from the extras folder");
				return ;
			}
			// The adapter is created per request and shows the interstitial on the given activity;
			// nothing is added to this layout.
			try {
				((AdBaseAdapter) adMaker.getConstructor(WanghaoJUHEView.class,AppId.class,String.class).newInstance(this,appids,r.name)).initAndShowInterstitialAd(activity);
			} catch (Exception e1) {
				e1.printStackTrace();
				Logger.d("constructor " +nameClass+ "class. but failed,Please check  constructor parameters");
				return ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 开始加载横幅广告
	 */
	public void startBannerLoadAd() {
		 try {
				// Without a connection nothing is requested and nothing is rescheduled, so
				// rotation resumes only from the monitor or a visibility change.
				if (!WanghaoNetworkUtil.isConnected(getContext())) {
					System.out.println("没有网络，没有广告.....................");
					return;
				}
				Map<HTime, List<Ration>> bannerConfig = appids.bannerConfig;
				if (bannerConfig == null || bannerConfig.size() <= 0) {
					return;
				}
				//广告时间配置，内容选择
				int tag = 0;//判断是否正确
				// The first slot covering the current hour with a non-empty ration list wins and
				// returns. tag is overwritten on every pass, so after the loop it reflects only
				// the last slot examined.
				for (HTime time : bannerConfig.keySet()) {
					int minH = time.getStartHour();
					int maxH = time.getEndHour();
					
					//广告配置时间段满额缺额的处理 0-3 或 22-0
					Calendar cal=Calendar.getInstance();
					int currentHour=cal.get(Calendar.HOUR_OF_DAY);
					// A start hour above the end hour means the slot wraps past midnight. For 22-3
					// up to hour 3, the start becomes -2; after it, the end becomes 27. Calendar
					// carries those out-of-range hours into the previous or next day.
					if(minH>maxH){
						if(currentHour<=maxH)
							minH=minH-24;
						else
							maxH=maxH+24;
					}
					// Every slot is widened by one hour on each side, because after() and
					// before() are strict and the current minutes are kept. For 9-17, the
					// bounds become 8:mm and 18:mm, so hours 9 through 17 match; for 22-3,
					// hours 22 through 3.
					minH--;
					maxH++;
					
					final Calendar startTime = Calendar.getInstance();
					final Calendar endTime = Calendar.getInstance();
					startTime.set(Calendar.HOUR_OF_DAY, minH);
					endTime.set(Calendar.HOUR_OF_DAY, maxH);
					if(cal.after(startTime)&&cal.before(endTime)){//时间判断
						tag = 1;
						List<Ration> rationsList = bannerConfig.get(time);
						if (rationsList != null && rationsList.size() > 0) {
							roateBannerAD(rationsList);
							return ;
						} else {
							System.out.println("rationsList is null......");
						}
					} else {
						tag = 0;
					}
				}
				if(tag==0){//时间不在指定范围内。
					System.out.println("时间不正确............");
					// Fallback when the last examined slot does not cover now: use the ration list
					// that comes last in the map's values() order.
					roateBannerAD(new ArrayList<List<Ration>>(bannerConfig.values()).get(bannerConfig.size()-1));//取最后一条配置内容。
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	public void startInterstitialAd(Activity activity,boolean isForce){
		 try {
				if (!WanghaoNetworkUtil.isConnected(getContext())) {
					System.out.println("没有网络，没有广告.....................");
					return;
				}
				// The counter is persisted before the checks, so every call counts, including ones
				// that return early.
				int i=spf.getInt("InterstitialRequestTimes", 0);
				spf.edit().putInt("InterstitialRequestTimes",++i).commit();
				// && binds tighter than ||, so the first three calls per install always return,
				// even when forced. After that, an unforced call proceeds only when a draw in
				// 0..99 is at most AdManager.FLOAT_AD_SHOW_RANDOM.
				if ((int) (Math.random() * 100)  > AdManager.FLOAT_AD_SHOW_RANDOM&&!isForce||spf.getInt("InterstitialRequestTimes", 0)<4)//指定比重和单次安装请求次数,算法概率
					return;
				
				// An activity embedded as a child hands the ad to its parent.
				if(activity.getParent()!=null)
					activity=activity.getParent();
				
				final Map<HTime, List<Ration>> interstitialConfig = appids.interstitialConfig;
				if (interstitialConfig == null || interstitialConfig.size() <= 0) {
					return;
				}
				int tag = 0;//判断是否正确
				for (HTime time : interstitialConfig.keySet()) {
					int minH = time.getStartHour();
					int maxH = time.getEndHour();
					
					//广告配置时间段满额缺额的处理 0-3 或 22-0
					Calendar cal=Calendar.getInstance();
					int currentHour=cal.get(Calendar.HOUR_OF_DAY);
					
					// Same midnight wrap and one-hour widening as in startBannerLoadAd.
					if(minH>maxH){
						if(currentHour<=maxH)
							minH=minH-24;
						else
							maxH=maxH+24;
					}
					minH--;
					maxH++;
					
					final Calendar startTime = Calendar.getInstance();
					final Calendar endTime = Calendar.getInstance();
					startTime.set(Calendar.HOUR_OF_DAY, minH);
					endTime.set(Calendar.HOUR_OF_DAY, maxH);
					if(cal.after(startTime)&&cal.before(endTime)){//时间判断
						tag = 1;
						List<Ration> rationsList = interstitialConfig.get(time);
						if (rationsList != null && rationsList.size() > 0) {
							roateInterstitialAD(activity,rationsList);
							return ;
						} else {
							System.out.println("rationsList is null......");
						}
					} else {
						tag = 0;
					}
				}
				if(tag==0){//时间不在指定范围内。
					System.out.println("时间不正确............");
					// Same fallback as for banners, using the last list in values() order.
					roateInterstitialAD(activity,new ArrayList<List<Ration>>(interstitialConfig.values()).get(interstitialConfig.size()-1));//取最后一条配置内容。
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	private Handler nextHandler=new Handler();
	/**
	 * Rotation step posted by the visibility, failure and success callbacks. Removing its own
	 * pending copies first keeps several queued posts from firing separate loads.
	 */
	private Runnable nextThread=new Runnable() {
		public void run() {
			try {
				System.out.println("Next ad start request...........");
				nextHandler.removeCallbacks(this);
				startBannerLoadAd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//守护进程，防止广告请求失败卡死
	private Handler monitorHandler=new Handler();
	/**
	 * Reschedules itself every AdManager.MONITOR_SPAN_TIME while visible, in both branches.
	 */
	private Runnable monitorThread=new Runnable() {
		public void run() {
			try {
				System.out.println("守护进程...............");
				monitorHandler.removeCallbacks(this);
				//如果当前时间减去上次广告显示时间还大于一个守护时间，就需要重新加载广告。
				if(System.currentTimeMillis()-lastAdShowTime>AdManager.MONITOR_SPAN_TIME){
					nextHandler.removeCallbacks(nextThread);
					startBannerLoadAd();
					monitorHandler.postDelayed(monitorThread, AdManager.MONITOR_SPAN_TIME);
				}else{
					lastAdShowTime=System.currentTimeMillis();
					monitorHandler.postDelayed(monitorThread, AdManager.MONITOR_SPAN_TIME);//在规定的时间后，再次执行守护进程检查。
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
}
