/*
 * Checks the helper's database, preference, crash-report and dialog behaviour under Robolectric
 * against a freshly booted host. setUp boots the host, builds a helper on the application and
 * stores USER as the user name before every test. Friend fields are checked twice: through the
 * helper's lookups and by reading the raw stored column with a direct SQL query. The query and
 * cipher builders are also exercised on their own.
 */
package com.draredex.goongoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draredex.host.AndroidSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DraredexHelperTest {
    /**
     * User name stored before each test. The cipher test builds its own SimpleCipher from it, and
     * storing a different name later makes friend fields decrypt differently.
     */
    static final String USER = "400012345";
    private Application app;
    private DraredexHelper helper;

    @Before
    public void setUp() {
        AndroidSystem.boot();
        app = AndroidSystem.app();
        helper = new DraredexHelper(app);
        // commit writes the name at once, so every lookup in the test body sees it.
        DraredexHelper.prefsEditor.putString(app.getString(R.string.puser_name), USER).commit();
    }

    /**
     * Builds a map from alternating keys and values, so map("a", "1", "b", "2") gives {a=1, b=2}.
     * An odd count reads kv[i + 1] past the end and throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Wraps the one approved friend row for uid 12345 in a list, the form insertFriends takes.
     */
    private void addFriend(String fid, String name, String cell, String nick) {
        helper.insertFriends(new ArrayList<>(Arrays.asList(
                map("uid", "12345", "fid", fid, "name", name, "cell", cell, "nick", nick, "approve", "Y"))));
    }

    /**
     * Returns the first column of the first matching row, or null when nothing matches. Table,
     * column and where go into the SQL as given, so callers quote string values themselves.
     */
    private String column(String table, String column, String where) {
        SQLiteDatabase db = app.openOrCreateDatabase(app.getString(R.string.dbRName), 0, null);
        Cursor c = db.rawQuery("select " + column + " from " + table + " where " + where, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    @Test
    public void callLogEntryIsFoundAgain() {
        helper.insertCallLog(map("uid", "12345", "number", "400054321", "name", "Ann", "date", "1700000000000",
                "duration", "42", "type", "1"));
        // The entry is found by its number with type "1", while a number that was never inserted
        // is not.
        assertTrue(helper.hasCallLogEntry("400054321", "1", "2"));
        assertTrue(helper.isCalledRecently("400054321", "1"));
        // The same number with type "0" does not count as called recently, so the type takes part
        // in the match.
        assertFalse(helper.isCalledRecently("400054321", "0"));
        assertFalse(helper.hasCallLogEntry("400099999", "1", "2"));
    }

    @Test
    public void friendsComeBackDecrypted() {
        addFriend("400011111", "Ann Lee", "5551234567", "annie");
        addFriend("400022222", "Bob Ray", "5557654321", "");
        FriendInfo ann = helper.findFriend("400011111");
        assertTrue(ann.found);
        assertEquals("Ann Lee", ann.name);
        assertEquals("5551234567", ann.cell);
        assertEquals("Y", ann.approveKey);
        // With false, a friend with a nick gets the nick ("annie") and one with an empty nick gets
        // the full name ("Bob Ray").
        assertEquals("annie", helper.getFriendName("400011111", false));
        assertEquals("Bob Ray", helper.getFriendName("400022222", false));
        // With true, Bob's empty nick comes back as an empty string rather than his name.
        assertEquals("", helper.getFriendName("400022222", true));
        assertEquals("5557654321", helper.getFriendCell("400022222"));
        assertFalse(helper.findFriend("400033333").found);
        // stored encrypted, and the same friend is kept once
        assertNotEquals("5551234567", column(app.getString(R.string.dbTabFriend), app.getString(R.string.dbColCell), app.getString(R.string.dbColFID) + " = '400011111'"));
        addFriend("400011111", "Ann Lee", "5551234567", "annie");
        // count(*) is read back as text through getString, hence "1" rather than 1.
        assertEquals("1", column(app.getString(R.string.dbTabFriend), "count(*)", app.getString(R.string.dbColFID) + " = '400011111'"));
    }

    @Test
    public void updateAndDeleteTouchOneFriend() {
        addFriend("400011111", "Ann Lee", "5551234567", "annie");
        addFriend("400022222", "Bob Ray", "5557654321", "bob");
        // The update takes SQL assignment fragments, here with a quoted nick, and applies them
        // only to the given friend id; Bob's nick staying "bob" shows that.
        helper.updateFriends("400011111", Arrays.asList(app.getString(R.string.dbColNick) + " = 'ann'"));
        assertEquals("ann", helper.getFriendName("400011111", false));
        assertEquals("bob", helper.getFriendName("400022222", false));
        helper.deleteFriendById("400022222");
        assertFalse(helper.findFriend("400022222").found);
        assertTrue(helper.findFriend("400011111").found);
        // the pushed removal clears the whole table (a delete without filter)
        helper.clearUserData();
        assertFalse(helper.findFriend("400011111").found);
    }

    @Test
    public void deleteContactRangeMarksTheRangeSynced() {
        // In the fresh table the four contacts get _id 1 to 4 in insert order, all with synched
        // "0".
        ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            contacts.add(map(app.getString(R.string.dbColName), "C" + i, app.getString(R.string.dbColCell), "555000000" + i,
                    app.getString(R.string.dbColSynched), "0"));
        }
        helper.insertContacts(contacts);
        // Only the ids strictly between the bounds are marked: with 1 and 4, rows 2 and 3 become
        // "1" while rows 1 and 4 keep "0".
        helper.deleteContactRange("1", "4");
        String table = app.getString(R.string.dbTabContact);
        String synched = app.getString(R.string.dbColSynched);
        assertEquals("0", column(table, synched, "_id = 1"));
        assertEquals("1", column(table, synched, "_id = 2"));
        assertEquals("1", column(table, synched, "_id = 3"));
        assertEquals("0", column(table, synched, "_id = 4"));
    }

    @Test
    public void storedPinComesBackFromDeviceId() {
        // The PIN is stored encrypted under pauth_id, and getDeviceId decrypts it back to "7531".
        String stored = helper.encryptField("7531");
        assertNotEquals("7531", stored);
        DraredexHelper.prefsEditor.putString(app.getString(R.string.pauth_id), stored).commit();
        assertEquals("7531", helper.getDeviceId());
    }

    @Test
    public void anotherUsersKeyDoesNotReturnTheText() throws Exception {
        SimpleCipher mine = new SimpleCipher(USER, true);
        String encoded = SimpleCipher.encodeBytes(mine.encrypt("5551234567"));
        assertEquals("5551234567", new String(mine.decrypt(encoded)));
        // Decrypting with another user's key either throws or yields other text; the test passes
        // with both outcomes.
        try {
            assertNotEquals("5551234567", new String(new SimpleCipher("400054321", true).decrypt(encoded)));
        } catch (Exception wrongKey) {
            // a bad padding is what a wrong key mostly gives
        }
        addFriend("400011111", "Ann Lee", "5551234567", "");
        // Switching the stored user name after the insert makes getFriendCell decrypt with the
        // other key, so the cell no longer matches.
        DraredexHelper.prefsEditor.putString(app.getString(R.string.puser_name), "400054321").commit();
        assertNotEquals("5551234567", helper.getFriendCell("400011111"));
    }

    @Test
    public void queryBuilderJoinsFiltersByTheirConnectors() {
        QueryBuilder q = new QueryBuilder();
        // Assignments are joined with commas, and filters are joined by the connectors in order,
        // with AND once the connectors run out: x OR y AND z.
        assertEquals("update t set a = 1, b = 2 where x = ? OR y = ? AND z = ?", q.buildUpdateQuery("t",
                Arrays.asList("a = 1", "b = 2"), Arrays.asList("x = ?", "y = ?", "z = ?"), Arrays.asList("OR")));
        // With no assignments and no filters, the delete has no where clause.
        assertEquals("delete from t", q.buildDeleteQuery("t", new ArrayList(), new ArrayList()));
    }

    @Test
    public void uncaughtExceptionLeavesACrashReport() throws Exception {
        ((GApplication) app).defaultHandler = (t, e) -> { };
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        // The uncaught-exception handler runs on the dying thread, so after join the report has
        // already been written.
        t.join();
        // The report is read from the "crashreport" preference and must contain the exception's
        // class and message.
        assertTrue(DraredexHelper.prefs.getString("crashreport", "").contains("IllegalStateException: boom"));
    }

    @Test
    public void confirmDialogCancelsByDefault() {
        // The dialog needs an activity window, so this helper is built on a launched activity
        // rather than on the application.
        Activity activity = AndroidSystem.launch(new Intent(app, ExceptionHandling.class));
        DraredexHelper h = new DraredexHelper(activity);
        h.showConfirmDialog("Sure?", "Header", true, "Yes", "No", v -> { }, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Cancel closes the dialog even though the confirm listener is empty and the second
        // listener is null.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
