package com.drameria.filejiami;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drameria.filejiami.util.ConstantUtil;
import com.drameria.filejiami.util.DataBaseUtil;
import com.drameria.filejiami.util.JokeXmlOpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		// Drops the database helper statics left by earlier tests, so the row count below starts
		// from this test's empty database.
		TestSupport.reset();
	}

	/**
	 * Opens the password dialog from the start button, types the password and presses OK; the
	 * dialog is returned so callers can check whether it closed.
	 */
	private Dialog login(LoginActivity activity, String password) {
		activity.findViewById(R.id.start_protect_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_pwd_edit)).setText(password);
		dialog.findViewById(R.id.ok_btn).performClick();
		return dialog;
	}

	@Test
	public void firstGoodLoginOpensFilesAndImportsJokes() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String firstRun = ((TextView) activity.findViewById(R.id.result_text)).getText().toString();
		// On first run, with no joke imported yet, the screen shows the initial-password hint.
		assertTrue(firstRun.contains("初始密码为123456"));

		// Spaces around the password are expected to be ignored.
		Dialog dialog = login(activity, " 123456 ");
		assertFalse(dialog.isShowing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileLockerMainActivity.class.getName(), next.getComponent().getClassName());

		// The import finishes later, so the flag is awaited before the rows are counted.
		TestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean(ConstantUtil.XML_NODE_INIT_DB_APP, false));
		// the four short jokes of assets/joke.xml are in the database
		assertEquals(4, DataBaseUtil.getInstanse(activity).queryAll().size());

		// from now on the login screen shows a joke from joke.xml
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String joke = ((TextView) again.findViewById(R.id.result_text)).getText().toString();
		assertTrue(joke, joke.startsWith("加密\n") || joke.startsWith("密码\n")
				|| joke.startsWith("备份\n") || joke.startsWith("忘记\n"));
	}

	@Test
	public void importKeepsOnlyTheShortJokes() throws Exception {
		// The second joke's text is 200 characters long and is expected to be dropped, leaving
		// only the one titled 短.
		String xml = "<jokes>\n<joke>\n<id>1</id>\n<title>短</title>\n<text>短笑话</text>\n</joke>\n"
				+ "<joke>\n<id>2</id>\n<title>长</title>\n<text>" + new String(new char[200]).replace('\0', '长')
				+ "</text>\n</joke>\n</jokes>";
		JokeXmlOpUtil.domParse(new ByteArrayInputStream(xml.getBytes("UTF-8")), RuntimeEnvironment.getApplication());
		assertEquals(1, DataBaseUtil.getInstanse(RuntimeEnvironment.getApplication()).queryAll().size());
		assertEquals("短", DataBaseUtil.getInstanse(RuntimeEnvironment.getApplication()).queryAll().get(0).getTitle());
	}

	@Test
	public void wrongOrEmptyPasswordIsRefused() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty password is refused just like a wrong one, and the dialog stays open until
		// cancelled.
		for (String wrong : new String[] { "654321", "" }) {
			Dialog dialog = login(activity, wrong);
			assertTrue(dialog.isShowing());
			assertEquals("密码错误，请重新输入！", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
			dialog.findViewById(R.id.cancle_btn).performClick();
			assertFalse(dialog.isShowing());
		}
		// A refused login never sets the import flag.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean(ConstantUtil.XML_NODE_INIT_DB_APP, false));
	}

	@Test
	public void helpOpensHelpScreen() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.help).performClick();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
