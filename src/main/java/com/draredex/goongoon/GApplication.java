package com.draredex.goongoon;

import android.app.Application;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class GApplication extends Application{
	public Thread.UncaughtExceptionHandler defaultHandler;
	public DraredexHelper prefs;
	@Override
	public void onCreate() {
		super.onCreate();
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
	}
	public void reportCrash(Thread thread, Throwable ex) {
		prefs = new DraredexHelper(this.getApplicationContext());
		 final Writer result = new StringWriter();
		 final PrintWriter printWriter = new PrintWriter(result);
		 ex.printStackTrace(printWriter);
		 Log.d("debug4", result.toString());
		 prefs.prefsEditor.putString("crashreport",result.toString());
		 prefs.prefsEditor.commit();
		 this.defaultHandler.uncaughtException(thread, ex);		 
	}

}
