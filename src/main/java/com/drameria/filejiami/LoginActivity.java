package com.drameria.filejiami;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drameria.filejiami.fileutils.Joke;
import com.drameria.filejiami.util.ConstantUtil;
import com.drameria.filejiami.util.DataBaseUtil;
import com.drameria.filejiami.util.JokeXmlOpUtil;
import com.drameria.filejiami.util.MD5EncodeUtil;

import java.io.IOException;

/**
 * Entry screen: shows a random joke and opens the file locker once the MD5 of the entered password
 * matches the stored one.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private TextView resultText;
	private Button startProtectBtn;
	private Button helpBtn;
	private TestDialog pwdDialog;
	private EditText pwdEdit;
	private SharedPreferences spf;

	// 第一次登录时导入笑话
	private void initJoke() {
		// Runs off the main thread. The flag is set only after a successful parse, so a failed
		// import is tried again at the next login.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JokeXmlOpUtil.domParse(getAssets().open("joke.xml"), LoginActivity.this);
					spf.edit().putBoolean(ConstantUtil.XML_NODE_INIT_DB_APP, true).commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_protect_btn:
			// 输入密码对话框
			pwdDialog = new TestDialog(this, R.style.dialog);
			pwdDialog.setContentView(R.layout.input_pwd_view);
			pwdEdit = (EditText) pwdDialog.findViewById(R.id.input_pwd_edit);
			((Button) pwdDialog.findViewById(R.id.ok_btn)).setOnClickListener(this);
			((Button) pwdDialog.findViewById(R.id.cancle_btn)).setOnClickListener(this);
			pwdDialog.show();
			break;
		case R.id.ok_btn:
			// The input is trimmed before hashing, so leading and trailing spaces are ignored.
			String pwd = MD5EncodeUtil.getMd5Value(pwdEdit.getText().toString().trim());
			// When no password has been saved, the input is compared with this built-in hash.
			if (pwd.equals(spf.getString(ConstantUtil.XML_NODE_PASSWORD,
					"e10adc3949ba59abbe56e057f20f883e"))) {
				pwdDialog.dismiss();
				if (!spf.getBoolean(ConstantUtil.XML_NODE_INIT_DB_APP, false)) {
					initJoke();
				}
				startActivity(new Intent(this, FileLockerMainActivity.class));
			} else {
				Toast.makeText(this, "密码错误，请重新输入！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.cancle_btn:
			pwdDialog.dismiss();
			break;
		case R.id.help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		this.spf = PreferenceManager.getDefaultSharedPreferences(this);
		// 显示笑话
		this.resultText = (TextView) findViewById(R.id.result_text);
		Joke joke = DataBaseUtil.getInstanse(this).getRandomJoke(this);
		this.resultText.setText(joke.getTitle() + "\n" + joke.getContent());
		this.startProtectBtn = (Button) findViewById(R.id.start_protect_btn);
		this.helpBtn = (Button) findViewById(R.id.help);
		this.startProtectBtn.setOnClickListener(this);
		this.helpBtn.setOnClickListener(this);
	}

}
