package com.draredex.goongoon;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Opens the numbers of the clicked contact. ContactsNumber inflates from its parent, so it is
 * started as a child of the same parent and shown in place of the list.
 */
class ContactItemClickListener implements AdapterView.OnItemClickListener {
    final Contacts contacts;


    ContactItemClickListener(Contacts owner)
    {
        contacts = owner;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // cell1 holds the display name and cell2 the contact id, as the adapter fills them.
        TextView nameView = (TextView)view.findViewById(R.id.cell1);
        TextView idView = (TextView)view.findViewById(R.id.cell2);

        Intent intent = new Intent(contacts, ContactsNumber.class);
        intent.putExtra("name", nameView.getText().toString());
        intent.putExtra("contactid", idView.getText().toString());
        // a fresh child each time: the last one's window still sits in the list's former content
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The parent must be an ActivityGroup. "ContactsNumber" is the id of this child in the
        // parent's activity manager.
        Window window = ((ActivityGroup)contacts.getParent()).getLocalActivityManager()
                .startActivity("ContactsNumber", intent);
        // The child's window replaces this activity's content. The contacts tab's CLEAR_TOP in
        // HomeActivity brings the list back.
        contacts.setContentView(window.getDecorView());
    }
}
