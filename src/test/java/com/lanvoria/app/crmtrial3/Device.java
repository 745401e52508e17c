/*
 * Sets up the device the tests run against and gives them shared helpers. fill() registers the
 * calendar and contacts providers, then inserts two local calendars and three contacts; the first
 * contact gets an organization row and a phone. Each test class calls fill() in @Before, before it
 * opens the database or builds any screen. The other helpers insert events and extended properties
 * and read them back, make opportunities as the edit screen saves them, and follow an
 * opportunity's calendar_ref to its event. They also drive the edit screen and its date pickers,
 * and read list rows through Start.text.
 */
package com.lanvoria.app.crmtrial3;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.providers.calendar.CalendarProvider;
import com.android.providers.contacts.ContactsProvider;
import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.OpportunityEdit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The device as the start and the tests see it: calendar and contacts registered and filled. */
public final class Device {
    /**
     * MIME types of the two data rows that fill() adds to the first contact.
     */
    public static final String ORG = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
    public static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    public static ContentResolver fill() {
        // Registering the providers under their authorities lets the app's resolver calls reach
        // real provider code. The tests rely on the first calendar and the first contact getting
        // _id 1.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        calendar(cr, "Personal", "personal");
        calendar(cr, "Work", "work");
        // The organization row holds the company in DATA1 and the role in DATA4; the phone is
        // marked super-primary. The other two contacts get no data rows.
        Uri mario = contact(cr, "Mario Rossi");
        data(cr, mario, ORG, "Acme", "Buyer", 0);
        data(cr, mario, PHONE, "555 0101", null, 1);
        contact(cr, "Anna Bianchi");
        contact(cr, "Luca Verdi");
        return cr;
    }

    /**
     * Each calendar is a LOCAL account, and its display name is what the configuration dialog
     * lists.
     */
    static void calendar(ContentResolver cr, String name, String account) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        cr.insert(CalendarContract.Calendars.CONTENT_URI, cv);
    }

    public static Uri contact(ContentResolver cr, String name) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        return cr.insert(ContactsContract.Contacts.CONTENT_URI, cv);
    }

    /**
     * data4 may be null; IS_SUPER_PRIMARY 1 marks the row as the contact's default of its kind.
     */
    public static void data(ContentResolver cr, Uri contact, String mimetype, String data1, String data4, int superPrimary) {
        ContentValues cv = new ContentValues();
        // The contact _id is the last path segment of the URI returned by the insert.
        cv.put(ContactsContract.Data.CONTACT_ID, contact.getLastPathSegment());
        cv.put(ContactsContract.Data.MIMETYPE, mimetype);
        cv.put(ContactsContract.Data.DATA1, data1);
        cv.put(ContactsContract.Data.DATA4, data4);
        cv.put(ContactsContract.Data.IS_SUPER_PRIMARY, superPrimary);
        cr.insert(ContactsContract.Data.CONTENT_URI, cv);
    }

    public static CRM_lanvoria_db db() {
        // Each call opens a new handle on the app's database.
        return new CRM_lanvoria_db(RuntimeEnvironment.getApplication()).open();
    }

    /** A local time as OpportunityEdit stores it. */
    public static String gmt(int month, int day, int hour, int minute) {
        // Date counts years from 1900 and months from 0; toGMTString turns the local time into the
        // GMT text the database holds.
        return new Date(126, month, day, hour, minute).toGMTString();
    }

    /** An opportunity of contact 1, Mario Rossi, as OpportunityEdit saves it. */
    public static long opportunity(CRM_lanvoria_db db, String name, String company, int status, double potentiality, int progress) {
        // Passed in order are contact _id "1", name, description, cdata, mdata, an empty edata,
        // dodata, status, progress, potentiality, an empty calendar_ref, contact name, company and
        // probability 50.
        return db.createOpportunity("1", name, "about " + name, gmt(11, 1, 14, 30), gmt(11, 2, 9, 0), "", gmt(11, 31, 18, 59),
                status, progress, potentiality, "", "Mario Rossi", company, 50);
    }

    public static long event(ContentResolver cr, String title, String description, long start, long end) {
        ContentValues cv = new ContentValues();
        // Events go into calendar 1 with location Office; start and end are epoch millis, and the
        // new _id is parsed from the returned URI.
        cv.put(CalendarContract.Events.CALENDAR_ID, 1);
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DESCRIPTION, description);
        cv.put(CalendarContract.Events.EVENT_LOCATION, "Office");
        cv.put(CalendarContract.Events.DTSTART, start);
        cv.put(CalendarContract.Events.DTEND, end);
        return ContentUris.parseId(cr.insert(CalendarContract.Events.CONTENT_URI, cv));
    }

    public static void property(ContentResolver cr, long event, String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.ExtendedProperties.EVENT_ID, event);
        cv.put(CalendarContract.ExtendedProperties.NAME, name);
        cv.put(CalendarContract.ExtendedProperties.VALUE, value);
        cr.insert(CalendarContract.ExtendedProperties.CONTENT_URI, cv);
    }

    /** The value of an event's extended property. */
    public static String property(ContentResolver cr, long event, String name) {
        Cursor c = cr.query(CalendarContract.ExtendedProperties.CONTENT_URI, new String[] {"value"}, "event_id = ? and name = ?",
                new String[] {"" + event, name}, null);
        // Returns null when the event has no such property, so tests can tell a missing property
        // from an empty one.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The calendar event an opportunity row points to, and that event's _id. */
    public static String ref(CRM_lanvoria_db db, long id) {
        Cursor c = db.fetchOpportunity(id);
        return c.getString(c.getColumnIndex("calendar_ref"));
    }

    /**
     * calendar_ref is an event URI whose last segment is the event _id, so this only applies after
     * AggCal or an export has set it.
     */
    public static long event(CRM_lanvoria_db db, long id) {
        return ContentUris.parseId(Uri.parse(ref(db, id)));
    }

    /** A context menu item on the list row with this id, as the list hands it to the screen. */
    public static MenuItem voce(int id, final long rowId) {
        // Overrides getMenuInfo so that a handler reading AdapterContextMenuInfo.id gets rowId, as
        // if that row had been long-pressed.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    /** A field of the app's own, as the screen holds it. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not at its superclasses;
        // setAccessible allows a private field to be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static int count(Uri uri, String selection) {
        // Uses the application's resolver, so no resolver is passed in; the selection is raw SQL
        // text, so callers quote string values themselves.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The user's part in OpportunityEdit: fields, the two date pickers, confirm; then the screen closes. */
    public static void fill(Intent edit, String name, String potentiality) {
        // setup() runs create, start and resume, and the values are then typed into the live
        // views.
        ActivityController<OpportunityEdit> screen = Robolectric.buildActivity(OpportunityEdit.class, edit).setup();
        OpportunityEdit e = screen.get();
        ((EditText) e.findViewById(R.id.name)).setText(name);
        ((EditText) e.findViewById(R.id.description)).setText("about " + name);
        ((EditText) e.findViewById(R.id.potentiality)).setText(potentiality);
        ((SeekBar) e.findViewById(R.id.progress)).setProgress(40);
        ((SeekBar) e.findViewById(R.id.probability)).setProgress(60);
        // Both pickers are driven through their buttons. DatePicker months are also 0-based, so
        // these are the days Device.opportunity uses for cdata and dodata.
        date(e, R.id.bt_cdata, 2026, 11, 1);
        date(e, R.id.bt_dodata, 2026, 11, 31);
        // Confirm saves the row; the rest of the lifecycle is then run, and the caller hands
        // RESULT_OK back to the main screen.
        e.findViewById(R.id.opmodconfirm).performClick();
        screen.pause().stop().destroy();
    }

    public static DatePickerDialog date(Activity screen, int button, int year, int month, int day) {
        // The button opens a DatePickerDialog, fetched as the latest dialog. Setting the date and
        // pressing its positive button fires the screen's listener, and idling runs anything that
        // listener posts.
        screen.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** What each position of the screen's list shows. */
    public static List<String> rows(Activity screen) {
        // Each row view is built fresh with no convertView and read through Start.text.
        ListView lista = (ListView) screen.findViewById(R.id.lista);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            rows.add(Start.text(lista.getAdapter().getView(i, null, lista)));
        return rows;
    }
}
