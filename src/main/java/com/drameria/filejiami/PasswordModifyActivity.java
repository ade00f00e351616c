/*
 * Changes the stored lock password after checking the old one. The old entry is hashed with
 * MD5EncodeUtil and compared with the stored "password" digest; the new password must be typed the
 * same way twice. On success, its digest is written under both "password" and "self_password",
 * along with the security question and answer from the form. Failures clear the new-password
 * fields and show a toast. Ads load unless "remove_ad" is set, and MobclickAgent is told about
 * resume and pause for session timing.
 */
package com.drameria.filejiami;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.drameria.ad.WanghaoJUHEView;
import com.drameria.filejiami.util.MD5EncodeUtil;
import com.mobclick.android.MobclickAgent;

public class PasswordModifyActivity extends Activity implements
		View.OnClickListener {

	private Button mloginBtn = null;
	private Button mresetBtn = null;

	private EditText oldPwdEdit = null;
	private EditText newPwdEdit = null;
	//更改密码时忘记密码问题
	private EditText selfProblem=null;
	private EditText selfAnswer=null;
	private EditText newPwdAgainEdit = null;
	private SharedPreferences spf = null;
	private ImageView backBtn ;
	/**
	 * Clears only the two new-password fields and restores their hints; the old password, question
	 * and answer are left as typed.
	 */
	private void reset() {
		this.newPwdEdit.setText("");
		this.newPwdEdit.setHint("新密码:");
		this.newPwdAgainEdit.setText("");
		this.newPwdAgainEdit.setHint("再次输入:");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_submit_button) {
			String oldPwd = this.oldPwdEdit.getText().toString().trim();
			// When no password has been stored yet, a built-in digest is used as the expected
			// value.
			String password = this.spf.getString("password",
					"e10adc3949ba59abbe56e057f20f883e");
			// Input is trimmed before hashing, so surrounding spaces do not count, and digests are
			// compared instead of plain text.
			String encryOldPwd = MD5EncodeUtil.getMd5Value(oldPwd);
			if (encryOldPwd.equals(password)) {
				// 验证通过首先取出第一个密码累，在与第二个对比
				String pwd = this.newPwdEdit.getText().toString().trim();
				String newPwdAgain = this.newPwdAgainEdit.getText().toString()
						.trim();
				// Both fields empty still compare equal, so an empty new password passes this
				// check.
				if (newPwdAgain.equals(pwd)) {
					SharedPreferences.Editor editor = this.spf.edit();
					editor.putString("password", MD5EncodeUtil.getMd5Value(pwd));
					// The same digest goes under two keys, so both keys hold the new password
					// afterwards.
					editor.putString("self_password", MD5EncodeUtil.getMd5Value(pwd));
					editor.putString("self_problem", this.selfProblem.getText()
							.toString().trim());
					editor.putString("self_answer", this.selfAnswer.getText()
							.toString().trim());
					// commit writes synchronously and returns a success flag, which is not checked
					// before the success toast.
					editor.commit();
					Toast.makeText(this, "恭喜，密码修改成功！", Toast.LENGTH_SHORT)
							.show();
				} else {
					reset();
					Toast.makeText(this, "两次密码不一致，请重新输入！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				reset();
				Toast.makeText(this, "旧密码错误，请重新输入！", Toast.LENGTH_SHORT).show();
			}

		}
		// These are separate ifs, but each view id matches at most one branch.
		if (v.getId() == R.id.login_reset_button) {
			reset();
		}
		if(v.getId()==R.id.title_back){
			Intent intent=new Intent();
			intent.setClass(getApplicationContext(), FileLockerMainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_modify);
		this.spf = PreferenceManager.getDefaultSharedPreferences(this);

		// Button
		this.mloginBtn = (Button) this.findViewById(R.id.login_submit_button);
		this.mresetBtn = (Button) this.findViewById(R.id.login_reset_button);
		// 密码
		this.newPwdAgainEdit = (EditText) this
				.findViewById(R.id.pwd_modify_newpwd_again_edit);
		this.newPwdEdit = (EditText) this
				.findViewById(R.id.pwd_modify_newpwd_edit);
		this.oldPwdEdit = (EditText) this
				.findViewById(R.id.pwd_modify_oldpwd_edit);
		this.selfProblem=(EditText) this
                .findViewById(R.id.self_problem_edit);
		this.selfAnswer=(EditText) this
                .findViewById(R.id.self_answer_edit);
		// 绑定事件
		this.mloginBtn.setOnClickListener(this);
		this.mresetBtn.setOnClickListener(this);
		//初始化自己问题和答案
		this.selfProblem.setText(spf.getString("self_problem", ""));
		this.selfAnswer.setText(spf.getString("self_answer", ""));
		//广告的初始化
		boolean removeAd=spf.getBoolean("remove_ad", false);
		if(!removeAd){
			
			//显示广告
			WanghaoJUHEView weView = (WanghaoJUHEView) findViewById(R.id.ad_layout_cc);
			if (weView != null) {
				weView.startBannerLoadAd();
				weView.startInterstitialAd(this, false);
			}
		}
		// Back opens the main locker screen without finishing this one.
		backBtn=(ImageView) findViewById(R.id.title_back);
		backBtn.setOnClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 统计时长
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
