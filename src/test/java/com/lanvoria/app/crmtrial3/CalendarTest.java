/*
 * Robolectric tests for the round trip between opportunities in the app database and calendar
 * events. They cover choosing the calendar on the configuration screen, AggCalendar.AggCal writing
 * one all-day event that carries the opportunity as extended properties, and the export screen.
 * They also cover the cloud sync that rebuilds opportunities from those events, and the
 * temporary-activity join. Every opportunity is made by Device.opportunity, so each belongs to
 * contact 1 and has the same fixed dates. Events are then found through the calendar_ref that the
 * app stores on the row.
 */
package com.lanvoria.app.crmtrial3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.EditText;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.ConfigurationActivity;
import com.lanvoria.lib3.crm.exp_cloud;
import com.lanvoria.lib3.crm.util.AggCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;

/** Configuration, the export to the calendar and back, and the calendar rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    ContentResolver cr;
    CRM_lanvoria_db db;

    /**
     * Runs before each test, so every test has the providers registered and filled by Device.fill,
     * plus an open database handle shared by its steps.
     */
    @Before
    public void device() {
        cr = Device.fill();
        db = Device.db();
    }

    @Test
    public void configurationSavesTheChosenCalendarForNewEvents() {
        ConfigurationActivity screen = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // The configuration screen opens a list dialog at once; its items are the calendar display
        // names in insertion order, so position 0 is the first inserted calendar.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Personal", "Work"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        assertTrue(screen.isFinishing());
        // The screen is rebuilt under the landscape qualifier, and its calendario field then shows
        // the saved choice as the position "0", not as a calendar _id.
        RuntimeEnvironment.setQualifiers("land");
        screen = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        assertEquals("0", ((EditText) screen.findViewById(R.id.calendario)).getText().toString());
        // With position 0 saved, AggCal files the new event under calendar_id 1, the first
        // calendar the provider was given.
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        AggCalendar.AggCal(db, cr, id);
        assertEquals(1, Device.count(CalendarContract.Events.CONTENT_URI, "_id = " + Device.event(db, id) + " and calendar_id = 1"));
    }

    @Test
    public void exportWritesOneAllDayEventPerOpportunityAndReplacesThemWhenRunAgain() {
        // Two opportunities with different status and progress; both must come out as all-day
        // events.
        long a = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        long b = Device.opportunity(db, "Bravo", "Acme", 1, 200, 100);
        CRM_lanvoriaTab main = MainScreenTest.start();
        // The export runs twice and must leave exactly two all-day events both times, so a second
        // run replaces the earlier events instead of adding more; the export screen finishes as
        // soon as it is set up.
        for (int run = 0; run < 2; run++) {
            shadowOf(main).clickMenuItem(R.id.m_exp_cloud);
            assertTrue(Robolectric.buildActivity(exp_cloud.class, shadowOf(main).getNextStartedActivity()).setup().get().isFinishing());
            assertEquals(2, Device.count(CalendarContract.Events.CONTENT_URI, "allDay = 1"));
        }
        // The events carry the opportunity _id and name as extended properties, which the cloud
        // sync reads back.
        assertEquals("" + a, Device.property(cr, Device.event(db, a), "B.M. Opportunity"));
        assertEquals("Bravo", Device.property(cr, Device.event(db, b), "B.M. Name"));
    }

    @Test
    public void cloudSyncRebuildsTheOpportunitiesFromTheCalendar() {
        // A fractional potentiality checks that the value comes back from the calendar unrounded.
        long a = Device.opportunity(db, "Alpha", "Acme", 0, 12500.5, 40);
        CRM_lanvoriaTab main = MainScreenTest.start();
        shadowOf(main).clickMenuItem(R.id.m_exp_cloud);
        Robolectric.buildActivity(exp_cloud.class, shadowOf(main).getNextStartedActivity()).setup();
        // The calendar_ref is read before the row is deleted, so it can be compared with the
        // rebuilt row.
        String ref = Device.ref(db, a);
        // The exported row is deleted and an unexported one is added; after the sync, only the
        // calendar's opportunity exists, under its old _id, so rows with no event are dropped.
        db.deleteOpportunity(a);
        Device.opportunity(db, "Stale", "Beta", 0, 1, 1);
        shadowOf(main).clickMenuItem(R.id.m_cloud);
        Cursor c = db.fetchAllOpportunity();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(a, c.getLong(c.getColumnIndex("_id")));
        assertEquals("Alpha", c.getString(c.getColumnIndex("name")));
        // The event stored the contact's lookup key, yet the rebuilt contact column is the _id
        // "1", so the sync maps the key back to a contact id.
        assertEquals("1", c.getString(c.getColumnIndex("contact")));
        assertEquals("Mario Rossi", c.getString(c.getColumnIndex("contact_name")));
        assertEquals(ref, c.getString(c.getColumnIndex("calendar_ref")));
        assertEquals(12500.5, c.getDouble(c.getColumnIndex("potentiality")), 0);
        // Row 1 of the main list is the first opportunity, because row 0 is a header line of
        // status, company and count.
        assertTrue(Device.rows(main).get(1).startsWith("Alpha "));
    }

    @Test
    public void aggCalWritesAnAllDayEventWithTheOpportunityAsProperties() {
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        // The Date constructor counts years from 1900 and months from 0. The expected start is
        // therefore 00:01 on the day of the opportunity's mdata, and the end is 23:59 on the day
        // after its dodata.
        AggCalendar.AggCal(db, cr, id);
        long event = Device.event(db, id);
        Cursor e = cr.query(CalendarContract.Events.CONTENT_URI, null, "_id = " + event, null, null);
        e.moveToFirst();
        assertEquals("Alpha", e.getString(e.getColumnIndex("title")));
        assertEquals("about Alpha", e.getString(e.getColumnIndex("description")));
        assertEquals(1, e.getInt(e.getColumnIndex("allDay")));
        assertEquals(new Date(126, 11, 2, 0, 1).getTime(), e.getLong(e.getColumnIndex("dtstart")));
        assertEquals(new Date(127, 0, 1, 23, 59).getTime(), e.getLong(e.getColumnIndex("dtend")));
        Cursor k = cr.query(Uri.parse("content://com.android.contacts/contacts/1"), new String[] {"lookup"}, null, null, null);
        k.moveToFirst();
        // B.M. Contact holds the contact's lookup key, not its _id; the key is read here straight
        // from the contacts provider.
        assertEquals(k.getString(0), Device.property(cr, event, "B.M. Contact"));
        // These property names must match the app's keys character for character; the cloud sync
        // test writes the same B.M. Contect name key.
        assertEquals("Mario Rossi", Device.property(cr, event, "B.M. Contect name"));
        assertEquals("Acme", Device.property(cr, event, "B.M. Company"));
        assertEquals("40", Device.property(cr, event, "B.M. Progress"));
        // Potentiality is written in Java's double text form, so 100 becomes 100.0, while progress
        // is written as an int.
        assertEquals("100.0", Device.property(cr, event, "B.M. Potentiality"));
        // Dodate is stored as the same GMT text the row holds, not as epoch millis.
        assertEquals(Device.gmt(11, 31, 18, 59), Device.property(cr, event, "B.M. Dodate"));

        // An opportunity with no contact and empty dates. Both properties come back as empty
        // strings rather than missing (property() would return null), so AggCal writes them even
        // when blank.
        long alone = db.createOpportunity("", "Solo", "", "", "", "", "", 0, 0, 0, "", "", "", 0);
        AggCalendar.AggCal(db, cr, alone);
        assertEquals("", Device.property(cr, Device.event(db, alone), "B.M. Contact"));
        assertEquals("", Device.property(cr, Device.event(db, alone), "B.M. Dodate"));
    }

    @Test
    public void cloudSyncSkipsEventsWithoutContactNameAndFallsBackToTheName() {
        // This event has B.M. Name but no B.M. Contect name, so the sync must skip it.
        long nameless = Device.event(cr, "B", "", 0, 0);
        Device.property(cr, nameless, "B.M. Opportunity", "8");
        Device.property(cr, nameless, "B.M. Name", "Nameless");
        long local = Device.opportunity(db, "Local", "Acme", 0, 100, 40);
        // With no usable event in the calendar, the sync leaves the local opportunity in place.
        db.cloudAllOpportunity();
        assertEquals(1, db.fetchOpportunity(local).getCount());
        // This event's contact key resolves to no contact, so the sync falls back to the contact
        // name and finds the second inserted contact, _id 2.
        long named = Device.event(cr, "A", "", 0, 0);
        Device.property(cr, named, "B.M. Opportunity", "7");
        Device.property(cr, named, "B.M. Contact", "no such key");
        Device.property(cr, named, "B.M. Contect name", "Anna Bianchi");
        db.cloudAllOpportunity();
        Cursor c = db.fetchAllOpportunity();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The rebuilt row takes its _id from the B.M. Opportunity property, 7 here, and the usable
        // event replaces the local row.
        assertEquals(7, c.getLong(c.getColumnIndex("_id")));
        assertEquals("2", c.getString(c.getColumnIndex("contact")));
    }

    @Test
    public void tempActivitiesJoinLinkedEventsWithTheirContact() {
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        // Four events are made. One is linked by a Business Manager property, one is unrelated,
        // one is marked in its description with the <OP=*id*> tag, and one is linked by property
        // but has a null description. The join must return the three linked ones.
        long linked = Device.event(cr, "Call", "call", 0, 600000);
        Device.property(cr, linked, "Business Manager", "" + id);
        Device.event(cr, "Other", "not linked", 0, 600000);
        long marked = Device.event(cr, "Visit", "visit <OP=*" + id + "*>", 0, 600000);
        long bare = Device.event(cr, "Mail", null, 0, 600000);
        Device.property(cr, bare, "Business Manager", "" + id);
        Cursor c = db.fetchAllTempActivity();
        assertEquals(3, c.getCount());
        // Event ids are collected between spaces so that contains() matches whole ids, not a
        // shorter id inside a longer one.
        String events = " ";
        while (c.moveToNext()) events += c.getString(c.getColumnIndex("eventId")) + " ";
        assertTrue(events.contains(" " + marked + " ") && events.contains(" " + bare + " "));
        // The first row is the property-linked event, joined with the opportunity's contact name
        // and company.
        c.moveToFirst();
        assertEquals("" + linked, c.getString(c.getColumnIndex("eventId")));
        assertEquals("Call", c.getString(c.getColumnIndex("title")));
        assertEquals("Mario Rossi", c.getString(c.getColumnIndex("contactName")));
        assertEquals("Acme", c.getString(c.getColumnIndex("contactCompany")));
    }
}
