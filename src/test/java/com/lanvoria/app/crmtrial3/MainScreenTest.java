package com.lanvoria.app.crmtrial3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.lanvoria.lib.crm.CRM_lanvoria_db;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    ContentResolver cr;

    @Before
    public void device() {
        cr = Device.fill();
    }

    static CRM_lanvoriaTab start() {
        CRM_lanvoriaTab main = Robolectric.buildActivity(CRM_lanvoriaTab.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static Menu menu(Activity main) {
        return ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void startsInBothOrientationsWithThreeTabsAndTheCsvItemsHidden() {
        for (String orientation : new String[] {"port", "land"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            CRM_lanvoriaTab main = start();
            ActionBar bar = main.getSupportActionBar();
            assertEquals(3, bar.getTabCount());
            assertEquals("Opportunities", bar.getTabAt(0).getText());
            assertEquals("Contacts summary", bar.getTabAt(1).getText());
            assertEquals("Summary", bar.getTabAt(2).getText());
            assertEquals(main.getString(R.string.empty_list), ShadowToast.getTextOfLatestToast());
            Menu menu = menu(main);
            assertTrue(menu.findItem(R.id.m_insert_op).isVisible());
            assertTrue(menu.findItem(R.id.m_buy_item).isVisible());
            assertFalse(menu.findItem(R.id.m_export_csv).isVisible());
            assertFalse(menu.findItem(R.id.m_export_csv_activity).isVisible());
        }
        Cursor v = Device.db().getVersion("opportunity");
        assertEquals(5, v.getInt(1));
    }

    @Test
    public void newOpportunityIsSavedWithItsContactAndWrittenToTheCalendar() {
        CRM_lanvoriaTab main = start();
        shadowOf(main).clickMenuItem(R.id.m_insert_op);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("1", edit.getStringExtra("contact"));
        Device.fill(edit, "Supply", "500");
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);

        Cursor c = Device.db().fetchAllOpportunity();
        assertTrue(c.moveToFirst());
        assertEquals("Supply", c.getString(c.getColumnIndex("name")));
        assertEquals("Mario Rossi", c.getString(c.getColumnIndex("contact_name")));
        assertEquals("Acme", c.getString(c.getColumnIndex("contact_company")));
        Cursor e = cr.query(Uri.parse(c.getString(c.getColumnIndex("calendar_ref"))), null, null, null, null);
        assertTrue(e.moveToFirst());
        assertEquals("Supply", e.getString(e.getColumnIndex(CalendarContract.Events.TITLE)));
        assertEquals(2, e.getInt(e.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
        assertEquals("Open Acme 1 ", Device.rows(main).get(0));
        assertTrue(Device.rows(main).get(1).startsWith("Supply Mario Rossi 500.0"));
    }

    @Test
    public void atTheTrialLimitNoPickerOpens() {
        CRM_lanvoria_db db = Device.db();
        for (int i = 0; i < 5; i++) Device.opportunity(db, "op" + i, "Acme", 0, 100, 0);
        CRM_lanvoriaTab main = start();
        shadowOf(main).clickMenuItem(R.id.m_insert_op);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(String.format(main.getString(R.string.too_many_opportunity), 5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitItemAndDoubleBackCloseTheApp() {
        CRM_lanvoriaTab main = start();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        main = start();
        shadowOf(main).clickMenuItem(R.id.m_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void guideShowsTheShippedPage() throws Exception {
        CRM_lanvoriaTab main = start();
        shadowOf(main).clickMenuItem(R.id.m_guide);
        Intent guide = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(com.lanvoria.lib3.crm.webView.class, guide).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/guide.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(screen.getAssets().open("guide.html"));
    }
}
