/*
 * Shows a list of advertised apps, each row with an icon, texts and one button that sends
 * download, cancel, install or launch requests to WanghaoAdDownloadService. onCreate reads the
 * isJifenWall extra and calls setMoreListAdapter. That method parses the cached list file on a
 * background thread and shows it. It then requests fresh data when the file is older than
 * AdManager.AD_LIST_EXPIRED, or when there is no file. onResume asks the service to refresh and
 * registers a receiver that copies each task's progress and status into the shared dataList, then
 * notifies the adapter. The adapter, the receiver and the click listeners all read that one
 * dataList field.
 */
package com.drameria.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.ResourcesUtil;
import com.drameria.ad.util.file.FileUtils;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * 推荐应用列表
 * isJifenWall：true--显示积分墙的应用列表，false--显示推荐应用列表
 */
public class WanghaoAdAppListActivity extends Activity implements View.OnClickListener {
	/**
	 * Intent extra key read in onCreate; it defaults to false when the extra is absent.
	 */
	public static final String TAG_JIFENWALL = "isJifenWall";
	public static final String TAG_ACCESSED_JIFEN = "accessed_jifen";
	/**
	 * Static, so the value written by the most recently created instance is what every getView
	 * call reads when deciding whether to show the jifen text.
	 */
	public static boolean isJifenWall = false;
	
	/**
	 * Stays null until a parse succeeds. It is replaced on the UI thread when a fresh list
	 * arrives, and read by the adapter, the receiver thread and the button listeners.
	 */
	private List<AdAppEntity> dataList = null;
	WanghaoAdView adManager = null;
	protected MarketIndexListAdapterTest appAdapter = null;
	/**
	 * Keyed by icon URL. Soft references let the system reclaim drawables under memory pressure,
	 * so finding a key is not enough; get() must also be non-null.
	 */
	HashMap<String,SoftReference<Drawable>> imageCache;
	private LinearLayout progressBar;
	private ListView mListView;
    
    /**
     * 
     * @param byteNum
     *            long类型的字节大小
     * @return 合适自己查看的字节大小（自动匹配KB，M）
     */
    public static String FormetFileSize(long byteNum) {
        // The pattern "#.0" always prints one decimal and drops a leading zero. So 512 bytes gives
        // "512.0B" and 0 bytes gives ".0B".
        DecimalFormat format=new DecimalFormat("#.0");
        
        if(byteNum<1024) {
            return format.format((double) byteNum)+'B';
        }
        // Example: 1536 bytes is 1536/1024.0 = 1.5, printed as "1.5K".
        if(byteNum<1024*1024) {
            double kbNum = byteNum/1024.0;
            return format.format(kbNum)+'K';
        }
        // 1024*1024*1024 is 1073741824, which still fits in an int before the comparison with the
        // long. Example: 5242880 bytes gives "5.0M".
        if(byteNum<1024*1024*1024) {
            double mbNum = byteNum/(1024.0*1024);
            return format.format(mbNum)+'M';
        }
        
        // There is no larger unit, so bigger sizes stay in G. For example, 2*1024^4 bytes gives
        // "2048.0G".
        double gbNum = byteNum/(1024.0*1024*1024);
        return format.format(gbNum)+'G';
    }
	
	@Override
	public void onClick(View v) {
		// View ids are looked up by name through ResourcesUtil rather than generated constants.
		// The back view registered in onCreate is the only view this listener is attached to.
		if(v.getId()== ResourcesUtil.getViewId(this, "return_back")){
			finish();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires requestWindowFeature before setContentView; calling it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtil.getLayoutId(this, "app_list"));
		isJifenWall = getIntent().getBooleanExtra(TAG_JIFENWALL, false);
		// The list mode is passed on before the WanghaoAdView is built. setMoreListAdapter uses
		// that object for the installed-package list, the cached list file and the weighting.
		WanghaoAdView.setAdListType(this, isJifenWall);
		adManager = new WanghaoAdView(this,null,2);
		imageCache = new HashMap<String, SoftReference<Drawable>>();
        findViewById(ResourcesUtil.getViewId(this, "return_back")).setOnClickListener(this);
        progressBar = (LinearLayout)findViewById(ResourcesUtil.getViewId(this,"progressBar"));
        mListView = (ListView)findViewById(ResourcesUtil.getViewId(this,"more_app_list"));
        // The views must already be found, because the loader thread's UI callbacks touch
        // progressBar and mListView.
        setMoreListAdapter();
        MobclickAgent.onError(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Each onResume registers a new receiver, and this unregisters it, so registrations stay
		// paired.
		if(mReceiver!=null) {
			unregisterReceiver(mReceiver);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// startService only queues the request; the service handles it on the main thread after
		// this method returns, so the receiver registered below is already in place.
		Intent bindIntent = new Intent();
		bindIntent.setClass(WanghaoAdAppListActivity.this,WanghaoAdDownloadService.class);
		bindIntent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_REFRESH);
		startService(bindIntent);
		
		mReceiver = new BroadcastReceiver(){
			@Override
            public void onReceive(Context context, Intent intent) {
				// The "task" extra carries a map keyed by app name. Broadcasts without it, or
				// arriving before the list is loaded, are only logged.
				final WanghaoAdMyMapEntity myMAP = (WanghaoAdMyMapEntity) intent.getSerializableExtra("task");
				if(myMAP!=null  && myMAP.map!=null && dataList!=null) {
					new Thread() {
						@Override
						public void run() {
							// An entry found in the map copies that task's progress and status. An
							// entry missing from the map is reset to progress 0 and DEFAULT,
							// unless it is already SUCCESS. So a finished download keeps its
							// install button after the service drops the task.
							for(int i=0; i<dataList.size(); i++) {
								AdAppEntity data = dataList.get(i);
								if(myMAP.map.containsKey(data.getName())) {
									if(myMAP.map.get(data.getName()).getName().equals(data.getName())) {
										dataList.get(i).setDownloadProgress(myMAP.map.get(data.getName()).getDownloadProgress());
										dataList.get(i).setDownloadStatus(myMAP.map.get(data.getName()).getDownloadStatus());
									}
								}else {
									if(dataList.get(i).getDownloadStatus()!=WanghaoAdDownloadService.DOWNLOADSTATUS_SUCCESS) {
										dataList.get(i).setDownloadProgress(0);
										dataList.get(i).setDownloadStatus(WanghaoAdDownloadService.DOWNLOADSTATUS_DEFAULT);
									}
								}
								// A refresh is posted once per entry, so a 20-entry list posts 20
								// notifyDataSetChanged calls for one broadcast.
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if(appAdapter!=null) {// 列表可能已读入而适配器尚未建立
											appAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}
					}.start();
				} else {
					System.out.println("下载管理：map===null");
				}
            }
        };
	    // The filter matches only the download service's action, so other broadcasts never reach
	    // the receiver.
	    IntentFilter intentFilter = new IntentFilter(WanghaoAdDownloadService.DSERVICE_AD_DOWNLOAD_INTENT_ACTION);
	    // From Android 13 a dynamically registered receiver must declare whether it is exported;
	    // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Below 13 the sender must hold
	    // the app's own signature permission, declared in the manifest.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	    	registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
	    }
	    
	    // Set again on every resume; the new listener replaces the old one. A row tap, as opposed
	    // to the button, always goes to onWanghaoAdClick with the entity.
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The bounds check covers a tap on a position that a freshly swapped, shorter list
				// no longer has.
				if(dataList!=null && dataList.size()>position) {
					AdAppEntity data = dataList.get(position);
					WanghaoAdView.onWanghaoAdClick(WanghaoAdAppListActivity.this, data, null, false);
				}
			}
		});
	}
	
	/**
	 * Runs once from onCreate. It may set dataList and the adapter up to two times: first from the
	 * cache, then from fresh data.
	 */
	void setMoreListAdapter() {
		// The spinner stays visible until a list is set or the final check below finds no data.
		progressBar.setVisibility(View.VISIBLE);
		new Thread(){
			@Override
			public void run(){
				try {
					// The installed packages are read once and used to weight both the cached list
					// and the fresh list.
					List<String> pkgList = adManager.getInstalledApplications();
					File adListFile = adManager.getAdListFile();
					String adData = "";
					if(adListFile!=null && adListFile.exists()) {
						try {
							adData = FileUtils.readFileToString(adListFile, "utf-8");
							//1.有显示旧数据源
							dataList = AdDataManager.parse(WanghaoAdAppListActivity.this, adData,true);
							adManager.countTotalWeight(pkgList, dataList);
							// If the cached text failed to parse, dataList is null, so no adapter
							// is built from the cache.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(dataList!=null) {
										appAdapter = new MarketIndexListAdapterTest(WanghaoAdAppListActivity.this,mListView,dataList);
										mListView.setAdapter(appAdapter);
										progressBar.setVisibility(View.GONE);
									}
								}
							});
							
							//2.有缓存数据，并且是1个小时之内的，不再请求新数据列表
							if((System.currentTimeMillis() - adListFile.lastModified())<=AdManager.AD_LIST_EXPIRED){
								// Returning here skips the fresh parse and also the final failure
								// check at the end of run.
								return;
							} 
							
							//3.有缓存数据，但超过了一个小时，请求新数据
							adData = AdDataManager.requestAndCacheAdData(WanghaoAdAppListActivity.this).toString();
						} catch (Exception e) {
							// If only the network request failed, adData still holds the cached
							// text. The parse below then rebuilds the list from the cache.
							e.printStackTrace();
						}
					} else {
						// With no cache file, the first data shown comes straight from the
						// request.
						adData = AdDataManager.requestAndCacheAdData(WanghaoAdAppListActivity.this).toString();
					}
					
					// A null or empty parse leaves whatever list is already shown.
					final List<AdAppEntity> tempDataList = AdDataManager.parse(WanghaoAdAppListActivity.this, adData,true);
					if(tempDataList!=null && tempDataList.size()>0) {
						adManager.countTotalWeight(pkgList, tempDataList);
						
						// dataList and the adapter are swapped together on the UI thread, so
						// getView never sees one without the other.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dataList = tempDataList;
								appAdapter = new MarketIndexListAdapterTest(WanghaoAdAppListActivity.this,mListView,dataList);
								mListView.setAdapter(appAdapter);
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after every path except the early return above, including after caught
				// exceptions.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 无缓存且请求失败或无数据：结束加载并提示
						if(dataList==null) {
							progressBar.setVisibility(View.GONE);
							Toast.makeText(WanghaoAdAppListActivity.this, "对不起，获取信息失败，请重试！", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * A fresh receiver is assigned on each onResume.
	 */
	protected BroadcastReceiver mReceiver;
	/**
	 * Created for each row bind, holding that row's entity, holder and position. The button label
	 * read in onClick decides which service operation is sent.
	 */
	protected class DownloadOnClickListener implements View.OnClickListener{

		private AdAppEntity data = null;
		private Activity mContext = null;
		ListViewHolder finalviewHolder = null;
		private int index;
		
		public DownloadOnClickListener(AdAppEntity data, Activity context,
				ListViewHolder viewHolder, int position) {
			
			this.data = data;
			mContext = context;
			finalviewHolder = viewHolder;
			index = position;
		}
		
		@Override
		public void onClick(View v) {
			
			// The button's text is the state machine: "下载" and "暂停中" start a download (op_type 0),
			// "取消" cancels (1), "安装" installs (4) and "启动" launches (5). These strings must match
			// the texts set in getView.
			if(finalviewHolder.btn_download.getText().toString().trim().equals("下载")
					|| finalviewHolder.btn_download.getText().toString().trim().equals("暂停中")){
				// The row switches to the waiting look at once. The entry is marked WAITING so
				// that the notifyDataSetChanged below rebinds it the same way instead of reverting
				// it.
				finalviewHolder.btn_download.setText("等待..");
				finalviewHolder.btn_download.setEnabled(false);
				finalviewHolder.download_progress.setVisibility(View.GONE);
				finalviewHolder.btn_download.setTextColor(Color.BLACK);
				dataList.get(index).setDownloadStatus(WanghaoAdDownloadService.DOWNLOADSTATUS_WAITING);
				finalviewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
				appAdapter.notifyDataSetChanged();

				// Without an APK URL, the click falls back to the same handler as a row tap.
				if(data.getApkUrl()!=null&&!data.getApkUrl().equals("")){
					Intent bindIntent = new Intent();
					bindIntent.setClass(mContext,WanghaoAdDownloadService.class);
					bindIntent.putExtra("data", data);
					bindIntent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_ADD);
					mContext.startService(bindIntent);	
				}else{
					WanghaoAdView.onWanghaoAdClick(mContext,data, null, false);
				}
			}else if(finalviewHolder.btn_download.getText().equals("取消")){
				Intent bindIntent = new Intent();
				bindIntent.setClass(mContext,WanghaoAdDownloadService.class);
				bindIntent.putExtra("data", data);
				bindIntent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_DEL);
				mContext.startService(bindIntent);
			}else if(finalviewHolder.btn_download.getText().toString().trim().equals("安装")){
				Intent bindIntent = new Intent();
				bindIntent.setClass(mContext,WanghaoAdDownloadService.class);
				bindIntent.putExtra("data", data);
				bindIntent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_INSTALL);
				mContext.startService(bindIntent);
			}else if(finalviewHolder.btn_download.getText().toString().trim().equals("启动")){
				Intent bindIntent = new Intent();
				bindIntent.setClass(mContext,WanghaoAdDownloadService.class);
				bindIntent.putExtra("data", data);
				bindIntent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_OPEN_ALL);
				mContext.startService(bindIntent);
			}
		}
	}
	
	/**
	 * Ignores its data argument and reads the activity's dataList field directly. Replacing that
	 * field therefore changes what the adapter reports.
	 */
	protected class MarketIndexListAdapterTest extends BaseAdapter{

		private LayoutInflater mInflater;
		private Activity mContext;
		private ListView listView = null;
		
		public MarketIndexListAdapterTest(Activity context,ListView listView,List<AdAppEntity> data) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			this.listView = listView;
		}
		
		@Override
		public int getCount() {
			// Never reached with null data, because the adapter is only built after dataList is
			// non-null.
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across list swaps.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused. The holder stored in the tag saves repeated
			// findViewById calls.
			ListViewHolder viewHolder= null;
			if(convertView==null){
				convertView = mInflater.inflate(ResourcesUtil.getLayoutId(mContext, "app_list_item"), null);
				viewHolder = new ListViewHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "icon"));
				viewHolder.title = (TextView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "title"));
				viewHolder.jifen = (TextView) convertView.findViewById(ResourcesUtil.getViewId(mContext, "jifen"));
				viewHolder.jianjie = (TextView)convertView.findViewById(ResourcesUtil.getViewId(mContext,"jianjie"));
				viewHolder.game_size = (TextView)convertView.findViewById(ResourcesUtil.getViewId(mContext,"game_size"));
				viewHolder.btn_download = (Button) convertView.findViewById(ResourcesUtil.getViewId(mContext, "btn_download"));
				viewHolder.download_progress = (ProgressBar) convertView.findViewById(ResourcesUtil.getViewId(mContext, "download_progress"));
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ListViewHolder)convertView.getTag();
			}
			// Rows outside the current list size are returned unbound.
			final int datacount = dataList.size();
			if (position >= 0 && position < datacount) {
				if(isJifenWall) {
					viewHolder.jifen.setVisibility(View.VISIBLE);
				} else {
					viewHolder.jifen.setVisibility(View.GONE);
				}
				AdAppEntity data = dataList.get(position);
				// The ImageView is tagged with its URL so the handler can find the current view by
				// tag. If the row was recycled for another URL, the lookup fails and the image is
				// neither shown nor cached.
				viewHolder.icon.setTag(data.getIconUrl());
				// Only URLs with no cache entry, or one the system has reclaimed, start a download;
				// the placeholder icon is shown until the handler sets the real image.
				if(!imageCache.containsKey(data.getIconUrl()) || imageCache.get(data.getIconUrl()).get()==null) {
					viewHolder.icon.setImageResource(ResourcesUtil.getDrawableId(mContext,"default_icon"));
	            	// A Handler built with no arguments on the UI thread delivers to the UI
	            	// thread, so the ImageView can be updated here.
	            	Handler myImageHandler = new Handler() {
	                    @Override
	                    public void dispatchMessage(Message msg) {
							super.dispatchMessage(msg);
							Object[] obj = (Object[]) msg.obj;
							// The message payload is expected to be a two-element array: the URL
							// tag and the downloaded Drawable.
							if(obj != null && obj.length==2) {
								ImageView imageView = (ImageView)listView.findViewWithTag(obj[0]);
								if(obj[1]!=null && imageView!=null){
									imageView.setImageDrawable((Drawable)obj[1]);
									imageCache.put(obj[0].toString(), new SoftReference<Drawable>((Drawable)obj[1]));
								}
							}
	                    }
	                };
	                // Every uncached bind starts its own download thread. Scrolling back to a row
	                // whose icon has not arrived yet starts another one.
	                adManager.new AdImageDownloadThread(data.getIconUrl(),myImageHandler).start();
				} else {
					SoftReference<Drawable> imageRef = imageCache.get(data.getIconUrl());
					Drawable drawable = imageRef.get();
					viewHolder.icon.setImageDrawable(drawable);
				}
				// Failures while setting the texts are only logged, so the button state below is
				// still applied.
				try {
					viewHolder.title.setText(data.getName());
					viewHolder.jifen.setText(data.getJifen() + "积分");
					viewHolder.jianjie.setText(data.getJianjie());
					viewHolder.game_size.setText(data.getFileSize());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Maps the download status to a button label. These labels must match the strings
				// compared in DownloadOnClickListener.onClick.
				switch (data.getDownloadStatus()) {
				case WanghaoAdDownloadService.DOWNLOADSTATUS_DEFAULT:
					viewHolder.btn_download.setText("下载");
					viewHolder.btn_download.setEnabled(true);
					viewHolder.download_progress.setVisibility(View.GONE);
					viewHolder.btn_download.setTextColor(Color.BLACK);
					viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
					break;
				case WanghaoAdDownloadService.DOWNLOADSTATUS_ING: // 下载中...
					// During a download the text is cleared and the button disabled, with the
					// progress bar shown in its place.
					viewHolder.btn_download.setText("");
					viewHolder.btn_download.setEnabled(false);
					viewHolder.download_progress.setVisibility(View.VISIBLE);
					viewHolder.download_progress.setProgress(data.getDownloadProgress());
					viewHolder.btn_download.setTextColor(Color.BLACK);
					viewHolder.btn_download.setText("");
					viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
					break;
				case WanghaoAdDownloadService.DOWNLOADSTATUS_SUCCESS:
					viewHolder.btn_download.setEnabled(true);
					viewHolder.download_progress.setVisibility(View.GONE);
					viewHolder.btn_download.setText("安装");
					viewHolder.btn_download.setTextColor(Color.WHITE);
					viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "detail_download_btn_selector"));
					break;
				case WanghaoAdDownloadService.DOWNLOADSTATUS_FAILED:
					viewHolder.btn_download.setText("暂停中");
					viewHolder.btn_download.setEnabled(true);
					viewHolder.download_progress.setVisibility(View.GONE);
					viewHolder.btn_download.setTextColor(Color.BLACK);
					viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
					break;
				case WanghaoAdDownloadService.DOWNLOADSTATUS_WAITING:
					viewHolder.btn_download.setText("等待..");
					viewHolder.btn_download.setEnabled(false);
					viewHolder.download_progress.setVisibility(View.GONE);
					viewHolder.btn_download.setTextColor(Color.BLACK);
					viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
					break;
					
				case WanghaoAdDownloadService.DOWNLOADSTATUS_INSTALLED:
					viewHolder.btn_download.setText("启动");
					viewHolder.btn_download.setEnabled(true);
					viewHolder.download_progress.setVisibility(View.GONE);
					viewHolder.btn_download.setTextColor(Color.BLACK);
					viewHolder.btn_download.setBackgroundResource(ResourcesUtil.getDrawableId(mContext, "download_btn_selector"));
					break;
				default:
					// An unknown status leaves the recycled row showing whatever the previous bind
					// set.
					System.out.println("有其他非法状态==》"+data.getDownloadStatus());
					break;
				}
				// A new listener is attached on each bind, so the button always acts on the entity
				// currently shown in the row.
				viewHolder.btn_download.setOnClickListener(new DownloadOnClickListener(data, mContext, viewHolder, position));
			}
			return convertView;	
		}
	}
	
	protected class ListViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView game_size;
		public TextView jianjie;
		public Button btn_download;
		public ProgressBar download_progress;
		public LinearLayout wenzhang_list_item_layout;
		public TextView jifen;
	}
	
}
