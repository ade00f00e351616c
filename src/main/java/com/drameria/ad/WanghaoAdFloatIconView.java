/*
 * Keeps one app-wide floating icon in a system overlay window; the icon can be dragged, and a
 * short tap opens WanghaoAdAppListActivity. getInstanse hands out a single shared instance built
 * from the first context passed in. showFloatIconView adds the icon once and starts a check every
 * second that removes it when the top task belongs to another package; removeFloatAdView takes it
 * down on demand. wmParams holds the icon's position and is shared by the touch listener and the
 * window manager.
 */
package com.drameria.ad;

import java.util.List;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.filejiami.R;

public class WanghaoAdFloatIconView {
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	private WindowManager wm;
	private View floatAdView;
	private Context context;
	/**
	 * Created lazily with no locking; contexts passed after the first call are ignored.
	 */
	private static WanghaoAdFloatIconView floadIconView = null;
	private WanghaoAdFloatIconView(Context context){
		this.context = context;
		this.wm = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	}
	public static WanghaoAdFloatIconView getInstanse(Context context){
		if(floadIconView==null){
			floadIconView = new WanghaoAdFloatIconView(context);
		}
		return floadIconView;
	}
	public static void showOfferwallIcon(Context context) {
		// Does not touch the view; it asks WanghaoAdDownloadService to show the icon.
		Intent intentx = new Intent();
		intentx.setClass(context,
				WanghaoAdDownloadService.class);
		intentx.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_SHOW_OFFERWALL_ICON);// 显示快捷图标
		context.startService(intentx);

	}
	public void removeFloatAdView(){
		try {
			// Clearing floatAdView lets showFloatIconView add the icon again later.
			if (floatAdView != null) {
				wm.removeView(floatAdView);
				floatAdView = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示悬浮图标
	 */
	public void showFloatIconView() {
		try {
			// Returns early when the icon is already shown, so repeated calls never add a second
			// window.
			if (floatAdView != null ) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		wm= (WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);

		floatAdView =  LayoutInflater.from(context).inflate(
				R.layout.wanghao_ad_float_icon, null);

			floatAdView.setOnTouchListener(new View.OnTouchListener() {
				// Touch state kept per listener: the raw point and window position at ACTION_DOWN,
				// the latest offsets, whether this gesture dragged, and the time of the last down.
				private int lastX = 0;
				private int paramX = 0;
				private int paramY = 0;
				private int lastY = 0;
				private int dx = 0;
				private int dy = 0;
				private boolean positionMovedFlag=false;
				private long lastTouchTime =0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();
						paramX = wmParams.x;
						paramY = wmParams.y;
						lastTouchTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_MOVE:
						// Offsets are measured from the ACTION_DOWN point, not from the last move,
						// and added to the position saved then; for example, a down at (100,300)
						// with the icon at (20,50), then a move to (130,310), gives dx 30 and dy
						// 10 and places the icon at (50,60).
						dx = (int) event.getRawX() - lastX;
						dy = (int) event.getRawY();
						dy = dy - lastY;
						// Moves of 4 pixels or less in both axes leave the icon in place.
						if(Math.abs(dx)>4||Math.abs(dy)>4){
							positionMovedFlag=true;
							wmParams.x = paramX + dx;
							wmParams.y = paramY + dy;
							wm.updateViewLayout(floatAdView, wmParams);
						}
						break;
					case MotionEvent.ACTION_UP:
						if (dx < 5 && dy < 5 && !positionMovedFlag) {
						}
						long currentTime = System.currentTimeMillis();
						long elapsedTime=currentTime-lastTouchTime;
						// 小于指定的超时时间为单击  
						if(!positionMovedFlag&&elapsedTime>40&&elapsedTime<200){
							Intent intent = new Intent(context,WanghaoAdAppListActivity.class);
	                        // NEW_TASK is required because the activity is started from a
	                        // non-activity context.
	                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        context.getApplicationContext().startActivity(
	                                        intent);
						}
						lastTouchTime = System.currentTimeMillis();
						positionMovedFlag=false;
						break;
					}
					// Returning true consumes every event, so the icon receives the whole gesture.
					return true;
				}
			});

		// TYPE_PHONE puts the icon above other apps; NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys
		// and touches outside the icon reach the windows below, and LEFT|TOP gravity makes x and y
		// offsets from the top-left corner.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		wm.addView(floatAdView, wmParams);
		
		// 每秒判断当前前台activity是否属于本应用包，如果不是，移除悬浮图标
		checkFloatIconHandler.postDelayed(checkFloatIconThread, 1000);
	}
	private Handler checkFloatIconHandler = new Handler();
	private Runnable checkFloatIconThread =new Runnable() {   
	    
	    @Override   
	    public void run() {   
	    	try {
				// Pending copies are removed first so only one check stays queued. The check reads
				// the single top task and removes the icon if that task's top activity belongs to
				// another package; otherwise it reschedules itself. Removing the icon here ends
				// the cycle, and so does a SecurityException, since the repost is then skipped.
				checkFloatIconHandler.removeCallbacks(checkFloatIconThread);
                List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);  
                ComponentName cn = info.get(0).topActivity;
                if(!context.getPackageName().equals(cn.getPackageName())&&floatAdView!=null){
                	wm.removeView(floatAdView);
                	floatAdView = null;
                }else{
                    checkFloatIconHandler.postDelayed(checkFloatIconThread, 1000); 
                }
			} catch (SecurityException e) {
				e.printStackTrace();
			}
	 
	    };   
	};
	/**
	 * Set in the constructor and used only by the periodic foreground check.
	 */
	private ActivityManager activityManager;  
	
}
