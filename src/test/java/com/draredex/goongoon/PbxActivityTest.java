/*
 * Tests the PBX page as a user reaches it. It covers activation, name rules, SMS phone
 * verification, the recovery code, extensions and their presence, the incoming toggle and spinner,
 * menu items, request timeout, the not-registered line, and a name given while login runs. start()
 * boots the host, adds brand 12345, restores alice's account, launches home and selects the PBX
 * tab, so every test begins on a page that is not yet activated. The helpers click, save and menu
 * act on the UI and then let the host settle. GsipEngine.lastRequest returns the last JSON sent
 * for a method, and sent counts queued requests that carry a field.
 */
package com.draredex.goongoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The PBX page as a user reaches it: the launcher, then the PBX tab, with the engine stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class PbxActivityTest {
    Context app;
    SharedPreferences prefs;
    Activity home;
    PbxActivity pbx;

    @Before
    public void start() {
        AndroidSystem.boot();
        app = AndroidSystem.app();
        GsipEngine.addBrand("12345", "Acme", "acme.example", "info");
        // The page keeps its state in the "gplexpbx" preferences; tests read activation results
        // from here.
        prefs = app.getSharedPreferences("gplexpbx", 0);
        AndroidSystem.restoreAccount("12345", "alice", "1111", "pw");
        home = AndroidSystem.launchHome();
        // selectTab returns the activity behind the tab, so pbx is live before any test runs.
        pbx = (PbxActivity) AndroidSystem.selectTab(HomeActivity.PBX_TAB);
    }

    String s(int id) {
        return app.getString(id);
    }

    void click(View v) {
        v.performClick();
        // Settling after the click lets posted work and the engine's replies run before the caller
        // checks anything.
        AndroidSystem.settle();
    }

    void click(int id) {
        click(pbx.findViewById(id));
    }

    /** Types into the open dialog's field and presses its save button, then lets the system run. */
    Dialog save(String text) {
        // Unlike enter, this waits for the results. Use enter when the next step must happen while
        // a request is still open.
        Dialog d = enter(text);
        AndroidSystem.settle();
        return d;
    }

    Dialog enter(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edtPbxInput)).setText(text);
        // The input dialog serves three purposes and shows one save button. The first visible one
        // in this order is pressed; if none is visible, nothing is pressed.
        for (int b : new int[] {R.id.btnPbxNameSave, R.id.btnPbxAddSave, R.id.btnPbxPhoneSave}) {
            if (d.findViewById(b).getVisibility() == View.VISIBLE) {
                d.findViewById(b).performClick();
                break;
            }
        }
        return d;
    }

    void activate(String name) {
        click(R.id.btnPbxActivate);
        save(name);
    }

    void menu(int title) {
        // Only a title is set on the menu item, and selection goes through the home activity, not
        // the PBX page.
        home.onOptionsItemSelected(new RoboMenuItem().setTitle(s(title)));
        AndroidSystem.settle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    List<String> screen() {
        return AndroidSystem.screenTexts();
    }

    int sent(int key) {
        int n = 0;
        // Values in messageReqList are request maps. Each one that contains the field key counts
        // once, so repeated sends of one field add up.
        for (Object p : pbx.voip.messageReqList.values()) {
            if (((HashMap<?, ?>) p).containsKey(s(key))) n++;
        }
        return n;
    }

    @Test
    public void activationStoresTheAccountAndShowsProfileAndExtensions() {
        // createAccount returns the new account's user id, which later appears beside the name in
        // the extension row.
        String bob = GsipEngine.createAccount("Bob", "5550001111");
        AndroidSystem.addContact("Robert", "5550001111", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        AndroidSystem.addContact("Carol", "5550002222", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        assertTrue(screen().contains(s(R.string.pbx_activate)));
        activate("Alice");
        String user = prefs.getString(s(R.string.puser_name), "");
        // The user name only exists after the login and starts with the engine's PREFIX.
        assertTrue(user.startsWith(GsipEngine.PREFIX));
        // The push id sent with the login must equal the stored GCM registration id.
        assertEquals(prefs.getString(s(R.string.GCM_REG_ID), "x"),
            GsipEngine.lastRequest(s(R.string.MLogin)).optString(s(R.string.fPushId)));
        String pin = prefs.getString(s(R.string.pauth_id), "");
        assertTrue(pbx.helper.getDeviceId().matches("\\d{6}"));
        // getDeviceId yields six digits that differ from the stored pauth_id value, so the stored
        // PIN is not plain.
        assertNotEquals(pin, pbx.helper.getDeviceId());
        assertNotEquals("", pbx.helper.decryptField(prefs.getString(s(R.string.ppassword), "")));
        assertTrue(prefs.getBoolean(s(R.string.PBXACTIVATED), false));
        assertEquals("Alice", pbx.helper.getVerifiedName());
        assertTrue(screen().containsAll(List.of("Alice", user, s(R.string.menu_Addextension))));
        assertFalse(screen().contains(s(R.string.pbx_activate)));
        // Clicking the header opens the profile, where the incoming label shows the "on" state.
        click(R.id.linPbxHeader);
        assertTrue(screen().contains(s(R.string.pbx_incoming_on)));
        // with no menu item picked, the empty number list leads on to the upload of the device's contacts
        for (int i = 0; i < 100 && GsipEngine.lastRequest(s(R.string.MCONTACTSYNC)) == null; i++) CallScreenTest.waitReal(100);
        String data = GsipEngine.lastRequest(s(R.string.MCONTACTSYNC)).optString(s(R.string.fData));
        // Each contact is uploaded as name:number, e.g. "Robert:5550001111".
        assertTrue(data.contains("Robert:5550001111") && data.contains("Carol:5550002222"));
        for (int i = 0; i < 100 && pbx.extensionList.getChildCount() == 0; i++) CallScreenTest.waitReal(100);
        // The row shows the engine-side name "Bob" rather than the device contact "Robert" with
        // the same number.
        assertEquals(List.of("Bob", bob), AndroidSystem.texts(row(0)));
    }

    @Test
    public void nameIsRequiredAtFirstAndAtMostTenCharacters() {
        click(R.id.btnPbxActivate);
        Dialog d = save("");
        // An empty name gives the minimum notice. Eleven characters give the maximum notice, keep
        // the dialog open and send no login. Ten characters are accepted.
        assertEquals(s(R.string.MinNameNotice), toast());
        save("Abcdefghijk");
        assertEquals(s(R.string.MaXNickNotice), toast());
        assertTrue(d.isShowing());
        assertNull(GsipEngine.lastRequest(s(R.string.MLogin)));
        save("Abcdefghij");
        assertFalse(d.isShowing());
        assertTrue(pbx.pbxReady);
        menu(R.string.MenuName);
        // The rename dialog opens with the current name already filled in.
        assertEquals("Abcdefghij", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtPbxInput)).getText().toString());
        save("Bob");
        assertEquals("Bob", GsipEngine.lastRequest(s(R.string.MUpdate)).optString(s(R.string.fcname)));
        assertTrue(screen().contains("Bob"));
        menu(R.string.MenuName);
        // An over-long rename is refused the same way, and the last update still carries "Bob".
        d = save("Abcdefghijk");
        assertEquals(s(R.string.MaXNickNotice), toast());
        assertTrue(d.isShowing());
        assertEquals("Bob", GsipEngine.lastRequest(s(R.string.MUpdate)).optString(s(R.string.fcname)));
    }

    @Test
    public void phoneVerifiedBySmsIsSentAsRegisteredNumber() {
        activate("Alice");
        click(R.id.linPbxHeader);
        assertTrue(screen().contains(s(R.string.pbx_not_verified)));
        click(R.id.btnPbxVerify);
        // Spaces are dropped before sending, so "555 123 4567" becomes the destination
        // "5551234567". The text is the verification prefix plus the stored "random" value.
        save("555 123 4567");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234567", sms.getDestinationAddress());
        assertEquals(s(R.string.verification_code) + prefs.getString("random", "-"), sms.getText());
        Intent in = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The incoming SMS comes from the same number with the same text, which is what completes
        // the verification.
        in.putExtra("pdus", new Object[] {com.draredex.service.BackgroundTest.pdu("5551234567", sms.getText())});
        AndroidSystem.broadcast(in);
        // After verification the number is sent as the registered number and shown on the page,
        // and the verify menu text disappears.
        assertEquals("5551234567", GsipEngine.lastRequest(s(R.string.MUpdate)).optString(s(R.string.fregistered_number)));
        assertEquals("Your Phone number : 5551234567 is verified now", toast());
        assertTrue(prefs.getBoolean("serverVerified", false));
        assertTrue(screen().contains("5551234567"));
        assertFalse(screen().contains(s(R.string.menu_validatephone)));
    }

    @Test
    public void recoveryCodeIsShownSentAndValidThreeMinutes() {
        activate("Alice");
        click(R.id.linPbxHeader);
        click(R.id.btnPbxRecovery);
        // The generated code is stored under "gencode", sent in an update, shown in a toast and
        // displayed on the page.
        String code = prefs.getString("gencode", "");
        assertEquals(code, GsipEngine.lastRequest(s(R.string.MUpdate)).optString(s(R.string.fRecoveryCode)));
        assertTrue(toast().startsWith("Receovery Code : " + code));
        assertTrue(screen().contains(code));
        // After 180000 ms (three minutes), hiding and reopening the profile no longer shows the
        // code.
        AndroidSystem.advance(180000);
        menu(R.string.MenuProfile);
        menu(R.string.MenuProfile);
        assertFalse(screen().contains(code));
    }

    View row(int i) {
        return pbx.extensionList.getChildAt(i);
    }

    @Test
    public void extensionsAreAddedRenamedAndDeleted() {
        String bob = GsipEngine.createAccount("Bob", "5550001");
        activate("Alice");
        click(R.id.btnPbxAdd);
        Dialog add = ShadowDialog.getLatestDialog();
        // Seven digits are refused with the minimum notice. The user's own id, taken after its
        // first four characters, is refused as self.
        save("1234567");
        assertEquals(s(R.string.MinExtensionNotice), toast());
        save(prefs.getString(s(R.string.puser_name), "").substring(4));
        assertEquals(s(R.string.SelfExtensionNotice), toast());
        ((EditText) add.findViewById(R.id.edtPbxNick)).setText("Bobby");
        save(bob.substring(4));
        assertEquals("Bob added", toast());
        assertEquals(List.of("Bobby", bob), AndroidSystem.texts(row(0)));
        // A row click opens the rename dialog; a second click opens it again so it can be used for
        // deleting.
        click(row(0));
        save("Robert");
        assertEquals("Nick saved", toast());
        assertEquals(List.of("Robert", bob), AndroidSystem.texts(row(0)));
        click(row(0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnPbxDelete));
        assertEquals("Extension " + bob + " removed", toast());
        assertEquals(0, pbx.extensionList.getChildCount());
    }

    int presenceIcon(int i) {
        // Gives the resource id the row's presence drawable was made from, so icons can be
        // compared by id.
        return shadowOf(((ImageView) row(i).findViewById(R.id.imgPresence)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void presenceFollowsThePresenceAnswerAndPushes() {
        String bob = GsipEngine.createAccount("Bob", "5550001");
        activate("Alice");
        click(R.id.btnPbxAdd);
        save(bob);
        // A new extension starts red, and a push that carries presence "1" turns it green.
        assertEquals(R.drawable.gtalk_red, presenceIcon(0));
        AndroidSystem.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("message", GsipEngine.setPresence(bob, "1")));
        assertEquals(R.drawable.gtalk_grn, presenceIcon(0));
        // Changing presence only on the engine side shows up once the alarm fires and the list is
        // refreshed.
        GsipEngine.setPresence(bob, "0");
        AndroidSystem.fireAlarm();
        assertEquals(R.drawable.gtalk_red, presenceIcon(0));
    }

    @Test
    public void incomingToggleAndSpinnerSendOnlyChanges() {
        activate("Alice");
        click(R.id.linPbxHeader);
        click(R.id.btnPbxIncoming);
        // The toggle sends DND "Y", switches the label to off, moves the spinner to position 2 and
        // queues exactly one request.
        assertEquals("Y", GsipEngine.lastRequest(s(R.string.MUpdate)).optString(s(R.string.fDND)));
        assertTrue(screen().contains(s(R.string.pbx_incoming_off)));
        assertEquals(2, pbx.incomingSpinner.getSelectedItemPosition());
        assertEquals(1, sent(R.string.fDND));
        // Selecting the position already chosen sends nothing, while moving to position 1 sends
        // "F".
        pbx.incomingSpinner.setSelection(2);
        AndroidSystem.settle();
        assertEquals(1, sent(R.string.fDND));
        pbx.incomingSpinner.setSelection(1);
        AndroidSystem.settle();
        assertEquals(2, sent(R.string.fDND));
        assertEquals("F", GsipEngine.lastRequest(s(R.string.MUpdate)).optString(s(R.string.fDND)));
        assertEquals(List.of("0", "1", "0"), pbx.spinnerValues);
        click(R.id.btnPbxIncoming);
        // Toggling back sends "N" and resets the spinner to position 0, making three DND requests
        // in all.
        assertEquals("N", GsipEngine.lastRequest(s(R.string.MUpdate)).optString(s(R.string.fDND)));
        assertEquals(0, pbx.incomingSpinner.getSelectedItemPosition());
        assertEquals(3, sent(R.string.fDND));
    }

    @Test
    public void menuItemsActOnThePage() {
        AndroidSystem.addContact("Carol", "5550002222", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        activate("Alice");
        // The phone menu item starts the contact upload.
        menu(R.string.MenuPhone);
        assertTrue(GsipEngine.lastRequest(s(R.string.MCONTACTSYNC)).optString(s(R.string.fData)).contains("Carol:5550002222"));
        menu(R.string.MenuName);
        assertEquals(s(R.string.MenuName), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // The add-extension item opens the input dialog with its add save button showing.
        menu(R.string.menu_Addextension);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btnPbxAddSave).getVisibility());
        // The profile item toggles the profile: the first selection shows it and the second hides
        // it.
        menu(R.string.MenuProfile);
        assertEquals(View.VISIBLE, pbx.profileLayout.getVisibility());
        menu(R.string.MenuProfile);
        assertEquals(View.GONE, pbx.profileLayout.getVisibility());
    }

    @Test
    public void requestWithoutAnswerTimesOut() {
        activate("Alice");
        // The engine holds back its MUpdate answer, so the request stays open with the progress
        // dialog up.
        GsipEngine.leaveUnanswered(s(R.string.MUpdate));
        click(R.id.linPbxHeader);
        click(R.id.btnPbxIncoming);
        assertTrue(pbx.progress.isShowing());
        // One millisecond before REQUEST_TIMEOUT there is no timeout toast. At exactly the timeout
        // the toast appears, the progress dialog closes and sending is cleared.
        AndroidSystem.advance(PbxActivity.REQUEST_TIMEOUT - 1);
        assertNotEquals(s(R.string.reqtimeout), toast());
        AndroidSystem.advance(1);
        assertEquals(s(R.string.reqtimeout), toast());
        assertFalse(pbx.progress.isShowing());
        assertFalse(pbx.sending);
    }

    @Test
    public void notRegisteredLineFollowsRegistration() {
        View line = pbx.findViewById(R.id.txtNoRegister);
        activate("Alice");
        assertEquals(View.GONE, line.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With the network reported down, a connectivity broadcast followed by a registration
        // broadcast shows the line.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        AndroidSystem.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidSystem.broadcast(new Intent(s(R.string.regbroadcast)));
        assertEquals(View.VISIBLE, line.getVisibility());
        // Restoring the saved network and broadcasting the change hides the line again.
        shadowOf(cm).setActiveNetworkInfo(net);
        AndroidSystem.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.GONE, line.getVisibility());
    }

    @Test
    public void nameGivenWhileTheLoginRunsIsSentOnceReady() {
        // The clicks and entries skip settle, so the login is still running when the second name
        // is given. That name waits in pendingName.
        pbx.findViewById(R.id.btnPbxActivate).performClick();
        enter("Alice");
        pbx.findViewById(R.id.btnPbxActivate).performClick();
        enter("Bob");
        assertEquals("Bob", pbx.pendingName);
        AndroidSystem.settle();
        // The login carries the first name, and only one push id is sent. A follow-up update then
        // carries the pending name together with the rIgnore key.
        assertEquals("Alice", GsipEngine.lastRequest(s(R.string.MLogin)).optString(s(R.string.fcname)));
        assertEquals(1, sent(R.string.fPushId));
        JSONObject update = GsipEngine.lastRequest(s(R.string.MUpdate));
        assertEquals("Bob", update.optString(s(R.string.fcname)));
        assertTrue(update.has(s(R.string.rIgnore)));
        assertEquals("Bob", pbx.helper.getVerifiedName());
    }
}
