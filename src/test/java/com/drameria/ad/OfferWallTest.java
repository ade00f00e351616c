package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.drameria.ad.adapter.OfferWallAdapter;
import com.drameria.ad.adapter.defaults.DianJoyOfferWallAdapter;
import com.drameria.ad.adapter.defaults.WanghaoOfferWallAdapter;
import com.drameria.filejiami.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest extends AdTestBase {
	private Activity activity;

	@Before
	public void onlineFlagKnown() {
		// the online flag is already set, so building an adapter asks no server
		prefs().edit().putBoolean(OfferWallAdapter.XML_NODE_ONLIE_VALUE, true).commit();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private OfferWallAdapter wall(String name) throws Exception {
		// Clearing the static appids makes getInstance read the appid.json written below, not one
		// kept from an earlier call.
		setStatic(OfferWallAdapter.class, "appids", null);
		// 25 becomes the unlock price, checked at the end of
		// getInstanceTakesTheConfiguredWallElseTheDefault.
		writeCache("appid.json", appid("[]", "[]", name, 25));
		return OfferWallAdapter.getInstance(activity);
	}

	/** Opens the unlock dialog, checks its tip and presses its positive button. */
	private void unlock(OfferWallAdapter w, int points, String... nodes) {
		w.openFunction("Locked. ", nodes);
		// The dialog is posted to the main looper, so it only exists after idling.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String tip = ((TextView) d.findViewById(R.id.dianjoy_tip_text)).getText().toString();
		// The tip starts with the prefix given to openFunction, then the balance and the price.
		assertTrue(tip, tip.startsWith("Locked. 您当前积分为" + points + "积分，要永久开启该功能只需要25积分"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void pointsStartAtZeroAndSpendingNeedsEnough() {
		assertEquals(0, WanghaoAdView.getMoney(app));
		assertFalse(WanghaoAdView.spendMoney(app, 1));
		WanghaoAdView.addMoney(app, 25);
		WanghaoAdView.addMoney(app, 5);
		// Spending more than the balance returns false and leaves the balance at 30.
		assertFalse(WanghaoAdView.spendMoney(app, 31));
		assertEquals(30, WanghaoAdView.getMoney(app));
		assertTrue(WanghaoAdView.spendMoney(app, 30));
		assertEquals(0, WanghaoAdView.getMoney(app));
	}

	@Test
	public void getInstanceTakesTheConfiguredWallElseTheDefault() throws Exception {
		assertEquals(WanghaoOfferWallAdapter.class, wall("wanghao").getClass());
		assertEquals(DianJoyOfferWallAdapter.class, wall("dianjoy").getClass());
		// An unknown wall name falls back to the Wanghao adapter.
		assertEquals(WanghaoOfferWallAdapter.class, wall("nosuchwall").getClass());
		assertEquals("the price comes from appid.json", 25, OfferWallAdapter.OPEN_APP_SAVE_REQUEST_JIFEN);
	}

	@Test
	public void unlockSpendsPointsAndMarksTheFunctionsOnlyWhenAffordable() throws Exception {
		OfferWallAdapter w = wall("wanghao");
		WanghaoAdView.addMoney(app, 40);
		unlock(w, 40, "f1", "f2");
		// 40 - 25 = 15: one price unlocks every node passed in a single call.
		assertEquals(15, WanghaoAdView.getMoney(app));
		assertTrue(prefs().getBoolean("f1", false));
		assertTrue(prefs().getBoolean("f2", false));
		assertEquals("恭喜，操作成功！", ShadowToast.getTextOfLatestToast());

		// 15 < 25, so nothing is spent and f3 stays unset.
		unlock(w, 15, "f3");
		assertEquals(15, WanghaoAdView.getMoney(app));
		assertFalse(prefs().getBoolean("f3", false));
		assertEquals("对不起，积分不足，您当前积分为15积分", ShadowToast.getTextOfLatestToast());

		// DianJoy keeps its own balance (0 here), so local points don't help
		unlock(wall("dianjoy"), 0, "f4");
		assertEquals(15, WanghaoAdView.getMoney(app));
		assertFalse(prefs().getBoolean("f4", false));
		assertEquals("对不起，积分不足，您当前积分为0积分", ShadowToast.getTextOfLatestToast());
	}
}
