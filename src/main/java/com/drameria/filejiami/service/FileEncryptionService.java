/*
 * Mirrors the decryption service for encryption. onStart checks the two path extras and queues an
 * EncryptionThread on the pool created in onCreate. The worker calls FileLockerUtil.encryOption
 * and removes the plain source when AUTO_DELETE_ORIGINAL_FILE is on. It reports the outcome as a
 * message that the main-thread handler turns into a toast.
 */
package com.drameria.filejiami.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drameria.filejiami.security.FileLockerUtil;
import com.drameria.filejiami.util.ConstantUtil;
import com.drameria.filejiami.util.Logger;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileEncryptionService extends Service {

	private SharedPreferences spf;
	//创建线程池对象threadPool
	private ExecutorService threadPool = null;
	
	BlockingQueue<Runnable> workQueue = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		spf = PreferenceManager.getDefaultSharedPreferences(this);

		// 初始化线程池
		workQueue = new ArrayBlockingQueue<Runnable>(100);
		// The pool holds up to 150 pending files: 50 running and 100 queued. File 151 goes to
		// FileRejectedExecutionHandler.
		threadPool = new ThreadPoolExecutor(5, 50, 60, TimeUnit.SECONDS,
				workQueue, new FileRejectedExecutionHandler());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		threadPool.shutdown();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			// 服务被系统重启时没有intent
			return;
		}
		String inputPath = intent.getStringExtra("fileInputPath");
		String outPath = intent.getStringExtra("fileOutPath");
		Logger.i("en get :" + inputPath+"       "+outPath);
		// A blank or missing path on either side means no task and no feedback.
		if (inputPath != null && !inputPath.trim().equals("")&&outPath != null && !outPath.trim().equals("")) {
			threadPool.execute(new EncryptionThread(inputPath,outPath));
		}
	}

	/**
	 * This handler belongs to the main thread the service is built on, which lets workers show
	 * toasts by sending it messages.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Toast.makeText(FileEncryptionService.this, msg.obj.toString(), Toast.LENGTH_SHORT)
					.show();
		}
	};

	private class EncryptionThread implements Runnable {

		private String fileInputPath;
		private String fileOutPath;

		public EncryptionThread(String fileInputPath,String fileOutPath) {
			this.fileInputPath = fileInputPath;
			this.fileOutPath = fileOutPath;
		}

		@Override
		public void run() {
			Logger.i("de run:" + fileInputPath);
			// The message is taken before the work, so each outcome reports through it.
			Message msg = handler.obtainMessage();
			boolean isSuccess = false;
			try {
				isSuccess = FileLockerUtil.encryOption(fileInputPath,
						fileOutPath);
			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
				msg.obj = e.getMessage();

			}
			if (isSuccess) {
				msg.obj = "文件：" + fileInputPath
						+ "，加密成功,加密后文件名为：" + fileOutPath;
				// The original plain file is removed only after a successful encryption and only
				// if the preference, default false, is set.
				if (spf.getBoolean(ConstantUtil.AUTO_DELETE_ORIGINAL_FILE, false)) {
					try {
						File f = new File(fileInputPath);
						f.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				// This fixed text is also used when encryOption threw, overwriting the exception
				// message.
				msg.obj = "文件：" + fileInputPath + "，加密失败";
			}
			handler.sendMessage(msg);
		}
	}

	private class FileRejectedExecutionHandler implements
			RejectedExecutionHandler {
		/**
		 * Discarded tasks never reach the handler, so the user sees nothing for those files.
		 */
		@Override
		public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
			// 被拒绝的任务直接丢弃
		}
	}
}
