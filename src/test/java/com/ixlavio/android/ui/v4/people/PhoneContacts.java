package com.ixlavio.android.ui.v4.people;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, as Android's contacts provider answers the data query the app makes
 * (Robolectric has no contacts provider of its own): one row per phone number or e-mail address.
 */
public class PhoneContacts extends ContentProvider {

    private static final List<Object[]> rows = new ArrayList<Object[]>();
    private static final String[] COLUMNS = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2};

    /** Registers the provider with one contact per name, holding the given mobile numbers and e-mail addresses. */
    public static void install(String... nameAndNumberOrEmail) {
        rows.clear();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < nameAndNumberOrEmail.length; i += 2) {
            String data = nameAndNumberOrEmail[i + 1];
            boolean email = data.contains("@");
            if (!names.contains(nameAndNumberOrEmail[i]))
                names.add(nameAndNumberOrEmail[i]);
            rows.add(new Object[]{email ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, (long) names.indexOf(nameAndNumberOrEmail[i]) + 1, nameAndNumberOrEmail[i], data,
                    email ? 0 : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
        }
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            Object[] out = new Object[projection.length];
            for (int c = 0; c < projection.length; c++)
                for (int k = 0; k < COLUMNS.length; k++)
                    if (COLUMNS[k].equals(projection[c]))
                        out[c] = row[k];
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
