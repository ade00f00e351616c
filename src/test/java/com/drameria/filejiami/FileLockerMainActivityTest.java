package com.drameria.filejiami;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.ad.WanghaoAdAppListActivity;
import com.drameria.ad.WanghaoAdFloatIconView;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.filejiami.fileutils.FileInfo;
import com.drameria.filejiami.service.FileDecryptionService;
import com.drameria.filejiami.service.FileEncryptionService;
import com.drameria.filejiami.util.ConstantUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileLockerMainActivityTest {
	private File root;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Files go in external storage, the folder the main screen lists first.
		root = Environment.getExternalStorageDirectory();
	}

	/**
	 * Row names in adapter (display) order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((FileInfo) list.getAdapter().getItem(i)).Name);
		}
		return names;
	}

	/**
	 * Sets isSelected on every row: true for the given names and false for the rest, so earlier
	 * checks are cleared.
	 */
	private static void check(ListView list, String... names) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FileInfo info = (FileInfo) list.getAdapter().getItem(i);
			info.isSelected = Arrays.asList(names).contains(info.Name);
		}
	}

	@Test
	public void listsFoldersFirstAndBrowses() throws Exception {
		new File(root, "b_dir/inner").mkdirs();
		new File(root, "a_dir").mkdirs();
		new File(root, "c.txt").createNewFile();
		new File(root, "a.bin").createNewFile();
		new File(root, "b_dir/x.doc").createNewFile();
		ActivityController<FileLockerMainActivity> controller = Robolectric.buildActivity(FileLockerMainActivity.class).setup();
		FileLockerMainActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.file_list);
		TextView path = (TextView) activity.findViewById(R.id.file_path);
		// Folders come before files, each group sorted by name.
		assertEquals(Arrays.asList("a_dir", "b_dir", "a.bin", "c.txt"), names(list));
		assertEquals(root.getPath(), path.getText().toString());

		// a file row does nothing, a folder row opens the folder
		list.performItemClick(null, 2, 2);
		assertEquals(root.getPath(), path.getText().toString());
		list.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("inner", "x.doc"), names(list));
		assertEquals(new File(root, "b_dir").getPath(), path.getText().toString());

		// the folder is read again on resume
		new File(root, "b_dir/a.new").createNewFile();
		controller.pause().resume();
		// Still folders first, then files by name.
		assertEquals(Arrays.asList("inner", "a.new", "x.doc"), names(list));

		// Back goes up one folder; only at the root does it finish the screen.
		activity.onBackPressed();
		assertEquals(root.getPath(), path.getText().toString());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void buttonsOpenTheOtherScreens() {
		FileLockerMainActivity activity = Robolectric.buildActivity(FileLockerMainActivity.class).setup().get();
		int[] buttons = { R.id.modify_pwd__btn, R.id.system_setting_btn, R.id.more_btn };
		Class<?>[] screens = { PasswordModifyActivity.class, SystemSettingActivity.class, MoreMainActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity consumes the intent, so each round sees only its own button's
			// start.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// with nothing checked, nothing is handed to the services
		activity.findViewById(R.id.encryption_btn).performClick();
		assertEquals("请选择要加密的文件！", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.decryption_btn).performClick();
		assertEquals("请选择要解密的文件！", ShadowToast.getTextOfLatestToast());
		// No service request is queued when nothing is checked.
		assertNull(TestSupport.nextService(FileEncryptionService.class));
	}

	/** Runs the screen's requests to the service; each request's toast comes after its output is written. */
	private static void runServices(Class<? extends android.app.Service> service, int count) throws Exception {
		ShadowToast.reset();
		for (int i = 0; i < count; i++) {
			// Intents are taken from the TestSupport queue in the order the screen sent them. Each
			// start gets its own start id.
			Robolectric.buildService(service, TestSupport.nextService(service)).create().startCommand(0, i + 1);
		}
		// The queue is drained, so the screen sent exactly count requests.
		assertNull(TestSupport.nextService(service));
		// Toasts come from the services' worker threads, hence the wait.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() == count);
	}

	@Test
	public void encryptsAndDecryptsCheckedFilesWithAndWithoutAutoDelete() throws Exception {
		byte[] text = "密码保护的一段文字 some text\n".getBytes("UTF-8");
		byte[] data = new byte[1001];
		// A fixed seed keeps the data the same on every run.
		new Random(7).nextBytes(data);
		Files.write(new File(root, "note.txt").toPath(), text);
		Files.write(new File(root, "data.bin").toPath(), data);
		new File(root, "folder").mkdirs();
		ActivityController<FileLockerMainActivity> controller = Robolectric.buildActivity(FileLockerMainActivity.class).setup();
		FileLockerMainActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.file_list);

		// settings off: the sources stay
		check(list, "note.txt", "data.bin", "folder");
		activity.findViewById(R.id.encryption_btn).performClick();
		// Outputs get a "jiami_" prefix in the same folder; decrypted ones get "jiemi_".
		File jiamiTxt = new File(root, "jiami_note.txt");
		File jiamiBin = new File(root, "jiami_data.bin");
		runServices(FileEncryptionService.class, 2);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("加密成功"));
		assertTrue(new File(root, "note.txt").exists() && new File(root, "data.bin").exists());
		// The encrypted bytes differ from the source.
		assertFalse(Arrays.equals(data, Files.readAllBytes(jiamiBin.toPath())));

		// settings on, through the settings screen
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		for (String key : new String[] { ConstantUtil.AUTO_DELETE_ORIGINAL_FILE, ConstantUtil.AUTO_DELETE_ORIGINAL_ENCRYFILE }) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
			// Both settings start off; toggling through the screen must store true.
			box.setChecked(!box.isChecked());
			assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false));
		}

		// Resuming re-reads the folder, so the new files appear in the list.
		controller.pause().resume();
		check(list, "jiami_note.txt", "jiami_data.bin");
		activity.findViewById(R.id.decryption_btn).performClick();
		File jiemiTxt = new File(root, "jiemi_jiami_note.txt");
		File jiemiBin = new File(root, "jiemi_jiami_data.bin");
		runServices(FileDecryptionService.class, 2);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("解密成功"));
		assertArrayEquals(text, Files.readAllBytes(jiemiTxt.toPath()));
		assertArrayEquals(data, Files.readAllBytes(jiemiBin.toPath()));
		// With the second setting on, decryption deletes the encrypted inputs.
		assertFalse(jiamiTxt.exists() || jiamiBin.exists());

		controller.pause().resume();
		check(list, "jiemi_jiami_note.txt");
		activity.findViewById(R.id.encryption_btn).performClick();
		runServices(FileEncryptionService.class, 1);
		assertTrue(new File(root, "jiami_jiemi_jiami_note.txt").exists());
		// With the first setting on, encryption deletes its source. Prefixes stack on each pass.
		assertFalse(jiemiTxt.exists());
	}

	@Test
	public void floatingOfferWallIconShowsOnlyOnceOnline() throws Exception {
		for (boolean online : new boolean[] { false, true }) {
			// Clearing the static floadIconView lets each round start without an icon.
			Field icon = WanghaoAdFloatIconView.class.getDeclaredField("floadIconView");
			icon.setAccessible(true);
			icon.set(null, null);
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("online_value", online).commit();
			Robolectric.buildActivity(FileLockerMainActivity.class).setup();
			Intent intent = TestSupport.nextService(WanghaoAdDownloadService.class);
			// The screen sends this request online or not; only its effect differs.
			assertEquals(11, intent.getIntExtra("op_type", -1));
			Robolectric.buildService(WanghaoAdDownloadService.class, intent).create().startCommand(0, 1);
			boolean shown = false;
			WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
			for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
				// The floating icon is the one TYPE_PHONE window.
				shown |= ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE;
			}
			assertEquals(online, shown);
		}
	}

	/** The icon times a tap with System.currentTimeMillis: instrumenting its package puts that on the looper's clock. */
	@Test
	@Config(instrumentedPackages = "com.drameria.ad")
	public void floatingIconDragsAnyWayAndOpensTheListOnlyOnATap() throws Exception {
		WanghaoAdFloatIconView.getInstanse(RuntimeEnvironment.getApplication()).showFloatIconView();
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		View icon = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
		// a quick drag up and to the left moves the icon and opens nothing; a tap opens the list
		// (both within the icon's first second: its check of the top task needs a real task list)
		touch(icon, 100, 150);
		// Down at (200, 200) and a move to (100, 150) shift the icon by (-100, -50) from (0, 0).
		assertEquals(-100, params.x);
		assertEquals(-50, params.y);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A move to the press point means no shift, so after 100 ms this counts as a tap.
		touch(icon, 200, 200);
		assertEquals(WanghaoAdAppListActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Down at (200, 200), a move to (x, y) and up there 100 ms later. */
	private static void touch(View icon, int x, int y) {
		// Event times are all 0; the icon times the gesture with the clock that idleFor advances.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		// Advances the clock by 100 ms between the move and the release.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void servicesToastAFailure() throws Exception {
		for (Class<? extends android.app.Service> service : Arrays.asList(FileEncryptionService.class, FileDecryptionService.class)) {
			ShadowToast.reset();
			// A missing input file makes each service fail.
			Intent intent = new Intent().putExtra("fileInputPath", new File(root, "missing.bin").getPath())
					.putExtra("fileOutPath", new File(root, "out.bin").getPath());
			ServiceController<? extends android.app.Service> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
			TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("失败"));

			// a sticky restart brings no intent; destroying the service ends its pool's threads
			controller.get().onStartCommand(null, 0, 2);
			// The field is read by reflection to reach the pool that destroy must shut down.
			Field pool = service.getDeclaredField("threadPool");
			pool.setAccessible(true);
			controller.destroy();
			// awaitTermination returns true only if the pool was shut down and its tasks have
			// ended.
			assertTrue(((ExecutorService) pool.get(controller.get())).awaitTermination(10, TimeUnit.SECONDS));
		}
	}
}
