/*
 * Robolectric tests of the call screen, CommonCallControl, reached from the dial pad, from the
 * call log and from a pushed incoming call. Before each test, registered() boots the host, adds a
 * brand, restores a standard account, opens the home screen and waits for the regStatus flag.
 * Helpers dial from the dial pad, read view texts and icon resource ids, click views by id or by
 * label, and read back the calllog table. The tests step call progress with AndroidSystem.advance
 * and use waitReal, which sleeps in real time, before checks that depend on the app's own timers.
 */
package com.draredex.goongoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;
import com.draredex.service.DraredexVoip;
import com.draredex.service.Ringer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    /**
     * Application context, set in registered() before each test; log() and every system-service
     * lookup in these tests go through it.
     */
    Context app;

    // a standard account of a known brand, registered once the home screen started the service
    @Before
    public void registered() {
        AndroidSystem.boot();
        GsipEngine.addBrand("10001", "Draredex", "http://brand.invalid", "5000");
        app = AndroidSystem.app();
        AndroidSystem.restoreAccount("10001", "1000100", "4321", "secret");
        // After the home screen launches, the next loop polls regStatus up to 50 times with 100 ms
        // real sleeps, about 5 s at most; it does not fail on timeout, so a missing registration
        // only shows up in later assertions.
        AndroidSystem.launchHome();
        // the engine registers from a timer of the service
        for (int i = 0; i < 50 && !DraredexHelper.prefs.getBoolean("regStatus", false); i++) waitReal(100);
    }

    /**
     * Types the number into the dial pad's field, presses pstar1 and returns the top activity as
     * the call screen; the current activity must be the DialPad, or the cast throws
     * ClassCastException.
     */
    static CommonCallControl dial(String number) {
        DialPad pad = (DialPad) AndroidSystem.current();
        ((EditText) pad.findViewById(R.id.dialNumField)).setText(number);
        pad.findViewById(R.id.pstar1).performClick();
        AndroidSystem.settle();
        return (CommonCallControl) AndroidSystem.top();
    }

    /**
     * Three seconds is what outgoingCallShowsTryingRingingThenInCallScreen expects a call to need:
     * Trying at 0 ms, Ringing at 1000 ms, and the chronometer and details visible at 3000 ms.
     */
    static CommonCallControl connected(String number) {
        CommonCallControl call = dial(number);
        AndroidSystem.advance(3000);
        return call;
    }

    /**
     * Each click helper settles the host after the click, so the next assertion sees what the
     * click caused.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AndroidSystem.settle();
    }

    /**
     * Compares icon state as R.drawable ids: the Robolectric shadow reports which resource the
     * ImageView's current drawable was created from.
     */
    static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Finds a button by its shown label, such as the hang-up or answer string, among the window's
     * touchable TextViews, and clicks the first exact match; if nothing matches, the test fails
     * with "no " plus the label.
     */
    static void clickText(Activity a, String label) {
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                v.performClick();
                AndroidSystem.settle();
                return;
            }
        }
        fail("no " + label);
    }

    // rows of the call log table: number, type, duration
    List<String> log() {
        // Each row becomes "number type duration" in cursor order, and the tests compare the
        // list's toString: "[0123456789 0 5]" is an outgoing call of 5 s, type 1 marks an answered
        // or declined incoming call, type 2 a missed one, and "00" a call that never connected.
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = app.openOrCreateDatabase("gtalkpbx", 0, null);
        Cursor c = db.rawQuery("select number, type, duration from calllog", null);
        while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        c.close();
        db.close();
        return rows;
    }

    // the bye goes out from a timer after 200 ms, the end screen stays 2 s
    static void waitReal(long ms) {
        // The sleep runs on the test thread so that the app's real timers can fire before settle;
        // an interrupt only ends the sleep early and is ignored.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        AndroidSystem.settle();
    }

    @Test
    public void outgoingCallShowsTryingRingingThenInCallScreen() {
        // With a matching contact, the number line reads "name\nnumber" while dialling; after the
        // call connects, it shows the number alone.
        AndroidSystem.addContact("Zoe", "0123456789", Phone.TYPE_MOBILE);
        CommonCallControl call = dial("0123456789");
        assertEquals("Zoe\n0123456789", text(call, R.id.txtNumber));
        assertEquals("Trying", text(call, R.id.txtStatus));
        AndroidSystem.advance(1000);
        assertEquals("Ringing", text(call, R.id.txtStatus));
        // Before the call connects, the chronometer is absent from the view tree, so findViewById
        // returns null rather than a hidden view.
        assertNull(call.findViewById(R.id.chronometer));
        AndroidSystem.advance(2000);
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.linDetails).getVisibility());
        assertEquals("0123456789", text(call, R.id.txtNumber));
    }

    @Test
    public void speakerAndMuteToggleWithTheirIcons() {
        CommonCallControl call = connected("0123456789");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(call, R.id.linSpeaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speker_grn, icon(call, R.id.imgSpeaker));
        click(call, R.id.linMute);
        assertTrue(call.voip.getMicMute());
        assertEquals(R.drawable.mute_grn, icon(call, R.id.imgMute));
        // A second click on each control turns it off, and both icons go back to their plain
        // drawables.
        click(call, R.id.linSpeaker);
        click(call, R.id.linMute);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speker, icon(call, R.id.imgSpeaker));
        assertFalse(call.voip.getMicMute());
        assertEquals(R.drawable.mute, icon(call, R.id.imgMute));
    }

    @Test
    public void keypadOpensSendsDtmfAndHides() {
        CommonCallControl call = connected("0123456789");
        click(call, R.id.linDial);
        assertEquals(View.VISIBLE, call.findViewById(R.id.linDialPad).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.linDetails).getVisibility());
        // Each key is added to the shown digits and is also expected to reach the engine as DTMF,
        // in the same order: "12*#".
        for (int key : new int[] {R.id.p1, R.id.p2, R.id.pstars, R.id.phash}) click(call, key);
        assertEquals("12*#", text(call, R.id.txtShowNumber));
        assertEquals("12*#", GsipEngine.dtmf());
        // Hiding the keypad brings the call details back and clears the shown digits.
        click(call, R.id.btn_hide);
        assertEquals(View.GONE, call.findViewById(R.id.linDialPad).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.linDetails).getVisibility());
        assertEquals("", text(call, R.id.txtShowNumber));
    }

    @Test
    public void bluetoothDimmedWithoutHeadset() {
        CommonCallControl call = dial("0123456789");
        // Dimming is read as the target alpha, 0.2, of the Bluetooth row's animation; it stays 0.2
        // after the call connects because no headset is present.
        assertEquals(0.2f, (float) ReflectionHelpers.getField(call.findViewById(R.id.linBluetooth).getAnimation(), "mToAlpha"), 0);
        assertEquals(R.drawable.bluetooth_dim, icon(call, R.id.imgBluetooth));
        AndroidSystem.advance(3000);
        assertEquals(0.2f, (float) ReflectionHelpers.getField(call.findViewById(R.id.linBluetooth).getAnimation(), "mToAlpha"), 0);
    }

    @Test
    public void gsmCallDuringTheCallShowsHold() {
        CommonCallControl call = connected("0123456789");
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing GSM call is expected to put the VoIP call on hold with the green hold icon,
        // and the idle state to resume it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(call.onHold);
        assertEquals(R.drawable.hold_grn, icon(call, R.id.imgHold));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertFalse(call.onHold);
        assertEquals(R.drawable.hold, icon(call, R.id.imgHold));
    }

    @Test
    public void hangUpShowsEndScreenAndLogsOnceThenCallFromTheLog() {
        CommonCallControl call = connected("0123456789");
        // The call connects at 3000 ms; the next 5000 ms are its talk time, which the end screen
        // shows as 00:00:05 and the log stores as 5.
        AndroidSystem.advance(5000);
        clickText(call, app.getString(R.string.call_hangup));
        assertEquals("Duration : 00:00:05\n", text(call, R.id.textView1));
        waitReal(2500); // the bye's 900 comes back, then the end screen closes
        assertNotEquals(call, AndroidSystem.top());
        assertEquals("[0123456789 0 5]", log().toString());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service's own focus listener is expected to be the one last abandoned, so audio
        // focus is given back when the call ends.
        assertEquals(AndroidSystem.service(DraredexVoip.class).onAudioFocusListener,
                shadowOf(audio).getLastAbandonedAudioFocusListener()); // other apps' sound comes back

        // Tab 1 is the call log; a long press on its first row, confirmed with the positive
        // button, redials that number, so a new call screen appears in Trying.
        CallLog calls = (CallLog) AndroidSystem.selectTab(1);
        ListView list = (ListView) calls.findViewById(R.id.listCallLog);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidSystem.settle();
        call = (CommonCallControl) AndroidSystem.top();
        assertEquals("Trying", text(call, R.id.txtStatus));
    }

    @Test
    public void hangUpBeforeTheServiceIsBoundClosesTheScreen() {
        // Because the service cannot be bound, call.voip stays null, and hanging up must still
        // finish the screen.
        shadowOf(AndroidSystem.app()).declareComponentUnbindable(new ComponentName(app, DraredexVoip.class));
        CommonCallControl call = dial("0123456789");
        assertNull(call.voip);
        clickText(call, app.getString(R.string.call_hangup));
        assertTrue(call.isFinishing());
    }

    @Test
    public void backAsksToExitAndYesEndsTheCall() {
        CommonCallControl call = connected("0123456789");
        // Cancel leaves the call running; OK finishes the screen, and 300 ms of real time covers
        // the bye timer before one log row and an empty call list are expected.
        call.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ExitMessageCall), ((TextView) ask.findViewById(R.id.upNote)).getText().toString());
        ask.findViewById(R.id.btnCancel).performClick();
        AndroidSystem.settle();
        assertFalse(ask.isShowing());
        assertFalse(call.isFinishing());
        call.onBackPressed();
        ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btnOk).performClick();
        AndroidSystem.settle();
        assertFalse(ask.isShowing());
        assertTrue(call.isFinishing());
        waitReal(300);
        assertEquals(1, log().size());
        assertEquals(0, AndroidSystem.service(DraredexVoip.class).CallItemList.size()); // the bye went out
    }

    // the PBX page was activated; the server pushes a call, which the push service hands to DraredexVoip
    CommonCallControl incoming(String from, String name) {
        // commit writes the PBX user and activation flag synchronously, so they are stored before
        // the push broadcast, whose category is the app's package, is handled.
        app.getSharedPreferences("gplexpbx", 0).edit().putString(app.getString(R.string.puser_name), "400012345")
            .putBoolean(app.getString(R.string.PBXACTIVATED), true).commit();
        AndroidSystem.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
            .putExtra("message", GsipEngine.incomingCall(from, name)));
        return (CommonCallControl) AndroidSystem.top();
    }

    static boolean ringing() {
        // Reads the service's ringer field by reflection to find out whether the incoming call is
        // ringing.
        return ((Ringer) ReflectionHelpers.getField(AndroidSystem.service(DraredexVoip.class), "ringer")).isRinging();
    }

    /**
     * The missed-call notice is looked up under DraredexHelper.registerCode; null means none was
     * posted, which the answered and declined cases expect.
     */
    String missedNotice() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(DraredexHelper.registerCode);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void incomingCallRingsShowsCallerAndAnswerConnects() {
        // For an incoming call, the status line shows the caller name and the number line shows
        // the number; answering stops the ringer and shows the chronometer.
        CommonCallControl call = incoming("400054321", "Ann");
        assertTrue(ringing());
        assertEquals("Ann", text(call, R.id.txtStatus));
        assertEquals("400054321", text(call, R.id.txtNumber));
        clickText(call, app.getString(R.string.call_answer));
        assertFalse(ringing());
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer).getVisibility());
        AndroidSystem.advance(4000);
        GsipEngine.hangUp();
        AndroidSystem.settle();
        assertEquals("Duration : 00:00:04\n", text(call, R.id.textView1));
        // Four seconds after the answer, the far end hangs up; the call is logged as type 1 with
        // duration 4, and no missed notice is posted.
        assertEquals("[400054321 1 4]", log().toString());
        assertNull(missedNotice());
    }

    @Test
    public void unansweredCallIsLoggedAsMissedWithTheCount() {
        // An incoming call that ends unanswered closes the screen and is logged as type 2 with
        // "00"; each further one raises the count in both the notice text and the mCount
        // preference, 1 and then 2.
        CommonCallControl call = incoming("400054321", "Ann");
        GsipEngine.hangUp();
        AndroidSystem.settle();
        assertTrue(call.isFinishing());
        assertFalse(ringing());
        assertEquals("[400054321 2 00]", log().toString());
        assertEquals("You have 1 new misscall", missedNotice());
        incoming("400054321", "Ann");
        GsipEngine.hangUp();
        AndroidSystem.settle();
        assertEquals("You have 2 new misscall", missedNotice());
        assertEquals(2, DraredexHelper.prefs.getInt("mCount", 0));
    }

    @Test
    public void farEndEndingBeforeAnswerClosesTheScreenAndLogsNoDuration() {
        // An outgoing call that ends while ringing shows no end screen, so textView1 is absent,
        // and is logged as type 0 with "00".
        CommonCallControl call = dial("0123456789");
        AndroidSystem.advance(1000);
        GsipEngine.hangUp();
        AndroidSystem.settle();
        assertTrue(call.isFinishing());
        assertNull(call.findViewById(R.id.textView1));
        assertEquals("[0123456789 0 00]", log().toString());
    }

    @Test
    public void callDeclinedHereIsNotMissed() {
        // Declining from this screen is logged as type 1, not type 2, so no missed notice appears;
        // 300 ms lets the bye timer run first.
        CommonCallControl call = incoming("400054321", "Ann");
        clickText(call, app.getString(R.string.call_hangup));
        waitReal(300);
        assertTrue(call.isFinishing());
        assertFalse(ringing());
        assertEquals("[400054321 1 00]", log().toString());
        assertNull(missedNotice());
    }

    @Test
    public void brandIvrCallIsNotLogged() {
        // The pstar key on the dial pad calls the brand's IVR value, "5000" from registered();
        // that call shows an end screen but adds no log row.
        AndroidSystem.current().findViewById(R.id.pstar).performClick();
        AndroidSystem.settle();
        CommonCallControl call = (CommonCallControl) AndroidSystem.top();
        assertEquals("5000", text(call, R.id.txtNumber));
        AndroidSystem.advance(3000);
        clickText(call, app.getString(R.string.call_hangup));
        assertNotNull(call.findViewById(R.id.textView1));
        assertEquals(0, log().size());
    }

    @Test
    public void lostNetworkDuringTheCallShowsNoNetworkLine() {
        // The no-network line is hidden while connected; clearing the active network and
        // broadcasting CONNECTIVITY_ACTION is expected to show it.
        CommonCallControl call = connected("0123456789");
        assertEquals(View.GONE, call.findViewById(R.id.txtoRegister).getVisibility());
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        AndroidSystem.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.VISIBLE, call.findViewById(R.id.txtoRegister).getVisibility());
    }
}
