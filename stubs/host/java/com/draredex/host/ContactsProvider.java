/*
 * Keeps contacts and their numbers in two SQLite tables; query turns each supported URI into a
 * table or subquery, with the lookup number's three bound arguments placed ahead of the caller's
 * own selection arguments.
 */
package com.draredex.host;

/*
 * Stand-in for Android's Contacts provider (the device's contacts), on an in-memory SQLite database.
 * Answers ContactsContract.Contacts.CONTENT_URI, CommonDataKinds.Phone.CONTENT_URI and
 * PhoneLookup.CONTENT_FILTER_URI/<number> with real SQL on the caller's projection, selection,
 * arguments and order. AndroidSystem.addContact puts contacts in; each change notifies the
 * observers of the contacts URIs.
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final String PHONES = "(SELECT p._id AS _id, p.contact_id AS contact_id, c.display_name AS display_name,"
            + " p.data1 AS data1, p.data2 AS data2, p.data3 AS data3, p.normalized AS data4,"
            + " 'vnd.android.cursor.item/phone_v2' AS mimetype FROM phones p JOIN contacts c ON c._id = p.contact_id)";
    // PhoneLookup rows: one a matching contact, matched as the platform does, on the trailing digits
    private static final String LOOKUP = "(SELECT c._id AS _id, c.display_name AS display_name, p.data1 AS number,"
            + " p.data2 AS type, p.data3 AS label, p.normalized AS normalized_number, c.has_phone_number AS has_phone_number"
            + " FROM phones p JOIN contacts c ON c._id = p.contact_id WHERE p.normalized = ?"
            + " OR (length(?) >= 7 AND length(p.normalized) >= 7 AND substr(p.normalized, -7) = substr(?, -7))"
            + " GROUP BY c._id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " has_phone_number INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT, normalized TEXT)");
        return true;
    }

    /** Adds a contact with pairs of number and Phone.TYPE_*; returns its id. */
    long add(String name, Object... numbersAndTypes) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", numbersAndTypes.length > 0 ? 1 : 0);
        long id = db.insert("contacts", null, contact);
        for (int i = 0; i + 1 < numbersAndTypes.length; i += 2) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("data1", (String) numbersAndTypes[i]);
            phone.put("data2", (Integer) numbersAndTypes[i + 1]);
            phone.put("normalized", ((String) numbersAndTypes[i]).replaceAll("[^0-9]", ""));
            db.insert("phones", null, phone);
        }
        for (Uri uri : new Uri[] {ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_VCARD_URI,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI}) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        List<String> args = new ArrayList<>();
        if (path.equals(Arrays.asList("contacts"))) {
            table = "contacts";
        } else if (path.equals(Arrays.asList("data", "phones"))) {
            table = PHONES;
        } else if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
            String number = path.get(1).replaceAll("[^0-9]", "");
            table = LOOKUP;
            args.addAll(Arrays.asList(number, number, number));
        } else {
            return null;
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, projection, selection, null, null, sortOrder, null);
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // This always gives null in this stub, unlike the platform's contacts provider, which
        // gives a MIME type for the contact and phone URIs it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
