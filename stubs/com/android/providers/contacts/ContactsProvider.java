// Stand-in for the device's contacts provider (authority com.android.contacts): contacts and their data
// rows in an SQLite database of its own. Photos are not kept, so a photo Uri answers "no photo"
// (ContentProvider's own FileNotFoundException).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ContactsProvider extends ContentProvider {
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Unlike the device's provider, this stub keeps its data in memory, so it starts empty
        // each time it is created.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text, lookup text)");
        db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, mimetype text,"
                + " data1 text, data4 text, is_super_primary integer default 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        List<String> args = new ArrayList<String>();
        String from;
        if (segments.get(0).equals("contacts")) {
            from = "(SELECT *, EXISTS (SELECT 1 FROM data WHERE data.contact_id = contacts._id AND mimetype = ?)"
                    + " AS has_phone_number FROM contacts)";
            args.add(PHONE);
        } else if (segments.size() > 1 && segments.get(1).equals("phones")) {
            from = "(SELECT * FROM data WHERE mimetype = ?)";
            args.add(PHONE);
        } else {
            from = "data";
        }
        List<String> parts = new ArrayList<String>();
        if (segments.get(0).equals("contacts") && segments.size() > 1) {
            parts.add("_id = ?");
            args.add(segments.get(1));
        }
        if (selection != null && selection.length() > 0) parts.add("(" + selection + ")");
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + from
                + (parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts))
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    /** A new contact gets a lookup key of its own. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("contacts") && !values.containsKey("lookup")) {
            values = new ContentValues(values);
            values.put("lookup", UUID.randomUUID().toString());
        }
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The device's contacts provider deletes rows; this stub throws for every delete.
        throw new UnsupportedOperationException("delete is not used by the app");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This stub throws for every update, which the device's contacts provider carries out.
        throw new UnsupportedOperationException("update is not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        // The device's provider gives MIME types for its Uris; this stub returns null for each.
        return null;
    }
}
