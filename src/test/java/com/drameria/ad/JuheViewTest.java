package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drameria.filejiami.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JuheViewTest extends AdTestBase {

	/**
	 * Depth-first search of the view tree: true if any TextView shows exactly this text. A view
	 * that is neither a TextView nor a ViewGroup yields false.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void bannerAndInterstitialShowTheAdApp() throws Exception {
		// The ad list is served from the cache, so the test needs no ad server (checked at the
		// end).
		writeCache("adlist.json", "[" + ad("BannerApp", "com.example.banner", base + "x.apk", 1, 100, 5) + "]");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Slot "0,24" spans the whole day, so the picked network does not depend on the clock.
		writeCache("appid.json", appid("[{\"t\":\"0,24\",\"r\":\"100\",\"p\":\"b_wanghao\"}]",
				"[{\"t\":\"0,24\",\"r\":\"100\",\"p\":\"f_wanghao\"}]", "wanghao", 30));
		WanghaoJUHEView juhe = new WanghaoJUHEView(a);
		juhe.startBannerLoadAd();
		assertEquals(1, juhe.getChildCount());
		assertTrue(juhe.getChildAt(0) instanceof WanghaoAdView);
		// Loading is asynchronous, hence await rather than a direct assert.
		await("banner content", () -> shows(juhe, "BannerApp"));
		// The success counter is keyed by the slot's "p" value plus "_success".
		await("success counted", () -> prefs().getInt("b_wanghao_success", 0) == 1);

		// a banner click (bannerAction 0) opens the detail screen with its browser bar
		juhe.getChildAt(0).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(1, detail.getIntExtra("showBottomToolBar", -1));
		Activity d0 = Robolectric.buildActivity(WanghaoAdDetailActivity.class, detail).setup().get();
		assertEquals(View.VISIBLE, d0.findViewById(R.id.browser_bottom_toolbar).getVisibility());
		assertEquals(View.GONE, d0.findViewById(R.id.download_bottom_toolbar).getVisibility());

		// the first three requests of an install show nothing, even when forced
		for (int i = 0; i < 3; i++) {
			// These calls still raise InterstitialRequestTimes: after the fourth call it reads 4.
			juhe.startInterstitialAd(a, true);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		juhe.startInterstitialAd(a, true);
		assertEquals(4, prefs().getInt("InterstitialRequestTimes", 0));
		await("interstitial", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("BannerApp", shadowOf(d).getTitle().toString());
		// Both cached files answer everything, so no server is asked.
		assertTrue(requestsTo("/getappid.php").isEmpty());
		assertTrue(requestsTo("/getad.php").isEmpty());
	}

	@Test
	public void outsideEverySlotFallsBackToTheLastListedSlot() throws Exception {
		writeCache("adlist.json", "[" + ad("BannerApp", "com.example.banner", base + "x.apk", 1, 100, 5) + "]");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Hours are built from the current one modulo 24, so the test holds at any time of day.
		// Starting at h + 3 keeps the slots clear of the hour even if the clock ticks over during
		// the run.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// neither slot contains the current hour (nor the next one); Baidu's is listed first
		String slots = "[{\"t\":\"" + (h + 3) % 24 + "," + (h + 5) % 24 + "\",\"r\":\"100\",\"p\":\"%s_baidu\"},"
				+ "{\"t\":\"" + (h + 6) % 24 + "," + (h + 8) % 24 + "\",\"r\":\"100\",\"p\":\"%s_wanghao\"}]";
		writeCache("appid.json", appid(String.format(slots, "b", "b"), String.format(slots, "f", "f"), "wanghao", 30));
		// each view parses the schedule again; every one takes the second slot
		WanghaoJUHEView juhe = null;
		// Repeating the pick makes a choice that varied between views likely to show.
		for (int i = 0; i < 8; i++) {
			juhe = new WanghaoJUHEView(a);
			juhe.startBannerLoadAd();
			assertTrue(juhe.getChildAt(0) instanceof WanghaoAdView);
		}
		// The next forced request becomes the fourth, past the three that show nothing.
		prefs().edit().putInt("InterstitialRequestTimes", 3).commit();
		juhe.startInterstitialAd(a, true);
		await("fallback interstitial", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void slotPastMidnightTakesItsOwnFirstHour() throws Exception {
		writeCache("adlist.json", "[" + ad("BannerApp", "com.example.banner", base + "x.apk", 1, 100, 5) + "]");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// a slot past midnight starting at the current hour (at midnight: one ending at it), then the
		// fallback, Baidu's, away from it
		String slots = "[{\"t\":\"" + (h > 0 ? h + "," + (h - 1) : "1,0") + "\",\"r\":\"100\",\"p\":\"%s_wanghao\"},"
				+ "{\"t\":\"" + (h + 3) % 24 + "," + (h + 5) % 24 + "\",\"r\":\"100\",\"p\":\"%s_baidu\"}]";
		writeCache("appid.json", appid(String.format(slots, "b", "b"), String.format(slots, "f", "f"), "wanghao", 30));
		WanghaoJUHEView juhe = new WanghaoJUHEView(a);
		juhe.startBannerLoadAd();
		assertTrue(juhe.getChildAt(0) instanceof WanghaoAdView);
		// As above: the next request is the fourth, so it can show.
		prefs().edit().putInt("InterstitialRequestTimes", 3).commit();
		juhe.startInterstitialAd(a, true);
		await("interstitial", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}
