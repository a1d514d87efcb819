/*
 * Tests that push messages, delivered as GCM broadcasts, drive the running DraredexVoip service: a
 * call push rings and opens the incoming-call screen, friend and presence pushes are stored, a
 * sync push sends an extension-list request, an update push is kept and broadcast, answering an
 * unknown caller adds it silently, and a remove push clears the user only with the right PIN.
 * JUnit runs PbxCase.activatePbx before PushTest.running, so each test's service starts on a
 * freshly booted host with an activated PBX user.
 */
package com.draredex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.draredex.goongoon.CommonCallControl;
import com.draredex.goongoon.DraredexHelper;
import com.draredex.goongoon.R;
import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** An activated PBX page and its engine, as the push and background receivers find them. */
abstract class PbxCase {
    /**
     * The PBX user and PIN that activatePbx stores; the remove test sends PIN as the matching
     * value and "0000" as a wrong one.
     */
    static final String USER = "400012345", PIN = "7531";
    Application app;
    DraredexHelper helper;

    @Before
    public void activatePbx() {
        // boot must come first: it resets the host's services, activities, GsipEngine and
        // DraredexVoip.in_call, so no state carries over from the previous test.
        AndroidSystem.boot();
        app = AndroidSystem.app();
        GsipEngine.addBrand("12345", "Brand", "brand.invalid", "info");
        helper = new DraredexHelper(app);
        AndroidSystem.restoreAccount("12345", "5550001", "1111", "pw");
        DraredexHelper.prefsEditor.putString(s(R.string.puser_name), USER).putBoolean(s(R.string.PBXACTIVATED), true).commit();
        // The PIN is stored through helper.encryptField, not as plain text.
        DraredexHelper.prefsEditor.putString(s(R.string.pauth_id), helper.encryptField(PIN)).commit();
    }

    /** The clock the app reads. */
    static long now() {
        // The same clock AndroidSystem uses for install time.
        return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    }

    String s(int id) {
        return app.getString(id);
    }

    DraredexVoip startVoip() {
        // startService only records the intent; settle runs onStartCommand on the instance, and
        // service returns that same running instance.
        app.startService(new Intent(app, DraredexVoip.class));
        AndroidSystem.settle();
        return AndroidSystem.service(DraredexVoip.class);
    }

    List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Every broadcast the app sent during the test, in order; duplicates are kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    static String json(String... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Alternating key/value arguments, all stored as strings: json("a", "1", "b", "2") gives
        // {"a":"1","b":"2"}. An odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o.toString();
    }
}

@RunWith(RobolectricTestRunner.class)
public class PushTest extends PbxCase {
    DraredexVoip voip;

    @Before
    public void running() {
        // Runs after activatePbx, so the service starts with the PBX already activated.
        voip = startVoip();
    }

    /** The push as Google's service delivers it: a broadcast that GcmBroadcastReceiver takes. */
    void push(String message) {
        // broadcast settles before returning, so the receiver's work, any service it starts and
        // any activity it opens are finished when push returns.
        AndroidSystem.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", message));
    }

    @Test
    public void registrationIdIsStored() throws Exception {
        // Waits at most about 2 seconds (100 × 20 ms) for getGCMId to become non-empty, stopping
        // early once it does. The "APA91b" prefix is the one the GoogleCloudMessaging stub's
        // register puts before its hash.
        for (int i = 0; i < 100 && voip.getGCMId().isEmpty(); i++) Thread.sleep(20);
        assertTrue(DraredexHelper.prefs.getString(s(R.string.GCM_REG_ID), "").startsWith("APA91b"));
    }

    @Test
    public void callPushRingsAndOpensTheIncomingScreen() {
        push(GsipEngine.incomingCall("400054321", "Ann"));
        assertTrue(voip.ringer.isRinging());
        // startedIntents keeps every activity intent in order, so the last one is the screen this
        // push opened.
        Intent screen = AndroidSystem.startedIntents().get(AndroidSystem.startedIntents().size() - 1);
        assertEquals(CommonCallControl.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("Incoming", false));
        assertEquals("Ann", screen.getStringExtra("name"));
        voip.stopRinger();
        assertFalse(voip.ringer.isRinging());
    }

    @Test
    public void friendPushStoresTheFriend() throws Exception {
        // Keys and type values come from string resources, so the test follows whatever the
        // resources hold.
        push(json(s(R.string.fType), s(R.string.valFRIENDS), s(R.string.rUserid), "400054321", s(R.string.rCell_number),
                "5551234567", s(R.string.CName), "Ann Lee", s(R.string.rNick), "annie", s(R.string.rPresence), "1",
                s(R.string.rApproved), "Y"));
        assertEquals("annie", helper.getFriendName("400054321", false));
        assertEquals("5551234567", helper.getFriendCell("400054321"));
        // Presence is kept in the preferences under the friend's user id.
        assertEquals("1", DraredexHelper.prefs.getString("400054321", ""));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void friendSyncPushAsksTheExtensionList() throws Exception {
        // Checked first so that the request asserted afterwards must come from this push.
        assertNull(GsipEngine.lastRequest(s(R.string.MGETEXTENSION)));
        push(json(s(R.string.fType), s(R.string.valFRIENDSYNC)));
        assertNotNull(GsipEngine.lastRequest(s(R.string.MGETEXTENSION)));
    }

    @Test
    public void updatePushIsKeptAndBroadcast() throws Exception {
        String msg = json(s(R.string.fType), s(R.string.valUpdateAvailable), "url", "00000_app.apk");
        push(msg);
        // The whole message text is kept verbatim, so it must equal msg exactly.
        assertEquals(msg, DraredexHelper.prefs.getString("updatedata", ""));
        assertTrue(broadcasts().contains(s(R.string.socialupdateavailable)));
    }

    @Test
    public void presencePushIsStoredAndListRefreshed() throws Exception {
        push(json(s(R.string.fType), s(R.string.valPresenseUpdate), s(R.string.rUserid), "400054321",
                s(R.string.rPresence), "1"));
        assertEquals("1", DraredexHelper.prefs.getString("400054321", ""));
        assertTrue(broadcasts().contains(s(R.string.updatepbxlist)));
    }

    void addFriend(String fid) {
        HashMap<String, String> f = new HashMap<>();
        f.put("fid", fid);
        // Only "fid" is set, which is enough for the caller to count as a friend here.
        helper.insertFriends(new ArrayList<>(Collections.singletonList(f)));
    }

    JSONObject pageRequestAfterAnsweringCallFrom(String caller) {
        push(GsipEngine.incomingCall(caller, "Bob"));
        ((CommonCallControl) AndroidSystem.top()).answerpressed(null);
        // settle runs the work that answerpressed posted. lastRequest gives null when no MPAGE
        // request was sent.
        AndroidSystem.settle();
        return GsipEngine.lastRequest(s(R.string.MPAGE));
    }

    @Test
    public void answeredCallAddsAnUnknownCallerSilently() throws Exception {
        JSONObject add = pageRequestAfterAnsweringCallFrom("400054321");
        // An unknown caller produces an MADD page request for its extension with the silent flag
        // "1".
        assertEquals(s(R.string.MADD), add.getString(s(R.string.EVENT)));
        assertEquals("400054321", add.getString(s(R.string.fExtn)));
        assertEquals("1", add.getString(s(R.string.fSilent)));
    }

    @Test
    public void answeredCallFromAFriendAddsNothing() {
        addFriend("400054321");
        // null means that no MPAGE request of any kind was sent.
        assertNull(pageRequestAfterAnsweringCallFrom("400054321"));
    }

    @Test
    public void removePushClearsTheUserOnlyWithItsPin() throws Exception {
        addFriend("400054321");
        String remove = s(R.string.valRemove);
        // A remove notice with a wrong PIN must leave both the user name and the friend in place.
        push(json(s(R.string.fType), s(R.string.valNotify), s(R.string.fMsg), remove, s(R.string.MUSER), USER,
                s(R.string.AuthPIN), "0000"));
        assertEquals(USER, DraredexHelper.prefs.getString(s(R.string.puser_name), ""));
        assertTrue(helper.findFriend("400054321").found);
        push(json(s(R.string.fType), s(R.string.valNotify), s(R.string.fMsg), remove, s(R.string.MUSER), USER,
                s(R.string.AuthPIN), PIN));
        assertEquals("", DraredexHelper.prefs.getString(s(R.string.puser_name), ""));
        // With a default of true, this passes only if PBXACTIVATED is actually stored as false,
        // not merely removed.
        assertFalse(DraredexHelper.prefs.getBoolean(s(R.string.PBXACTIVATED), true));
        assertFalse(helper.findFriend("400054321").found);
    }
}
