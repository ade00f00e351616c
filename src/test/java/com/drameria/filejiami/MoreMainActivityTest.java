package com.drameria.filejiami;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.ad.WanghaoAdAppListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreMainActivityTest {
	private MoreMainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		activity = Robolectric.buildActivity(MoreMainActivity.class).setup().get();
	}

	/**
	 * Clicks a list row by position, which is also passed as the id, with no row view; returns the
	 * next started activity, or null if none started.
	 */
	private Intent click(int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void eachItemReachesItsTarget() {
		Intent help = click(R.id.more_soft_list, 0);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(1, help.getIntExtra("activityFrom", 0));

		assertNull(click(R.id.more_soft_list, 2)); // feedback: the Umeng stand-in opens nothing

		Intent apps = click(R.id.more_us_list, 0);
		assertEquals(WanghaoAdAppListActivity.class.getName(), apps.getComponent().getClassName());
		// The default true makes a missing extra fail the check.
		assertFalse(apps.getBooleanExtra(WanghaoAdAppListActivity.TAG_JIFENWALL, true));

		Intent share = click(R.id.more_us_list, 1);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// A chooser wraps the share; the text sits on the inner intent.
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.share_tips), send.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals(AboutUsActivity.class.getName(), click(R.id.more_us_list, 2).getComponent().getClassName());
	}

	@Test
	public void updateCheckAnswersByTheNetwork() {
		// The first toast appears at once; the answer is posted to the main looper and shows only
		// after idle().
		click(R.id.more_soft_list, 1);
		assertEquals("正在检查更新，请稍等...", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("该版本已经是最行版本了！", ShadowToast.getTextOfLatestToast());

		// Without an active network the update check answers with the network error instead.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.more_soft_list, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("对不起，网络出问题了，请重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAndHomeReturnWhereTheScreenCameFrom() {
		activity.findViewById(R.id.title_back).performClick();
		assertEquals(FileLockerMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// By default back opens the file screen; started with activityFrom 1, home opens the login
		// screen.
		MoreMainActivity fromLogin = Robolectric.buildActivity(MoreMainActivity.class,
				new Intent().putExtra("activityFrom", 1)).setup().get();
		fromLogin.findViewById(R.id.title_home).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(fromLogin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpAndAboutShowTheirTextAndGoBack() {
		Class<?>[] screens = { HelpActivity.class, AboutUsActivity.class };
		String[] texts = { "初始密码为123456", "万能文件保护器" };
		for (int i = 0; i < screens.length; i++) {
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			assertTrue(texts(screen.getWindow().getDecorView()).contains(texts[i]));
			screen.findViewById(R.id.title_back).performClick();
			// Back must finish these screens.
			assertTrue(screen.isFinishing());
		}
	}

	/**
	 * Texts of all TextViews under the view, depth first, one per line; a TextView's text is
	 * returned whole and other leaf views give an empty string.
	 */
	private static String texts(android.view.View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				sb.append(texts(group.getChildAt(i))).append('\n');
			}
		}
		return sb.toString();
	}
}
