package com.draredex.goongoon;

import android.view.View;

/**
 * The call button dials the contact's first number, with the contact's name, through the helper.
 */
class CallButtonClickListener implements View.OnClickListener {
    final ContactsNumber contactsNumber;


    CallButtonClickListener(ContactsNumber owner)
    {
        contactsNumber = owner;
    }

    public void onClick(View v) {
        // Only the first number is dialled, and the header's text is passed as the name.
        contactsNumber.settings.dialNumberNamed((String)contactsNumber.numbers.get(0),
                contactsNumber.headerText.getText().toString());
    }
}
