package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.util.AdDataManager;
import com.drameria.filejiami.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends AdTestBase {

	private AdAppEntity entity(int status) {
		// Parsed like a real list, so the detail URL is resolved against the host base.
		AdAppEntity e = AdDataManager.parse(app, "[" + ad("GameD", "com.example.d", base + "d.apk", 0, 10, 5) + "]", true).get(0);
		e.setDownloadStatus(status);
		return e;
	}

	private Activity start(AdAppEntity e, int toolbar, boolean fromList) {
		Intent i = new Intent(app, WanghaoAdDetailActivity.class).putExtra("data", e)
				.putExtra("showBottomToolBar", toolbar).putExtra("fromAppList", fromList);
		return Robolectric.buildActivity(WanghaoAdDetailActivity.class, i).setup().get();
	}

	private void broadcast(int status, int progress) {
		// One task keyed by the app's name with the given status and progress, sent on the action
		// the activity reacts to.
		AdAppEntity t = new AdAppEntity("GameD", "", "", "", 0, "1M", status, progress, 0);
		app.sendBroadcast(new Intent("com.drameria.ad.download.message")
				.putExtra("task", new WanghaoAdMyMapEntity(Collections.singletonMap("GameD", t))));
		// The receiver runs on the main looper; idling delivers the broadcast before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Consumes the next started service and checks that it is about GameD.
	 */
	private int opOfNextService() {
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("GameD", ((AdAppEntity) i.getSerializableExtra("data")).getName());
		return i.getIntExtra("op_type", -1);
	}

	@Test
	public void downloadToolbarButtonsAndServiceBroadcasts() throws Exception {
		AdAppEntity e = entity(0);
		// The saved list type is read back by the back button, which reopens the list as the offer
		// wall.
		WanghaoAdView.setAdListType(app, true);
		Activity a = start(e, 0, false);
		assertEquals(e.getDetail_url(), shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(e.getDetail_url().startsWith(base + "detail/"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.download_bottom_toolbar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.browser_bottom_toolbar).getVisibility());
		// Drains the op_type 3 request queued on resume, so the next service started is the
		// button's.
		assertNotNull("resume asks the service for its tasks", nextService(3));

		a.findViewById(R.id.download_btn).performClick();
		assertEquals(0, opOfNextService());

		// progress from the service shows the progress toolbar; del cancels and switches back
		View process = a.findViewById(R.id.process_toolbar), download = a.findViewById(R.id.download_toolbar);
		broadcast(1, 40);
		assertEquals(View.VISIBLE, process.getVisibility());
		assertEquals(View.GONE, download.getVisibility());
		assertEquals(40, ((ProgressBar) a.findViewById(R.id.download_progress)).getProgress());
		a.findViewById(R.id.del).performClick();
		assertEquals(1, opOfNextService());
		assertEquals(View.GONE, process.getVisibility());
		assertEquals(View.VISIBLE, download.getVisibility());

		// a finished download turns the button into op_type 4
		broadcast(1, 90);
		broadcast(2, 100);
		assertEquals(View.GONE, process.getVisibility());
		assertEquals(View.VISIBLE, download.getVisibility());
		a.findViewById(R.id.download_btn).performClick();
		assertEquals(4, opOfNextService());

		a.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("GameD", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(e.getDetail_url()));

		// not opened from the list: back to the list starts it with the saved list type
		a.findViewById(R.id.btn_top_comments).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(WanghaoAdAppListActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra(WanghaoAdAppListActivity.TAG_JIFENWALL, false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void browserToolbarOpensPageAndReturnsToList() throws Exception {
		AdAppEntity e = entity(2);
		// Status 2 with the browser toolbar, opened from the list.
		Activity a = start(e, 1, true);
		assertEquals(View.GONE, a.findViewById(R.id.download_bottom_toolbar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.browser_bottom_toolbar).getVisibility());

		a.findViewById(R.id.out_page_btn).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(e.getDetail_url(), view.getDataString());

		// opened from the list: back only finishes
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btn_top_comments).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void browserBarFollowsTheHistory() throws Exception {
		AdAppEntity e = entity(0);
		Activity a = start(e, 1, true);
		WebView web = a.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(web);
		View prev = a.findViewById(R.id.preview_page_btn), next = a.findViewById(R.id.next_page_btn);
		String page2 = base + "page2.html";
		// the detail page has loaded; a tap on its first link loads page2, which enters the history later
		shadow.pushEntryToHistory(e.getDetail_url());
		// Called before page2 is in the history, as happens on a real tap.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, page2);
		assertTrue(prev.isEnabled());
		assertFalse(next.isEnabled());
		shadow.pushEntryToHistory(page2);

		// back: forward is possible, and refresh reloads the page shown
		prev.performClick();
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		a.findViewById(R.id.refresh_page_btn).performClick();
		assertEquals(e.getDetail_url(), shadow.getLastLoadedUrl());

		// forward again: back is possible, and the browser opens the page shown
		next.performClick();
		assertTrue(prev.isEnabled());
		assertFalse(next.isEnabled());
		a.findViewById(R.id.out_page_btn).performClick();
		assertEquals(page2, shadowOf(a).getNextStartedActivity().getDataString());
	}
}
