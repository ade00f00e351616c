package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.drameria.ad.util.PublishStatusUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishStatusUtilTest extends AdTestBase {
	/**
	 * One minute in milliseconds.
	 */
	private static final long MIN = 60_000L;

	private String status(int strategy) throws Exception {
		// appid() writes "publishStrategy":2. If that text ever changes, this replace does nothing
		// and the default strategy is tested silently.
		writeCache("appid.json", appid("[]", "[]", "wanghao", 30).replace("\"publishStrategy\":2", "\"publishStrategy\":" + strategy));
		// "online_value" is the preference also set once published.
		return PublishStatusUtil.getPublishStatus(app, "online_value");
	}

	private void offline() {
		// No active network, so nothing here can reach a server.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	private void lastUse(long minutesAgo, int uses) {
		// Despite its name, minutesAgo is in milliseconds: callers pass multiples of MIN.
		prefs().edit().putLong("_last_use_time", System.currentTimeMillis() - minutesAgo).putInt("_use_times", uses).commit();
	}

	@Test
	public void storedStatusShortCutsAndFrequencyPublishesAfterSixSpacedUses() throws Exception {
		offline();
		prefs().edit().putBoolean("_publish_status", true).commit();
		// A stored true status answers "true" offline, whatever the strategy.
		assertEquals("true", PublishStatusUtil.getPublishStatus(app));
		prefs().edit().clear().commit();

		// 4 uses, the last 61 minutes ago: this call counts as the fifth and still answers
		// "false".
		lastUse(61 * MIN, 4);
		assertEquals("false", status(PublishStatusUtil.STRATEGY_USE_FREQUENCY));
		assertEquals("a use after more than an hour counts", 5, prefs().getInt("_use_times", 0));
		// The previous call just reset the last-use time, so this call does not count.
		assertEquals("false", status(PublishStatusUtil.STRATEGY_USE_FREQUENCY));
		// 60 min 30 s ago does not count, while 61 min does. The last-use time is still moved to
		// now.
		lastUse(60 * MIN + 30_000, 5);
		assertEquals("false", status(PublishStatusUtil.STRATEGY_USE_FREQUENCY));
		assertEquals("uses within the hour don't count", 5, prefs().getInt("_use_times", 0));
		assertTrue(System.currentTimeMillis() - prefs().getLong("_last_use_time", 0) < MIN);

		// A counting use brings 5 to 6, which publishes.
		lastUse(61 * MIN, 5);
		assertEquals("true", status(PublishStatusUtil.STRATEGY_USE_FREQUENCY));
		assertTrue(prefs().getBoolean("_publish_status", false));
		assertTrue(prefs().getBoolean("online_value", false));
		// The frequency strategy never contacts the server.
		assertTrue(requests.isEmpty());
	}

	@Test
	public void dateStrategyWithoutAPublishDateIsNotPublished() throws Exception {
		offline();
		assertEquals("false", status(PublishStatusUtil.STRATEGY_DATE));
		// Without a publish date the difference is 0 days.
		assertEquals(0, PublishStatusUtil.getDiffDays(PublishStatusUtil.getPublishDateFromAssets(app)));
		assertEquals("an unreadable date counts as today", 0, PublishStatusUtil.getDiffDays("2024/05/01"));
		assertFalse(prefs().getBoolean("_publish_status", false));
		assertFalse(prefs().getBoolean("online_value", false));
		assertFalse("the date strategy counts no uses", prefs().contains("_use_times"));
	}

	@Test
	public void userCountStrategyPostsTheAppAndKeepsTheServersTrue() throws Exception {
		routes.put("/publish/publishapi.php", "true");
		long before = System.currentTimeMillis();
		// The first call answers "false" while the post runs in the background. The server's
		// "true" is stored afterwards.
		assertEquals("false", status(PublishStatusUtil.STRATEGY_USER_COUNT));
		await("published", () -> prefs().getBoolean("_publish_status", false) && prefs().getBoolean("online_value", false));
		String[] post = requestsTo("/publish/publishapi.php").get(0);
		assertEquals("POST", post[0]);
		// The request body is a form encoded in GBK.
		Map<String, List<String>> form = params(post[3], "GBK");
		assertEquals(Arrays.asList(app.getPackageName() + "_default"), form.get("appChannel"));
		assertEquals(Arrays.asList(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString()), form.get("appName"));
		assertEquals(Arrays.asList(prefs().getString("_device_id", "?")), form.get("deviceId"));
		long t = Long.parseLong(form.get("posttime").get(0));
		assertTrue(t >= before && t <= System.currentTimeMillis());

		// from now on the stored status answers without asking again
		assertEquals("true", status(PublishStatusUtil.STRATEGY_USER_COUNT));
		// Still the single request from the first call.
		assertEquals(1, requests.size());
	}

	/** Answers one request on a raw socket, then tells whether the client closed the connection. */
	private static FutureTask<Boolean> answerOnce(ServerSocket ss, String response) {
		FutureTask<Boolean> t = new FutureTask<>(() -> {
			try (Socket s = ss.accept()) {
				// The read timeout bounds the wait for the client to close; a timeout counts as
				// not closed.
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				long length = 0;
				// Headers end at the first empty line. 15 is the length of "content-length:".
				for (String h; !(h = in.readLine()).isEmpty();) {
					if (h.toLowerCase().startsWith("content-length:")) {
						length = Long.parseLong(h.substring(15).trim());
					}
				}
				// The body is skipped, so the later read sees only the client's close.
				in.skip(length);
				s.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
				// Half-closing marks the end of the response, so the client does not wait for more
				// bytes.
				s.shutdownOutput();
				try {
					// -1 means the client closed its side.
					return in.read() == -1;
				} catch (SocketTimeoutException e) {
					return false;
				}
			}
		});
		new Thread(t).start();
		return t;
	}

	@Test
	public void doPostClosesItsConnectionAndFailsOnACutAnswer() throws Exception {
		// Port 0 picks a free port; backlog 1 is enough, since each answer serves one connection
		// in turn.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + ss.getLocalPort() + "/publish/publishapi.php";
			FutureTask<Boolean> closed = answerOnce(ss, "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\ntrue");
			assertEquals("true", PublishStatusUtil.doPost(url, null, true));
			assertTrue("the client hangs up after the answer", closed.get(10, TimeUnit.SECONDS));

			// Content-Length says 9, but only 4 bytes arrive before the server half-closes: a cut
			// body.
			answerOnce(ss, "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\ntrue");
			try {
				PublishStatusUtil.doPost(url, null, true);
				fail("a cut answer passed for a whole one");
			} catch (Exception expected) {
				// the read failure reaches the caller
			}
		}
	}
}
