package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.drameria.ad.adapter.OfferWallAdapter;
import com.drameria.ad.util.AdManager;
import com.drameria.filejiami.R;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The self-update check that building the offer wall starts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest extends AdTestBase {
	private Activity activity;

	@Before
	public void onlineFlagKnown() throws Exception {
		// The config must be in the cache before getInstance starts the update check.
		writeCache("appid.json", appid("[]", "[]", "wanghao", 30));
		// With the online flag already set, building the adapter asks no server for it.
		prefs().edit().putBoolean(OfferWallAdapter.XML_NODE_ONLIE_VALUE, true).commit();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void onWifiTheNewVersionIsFetchedButAnUnsignedApkIsNotOffered() throws Exception {
		// A connected Wi-Fi network, so the new version is downloaded.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		routes.put("/updateapp.php", "{\"status\":1,\"url\":\"" + base + "new.apk\"}");
		routes.put("/new.apk", apkBytes());
		OfferWallAdapter.getInstance(activity);
		File apk = new File(AdManager.getAPKDirPath(app) + app.getPackageName() + ".apk");
		long size = apkBytes().length;
		// The download is asynchronous; it is done once the file has the full size.
		await("update downloaded", () -> apk.length() == size);

		// Element 2 of a recorded request is its query string.
		Map<String, List<String>> query = params(requestsTo("/updateapp.php").get(0)[2], "UTF-8");
		assertEquals(Arrays.asList(app.getPackageName()), query.get("packageName"));
		assertEquals(Arrays.asList("1.0"), query.get("version"));
		assertEquals(Arrays.asList("default"), query.get("appChannel"));
		assertTrue(new File(cacheDir() + "updateapp.json").exists());
		// Gives the background check time to finish, so a false flag is its result and not a race.
		Thread.sleep(200);
		assertFalse("an APK not signed like the app is never offered", prefs().getBoolean("_update_app_downloaded", false));

		// the answer is cached for a day: no second request
		OfferWallAdapter.getInstance(activity);
		// Gives a second request time to be made if the cached answer were ignored.
		Thread.sleep(200);
		assertEquals(1, requestsTo("/updateapp.php").size());
	}

	@Test
	public void aDownloadedUpdateIsOfferedAtMostEveryFiveMinutesUntilInstalled() {
		// A finished download makes getInstance offer it instead of checking the server.
		prefs().edit().putBoolean("_update_app_downloaded", true).commit();
		OfferWallAdapter.getInstance(activity);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.dianjoy_tip_text)).getText().toString().contains("最新版本"));
		// The offer time is stored; it throttles the next offer.
		assertTrue(System.currentTimeMillis() - prefs().getLong("_update_app_tip_last_time", 0) < 60_000);

		// Cleared so that any new dialog would show up below.
		ShadowAlertDialog.reset();
		OfferWallAdapter.getInstance(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// A second offer within five minutes is skipped. While a download waits, the server is not
		// asked again.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(requestsTo("/updateapp.php").isEmpty());

		// once the user installs it, updates are checked for again
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().getBoolean("_update_app_downloaded", true));
	}
}
