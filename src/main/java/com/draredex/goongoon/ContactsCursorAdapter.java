package com.draredex.goongoon;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Fills contactslistrow views from the contacts cursor: display name to cell1, contact id to cell2.
 */
public class ContactsCursorAdapter extends SimpleCursorAdapter {

	public ContactsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
	{
		// Flags 0 register no content observer, so changes to contacts show only after a new
		// query.
		super(context, layout, c, from, to, 0);
	}
}
