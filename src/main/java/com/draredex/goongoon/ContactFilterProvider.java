package com.draredex.goongoon;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.FilterQueryProvider;

/**
 * Gives the adapter the contacts with a phone number whose name holds the search text, by name.
 * Runs on the filter's thread, so it touches no view.
 */
class ContactFilterProvider implements FilterQueryProvider {
    final Contacts contacts;


    ContactFilterProvider(Contacts owner)
    {
        contacts = owner;
    }

    public Cursor runQuery(CharSequence constraint) {
        // The search text is a bound argument, so quotes in it cannot break the query, but % and _
        // in it still act as wildcards.
        return contacts.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1' AND "
                        + ContactsContract.Contacts.DISPLAY_NAME + " like ?",
                new String[] { "%" + constraint + "%" }, "DISPLAY_NAME");
    }
}
