/*
 * Runs file decryption off the main thread. Each start request carrying non-blank "fileInputPath"
 * and "fileOutPath" extras becomes a DecryptionThread task in the pool built in onCreate. The task
 * calls FileLockerUtil.decryOption and, if the user preference allows, deletes the encrypted
 * source. It then posts a message that the handler shows as a toast. onDestroy lets submitted
 * tasks finish but starts no new ones.
 */
package com.drameria.filejiami.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.drameria.filejiami.security.FileLockerUtil;
import com.drameria.filejiami.util.ConstantUtil;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDecryptionService extends Service {

	private SharedPreferences spf;
	
	private ExecutorService threadPool = null;
	private ArrayBlockingQueue<Runnable> workQueue;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		spf = PreferenceManager
				.getDefaultSharedPreferences(this);
		//初始化线程池
		
		workQueue = new ArrayBlockingQueue<Runnable>(100);
		// A worked example of these sizes: the first 5 tasks start core threads and the next 100
		// wait in the queue. Tasks 106 to 150 add threads up to the 50 maximum, and task 151 is
		// rejected. Threads beyond the core 5 end after 60 idle seconds.
		threadPool = new ThreadPoolExecutor(5,50,60,TimeUnit.SECONDS,workQueue,new FileRejectedExecutionHandler());
		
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
		String inputPath = intent
		.getStringExtra("fileInputPath");
String outPath = intent.getStringExtra("fileOutPath");
Log.i("WH", "de get :"+inputPath);
// A request missing either extra, or giving only whitespace, is dropped without any toast.
if (inputPath != null && !inputPath.trim().equals("")&&outPath != null && !outPath.trim().equals("")) {
	threadPool.execute(new DecryptionThread(intent
			.getStringExtra("fileInputPath"),intent
			.getStringExtra("fileOutPath")));
}
	}
	
	
    /**
     * The service is created on the main thread, so this handler runs there, where Toast may be
     * shown; workers only post to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	
            super.handleMessage(msg);
            Toast.makeText(FileDecryptionService.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    };
	private class DecryptionThread implements Runnable {

		private String fileInputPath;
		private String fileOutPath;

		public DecryptionThread(String fileInputPath,String fileOutPath) {
			this.fileInputPath = fileInputPath;
			this.fileOutPath = fileOutPath;
		}

		@Override
		public void run() {
			Log.i("WH", "de run:"+fileInputPath);
			boolean isSuccess = false;
			Message msg = handler.obtainMessage();
			try {
				isSuccess = FileLockerUtil.decryOption(fileInputPath,
						fileOutPath);
			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
				msg.obj = e.getMessage();
				
			}
			if (isSuccess) {
				
				msg.obj = "文件：" + fileInputPath +",解密成功 ，解密后文件名为：" + fileOutPath;
				// Deletion happens only when this preference is on, and it defaults to false. A
				// failed delete() only returns false, so the success toast is sent either way.
				if(spf.getBoolean(ConstantUtil.AUTO_DELETE_ORIGINAL_ENCRYFILE, false)){
					try{
					File f = new File(fileInputPath);
					f.delete();
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			} else {
				// This branch is also reached after an exception, so this fixed text replaces the
				// exception message stored above.
				msg.obj = "文件：" + fileInputPath + ",解密失败";
			}
			handler.sendMessage(msg);
		}
	}
	/**
	 * A task reaching a pool with 50 busy threads and 100 queued tasks ends here, so that file
	 * gets no toast at all.
	 */
	private class FileRejectedExecutionHandler implements RejectedExecutionHandler
	{
		 @Override
		public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
		    // 被拒绝的任务直接丢弃
		}
	}

}
