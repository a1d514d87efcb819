package com.draredex.goongoon;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the contact list as the search text changes. The adapter's filter runs on its own
 * thread; the "no result" label is set here, on the UI thread, through filterContacts.
 */
class ContactSearchWatcher implements TextWatcher {
    final Contacts contacts;
    final ContactsCursorAdapter adapter;


    ContactSearchWatcher(Contacts owner, ContactsCursorAdapter cursorAdapter)
    {
        contacts = owner;
        adapter = cursorAdapter;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // filter returns at once and queries later on its own thread, while filterContacts runs
        // now on the UI thread.
        adapter.getFilter().filter(s);
        contacts.filterContacts(s);
    }

    public void afterTextChanged(Editable s) {
    }
}
