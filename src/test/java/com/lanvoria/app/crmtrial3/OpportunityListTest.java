/*
 * Drives the opportunities tab and the two summary tabs of the main screen under Robolectric.
 * Before each test, the content resolver comes from Device.fill and the database from Device.db.
 * Each test seeds opportunities with Device.opportunity and starts the screen. It then acts
 * through the list fragment's context menu, the editor or the tab bar, and checks three things:
 * the stored row, the calendar events and the text of the rows shown. Several tests create the
 * calendar event with AggCalendar.AggCal first and keep its Uri from Device.ref, so they can later
 * show that event is gone.
 */
package com.lanvoria.app.crmtrial3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.OpportunityEdit;
import com.lanvoria.lib3.crm.mainTabs.CRM_lanvoriaFragment;
import com.lanvoria.lib3.crm.util.AggCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The opportunities tab, its context menu and the two summary tabs. */
@RunWith(RobolectricTestRunner.class)
public class OpportunityListTest {
    ContentResolver cr;
    CRM_lanvoria_db db;

    @Before
    public void device() {
        cr = Device.fill();
        db = Device.db();
    }

    /**
     * Finds the fragment whose tag is the opportunity tab's title; with no such fragment it
     * returns null, and the caller then fails with NullPointerException.
     */
    static CRM_lanvoriaFragment list(CRM_lanvoriaTab main) {
        return (CRM_lanvoriaFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tb_opportunity));
    }

    /**
     * The background of linearLayout1 must be a GradientDrawable, or the cast throws; its colour
     * list's default colour is what tells open rows from closed ones.
     */
    static int colore(View row) {
        return ((GradientDrawable) row.findViewById(R.id.linearLayout1).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void rowsAreGroupedUnderStatusAndCompanyHeaders() {
        // Bravo is seeded with status 1 and appears under Closed, while the others use 0 and
        // appear under Open; the last two numbers are the value and the progress.
        long a = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        long b = Device.opportunity(db, "Bravo", "Acme", 1, 200, 100);
        long c = Device.opportunity(db, "Charlie", "Beta", 0, 300, 10);
        long d = Device.opportunity(db, "Delta", "Acme", 0, 400, 0);
        CRM_lanvoriaTab main = MainScreenTest.start();
        ListView lista = (ListView) main.findViewById(R.id.lista);
        ListAdapter adapter = lista.getAdapter();
        // Headers go by status, then company: Open Acme over Alpha and Delta, Open Beta over
        // Charlie, Closed Acme over Bravo. That puts headers at positions 0, 3 and 5, in 4 + 3 = 7
        // positions.
        assertEquals(Arrays.asList("Open Acme 2 ", "Open Beta 1 ", "Closed Acme 1 "),
                Arrays.asList(Start.text(adapter.getView(0, null, lista)), Start.text(adapter.getView(3, null, lista)),
                        Start.text(adapter.getView(5, null, lista))));
        long[] ids = new long[7];
        boolean[] enabled = new boolean[7];
        for (int i = 0; i < 7; i++) {
            ids[i] = adapter.getItemId(i);
            enabled[i] = adapter.isEnabled(i);
        }
        assertEquals(7, adapter.getCount());
        // Header positions report id 0, and Alpha's row comes before Delta's under the same
        // header.
        assertArrayEquals(new long[] {0, a, d, 0, c, 0, b}, ids);
        // Only the three header positions are disabled, so a ListView does not let them be
        // selected or clicked.
        assertArrayEquals(new boolean[] {false, true, true, false, true, false, true}, enabled);
        // The test expects section 3 to resolve to position 5, the Closed Acme header.
        assertEquals(5, ((SectionIndexer) adapter).getPositionForSection(3));
        View open = adapter.getView(1, null, lista), closed = adapter.getView(6, null, lista);
        assertNotEquals(colore(open), colore(closed));
        assertEquals(colore(open), colore(adapter.getView(4, null, lista)));
        // Alpha was seeded with progress 40 and its bar shows that directly; its probability bar
        // reads 50, a number not passed to Device.opportunity here.
        assertEquals(40, ((ProgressBar) open.findViewById(R.id.progress)).getProgress());
        assertEquals(50, ((ProgressBar) open.findViewById(R.id.probability)).getProgress());
        assertEquals(100, ((ProgressBar) closed.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void editFromTheContextMenuSavesAndReplacesTheEvent() {
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        // The event must exist before the edit, so that the test can show the old one is deleted
        // rather than kept.
        AggCalendar.AggCal(db, cr, id);
        String before = Device.ref(db, id);
        CRM_lanvoriaTab main = MainScreenTest.start();
        // Device.voce supplies a menu item for m_edit_op on this row id; the fragment answers by
        // starting the editor, caught here as the next started activity.
        list(main).onContextItemSelected(Device.voce(R.id.m_edit_op, id));
        Intent edit = shadowOf(main).getNextStartedActivity();
        ActivityController<OpportunityEdit> screen = Robolectric.buildActivity(OpportunityEdit.class, edit).setup();
        OpportunityEdit e = screen.get();
        assertEquals("Alpha", ((EditText) e.findViewById(R.id.name)).getText().toString());
        // Sets 15 January 2027 through the editor's due-date button; DatePicker months count from
        // 0.
        Device.date(e, R.id.bt_dodata, 2027, 0, 15);
        ((EditText) e.findViewById(R.id.name)).setText("Alpha 2");
        // Pausing, saving state and resuming before confirming makes the edited name and chosen
        // date go through a save of instance state.
        screen.pause().saveInstanceState(new Bundle()).resume();
        e.findViewById(R.id.opmodconfirm).performClick();
        screen.pause().stop().destroy();
        // Robolectric does not carry the editor's result back by itself, so RESULT_OK is handed to
        // the main screen, whose list is then expected to show the new name.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);

        Cursor c = db.fetchOpportunity(id);
        assertEquals("Alpha 2", c.getString(c.getColumnIndex("name")));
        // java.util.Date counts years from 1900, so 127, 0, 15, 18, 59 is 15 January 2027 at 18:59
        // local time, and the stored dodata must equal its toGMTString text.
        assertEquals(new java.util.Date(127, 0, 15, 18, 59).toGMTString(), c.getString(c.getColumnIndex("dodata")));
        // With zero rows at the old Uri and exactly one event left, saving deletes the event and
        // inserts a new one; the calendar stub throws on update.
        assertEquals(0, Device.count(Uri.parse(before), null));
        assertEquals(1, Device.count(CalendarContract.Events.CONTENT_URI, null));
        assertEquals("Alpha 2", Device.property(cr, Device.event(db, id), "B.M. Name"));
        assertTrue(Device.rows(main).get(1).startsWith("Alpha 2 "));
    }

    @Test
    public void editorOpensOnTheStoredDates() {
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        // Started without the main screen, given only the row id as the _id extra.
        OpportunityEdit e = Robolectric.buildActivity(OpportunityEdit.class, new Intent().putExtra("_id", id)).setup().get();
        e.findViewById(R.id.bt_dodata).performClick();
        DatePickerDialog due = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The due-date picker opens on 31 December (month 11) and the start-date picker on day 1,
        // both read from the dates stored for the row.
        assertEquals(31, due.getDatePicker().getDayOfMonth());
        assertEquals(11, due.getDatePicker().getMonth());
        e.findViewById(R.id.bt_cdata).performClick();
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, start.getDatePicker().getDayOfMonth());
    }

    @Test
    public void closeAndReopenChangeStatusDatesAndEvent() {
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        AggCalendar.AggCal(db, cr, id);
        String before = Device.ref(db, id);
        CRM_lanvoriaTab main = MainScreenTest.start();
        // Closing sets status 1, progress 100 and a non-empty edata, and replaces the event; the
        // replacement's B.M. Status property reads 1.
        list(main).onContextItemSelected(Device.voce(R.id.m_close_op, id));
        Cursor c = db.fetchOpportunity(id);
        assertEquals(1, c.getInt(c.getColumnIndex("status")));
        assertEquals(100, c.getInt(c.getColumnIndex("progres")));
        assertFalse(c.getString(c.getColumnIndex("edata")).isEmpty());
        assertEquals(0, Device.count(Uri.parse(before), null));
        assertEquals("1", Device.property(cr, Device.event(db, id), "B.M. Status"));
        // With the only row closed, the first position is now the Closed Acme header.
        assertEquals("Closed Acme 1 ", Device.rows(main).get(0));

        // Reopening sets status back to 0 and edata to an empty string, and still leaves exactly
        // one event.
        list(main).onContextItemSelected(Device.voce(R.id.m_open_op, id));
        c = db.fetchOpportunity(id);
        assertEquals(0, c.getInt(c.getColumnIndex("status")));
        assertEquals("", c.getString(c.getColumnIndex("edata")));
        assertEquals(1, Device.count(CalendarContract.Events.CONTENT_URI, null));
        assertEquals("Open Acme 1 ", Device.rows(main).get(0));
    }

    @Test
    public void changeContactTakesThePickedContact() {
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        AggCalendar.AggCal(db, cr, id);
        String before = Device.ref(db, id);
        Uri anna = Uri.parse("content://com.android.contacts/contacts/2");
        // Gives contact 2 a data row of kind Device.ORG carrying Beta and CEO; the company stored
        // for the opportunity is expected to come from it.
        Device.data(cr, anna, Device.ORG, "Beta", "CEO", 0);
        CRM_lanvoriaTab main = MainScreenTest.start();
        list(main).onContextItemSelected(Device.voce(R.id.m_contact_op, id));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries only the contact Uri; afterwards the row holds the id "2" from
        // its last segment, the contact's display name and the company Beta.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(anna));
        Cursor c = db.fetchOpportunity(id);
        assertEquals("2", c.getString(c.getColumnIndex("contact")));
        assertEquals("Anna Bianchi", c.getString(c.getColumnIndex("contact_name")));
        assertEquals("Beta", c.getString(c.getColumnIndex("contact_company")));
        assertEquals(0, Device.count(Uri.parse(before), null));
        assertEquals("Anna Bianchi", Device.property(cr, Device.event(db, id), "B.M. Contect name"));
    }

    @Test
    public void deleteRemovesTheRowAndItsEvent() {
        long id = Device.opportunity(db, "Alpha", "Acme", 0, 100, 40);
        AggCalendar.AggCal(db, cr, id);
        CRM_lanvoriaTab main = MainScreenTest.start();
        list(main).onContextItemSelected(Device.voce(R.id.m_delete_op, id));
        assertEquals(0, db.fetchAllOpportunity().getCount());
        assertEquals(0, Device.count(CalendarContract.Events.CONTENT_URI, null));
        // Extended properties must go with the event; in the calendar stub, every delete also
        // clears properties whose event no longer exists.
        assertEquals(0, Device.count(CalendarContract.ExtendedProperties.CONTENT_URI, null));
        // The list is left empty, without even a header.
        assertEquals(0, ((ListView) main.findViewById(R.id.lista)).getAdapter().getCount());
    }

    @Test
    public void summaryTabsAddUpByContactAndByStatus() throws Exception {
        // Alpha is open with value 100 at 50 and Bravo closed with value 200 at 100.
        Device.opportunity(db, "Alpha", "Acme", 0, 100, 50);
        Device.opportunity(db, "Bravo", "Acme", 1, 200, 100);
        ActivityController<CRM_lanvoriaTab> screen = MainScreenTest.launch();
        CRM_lanvoriaTab main = screen.get();
        ActionBar bar = main.getSupportActionBar();
        // Tab 1 sums by contact and company: two opportunities, 100 + 200 = 300, and Pot. 250 =
        // 100 × 50% + 200 × 100%.
        bar.selectTab(bar.getTabAt(1));
        // Runs work posted to the main thread so the newly selected tab has filled its list before
        // the rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, Device.rows(main).size());
        assertTrue(Device.rows(main).get(0).matches("Mario Rossi Acme 2 300\\.0 \\S+ Pot\\. 250\\.0 \\S+ "));
        bar.selectTab(bar.getTabAt(2));
        ShadowLooper.idleMainLooper();
        assertEquals(2, Device.rows(main).size());
        // By status, each line sums alone: Open 100 with Pot. 50 (100 × 50%), Closed 200 with Pot.
        // 200 (200 × 100%).
        assertTrue(Device.rows(main).get(0).matches("Open 1 100\\.0 \\S+ Pot\\. 50\\.0 \\S+ "));
        assertTrue(Device.rows(main).get(1).matches("Closed 1 200\\.0 \\S+ Pot\\. 200\\.0 \\S+ "));
        // Keeps the summary fragment's mDbHelper so that its database can still be checked after
        // the activity is gone.
        Object helper = Device.field(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tb_summary)), "mDbHelper");
        bar.selectTab(bar.getTabAt(0));
        // Leaving the tab and coming back before destroying the screen checks that the helper's
        // database is still closed when the tab has been shown twice.
        bar.selectTab(bar.getTabAt(2));
        ShadowLooper.idleMainLooper();
        screen.pause().stop().destroy();
        assertFalse(((SQLiteDatabase) Device.field(helper, "mDb")).isOpen());
    }
}
