/*
 * Downloads the file at the intent's "url" extra into a folder named after the app on external
 * storage. The work runs on the IntentService worker thread, reading 1 KB chunks and posting
 * percentage notifications when the size is known. A "DownloadCancel" broadcast sets a volatile
 * flag; the loop then stops and the partial file is deleted. On success, "isCancelled" is reset
 * and a broadcast carries the saved path.
 */
package com.draredex.goongoon;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService{
	public DraredexHelper helper;

	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Volatile because the cancel receiver writes it on the main thread while the download loop
	 * reads it on the worker thread.
	 */
	volatile boolean cancelled = false;
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelled = true;
			helper.logDebug("cancel used");
		}
	};
	@Override
	protected void onHandleIntent(Intent intent) {
		// A new helper is created for each intent before the receiver is registered, so the
		// receiver's logging can use it.
		helper = new DraredexHelper(this.getApplicationContext());
		try
		{
			registerReceiver(cancelReceiver, new IntentFilter("DownloadCancel"));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		String url = intent.getStringExtra("url");

		String targetPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name);// path where your downloads will be available

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try
		{
			URL myURL = new URL( url  );
			URLConnection urlConnection = myURL.openConnection();
			urlConnection.connect();

			// getContentLength returns -1 when the server sends no length, and progress
			// notifications are then skipped.
			int totalLength = urlConnection.getContentLength();
			// The name comes from the URL: for example, ".../files/app.apk" becomes "app.apk".
			String fileName = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));
			new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)).mkdirs();
			// Reads through a second stream from openStream, separate from the connection used for
			// the length.
			inputStream = new BufferedInputStream(myURL.openStream());
			outputStream = new FileOutputStream(targetPath + "/" +fileName);
			byte data[] = new byte[1024]; // download a bit of 1 KiloByte
			int count;
			long progressTotal = 0;
			while ((count = inputStream.read(data)) != -1) {
				// The flag is checked after each read, so the chunk just read is dropped when
				// cancelled.
				if(cancelled)
				{
					helper.logDebug("cancelled");
					break;
				}
				progressTotal += count;

				if(totalLength > 0)
				{
					// Long arithmetic prevents overflow: 512000 of 1024000 bytes gives 50.
					int percent = (int)((progressTotal*100)/totalLength);
					notifyUser(percent+" % downloaded");
				}


				outputStream.write(data, 0, count);
			}

			outputStream.flush();
			outputStream.close();
			inputStream.close();

			// A cancelled download deletes the partial file and returns without the success notice
			// or broadcast.
			if(cancelled)
			{
				try
				{
					new File(targetPath + "/" + fileName).delete();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}				
				return;
			}
			helper.prefsEditor.putBoolean("isCancelled", false);
			helper.prefsEditor.commit();
			notifyUser("Downloaded Successfully");
			Intent downloadedIntent = new Intent(getString(R.string.updatedownloaded));
			downloadedIntent.putExtra("path", Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" +fileName);
			this.sendBroadcast(downloadedIntent);
		}
		catch(IOException e )
		{
			notifyUser("Error occured while downloading");
			helper.logDebug(e.getMessage());
			e.printStackTrace();
		}		
		finally
		{
			try
			{
				if(inputStream != null)
					inputStream.close();
				if(outputStream != null)
					outputStream.close();
			}catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Passes the message twice, with an intent that reopens HomeActivity single-top.
	 */
	public void notifyUser(String message)
	{
		Intent i=new Intent(getApplicationContext(),HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		helper.showNotification(getString(R.string.draredex_notification), message, message, i);
	}
	@Override
	public void onDestroy()
	{
		try
		{
			// Printed rather than thrown when the receiver was never registered.
			unregisterReceiver(cancelReceiver);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
