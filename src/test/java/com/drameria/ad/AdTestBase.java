package com.drameria.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.drameria.ad.adapter.OfferWallAdapter;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.PublishStatusUtil;
import com.mobclick.android.MobclickAgent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Loopback ad host, URL redirection, static resets and fixtures shared by the ad tests. */
public abstract class AdTestBase {
	/**
	 * Each field is rebased by cutting SERVER_BASE_URL's old length off its front, so every field
	 * must begin with that base. SERVER_BASE_URL itself becomes just the host base.
	 */
	static final String[] URL_FIELDS = { "AD_LIST_URL", "AD_WEB_LIST_URL", "AD_APPID_GET_URL", "AD_UPDATE_APP_URL",
			"AD_EFFECT_COUNT_URL", "AD_OFFERWALL_COUNT_URL", "AD_PUBLISH_GET_URL", "SERVER_BASE_URL" };
	/** A route whose value is this latch sends half of {@link #apkBytes()}, and the rest once the latch opens (at most 5 s). */
	protected final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Path to answer. A byte array is sent as is, the gate streams the APK in two halves, and any
	 * other value is sent as its toString() in UTF-8. An absent path gets 404.
	 */
	protected final Map<String, Object> routes = new ConcurrentHashMap<>();
	/** Paths answered without a content length (chunked). */
	protected final Set<String> chunked = ConcurrentHashMap.newKeySet();
	/** Each request as {method, path, raw query, body}. */
	protected final List<String[]> requests = new CopyOnWriteArrayList<>();
	private final Map<String, String> savedUrls = new HashMap<>();
	private HttpServer server;
	private ExecutorService pool;
	protected Application app;
	protected String base;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetStatics();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// ISO-8859-1 maps each byte to one char, so the body survives intact whatever encoding
			// the client used; params() decodes it later.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String path = ex.getRequestURI().getPath();
			// Recorded before routing, so 404s and gated requests are counted as well.
			requests.add(new String[] { ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body });
			Object r = routes.get(path);
			if (r == gate) {
				try {
					byte[] apk = apkBytes();
					// The full length is announced up front, so the client keeps waiting on the
					// open stream while only half has come. After 5 s the rest is sent whether or
					// not the gate opened.
					ex.sendResponseHeaders(200, apk.length);
					ex.getResponseBody().write(apk, 0, apk.length / 2);
					ex.getResponseBody().flush();
					gate.await(5, TimeUnit.SECONDS);
					ex.getResponseBody().write(apk, apk.length / 2, apk.length - apk.length / 2);
				} catch (Exception ignored) {
					// the client hung up
				}
				ex.close();
				return;
			}
			byte[] out = r instanceof byte[] ? (byte[]) r : r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				// A length of 0 makes HttpServer use chunked encoding, so an empty body goes out
				// chunked too.
				ex.sendResponseHeaders(200, chunked.contains(path) ? 0 : out.length);
				ex.getResponseBody().write(out);
			}
			ex.close();
		});
		// A gated request holds its thread for up to 5 s; four threads leave room for three gated
		// downloads plus one more request.
		pool = Executors.newFixedThreadPool(4);
		server.setExecutor(pool);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Read before the loop, which also rewrites SERVER_BASE_URL.
		String oldBase = AdManager.SERVER_BASE_URL;
		for (String f : URL_FIELDS) {
			Field fd = AdManager.class.getField(f);
			String old = (String) fd.get(null);
			savedUrls.put(f, old);
			// E.g. a field equal to SERVER_BASE_URL + "adlist.json" becomes base + "adlist.json".
			fd.set(null, base + old.substring(oldBase.length()));
		}
	}

	@After
	public void stopHost() throws Exception {
		// Opens the gate first, so handler threads blocked on it return instead of waiting out
		// their 5 s.
		gate.countDown();
		server.stop(0);
		pool.shutdownNow();
		for (Map.Entry<String, String> e : savedUrls.entrySet()) {
			AdManager.class.getField(e.getKey()).set(null, e.getValue());
		}
		resetStatics();
	}

	/**
	 * The start values every test assumes; tests change some of them, e.g. listing the apps sets
	 * AD_WEIGHT_TOTAL to 90.
	 */
	private static void resetStatics() throws Exception {
		setStatic(OfferWallAdapter.class, "appids", null);
		setStatic(OfferWallAdapter.class, "offerWall", null);
		setStatic(AdDataManager.class, "baseParams", new ArrayList<>());
		setStatic(WanghaoAdFloatIconView.class, "floadIconView", null);
		setStatic(PublishStatusUtil.class, "prefs", null);
		setStatic(MobclickAgent.class, "updateListener", null);
		AdManager.AD_WEIGHT_TOTAL = 100;
		AdManager.FLOAT_AD_SHOW_RANDOM = 100;
		AdManager.JUHE_EFFECT_COUNT = 40;
		OfferWallAdapter.OPEN_APP_SAVE_REQUEST_JIFEN = 30;
		WanghaoAdAppListActivity.isJifenWall = false;
	}

	/**
	 * Reaches private fields, but only those declared on c itself, and only static ones, as the
	 * receiver is null.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Polls up to 10 s, idling the main looper each turn. */
	protected static void await(String what, BooleanSupplier cond) throws InterruptedException {
		// The deadline is checked after the condition, so a condition met on the last turn still
		// passes.
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			// Results from background threads reach the views through the main looper, so it is
			// idled before every check.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	protected List<String[]> requestsTo(String path) {
		List<String[]> ret = new ArrayList<>();
		for (String[] r : requests) {
			if (r[1].equals(path)) {
				ret.add(r);
			}
		}
		return ret;
	}

	/** Decodes a query or form body into name -> values, in order. */
	static Map<String, List<String>> params(String raw, String enc) throws Exception {
		Map<String, List<String>> m = new HashMap<>();
		// A null query gives an empty map, but an empty string gives the one entry "" -> [""]. A
		// name without '=' gets "", and names are not decoded.
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			m.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), enc));
		}
		return m;
	}

	protected String cacheDir() {
		return AdManager.getCacheDirPath(app);
	}

	protected File writeCache(String name, String content) throws Exception {
		// The name is appended directly, so cacheDir() ends with a separator; an existing file is
		// overwritten.
		File f = new File(cacheDir() + name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A real package archive: the project's packaged resources (package com.drameria.filejiami, 1.0). */
	static byte[] apkBytes() throws Exception {
		// Relative to the working directory, so tests must run from the project root after the
		// build has packaged the resources.
		return Files.readAllBytes(Paths.get("target/resources.ap_"));
	}

	/** One ad list entry in the format AdDataManager.parse reads. */
	static String ad(String name, String pkg, String apk, int offerWallAction, int weight, int jifen) {
		// Values are inserted without escaping, so they must not hold quotes or backslashes.
		return String.format("{\"name\":\"%s\",\"jianjie\":\"%s intro\",\"icon\":\"icon/%s.png\",\"banner\":\"\","
				+ "\"float\":\"\",\"fullScreen\":\"\",\"detail\":\"detail/%s.html\",\"apk\":\"%s\",\"fileSize\":\"1.5M\","
				+ "\"packageName\":\"%s\",\"downloadCount\":\"100\",\"bannerAction\":0,\"offerWallAction\":%d,"
				+ "\"weight\":%d,\"jifen\":%d}", name, name, name, name, apk, pkg, offerWallAction, weight, jifen);
	}

	/** appid.json with the given banner and interstitial arrays (JSON text), offer wall and price. */
	static String appid(String banner, String interstitial, String offerWall, int jifen) {
		return "{\"status\":1,\"appids\":{\"baidu\":{\"app_id\":\"b1\",\"app_sec\":\"s1\"},\"dianjoy\":{\"appid\":\"d1\"}},"
				+ "\"banner\":" + org.json.JSONObject.quote(banner) + ",\"interstitial\":" + org.json.JSONObject.quote(interstitial)
				+ ",\"offerwall\":\"" + offerWall + "\",\"publishStrategy\":2,\"offerWallJifen\":" + jifen + "}";
	}

	protected android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Drains started services up to the first one with the given op_type (null if none). */
	protected Intent nextService(int opType) {
		Intent i;
		// Services ahead of the match are consumed and lost; with no match the queue ends empty.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getIntExtra("op_type", -1) == opType) {
				return i;
			}
		}
		return null;
	}
}
