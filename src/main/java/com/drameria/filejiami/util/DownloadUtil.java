package com.drameria.filejiami.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadUtil {
	private int fileSize = 0;
	private int totalReadSize = 0;
	private URL url;
	private String SDPath = null;
	private String fileName;
	private String urlStr;
	private RandomAccessFile randomFile = null;
	private Context context;

	public static final String DOWNLOAD_CONTENT = "download_content";
	public static final String DOWNLOAD_FLAG_1024B = "0";
	public static final String DOWNLOAD_FLAG_ALL = "1";

	public DownloadUtil(String strurl, Context c) {
		context = c;
		this.urlStr = strurl; // 获取下载地址
		if (Environment.getExternalStorageState().equals(//判断sdcard是否存在
				Environment.MEDIA_MOUNTED)) {
			SDPath = Environment.getExternalStorageDirectory().toString() + "/";
		}
		// 文件名
		if (strurl.contains("/")) {
			fileName = strurl.substring(strurl.lastIndexOf("/") + 1);// 截取文件名和后缀
		} else {
			fileName = System.currentTimeMillis() + ".apk";
		}
		if (SDPath == null || SDPath.trim().equals("")) {

		} else {
			try {
				SDPath = SDPath + "download/";
				File sDir = new File(SDPath);
				if (!sDir.exists()) {
					sDir.mkdir();// 创建文件夹
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void deleteFile() {
		try {
			File file = new File(SDPath + fileName);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void download(Context context) {
		String downloadContent = MobclickAgent.getConfigParams(context,
				DOWNLOAD_CONTENT);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (!NetWorkStatusUtil.isNetActive(context) || downloadContent == null
				|| downloadContent.trim().equals("")) {
			return;
		} else {
			String[] arrays = downloadContent.split(";");
			if (arrays != null && arrays.length > 0) {
				for (String array : arrays) {
					try {
						String[] urls = array.split("@");
						String url = urls[0];
						String md5Value = MD5EncodeUtil.getMd5Value(url);
						DownloadUtil downloadUtil = new DownloadUtil(url,
								context);
						if (!sp.getBoolean(md5Value, false)) {
							downloadUtil.downloadFile(urls[1]);
						} else {
							downloadUtil.deleteFile();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void downloadFile(String flag) {
		if (SDPath == null || SDPath.trim().equals("")) {

		} else {
			try {
				File file = new File(SDPath + fileName);
				url = new URL(urlStr);

				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				urlConn.setRequestMethod("GET");
				fileSize = urlConn.getContentLength();
				urlConn.disconnect();

				int threadNum = 3;
				int block = fileSize / threadNum + 1;
				if (flag != null && flag.trim().equals(DOWNLOAD_FLAG_ALL)) {
					try {
						if (NetWorkStatusUtil.isWiFiActive(context)) {
							for (int threadID = 0; threadID < threadNum; threadID++) {
								int startPosition = threadID * block;
								randomFile = new RandomAccessFile(file, "rw");
								randomFile.seek(startPosition);
								new DownloadThread(threadID + 1,
										startPosition, block, randomFile)
										.start();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						int threadID = 0;
						int startPosition = 0;
						block = 512;
						randomFile = new RandomAccessFile(file, "rw");
						randomFile.seek(startPosition);
						new DownloadThread(threadID + 1, startPosition, block,
								randomFile).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private class DownloadThread extends Thread {
		private int threadID = -1;
		private int startPosition = -1;
		private int block = -1;
		private RandomAccessFile randomFile = null;

		public DownloadThread(int threadID, int startPosition, int block,
				RandomAccessFile randomFile) {
			this.threadID = threadID;
			this.startPosition = startPosition;
			this.block = block;
			this.randomFile = randomFile;
		}

		public void run() {
			HttpURLConnection urlConn = null;
			InputStream is = null;
			try {

				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setRequestMethod("GET");
				urlConn.setRequestProperty("Range", "bytes=" + startPosition
						+ "-");

				is = urlConn.getInputStream();
				// 一次拿4K
				byte[] buffer = new byte[4096];
				int offset = 0;
				int sumSize = 0;
				while (sumSize < block && (offset = is.read(buffer)) != -1) {
					randomFile.write(buffer, 0, offset);
					sumSize += offset;
					synchronized (DownloadUtil.this) {
						totalReadSize += offset;
					}
				}
				// 下载成功才记下该链接
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean(MD5EncodeUtil.getMd5Value(urlStr), true).commit();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					randomFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
		}
	};

	public int getFileSize() {
		return fileSize;
	}

	public synchronized int getTotalReadSize() {
		return totalReadSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setTotalReadSize(int totalReadSize) {
		this.totalReadSize = totalReadSize;
	}

}
