/*
 * Robolectric tests drive the call log tab after booting the app, registering a brand, restoring
 * an account and launching home. Calls are inserted straight into the log through DraredexHelper.
 * The tests then read the screen texts, long-press rows for the options dialog, and check the
 * started intents, toasts and the requests GsipEngine recorded. Tests that add friends first
 * activate the PBX page so that page requests carry the user's id.
 */
package com.draredex.goongoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The call log tab as a user reaches it from the launcher, with the engine stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    /**
     * Two ten-digit numbers; a row shows a stored name with its call count, or the bare number.
     */
    static final String ALICE = "0123456789", CAROL = "0987654321";
    Context app;
    SharedPreferences prefs;
    CallLog log;
    /**
     * Mutable so that a call can be logged for a different user.
     */
    String uid = "12345";

    /**
     * Runs before each test, so every test starts from a fresh boot and restored account.
     */
    @Before
    public void start() {
        AndroidSystem.boot();
        app = AndroidSystem.app();
        GsipEngine.addBrand("12345", "Acme", "acme.example", "info");
        // The preferences the tests read the stored PBX user id from.
        prefs = app.getSharedPreferences("gplexpbx", 0);
        AndroidSystem.restoreAccount("12345", "alice", "1111", "pw");
        AndroidSystem.launchHome();
    }

    String s(int id) {
        return app.getString(id);
    }

    /** A call as CommonCallControl logs it, at minute `at`; type 0 out, 1 in, 2 missed. */
    void logCall(String number, String name, int type, long at) {
        HashMap<String, String> call = new HashMap<>();
        call.put("uid", uid);
        call.put("number", number);
        call.put("name", name);
        // The time is a fixed base plus `at` minutes, so a larger `at` is newer; at 2 is 120000 ms
        // after the base.
        call.put("date", "" + (1700000000000L + at * 60000));
        call.put("duration", "10");
        call.put("type", "" + type);
        new DraredexHelper(app).insertCallLog(call);
    }

    void openLog() {
        log = (CallLog) AndroidSystem.selectTab(1);
    }

    List<String> screen() {
        return AndroidSystem.screenTexts();
    }

    View row(int position) {
        ListView list = (ListView) log.findViewById(R.id.listCallLog);
        // Measure and layout make the list create its child views; getChildAt then returns the
        // visible row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** Long press on the row at `position`: the call options open. */
    AlertDialog options(int position) {
        ListView list = (ListView) log.findViewById(R.id.listCallLog);
        // Calls the long-click listener directly with the laid-out row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, 0);
        AndroidSystem.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        AndroidSystem.settle();
    }

    /** From the options of row `position`, the add-friend dialog, filled and sent. */
    void addFriend(int position, String number, String name) {
        click(options(position), R.id.btnAddFriend);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtFriendNumber)).setText(number);
        ((EditText) d.findViewById(R.id.txtFriendName)).setText(name);
        click(d, R.id.btnOk);
        // The dialog must be closed after OK, even for a number that is then refused.
        assertFalse(d.isShowing());
    }

    /** The PBX page activated from its tab, as PbxActivityTest does; returns the user's id. */
    String activatePbx() {
        // Same path as the PBX page test: the activate button, the name "Me", then save; settle
        // lets the login answer arrive.
        PbxActivity pbx = (PbxActivity) AndroidSystem.selectTab(HomeActivity.PBX_TAB);
        pbx.findViewById(R.id.btnPbxActivate).performClick();
        ((EditText) pbx.dialog.findViewById(R.id.edtPbxInput)).setText("Me");
        pbx.dialog.findViewById(R.id.btnPbxNameSave).performClick();
        AndroidSystem.settle();
        // The id the login stored, read back for the assertions.
        return prefs.getString(s(R.string.puser_name), "");
    }

    @Test
    public void listsOneRowANumberNewestFirstWithCountAndType() {
        logCall(ALICE, "Alice", 0, 1);
        logCall(CAROL, "", 2, 2);
        logCall(ALICE, "Alice", 1, 3);
        logCall(ALICE, "Alice", 0, 4);
        uid = "other";
        logCall("555", "Other user", 0, 5);
        uid = "12345";
        openLog();
        List<String> rows = screen();
        // The ALICE row must exist and come before CAROL's.
        assertTrue(rows.toString(), rows.indexOf("Alice  (3)") >= 0 && rows.indexOf("Alice  (3)") < rows.indexOf(CAROL));
        assertTrue(rows.contains(ALICE));
        assertFalse(rows.contains("Other user"));
        // a call logged while the tab is open shows at once
        logCall(CAROL, "", 2, 6);
        AndroidSystem.settle();
        assertTrue(screen().indexOf(CAROL + "  (2)") < screen().indexOf("Alice  (3)"));
        ImageView type = (ImageView) row(0).findViewById(R.id.imgCallType);
        // Row 0's icon follows its newest call's type, 2, which is missed.
        assertEquals(android.R.drawable.sym_call_missed, shadowOf(type.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callFromTheOptionsCarriesTheNameWhenKnown() {
        logCall(CAROL, "", 0, 1);
        logCall(ALICE, "Alice", 0, 2);
        openLog();
        options(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidSystem.settle();
        Intent call = AndroidSystem.startedIntents().get(AndroidSystem.startedIntents().size() - 1);
        assertEquals(ALICE, call.getStringExtra("dialnum"));
        assertEquals("Alice", call.getStringExtra("dialname"));
        assertTrue(AndroidSystem.top() instanceof CommonCallControl);
        AndroidSystem.top().finish();
        AndroidSystem.settle();
        // After the call screen finishes, row 1 is CAROL, logged with no name, so no dialname
        // extra is sent.
        options(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidSystem.settle();
        call = AndroidSystem.startedIntents().get(AndroidSystem.startedIntents().size() - 1);
        assertEquals(CAROL, call.getStringExtra("dialnum"));
        assertFalse(call.hasExtra("dialname"));
    }

    @Test
    public void removeEntryAndRemoveAllReloadTheList() {
        // ALICE's calls are out, in and missed at minutes 2 to 4, so the missed call is the
        // newest.
        logCall(CAROL, "", 1, 1);
        logCall(ALICE, "Alice", 0, 2);
        logCall(ALICE, "Alice", 1, 3);
        logCall(ALICE, "Alice", 2, 4);
        openLog();
        // Removing one entry leaves a count of 2, and the icon now shows the incoming call at
        // minute 3.
        click(options(0), R.id.btnRemoveEntry);
        assertTrue(screen().contains("Alice  (2)"));
        ImageView type = (ImageView) row(0).findViewById(R.id.imgCallType);
        assertEquals(android.R.drawable.sym_call_incoming, shadowOf(type.getDrawable()).getCreatedFromResId());
        // Removing all deletes every ALICE entry and leaves CAROL's row.
        click(options(0), R.id.btnRemoveAll);
        assertFalse(screen().toString(), screen().contains("Alice"));
        assertTrue(screen().contains(CAROL));
    }

    @Test
    public void addFriendAcceptedLandsInTheFriendsTable() {
        // Creates an account with a cell number, then logs an incoming call from it.
        String bob = GsipEngine.createAccount("Bob", "0555123456");
        String me = activatePbx();
        logCall(bob, "", 1, 1);
        openLog();
        // five digits take the user's prefix; a number that called us is approved
        addFriend(0, bob.substring(4), "Bobby");
        assertEquals("Bob added", ShadowToast.getTextOfLatestToast());
        // The page request carries the activated user's id.
        assertEquals(me, GsipEngine.lastRequest(s(R.string.MPAGE)).optString(s(R.string.MUSER)));
        FriendInfo friend = log.helper.findFriend(bob);
        assertEquals("Bobby", log.helper.getFriendName(bob, false));
        assertEquals("0555123456", log.helper.getFriendCell(bob));
        // The stored friend keeps the given nick, the account's cell and approve key "Y".
        assertEquals("Y", friend.approveKey);
    }

    @Test
    public void refusedNumbersShowTheirNotice() {
        String me = activatePbx();
        logCall(CAROL, "", 0, 1);
        openLog();
        // The own id, 4 digits, the own five-digit suffix and 10 digits: two self notices and two
        // length notices.
        String[] numbers = {me, "1234", me.substring(4), "1234567890"};
        int[] notices = {R.string.SelfExtensionNotice, R.string.MinExtensionNotice, R.string.SelfExtensionNotice,
            R.string.MinExtensionNotice};
        for (int i = 0; i < numbers.length; i++) {
            addFriend(0, numbers[i], "");
            assertEquals(numbers[i], s(notices[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused numbers reached the server as a page request.
        assertNull(GsipEngine.lastRequest(s(R.string.MPAGE)));
        // a 9-digit number that is no account: the server's refusal is shown
        addFriend(0, "400099999", "");
        assertEquals("Extension 400099999 not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unansweredRequestTimesOut() {
        activatePbx();
        logCall(CAROL, "", 0, 1);
        openLog();
        // The next page request gets no answer.
        GsipEngine.leaveUnanswered(s(R.string.MPAGE));
        addFriend(0, GsipEngine.createAccount("Bob", ""), "");
        assertTrue(log.awaitingResponse);
        // At 29000 ms no timeout toast has shown yet; 1000 ms more reaches 30000 ms and it
        // appears.
        AndroidSystem.advance(29000);
        assertNotEquals(s(R.string.reqtimeout), ShadowToast.getTextOfLatestToast());
        AndroidSystem.advance(1000);
        assertEquals(s(R.string.reqtimeout), ShadowToast.getTextOfLatestToast());
        // The timeout removed its own entry.
        assertTrue(log.pendingRequests.isEmpty());
    }
}

