package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.AdManager;
import com.drameria.filejiami.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest extends AdTestBase {

	/**
	 * The four weights are 50, 30, 10 and 10. "Self" uses this app's own package, so it counts as
	 * installed and is left out.
	 */
	private ListView open(boolean jifenWall) throws Exception {
		writeCache("adlist.json", "[" + ad("GameA", "com.example.a", base + "a.apk", 1, 50, 20) + ","
				+ ad("GameB", "com.example.b", base + "b.apk", 0, 30, 10) + ","
				+ ad("GameC", "com.example.c", base + "slow.apk", 1, 10, 5) + ","
				+ ad("Self", app.getPackageName(), base + "s.apk", 1, 10, 5) + "]");
		Intent intent;
		// Goes through openOfferWall so the test uses the intent the app itself builds.
		if (jifenWall) {
			Activity more = Robolectric.buildActivity(Activity.class).setup().get();
			WanghaoAdView.openOfferWall(more, true);
			intent = shadowOf(more).getNextStartedActivity();
		} else {
			intent = new Intent(app, WanghaoAdAppListActivity.class);
		}
		ListView list = Robolectric.buildActivity(WanghaoAdAppListActivity.class, intent).setup().get()
				.findViewById(R.id.more_app_list);
		// Waits until every row is laid out, since row() reads children by position.
		await("list rows", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	/**
	 * Child index equals adapter position only while nothing is scrolled and all rows fit.
	 */
	private static View row(ListView list, int i) {
		return list.getChildAt(i);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** op_type 0 for an app whose APK is /NAME.apk on the host. */
	private Intent add(String name) {
		AdAppEntity e = new AdAppEntity();
		e.setName(name);
		e.setPackageName("com.example." + name);
		e.setApkUrl(base + name + ".apk");
		e.setFilePath(AdManager.getAPKDirPath(app) + name + ".apk");
		return new Intent(app, WanghaoAdDownloadService.class).putExtra("op_type", 0).putExtra("data", e);
	}

	/**
	 * Counts live threads by the class-name suffix of the service's download thread.
	 */
	private static long downloadThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("$AppDownloadThread") && t.isAlive()).count();
	}

	@Test
	public void offerWallRowsShowAppsAndButtonStates() throws Exception {
		// GameB already has a valid archive, so it gets the install button; GameC has a broken
		// one.
		Files.write(new File(WanghaoAdView.getDownloadedFilePath(app, "com.example.b")).toPath(), apkBytes());
		File broken = new File(WanghaoAdView.getDownloadedFilePath(app, "com.example.c"));
		Files.write(broken.toPath(), "not an apk".getBytes());
		routes.put("/icon/GameA.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		ListView list = open(true);

		// the installed package (the app itself) is left out, and only the shown apps weigh
		assertEquals(3, list.getAdapter().getCount());
		// 50 + 30 + 10 = 90; Self's 10 is not counted.
		assertEquals(90, AdManager.AD_WEIGHT_TOTAL);
		View a = row(list, 0);
		assertEquals("GameA", text(a, R.id.title));
		assertEquals("GameA intro", text(a, R.id.jianjie));
		assertEquals("1.5M", text(a, R.id.game_size));
		assertEquals(View.VISIBLE, a.findViewById(R.id.jifen).getVisibility());
		assertEquals("下载", text(a, R.id.btn_download));
		assertEquals("安装", text(row(list, 1), R.id.btn_download));
		// a broken archive is deleted and its app offered for download again
		assertEquals("下载", text(row(list, 2), R.id.btn_download));
		assertFalse(broken.exists());

		// an app whose offer-wall action is not 1 opens its detail page from the list
		shadowOf(app).clearNextStartedActivities();
		list.performItemClick(row(list, 1), 1, 1);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(WanghaoAdDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("GameB", ((AdAppEntity) detail.getSerializableExtra("data")).getName());
		assertTrue(detail.getBooleanExtra("fromAppList", false));
		assertEquals(0, detail.getIntExtra("showBottomToolBar", -1));

		// the recommended list (not the offer wall) hides the points
		ListView plain = open(false);
		assertEquals(View.GONE, row(plain, 0).findViewById(R.id.jifen).getVisibility());

		// the offer wall's points label carries the app's points
		assertTrue("points label: '" + text(a, R.id.jifen) + "'", text(a, R.id.jifen).contains("20"));

		// an icon the system reclaims under memory pressure is loaded again
		WanghaoAdAppListActivity act = (WanghaoAdAppListActivity) list.getContext();
		String icon = base + "icon/GameA.png";
		// Waits until no image thread is left, so a late download cannot refill the cache after
		// the clear.
		await("icon loads end", () -> act.imageCache.containsKey(icon) && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("$AdImageDownloadThread")));
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the reference has the same effect as the system reclaiming the bitmap.
		act.imageCache.get(icon).clear();
		// A null convert view forces a fresh bind, which meets the emptied reference.
		list.getAdapter().getView(0, null, list);
		await("icon cached again", () -> act.imageCache.get(icon).get() != null);

		// an installed app's row (status 5) launches it
		((AdAppEntity) list.getAdapter().getItem(0)).setDownloadStatus(5);
		Button launch = list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download);
		assertEquals("启动", launch.getText().toString());
		assertTrue(launch.isEnabled());
		launch.performClick();
		assertEquals("GameA", ((AdAppEntity) nextService(5).getSerializableExtra("data")).getName());
	}

	@Test
	public void rowDownloadGoesThroughServiceToInstallCancelAndLaunch() throws Exception {
		routes.put("/a.apk", apkBytes());
		routes.put("/slow.apk", gate);
		ListView list = open(true);
		Button btn = row(list, 0).findViewById(R.id.btn_download);
		btn.performClick();
		// Until the service reports back, the row shows the waiting text and cannot be clicked
		// again.
		assertEquals("等待..", btn.getText().toString());
		assertFalse(btn.isEnabled());

		// The click only queues the intent; the service is built from it by hand, so nothing
		// downloads before this.
		Intent add = nextService(0);
		assertEquals("GameA", ((AdAppEntity) add.getSerializableExtra("data")).getName());
		shadowOf(app).clearNextStartedActivities();
		ServiceController<WanghaoAdDownloadService> sc = Robolectric.buildService(WanghaoAdDownloadService.class, add)
				.create().startCommand(0, 1);
		WanghaoAdDownloadService svc = sc.get();
		try {
			await("install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			// Saved in the cache directory under the URL's last segment.
			assertEquals(cacheDir() + "a.apk", apk.getPath());
			assertTrue(WanghaoAdView.isOK2apk(app, apk.getPath()));
			assertFalse(new File(apk.getPath() + ".temp").exists());
			assertNull("timer stops when nothing is left to download", svc.mTimer);
			// the service's broadcast turns the row into an install button
			await("row A downloaded", () -> ((AdAppEntity) list.getAdapter().getItem(0)).getDownloadStatus() == 2);
			assertEquals("安装", text(list.getAdapter().getView(0, null, list), R.id.btn_download));

			// a second download is taken up while running, and op_type 1 drops it from the tasks
			row(list, 2).findViewById(R.id.btn_download).performClick();
			Intent addC = nextService(0);
			AdAppEntity c = (AdAppEntity) addC.getSerializableExtra("data");
			// The same controller is reused so every command reaches one service instance.
			sc.withIntent(addC).startCommand(0, 2);
			await("row C downloading", () -> ((AdAppEntity) list.getAdapter().getItem(2)).getDownloadStatus() == 1);
			sc.withIntent(new Intent(app, WanghaoAdDownloadService.class).putExtra("op_type", 1).putExtra("data", c))
					.startCommand(0, 3);
			await("row C cancelled", () -> ((AdAppEntity) list.getAdapter().getItem(2)).getDownloadStatus() == 0);
			assertNull("timer stops once the only download is cancelled", svc.mTimer);
			assertEquals(2, ((AdAppEntity) list.getAdapter().getItem(0)).getDownloadStatus());
			// the cancelled download stops and is not stored, even once the host sends the rest
			gate.countDown();
			await("download thread ends", () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("$AppDownloadThread")));
			assertEquals(AdManager.getAPKDirPath(app) + "com.example.c.apk", WanghaoAdView.getDownloadedFilePath(app, "com.example.c"));
			assertFalse(new File(cacheDir() + "slow.apk").exists());

			// the row's install button (op_type 4) installs the APK on disk without downloading it again
			list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download).performClick();
			sc.withIntent(nextService(4)).startCommand(0, 4);
			assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
			// The install used the file on disk: the host saw only the first request.
			assertEquals(1, requestsTo("/a.apk").size());

			// op_type 5 starts the installed package's launch intent
			PackageInfo pi = new PackageInfo();
			pi.packageName = "com.example.game";
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pi.packageName;
			// Both the package and its launcher activity are registered so that a launch intent
			// resolves.
			shadowOf(app.getPackageManager()).installPackage(pi);
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pi.packageName;
			ri.activityInfo.name = pi.packageName + ".Main";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pi.packageName), ri);
			AdAppEntity game = new AdAppEntity();
			game.setPackageName(pi.packageName);
			sc.withIntent(new Intent(app, WanghaoAdDownloadService.class).putExtra("op_type", 5).putExtra("data", game))
					.startCommand(0, 5);
			Intent launch = shadowOf(app).getNextStartedActivity();
			assertEquals(pi.packageName + ".Main", launch.getComponent().getClassName());
			// Started from a service, the launch needs a new task.
			assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		} finally {
			// Opens the gate so blocked host and download threads end, and cancels the timer,
			// which would otherwise outlive the test.
			gate.countDown();
			if (svc.mTimer != null) {
				svc.mTimer.cancel();
			}
		}
	}

	@Test
	public void failedDownloadIsRetriedThenReportedAndTheQueuedAppFollows() throws Exception {
		routes.put("/slow.apk", apkBytes()); // GameC's APK; GameA's is not on the host, which answers 404
		routes.put("/b.apk", "not an apk"); // GameB's download is no package archive
		ListView list = open(true);
		row(list, 0).findViewById(R.id.btn_download).performClick();
		ServiceController<WanghaoAdDownloadService> sc = Robolectric.buildService(WanghaoAdDownloadService.class,
				nextService(0)).create().startCommand(0, 1);
		try {
			// Status 3 follows A's first failed try; B and C are queued while A keeps retrying.
			await("A failed once", () -> ((AdAppEntity) list.getAdapter().getItem(0)).getDownloadStatus() == 3);
			row(list, 1).findViewById(R.id.btn_download).performClick();
			sc.withIntent(nextService(0)).startCommand(0, 2);
			row(list, 2).findViewById(R.id.btn_download).performClick();
			// From here on the only activity started is C's install.
			shadowOf(app).clearNextStartedActivities();
			sc.withIntent(nextService(0)).startCommand(0, 3);
			await("failure toast", () -> ShadowToast.showedToast("GameA下载失败!"));
			// Every try at A hit a 404.
			assertEquals(WanghaoAdDownloadService.MAX_RETRY_COUNT, requestsTo("/a.apk").size());
			// an archive that proves invalid counts as a failed try too
			await("B's failure toast", () -> ShadowToast.showedToast("GameB下载失败!"));
			assertEquals(WanghaoAdDownloadService.MAX_RETRY_COUNT, requestsTo("/b.apk").size());
			await("C's install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
			assertEquals(cacheDir() + "slow.apk", shadowOf(app).getNextStartedActivity().getData().getPath());
			// only C's "done" notice is left: no progress of the failed ones, no "done" for B's bad archive
			List<Notification> left = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
			assertEquals(1, left.size());
			assertEquals("GameC下载完成", left.get(0).tickerText.toString());

			// the failed download's button ("暂停中") starts it again
			await("A's row paused", () -> "暂停中".equals(text(row(list, 0), R.id.btn_download)));
			row(list, 0).findViewById(R.id.btn_download).performClick();
			assertEquals("GameA", ((AdAppEntity) nextService(0).getSerializableExtra("data")).getName());
		} finally {
			if (sc.get().mTimer != null) {
				sc.get().mTimer.cancel();
			}
		}
	}

	@Test
	public void atMostThreeDownloadsRunAndOneOfUnknownLengthIsInstalled() throws Exception {
		routes.put("/d1.apk", gate);
		routes.put("/d2.apk", gate);
		routes.put("/d3.apk", gate);
		routes.put("/d4.apk", apkBytes());
		chunked.add("/d4.apk"); // no content length
		// Threads left from earlier tests in this JVM would skew the count of three.
		await("no download left from other tests", () -> downloadThreads() == 0);
		ServiceController<WanghaoAdDownloadService> sc = Robolectric.buildService(WanghaoAdDownloadService.class).create();
		try {
			for (int i = 1; i <= 4; i++) {
				sc.withIntent(add("d" + i)).startCommand(0, i);
				int n = i;
				// Each request must reach the host before the next add, so d1 to d3 are the
				// running ones. d4 is not awaited, as it only queues.
				await("download " + i + " asked for", () -> n == 4 || requests.size() == n);
			}
			assertEquals("the fourth waits for a free place", 3, downloadThreads());
			List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
			// Four notices, because the queued download has one as well.
			assertEquals(4, shown.size());
			for (Notification n : shown) {
				assertTrue("progress notices stay while downloading", (n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
			}

			// Frees d1 to d3; d4 then runs with no known length.
			gate.countDown();
			List<String> installed = new ArrayList<>();
			await("four installs", () -> {
				// Drains every install intent started so far, each turn.
				for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
					installed.add(i.getData().getLastPathSegment());
				}
				return installed.size() == 4;
			});
			assertTrue(installed.contains("d4.apk"));
			assertNull(sc.get().mTimer);
		} finally {
			gate.countDown();
			if (sc.get().mTimer != null) {
				sc.get().mTimer.cancel();
			}
		}
	}

	@Test
	public void destroyedServiceStopsItsProgressTimer() throws Exception {
		routes.put("/d1.apk", gate);
		ServiceController<WanghaoAdDownloadService> sc = Robolectric.buildService(WanghaoAdDownloadService.class, add("d1"))
				.create().startCommand(0, 1);
		Timer timer = sc.get().mTimer;
		sc.destroy();
		// Timer.schedule throws IllegalStateException once the timer has been cancelled, so this
		// proves destroy cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void belowAndroid13TheListHearsTheService() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// The activity is created under API level 32, and SDK_INT is restored right after, even on
		// failure.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
		ListView list;
		try {
			list = open(false);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		row(list, 0).findViewById(R.id.btn_download).performClick();
		// op_type 3 carries no app, and this service never got GameA's add, so its answer holds no
		// task for that row.
		Robolectric.buildService(WanghaoAdDownloadService.class, new Intent().putExtra("op_type", 3)).create().startCommand(0, 1);
		await("the service's refresh resets the waiting row", () -> ((AdAppEntity) list.getAdapter().getItem(0)).getDownloadStatus() == 0);
	}

	@Test
	public void listWithoutCacheOrHostStopsLoadingAndSaysSo() throws Exception {
		Activity list = Robolectric.buildActivity(WanghaoAdAppListActivity.class).setup().get();
		await("loading ends", () -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("对不起，获取信息失败，请重试！", ShadowToast.getTextOfLatestToast());
	}
}
