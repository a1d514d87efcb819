package com.draredex.goongoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private Activity home;
    private Contacts contacts;

    @Before
    public void openContactsTab() {
        AndroidSystem.boot();
        AndroidSystem.addContact("Zoe", "0123456789", Phone.TYPE_MOBILE, "0201112222", Phone.TYPE_WORK,
                "0203334444", Phone.TYPE_HOME);
        AndroidSystem.addContact("adam", "0399999999", Phone.TYPE_MOBILE);
        AndroidSystem.addContact("Nobody");
        home = AndroidSystem.launchHome();
        contacts = (Contacts) AndroidSystem.selectTab(2);
    }

    private List<String> rows(int listId) {
        ListView list = (ListView) contacts.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", AndroidSystem.texts(list.getChildAt(i))));
        return out;
    }

    @Test
    public void menu() {
        boolean h = contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AndroidSystem.settle();
        Object st = org.robolectric.util.ReflectionHelpers.callInstanceMethod(home.getWindow(), "getPanelState",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0),
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
        System.out.println("MENU handled=" + h + " st=" + st + " open=" + (st == null ? null : org.robolectric.util.ReflectionHelpers.getField(st, "isOpen"))
            + " menu=" + (st == null ? null : org.robolectric.util.ReflectionHelpers.getField(st, "menu")));
        boolean b = contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AndroidSystem.settle();
        System.out.println("BACK " + b + " top=" + AndroidSystem.top());
    }

    @Test
    public void back() {
        boolean b = contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        boolean b2 = contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        System.out.println("BACK1 " + b + b2 + " fin=" + home.isFinishing()+ " bc=" + shadowOf(AndroidSystem.app()).getBroadcastIntents());
        AndroidSystem.settle();
        System.out.println("BACK2 top=" + AndroidSystem.top());
    }

    @Test
    public void explore() {
        System.out.println("SCREEN " + AndroidSystem.screenTexts());
        System.out.println("ROWS " + rows(R.id.listContact));
        ((EditText) contacts.findViewById(R.id.searchTxt)).setText("zo");
        AndroidSystem.settle();
        System.out.println("ROWS zo " + rows(R.id.listContact) + " " + contacts.findViewById(R.id.noResultShow).getVisibility());
        ((EditText) contacts.findViewById(R.id.searchTxt)).setText("qq");
        AndroidSystem.settle();
        System.out.println("ROWS qq " + rows(R.id.listContact) + " " + contacts.findViewById(R.id.noResultShow).getVisibility());
        ((EditText) contacts.findViewById(R.id.searchTxt)).setText("");
        AndroidSystem.settle();
        System.out.println("ROWS '' " + rows(R.id.listContact) + " " + contacts.findViewById(R.id.noResultShow).getVisibility());
        ListView lv = (ListView) contacts.findViewById(R.id.listContact);
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        AndroidSystem.settle();
        System.out.println("current " + AndroidSystem.current() + " SCREEN " + AndroidSystem.screenTexts());
        System.out.println("ROWS num " + rows(R.id.numberList));
    }
}
