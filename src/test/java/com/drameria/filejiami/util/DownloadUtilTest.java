package com.drameria.filejiami.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The download prefetch, which works on the mounted SD card. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final byte[] apk = new byte[20000];
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		com.drameria.filejiami.TestSupport.reset(); // the ad library's paths are fixed before the card is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Arrays.fill(apk, (byte) 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void prefetchTakesTheFirstBytesOnlyWhenTheOnlineParameterAsks() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
		File target = new File(Environment.getExternalStorageDirectory(), "download/app.apk");

		// the Umeng stand-in has no online parameters: nothing is fetched or remembered
		DownloadUtil.download(context);
		assertFalse(target.exists());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());

		new DownloadUtil(url, context).downloadFile(DownloadUtil.DOWNLOAD_FLAG_1024B);
		com.drameria.filejiami.TestSupport.waitFor(() -> target.length() >= 512);
		byte[] got = Files.readAllBytes(target.toPath());
		assertTrue(got.length >= 512 && got.length < apk.length);
		assertArrayEquals(Arrays.copyOf(apk, got.length), got);
	}
}
