/*
 * Lazily created single SQLiteOpenHelper for anylocker.db. Its static fields hold one writable
 * connection and a preferences handle. The constructor is private, so an instance comes only from
 * getInstanse, which sets the preferences at the same time. insertJoke and queryAll open the
 * connection on first use; closeDb releases it so the next call reopens it. getRandomJoke skips
 * the database: it gives help text until the first-run flag is set, then reads a joke from the
 * joke.xml asset.
 */
package com.drameria.filejiami.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.drameria.filejiami.fileutils.Joke;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DataBaseUtil extends SQLiteOpenHelper {

	
	private static SharedPreferences spf = null;
	private static SQLiteDatabase db = null;

	private static DataBaseUtil dbUtil = null;

	private DataBaseUtil(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public static void closeDb() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Only the first call builds the helper and reads preferences. Later calls return that
	 * instance whatever context they pass.
	 */
	public static DataBaseUtil getInstanse(Context context) {
		if (dbUtil == null) {
			dbUtil = new DataBaseUtil(context, ConstantUtil.DB_NAME, null,
					1);
			spf = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return dbUtil;
	}

	/**
	 * Each database method calls this first. On a new file, getWritableDatabase runs onCreate
	 * before returning.
	 */
	private void initSQLiteDatabase() {
		if (db == null) {
			db = getWritableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" makes a repeated run harmless. The length column is spelled jlemgth, and
		// insertJoke and queryAll use it as written.
		db.execSQL("create table  if not exists app_table (id integer primary key AUTOINCREMENT ,appname varchar,processname varchar ,ttype integer,status Integer,icon blob)");
		db.execSQL("create table  if not exists joke_table (id integer primary key AUTOINCREMENT ,jtitle varchar,jcontent varchar ,ttype integer,status Integer,jlemgth integer,contenttype integer)");
	}

	/**
	 * getInstanse fixes the version at 1, so this runs only if that number is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// 升级时不做任何处理
	}

	public Joke getRandomJoke(Context context) {
		Joke joke = null;
		if (spf.getBoolean(ConstantUtil.XML_NODE_INIT_DB_APP, false) == false) {// 第一次登录,加入帮助快速文档
			joke = new Joke();
			joke.setTitle("帮助文档");
			joke.setContent("  谢谢您使用万能文件保护器！程序的初始密码为123456。如果您第一次登陆万能文件保护器，登陆后将会初始化数据，请您稍等一会。初始化完成后，为了不让这块地方空着，以后将会显示笑话等信息，在您疲倦之后或者不经意间放松一下！如果您需要更多幽默，或者需要培养幽默感，请您下载专业的幽默笑话电子书（非常笑话），谢谢！");
		} else {
			InputStream is;
			try {
				is = context.getAssets().open(
						"joke.xml");
				// Math.random() lies in [0, 1), so the value spans [2300, 2549) and rounds to an
				// id from 2300 to 2549. For example, 0.5 gives 2424.5, which rounds to 2425. The
				// id is passed as a string along with the asset stream.
				joke = JokeXmlOpUtil
						.getJoke(
								((int) Math.round(Math.random() * 249 + 2300))
										+ "", is, context);

			} catch (IOException e1) {
				e1.printStackTrace();
				joke = null;
			}
			// This catches both an unreadable asset and a lookup returning null, so the method
			// never returns null.
			if(joke == null){
				joke = new Joke();
				joke.setTitle("提示");
				joke.setContent("  谢谢您使用万能文件保护器！如果这里不能正常显示笑话信息，由可能是由兼容性引起的，这里暂时不能正常显示笑话，但是不会影响本程序的正常使用，请您点击右上角的小图标，给我们提出您宝贵的建议(手机牌子，型号)，以便我们能及时的更改，使之能够更佳兼容，谢谢！");
			}
		}
		return joke;
	}

	public void insertJoke(Joke joke) {
		initSQLiteDatabase();
		ContentValues values = new ContentValues();
		values.put("jtitle", joke.getTitle());
		values.put("jcontent", joke.getContent());
		// The type column always gets TYPE_JOKE; any type set on the Joke is not stored.
		values.put("ttype", ConstantUtil.TYPE_JOKE);
		values.put("status", joke.getStatus());
		values.put("jlemgth", joke.getTlength());
		values.put("contenttype", joke.getContentType());
		try {
			// jcontent is the column SQLite may set to NULL for an empty row, though all six
			// values are always put here.
			db.insert("joke_table", "jcontent", values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<Joke> queryAll() {
		initSQLiteDatabase();
		List<Joke> jokeList = new ArrayList<Joke>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select *  from  joke_table", null);
			Log.i("WH", cursor.getCount()+"/select *  from  joke_table");
			// Indexes are looked up once before the loop. contenttype is not read, so returned
			// jokes keep a new Joke's default content type.
			int idIndex = cursor.getColumnIndex("id");
			int jtitleIndex = cursor.getColumnIndex("jtitle");
			int jcontentIndex = cursor.getColumnIndex("jcontent");
			int ttypeIndex = cursor.getColumnIndex("ttype");
			int statusIndex = cursor.getColumnIndex("status");
			int jlemgthIndex = cursor.getColumnIndex("jlemgth");
			// 游标指向第一个不为空的纪录
			cursor.moveToFirst();
			// On an empty table, moveToFirst leaves the cursor after the last row, so the list
			// comes back empty.
			while (!cursor.isAfterLast()) {// 循环直到游标指向的要空所以使用!cursor.isAfterLast()
				int jid = cursor.getInt(idIndex);
				Joke joke = new Joke();
				joke.setId(jid);
				joke.setTitle(cursor.getString(jtitleIndex));
				joke.setTtype(cursor.getInt(ttypeIndex));
				joke.setContent(cursor.getString(jcontentIndex));
				joke.setStatus(cursor.getInt(statusIndex));
				joke.setTlength(cursor.getInt(jlemgthIndex));
				jokeList.add(joke);
				// 将游标移至下一行
				cursor.moveToNext();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any exception ends the loop, and the rows read so far are still returned.
			e.printStackTrace();
		} finally {
			// 如果cursor不为空，则要释放空间
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.i("WH", "jokeList====="+jokeList.size());
		return jokeList;
		} 
}
