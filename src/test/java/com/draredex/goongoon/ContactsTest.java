/*
 * Each test calls open() to seed device contacts, optionally add an account, and open the home
 * screen on tab 2. Helpers then find views by id anywhere under the tab's decor view, nested child
 * windows included, set the search text and click list rows. rows() and click() call shown() first
 * so the window is laid out and the list has child rows to read or click. The tests cover search
 * filtering, a contact's numbers with their phone types, the call intents that tapping produces,
 * the not-registered toast, and the menu and back keys.
 */
package com.draredex.goongoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contacts tab of the home screen, on the device's contacts, and the numbers of one contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Home activity from launchHome; the menu-key test reads the options panel from its window.
     */
    private Activity home;
    /**
     * The contacts tab activity; a test that switches tabs reassigns it from selectTab(2).
     */
    private Contacts contacts;

    /** Device contacts (one without a number), optionally a registered account, then home -> contacts tab. */
    private void open(boolean registered) {
        AndroidSystem.boot();
        AndroidSystem.addContact("Zoe Smith", "0123456789", Phone.TYPE_MOBILE, "0201112222", Phone.TYPE_WORK,
                "0203334444", Phone.TYPE_HOME);
        // A contact with no number, which search is expected never to list.
        AndroidSystem.addContact("Nobody");
        AndroidSystem.addContact("Adam Jones", "0399999999", Phone.TYPE_MOBILE);
        // Only the registered case gets an account; without one, tapping a number shows a toast
        // and starts no call.
        if (registered) {
            GsipEngine.addBrand("77", "Brand", "http://brand.invalid", "info");
            AndroidSystem.restoreAccount("77", "1001", "1001", "pw");
        }
        home = AndroidSystem.launchHome();
        contacts = (Contacts) AndroidSystem.selectTab(2);
    }

    /** Finds a view on the contacts tab, a child activity's window shown in it included. */
    private View find(View v, int id) {
        // Depth-first search that returns the first view with the id, checking a view before its
        // children; returns null when nothing matches.
        if (v.getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    private View view(int id) {
        return find(contacts.getWindow().getDecorView(), id);
    }

    /** The texts the contacts tab shows (laid out as a frame would). */
    private List<String> shown() {
        return AndroidSystem.texts(contacts.getWindow().getDecorView());
    }

    /** The texts of each row the list shows. */
    private List<String> rows(int listId) {
        // The returned texts are discarded; the call only lays out the window so the list has
        // child rows.
        shown();
        ListView list = (ListView) view(listId);
        List<String> out = new ArrayList<>();
        // The texts of one row are joined with spaces, for example "0201112222 Work".
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", AndroidSystem.texts(list.getChildAt(i))));
        return out;
    }

    /**
     * setText fires the field's text watchers, and settling lets the filtered list be rebuilt
     * before rows are read.
     */
    private void type(String text) {
        ((EditText) view(R.id.searchTxt)).setText(text);
        AndroidSystem.settle();
    }

    /**
     * The row index counts the list's visible children, so the list is laid out first through
     * rows().
     */
    private void click(int listId, int row) {
        rows(listId);
        ListView list = (ListView) view(listId);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        AndroidSystem.settle();
    }

    @Test
    public void searchNarrowsShowsNoResultAndClearingBringsAllBack() {
        open(false);
        // Matching ignores case: "SMI" finds "Zoe Smith".
        type("SMI");
        assertEquals(Arrays.asList("Zoe Smith"), rows(R.id.listContact));
        assertFalse(shown().contains("No result"));
        type("smithy");
        assertEquals(Arrays.asList(), rows(R.id.listContact));
        assertTrue(shown().contains("No result"));
        type("Nobody"); // a name without a number is no match either
        assertEquals(Arrays.asList(), rows(R.id.listContact));
        assertTrue(shown().contains("No result"));
        type("");
        // With the search cleared, the list is in name order: Adam comes before Zoe, although Zoe
        // was added first.
        assertEquals(Arrays.asList("Adam Jones", "Zoe Smith"), rows(R.id.listContact));
        assertFalse(shown().contains("No result"));
    }

    @Test
    public void openingContactShowsItsNumbersWithTypesAndTabShowsListAgain() {
        open(false);
        type("zoe");
        click(R.id.listContact, 0);
        assertTrue(shown().contains("Zoe Smith"));
        assertEquals(Arrays.asList("0123456789 Mobile", "0201112222 Work", "0203334444 Home"), rows(R.id.numberList));
        AndroidSystem.selectTab(0);
        // Coming back to the tab shows the full contact list again instead of the last contact's
        // numbers.
        contacts = (Contacts) AndroidSystem.selectTab(2);
        assertEquals(Arrays.asList("Adam Jones", "Zoe Smith"), rows(R.id.listContact));
        type("adam");
        click(R.id.listContact, 0);
        assertTrue(shown().contains("Adam Jones"));
        assertEquals(Arrays.asList("0399999999 Mobile"), rows(R.id.numberList));
        // the numbers page started on its own, with no tab around it
        Activity alone = AndroidSystem.launch(new Intent(AndroidSystem.app(), ContactsNumber.class)
                .putExtra("name", "Zoe Smith").putExtra("contactid", (String) contacts.contactIds.get(1)));
        // Started alone with a name and a contact id, the numbers page still lists Zoe's three
        // numbers.
        assertEquals(3, ((ListView) alone.findViewById(R.id.numberList)).getCount());
    }

    @Test
    public void tappingNumberOrCallButtonDialsWithTheName() {
        open(true);
        // Row 1 is Zoe, since Adam sorts first; number row 1 is her work number, and the call
        // intent also carries her name.
        click(R.id.listContact, 1);
        click(R.id.numberList, 1);
        assertTrue(AndroidSystem.top() instanceof CommonCallControl);
        Intent call = AndroidSystem.top().getIntent();
        assertEquals("0201112222", call.getStringExtra("dialnum"));
        assertEquals("Zoe Smith", call.getStringExtra("dialname"));
        // The call button dials the contact's first number, 0123456789.
        view(R.id.call).performClick();
        AndroidSystem.settle();
        List<Intent> started = AndroidSystem.startedIntents();
        call = started.get(started.size() - 1);
        assertEquals(CommonCallControl.class.getName(), call.getComponent().getClassName());
        assertEquals("0123456789", call.getStringExtra("dialnum"));
    }

    @Test
    public void numberTappedWhileNotRegisteredGivesNoticeAndNoCall() {
        open(false);
        click(R.id.listContact, 0);
        int before = AndroidSystem.startedIntents().size();
        // Row 0 is Adam; with no account, tapping his number starts no activity and shows the
        // toast.
        click(R.id.numberList, 0);
        assertEquals(before, AndroidSystem.startedIntents().size());
        assertEquals("Not registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuKeyOpensHomeMenuAndBackLeavesHome() {
        open(false);
        // The menu key on the tab opens the home's options panel, read through reflection on its
        // window; back then leaves no activity on top.
        contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AndroidSystem.settle();
        Object panel = ReflectionHelpers.callInstanceMethod(home.getWindow(), "getPanelState",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
        assertTrue((Boolean) ReflectionHelpers.getField(panel, "isOpen"));
        contacts.onBackPressed();
        AndroidSystem.settle();
        assertNull(AndroidSystem.top());
    }
}
