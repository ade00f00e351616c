package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.drameria.ad.adapter.defaults.BaiduBannerAdapter;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdCountingTest extends AdTestBase {

	/**
	 * Parses entry 2 of the i-th recorded /adcount.php request as UTF-8 parameters.
	 */
	private Map<String, List<String>> countRequest(int i) throws Exception {
		return params(requestsTo("/adcount.php").get(i)[2], "UTF-8");
	}

	@Test
	public void adapterCountersUploadEveryNthEventAndResetWhenAccepted() throws Exception {
		writeCache("appid.json", appid("[]", "[]", "wanghao", 30));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		BaiduBannerAdapter ad = new BaiduBannerAdapter(new WanghaoJUHEView(a), new AppId(a), "b_baidu");
		ad.getAdView();
		AdManager.JUHE_EFFECT_COUNT = 3;
		routes.put("/adcount.php", "{\"status\":0}");
		ad.onAdFailed("1");
		ad.onAdFailed("2");
		// Two failures are stored but stay below the threshold of 3, so nothing is sent yet.
		assertEquals(2, prefs().getInt("b_baidu_failed", 0));
		ad.onAdFailed("3");
		// The upload is asynchronous, so the test waits instead of asserting at once.
		await("first upload", () -> requestsTo("/adcount.php").size() == 1);
		assertEquals(Arrays.asList(app.getPackageName()), countRequest(0).get("packageName"));
		assertEquals("b_baidu_failed", countRequest(0).get("action").get(0));
		assertEquals("3", countRequest(0).get("count").get(0));

		// a refused upload keeps counting; an accepted one resets the counter
		routes.put("/adcount.php", "{\"status\":1}");
		// Status 0 kept the count at 3, so three more failures reach 6, another multiple.
		for (int i = 0; i < 3; i++) {
			ad.onAdFailed("x");
		}
		await("accepted upload resets", () -> requestsTo("/adcount.php").size() == 2
				&& prefs().getInt("b_baidu_failed", -1) == 0);
		List<String> counts = countRequest(1).get("count");
		assertEquals("6", counts.get(counts.size() - 1));

		// the first event of a kind never uploads, even when every event is a multiple
		AdManager.JUHE_EFFECT_COUNT = 1;
		ad.onAdShow(null);
		assertEquals(1, prefs().getInt("b_baidu_success", 0));
		ad.onAdClick(null);
		ad.onAdClick(null);
		// The second click uploads, and the accepted response resets the counter to 0.
		await("click upload", () -> prefs().getInt("b_baidu_click", -1) == 0);
		assertEquals(3, requestsTo("/adcount.php").size());
		List<String> actions = countRequest(2).get("action");
		assertEquals("b_baidu_click", actions.get(actions.size() - 1));
	}

	private ApplicationInfo ownInfo() {
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
	}

	@Test
	public void eachCountCarriesItsOwnParamsOnceWithSpacesKept() throws Exception {
		// A label with a space checks that appName arrives with the space kept.
		ownInfo().nonLocalizedLabel = "File Locker";
		routes.put("/adcount.php", "{\"status\":0}");
		AdDataManager.countData(app, "b_baidu_click", 5);
		await("first count", () -> requestsTo("/adcount.php").size() == 1);
		// Changed between the two counts, so the second request must carry publishStatus true.
		prefs().edit().putBoolean("online_value", true).commit();
		AdDataManager.countData(app, "b_baidu_failed", 7);
		await("second count", () -> requestsTo("/adcount.php").size() == 2);
		Map<String, List<String>> q = countRequest(1);
		assertEquals(Arrays.asList("b_baidu_failed"), q.get("action"));
		assertEquals(Arrays.asList("7"), q.get("count"));
		assertEquals(Arrays.asList("true"), q.get("publishStatus"));
		assertEquals(Arrays.asList("File Locker"), q.get("appName"));
	}

	@Test
	public void aMissingMetaDataBundleOrKeySendsEmptyValues() throws Exception {
		routes.put("/adcount.php", "{\"status\":0}");
		ownInfo().metaData = null;
		AdDataManager.countData(app, "b_baidu_click", 5);
		await("count without meta-data", () -> requestsTo("/adcount.php").size() == 1);
		assertEquals(Arrays.asList(""), countRequest(0).get("publishChannel"));

		// Clears the stored base parameters so the next count reads the new empty Bundle.
		setStatic(AdDataManager.class, "baseParams", new ArrayList<>());
		ownInfo().metaData = new Bundle();
		AdDataManager.countData(app, "b_baidu_click", 5);
		await("count without keys", () -> requestsTo("/adcount.php").size() == 2);
		Map<String, List<String>> q = countRequest(1);
		assertEquals(Arrays.asList(""), q.get("umengKey"));
		assertEquals(Arrays.asList("b_baidu_click"), q.get("action"));
		// deviceId is still sent exactly once.
		assertEquals(1, q.get("deviceId").size());
	}

	/** The packaged resources with the package name swapped for another of the same length. */
	private static byte[] apkOf(String pkg) throws Exception {
		// Reads the UTF-16LE bytes of the name as one char per byte, so replace edits the raw
		// manifest bytes. An equal-length name keeps every offset in the file valid.
		String from = new String("com.drameria.filejiami".getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1);
		String to = new String(pkg.getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(apkBytes()));
				ZipOutputStream out = new ZipOutputStream(bo)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				byte[] b = in.readAllBytes();
				if (e.getName().equals("AndroidManifest.xml")) {
					b = new String(b, StandardCharsets.ISO_8859_1).replace(from, to).getBytes(StandardCharsets.ISO_8859_1);
				}
				// A fresh ZipEntry per file keeps the original sizes and CRCs from being reused
				// for the changed manifest.
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(b);
			}
		}
		return bo.toByteArray();
	}

	private void install(String pkg, String version) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	@Test
	public void offerWallInstallRewardsOnlyADownloadedMatchingApk() throws Exception {
		String pkg = "com.example.reward.app";
		writeCache("adlist.json", "[" + ad("Reward", pkg, base + "r.apk", 1, 10, 35) + "]");
		Files.write(new File(AdManager.getAPKDirPath(app) + "r.apk").toPath(), apkOf(pkg));
		// getApkInfo gives "<package>_<version>", here "<package>_1.0".
		assertEquals(pkg + "_1.0", AdDataManager.getApkInfo(AdManager.getAPKDirPath(app) + "r.apk", app));
		routes.put("/offerwallcount.php", "{\"status\":0,\"info\":\"refused\"}");

		// installed in another version than the downloaded APK: nothing asked, nothing given
		install(pkg, "2.0");
		int shown = ShadowToast.shownToastCount();
		AdDataManager.countOfferWallData(app, pkg);
		await("failure notice", () -> ShadowToast.shownToastCount() > shown);
		assertTrue(requestsTo("/offerwallcount.php").isEmpty());
		assertFalse(prefs().getBoolean(AdDataManager.getAccessedPackageName(pkg), false));

		install(pkg, "1.0");
		AdDataManager.countOfferWallData(app, pkg);
		await("refusal", () -> "refused".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(pkg), params(requestsTo("/offerwallcount.php").get(0)[2], "UTF-8").get("installedPackageName"));
		// Status 0 shows the server's info text as a toast and adds no points.
		assertEquals(0, WanghaoAdView.getMoney(app));

		routes.put("/offerwallcount.php", "{\"status\":1}");
		AdDataManager.countOfferWallData(app, pkg);
		// Status 1 credits the ad's 35 points and marks the package as accessed.
		await("reward", () -> WanghaoAdView.getMoney(app) == 35
				&& prefs().getBoolean(AdDataManager.getAccessedPackageName(pkg), false));
	}

	@Test
	public void removeAdCacheEmptiesTheSdkDownloadFoldersOnMountedStorage() throws Exception {
		// The cache is removed only when storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		File[] files = { new File(root, "diandong/a.apk"), new File(root, "bddownload/b.apk"),
				new File(root, "bddownload/keep/c.apk"), new File(root, "download/d.apk") };
		for (File f : files) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1 });
		}
		WanghaoJUHEView.removeAdCache();
		// Only files directly inside diandong and bddownload are deleted.
		await("cache files removed", () -> !files[0].exists() && !files[1].exists());
		assertTrue("sub-folders stay", files[2].exists());
		assertTrue("other folders stay", files[3].exists());
	}
}
