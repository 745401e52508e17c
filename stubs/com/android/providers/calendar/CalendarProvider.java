// Stand-in for the device's calendar provider (authority com.android.calendar): calendars, events and
// their extended properties in an SQLite database of its own, with the calls the app makes.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The device's provider keeps its database in a file; this stub's lives in memory and
        // starts empty each time the provider is created.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calendars (_id integer primary key autoincrement, calendar_displayName text,"
                + " account_name text, account_type text)");
        db.execSQL("create table events (_id integer primary key autoincrement, calendar_id integer, title text,"
                + " description text, eventLocation text, dtstart integer, dtend integer, eventTimezone text,"
                + " allDay integer, eventStatus integer, availability integer, transparency integer,"
                + " visibility integer, accessLevel integer, hasAlarm integer, hasExtendedProperties integer,"
                + " _sync_id text)");
        db.execSQL("create table extendedproperties (_id integer primary key autoincrement, event_id integer,"
                + " name text, value text)");
        return true;
    }

    /** The selection goes inside two pairs of parentheses, as on a device; an item Uri adds its _id. */
    private String where(Uri uri, String selection, List<String> args) {
        List<String> parts = new ArrayList<String>();
        if (uri.getPathSegments().size() > 1) {
            parts.add("_id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && selection.length() > 0) parts.add("((" + selection + "))");
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private static List<String> list(String[] selectionArgs) {
        return selectionArgs == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, args);
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM "
                + uri.getPathSegments().get(0) + (where == null ? "" : " WHERE " + where);
        args.addAll(list(selectionArgs));
        if (sortOrder != null) sql += " ORDER BY " + sortOrder;
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /** Deleting events deletes their extended properties too. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, args);
        args.addAll(list(selectionArgs));
        int righe = db.delete(uri.getPathSegments().get(0), where, args.toArray(new String[0]));
        db.execSQL("DELETE FROM extendedproperties WHERE event_id NOT IN (SELECT _id FROM events)");
        return righe;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // On a device the calendar provider updates events; this stub throws for every update.
        throw new UnsupportedOperationException("update is not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        // The device's provider reports a MIME type for its Uris; this stub answers null for each.
        return null;
    }
}
