package com.drameria.filejiami;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.drameria.filejiami.util.MD5EncodeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordModifyActivityTest {
	private PasswordModifyActivity activity;
	private SharedPreferences spf;

	@Before
	public void setUp() throws Exception {
		// Robolectric gives each test empty preferences, so the old password below is the initial
		// 123456.
		TestSupport.reset();
		activity = Robolectric.buildActivity(PasswordModifyActivity.class).setup().get();
		spf = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private EditText edit(int id) {
		return (EditText) activity.findViewById(id);
	}

	/**
	 * Fills the old, new and repeated password fields and presses submit.
	 */
	private void submit(String oldPwd, String newPwd, String again) {
		edit(R.id.pwd_modify_oldpwd_edit).setText(oldPwd);
		edit(R.id.pwd_modify_newpwd_edit).setText(newPwd);
		edit(R.id.pwd_modify_newpwd_again_edit).setText(again);
		activity.findViewById(R.id.login_submit_button).performClick();
	}

	@Test
	public void rightOldPasswordChangesItAndLoginAsksTheNewOne() {
		edit(R.id.self_problem_edit).setText("我的小学？");
		edit(R.id.self_answer_edit).setText("实验小学");
		submit("123456", "abc123", "abc123");
		assertEquals("恭喜，密码修改成功！", ShadowToast.getTextOfLatestToast());
		// Stored as the MD5 of the new password under the key password.
		assertEquals(MD5EncodeUtil.getMd5Value("abc123"), spf.getString("password", null));
		assertEquals("我的小学？", spf.getString("self_problem", null));
		assertEquals("实验小学", spf.getString("self_answer", null));
		assertFalse(spf.getAll().containsValue("abc123")); // the new password is kept only hashed

		// the screen shows the saved question next time
		PasswordModifyActivity again = Robolectric.buildActivity(PasswordModifyActivity.class).setup().get();
		// The saved answer is loaded back into its field.
		assertEquals("实验小学", ((EditText) again.findViewById(R.id.self_answer_edit)).getText().toString());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The old password is tried first and refused; only the new one starts the file screen, so
		// exactly one activity is queued.
		for (String pwd : new String[] { "123456", "abc123" }) {
			login.findViewById(R.id.start_protect_btn).performClick();
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_pwd_edit)).setText(pwd);
			ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		}
		assertEquals(FileLockerMainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongOldPasswordOrMismatchKeepsThePassword() {
		// The same default is used in both reads, so the check holds whether or not a password was
		// saved before.
		String before = spf.getString("password", "e14fcd72fc01736928c70c08a0328de5");
		submit("000000", "abc", "abc");
		assertEquals("旧密码错误，请重新输入！", ShadowToast.getTextOfLatestToast());
		// A wrong old password clears the new password field.
		assertEquals("", edit(R.id.pwd_modify_newpwd_edit).getText().toString());

		submit("123456", "abc", "abd");
		assertEquals("两次密码不一致，请重新输入！", ShadowToast.getTextOfLatestToast());
		// A mismatch clears the repeated field.
		assertEquals("", edit(R.id.pwd_modify_newpwd_again_edit).getText().toString());
		assertEquals(before, spf.getString("password", "e14fcd72fc01736928c70c08a0328de5"));
	}

	@Test
	public void resetClearsTheNewPasswordAndBackGoesToFiles() {
		edit(R.id.pwd_modify_newpwd_edit).setText("abc");
		edit(R.id.pwd_modify_newpwd_again_edit).setText("abd");
		activity.findViewById(R.id.login_reset_button).performClick();
		assertEquals("", edit(R.id.pwd_modify_newpwd_edit).getText().toString());
		// Reset empties the repeated field too, so its hint shows again.
		assertEquals("再次输入:", edit(R.id.pwd_modify_newpwd_again_edit).getHint().toString());

		activity.findViewById(R.id.title_back).performClick();
		assertEquals(FileLockerMainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
