/*
 * Robolectric tests of the main screen CRM_lanvoriaTab. They cover its tabs and menu in both
 * orientations, upgrades of older databases and the licence state. They also cover in-app items
 * that unlock the CSV exports and raise the trial limit, the new-opportunity flow through the
 * contact picker and edit screen, the trial limit, exit and the guide. launch() builds the screen
 * and then runs delayed main-looper work, so the billing answer is handled before the menu is
 * checked. owned() plays the billing service and is called before start(), because the screen
 * binds to that service while starting. csv() runs a CSV menu item and reads the file handed to
 * the share chooser.
 */
package com.lanvoria.app.crmtrial3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.lanvoria.buyservice.BuyActivity;
import com.lanvoria.buyservice.util.IabHelper;
import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib2.crmcsv.CrmCsvActivity;
import com.lanvoria.lib3.crm.mainTabs.CRM_lanvoriaFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    ContentResolver cr;

    @Before
    public void device() {
        cr = Device.fill();
    }

    static CRM_lanvoriaTab start() {
        return launch().get();
    }

    static ActivityController<CRM_lanvoriaTab> launch() {
        ActivityController<CRM_lanvoriaTab> main = Robolectric.buildActivity(CRM_lanvoriaTab.class).setup();
        // Advances the looper clock by twice IabHelper.ANSWER_DELAY and runs every task due by
        // then, so work the screen posts with that delay has run.
        ShadowLooper.idleMainLooper(2 * IabHelper.ANSWER_DELAY, TimeUnit.MILLISECONDS);
        return main;
    }

    static Menu menu(Activity main) {
        // The menu is read from the Toolbar view that backs the support action bar.
        return ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void startsInBothOrientationsWithThreeTabsAndTheCsvItemsHidden() {
        // setQualifiers applies to screens built after it, so each pass starts a new main screen.
        for (String orientation : new String[] {"port", "land"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            CRM_lanvoriaTab main = start();
            ActionBar bar = main.getSupportActionBar();
            assertEquals(3, bar.getTabCount());
            assertEquals("Opportunities", bar.getTabAt(0).getText());
            assertEquals("Contacts summary", bar.getTabAt(1).getText());
            assertEquals("Summary", bar.getTabAt(2).getText());
            // The database is empty, so the opportunities tab shows the empty-list toast on start.
            assertEquals(main.getString(R.string.empty_list), ShadowToast.getTextOfLatestToast());
            Menu menu = menu(main);
            assertTrue(menu.findItem(R.id.m_insert_op).isVisible());
            assertTrue(menu.findItem(R.id.m_buy_item).isVisible());
            // With nothing owned, both CSV items are hidden, while the insert and buy items stay
            // visible.
            assertFalse(menu.findItem(R.id.m_export_csv).isVisible());
            assertFalse(menu.findItem(R.id.m_export_csv_activity).isVisible());
        }
        // Column 1 is the version number, following the versions table's (table_name, version)
        // layout.
        Cursor v = Device.db().getVersion("opportunity");
        assertEquals(5, v.getInt(1));
    }

    @Test
    public void theOpportunitiesTabGetsTheLicenceState() throws Exception {
        // Licenza is a private field of the opportunities fragment and is read by reflection from
        // the fragment that OpportunityListTest.list returns.
        Field licenza = CRM_lanvoriaFragment.class.getDeclaredField("Licenza");
        licenza.setAccessible(true);
        assertEquals("OK", licenza.get(OpportunityListTest.list(start())));
    }

    @Test
    public void olderDatabasesAreUpgradedToLevel5() {
        // Each entry is the SQL for one schema level. Level 0 is the first tables, and level 1
        // adds the versions table and calendar_ref. The later levels add activity_ref, then
        // contact name and company, then probability.
        String[][] levels = {
            {"create table opportunity (_id integer primary key autoincrement, name text, description text, cdata text,"
                + " mdata text, edata text, dodata text, status integer, progres integer, contact text, potentiality double)",
             "create table attivity (_idat integer primary key autoincrement, idop integer, contact text not null,"
                + " sdata text, edata text, description text, kind text)",
             "create table trial (id text primary key, start string)"},
            {"create table versions (table_name text primary key, version integer)",
             "alter table opportunity add calendar_ref text"},
            {"alter table attivity add activity_ref text"},
            {"alter table opportunity add contact_name text", "alter table opportunity add contact_company text"},
            {"alter table opportunity add probability integer"}};
        // For each starting level, the database is deleted, rebuilt with every statement up to
        // that level, and stamped with that level in versions; level 0 has no versions table, so
        // it gets no row.
        for (int level = 0; level < levels.length; level++) {
            RuntimeEnvironment.getApplication().deleteDatabase("CRM_lanvoria");
            android.database.sqlite.SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("CRM_lanvoria", 0, null);
            for (int i = 0; i <= level; i++)
                for (String sql : levels[i]) old.execSQL(sql);
            if (level > 0) old.execSQL("insert into versions values ('opportunity', " + level + ")");
            // user_version is 1 at every level, so only the versions row tells the levels apart.
            old.setVersion(1);
            old.close();
            // Starting the main screen runs the upgrade. Afterwards the table is at level 5, an
            // opportunity using every later column can be inserted, and the configuration can be
            // written.
            start();
            CRM_lanvoria_db db = Device.db();
            assertEquals(5, db.getVersion("opportunity").getInt(1));
            assertTrue(Device.opportunity(db, "Alpha", "Acme", 0, 1, 1) > 0);
            assertTrue(db.settaConfiguration("calendar", "1"));
            db.close();
        }
    }

    /** The store's billing service, played by the test, owning these in-app items. */
    static void owned(final String... skus) {
        // Answers getPurchases only. Each owned SKU goes into the item, data and signature lists
        // alike, and types other than inapp get empty lists; RESPONSE_CODE 0 is the billing API's
        // success code.
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                ArrayList<String> items = new ArrayList<String>(type.equals("inapp") ? Arrays.asList(skus) : Arrays.<String>asList());
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", items);
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", items);
                return owned;
            }
        };
        // Robolectric hands this stub to any bind made with the billing intent for the store
        // package, so the app's billing helper talks to it in-process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), billing);
    }

    @Test
    public void ownedItemsShowTheCsvItemsRaiseTheTrialLimitAndBuyOpensTheStore() {
        CRM_lanvoria_db db = Device.db();
        // Five opportunities reach the trial limit, yet with add_005 owned the insert item still
        // opens the contact picker.
        for (int i = 0; i < 5; i++) Device.opportunity(db, "op" + i, "Acme", 0, 100, 0);
        owned("csv_001", "add_005");
        CRM_lanvoriaTab main = start();
        // No licence error toast appears, so the stubbed purchases were read.
        assertFalse(ShadowToast.showedToast("Error retrieve lic"));
        assertTrue(menu(main).findItem(R.id.m_export_csv).isVisible());
        assertTrue(menu(main).findItem(R.id.m_export_csv_activity).isVisible());
        shadowOf(main).clickMenuItem(R.id.m_insert_op);
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main).clickMenuItem(R.id.m_buy_item);
        // The buy screen started from the menu shows the buy_unavailable text as the first child
        // of its content.
        Activity buy = Robolectric.buildActivity(BuyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView testo = (TextView) ((android.view.ViewGroup) buy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.getString(R.string.buy_unavailable), testo.getText().toString());
    }

    /** Runs a CSV item of the menu and reads the shared file. */
    static List<String> csv(CRM_lanvoriaTab main, int item) throws Exception {
        assertTrue(menu(main).findItem(item).isVisible());
        shadowOf(main).clickMenuItem(item);
        // The export goes through a chooser whose wrapped SEND intent carries the file URI in
        // EXTRA_STREAM; its path is read straight from disk.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return Files.readAllLines(Paths.get(file.getPath()));
    }

    @Test
    public void opportunitiesCsvHasAHeaderAndOneLinePerOpportunity() throws Exception {
        Device.opportunity(Device.db(), "Alpha", "Acme", 0, 100, 40);
        owned("csv_001");
        List<String> lines = csv(start(), R.id.m_export_csv);
        assertEquals(2, lines.size());
        // The header lists columns in table order, separated by semicolons. The data line starts
        // with _id 1 and then the cdata GMT text, unchanged.
        assertTrue(lines.get(0).startsWith("_id;name;description;cdata;mdata;edata;status;progres;contact;"));
        assertTrue(lines.get(1).startsWith("1;Alpha;about Alpha;" + Device.gmt(11, 1, 14, 30) + ";"));

        // A plain file sits where the export folder would be made, so EsportaToCSV cannot create
        // the folder and must throw a RuntimeException; finally removes the file so later runs can
        // make it again.
        File blocked = new File("/sdcard/Android/data/crm-csv-blocked");
        blocked.createNewFile();
        try {
            new CrmCsvActivity().EsportaToCSV("bm_opportunity.csv", blocked.getName(), Device.db().fetchAllOpportunity());
            fail("a folder that cannot be made gives no file");
        } catch (RuntimeException expected) {
        } finally {
            blocked.delete();
        }
    }

    @Test
    public void activitiesCsvJoinsTheEventsWithTheirContact() throws Exception {
        long id = Device.opportunity(Device.db(), "Alpha", "Acme", 0, 100, 40);
        // One event is linked by the Business Manager property. The activities CSV joins it with
        // the opportunity's contact, so the line ends with title, description, location, contact
        // name and company, each followed by a semicolon.
        Device.property(cr, Device.event(cr, "Call", "first call", 0, 600000), "Business Manager", "" + id);
        owned("csv_001");
        List<String> lines = csv(start(), R.id.m_export_csv_activity);
        assertEquals(2, lines.size());
        assertEquals("_idap;_idop;eventId;dtstart;dtend;title;description;eventLocation;contactName;contactCompany;", lines.get(0));
        assertTrue(lines.get(1).endsWith(";Call;first call;Office;Mario Rossi;Acme;"));
    }

    @Test
    public void newOpportunityIsSavedWithItsContactAndWrittenToTheCalendar() {
        CRM_lanvoriaTab main = start();
        shadowOf(main).clickMenuItem(R.id.m_insert_op);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker result is the first contact's URI; the main screen then starts the edit
        // screen with the contact _id as the string extra contact.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("1", edit.getStringExtra("contact"));
        // Device.fill plays the user on the edit screen. The edit result is then handed back to
        // the main screen, which saves the row and writes its event.
        Device.fill(edit, "Supply", "500");
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);

        Cursor c = Device.db().fetchAllOpportunity();
        assertTrue(c.moveToFirst());
        assertEquals("Supply", c.getString(c.getColumnIndex("name")));
        assertEquals("Mario Rossi", c.getString(c.getColumnIndex("contact_name")));
        assertEquals("Acme", c.getString(c.getColumnIndex("contact_company")));
        // calendar_ref is a full event URI and is queried directly; with no calendar configured,
        // the event lands in calendar_id 2.
        Cursor e = cr.query(Uri.parse(c.getString(c.getColumnIndex("calendar_ref"))), null, null, null, null);
        assertTrue(e.moveToFirst());
        assertEquals("Supply", e.getString(e.getColumnIndex(CalendarContract.Events.TITLE)));
        assertEquals(2, e.getInt(e.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
        // Row 0 is a header of status, company and count; row 1 starts with name, contact name and
        // potentiality as a double.
        assertEquals("Open Acme 1 ", Device.rows(main).get(0));
        assertTrue(Device.rows(main).get(1).startsWith("Supply Mario Rossi 500.0"));
    }

    @Test
    public void atTheTrialLimitNoPickerOpens() {
        CRM_lanvoria_db db = Device.db();
        // With nothing owned, five opportunities reach the limit: no picker starts, and the toast
        // formats the limit of 5 into too_many_opportunity.
        for (int i = 0; i < 5; i++) Device.opportunity(db, "op" + i, "Acme", 0, 100, 0);
        CRM_lanvoriaTab main = start();
        shadowOf(main).clickMenuItem(R.id.m_insert_op);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(String.format(main.getString(R.string.too_many_opportunity), 5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitItemAndDoubleBackCloseTheApp() {
        CRM_lanvoriaTab main = start();
        // The first back press only shows a toast and leaves the screen open; the second press
        // finishes it.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // A new screen is started, so the exit item is checked without the earlier back press.
        main = start();
        shadowOf(main).clickMenuItem(R.id.m_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void guideShowsTheShippedPage() throws Exception {
        CRM_lanvoriaTab main = start();
        shadowOf(main).clickMenuItem(R.id.m_guide);
        Intent guide = shadowOf(main).getNextStartedActivity();
        // The guide intent is built into the webView activity. Its only content child is the
        // WebView, whose last loaded URL is checked, and the page must exist in the assets.
        Activity screen = Robolectric.buildActivity(com.lanvoria.lib3.crm.webView.class, guide).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/guide.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(screen.getAssets().open("guide.html"));
    }
}
