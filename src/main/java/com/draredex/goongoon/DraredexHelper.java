/*
 * Provides the shared helper layer for an Android calling client: it builds request parameter
 * maps, starts calls, posts notifications, schedules alarms, shows dialogs and logs debug text. It
 * stores call logs, contacts and friends in a private SQLite database, encrypting friend names and
 * cells with a SimpleCipher keyed on the stored user name. Every instance shares the static prefs
 * and prefsEditor, which each constructor reassigns, and reads its user prefix and suffix from
 * them. The user name preference must be set before dialing, encrypting or decrypting, because the
 * extension prefix and the cipher key both come from it.
 */
package com.draredex.goongoon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draredex.service.DraredexAlarmReceiver;
import com.draredex.service.DraredexCustomAlarm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DraredexHelper {
	public String secretKey = "";
	public int counter = 0;
	public Context context;
	/**
	 * Static, so every helper instance reads and writes the same preferences file; each new
	 * instance reassigns this field and prefsEditor.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefsEditor;
	private String debugTag = "";
	public static int callStateCode = 107;
	public static int registerCode = 110;
	public static int loginCode = 111;
	public static int logoutCode = 112;
	public static int statusCode = 200;
	public static int ringCode = 113;
	public static int hangupCode = 105;
	public static int dialCode = 108;
	/**
	 * Fixed id used only by showStatusNotification, so each new status notification replaces the
	 * previous one instead of stacking.
	 */
	public int registeredNotifyId =  60;
	/**
	 * Fixed id used only by showPbxNotification, kept apart from registeredNotifyId so both
	 * notifications can be shown at once.
	 */
	public int pbxNotifyId =  59;
	public  AlertDialog.Builder alertBuilder;
	public View dialogView;
	public QueryBuilder queryBuilder;
	public String selfNumber = "";
	/**
	 * Holds the list built by the most recent parseJsonList call; each call replaces it with a new
	 * list.
	 */
	public ArrayList results;
	/**
	 * Reset by the constructor from the debug string resource, so the initializer value here only
	 * lasts until construction finishes.
	 */
	public boolean debugEnabled = true;

	/**
	 * Remembers the dialog from showConfirmDialog so dismissDialog can close it and a later
	 * showConfirmDialog can dismiss it before building a new one.
	 */
	private Dialog confirmDialog;
	

    public void openStoreListing(String packageString) {
        final String marketUrl = "market://details?id="+packageString;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        }
        catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+packageString)));
            
        }
    }
   
    
    
	
	public String extraText = "";
	public DraredexHelper(Context c) {
		context = c;
		// Re-binds the shared static preferences, so any helper created earlier now uses this
		// editor as well.
		prefs = c.getSharedPreferences("gplexpbx", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	   	debugTag = c.getResources().getString(R.string.debugtag);
    	String debugOn  = c.getResources().getString(R.string.debug);
    	
    	// Only the text "1", in any case, turns logging on; any other value turns logDebug and
    	// logDebugWithTag into no-ops.
    	if(debugOn.equalsIgnoreCase("1") == true){
    		debugEnabled = true;
    	}else{
    		debugEnabled = false;
    	}
    	
    	queryBuilder = new QueryBuilder();
    	
		initSecrets();
	
	}
	
	
	
	/**
	 * Any exception from dismiss, such as the dialog's window already being gone, is swallowed so
	 * callers can call this at any time.
	 */
	public void dismissDialog(){
		try{
			if(confirmDialog!=null){
				confirmDialog.dismiss();
			}
		}catch(Exception e){
			
		}
	}
	public void initSecrets() {
		 // computed values are discarded
		 try{
			 // md5Hex yields 32 hex characters, so substring(8, 24) takes the middle 16; any
			 // exception from these calls is caught and ignored.
			 secretKey.substring(8, 24);
			 md5Hex("KEY_SEED_PLACEHOLDER").substring(8, 24);
		 }catch(Exception e){

			}
	}

	public void sendExitBroadcast() {
		// Broadcast only; whichever receivers are registered for this action decide what happens.
		Intent i = new Intent("exitapp");
		context.sendBroadcast(i);
	}
	public void sendShowMenuBroadcast() {
		Intent i = new Intent("showmenu");
		context.sendBroadcast(i);
	}
	
	/**
	 * Schedules a one-shot wake-up broadcast to DraredexAlarmReceiver with the isSchSrv extra set
	 * to true.
	 */
	public void scheduleAlarm(int seconds) {
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(),
				DraredexAlarmReceiver.class);
		intent.putExtra("isSchSrv", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this receiver, so a
		// new call replaces any alarm still pending for it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		logDebugWithTag("Alarm set core" + seconds, "drareDexAlarm");

		// The argument is added straight to System.currentTimeMillis(), so it acts as a
		// millisecond offset: 5000 fires about five seconds later; RTC_WAKEUP wakes the device if
		// it is asleep.
		mgr.set(AlarmManager.RTC_WAKEUP, seconds
				+ System.currentTimeMillis(), pendingIntent);
	}
	
	/**
	 * Works like scheduleAlarm but targets DraredexCustomAlarm; because the component differs, its
	 * PendingIntent is separate and does not replace the other alarm.
	 */
	public void scheduleCustomAlarm(int seconds) {
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(),
				DraredexCustomAlarm.class);
		intent.putExtra("isSchSrv", true);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		logDebugWithTag("Alarm set ", "drareDexAlarm");

		mgr.set(AlarmManager.RTC_WAKEUP, seconds
				+ System.currentTimeMillis(), pendingIntent);
	}

	/**
	 * Turns a count of seconds into zero-padded clock text; a non-numeric string throws
	 * NumberFormatException to the caller.
	 */
	public String formatDuration(String elapsedDuration,boolean nhours) {
		int totalSeconds = Integer.parseInt(elapsedDuration);
		// Trace for "3725": hours 1, mins 2, secs 5, giving "02:05" when nhours is false and
		// "01:02:05" when true, so the short form drops whole hours.
		int hours = totalSeconds / 3600;
		int mins = (totalSeconds % 3600) / 60;
		int secs = totalSeconds % 60;
		String disMin = mins < 10 ? "0" + mins : "" + mins;
		String disSec = secs < 10 ? "0" + secs : "" + secs;
		String disHours = hours < 10 ? "0" + hours : "" + hours;
		if (nhours == false) {
			elapsedDuration = disMin + ":" + disSec;
		} else {
			elapsedDuration = disHours + ":" + disMin + ":" + disSec;
		}
		return elapsedDuration;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or null only if MD5 is unavailable.
	 */
	public String md5Hex(String message) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] md5 = md.digest(message.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < md5.length; i++) {
				// OR-ing 0x100 forces three hex digits so substring(1, 3) keeps a leading zero:
				// byte 0x0a becomes "10a", then "0a".
				sb.append(Integer.toHexString((md5[i] & 0xFF) | 0x100)
						.substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	public String base64Encode(String str) {
		byte[] data = null;
		try {
			data = str.getBytes("UTF-8");
			// NO_WRAP keeps the output on one line with no trailing newline, e.g. "hi" becomes
			// "aGk=".
			String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
			return base64;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 is unsupported, in which case an empty string is returned.
		return "";
	}
	
	/**
	 * Builds a new Random on every call.
	 */
	public int randomId(){
		 Random r = new Random();
		 int low = 10000000;
		 int high = 100000000;
		 // nextInt(90000000) + 10000000 gives a value from 10000000 to 99999999, so the id always
		 // has eight digits.
		 return r.nextInt(high-low) + low;
	}

	public String base64Decode(String base64EncodedString) {
		try {
			// DEFAULT accepts input with line breaks; the bytes become a String in the platform
			// default charset, and malformed input returns an empty string instead of throwing.
			byte[] decoded = Base64.decode(base64EncodedString, Base64.DEFAULT);
			return new String(decoded);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public void setViewAlpha(View target, float alpha) {
		// View.setAlpha only exists from API 11, so older devices get a zero-length AlphaAnimation
		// whose fillAfter keeps the alpha applied.
		if (Build.VERSION.SDK_INT < 11) {
			AlphaAnimation alphaup = new AlphaAnimation(alpha, alpha);
			alphaup.setDuration(0);
			alphaup.setFillAfter(true);
			target.startAnimation(alphaup);
		} else {
			target.setAlpha(alpha);
		}
	}

	/**
	 * Turns the array under rootName into a list of string-to-string maps, one per element;
	 * getString coerces numbers, so {"rows":[{"a":1}]} yields one map with a mapped to "1".
	 */
	public ArrayList parseJsonList(String jsonData, String rootName) {
		JSONObject jsonObject;
	        // The list is stored in the field before parsing, so on a JSONException the caller and
	        // the field both get the items added before the failure.
	        results = new ArrayList();
		try {
			jsonObject = new JSONObject(jsonData);
			JSONArray jsonArray = jsonObject.getJSONArray(rootName);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject nObject = jsonArray.getJSONObject(i);
				HashMap<String, String> listItem = new HashMap<String, String>();
				Iterator<?> keys = nObject.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					listItem.put(key, nObject.getString(key));
				}
				results.add(listItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	public String getJsonString(String jsonData, String keyValue) {
		JSONObject jsonObject;
		String result = "";
		try {
			jsonObject = new JSONObject(jsonData);
			// Returns an empty string when the text is not valid JSON or the key is missing, since
			// both raise JSONException.
			result = jsonObject.getString(keyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	public void showStatusNotification(boolean registrationStatus,Intent notificationIntent ){
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registration true shows the green icon with "Ready For Call"; false shows the red icon
		// and the failure text.
		int drawableId = registrationStatus ? R.drawable.gtalk_grn : R.drawable.gtalk_red;
		String message = registrationStatus ? "Ready For Call" : "Ragistration Failed"; 
		// set icon
		Notification hintNotification  = new Notification(drawableId, context.getString(R.string.running_background), System.currentTimeMillis());
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of the target activity
		// forward on tap instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		hintNotification.setLatestEventInfo(context, context.getString(R.string.app_name),
				message, pi);

		// Posting under registeredNotifyId replaces the earlier status notification.
		notificationManager.notify(registeredNotifyId, hintNotification);
		
		logDebug("notified " + registrationStatus);
	
	}
    /**
     * Same as showStatusNotification, but titled with the pbx name and posted under pbxNotifyId so
     * it sits beside the status notification.
     */
    public void showPbxNotification(boolean registrationStatus,Intent notificationIntent ){
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int drawableId = registrationStatus ? R.drawable.gtalk_grn : R.drawable.gtalk_red;
		String message = registrationStatus ? "Ready For Call" : "Ragistration Failed"; 
		// set icon
		Notification hintNotification  = new Notification(drawableId, context.getString(R.string.running_background), System.currentTimeMillis());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		hintNotification.setLatestEventInfo(context, context.getString(R.string.pbx_name),
				message, pi);

		notificationManager.notify(pbxNotifyId, hintNotification);
		
		logDebug("notified " + registrationStatus);
	
	}
	
	
	
	public boolean hasJsonKey(String jsonData, String keyValue) {
		JSONObject jsonObject;
		boolean result = false;
		try {
			jsonObject = new JSONObject(jsonData);
			// False covers both a missing key and text that is not valid JSON.
			result = jsonObject.has(keyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	 
	/**
	 * Writes to Logcat under the resource tag and appends the same line to the lite log file;
	 * empty messages are skipped.
	 */
	public void logDebug(String message) {
		try {
			if (this.debugEnabled && message.length() != 0) {
		            Log.d(debugTag, message);
					appendLiteLog(message);
			}
		} catch (Exception e) {

		}
	}

	public void logDebugWithTag(String message, String tag) {
		try {

			if (this.debugEnabled && message.length() != 0) {
				 Log.d(tag, message);
				// The tag is folded into the file line because the file has no separate tag
				// column.
				appendLiteLog(tag + " : " + message);
			}
		} catch (Exception e) {
		}
	}

	public void showToast(String message) {
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only prepares alertBuilder; the caller adds buttons and shows it. The icon is set only when
	 * a title is given.
	 */
	public void buildDialog(int layoutID, String title) {
		alertBuilder = new AlertDialog.Builder(context);
		if (title != null) {
			alertBuilder.setTitle(title);
		}
		if (title != null) {
			alertBuilder.setIcon(R.drawable.ic_launcher);
		}
		if (layoutID != 0) { // 0 keeps the previous view
			dialogView = LayoutInflater.from(context).inflate(layoutID, null);
		}
		// With layoutID 0 on the first call, dialogView is still null and the builder receives no
		// custom view.
		alertBuilder.setView(dialogView);

	}

	public void buildMessageDialog(String message, String title) {
		alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setIcon(R.drawable.ic_launcher);
		alertBuilder.setMessage(message);
	}

	/**
	 * Starts a call screen for a number after checking it is not the user's own extension and that
	 * the matching registration flag is true.
	 */
	public void dialNumber(String dialnum) {
		boolean regStatus = prefs.getBoolean("regStatus", false);
		boolean pregStatus = prefs.getBoolean("pregStatus", false);
		// short extensions get the user prefix
		if(dialnum.length() == 5){
			dialnum = getUserPrefix() + dialnum;
		}
		// Own-extension check: prefix plus suffix equals the whole stored user name, so dialing
		// "56789" under "123456789" only shows a notice.
		if (dialnum.equalsIgnoreCase(getUserPrefix() + getUserSuffix())) {
			showToast(context.getString(R.string.SelfExtensionCallNotice));
		} else {
			// Nine-character targets, i.e. prefixed extensions, need pregStatus; any other length
			// needs regStatus. The length is taken before cleaning the text.
			boolean chkStatus = dialnum.length()==9? pregStatus : regStatus;
			if (chkStatus == true) {
				// Keeps letters, digits, '*', '#' and '.', then hands the cleaned number to
				// CommonCallControl in the dialnum extra.
				dialnum = dialnum.replaceAll("[^A-Za-z0-9\\*#.]", "").trim();
				logDebug("calling to : " + dialnum);
				if (dialnum.startsWith("+")) {
					dialnum = dialnum.substring(1);
				}
				Intent intent = new Intent(context, CommonCallControl.class);
				intent.putExtra("dialnum", dialnum);
				context.startActivity(intent);
			} else {
				showToast(context.getString(R.string.not_registered));
			}
		}
	}

    /**
     * Follows the same checks and launch as dialNumber, with the same extras.
     */
    public void redialNumber(String dialnum) {
        boolean regStatus = prefs.getBoolean("regStatus", false);
        boolean pregStatus = prefs.getBoolean("pregStatus", false);
        // short extensions get the user prefix
        if(dialnum.length() == 5){
            dialnum = getUserPrefix() + dialnum;
        }
        if (dialnum.equalsIgnoreCase(getUserPrefix() + getUserSuffix())) {
            showToast(context.getString(R.string.SelfExtensionCallNotice));
        } else {

        	boolean chkStatus = dialnum.length()==9? pregStatus : regStatus;
            if (chkStatus == true) {
                dialnum = dialnum.replaceAll("[^A-Za-z0-9\\*#.]", "").trim();
                logDebug("calling to : " + dialnum);
                if(dialnum.startsWith("+")){
                    dialnum = dialnum.substring(1);
                }
                Intent intent = new Intent(context, CommonCallControl.class);
                intent.putExtra("dialnum", dialnum);
                context.startActivity(intent);
            } else {
                showToast(context.getString(R.string.not_registered));
            }
        }
    }
	public String stripUnsafeChars(String valueToClean) {
		// Removes each of the listed punctuation characters and trims, e.g. "a/b:c " becomes
		// "abc".
		return valueToClean.replaceAll("[|?*<\":_>+\\[\\]/']", "").trim();
	}

	public String sanitizeText(String valueToClean, boolean leaveSpaces) {
		// Keeps letters, digits, '*', '#', '@', '_', '.' and spaces, then trims the ends.
		return valueToClean.replaceAll("[^A-Za-z0-9\\*#@_. ]", "").trim();
	}

	public String keepDigits(String valueToClean) {
		// E.g. "(555) 123-4567" becomes "5551234567"; input with no digits gives an empty string.
		return valueToClean.replaceAll("[^0-9]", "").trim();
	}

	/**
	 * Same flow as dialNumber, but also passes dialName to CommonCallControl in the dialname
	 * extra.
	 */
	public void dialNumberNamed(String dialnum, String dialName) {
		boolean regStatus = prefs.getBoolean("regStatus", false);
        boolean pregStatus = prefs.getBoolean("pregStatus", false);
        // short extensions get the user prefix
        if(dialnum.length() == 5){
            dialnum = getUserPrefix() + dialnum;
        }
		if (dialnum.equalsIgnoreCase(getUserPrefix() + getUserSuffix())) {
			showToast(context.getString(R.string.SelfExtensionCallNotice));
		} else {
			
			boolean chkStatus = dialnum.length()==9? pregStatus : regStatus;
			
			if (chkStatus == true) {
				dialnum = dialnum.replaceAll("[^A-Za-z0-9\\*#.]", "").trim();
				logDebug("calling to : " + dialnum);
				if (dialnum.startsWith("+")) {
					dialnum = dialnum.substring(1);
				}
				Intent intent = new Intent(context, CommonCallControl.class);
				intent.putExtra("dialnum", dialnum);
				intent.putExtra("dialname", dialName);
				context.startActivity(intent);
			} else {
				showToast(context.getString(R.string.not_registered));
			}
		}
	}
	
	public void showNotification(String title, String text, String ticker,
			Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.ic_launcher, ticker, System.currentTimeMillis());

		// AUTO_CANCEL removes the notification when tapped; defaults of 0 means no sound,
		// vibration or lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, title, text, pi);

		// Always id 0, so each call replaces the previous notification posted by this method.
		notificationManager.notify(0, notification);

		
	}
	
	public void showNotificationWithId(String title, String text, String ticker,
			Intent intent, boolean ongoing, int notifyID) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.ic_launcher, ticker, System.currentTimeMillis());

		// Flags are assigned before the ongoing bit is OR-ed in, so an ongoing notification keeps
		// AUTO_CANCEL as well.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		
		
		if (ongoing) {
			notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		}

		// DEFAULT_ALL turns on the default sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_ALL;
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, title, text, pi);

		notificationManager.notify(notifyID, notification);

		
	}
	@SuppressLint("NewApi")
	public void showStyledNotification(String title, String text, String ticker,
			Intent intent, boolean ongoing, int notifyID,String bigTitle) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
	    // Notification.Builder with BigTextStyle needs API 16, so older devices fall back to the
	    // legacy constructor with the same flags and defaults.
	    if (Build.VERSION.SDK_INT < 16) {

			Notification notification = new Notification(R.drawable.ic_launcher, ticker, System.currentTimeMillis());

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			if (ongoing) {
				notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
			}

			notification.defaults = Notification.DEFAULT_ALL;
			// A non-empty bigTitle is prefixed to the text, e.g. "Ann" and "hi" give "Ann: hi"; an
			// empty bigTitle leaves the text as it is.
			text = bigTitle.equalsIgnoreCase("")? text : bigTitle + ": " + text;
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
			notification.setLatestEventInfo(context, title, text, pi);
			notificationManager.notify(notifyID, notification);
		}else{
			 logDebug("build is " + Build.VERSION.SDK_INT + " &  newstyle included ");
			text = bigTitle.equalsIgnoreCase("")? text : bigTitle + ": " + text;
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
			      Notification notification = new Notification.Builder(context)
			                    .setContentTitle(title)
			                    .setContentText(text)
			                    .setSmallIcon(R.drawable.ic_launcher)
			                    .setContentIntent(pi)
			                    .setTicker(ticker)
			                    .setStyle(new Notification.BigTextStyle().bigText(text))
			                    .setWhen(System.currentTimeMillis())
			                    .build();
			        // Assigning flags after build() replaces whatever flags the builder set,
			        // leaving only AUTO_CANCEL plus the optional ongoing bit.
			        notification.flags = Notification.FLAG_AUTO_CANCEL;
					if (ongoing) {
						notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
					}
					
					notification.defaults = Notification.DEFAULT_ALL;

					notificationManager.notify(notifyID, notification);
			
        }
		
	}
	public void cancelNotification(int notifyID) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notifyID);
	}

	public void cancelAllNotifications() {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Passing an empty second type selects the query that needs an exact type match and a nonzero
	 * duration.
	 */
	public boolean isCalledRecently(String phoneNumber, String callType) {
		return hasCallLogEntry(phoneNumber, callType, "");
	}

	/**
	 * Returns true when the calllog table has at least one row for the number; false when it has
	 * none or when any step throws.
	 */
	public boolean hasCallLogEntry(String phoneNumber, String callType,
			String callType2) {
		boolean recentCall = false;
		SQLiteDatabase mydb = null;
		try {

			mydb = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);

			String selectionData = "";
			String[] selectionArgs;
			// Without callType2 the query needs type equal to callType and duration greater than
			// '0'; with it, either type matches and duration is not checked.
			if (callType2.equalsIgnoreCase("")) {
				// LIMIT 1 is enough because only the presence of a row matters.
				selectionData = "select _id from calllog where number = ? and type = ? and duration > '0'  limit 1 ";
				selectionArgs = new String[] { String.valueOf(phoneNumber), String.valueOf(callType) };
			} else {
				selectionData = "select _id from calllog where number = ? and ( type = ? or type = ?)   limit 1 ";
				selectionArgs = new String[] { String.valueOf(phoneNumber), String.valueOf(callType), callType2 };
			}
			Cursor result = mydb.rawQuery(selectionData, selectionArgs);
			if (result.getCount() <= 0) {
				result.close();
				mydb.close();
				return recentCall;
			}
			result.close();
		} catch (Exception e1) {
			if (mydb != null)
				mydb.close();
			return recentCall;
		}
		if (mydb != null)
			mydb.close();

		return true;
	}

	/**
	 * Looks up one friend row by its FID column, with table and column names read from string
	 * resources; name and cell are decrypted, the approve key is returned as stored.
	 */
	public FriendInfo findFriend(String gkey) {
		SQLiteDatabase mydb = null;
		FriendInfo retval = null;
		try {
			mydb = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
			String selectionData = "select * from "
					+ context.getString(R.string.dbTabFriend) + " where "
					+ context.getString(R.string.dbColFID) + " = ? limit 1 ";
			 
			Cursor result = mydb.rawQuery(selectionData, new String[] { String.valueOf(gkey) });
			if (result.getCount() > 0) {

				logDebugWithTag("found friend for query " + gkey, "friends");
				result.moveToFirst();
				int cellIndex = result.getColumnIndex(context
						.getString(R.string.dbColCell));
				int nameIndex = result.getColumnIndex(context
						.getString(R.string.dbColName));
				int approveIndex = result.getColumnIndex(context
						.getString(R.string.dbColApprove));
				String cell = result.getString(cellIndex);
				String name = result.getString(nameIndex);
				String approveKey = result.getString(approveIndex);
				String nCell = decryptField(cell);
				String nName = decryptField(name);
				result.close();
				// A match yields a FriendInfo built with both flags true; no match or any
				// exception yields the no-argument FriendInfo.
				retval = new FriendInfo(true, true, nName, nCell, approveKey);
			} else {
				result.close();
				logDebugWithTag("not found friend for query " + gkey, "friends");
				retval = new FriendInfo();
			}
			mydb.close();

		} catch (Exception e1) {
			e1.printStackTrace();
			if (mydb != null)
				mydb.close();
			if (mydb != null)
				mydb.close();

			logDebugWithTag("returning false", "friends");
			retval = new FriendInfo();
		}
		return retval;
	}

	/**
	 * Blanks the stored account, PBX and verification preferences and commits them synchronously.
	 */
	public void clearUserData() {
			prefsEditor.putString(context.getString(R.string.puser_name),"");
			prefsEditor.putString(context.getString(R.string.pauth_id),"");
			prefsEditor.putString(context.getString(R.string.ppassword),"");
		        prefsEditor.putString("PTI","0");
            		prefsEditor.putString("PTP","0");
			prefsEditor.putString("Verified_Num","");
			prefsEditor.putString(context.getString(R.string.btn),"");
			prefsEditor.putBoolean("serverVerified",false);
		        prefsEditor.putString(context.getString(R.string.extlist),"");
			prefsEditor.putBoolean(context.getString(R.string.PBXACTIVATED),false);
		
		prefsEditor.commit();
	    // The friend table is emptied too; its name and cell fields were encrypted with a key
	    // built from the user name cleared above.
	    recreateFriendTable();
	
	}

	/**
	 * Returns the decrypted cell for the friend with this FID, or an empty string when there is no
	 * row or the lookup throws.
	 */
	public String getFriendCell(String gkey) {
		SQLiteDatabase mydb = null;
		String cell = "";

		try {
			mydb = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
			String query = "select * from "
					+ context.getString(R.string.dbTabFriend) + " where "
					+ context.getString(R.string.dbColFID) + " = ? limit 1 ";
			Cursor result = mydb.rawQuery(query, new String[] { String.valueOf(gkey) });
			if (result.getCount() > 0) {
				result.moveToFirst();
				int cellIndex = result.getColumnIndex(context
						.getString(R.string.dbColCell));
				String encodedCell = result.getString(cellIndex);
				cell = decryptField(encodedCell);
				result.close();
				mydb.close();
				return cell;
			}
			result.close();

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (mydb != null)
			mydb.close();
		return "";
	}

	/**
	 * Returns the stored nick for the friend with this FID; with raw false an empty nick falls
	 * back to the decrypted name. Returns an empty string on no row or error.
	 */
	public String getFriendName(String gkey, boolean raw) {
		SQLiteDatabase mydb = null;
		String name = "";
		String nick = "";
		try {
			mydb = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
			String selectionData = "select * from "
					+ context.getString(R.string.dbTabFriend) + " where "
					+ context.getString(R.string.dbColFID) + " = ? limit 1 ";
			Cursor result = mydb.rawQuery(selectionData, new String[] { String.valueOf(gkey) });
			if (result.getCount() > 0) {
				result.moveToFirst();
				int nameIndex = result.getColumnIndex(context
						.getString(R.string.dbColName));
				int nickIndex = result.getColumnIndex(context
						.getString(R.string.dbColNick));
				String encodedName = result.getString(nameIndex);
				name = decryptField(encodedName);
			    // The nick is read without decryption because insertFriends stores it as plain
			    // text.
			    nick = result.getString(nickIndex);
				result.close();
				mydb.close();
				if(!raw){
					nick = nick.equalsIgnoreCase("") ? name : nick;
				}
				return nick;
			}
			result.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (mydb != null)
			mydb.close();
		return "";
	}

	// data insertion routines
	public void insertCallLog(HashMap map) {
		// Inserts one call record, keeps at most 300 newest rows per uid, then broadcasts a
		// refresh.
		SQLiteDatabase mydb = null;
		try {
			mydb = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);

			ContentValues itemValues = new ContentValues();
			itemValues.put("uid", (String) map.get("uid"));
			itemValues.put("number", (String) map.get("number"));
			itemValues.put("name", (String) map.get("name"));
			itemValues.put("date", (String) map.get("date"));
			itemValues.put("duration", (String) map.get("duration"));
			itemValues.put("type", (String) map.get("type"));
			long id = mydb.insertOrThrow("calllog", null, itemValues);
			int limit = 300;
			String uid = String.valueOf((String) map.get("uid"));
			// Keeps only the 300 rows with the latest date text for this uid; the 301st insert
			// deletes the oldest one. Dates compare as stored text.
			String delQuery = ("delete from calllog where uid = ?"
					+ " and  _id not in ( select _id from calllog where uid = ?"
					+ " order by date desc limit "
					+ limit + ")");
			mydb.execSQL(delQuery, new Object[] { uid, uid });
			mydb.close();
			logDebug("inserted record " + id);

		} catch (SQLiteException e1) {

			if (mydb != null) {
				mydb.close();
			}

		}
		// The refresh broadcast goes out even when the insert or trim failed.
		Intent intent = new Intent("gTalkCallLog");

		context.sendBroadcast(intent);

	}
	
	/**
	 * Inserts each contact map as a separate row, with name, cell and synced stored as plain text.
	 */
	public void insertContacts(ArrayList contacts){
		SQLiteDatabase sqldb = null;
		try {

			sqldb = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
			for (int i = 0; i < contacts.size(); i++) {
				HashMap contactMap = (HashMap) contacts.get(i);
				ContentValues itemValues = new ContentValues();
				itemValues.put(context.getString(R.string.dbColName),(String) contactMap.get("name"));
				itemValues.put(context.getString(R.string.dbColCell),(String) contactMap.get("cell"));
				itemValues.put(context.getString(R.string.dbColSynched),(String) contactMap.get("synced"));
				// A failed row is logged and skipped, so the remaining contacts are still
				// inserted.
				try {
					long id = sqldb.insertOrThrow(context.getString(R.string.dbTabContact), null,itemValues);
					logDebugWithTag("inserted record " + id + " : " + (String) contactMap.get("cell"), "DATABASE");
				} catch (SQLException se) {
					logDebug("can not add error occured");
					logDebug(se.getMessage() + "");
				}
			}
			sqldb.close();
		} catch (SQLiteException se) {
			if (sqldb != null) {
				sqldb.close();
			}
		}
	}

	/**
	 * Inserts each friend map as a row; name and cell go through encryptField, while missing
	 * values of any field are stored as empty strings.
	 */
	public void insertFriends(ArrayList friends) {
		SQLiteDatabase sqldb = null;

		try {

			sqldb = context.openOrCreateDatabase("gtalkpbx", Context.MODE_PRIVATE, null);
			for (int i = 0; i < friends.size(); i++) {
				HashMap friendMap = (HashMap) friends.get(i);
				ContentValues itemValues = new ContentValues();
				itemValues.put(context.getString(R.string.dbColUID),(String) friendMap.get("uid"));
				itemValues.put(context.getString(R.string.dbColFID),(String) friendMap.get("fid"));
				itemValues.put(context.getString(R.string.dbColName),friendMap.get("name") == null ? "" : encryptField((String) friendMap.get("name")));
				itemValues.put(context.getString(R.string.dbColCell),friendMap.get("cell") == null ? "" : encryptField((String) friendMap.get("cell")));
				itemValues.put(context.getString(R.string.dbColNick),friendMap.get("nick") == null ? "" : (String) friendMap.get("nick"));
				itemValues.put(context.getString(R.string.dbColApprove),friendMap.get("approve") == null ? "" : (String) friendMap.get("approve"));
				itemValues.put(context.getString(R.string.dbColFav),friendMap.get("fav") == null ? "" : (String) friendMap.get("fav"));
				itemValues.put(context.getString(R.string.dbColConfig),friendMap.get("config") == null ? "" : (String) friendMap.get("config"));

				// A failed row, for example a constraint violation, is logged with its fid and the
				// loop moves on to the next friend.
				try {
					long id = sqldb.insertOrThrow("friend", null, itemValues);
					logDebug("inserted record " + id);
					logDebugWithTag("inserted record " + (String) friendMap.get("fid"),"SQL");
				} catch (SQLException se) {
					logDebugWithTag("can not add error occured" + (String) friendMap.get("fid"),"SQL");
					logDebug("can not add error occured");
					logDebug(se.getMessage() + "");
				}
			}
			sqldb.close();
		} catch (SQLiteException se) {
			if (sqldb != null) {
				sqldb.close();
			}
		}
		// intent to refresh
		Intent intent = new Intent("gTalkCallLog");

		context.sendBroadcast(intent);
	}

	// Map helpers

	public String getMapValue(HashMap map, int key) {
		String result = "";
		try {
			// The key is a string resource id, resolved to the actual map key; a missing entry
			// throws on toString and leaves an empty string.
			result = map.get(context.getString(key)).toString();
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Marks contacts as synced rather than deleting them: it sets the synched column to '1' for
	 * rows whose SQLID is strictly between the two bounds, e.g. "10" and "20" cover 11 to 19.
	 */
	public void deleteContactRange(String minSQLID, String maxSQLID) {

		SQLiteDatabase sqldb = null;
		try {
			sqldb = context.openOrCreateDatabase(context.getString(R.string.dbRName),
					Context.MODE_PRIVATE, null);
			String tableName = context.getString(R.string.dbTabContact);
			ArrayList filters = new ArrayList();
			ArrayList connectors = new ArrayList();
			ArrayList props = new ArrayList();
			filters.add(context.getString(R.string.dbColSQLID) + " > ?");
			filters.add(context.getString(R.string.dbColSQLID) + " < ?");
			connectors.add("AND");
			props.add(context.getString(R.string.dbColSynched) + " = '1'");
			String queryString = queryBuilder.buildUpdateQuery(tableName, props,
					filters, connectors);
			logDebugWithTag("update query " + queryString,"CONTACT");
			try{
				// Execution errors are swallowed so a failed update still reaches the close below.
				sqldb.execSQL(queryString, new Object[] { minSQLID, maxSQLID });
			}catch(Exception e){
			}
			
			sqldb.close();
		} catch (SQLException se) {
			sqldb.close();
		}

	}

	/**
	 * Each entry in props is passed to buildUpdateQuery as a SET clause, applied to the friend row
	 * whose FID equals fid.
	 */
	public void updateFriends(String fid, List props) {
		SQLiteDatabase sqldb = null;
		try {
			sqldb = context.openOrCreateDatabase(context.getString(R.string.dbRName),
					Context.MODE_PRIVATE, null);
			String tableName = context.getString(R.string.dbTabFriend);
			ArrayList filters = new ArrayList();
			ArrayList connectors = new ArrayList();
			filters.add(context.getString(R.string.dbColFID) + " = ?");
			String queryString = queryBuilder.buildUpdateQuery(tableName, props, filters,
					connectors);
			try{
			    sqldb.execSQL(queryString, new Object[] { fid });
			}catch(Exception e){
				
			}
			sqldb.close();
		} catch (SQLException se) {
			sqldb.close();
		}

	}

	protected void recreateFriendTable() {
        SQLiteDatabase sqldb = null;
         try {
	sqldb = context.openOrCreateDatabase(context.getString(R.string.dbRName), Context.MODE_PRIVATE, null);
	    String tableName = context.getString(R.string.dbTabFriend);
	    ArrayList filters = new ArrayList();
	    ArrayList connectors = new ArrayList();
	// Passes empty filter and connector lists to buildDeleteQuery and runs the result without
	// bound arguments.
	sqldb.execSQL(queryBuilder.buildDeleteQuery(tableName, filters, connectors));
	    sqldb.close();
	    } catch(SQLException se){
       	if(sqldb!=null){
	    sqldb.close();
		 }
	}
	}
	protected void deleteFriendById(String fid) {
        SQLiteDatabase sqldb = null;
         try {
	sqldb = context.openOrCreateDatabase(context.getString(R.string.dbRName), Context.MODE_PRIVATE, null);
	    String tableName = context.getString(R.string.dbTabFriend);
	    ArrayList filters = new ArrayList();
	    ArrayList connectors = new ArrayList();
	    filters.add(context.getString(R.string.dbColFID) + " = ?");
	   
	// The single "FID = ?" filter is bound to fid.
	sqldb.execSQL(queryBuilder.buildDeleteQuery(tableName, filters, connectors), new Object[] { fid });
	    sqldb.close();
	    } catch(SQLException se){
       	if(sqldb!=null){
	    sqldb.close();
		 }
	}
	}

	/**
	 * Formats ten- and eleven-digit numbers as "(555) 123-4567"; the eleven-digit form drops its
	 * first character, so "15551234567" and "5551234567" give the same text.
	 */
	public String formatPhoneNumber(String phoneNumber) {

		if (phoneNumber.length() == 11) {
			phoneNumber = String.format("(%s) %s-%s",
					phoneNumber.substring(1, 4), phoneNumber.substring(4, 7),
					phoneNumber.substring(7, 11));
		} else if (phoneNumber.length() == 10) {

			phoneNumber = String.format("(%s) %s-%s",
					phoneNumber.substring(0, 3), phoneNumber.substring(3, 6),
					phoneNumber.substring(6, 10));
		}
		// Any other length comes back unchanged.
		return phoneNumber;
	}

	public void deleteLiteFile() {
		// Relative path, resolved against the process working directory rather than an absolute
		// storage root.
		File f = new File("sdcard/lite.txt");
		if (f.exists()) {
			try {
				f.delete();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends one line per call, creating the file first if needed; logDebug calls this for every
	 * enabled message.
	 */
	public void appendLiteLog(String text) {
		File logFile = new File("sdcard/lite.txt");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
					true));
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Everything after the first four characters of the stored user name, e.g. "56789" from
	 * "123456789"; a name shorter than four characters throws inside and yields an empty string.
	 */
	public String getUserSuffix() {
		String userSuffix = "";
		try {
			userSuffix = prefs.getString(
					context.getString(R.string.puser_name), "").substring(4);
		} catch (Exception e) {

		}
		return userSuffix;
	}

	public String getVerifiedName() {
		String verifiedName = prefs.getString(
				"Verified_name", "");
		return verifiedName;
	}

	/**
	 * The first four characters of the stored user name; names shorter than four characters yield
	 * an empty string.
	 */
	public String getUserPrefix() {
		String userPrefix = "";
		try {
			userPrefix = prefs.getString(
					context.getString(R.string.puser_name), "").substring(0, 4);
		} catch (Exception e) {

		}
		return userPrefix;
	}
	public String stripPrefix2(String phoneNumber){
		// E.g. "2#5551234" becomes "5551234"; other input is returned unchanged.
		if(phoneNumber.startsWith("2#")){
			phoneNumber = phoneNumber.substring(2);
		}
		return phoneNumber;
	}

	public void hideKeyboard(View vtxt){
		((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(vtxt.getApplicationWindowToken(),	0);
		
	}
	public void doNothing(String s ){
		
		
	}
	/**
	 * Reverses the prefixing done while dialing: "123455555" with prefix "1234" becomes "55555";
	 * other lengths or prefixes are left alone.
	 */
	public String stripUserPrefix(String phoneNumber) {
		if (phoneNumber.length() == 9
				&& phoneNumber.substring(0, 4).equalsIgnoreCase(
						getUserPrefix())) {
			phoneNumber = phoneNumber.substring(4);
		}
		return phoneNumber;
	}
	public String getUserData() {
		return prefs.getString("userdata", "");
	}

	public void setUserData(String data) {
		logDebug("replacing user data ");
		prefsEditor.putString("userdata", data);
		// commit writes synchronously, so the value is on disk when this returns.
		prefsEditor.commit();
	}
    /**
     * Non-digits are removed first, so "-5" parses as 5 and "a12" as 12; empty input or a value
     * above Integer.MAX_VALUE returns -1.
     */
    public int parseIntSafe(String val ){
    	try{
    		val = this.keepDigits(val);
    		return Integer.parseInt(val);
    	}catch (NumberFormatException e) {
    		Log.d("debug4", e.getMessage());
    		return -1;
    	}catch(Exception e){
    		
    		return -1;
    	}
    }
	/**
	 * Clears the login keys, which are separate from the p-prefixed keys that clearUserData
	 * resets; the friend table is left as is.
	 */
	public void clearLoginPrefs() {
		prefsEditor.putString(context.getString(R.string.auth_id), "");
		prefsEditor.putString(context.getString(R.string.user_name), "");
		prefsEditor.putString(context.getString(R.string.password), "");
		prefsEditor.putInt("lasttab", 0);
		prefsEditor.putBoolean(context.getString(R.string.MLoggedIn), false);
		prefsEditor.commit();

	}
	/**
	 * The extension is reduced to digits, silent mode is always "1", and every key and fixed value
	 * comes from string resources.
	 */
	public HashMap buildApproveParams(String extn){
		String MUSER = prefs.getString(context.getString(R.string.puser_name), "");
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		String deviceID = getDeviceId();
		paramsMap.put(context.getString(R.string.METHOD), context.getString(R.string.MPAGE));
		paramsMap.put(context.getString(R.string.EVENT), context.getString(R.string.MAPPROVE));
		paramsMap.put(context.getString(R.string.fExtn), keepDigits(extn));
		paramsMap.put(context.getString(R.string.MUSER), MUSER);
		paramsMap.put(context.getString(R.string.fdevice_id), deviceID);
		paramsMap.put(context.getString(R.string.fSilent),"1");
		paramsMap.put(context.getString(R.string.MVersion),context.getString(R.string.application_version));
		
		return paramsMap;
	}
	public String getDeviceId(){
		 // The stored value is encrypted, so it only decodes correctly while the same user name is
		 // stored.
		 return decryptField(prefs.getString(context.getString(R.string.pauth_id), ""));
	}
	
	public String decryptField(String encodedData){
		  // Empty input is returned untouched without building a cipher.
		  if(!encodedData.equalsIgnoreCase("")){
				try {
			  	 // For names of four or more characters, prefix plus suffix rebuilds the whole
			  	 // stored user name, e.g. "1234" + "56789", which becomes the cipher key.
			  	 SimpleCipher cipher = new SimpleCipher(getUserPrefix()+getUserSuffix(),true);
   		           String decodedData = new String(cipher.decrypt(encodedData));
   		      // On any decryption failure the input is returned unchanged, so callers cannot tell
   		      // plaintext from ciphertext by the result alone.
   		      encodedData = decodedData;
		      }catch (Exception e) {
			e.printStackTrace();
		      }
		 }
		  return encodedData;
		}
		
		public String encryptField(String encodedData){
		  if(!encodedData.equalsIgnoreCase("")){
			SimpleCipher cipher = new SimpleCipher(getUserPrefix()+getUserSuffix(),true);
			try {
				// The encrypted bytes are turned into text by encodeBytes so they can be stored in
				// a string column; on failure the plaintext is returned.
				encodedData = SimpleCipher.encodeBytes(cipher.encrypt(encodedData));
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		 return encodedData;
		}
	
	
	public HashMap buildSocialParams(String extn,boolean Silent) {
			// Always requests the extension method, never the number method.
			return buildGetExtensionParams(extn,true,Silent);
		}

		public HashMap buildGetExtensionParams(String extn,boolean ext,boolean Silent) {
			String MUSER = prefs.getString(context.getString(R.string.puser_name), "");
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			String deviceID = getDeviceId();

			// ext picks the extension method; false picks the number method.
			paramsMap.put(context.getString(R.string.METHOD), ext?context.getString(R.string.MGETEXTENSION):context.getString(R.string.MGETNUMBER));
			paramsMap.put(context.getString(R.string.fPageID), context.getString(R.string.fSocial));
			paramsMap.put(context.getString(R.string.MUSER), MUSER);
			paramsMap.put(context.getString(R.string.fdevice_id),deviceID);
			// The index parameter is sent only when extn is non-empty.
			if(!extn.equalsIgnoreCase("")){
			paramsMap.put(context.getString(R.string.fIndex), extn);
			}
			if (Silent) {
				paramsMap.put(context.getString(R.string.fSilent), "1");
			}
			paramsMap.put(context.getString(R.string.MVersion),context.getString(R.string.app_version));
			return paramsMap;
		}
	
	
	public HashMap buildPageParamsSimple(String extn,String nick,String pageEvent,boolean Silent) {
		// Silent is passed for both approve and Silent, so a silent page is always marked as
		// approved.
		return buildPageParamsFull(extn,nick,pageEvent,Silent,Silent);
	}
	
	public HashMap buildContactSyncParams(String data,boolean Silent, int syncCount,int limit) {
		String MUSER = prefs.getString(context.getString(R.string.puser_name), "");
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		String deviceID = getDeviceId();
		paramsMap.put(context.getString(R.string.METHOD), context.getString(R.string.MCONTACTSYNC));
		paramsMap.put(context.getString(R.string.fData), data);
		if (Silent) {
			paramsMap.put(context.getString(R.string.fSilent), "1");
		}
		// Paging window as decimal strings, e.g. syncCount 200 and limit 100 send "200" and "100".
		paramsMap.put(context.getString(R.string.fStart),syncCount+"");
		paramsMap.put(context.getString(R.string.flimit),limit+"");
		paramsMap.put(context.getString(R.string.MUSER), MUSER);
		paramsMap.put(context.getString(R.string.fdevice_id), deviceID);
		paramsMap.put(context.getString(R.string.MVersion),context.getString(R.string.app_version));
		
		return paramsMap;
	}
	

	public HashMap buildPageParamsFull(String extn,String nick,String pageEvent,boolean approve,boolean Silent) {
		String MUSER = prefs.getString(context.getString(R.string.puser_name), "");
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		String deviceID = getDeviceId();
		paramsMap.put(context.getString(R.string.METHOD), context.getString(R.string.MPAGE));
		paramsMap.put(context.getString(R.string.EVENT), pageEvent);
		paramsMap.put(context.getString(R.string.fExtn), keepDigits(extn));
		paramsMap.put(context.getString(R.string.MUSER), MUSER);
		paramsMap.put(context.getString(R.string.fdevice_id), deviceID);
		if (Silent) {
			paramsMap.put(context.getString(R.string.fSilent), "1");
		}
		// Approval is sent as "Y" and only when true; otherwise the parameter is absent.
		if(approve){
			paramsMap.put(context.getString(R.string.fApprove), "Y");
		}
		// The nick is added only when non-empty, while the extension is always reduced to digits.
		if(!nick.equalsIgnoreCase("")){
			paramsMap.put(context.getString(R.string.fNick), nick);
		}
		paramsMap.put(context.getString(R.string.MVersion),context.getString(R.string.application_version));
		
		return paramsMap;
	}
	

    

	public void sendHeartbeats(){
		// Both broadcasts carry no extras; whichever system receivers listen for these actions
		// handle them.
		context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
		context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
	}
	 public Intent  getLaunchIntent() {  	
			// PackageManager returns null when the package has no launcher activity.
			return context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());			
		}
	 /**
	  * context must be an Activity because its window supplies the visible frame used to size the
	  * dialog.
	  */
	 public void showConfirmDialog(String upNote,String txtHeader,boolean shadowClickhide, String btnPositiveText, String btnCancelText, View.OnClickListener positiveListener, View.OnClickListener cancelListener){
			try{
				// Closes any dialog still showing, so at most one confirmation from this helper is
				// visible.
				if(confirmDialog!= null){
						if(confirmDialog.isShowing()){
							confirmDialog.dismiss();
						}
				}
			}catch(Exception e){
				
			}
			
			confirmDialog = new Dialog(context);
			confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
			Rect displayRectangle = new Rect();
			Window window = ((Activity)context).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			 
			
			
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View  notifyView = mInflater.inflate(R.layout.customconfirmmessage, null);
			// Sets a minimum width of 90% of the visible frame, e.g. 972 px on a 1080 px wide
			// screen.
			notifyView.setMinimumWidth((int)(displayRectangle.width()* 0.9f));
			
			if(Build.VERSION.SDK_INT < 21){
			confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
			}
			
			confirmDialog.setContentView(notifyView);		
			
			
			TextView footNote = (TextView)confirmDialog.findViewById(R.id.footNote);
			
			TextView uFrame = (TextView)confirmDialog.findViewById(R.id.upNote);
			TextView uFrameHeader = (TextView)confirmDialog.findViewById(R.id.txtHeader);
			LinearLayout linDivider= (LinearLayout)confirmDialog.findViewById(R.id.linDivider);
			Button btnPositive= (Button)confirmDialog.findViewById(R.id.btnOk);
			
			footNote.setVisibility(View.GONE);
			uFrame.setText(upNote);
			uFrameHeader.setText(txtHeader);
			btnPositive.setText(btnPositiveText);
			Button btnCancel= (Button)confirmDialog.findViewById(R.id.btnCancel);
			btnCancel.setText(btnCancelText);
			// A null positive listener hides both the OK button and the divider beside it, leaving
			// only the cancel button.
			if(positiveListener ==null){
				btnPositive.setVisibility(View.GONE);
				linDivider.setVisibility(View.GONE);
			}else{
				btnPositive.setOnClickListener(positiveListener);
			}
			if( cancelListener ==null){
				// Without a cancel listener, a CancelClickListener bound to this helper is
				// installed.
				cancelListener = new CancelClickListener(this);
				btnCancel.setOnClickListener(cancelListener);
			}else{
				btnCancel.setOnClickListener(cancelListener);
			}
			
			// shadowClickhide goes to setCancelable, which controls whether the back key can close
			// the dialog.
			confirmDialog.setCancelable(shadowClickhide);
			confirmDialog.show();
		}
	

	
}
