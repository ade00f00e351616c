/*
 * Downloads APKs as an Android service. onStartCommand reads an op_type extra to queue, cancel,
 * install or open an app, or to refresh listeners. Queued AppTask objects live in tempTaskList in
 * the order they were added. startDownloadData starts the first eligible one on its own
 * AppDownloadThread while fewer than MAX_DONWLOAD_TASK_COUNT are downloading, and starts an 800 ms
 * timer. On each tick the handler copies tasks into taskList, updates progress notifications,
 * installs finished files or retries failed ones, and a snapshot of taskList is then broadcast.
 * Download threads only write the task status, retry count and byte counters, which the handler
 * and the scheduler read.
 */
package com.drameria.ad.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drameria.ad.WanghaoAdFloatIconView;
import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.util.WanghaoNetworkUtil;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载管理中心
 * 
 */
public class WanghaoAdDownloadService extends Service {

	/**
	 * Action of the status broadcast; its "task" extra is a WanghaoAdMyMapEntity holding one
	 * AdAppEntity per task name.
	 */
	public static final String DSERVICE_AD_DOWNLOAD_INTENT_ACTION = "com.drameria.ad.download.message";

	// 操作类型：0 添加下载任务，1 删除正在下载任务，2暂停下载任务，3刷新任务列表，4安装应用 5 打开应用
	public static final String OP_TYPE = "op_type";
	public static final int OP_ADD = 0;
	public static final int OP_DEL = 1;
	public static final int OP_PAUSE = 2;
	public static final int OP_REFRESH = 3;
	public static final int OP_INSTALL = 4;
	public static final int OP_OPEN_ALL = 5;
	/**
	 * Shows the floating offer-wall icon, but only when the default preference online_value is
	 * true.
	 */
	public static final int OP_SHOW_OFFERWALL_ICON = 11;

	// 任务下载状态
	public static final int DOWNLOADSTATUS_DEFAULT = 0;
	public static final int DOWNLOADSTATUS_ING = 1;
	public static final int DOWNLOADSTATUS_SUCCESS = 2;
	public static final int DOWNLOADSTATUS_FAILED = 3;
	/**
	 * Every new or recreated download thread sets this; getNextTask treats it like DEFAULT.
	 */
	public static final int DOWNLOADSTATUS_WAITING = 4;
	/**
	 * getNextTask has no case for this status, so a task in it is never picked to start.
	 */
	public static final int DOWNLOADSTATUS_INSTALLED = 5; // 已安装

	private NotificationManager manager;
	/**
	 * startDownloadData recounts this from zero on each call, so it only reflects the
	 * DOWNLOADSTATUS_ING tasks at that moment plus any task just started.
	 */
	private int downloadingCount = 0;
	public static final int MAX_DONWLOAD_TASK_COUNT = 3;

	/**
	 * Tasks still being handled, keyed by app name. Iteration follows insertion order, which
	 * decides which waiting task starts next. A task leaves once it installs, once it runs out of
	 * retries, or on OP_DEL.
	 */
	private Map<String, AppTask> tempTaskList = new LinkedHashMap<String, WanghaoAdDownloadService.AppTask>();
	/**
	 * Copy of the tasks the timer handler has seen, read by sendBrodcast. Entries stay after a
	 * task finishes or fails for good, so receivers still see the final status; only OP_DEL
	 * removes them.
	 */
	private Map<String, AppTask> taskList = Collections.synchronizedMap(new LinkedHashMap<String, WanghaoAdDownloadService.AppTask>());

	/**
	 * Once a task's retryCount reaches this, getNextTask skips it and the handler reports it and
	 * drops it.
	 */
	public static final int MAX_RETRY_COUNT = 5;

	private SharedPreferences spf;

	/**
	 * Returns the name of the first task, in insertion order, that is DEFAULT, WAITING, or FAILED
	 * with fewer than MAX_RETRY_COUNT tries, or null if none. Example: with A downloading, B
	 * failed 5 times and C waiting, the loop skips A and B and returns C.
	 */
	private String getNextTask() {
		String ret = null;
		Iterator<String> keys = tempTaskList.keySet().iterator();
		while (keys.hasNext()) {
			String tempKey = keys.next();
			AppTask tempTask = tempTaskList.get(tempKey);
			switch (tempTask.getDownloadStatus()) {
			case DOWNLOADSTATUS_DEFAULT:
				ret = tempTask.getName();
				break;
			case DOWNLOADSTATUS_WAITING:
				ret = tempTask.getName();
				break;
			case DOWNLOADSTATUS_ING:

				break;
			case DOWNLOADSTATUS_SUCCESS:

				break;
			case DOWNLOADSTATUS_FAILED:
				if (tempTask.getRetryCount() < MAX_RETRY_COUNT) {
					ret = tempTask.getName();
				}
				break;
			}
			// Stop at the first match so that earlier-added tasks win.
			if (ret != null) {
				break;
			}
		}

		return ret;
	}

	/**
	 * Copies each task into a plain AdAppEntity so the extra carries no notification or thread
	 * objects, then sends it.
	 */
	private void sendBrodcast() {
		Intent intent = new Intent(DSERVICE_AD_DOWNLOAD_INTENT_ACTION);

		Map<String, AdAppEntity> tmpList = new HashMap<String, AdAppEntity>();
		synchronized (taskList) {// 定时器线程与主线程都会发广播，遍历时锁住任务表
			for (String key : taskList.keySet()) {
				AppTask tmptask = taskList.get(key);
				tmpList.put(key, new AdAppEntity(tmptask.getName(), tmptask.getJianjie(), tmptask.getIconUrl(), tmptask
						.getApkUrl(), tmptask.getAdType(), tmptask.getFileSize(), tmptask.getDownloadStatus(), tmptask
						.getDownloadProgress(), tmptask.getRetryCount()));
			}
		}
		WanghaoAdMyMapEntity entity = new WanghaoAdMyMapEntity(tmpList);
		intent.putExtra("task", entity);
		sendBroadcast(intent);
	}

	/**
	 * Runs on the service's thread once per timer tick. For each queued task it refreshes taskList
	 * and the progress notification, then acts on the status the download thread left: it installs
	 * a finished file, drops a task that used up its retries, or restarts a failed one.
	 */
	public Handler downloadProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				Iterator<String> ites = tempTaskList.keySet().iterator();
				while (ites.hasNext()) {
					String key = ites.next();
					final AppTask task = tempTaskList.get(key);
					taskList.put(task.getName(), task);

					// Example: 512000 of 1024000 bytes gives 50. An unknown length is -1, which
					// makes the ratio negative, so max clamps it to 0. Percent only reaches 100
					// after the thread sets fileTotalSize to the bytes it read.
					int percent = Math.max(0, (int) (((double) task.downloadThread.downloadedSize / (task.downloadThread.fileTotalSize * 1.0)) * 100));// 长度未知(-1)时显示0
					// 100 is shown as 99 so the progress notification never reads complete before
					// the branch below replaces it with the install notification.
					task.notification.setLatestEventInfo(WanghaoAdDownloadService.this, task.getName(), "已下载"
							+ (percent == 100 ? 99 : percent) + "%", PendingIntent.getActivity(WanghaoAdDownloadService.this, 0,
							new Intent(), 0));
					manager.notify(task.notificationId, task.notification);
					task.setDownloadProgress(percent);
					if (percent == 100 && task.getDownloadStatus() == DOWNLOADSTATUS_SUCCESS) {

						Notification notification = new Notification(android.R.drawable.stat_sys_download_done,
								task.getName() + "下载完成", System.currentTimeMillis());
						notification.flags = Notification.FLAG_ONGOING_EVENT;
						notification.flags = Notification.FLAG_AUTO_CANCEL;

						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						installIntent.setDataAndType(Uri.fromFile(getInstallApkFile(task.getPackageName())),
								"application/vnd.android.package-archive");
						PendingIntent pendingIntent = PendingIntent.getActivity(WanghaoAdDownloadService.this, 0,
								installIntent, 0);

						notification.setLatestEventInfo(WanghaoAdDownloadService.this, task.getName() + "下载完成", "点击安装",
								pendingIntent);
						manager.notify(task.notificationSuccessId, notification);
						manager.cancel(task.notificationId);
						// Verifies the file; an invalid APK turns the task back to FAILED and
						// counts one more try.
						installAPKAndCheck(task);

						// Only a valid file removes the task; a FAILED one stays queued so
						// startDownloadData below can retry it.
						if (task.getDownloadStatus() == DOWNLOADSTATUS_SUCCESS) {
							ites.remove();
							task.setDownloadStatus(DOWNLOADSTATUS_SUCCESS);
						}
						// Lets the next waiting task use the slot this one held.
						startDownloadData();

					} else if (task.getDownloadStatus() == DOWNLOADSTATUS_FAILED
							&& task.getRetryCount() >= MAX_RETRY_COUNT) {
						Toast.makeText(WanghaoAdDownloadService.this, task.getName() + "下载失败!", Toast.LENGTH_LONG)
								.show();
						manager.cancel(task.notificationId);
						ites.remove();
						task.setDownloadStatus(DOWNLOADSTATUS_FAILED);
						startDownloadData();// 启动下一个任务
					} else if (task.getDownloadStatus() == DOWNLOADSTATUS_FAILED) {
						startDownloadData();// 重试失败的任务
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Broadcasts after every tick, even when the loop above threw.
			sendBrodcast();

		};
	};

	/**
	 * Ticker that startDownloadData creates when absent and cancels, then nulls, once tempTaskList
	 * is empty.
	 */
	public Timer mTimer = null;
	public TimerTask mTask = null;

	/**
	 * Checks the file at the path recorded for the package with WanghaoAdView.isOK2apk. If it is
	 * valid, the package installer is launched. Otherwise one failed try is counted, the
	 * completion notification is cleared and the file is deleted, so a retry downloads it again.
	 */
	void installAPKAndCheck(final AppTask task) {
		if (WanghaoAdView.isOK2apk(this, WanghaoAdView.getDownloadedFilePath(this, task.getPackageName()))) {
			task.setDownloadStatus(DOWNLOADSTATUS_SUCCESS);
			installAPK(task.getPackageName());// 执行安装
		} else {
			/**
			 * 无效的APK，记为一次失败（可重试）并删除文件
			 * */
			task.setRetryCount(task.getRetryCount() + 1);
			task.setDownloadStatus(DOWNLOADSTATUS_FAILED);
			manager.cancel(task.notificationSuccessId);
			getInstallApkFile(task.getPackageName()).delete();
		}
	}

	/**
	 * The path comes from WanghaoAdView.getDownloadedFilePath, which the download thread updates
	 * after a successful rename.
	 */
	File getInstallApkFile(String packageName) {
		return new File(WanghaoAdView.getDownloadedFilePath(this, packageName));
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service rather
	 * than from an activity.
	 */
	void installAPK(String packageName) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(Uri.fromFile(getInstallApkFile(packageName)),
				"application/vnd.android.package-archive");

		startActivity(installIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Later calls use both of these; Android runs onCreate before any onStartCommand.
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		spf = PreferenceManager.getDefaultSharedPreferences(this);
		MobclickAgent.onError(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A missing extra falls back to OP_REFRESH. A null intent throws here and is caught
			// below, so nothing happens.
			int op_type = intent.getIntExtra(OP_TYPE, OP_REFRESH);
			switch (op_type) {
			case OP_ADD:
				try {
					AdAppEntity entity = (AdAppEntity) intent.getSerializableExtra("data");
					if (entity != null) {
						// Names are the keys, so a second add for a name still in tempTaskList
						// only shows a toast.
						if (!tempTaskList.containsKey(entity.getName())) {
							entity.setDownloadStatus(DOWNLOADSTATUS_WAITING);
							startDownloadData(entity);
						} else {
							Toast.makeText(this, entity.getName() + " 正在下载。。。", Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case OP_DEL:
				try {
					AdAppEntity entity = (AdAppEntity) intent.getSerializableExtra("data");
					String tmpname = entity.getName();
					synchronized (tempTaskList) {
						if (tmpname != null && !tmpname.trim().equals("")) {
							if (tempTaskList.containsKey(tmpname)) {
								// Only a running thread is told to stop; it exits at its next read
								// without renaming its temp file.
								if (tempTaskList.get(tmpname).getDownloadStatus() == DOWNLOADSTATUS_ING) {
									tempTaskList.get(tmpname).downloadThread.cancleDownload();
								}
								manager.cancel(tempTaskList.get(tmpname).notificationId);
								manager.cancel(tempTaskList.get(tmpname).notificationSuccessId);
								// The task is removed from both maps, so it also disappears from
								// later broadcasts.
								taskList.remove(tmpname);
								tempTaskList.remove(tmpname);
							}
						}
					}
					sendBrodcast();
					// Lets a waiting task take the freed slot.
					startDownloadData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case OP_REFRESH:
				sendBrodcast();
				break;
			case OP_INSTALL:
				try {
					AdAppEntity entity = (AdAppEntity) intent.getSerializableExtra("data");
					if (entity != null) {
						// There is no duplicate check here: an existing valid file is installed at
						// once, otherwise a new download task is queued.
						startDownloadData(entity);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case OP_OPEN_ALL:
				try {
					AdAppEntity entity = (AdAppEntity) intent.getSerializableExtra("data");
					if (entity != null) {
						WanghaoAdView.startNewActivity(this, entity.getPackageName());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case OP_SHOW_OFFERWALL_ICON: {
				if (spf.getBoolean("online_value", false)) {
					WanghaoAdFloatIconView.getInstanse(this).showFloatIconView();
				}
			}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Synchronized on the service. It counts DOWNLOADSTATUS_ING tasks and, below the cap, starts
	 * at most one more. For example, with 2 running and 3 waiting, one starts now and the other
	 * two wait for later calls from the handler or from new commands.
	 */
	synchronized void startDownloadData() {
		downloadingCount = 0;
		Iterator<String> ites = tempTaskList.keySet().iterator();
		while (ites.hasNext()) {
			String key = ites.next();
			AppTask currentDownloadTask = tempTaskList.get(key);
			if (currentDownloadTask.getDownloadStatus() == DOWNLOADSTATUS_ING) {
				downloadingCount++;
			}
		}
		if (downloadingCount >= MAX_DONWLOAD_TASK_COUNT) {
			System.out.println("任务队列已满，请排队.......共有任务数：" + tempTaskList.size());
		} else {
			startNextTask();
			System.out.println("<=========启动新任务=======>共有任务数：" + tempTaskList.size());
			// The timer thread posts an empty message so the progress work runs on the handler's
			// thread, and it also broadcasts directly.
			if (mTimer == null) {
				mTimer = new Timer();
				mTask = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						downloadProgressHandler.sendMessage(message);
						sendBrodcast();
					}
				};
				mTimer.schedule(mTask, 0, 800);
			}
			if (tempTaskList.isEmpty()) {// 任务（含待报告失败的）都处理完才停止定时器
				mTimer.cancel();
				mTask.cancel();
				mTask = null;
				mTimer = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Before queuing, an existing file for the package is reused or removed. On Wi-Fi, a file
	 * older than 24 hours (86400000 ms) is deleted. Otherwise a valid APK is installed directly
	 * and nothing is queued, while an invalid one is deleted. Errors in this check are only
	 * printed, and the download goes ahead.
	 */
	void startDownloadData(AdAppEntity entity) {
		try {
			final String filePath = WanghaoAdView.getDownloadedFilePath(this, entity.getPackageName());
			File targetFile = new File(filePath);
			if (targetFile.exists()) {
				/**
				 * WiFi 下超过24小时的旧文件删除之
				 * */
				if (WanghaoNetworkUtil.isWifiConnected(WanghaoAdDownloadService.this)
						&& System.currentTimeMillis() - targetFile.lastModified() > 1000 * 3600 * 24) {
					entity.setDownloadStatus(DOWNLOADSTATUS_DEFAULT);
					targetFile.delete();
				} else {
					/**
					 * 如果已经存在，并且有效则直接安装
					 * */
					if (WanghaoAdView.isOK2apk(this, targetFile.getAbsolutePath())) {
						installAPK(entity.getPackageName());
						return;
					} else {
						/**
						 * 删除无效的文件
						 * */
						entity.setDownloadStatus(DOWNLOADSTATUS_DEFAULT);
						targetFile.delete();
					}
				}

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Toast.makeText(this, entity.getName() + " 开始下载。。。", Toast.LENGTH_LONG).show();
		// The counter goes up three times per task and only the last two values are used. Starting
		// from 88, the first task gets 90 for progress and 91 for completion, and the next task
		// gets 93 and 94.
		NOTIFICATION_ID++;
		AppTask task = new AppTask();
		task.setDownloadStatus(DOWNLOADSTATUS_WAITING);
		task.setName(entity.getName());
		task.setApkUrl(entity.getApkUrl());
		task.setPackageName(entity.getPackageName());
		task.setFilePath(entity.getFilePath());
		System.out.println(task.getFilePath() + ",url=" + task.getApkUrl());
		NOTIFICATION_ID++;
		task.notificationId = NOTIFICATION_ID;
		NOTIFICATION_ID++;
		task.notificationSuccessId = NOTIFICATION_ID;

		task.notification = new Notification(android.R.drawable.stat_sys_download, task.getName() + "开始下载.....",
				System.currentTimeMillis());
		task.notification.icon = android.R.drawable.stat_sys_download;
		task.notification.flags = Notification.FLAG_ONGOING_EVENT;
		task.notification.flags |= Notification.FLAG_AUTO_CANCEL;
		task.downloadThread = new AppDownloadThread(task);

		// Replaces any entry with the same name; OP_ADD checks for that first, OP_INSTALL does
		// not.
		tempTaskList.put(task.getName(), task);

		task.notification.setLatestEventInfo(WanghaoAdDownloadService.this, task.getName() + "下载完成", "已下载0%",
				PendingIntent.getActivity(WanghaoAdDownloadService.this, 0, new Intent(), 0));
		manager.notify(task.notificationId, task.notification);
		// Starts the task now if a slot is free; otherwise it stays WAITING.
		startDownloadData();
	}

	/**
	 * Holds the tempTaskList lock while choosing and starting a task, so OP_DEL, which takes the
	 * same lock, cannot remove the task in between.
	 */
	void startNextTask() {
		synchronized (tempTaskList) {
			String nextTask = getNextTask();
			if (nextTask != null && !nextTask.trim().equals("")) {
				AppTask task = tempTaskList.get(nextTask);
				if (task.downloadThread.getState() == Thread.State.TERMINATED) {
					task.downloadThread = new AppDownloadThread(task);// 线程只能启动一次，重试用新线程
				}
				task.downloadThread.start();
				downloadingCount++;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops the ticker so no more handler messages or timer broadcasts are sent.
		if (mTimer != null) {
			mTimer.cancel();
		}
		WanghaoAdFloatIconView.getInstanse(this).removeFloatAdView();
		super.onDestroy();
	}

	/**
	 * Downloads one task's APK to a .temp file next to its target path and renames it when
	 * complete. It reports only through the task status, the retry count and the size fields the
	 * handler reads.
	 */
	class AppDownloadThread extends Thread {
		AppTask appTask;
		/**
		 * Content length from the server, or -1 when unknown; set to the bytes actually read once
		 * the stream ends.
		 */
		int fileTotalSize;
		int downloadedSize = 0;
		File tempFile = null;
		/**
		 * Defaults to the file name of the task's path and is replaced by the last segment of the
		 * final URL when that segment is not empty.
		 */
		String saveName = null;
		/**
		 * Volatile because cancleDownload is called from the service's thread while run reads the
		 * flag in its loop.
		 */
		volatile boolean isContinue = true;

		public AppDownloadThread(AppTask task) {
			try {
				this.appTask = task;
				tempFile = new File(task.getFilePath() + ".temp");
				// New and recreated threads both put the task back to WAITING so that getNextTask
				// can pick it.
				appTask.setDownloadStatus(DOWNLOADSTATUS_WAITING);
				isContinue = true;

				saveName = new File(appTask.getFilePath()).getName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void cancleDownload() {
			isContinue = false;
		}

		@Override
		public void run() {
			super.run();
			appTask.setDownloadStatus(DOWNLOADSTATUS_ING);
			HttpURLConnection urlConn = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				URL url = new URL(appTask.getApkUrl());
				// This is a static setting, so it applies to every HttpURLConnection in the
				// process.
				HttpURLConnection.setFollowRedirects(true);
				urlConn = (HttpURLConnection) url.openConnection();

				urlConn.setRequestMethod("GET");
				urlConn.setConnectTimeout(30 * 1000);

				// 判断是否能连接成功
				if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Any status other than 200 counts as one failed try; the finally block still
					// closes the connection.
					appTask.setRetryCount(appTask.getRetryCount() + 1);
					appTask.setDownloadStatus(DOWNLOADSTATUS_FAILED);
					System.out.println("网络连接失败");
					return;
				}
				try {
					// Uses the URL after redirects. Example: .../files/My%20App.apk decodes to My
					// App.apk, while a URL ending in / gives an empty name and the default is
					// kept.
					String decodedUrl = URLDecoder.decode(urlConn.getURL().toString(), "UTF-8");
					String urlFileName = decodedUrl.substring(decodedUrl.lastIndexOf("/") + 1);
					if (urlFileName != null && !"".equals(urlFileName)) {
						saveName = urlFileName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 获得文件大小
				fileTotalSize = urlConn.getContentLength();
				System.out.println("获得下载文件大小=====》" + fileTotalSize);
				// 读取流，写到本机
				bos = new BufferedOutputStream(new FileOutputStream(tempFile, false));
				bis = new BufferedInputStream(urlConn.getInputStream());
				// isContinue is checked before each 4 KB read, so a cancel takes effect at the
				// next chunk.
				byte[] buffer = new byte[1024 * 4];
				int len = -1;
				while (isContinue && (len = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
					downloadedSize += len;
				}
				// A cancelled task keeps its status; OP_DEL has already removed it from both maps.
				if (!isContinue) {
					return;// 已取消，不保存
				}
				fileTotalSize = downloadedSize;// 流已读完，服务器未给出长度时以实际大小为准
				System.out.println("下载成功，重命名......");
				File renameFile = new File(tempFile.getParent() + File.separator + saveName);
				// The recorded path only changes when the rename works; otherwise
				// getDownloadedFilePath keeps its earlier value.
				boolean canHandleRenameFile = tempFile.renameTo(renameFile);
				if (canHandleRenameFile) {
					WanghaoAdView.setDownloadedFilePath(WanghaoAdDownloadService.this, appTask.getPackageName(),
							renameFile.getAbsolutePath());
				}
				appTask.setDownloadStatus(DOWNLOADSTATUS_SUCCESS);
				bos.flush();
			} catch (Exception e) {
				// Any URL or I/O error counts as one failed try toward MAX_RETRY_COUNT.
				appTask.setDownloadStatus(DOWNLOADSTATUS_FAILED);
				appTask.setRetryCount(appTask.getRetryCount() + 1);
				e.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
		}
	}

	/**
	 * Queue entry: the app data plus its progress notification, the two notification ids, and the
	 * thread downloading it.
	 */
	class AppTask extends AdAppEntity {
		private static final long serialVersionUID = 1L;
		Notification notification;
		int notificationId;
		int notificationSuccessId;
		AppDownloadThread downloadThread;
	}

	/**
	 * Shared by all tasks; each new task advances it by three.
	 */
	protected static int NOTIFICATION_ID = 88;
}
