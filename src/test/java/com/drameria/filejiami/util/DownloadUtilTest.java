package com.drameria.filejiami.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drameria.filejiami.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		TestSupport.reset(); // the ad library's paths are fixed before the card is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Arrays.fill(apk, (byte) 7);
		// Port 0 takes a free port; every path gets the same 20000 bytes.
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
		// Where the prefetch is expected to write on the mounted card.
		File target = new File(Environment.getExternalStorageDirectory(), "download/app.apk");

		// the Umeng stand-in has no online parameters: nothing is fetched or remembered
		DownloadUtil.download(context);
		assertFalse(target.exists());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());

		// The test only asks for at least 512 bytes and fewer than the whole file, matching its
		// start.
		new DownloadUtil(url, context).downloadFile(DownloadUtil.DOWNLOAD_FLAG_1024B);
		// the link is remembered once its bytes are fetched
		TestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(MD5EncodeUtil.getMd5Value(url), false));
		byte[] got = Files.readAllBytes(target.toPath());
		assertTrue(got.length >= 512 && got.length < apk.length);
		assertArrayEquals(Arrays.copyOf(apk, got.length), got);
	}

	@Test
	public void aBrokenPrefetchIsClosedAndNotRemembered() throws Exception {
		// A raw socket lets the reply break off mid-body.
		ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		CountDownLatch probeClosed = new CountDownLatch(1);
		new Thread(() -> {
			// the length probe gets a whole answer, the download breaks off after its first chunk
			try (Socket probe = listener.accept()) {
				// Reading to end of stream holds the connection until the client closes it, which
				// counts down the latch.
				probe.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n7".getBytes());
				while (probe.getInputStream().read() != -1) {
				}
				probeClosed.countDown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try (Socket get = listener.accept()) {
				// One 4-byte chunk and no closing zero chunk; leaving the try closes the socket,
				// so the body ends early.
				get.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n7777\r\n".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		String url = "http://127.0.0.1:" + listener.getLocalPort() + "/broken.apk";
		DownloadUtil util = new DownloadUtil(url, context);
		util.downloadFile(DownloadUtil.DOWNLOAD_FLAG_1024B);
		assertTrue(probeClosed.await(10, TimeUnit.SECONDS));
		// Reached by name; it must match DownloadUtil's field.
		Field file = DownloadUtil.class.getDeclaredField("randomFile");
		file.setAccessible(true);
		FileDescriptor fd = ((RandomAccessFile) file.get(util)).getFD();
		// The descriptor turns invalid once the file is closed, so this waits for the close.
		TestSupport.waitFor(() -> !fd.valid());
		// A failed prefetch leaves no mark for the link.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(MD5EncodeUtil.getMd5Value(url)));
		listener.close();
	}
}
