/*
 * Turns a click on one of a contact's numbers into a named call.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.AdapterView;

/**
 * Dials the clicked number, with the contact's name, through the helper.
 */
class ContactNumberClickListener implements AdapterView.OnItemClickListener {
    final ContactsNumber contactsNumber;


    ContactNumberClickListener(ContactsNumber owner)
    {
        contactsNumber = owner;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position indexes numbers directly, so the list rows must keep that list's
        // order. The header text is used as the call's name.
        contactsNumber.settings.dialNumberNamed((String)contactsNumber.numbers.get(i),
                contactsNumber.headerText.getText().toString());
    }
}
