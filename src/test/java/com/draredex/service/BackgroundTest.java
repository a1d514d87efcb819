/*
 * Tests the background parts of the app: boot and alarm scheduling, heartbeats, the ping alarm,
 * the contact observer, SMS verification, the migrate request, the download service against a
 * local HTTP server, plus the exception activity, bitmap shadows and audio focus. It builds on
 * PbxCase for app, helper, s, now, broadcasts and startVoip. alarms counts the alarm manager's
 * scheduled alarms, and voipStarted reads the serviceRunning preference.
 */
package com.draredex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.draredex.goongoon.DownloadService;
import com.draredex.goongoon.DraredexHelper;
import com.draredex.goongoon.ExceptionHandling;
import com.draredex.goongoon.R;
import com.draredex.goongoon.ShadowEffects;
import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends PbxCase {

    int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    boolean voipStarted() {
        return DraredexHelper.prefs.getBoolean("serviceRunning", false);
    }

    @Test
    public void bootSchedulesTheCustomAlarmWhichStartsTheService() {
        // Boot alone does not start the service. The scheduled alarm it leaves reaches
        // DraredexCustomAlarm, which does start it.
        AndroidSystem.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(voipStarted());
        Intent fired = AndroidSystem.fireAlarm();
        assertEquals(DraredexCustomAlarm.class.getName(), fired.getComponent().getClassName());
        assertTrue(voipStarted());
    }

    @Test
    public void customAlarmLeavesTheServiceWhenIncomingIsOff() {
        // With incoming stored as "Y" under "val" plus the chkIncoming key, the custom alarm
        // neither starts the service nor leaves any alarm behind.
        DraredexHelper.prefsEditor.putString("val" + s(R.string.chkIncoming), "Y").commit();
        AndroidSystem.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidSystem.fireAlarm();
        assertFalse(voipStarted());
        assertEquals(0, alarms());
    }

    @Test
    public void alarmSendsHeartbeatsAndRepeatsOnlyWhilePbxIsActive() {
        // The alarm, set 298000 ms ahead, reaches DraredexAlarmReceiver. It sends both heartbeats
        // and the NAT broadcast, then schedules exactly one new alarm.
        helper.scheduleAlarm(298000);
        assertEquals(DraredexAlarmReceiver.class.getName(), AndroidSystem.fireAlarm().getComponent().getClassName());
        assertTrue(broadcasts().contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
        assertTrue(broadcasts().contains("com.google.android.intent.action.MCS_HEARTBEAT"));
        assertTrue(broadcasts().contains(s(R.string.natbroadcast)));
        assertEquals(1, alarms());
        DraredexHelper.prefsEditor.putBoolean(s(R.string.PBXACTIVATED), false).commit();
        // Clearing the recorded broadcasts lets the second check see only what the second firing
        // sent.
        shadowOf(app).clearBroadcastIntents();
        AndroidSystem.fireAlarm();
        assertFalse(broadcasts().contains(s(R.string.natbroadcast)));
        assertEquals(0, alarms());
    }

    @Test
    public void connectivitySchedulesThePingAlarmAfterAnHourWithoutPing() {
        // A last ping 10 minutes ago schedules nothing. One 61 minutes ago schedules the ping
        // alarm.
        DraredexHelper.prefsEditor.putString(s(R.string.GCM_REG_ID), "APA91b1").putLong(s(R.string.LASTGCMPINGTIME),
                now() - 10 * 60 * 1000).commit();
        AndroidSystem.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, alarms());
        DraredexHelper.prefsEditor.putLong(s(R.string.LASTGCMPINGTIME), now() - 61 * 60 * 1000).commit();
        AndroidSystem.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, alarms());
    }

    @Test
    public void contactChangeMakesTheServiceAskTheExtensionList() {
        startVoip();
        assertNull(GsipEngine.lastRequest(s(R.string.MGETEXTENSION)));
        AndroidSystem.advance(2000); // the observer lets one change a second through; the host clock starts at 0.1 s
        AndroidSystem.addContact("Ann", "5551234567", Phone.TYPE_MOBILE);
        AndroidSystem.settle();
        assertNotNull(GsipEngine.lastRequest(s(R.string.MGETEXTENSION)));
    }

    /** A GSM SMS-DELIVER pdu from sender with text in UCS2. */
    public static byte[] pdu(String sender, String text) {
        // Builds the pdu field by field: an empty service-centre address (0), the SMS-DELIVER
        // first octet (0x04), the sender's digit count, and its address type.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(sender.length());
        out.write(0x81);
        // Digits are packed two per byte with their nibbles swapped, and an odd count is padded
        // with F. So "5551234567" is written as 0x55, 0x15, 0x32, 0x54, 0x76.
        String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // Protocol id 0 and data coding 0x08, which selects UCS2, then a fixed seven-byte
        // timestamp.
        out.write(0);
        out.write(0x08);
        out.writeBytes(new byte[] {0x52, 0x21, 0x31, 0x21, 0x43, 0x65, 0x00});
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // With UCS2 the user-data length is the byte count, two per character, so "Hi" gives 4.
        out.write(ud.length);
        out.writeBytes(ud);
        return out.toByteArray();
    }

    void sms(String sender, String text) {
        AndroidSystem.broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(sender, text)}).putExtra("format", "3gpp"));
    }

    @Test
    public void smsWithTheCodeFromTheNumberWithin15SecondsVerifiesIt() {
        String code = s(R.string.verification_code) + "4711";
        // The expected number, code and timestamp are stored first. An SMS from another number is
        // ignored, and the right number 16 s later is too late.
        DraredexHelper.prefsEditor.putString("localno", "5551234567").putString("random", "4711")
                .putLong("randomtstamp", now()).commit();
        sms("5559999999", code);
        AndroidSystem.advance(16000);
        sms("5551234567", code);
        assertEquals("", DraredexHelper.prefs.getString("Verified_Num", ""));
        // After the timestamp is reset, the right number within 14 s is accepted, stored as
        // Verified_Num and announced by broadcast.
        DraredexHelper.prefsEditor.putLong("randomtstamp", now()).commit();
        AndroidSystem.advance(14000);
        sms("5551234567", code);
        assertEquals("5551234567", DraredexHelper.prefs.getString("Verified_Num", ""));
        assertTrue(broadcasts().contains(s(R.string.ACTION_SMS_VERIFIED)));
    }

    @Test
    public void migrateRequestIsAnsweredOnlyToTheMakersApps() throws Exception {
        // another installed app, without the maker's signature permission, listens
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.listener";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.dataDir = app.getDir("other", 0).getPath();
        // The other app is installed, and its receiver is registered through its own package
        // context.
        shadowOf(app.getPackageManager()).installPackage(other);
        Context otherApp = app.createPackageContext(other.packageName, 0);
        List<Intent> heard = new ArrayList<>();
        otherApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("DRAREDEX_MIGRATE_SERVICE_RESPONSE"));
        AndroidSystem.broadcast(new Intent("DRAREDEX_MIGRATE_SERVICE_REQUEST").putExtra("appInfo", "com.draredex"));
        // The last broadcast the app sent is its answer, carrying USER in "arg6" and the app's own
        // package.
        Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("DRAREDEX_MIGRATE_SERVICE_RESPONSE", answer.getAction());
        assertEquals(USER, answer.getStringExtra("arg6"));
        assertEquals(app.getPackageName(), answer.getStringExtra("package"));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void downloadSavesTheFileFromALocalUrlAndACancelledOneNot() throws Exception {
        // Binding to port 0 lets the system pick a free port, which is read back for the base URL.
        // The body is 5000 zero bytes.
        byte[] body = new byte[5000];
        CountDownLatch cancel = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/00000_update.apk", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        // sends the first KiB, then the rest once the user has cancelled
        server.createContext("/00001_update.apk", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body, 0, 1024);
            x.getResponseBody().flush();
            try {
                cancel.await();
            } catch (InterruptedException e) {
            }
            x.getResponseBody().write(body, 1024, body.length - 1024);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        try {
            // A path with no context gets an error status from the server, which turns into the
            // error notification.
            app.startService(new Intent(app, DownloadService.class).putExtra("url", base + "/missing.apk"));
            AndroidSystem.settle();
            assertEquals("Error occured while downloading", text(shadowOf(nm).getNotification(0)));
            app.startService(new Intent(app, DownloadService.class).putExtra("url", base + "/00000_update.apk"));
            AndroidSystem.settle();
            assertEquals("Downloaded Successfully", text(shadowOf(nm).getNotification(0)));
            Intent done = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals(s(R.string.updatedownloaded), done.getAction());
            // The finished download is announced with the saved file's path, and the file holds
            // all 5000 bytes.
            assertEquals(5000, Files.size(new File(done.getStringExtra("path")).toPath()));

            // the system hands the running service the next download (settle would wait for its end)
            AndroidSystem.service(DownloadService.class).onStartCommand(
                    new Intent(app, DownloadService.class).putExtra("url", base + "/00001_update.apk"), 0, 3);
            // the worker has read the first KiB
            for (int i = 0; i < 500 && !text(shadowOf(nm).getNotification(0)).endsWith("% downloaded"); i++) Thread.sleep(20);
            // The cancel is broadcast and the main looper idled, so the receiver runs before the
            // server sends the rest.
            app.sendBroadcast(new Intent("DownloadCancel"));
            shadowOf(Looper.getMainLooper()).idle();
            // Releases the second handler, which then writes the remaining bytes.
            cancel.countDown();
            AndroidSystem.settle();
        } finally {
            // Stopping in finally frees the port even when an assertion inside fails.
            server.stop(0);
        }
        // After the cancel, the notification keeps its progress text, the last broadcast is the
        // cancel, and no file is left.
        assertTrue(text(shadowOf(nm).getNotification(0)).endsWith("% downloaded"));
        assertEquals("DownloadCancel", broadcasts().get(broadcasts().size() - 1));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Draredex/00001_update.apk").exists());
        // once the system destroys the service, its worker thread ends
        Thread worker = ShadowLooper.getAllLoopers().stream().map(Looper::getThread)
                .filter(t -> t.getName().equals("IntentService[DownloadService]")).findFirst().get();
        AndroidSystem.service(DownloadService.class).onDestroy();
        // Waits at most 10 s for the worker to end after onDestroy.
        worker.join(10000);
        assertFalse(worker.isAlive());
    }

    static String text(Notification n) {
        // Reads the notification's body text from its extras.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void exceptionHandlingOpens() {
        assertTrue(AndroidSystem.launch(new Intent(app, ExceptionHandling.class)) instanceof ExceptionHandling);
        assertFalse(AndroidSystem.top().isFinishing());
    }

    @Test
    public void shadowsAreGrownByThePadding() {
        // A 100×40 bitmap comes back 102×42 from both shadow builders, two pixels larger in each
        // dimension.
        Bitmap source = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        Bitmap outer = ShadowEffects.createShadow(app.getResources(), source);
        Bitmap inner = ShadowEffects.createInnerShadow(app.getResources(), source);
        assertEquals(102, outer.getWidth());
        assertEquals(42, outer.getHeight());
        assertEquals(102, inner.getWidth());
        assertEquals(42, inner.getHeight());
    }

    @Test
    public void audioFocusIsTakenAndGivenBack() {
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioFocusWrapper focus = AudioFocusWrapper.getInstance();
        // The wrapper is bound to the running DraredexVoip service before it asks for focus.
        focus.init(AndroidSystem.service(DraredexVoip.class), am);
        focus.focus();
        ShadowAudioManager.AudioFocusRequest request = shadowOf(am).getLastAudioFocusRequest();
        // Focus is requested on the voice-call stream as a transient gain.
        assertEquals(AudioManager.STREAM_VOICE_CALL, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint);
        focus.unFocus();
        // unFocus abandons focus with the same listener that was used for the request.
        assertEquals(request.listener, shadowOf(am).getLastAbandonedAudioFocusListener());
    }
}
