/*
 * At application start, keeps the previous default crash handler and installs CrashReportHandler
 * in its place. It then creates three SQLite tables if they are absent: a call log, a friend table
 * and a contact table, whose names come from string resources. reportCrash saves the stack trace
 * to the "crashreport" preference and then passes the crash to the saved handler.
 */
package com.draredex.goongoon;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class GApplication extends Application{
	public Thread.UncaughtExceptionHandler defaultHandler;
	public DraredexHelper helper;
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be read before setDefaultUncaughtExceptionHandler replaces it, because reportCrash
		// chains to this value.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
		// "if not exists" keeps existing tables and rows on every later start. The friend id
		// column and the contact cell column are unique.
		SQLiteDatabase db = openOrCreateDatabase(getString(R.string.dbRName), MODE_PRIVATE, null);
		db.execSQL("create table if not exists calllog (_id integer primary key autoincrement, uid text, number text, name text, date text, duration text, type text)");
		db.execSQL("create table if not exists " + getString(R.string.dbTabFriend) + " (_id integer primary key autoincrement, " + getString(R.string.dbColUID) + " text, " + getString(R.string.dbColFID) + " text unique, " + getString(R.string.dbColName) + " text, " + getString(R.string.dbColCell) + " text, " + getString(R.string.dbColNick) + " text, " + getString(R.string.dbColApprove) + " text, " + getString(R.string.dbColFav) + " text, " + getString(R.string.dbColConfig) + " text)");
		db.execSQL("create table if not exists " + getString(R.string.dbTabContact) + " (" + getString(R.string.dbColSQLID) + " integer primary key autoincrement, " + getString(R.string.dbColNID) + " text, " + getString(R.string.dbColName) + " text, " + getString(R.string.dbColCell) + " text unique, " + getString(R.string.dbColSynched) + " text)");
		db.close();
	}
	/**
	 * commit writes synchronously, so the trace is stored before the previous handler runs.
	 */
	public void reportCrash(Thread thread, Throwable ex) {
		helper = new DraredexHelper(this.getApplicationContext());
		 final Writer result = new StringWriter();
		 final PrintWriter printWriter = new PrintWriter(result);
		 ex.printStackTrace(printWriter);
		 Log.d("debug4", result.toString());
		 helper.prefsEditor.putString("crashreport",result.toString());
		 helper.prefsEditor.commit();
		 // Hands the crash to the handler that was in place before this application started.
		 this.defaultHandler.uncaughtException(thread, ex);		 
	}

}
