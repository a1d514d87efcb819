/*
 * Tests of the dial pad, the home screen's first tab, each started through launch() with a brand,
 * an IVR value, an optional SIP user and an optional offline network. Key helpers find a button by
 * matching its label to a character and click it; lastDialled takes the number from the newest
 * started intent, which must target CommonCallControl. The tests cover editing at the cursor, the
 * letter keyboard's case cycle and its 18-character limit, dialling with and without an account,
 * PBX extension rules, and the status and balance lines.
 */
package com.draredex.goongoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    /**
     * Set by launch(); every other helper reads it, so each test must call launch first.
     */
    static DialPad pad;

    /** Starts the app from the launcher with a brand (IVR value) and, when sipUser is given, its SIP account. */
    static DialPad launch(String brand, String ivr, String sipUser) {
        return launch(brand, ivr, sipUser, true);
    }

    static DialPad launch(String brand, String ivr, String sipUser, boolean online) {
        AndroidSystem.boot();
        // When offline, the next statement replaces the active network with a disconnected Wi-Fi
        // network before the home screen starts.
        if (!online) shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        GsipEngine.addBrand("12345", "Acme", "acme.example", ivr);
        // Balance stored for "alice"; it is expected on screen only once the app is online.
        GsipEngine.setBalance("alice", "12.50");
        // A null sipUser gives no SIP account, so calls to ordinary numbers show the
        // not-registered toast.
        AndroidSystem.restoreAccount(brand, sipUser, "1111", "pw");
        AndroidSystem.launchHome();
        return pad = (DialPad) AndroidSystem.current();
    }

    /** Activates the PBX page as its user does (a name, then the login), and comes back to the dial pad. */
    static PbxActivity activatePbx() {
        // Tab 3 is the PBX page; after the name is saved through its dialog, selectTab(0) brings
        // the dial pad back so the pad helpers work again.
        PbxActivity pbx = (PbxActivity) AndroidSystem.selectTab(3);
        pbx.findViewById(R.id.btnPbxActivate).performClick();
        ((EditText) pbx.dialog.findViewById(R.id.edtPbxInput)).setText("Bob");
        pbx.dialog.findViewById(R.id.btnPbxNameSave).performClick();
        AndroidSystem.settle();
        AndroidSystem.selectTab(0);
        return pbx;
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) AndroidSystem.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static void click(int id) {
        pad.findViewById(id).performClick();
        AndroidSystem.settle();
    }

    /**
     * Each character must match a key under linDialPadNumber; otherwise findKey returns null and
     * the click throws NullPointerException.
     */
    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            findKey((ViewGroup) pad.findViewById(R.id.linDialPadNumber), c).performClick();
        }
    }

    static void letter(char c) {
        // Searches only under linAlpha1.
        findKey((ViewGroup) pad.findViewById(R.id.linAlpha1), c).performClick();
    }

    /**
     * Recurses into nested groups and casts any other child to Button, then compares labels
     * ignoring case, so 'a' finds the key whether it reads "a" or "A"; returns null when no key
     * matches.
     */
    static Button findKey(ViewGroup group, char c) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            Button b = v instanceof ViewGroup ? findKey((ViewGroup) v, c) : (Button) v;
            if (b != null && b.getText().toString().equalsIgnoreCase("" + c)) return b;
        }
        return null;
    }

    static String field() {
        return pad.dialField.getText().toString();
    }

    /**
     * Fails the test if the newest started intent is not for the call screen; throws
     * IndexOutOfBoundsException if nothing was started.
     */
    static String lastDialled() {
        List<Intent> started = AndroidSystem.startedIntents();
        Intent last = started.get(started.size() - 1);
        assertEquals(CommonCallControl.class.getName(), last.getComponent().getClassName());
        return last.getStringExtra("dialnum");
    }

    static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void typingLettersBackspaceAndClear() {
        launch("12345", "info", "alice");
        type("123");
        click(R.id.imgDialPadChange);
        assertEquals(View.GONE, pad.numberLayout.getVisibility());
        assertEquals(View.VISIBLE, pad.alphaLayout.getVisibility());
        // One press selects the mode that capitalises only the next letter: 'a' then 'b' give
        // "Ab", after which the keys read lowercase and the icon is up_grey.
        click(R.id.pUpperLower);
        letter('a');
        letter('b');
        assertEquals("123Ab", field());
        assertEquals("c", findKey(pad.alphaLayout, 'c').getText().toString());
        assertEquals(R.drawable.up_grey, image(pad.caseButton));

        // px1 deletes the character before the cursor ("123Ab" becomes "13Ab"), and a letter goes
        // in at the cursor, giving "1x3Ab"; after the field is touched, 'y' is expected at the
        // end.
        pad.dialField.setSelection(2); // the user puts the cursor after "12"
        click(R.id.px1);
        assertEquals("13Ab", field());
        letter('x');
        assertEquals("1x3Ab", field());
        pad.dialField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(pad.dialField.isCursorVisible());
        letter('y');
        assertEquals("1x3Aby", field());
        // A long press on px1 empties the field.
        pad.findViewById(R.id.px1).performLongClick();
        assertEquals("", field());
    }

    @Test
    public void callButtonOpensTheCallScreen() {
        launch("12345", "info", "alice");
        type("0123456");
        click(R.id.pstar1);
        assertEquals("0123456", lastDialled());
        assertTrue(AndroidSystem.top() instanceof CommonCallControl);
    }

    @Test
    public void notRegisteredThenEmptyFieldBringsLastNumberBack() {
        launch("12345", "info", null);
        type("0123456");
        click(R.id.pstar1);
        assertEquals(pad.getString(R.string.not_registered), ShadowToast.getTextOfLatestToast());
        // The count stays at 1, so no call screen was started.
        assertEquals(1, AndroidSystem.startedIntents().size());
        pad.findViewById(R.id.px1).performLongClick();
        // Pressing call with an empty field brings the last number back instead of dialling.
        click(R.id.pstar1);
        assertEquals("0123456", field());
    }

    @Test
    public void ivrKeyDialsTheBrandsIvrNumber() {
        launch("12345", "00441234567890", "alice");
        click(R.id.pstar);
        assertEquals("00441234567890", lastDialled());
    }

    @Test
    public void statusLinesFollowTheServiceAndInfoAsksTheBalance() {
        // Captured before launch so the test can restore the online network later.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        launch("12345", "info", "alice", false);
        TextView reg = (TextView) pad.findViewById(R.id.txtReg);
        TextView balance = (TextView) pad.findViewById(R.id.txtBalance);
        assertEquals(pad.getString(R.string.no_network), reg.getText().toString());
        // Offline, the status line is red (0xFFFF0000) and the balance stays empty.
        assertEquals(0xFFFF0000, ((ColorDrawable) reg.getBackground()).getColor());
        assertEquals("", balance.getText().toString());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        AndroidSystem.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("Ready for call", reg.getText().toString());
        assertNull(reg.getBackground());
        assertEquals("Balance : 12.50", balance.getText().toString());
        GsipEngine.setBalance("alice", "20.00");
        // With the IVR value "info", pstar asks for the balance instead of dialling, so the
        // balance line shows the engine's new value, 20.00.
        click(R.id.pstar);
        assertEquals("Balance : 20.00", balance.getText().toString());
    }

    @Test
    public void pbxExtensionsDialWithoutTheStandardAccount() {
        launch("12345", "info", null);
        activatePbx();
        String user = DraredexHelper.prefs.getString(pad.getString(R.string.puser_name), "");
        type("12345");
        click(R.id.pstar1);
        // A short extension gets the first four characters of the PBX user in front: with a user
        // starting 4000, typing 12345 dials 400012345.
        assertEquals(user.substring(0, 4) + "12345", lastDialled());
        pad.findViewById(R.id.px1).performLongClick();
        type("400054321");
        click(R.id.pstar1);
        // A full nine-digit PBX number is dialled unchanged.
        assertEquals("400054321", lastDialled());

        int calls = AndroidSystem.startedIntents().size();
        pad.findViewById(R.id.px1).performLongClick();
        type("0123456");
        click(R.id.pstar1);
        assertEquals(pad.getString(R.string.not_registered), ShadowToast.getTextOfLatestToast());
        pad.findViewById(R.id.px1).performLongClick();
        type(user.substring(4));
        click(R.id.pstar1);
        // Calling your own extension, the user minus its first four characters, gives a notice;
        // neither this call nor the ordinary number started a call.
        assertEquals(pad.getString(R.string.SelfExtensionCallNotice), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, AndroidSystem.startedIntents().size());
    }

    @Test
    public void caseCyclesAndTheFieldStopsAt18() {
        launch("12345", "info", "alice");
        click(R.id.imgDialPadChange);
        assertEquals(R.drawable.dialpad, image((ImageView) pad.findViewById(R.id.imgDialPadChange)));
        int[] images = { R.drawable.up_white, R.drawable.up_grn, R.drawable.up_grey };
        String[] keys = { "A", "A", "a" };
        // Starting from lowercase, three presses cycle the icon through up_white, up_grn and
        // up_grey, with keys reading "A", "A" and "a".
        for (int i = 0; i < 3; i++) {
            click(R.id.pUpperLower);
            assertEquals(images[i], image(pad.caseButton));
            assertEquals(keys[i], findKey(pad.alphaLayout, 'a').getText().toString());
        }
        // Two more presses reach the up_grn mode, so every letter is uppercase; twenty letters
        // stop at eighteen, and "s" and "t" are dropped.
        click(R.id.pUpperLower);
        click(R.id.pUpperLower);
        for (char c : "abcdefghijklmnopqrst".toCharArray()) letter(c);
        assertEquals("ABCDEFGHIJKLMNOPQR", field());
        click(R.id.imgDialPadChange);
        assertEquals(View.VISIBLE, pad.numberLayout.getVisibility());
        assertEquals(R.drawable.dialpad_alpha, image((ImageView) pad.findViewById(R.id.imgDialPadChange)));
    }
}
