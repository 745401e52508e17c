/*
 * Shows one opportunity in three action-bar tabs and can schedule a calendar event for it.
 * onCreate logs the screen to the analytics tracker, picks a theme and layout by orientation,
 * opens the database and resolves the opportunity id. It then gives each tab a TabListener whose
 * Bundle carries that id. The insert menu item reads the opportunity, picks a calendar and inserts
 * a one-hour event. It tags the event with an extended property named "Business Manager" whose
 * value is the opportunity id, then opens the event in the calendar editor through edita.
 * CRM_graph searches for that same property name.
 */
package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.opportunityTabs.OpportunityActivitiesFragment;
import com.lanvoria.lib3.crm.opportunityTabs.OpportunityFragment1;
import com.lanvoria.lib3.crm.opportunityTabs.OpportunityFragment2;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Date;

public class CRM_opportunityTab extends ActionBarActivity {

	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int EXIT_ID = Menu.FIRST + 2;
	private static final int ORD_GENRES_ID = Menu.FIRST + 3;
	private static final int ORD_DURATION_ID = Menu.FIRST + 4;
	private static final int ORD_RATING_ID = Menu.FIRST + 5;
	private static final int ORD_ACTOR_ID = Menu.FIRST + 6;
	/**
	 * Set in onCreate and used by trackSend, so onCreate must run before any menu handling.
	 */
	private Tracker t;
	
	private CRM_lanvoria_db mDbHelper;
    /**
     * Null when there is no opportunity. Otherwise it goes into the tab arguments and becomes the
     * value of the event's extended property.
     */
    private Long mRowId;
	ListView lv;
	int PICK_CONTACT_REQUEST = 11;
	int PICK_CAL_REQUEST = 12;
	int ACTIVITY_CREATE=13;
	int ACTIVITY_EDIT=14;
	int ACTIVITY_SHOW=15;
    
	
	    @Override  
	    public void onActivityResult(int requestCode, int resultCode, Intent intent) {   
	      // For a picked contact, only the first row's _id is used. It is passed as the "contact"
	      // extra to OpportunityEdit, which is started for a result with ACTIVITY_CREATE.
	      if (requestCode == PICK_CONTACT_REQUEST) {  
	               Uri contactData = intent.getData();   
	               Cursor c =
		  				getContentResolver().query(contactData, null, null, null, null);
		  		if (c.moveToFirst()) {
		  		      String contactId =
		  		        c.getString(c.getColumnIndexOrThrow("_id"));
	
		  		      	Intent i = new Intent(this, OpportunityEdit.class);
		  		      	i.putExtra("contact", contactId);
						startActivityForResult(i, ACTIVITY_CREATE);

		  		}
	      } 
	    }  
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The cast requires the application object to be BusinessManagerTrial. A "load" event is
        // sent on every call to onCreate.
        t = ((BusinessManagerTrial) getApplication()).getTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Opportunity details");
        t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("load").setLabel("Details").build());

		
		Resources res = getResources(); 
		// In each branch, setTheme comes before super.onCreate and setContentView, because the
		// theme has to be set before views are inflated.
		switch (res.getConfiguration().orientation) 
		{
		case Configuration.ORIENTATION_PORTRAIT:	
			setTheme(R.style.Theme_TABV);
			super.onCreate(savedInstanceState);		
			setContentView(R.layout.tabmain);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:	
			setTheme(R.style.Theme_TABL);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tabmainl);					
			break;
		    
		}

		  	mDbHelper = new CRM_lanvoria_db(this);
		  	// Opened here and closed in onDestroy. The insert menu item reads the opportunity
		  	// through it.
		  	mDbHelper.open();
		  	
		  	// A saved "_id" takes precedence, and the intent extras are consulted only when there
		  	// is none.
		  	mRowId = (savedInstanceState == null) ? null :
		  	(Long) savedInstanceState.getSerializable("_id");
     			 
		  	if (mRowId  == null) {
		  		Bundle extras = getIntent().getExtras();
		  		mRowId = extras != null ? extras.getLong("_id")
		  									: null;
		  	}
		  	// A 0 id, which getLong returns when the extra is absent, is treated the same as
		  	// having no opportunity, as are no extras at all.
		  	if (mRowId != null && mRowId == 0)
		  	 {mRowId =null;}
		  	final ActionBar actionBar = getSupportActionBar();
		  	// Tabs navigation, with the logo shown in place of the title.
		  	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		  	actionBar.setLogo(R.drawable.icon);
		  	actionBar.setDisplayUseLogoEnabled(true);
		  	actionBar.setDisplayShowHomeEnabled(true);
		  	actionBar.setDisplayShowTitleEnabled(false);
		  	// The tab's text is also the fragment tag inside TabListener, which lets a fragment
		  	// restored by the fragment manager be found again.
		  	ActionBar.Tab tab = actionBar.newTab().setText(R.string.tbop_1) .setTabListener(new TabListener<OpportunityFragment1>(
		  	this , getString(R.string.tbop_1), OpportunityFragment1.class));
		  	// All three tabs share this one Bundle as their fragment arguments, so each fragment
		  	// receives the same "_id", or none without an opportunity.
		  	Bundle args=new Bundle();
		  	if (mRowId != null)
		  		args.putLong("_id", mRowId);
		  
		  	// The tag is the Bundle that TabListener hands to the fragment as its arguments.
		  	tab.setTag(args);
		  	actionBar.addTab(tab);
		  	tab = actionBar.newTab().setText(R.string.tbop_2) .setTabListener(new TabListener<OpportunityFragment2>(
		  	this , getString(R.string.tbop_2), OpportunityFragment2.class));
		  	tab.setTag(args);
		  	actionBar.addTab(tab);
		  	tab = actionBar.newTab().setText(R.string.tbop_3) .setTabListener(new TabListener<OpportunityActivitiesFragment>(
		  	this , getString(R.string.tbop_3), OpportunityActivitiesFragment.class));

		  	tab.setTag(args);
		  	actionBar.addTab(tab);
		  	
		  	

	}
	

    /**
     * Reads the event's start and end times and opens the calendar editor on that event, passing
     * those times as the begin and end extras. It expects the event row to exist.
     */
    private void edita(Long id)
    {
 
    	  	Uri eventsUri = CalendarContract.Events.CONTENT_URI;
    		 Uri newuri = ContentUris.withAppendedId(eventsUri, id);
	    
		    Cursor cursor = getContentResolver().query(newuri, new String[] {CalendarContract.Events.DTSTART,CalendarContract.Events.DTEND,CalendarContract.Events._SYNC_ID}, null, null, null);
		    cursor.moveToFirst();
 		    	
	  		Intent intent = new Intent(Intent.ACTION_EDIT);
		    intent.setData(newuri);
		    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART)));
		    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND)));
 

			cursor.close();
		    
		    // NEW_TASK together with MULTIPLE_TASK opens the editor in a separate task, and
		    // NO_HISTORY keeps it off the history stack once it is left.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
		    		| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    startActivity(intent);
    }
	/**
	 * Binds the name and contact_photo columns of every opportunity to the text1 and imageView1
	 * views of note_row. startManagingCursor ties the cursor to this activity's lifecycle.
	 */
	private void fillData() 
	{
		Cursor c = mDbHelper.fetchAllOpportunity();
		startManagingCursor(c);
		String[] from = new String[] { "name","contact_photo" };
  		int[] to = new int[] { R.id.text1,R.id.imageView1 };
  		SimpleCursorAdapter opportunity =     
            new SimpleCursorAdapter(this, R.layout.note_row, c, from, to);
  		lv.setAdapter(opportunity);
	}
	
	private void gest_op()
	{
		// This local shadows the field, so the request code sent is 0, not 13.
		int ACTIVITY_CREATE=0;
		Intent inte = new Intent(this, OpportunityView.class);
		startActivityForResult(inte, ACTIVITY_CREATE);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
       MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menumaina, menu1);

        return true;
    }
    private void trackSend (String category, String action, String label) {
        // Sends one analytics event hit with the given category, action and label.
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        int id1 = item.getItemId();
        if (id1 == R.id.m_insert_op)
        {
        		trackSend("UX", "Click", "New Activity event");
        		// Stays 0 unless the event insert below succeeds.
        		Long IdEvento=0L;
        		
        		 try
        	        {
        			// The name, description and contact_company of the current opportunity supply
        			// the event's title and description.
        			Cursor note = mDbHelper.fetchOpportunity(mRowId);
        	    	
        			String name=note.getString(note.getColumnIndexOrThrow("name"));
        			String description=note.getString(note.getColumnIndexOrThrow("description"));
        			String ditta=note.getString(note.getColumnIndexOrThrow("contact_company"));
        			note.close();
        			
        	           int  CalIds[]=null;
        	    	    int refCal=0;
        	    	    String RefCal_acname="";
        	    	    String RefCal_actype="";
       	     	    ContentResolver cr = getContentResolver();

        	    	    try
        	    	    {
        	    	    	 Uri calendars = CalendarContract.Calendars.CONTENT_URI;
        	         		String[] colss=new String[] { CalendarContract.Calendars._ID,"calendar_displayName", "account_name", "account_type"};
        	         		
                 			Cursor cursor = cr.query(calendars, colss, null,null,null);
                 			cursor.moveToFirst();
                 			// Four parallel arrays, indexed by position in the order the provider
                 			// returned the calendars.
                 			String[] CalNames = new String[cursor.getCount()];
                 			CalIds = new int[cursor.getCount()];
                 	        String[] CalAccount = new String[cursor.getCount()];
                 	        String[] CalType = new String[cursor.getCount()];
                 			
                  
                 			for (int i = 0; i < CalNames.length; i++) { 
                 				CalIds[i] = cursor.getInt(0); 
                 				CalNames[i] = cursor.getString(1);
                 				CalAccount[i] = cursor.getString(2);
                 				CalType[i] = cursor.getString(3);
                 				cursor.moveToNext(); 
                 			}

                 			// Default list position: 2 when there are more than two calendars,
                 			// otherwise the last one.
                 			refCal=0;
                 			// Default position worked through: 5 calendars give 2, 2 give 1, 1
                 			// gives 0, and none gives -1.
                 			if (cursor.getCount()>2) 
             			 		{refCal=2;}
                 			else
                 			{refCal=cursor.getCount()-1;}
                 			
                 			cursor.close();
                 			cursor = null; 
                 			
             			    try
             				{
             					// A stored choice from ConfigurationActivity replaces the default.
             					// It is a list position in the same query order, not a calendar
             					// _id. If reading it fails, a toast is shown and the default
             					// stays.
             					Cursor c=mDbHelper.fetchConfiguration(CRM_lanvoria_db.KEY_CHIAVE_CALENDAR);
             					if ((c.isAfterLast()==false) && (c!=null)){
             						refCal=Integer.parseInt(c.getString(1));
             				    }
             					c.close();
             				}
             				catch (Exception ee)
             				{Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();}

             			    // With no calendars, refCal is -1, so this throws and the toast
             			    // prefixed "2" is shown. The account name and type then stay empty.
             			    RefCal_acname = CalAccount[refCal];
             			    RefCal_actype = CalType[refCal];
        	    	    }
        	    	    catch (Exception ee)
        	    	    {Toast.makeText(this, "2"+ee.toString(), Toast.LENGTH_LONG).show();}

        	    	Uri eventsUri = CalendarContract.Events.CONTENT_URI;
        	    	// The calendar provider accepts extended-property writes only from a sync
        	    	// adapter. So this URI carries CALLER_IS_SYNCADAPTER and the account name and
        	    	// type of the chosen calendar.
        	    	Uri.Builder extraUrib = CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
        	                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        	                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, RefCal_acname)
        	                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, RefCal_actype);

        	    	Uri extraUri = extraUrib.build();
        	    	
    	    	    try
    	    	    {
    	        	ContentValues cv = new ContentValues();
    	  			// The event is titled "company - name" and starts now. It ends 3,600,000 ms
    	  			// (one hour) later. HAS_EXTENDED_PROPERTIES marks it as carrying the property
    	  			// inserted below.
    	  			cv.put(CalendarContract.Events.CALENDAR_ID, CalIds[refCal]);
    	  			cv.put(CalendarContract.Events.TITLE, ditta+" - "+name);
    	  			cv.put(CalendarContract.Events.DESCRIPTION, description);
    	  			cv.put(CalendarContract.Events.EVENT_LOCATION, " ");
    	  			cv.put(CalendarContract.Events.STATUS,CalendarContract.Events.STATUS_CONFIRMED);
    	  			cv.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
    	  			cv.put(CalendarContract.Events.DTSTART, (new Date()).getTime());
    	  			cv.put(CalendarContract.Events.DTEND, (new Date()).getTime()+(60*60*1000));
    	  			cv.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
    	  			cv.put(CalendarContract.Events.ALL_DAY, 0);
    	  			cv.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES,1);
    	  			cv.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_CONFIDENTIAL);
    	  			cv.put(CalendarContract.Events.HAS_ALARM, 0);

    					
    	  			// The returned URI ends in the new event's id, which links the property to the
    	  			// event and is later passed to edita.
    	  			Uri newevent=cr.insert(eventsUri, cv);
    	  	    	
    	   			ContentValues cv1 = new ContentValues();

    					cv1.put(CalendarContract.ExtendedProperties.EVENT_ID, newevent.getLastPathSegment());
   	  			        cv1.put(CalendarContract.ExtendedProperties.NAME, "Business Manager");
   	  			        // The value is mRowId as text, which becomes "null" when there is no
   	  			        // opportunity.
   	  			        cv1.put(CalendarContract.ExtendedProperties.VALUE, mRowId+"");
   	  			        
   	  			        
    	  				cr.insert(extraUri, cv1);
    	    			// Parsed from the same URI segment, then the new event is opened for
    	    			// editing.
    	    			IdEvento=Long.parseLong(newevent.getLastPathSegment());
    	    			edita(IdEvento);

    	     			}
    	    	    catch (Exception ee)
        	    	    {Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();}
        	        }
        			catch (Exception ee)
        			{Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();}
        }
        else if (id1 == R.id.m_exit)
        {
        		trackSend("UX", "Click", "Close details");
                finish();
        }

        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    } 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate.
		mDbHelper.close();
	}

    /**
     * Holds one fragment per tab. The fragment is created on first selection with the tab's tag
     * Bundle as arguments, then attached and detached instead of recreated. One restored with the
     * activity is taken over, detached until its tab is selected.
     */
    public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
    	 /**
    	  * Null until the tab is first selected, unless a fragment was restored under the same
    	  * tag.
    	  */
    	 private Fragment mFragment;

    	private final Activity mActivity;

    	 private final String mTag;
    	  private final Class<T> mClass;
    	 public TabListener(Activity activity, String tag, Class<T> clz) {
    	    mActivity = activity;
    	    mTag = tag;
    	    mClass = clz;
    	    // Picks up a fragment the fragment manager restored after the activity was recreated.
    	    // Detaching it in its own commit keeps it hidden until its tab is selected.
    	    mFragment = ((ActionBarActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    	    if (mFragment != null)
    	    	((ActionBarActivity) activity).getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
    	    }
    	 @Override public   void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    	    if (mFragment == null) {
    	      // The fragment is added to android.R.id.tabcontent under mTag, which is how the
    	      // constructor finds it after recreation.
    	      mFragment = Fragment.instantiate(mActivity, mClass.getName(), (Bundle) tab.getTag());
    	            ft.add(android.R.id.tabcontent, mFragment, mTag);
    	    } else {
    	      ft.attach(mFragment);
    	          }
    	   }
    	 @Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	    if (mFragment != null) {
    	      // Detaching keeps the instance and its state, so the next selection only reattaches
    	      // it.
    	      ft.detach(mFragment);
    	    }
    	     }
    	 /**
    	  * Reselecting the current tab does nothing.
    	  */
    	 @Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	 	} 	 

    	}
        
    }
