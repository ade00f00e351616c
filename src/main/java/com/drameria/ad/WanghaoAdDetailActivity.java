/*
 * Shows an ad app's detail page in a WebView and lets the user browse it, share the app, and
 * download, launch or delete it. onCreate binds each button to onClick through ResourcesUtil
 * lookups by name, reads the AdAppEntity passed as the "data" extra and loads its detail URL; the
 * "showBottomToolBar" extra picks whether the browser toolbar or the download toolbar is shown.
 * onClick sends add, install or delete requests, carrying the entity, to WanghaoAdDownloadService.
 * onResume asks the service to refresh and registers a receiver whose progress broadcasts switch
 * between the progress and download toolbars. That receiver is unregistered in onPause, so the two
 * calls must stay paired.
 */
package com.drameria.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.ResourcesUtil;

/**
 * 应用详情
 */
public class WanghaoAdDetailActivity extends Activity implements
		View.OnClickListener{
	private ImageButton downloadBtn;
	private ProgressBar downloadProcess;
	private LinearLayout processToolbar;
	private LinearLayout downloadToolbar;
	private ImageButton favoriteBtn;
	private LinearLayout progressBar;
	private AdAppEntity currentShowData;
	/**
	 * Recreated on every onResume and unregistered in onPause, so only one instance is registered
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver mReceiver;
	private WebView web = null;
	/**
	 * Set from the "fromAppList" extra; it decides whether the top comments button just finishes
	 * or opens WanghaoAdAppListActivity first.
	 */
	boolean fromAppList=false;
	/**
	 * A value of 0 shows the download toolbar and hides the browser toolbar; any other value,
	 * including the default 1, does the reverse.
	 */
	int showBottomToolBar = 1;
	/**
	 * Starts as the entity's detail URL and is updated by link clicks and by the back and forward
	 * buttons; refresh and open-outside act on it.
	 */
	protected String currentPageUrl;
	protected long lastUpdate;
	ImageButton browserPreviewPageBtn = null;
	ImageButton browserNextPageBtn = null;
	/**
	 * 将当前webView上的页面转化为图片bitmap
	 */
    private Bitmap captureWebView(WebView wv){          
        // Draws the WebView's whole content picture, not only the visible area, into a new ARGB
        // bitmap of the picture's size; at 4 bytes per pixel, a 1080 by 5000 page needs 21,600,000
        // bytes.
        Picture snapShot = wv.capturePicture();
        Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.ARGB_8888);           
        Canvas canvas = new Canvas(bmp);        
        snapShot.draw(canvas);
        return bmp;
     }
	private void showData(String url) {
		web.loadUrl(url);
	}

	/**
	 * webSetting
	 */
	private void websSetting() {
		// Configures scrollbars, zoom, JavaScript and plugins, then installs the client and the
		// download listener; onCreate calls this before the first load so that page already gets
		// the overlay and image handling.
		web.setHorizontalScrollBarEnabled(false);// 设置webView滚动条不可见
		web.setHorizontalScrollbarOverlay(false);
		web.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		web.setVerticalScrollBarEnabled(true);
		web.setVerticalScrollbarOverlay(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(false);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setPluginsEnabled(true);
		web.setBackgroundColor(Color.TRANSPARENT);
		// The client shows the loading overlay while a page loads and hides it when the page
		// finishes or fails; network images are blocked from the start of each load.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				// Images blocked in onPageStarted are let through only here, after the page has
				// finished.
				web.getSettings().setBlockNetworkImage(false);
				super.onPageFinished(view, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				web.getSettings().setBlockNetworkImage(true);
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Hides the overlay on error; the image blocking set in onPageStarted is left in
				// place.
				progressBar.setVisibility(View.GONE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView, and returning true tells the WebView
				// the host has handled it; currentPageUrl changes before the new page has loaded.
				view.loadUrl(url);
				// The history gains the new page only once the load commits; the page that held
				// the link is already in it and becomes the back entry.
				if(web.copyBackForwardList().getSize()>0){
					browserPreviewPageBtn.setEnabled(true);
				}
				// Forward is enabled only if the history already had forward entries before this
				// load.
				if(web.canGoForward()){
					browserNextPageBtn.setEnabled(true);
				}
				currentPageUrl = url;
				return true;
			}
		});
		// Downloads are not fetched in the WebView; the URL goes to whichever app handles
		// ACTION_VIEW for it.
		web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

    /**
     * Returns a blank bitmap of the container size at once. The posted task later lays the WebView
     * out at that size, loads baseUrl and draws the view into the bitmap on the first new picture,
     * then clears the listener so only that frame is drawn. Callers must wait before reading the
     * bitmap, and the client set here replaces the one from websSetting.
     */
    public Bitmap catchWebScreenshot(final WebView webView,final int containerWidth , final int containerHeight, final String baseUrl, String cssData) {
        final Bitmap screenshot = Bitmap.createBitmap(containerWidth, containerHeight , Bitmap.Config.ARGB_8888);
        webView.post(new Runnable() {
			@Override
			public void run() {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }
                });
                webView.setPictureListener(new WebView.PictureListener() {
                    @Override
                    public void onNewPicture(WebView view, Picture picture) {
                        view.draw(new Canvas(screenshot));
                        webView.setPictureListener(null);
                    }
                });
                webView.layout(0, 0, containerWidth, containerHeight);
                webView.loadUrl(baseUrl);
			}
		});
        return screenshot;
    }
	@Override
	public void onClick(View v) {

		// Branches are tested in order, each with its own ResourcesUtil lookup, until one matches;
		// any exception, such as one from a null entity, is printed and the click is dropped.
		try {
			if (v.getId() == ResourcesUtil
					.getViewId(WanghaoAdDetailActivity.this,
							"favorite")) {
				// The favorite button reloads the entity's detail page, not the page currently
				// shown.
				showData(currentShowData.getDetail_url());
			} else if (v.getId() == ResourcesUtil.getViewId(
					WanghaoAdDetailActivity.this,
					"back")) {
				finish();
			}  else if (v.getId() == ResourcesUtil
					.getViewId(WanghaoAdDetailActivity.this,
							"del")) {
				// Asks the service to delete this entity's download and switches back to the
				// download toolbar at once, without waiting for a broadcast.
				Intent intent = new Intent();
				intent.setClass(WanghaoAdDetailActivity.this,
						WanghaoAdDownloadService.class);
				intent.putExtra("data", currentShowData);
				intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_DEL);
				startService(intent);
				processToolbar.setVisibility(View.GONE);
				downloadToolbar.setVisibility(View.VISIBLE);
			} else if (v.getId() == ResourcesUtil
					.getViewId(WanghaoAdDetailActivity.this,
							"share")) {
				try {
					// Sends plain text with the app name as subject and the name, summary and
					// detail URL as body, shown through a chooser; failures here are caught on
					// their own and only printed.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT,
							currentShowData.getName());
					intent.putExtra(
							Intent.EXTRA_TEXT,
							"《" + currentShowData.getName() + "》,"
									+ currentShowData.getJianjie() + ",详情点击："
									+ currentShowData.getDetail_url() + "，更多精彩内容尽在http://www.sample-portal.example");
					startActivity(Intent.createChooser(intent, "分享《" + currentShowData.getName()
							+ "》"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (v.getId() == ResourcesUtil.getViewId(
					WanghaoAdDetailActivity.this,
					"download_btn")) {
				// A finished download is sent to the service as an install request; any other
				// status, including one still in progress, sends an add request.
				if (currentShowData.getDownloadStatus() == WanghaoAdDownloadService.DOWNLOADSTATUS_SUCCESS) {
					// 启动应用
					Intent intent = new Intent();
					intent.setClass(WanghaoAdDetailActivity.this,
							WanghaoAdDownloadService.class);
					intent.putExtra("data", currentShowData);
					intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_INSTALL);
					startService(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(WanghaoAdDetailActivity.this,
							WanghaoAdDownloadService.class);
					intent.putExtra("data", currentShowData);
					intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_ADD);
					startService(intent);
				}
			}else if (v.getId() == ResourcesUtil.getViewId(WanghaoAdDetailActivity.this,"btn_top_comments")) {
				// When opened from the app list, finishing returns there; otherwise the list is
				// started with the ad list type and this activity finishes so it does not stay
				// underneath.
				if(fromAppList){
					this.finish();
				}else{
					startActivity(new Intent(WanghaoAdDetailActivity.this,WanghaoAdAppListActivity.class).putExtra(WanghaoAdAppListActivity.TAG_JIFENWALL, WanghaoAdView.getAdListType(this)));
					finish();
				}
			}else if (v.getId() == ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "refresh_page_btn")) {
				showData(currentPageUrl);
			}else if (v.getId() == ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "out_page_btn")) {
				// Opens the current page in an outside app through ACTION_VIEW.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(currentPageUrl);
				intent.setData(content_url);
				startActivity(intent);
			}else if (v.getId() == ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "exit_page_btn")) {
				this.finish();
			}else if (v.getId() == ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "next_page_btn")) {
				// After goForward, currentPageUrl is read back from the history's current item;
				// Previous is enabled because a page now lies behind, and Next is disabled once no
				// forward entry remains.
				if(web.canGoForward()){
					web.goForward();
					currentPageUrl = web.copyBackForwardList().getCurrentItem().getUrl();
					browserPreviewPageBtn.setEnabled(true);
					if(!web.canGoForward()){
						browserNextPageBtn.setEnabled(false);
					}
				}
			}else if (v.getId() == ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "preview_page_btn")) {
				// Mirrors the forward branch: Next is re-enabled and Previous is disabled when the
				// start of the history is reached.
				if (web.canGoBack()) {
					web.goBack();
					currentPageUrl = web.copyBackForwardList().getCurrentItem().getUrl();
					browserNextPageBtn.setEnabled(true);
					if(!web.canGoBack()){
						browserPreviewPageBtn.setEnabled(false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtil.getLayoutId(WanghaoAdDetailActivity.this,
				"detail"));

		favoriteBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(
				WanghaoAdDetailActivity.this, "favorite"));
		favoriteBtn.setOnClickListener(this);
		findViewById(
				ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "back"))
				.setOnClickListener(this);
		findViewById(
				ResourcesUtil.getViewId(WanghaoAdDetailActivity.this,
						"share")).setOnClickListener(this);
		findViewById(
				ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "del"))
				.setOnClickListener(this);
		findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "refresh_page_btn")).setOnClickListener(this);
		findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "out_page_btn")).setOnClickListener(this);
		findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "exit_page_btn")).setOnClickListener(this);
		browserNextPageBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "next_page_btn"));
		browserPreviewPageBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this, "preview_page_btn"));
		browserPreviewPageBtn.setOnClickListener(this);
		browserNextPageBtn.setOnClickListener(this);
		 // Both history buttons start disabled and are enabled only by navigation, either in the
		 // WebView client or through these buttons.
		 browserPreviewPageBtn.setEnabled(false);
		 browserNextPageBtn.setEnabled(false);
		findViewById(
				ResourcesUtil.getViewId(WanghaoAdDetailActivity.this,
						"btn_top_comments")).setOnClickListener(this);
		downloadBtn = (ImageButton) findViewById(ResourcesUtil.getViewId(
				WanghaoAdDetailActivity.this, "download_btn"));
		downloadBtn.setOnClickListener(this);
		downloadProcess = (ProgressBar) findViewById(ResourcesUtil.getViewId(
				WanghaoAdDetailActivity.this, "download_progress"));
		processToolbar = (LinearLayout) findViewById(ResourcesUtil.getViewId(
				WanghaoAdDetailActivity.this, "process_toolbar"));
		downloadToolbar = (LinearLayout) findViewById(ResourcesUtil
				.getViewId(WanghaoAdDetailActivity.this, "download_toolbar"));
		web = (WebView) findViewById(ResourcesUtil
				.getViewId(this, "webView"));
		progressBar = (LinearLayout) findViewById(ResourcesUtil
				.getViewId(this, "progressBar"));

		
		showBottomToolBar = getIntent().getIntExtra("showBottomToolBar", 1);
		// Must run before the first loadUrl below so the first page already uses the client and
		// the download listener.
		websSetting();

		try {
			// If there is no extras bundle or no "data" entry, an exception is thrown here and
			// caught below; nothing loads, but the toolbar choice after the try still runs.
			currentShowData = (AdAppEntity) getIntent().getExtras()
					.get("data");
			fromAppList=getIntent().getBooleanExtra("fromAppList", false);
			currentPageUrl = currentShowData.getDetail_url();
			if (currentShowData != null) {
				// A finished download shows the download toolbar with the start-game icon; other
				// statuses keep the layout's defaults until a broadcast arrives.
				if (currentShowData.getDownloadStatus() == WanghaoAdDownloadService.DOWNLOADSTATUS_SUCCESS) {
					processToolbar.setVisibility(View.GONE);
					downloadToolbar.setVisibility(View.VISIBLE);
					downloadBtn
							.setImageResource(ResourcesUtil
									.getDrawableId(
											WanghaoAdDetailActivity.this,
											"icon_start_game"));
				}
				showData(currentShowData.getDetail_url());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(showBottomToolBar==0){
			findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this,
					"browser_bottom_toolbar")).setVisibility(View.GONE);
			findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this,
					"download_bottom_toolbar")).setVisibility(View.VISIBLE);
		}else{
			findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this,
					"browser_bottom_toolbar")).setVisibility(View.VISIBLE);
			findViewById(ResourcesUtil.getViewId(WanghaoAdDetailActivity.this,
					"download_bottom_toolbar")).setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Removes the receiver created by the most recent onResume.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent();
		intent.setClass(WanghaoAdDetailActivity.this,
				WanghaoAdDownloadService.class);
		intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_REFRESH);
		startService(intent);
		mReceiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
				// Each broadcast carries a WanghaoAdMyMapEntity keyed by app name; only the entry
				// matching this entity's name is used.
				WanghaoAdMyMapEntity map = (WanghaoAdMyMapEntity) intent
						.getSerializableExtra("task");
				if (map != null && map.map != null) {
					if (map.map.containsKey(currentShowData.getName())) {
						// A finished entry shows the start icon and also updates currentShowData,
						// so a later download click sends an install request; any other entry
						// shows the progress toolbar with that entry's progress.
						if (map.map.get(currentShowData.getName())
								.getDownloadStatus() == WanghaoAdDownloadService.DOWNLOADSTATUS_SUCCESS) {
							processToolbar.setVisibility(View.GONE);
							downloadToolbar.setVisibility(View.VISIBLE);
							downloadBtn.setImageResource(ResourcesUtil
									.getDrawableId(context,
											"icon_start_game"));
							currentShowData
									.setDownloadStatus(WanghaoAdDownloadService.DOWNLOADSTATUS_SUCCESS);
						} else {
							processToolbar.setVisibility(View.VISIBLE);
							downloadToolbar.setVisibility(View.GONE);
							downloadProcess.setProgress(map.map.get(
									currentShowData.getName())
									.getDownloadProgress());							
						}
					}

				} else {
					System.out.println("下载进度");
				}
	        }
	   };
	   // Listens only for the service's download action.
	   IntentFilter myIntentFilter = new IntentFilter();
	   myIntentFilter.addAction(WanghaoAdDownloadService.DSERVICE_AD_DOWNLOAD_INTENT_ACTION);
	   registerReceiver(mReceiver, myIntentFilter);
	}
	
	
}
