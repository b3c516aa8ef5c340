/*
 * Manages the SQLite database named by DATABASE_NAME, which holds a faqs table and a sections
 * table. A single instance is built on the first getInstance call. Any change of
 * CUR_DATABASE_VERSION, up or down, clears a key in ElvaData and rebuilds both tables empty.
 */
package com.miraro.chatbot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.view.ChatServiceActivity;

public class FaqsYYDBHelper extends SQLiteOpenHelper{

	/**
	 * Raising or lowering this number triggers onUpgrade or onDowngrade, and both discard every
	 * stored row.
	 */
	private static final int CUR_DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "__elva__db_faqyymodule";

	private FaqsYYDBHelper(final Context context) {
		super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
	}

	/**
	 * The JVM initializes this holder class once, when getInstance first reads INSTANCE. At that
	 * moment ChatServiceActivity.getCurrentActivity() must return an activity, whose application
	 * context the helper keeps.
	 */
	private static class LazyHolder {
		private static final FaqsYYDBHelper INSTANCE = new FaqsYYDBHelper(ChatServiceActivity.getCurrentActivity()
				.getApplicationContext());
	}

	public static FaqsYYDBHelper getInstance() {
		return LazyHolder.INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE faqs (_id INTEGER PRIMARY KEY AUTOINCREMENT,faqId TEXT NOT NULL,publishId TEXT NOT NULL,sectionId TEXT NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL,isValid INTEGER NOT NULL,isHelpFull INTEGER NOT NULL,lastUpdateTime TEXT,lastUpdateDate TEXT,imgUrl TEXT);");
		db.execSQL("CREATE TABLE sections (_id INTEGER PRIMARY KEY AUTOINCREMENT,sectionId TEXT NOT NULL,title TEXT NOT NULL,isValid INTEGER NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Clears the ElvaData key before rebuilding, so the key and the now-empty tables are reset
		// together.
		ElvaData.getInstance().clearFaqYYDbKey();
		dropTables(db);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ElvaData.getInstance().clearFaqYYDbKey();
		dropTables(db);
		onCreate(db);
	}

	/**
	 * Shared by the version handlers and by the data source's clearDB; IF EXISTS lets it run when
	 * either table is missing.
	 */
	public void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS faqs");
		db.execSQL("DROP TABLE IF EXISTS sections");
	}
}
