/*
 * Robolectric tests of the opportunity details screen CRM_opportunityTab and the screens around
 * it. They cover opening it from the main list, its three tabs, a new calendar activity, the
 * activities tab and its context menu, OpportunityView, the cloud screen, the graph and the CSV
 * screen. Each test starts from Device.fill and one opportunity, Alpha, whose _id is kept in id.
 * details() opens the screen on that id and drains the main looper, and tab() selects a tab and
 * drains the looper again, so fragment work is done before views are read. text() reads a TextView
 * by id from whatever fragment is shown.
 */
package com.lanvoria.app.crmtrial3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.RectF;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib2.crmcsv.CrmCsvActivity;
import com.lanvoria.lib3.crm.CRM_graph;
import com.lanvoria.lib3.crm.CRM_opportunityTab;
import com.lanvoria.lib3.crm.OpportunityView;
import com.lanvoria.lib3.crm.cloud;
import com.lanvoria.lib3.crm.opportunityTabs.OpportunityActivitiesFragment;
import com.lanvoria.lib3.crm.opportunityTabs.OpportunityFragment2;
import com.lanvoria.lib3.crm.util.AggCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

/** The details screen with its tabs, and the library screens started by intent. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    ContentResolver cr;
    CRM_lanvoria_db db;
    long id;

    @Before
    public void device() {
        cr = Device.fill();
        db = Device.db();
        id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
    }

    /**
     * Opens the details for id; idling the main looper runs the posted tab and fragment work, so
     * the first tab's fields are filled before the test reads them.
     */
    CRM_opportunityTab details() {
        CRM_opportunityTab screen = Robolectric.buildActivity(CRM_opportunityTab.class,
                new Intent().putExtra("_id", id)).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /**
     * Tabs are selected by position: 0 holds the fields, 1 the dates and 2 the activities.
     */
    static void tab(CRM_opportunityTab screen, int position) {
        ActionBar bar = screen.getSupportActionBar();
        bar.selectTab(bar.getTabAt(position));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingARowShowsTheFieldsTheDatesAndTheContact() {
        CRM_lanvoriaTab main = MainScreenTest.start();
        ListView lista = (ListView) main.findViewById(R.id.lista);
        // Position 1 is used because row 0 of the main list is the company header; the started
        // intent carries that row's _id as the long extra _id.
        lista.performItemClick(null, 1, lista.getAdapter().getItemId(1));
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(CRM_opportunityTab.class.getName(), show.getComponent().getClassName());
        assertEquals(id, show.getLongExtra("_id", 0));

        CRM_opportunityTab screen = details();
        // The first tab shows the fields and the contact data looked up from the contacts
        // provider; the role comes from the organization row's DATA4.
        assertEquals(3, screen.getSupportActionBar().getTabCount());
        assertEquals("Alpha", text(screen, R.id.name));
        // Status 0 checks the first radio button.
        assertEquals(R.id.radio0, ((RadioGroup) screen.findViewById(R.id.stato)).getCheckedRadioButtonId());
        assertEquals("Mario Rossi", text(screen, R.id.contactname));
        assertEquals("Acme", text(screen, R.id.contactazienda));
        assertEquals("Buyer", text(screen, R.id.contactruolo));
        tab(screen, 1);
        // The dates tab shows the stored GMT text converted back to local time in day/month/year -
        // hour:minute form, matching the local times given to Device.gmt.
        assertEquals("01/12/2026 - 14:30", text(screen, R.id.cdate));
        assertEquals("31/12/2026 - 18:59", text(screen, R.id.dodate));
        assertEquals("Mario Rossi", text(screen, R.id.contactname));
    }

    @Test
    public void detailsOpenWithoutAnOpportunityAndKeepOneFragmentPerTabWhenRecreated() {
        CRM_opportunityTab empty = null;
        // A missing extra and an _id of 0 both open an empty screen that still builds its three
        // tabs.
        for (Intent none : new Intent[] {new Intent(), new Intent().putExtra("_id", 0L)}) {
            empty = Robolectric.buildActivity(CRM_opportunityTab.class, none).setup().get();
            assertEquals(3, empty.getSupportActionBar().getTabCount());
        }
        // A dates fragment can be added by hand to the empty screen's tab content container.
        Fragment dates = new OpportunityFragment2();
        empty.getSupportFragmentManager().beginTransaction().add(android.R.id.tabcontent, dates).commitNow();
        assertTrue(dates.isAdded());

        // After the dates tab is selected, recreate() destroys and rebuilds the screen from saved
        // state. Counting attached fragments then checks that restored state and the new tab setup
        // together leave only one fragment showing.
        ActivityController<CRM_opportunityTab> controller = Robolectric.buildActivity(CRM_opportunityTab.class,
                new Intent().putExtra("_id", id)).setup();
        tab(controller.get(), 1);
        CRM_opportunityTab screen = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        int shown = 0;
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f != null && f.isAdded() && !f.isDetached()) shown++;
        assertEquals(1, shown);
        assertEquals("Alpha", text(screen, R.id.name));
    }

    @Test
    public void newActivityIsAnHourLongEventLinkedToTheOpportunity() {
        CRM_opportunityTab screen = details();
        // The time is taken before the click, so the event start can be checked to within a
        // minute.
        long now = System.currentTimeMillis();
        // The new-activity menu item inserts an event at once and then opens the calendar editor
        // on it.
        shadowOf(screen).clickMenuItem(R.id.m_insert_op);
        Cursor e = cr.query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertTrue(e.moveToFirst());
        long event = e.getLong(e.getColumnIndex("_id"));
        // The title is company, dash, name; with no calendar configured, the event goes to
        // calendar_id 2, the second inserted calendar.
        assertEquals("Acme - Alpha", e.getString(e.getColumnIndex("title")));
        assertEquals(2, e.getInt(e.getColumnIndex("calendar_id")));
        assertTrue(Math.abs(e.getLong(e.getColumnIndex("dtstart")) - now) < 60000);
        // The event lasts one hour, 3 600 000 ms.
        assertEquals(3600000, e.getLong(e.getColumnIndex("dtend")) - e.getLong(e.getColumnIndex("dtstart")));
        // The Business Manager extended property holds the opportunity _id; the activities tab and
        // the temporary-activity join follow this link.
        assertEquals("" + id, Device.property(cr, event, "Business Manager"));
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI + "/" + event, edit.getData().toString());
    }

    @Test
    public void activitiesTabListsTheLinkedEvents() {
        long now = System.currentTimeMillis();
        // One past event is linked by property and lasts 30 minutes (7 200 000 − 5 400 000 ms).
        // One future event is linked by the description tag and lasts 60 minutes. A third event is
        // not linked.
        long past = Device.event(cr, "Call", "first call", now - 7200000, now - 5400000);
        Device.property(cr, past, "Business Manager", "" + id);
        long next = Device.event(cr, "Visit", "visit <OP=*" + id + "*>", now + 3600000, now + 7200000);
        Device.event(cr, "Other", "not linked", now, now + 600000);
        CRM_opportunityTab screen = details();
        tab(screen, 2);
        // vore_activity shows the sum of the linked events' minutes: 30 + 60 = 90.
        assertEquals("90", text(screen, R.id.vore_activity));
        List<String> rows = Device.rows(screen);
        assertEquals(2, rows.size());
        // Rows are ordered past first, and each starts with title, location and length in minutes.
        assertTrue(rows.get(0).startsWith("Call Office min.30 "));
        assertTrue(rows.get(1).startsWith("Visit Office min.60 "));
        // Past and future rows get different colours, and a view recycled from row 0 takes row 1's
        // colour, so the adapter sets the colour again on reuse.
        ListView lista = (ListView) screen.findViewById(R.id.lista);
        assertNotEquals(OpportunityListTest.colore(lista.getAdapter().getView(0, null, lista)),
                OpportunityListTest.colore(lista.getAdapter().getView(1, null, lista)));
        assertEquals(OpportunityListTest.colore(lista.getAdapter().getView(1, null, lista)),
                OpportunityListTest.colore(lista.getAdapter().getView(1, lista.getAdapter().getView(0, null, lista), lista)));

        // A click passes the event _id as the row id, and the screen opens the calendar editor on
        // that event.
        lista.performItemClick(null, 1, next);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI + "/" + next, edit.getData().toString());

        // The fragment is found by the tab title string used as its tag. Menu items are built by
        // Device.voce, so getMenuInfo carries the event _id.
        OpportunityActivitiesFragment activities = (OpportunityActivitiesFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(screen.getString(R.string.tbop_3));
        // Delete removes the calendar event itself, and the list and the minute total refresh to
        // one row and 60.
        activities.onContextItemSelected(Device.voce(R.id.m_delete_ac, past));
        assertEquals(0, Device.count(CalendarContract.Events.CONTENT_URI, "_id = " + past));
        assertEquals(1, Device.rows(screen).size());
        assertEquals("60", text(screen, R.id.vore_activity));
        // Closing from an activity sets the opportunity's status to 1.
        activities.onContextItemSelected(Device.voce(R.id.m_close_op, next));
        Cursor c = db.fetchOpportunity(id);
        assertEquals(1, c.getInt(c.getColumnIndex("status")));
    }

    @Test
    public void opportunityViewListsAllAndOpensTheEditor() {
        OpportunityView screen = Robolectric.buildActivity(OpportunityView.class).setup().get();
        assertTrue(Device.rows(screen).get(0).startsWith("Alpha "));
        ListView lista = (ListView) screen.findViewById(R.id.lista);
        // OpportunityView has no header row, so the opportunity is at position 0.
        lista.performItemClick(null, 0, lista.getAdapter().getItemId(0));
        assertEquals(id, shadowOf(screen).getNextStartedActivity().getLongExtra("_id", 0));
    }

    @Test
    public void cloudListsNewerEventsAndCopiesThemIn() {
        // After the export, the local row gets a different name and an earlier mdata but keeps its
        // calendar_ref, so the calendar's copy counts as newer.
        AggCalendar.AggCal(db, cr, id);
        String ref = Device.ref(db, id);
        db.updateOpportunity(id, "1", "Changed", "", "", "Mon, 1 Jan 2024 00:00:00 GMT", "", "", 0, 0, 0, ref, "Someone", "", 0);
        // The cloud screen lists the one newer event under the calendar's name, not the changed
        // local name.
        cloud screen = Robolectric.buildActivity(cloud.class).setup().get();
        assertEquals(1, Device.rows(screen).size());
        assertTrue(Device.rows(screen).get(0).startsWith("Alpha "));
        ListView lista = (ListView) screen.findViewById(R.id.lista);
        // A click copies the event back: name, contact name and contact _id are restored, and the
        // row leaves the list because the two copies now agree.
        lista.performItemClick(null, 0, lista.getAdapter().getItemId(0));
        Cursor c = db.fetchOpportunity(id);
        assertEquals("Alpha", c.getString(c.getColumnIndex("name")));
        assertEquals("Mario Rossi", c.getString(c.getColumnIndex("contact_name")));
        assertEquals("1", c.getString(c.getColumnIndex("contact")));
        assertEquals(0, Device.rows(screen).size());

        // Opened with an _id, the screen's new-activity item writes an event linked by the
        // Business Manager property and then views it; the opportunity row itself keeps its name
        // and calendar_ref.
        screen = Robolectric.buildActivity(cloud.class, new Intent().putExtra("_id", id)).setup().get();
        shadowOf(screen).clickMenuItem(R.id.m_insert_op);
        assertEquals(1, Device.count(CalendarContract.Events.CONTENT_URI, "title = 'Acme - Alpha'"));
        assertEquals(1, Device.count(CalendarContract.ExtendedProperties.CONTENT_URI, "name = 'Business Manager' and value = '" + id + "'"));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(1, Device.count(view.getData(), "title = 'Acme - Alpha'"));
        c = db.fetchOpportunity(id);
        assertEquals("Alpha", c.getString(c.getColumnIndex("name")));
        assertEquals(ref, c.getString(c.getColumnIndex("calendar_ref")));
    }

    @Test
    public void graphQueuesOneBarPerStartAndExits() throws Exception {
        long now = System.currentTimeMillis();
        // Three linked events have two distinct start times: two start now and one much earlier.
        for (long start : new long[] {now, now, new Date(120, 0, 1).getTime()}) {
            Device.property(cr, Device.event(cr, "Call", "", start, start + 600000), "Business Manager", "" + id);
        }
        // Only create() runs, so the bars are queued during onCreate; cPath is read by reflection
        // through Device.field.
        CRM_graph graph = Robolectric.buildActivity(CRM_graph.class).create().get();
        List<?> bars = (List<?>) Device.field(Device.field(graph, "mySurfaceView"), "cPath");
        assertEquals(2, bars.size());
        RectF first = new RectF(), second = new RectF();
        ((Path) bars.get(0)).computeBounds(first, true);
        ((Path) bars.get(1)).computeBounds(second, true);
        // Two bars, one per start, whose left edges are more than 100 pixels apart.
        assertTrue(Math.abs(first.left - second.left) > 100);
        shadowOf(graph).clickMenuItem(R.id.m_exit);
        assertTrue(graph.isFinishing());
    }

    @Test
    public void csvActivityOpensWithItsList() {
        CrmCsvActivity screen = Robolectric.buildActivity(CrmCsvActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.lista) instanceof ListView);
    }
}
