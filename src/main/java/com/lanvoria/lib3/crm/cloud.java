package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;

import java.util.Calendar;
import java.util.Date;

public class cloud extends Activity  {
	private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int EXIT_ID = Menu.FIRST + 2;
    private static final int ORD_GENRES_ID = Menu.FIRST + 3;
    private static final int ORD_DURATION_ID = Menu.FIRST + 4;
    private static final int ORD_RATING_ID = Menu.FIRST + 5;
    private static final int ORD_ACTOR_ID = Menu.FIRST + 6;


	int PICK_CONTACT_REQUEST=11;
	int PICK_CAL_REQUEST=12;
	
	
	int ACTIVITY_CREATE=13;
	int ACTIVITY_EDIT=14;
	int ACTIVITY_SHOW=15;
	int CAL_EDIT_ID=16;
	int CAL_INS_ID=17;
	
	ListView lv;
    private CRM_lanvoria_db mDbHelper;
    /**
     * Opportunity id this screen works on; null when none was supplied. edita overwrites it with
     * the event's "B.M. Opportunity" value, and the insert menu item links new events to it.
     */
    private Long mRowId;
  

   	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.main);
      
        // A saved instance state takes precedence over the launching intent's "_id" extra.
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("_id");
        if (mRowId  == null) {
            Bundle extras = getIntent().getExtras();            
            mRowId = extras != null ? extras.getLong("_id")
                                    : null;
        }
        try {
        	// Bundle.getLong gives 0 for a missing key, so 0 is treated as "no opportunity". When
        	// mRowId is already null, unboxing it for the comparison throws, and the catch keeps
        	// it null.
        	if (mRowId == 0) { mRowId = null; }
        }
        catch(Exception ee) {
        	mRowId = null;	
        }

        lv=(ListView) findViewById(R.id.lista);
        
        // The helper must be open before fillData, because fillData calls fetchOpportunity for
        // each linked event.
        mDbHelper = new CRM_lanvoria_db(this);
        mDbHelper.open();
        fillData();
        registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {                              
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				// The clicked row's id is the event _id from the list cursor. After the import,
				// fillData runs the modify-date comparison again, so the list reflects the newly
				// stored mdata.
				edita(id);
				fillData();
				}
   	     });
	}
	
	/**
	 * Copies one calendar event's extended properties into the local opportunity through
	 * replaceOpportunity. Properties that are absent keep their defaults: empty text, zero, or the
	 * current time as GMT text for the four dates.
	 */
	private void edita(Long id){
		 try {
			 Uri eventsUri;
			 Uri extraUri;
		        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO ) {
		        	eventsUri= Uri.parse("content://com.android.calendar/events");
		        	extraUri= Uri.parse("content://com.android.calendar/extendedproperties");
		        } else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
		        	eventsUri= Uri.parse("content://com.android.calendar/events");
		        	extraUri= Uri.parse("content://com.android.calendar/extendedproperties");
		        } else {
		        	eventsUri= Uri.parse("content://calendar/events");	
		        	extraUri= Uri.parse("content://calendar/extendedproperties");

		        }     

		    Uri newuri= ContentUris.withAppendedId(eventsUri, id) ;
		    Uri newuriextra = ContentUris.withAppendedId(extraUri, id) ;
	        // The event row is read only to check that the event exists; none of its columns is
	        // used.
	        Cursor cursor =  this.getContentResolver().query(newuri, new String[] {"dtstart", "dtend", "_sync_id"}, null, null, null);
	        if(cursor.getCount()>0){
		        cursor.moveToFirst();
		        String contact = "";
		    	String name = "";
		    	String calendar_ref = "";
		        String description = "";
		        String company = "";
		        String contactname = "";
		        int status = 0;
		        int progress = 0;
		        int probability = 0;
		        double potentiality = 0;
		        String sdata =  (new Date()).toGMTString();
		        String mdata =  (new Date()).toGMTString();
		        String edata =  (new Date()).toGMTString();
		        String dodata =  (new Date()).toGMTString();
		        
		    	String where = "event_id" + " ='" + id + "'";
		        // Every extended property of the event is scanned, and each one is assigned by a
		        // substring match on its name. If several properties match the same label, the
		        // last one read wins.
		        Cursor cursor3 = this.managedQuery(extraUri, null, where, null, null);
		        startManagingCursor(cursor3);
		    	if(cursor3.getCount()>0){
		    		cursor3.moveToFirst();

	                do {
		    			if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Contact")) {
				        		contact = cursor3.getString(cursor3.getColumnIndex("value")); }
		                else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Name")) {
				        		name = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Opportunity")) {
			        		// The opportunity that gets replaced is the one linked to the event.
			        		// mRowId keeps its earlier value only when the event has no such
			        		// property.
			        		mRowId = cursor3.getLong(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Description")) {
			        		description = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Calendar ref")) {
			        		calendar_ref = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Company")) {
			        		company = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Contect name")) {
			        		contactname = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Status")) {
			        		status = cursor3.getInt(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Progress")) {
			        		progress = cursor3.getInt(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Probability")) {
			        		probability = cursor3.getInt(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Potentiality")) {
			        		potentiality = cursor3.getDouble(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Start")) {
			        		sdata = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Modify")) {
			        		mdata = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. End")) {
			        		edata = cursor3.getString(cursor3.getColumnIndex("value")); }
		    			else if(cursor3.getString(cursor3.getColumnIndex("name")).contains("B.M. Dodate")) {
			        		dodata = cursor3.getString(cursor3.getColumnIndex("value")); }
		    		} while(cursor3.moveToNext());
		    	}
		    	// "B.M. Contact" holds the contact's lookup key: turned back into its _id.
		    	Cursor c1 = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[]{contact}, null);
		    	// If no contact has that lookup key, contact stays as the raw key text.
		    	if (c1.moveToFirst()) contact = c1.getString(0);
		    	c1.close();
		    	mDbHelper.replaceOpportunity(mRowId, contact, name, description, sdata, mdata, edata, dodata, status, progress, potentiality, calendar_ref, contactname, company, probability);

	        }    
	        cursor.close();
		 }
	   	 catch(Exception ee) {
	   		 // Any exception, for example a missing column, ends the import and is only shown as a
	   		 // toast.
	   		 Toast.makeText(this,ee.toString(),Toast.LENGTH_LONG).show();
	   	 }
	}
	
	/**
	 * Opens the event in the calendar viewer. The intent carries the event's dtstart and dtend as
	 * beginTime and endTime when the event row is found.
	 */
	private void visualizza(Long id){
		 try {
		        Uri eventsUri;
		        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO ) {
		        	eventsUri= Uri.parse("content://com.android.calendar/events");
		        } else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
		        	eventsUri= Uri.parse("content://com.android.calendar/events");
		        } else {
		        	eventsUri= Uri.parse("content://calendar/events");	
		        }     

		    Uri newuri= ContentUris.withAppendedId(eventsUri, id) ;

		    Intent intent= new Intent(Intent.ACTION_VIEW, newuri);
	        Cursor cursor =  this.getContentResolver().query(newuri, new String[] {"dtstart", "dtend"}, null, null, null);
	        if(cursor.getCount()>0){
		        cursor.moveToFirst();
		        long dataInizio = cursor.getLong(cursor.getColumnIndex("dtstart"));
		        intent.putExtra("beginTime", dataInizio);
		        long dataFine = cursor.getLong(cursor.getColumnIndex("dtend"));
		        intent.putExtra("endTime", dataFine);
	        }
		    // NEW_TASK together with the clear flags starts the viewer in its own task. NO_HISTORY
		    // keeps the viewer out of the back stack.
		    intent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY
		                | Intent.FLAG_ACTIVITY_SINGLE_TOP
		                | Intent.FLAG_ACTIVITY_NEW_TASK
		                | Intent.FLAG_ACTIVITY_CLEAR_TOP
		                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		   
		    startActivity(intent);
           // startActivity returns at once, so the list is refreshed before the user leaves the
           // viewer.
           fillData();
	    } catch(Exception e) {            
	        Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();    
	    }
	}
	
	
	
	/**
	 * Builds the list in three queries: the opportunity links, then the modify dates of the linked
	 * events, then the events that passed the filter. Errors in the last two steps are reported as
	 * a toast.
	 */
	private void fillData() {
	        Uri eventsUri;
	        Uri extraUri;
	        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO ) {
	        	eventsUri= Uri.parse("content://com.android.calendar/events");

	        	extraUri= Uri.parse("content://com.android.calendar/extendedproperties");

	        } else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
	        	eventsUri= Uri.parse("content://com.android.calendar/events");
	        	extraUri= Uri.parse("content://com.android.calendar/extendedproperties");
	        } else {
	        	eventsUri= Uri.parse("content://calendar/events");	
	        	extraUri= Uri.parse("content://calendar/extendedproperties");
	        }     
	    try {
	       
	        // Every event carrying an opportunity link contributes its event id and the linked
	        // opportunity id. The two property cursors are closed here, so they are not managed.
	        String where = "name='B.M. Opportunity' ";
	        // lista_eventi1 and lista_id are parallel comma-joined lists. For example, links
	        // (event 5 → opportunity 2) and (event 9 → opportunity 7) give "5,9" and "2,7", so
	        // index i of one belongs to index i of the other.
	        String lista_eventi1 = "";
	        String lista_id = "";
	        Cursor ce = getContentResolver().query(extraUri, null, where, null, null);
	        if (ce.moveToFirst()) {
	        	while(!ce.isAfterLast()){
	        		lista_eventi1 = lista_eventi1 + ce.getString(ce.getColumnIndex("event_id"));
	        		lista_id = lista_id + ce.getString(ce.getColumnIndex("value"));
	        		ce.moveToNext();
	        		if (!ce.isAfterLast()) {
			        	lista_eventi1 = lista_eventi1 + ","; 
			        	lista_id = lista_id + ","; 
	        		}
	        	}
	        }
	        ce.close();

		    // Keep the events whose calendar modify date is newer than the stored opportunity
		    where = "(name='B.M. Modify') and (event_id in (" + lista_eventi1 + "))";
		    // Collects quoted event ids such as "'5','9'" for the final IN clause.
		    String lista_eventi2 = ""; 
            ce = getContentResolver().query(extraUri, null, where, null, null);	        

	        String[] le1= lista_eventi1.split(",");
	        String[] li1= lista_id.split(",");
	        if (ce.moveToFirst()) {
	        	do {
	        		// pos is the index of this event in the link list, found by numeric
	        		// comparison. It stays 0 when nothing matches, and the last match wins for
	        		// duplicates.
	        		int pos = 0;
	        		String id1  = ce.getString(ce.getColumnIndex("event_id"));
	        		for (int i=0; i<le1.length; i++){
	        			if (Long.parseLong(le1[i]) == Long.parseLong(id1)) {pos=i;}
	        				
	        		}	        		
	        		if (li1[pos] == null){
	    			   if (lista_eventi2 != ""){ lista_eventi2 = lista_eventi2 + ",";}
	    			   lista_eventi2 = lista_eventi2 + "'" + ce.getString(ce.getColumnIndex("event_id")) + "'";
	        		}
	        		else {
	        			try {
	        				Cursor op = mDbHelper.fetchOpportunity(Long.parseLong(li1[pos]));
	        				op.moveToFirst();
	        				// An opportunity id with no stored row keeps the event in the list.
	        				if (op.isAfterLast()  ) {
	        	   			   if (lista_eventi2 != ""){ lista_eventi2 = lista_eventi2 + ",";}
	        	   			   lista_eventi2 = lista_eventi2 + "'" + ce.getString(ce.getColumnIndex("event_id")) + "'";
	        				}
	        				else {
	        					// If either date fails to parse, that side falls back to the
	        					// moment it was created. cl_data is created after op_data, so it
	        					// is never earlier.
	        					Date op_data= new Date();
	        					try {
		        					String op_modata = op.getString(op.getColumnIndex("mdata"));
		        					op_data = new Date(op_modata);
	        					} catch(Exception e) {   }
		        				Date cl_data= new Date();	        				
	        					try {
		        					String cl_modata = ce.getString(ce.getColumnIndex("value"));	   					
		        					cl_data = new Date(cl_modata);
	        					} catch(Exception e) {   }
		        				// Only a strictly newer calendar date keeps the event. Identical
		        				// date text on both sides parses to the same instant and hides it.
		        				if (cl_data.after(op_data)) {
		 	        	   			   if (lista_eventi2 != ""){ lista_eventi2 = lista_eventi2 + ",";}
		 	        	   			   lista_eventi2 = lista_eventi2 + "'" + ce.getString(ce.getColumnIndex("event_id")) + "'";	        	   			   
		 	        	   			   
		 	        			}
	        				}
	        				op.close();
	        				
	        			} catch(Exception e) {   
	        		 	   			   // A failed lookup, for example a non-numeric opportunity
	        		 	   			   // id, also keeps the event.
	        		 	   			   if (lista_eventi2 != ""){ lista_eventi2 = lista_eventi2 + ",";}
	        		 	   			   lista_eventi2 = lista_eventi2 + "'" + ce.getString(ce.getColumnIndex("event_id")) + "'";
	        			}
	        		}
	        	} while (ce.moveToNext());
	        }

        ce.close();
                
	        // The computed columns feed the row layout. extra1 copies description. inizio and fine
	        // format the millisecond times as local "HH:MM dd/mm/yyyy". datac is the duration in
	        // minutes: dtend − dtstart = 5400000 gives "min.90". _id is needed by the adapter, and
	        // dtend is needed by MySimpleCursorAdapter.
	        Cursor c =  this.managedQuery(eventsUri, new String[] {"_id", "description", "description as extra1", "title", "dtstart", "dtend", "eventLocation"
					,"strftime('%H:%M %d/%m/%Y',datetime(dtend/1000,'unixepoch', 'localtime')) as fine"
					,"strftime('%H:%M %d/%m/%Y',datetime(dtstart/1000,'unixepoch', 'localtime')) as inizio"
					,"('min.'||((dtend - dtstart)/1000/60)) as datac"}, "(_id in (" + lista_eventi2 + "))"  , null, "dtstart ASC");
	       
	        startManagingCursor(c);
	        // from and to pair by position: title→text9, eventLocation→text11, datac→text12,
	        // extra1→text13, inizio→inizio.
	        String[] from = new String[] { "title", "eventLocation", "datac", "extra1", "inizio" };
	        int[] to = new int[] { R.id.text9, R.id.text11, R.id.text12, R.id.text13,R.id.inizio };
	        MySimpleCursorAdapter opportunity =
	                new MySimpleCursorAdapter( this, R.layout.note_row_a, c, from, to);
	        lv.setAdapter(opportunity);
	    } catch(Exception ee) {    
    		Toast.makeText(this,ee.toString(),Toast.LENGTH_LONG).show();	    	
	    }
        }

    private void gest_op() {
    	// Launches OpportunityView for a result with request code 0.
    	Intent inte=new Intent(this,OpportunityView.class);
    	int requestCode=0;
		startActivityForResult(inte, requestCode);
	}

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent){
        	if (requestCode==CAL_INS_ID) {
        	}
        }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menumaina, menu1);
        return true;
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	int id=item.getItemId();
    	if (id==R.id.m_insert_op) {
        	Long IdEvento = 0L;
    		try {
        		String name = "";
            	String description = "";
            	String ditta = "";
        		Cursor note = mDbHelper.fetchOpportunity(mRowId);
        		startManagingCursor(note);
        		name=note.getString(note.getColumnIndexOrThrow("name"));
        		description=note.getString(note.getColumnIndexOrThrow("description"));
        		ditta=note.getString(note.getColumnIndexOrThrow("contact_company")); 
		        int[] CalIds = null;
		        String[] CalNames =null;
		        int refCal=0; 
			try {
		    	Uri calendars;
		        // The calendars id column is "calendar_id" on Froyo and "_id" on every other
		        // level.
		        String calids = "calendar_id";
		        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO ) {
		        	calendars=  Uri.parse("content://com.android.calendar/calendars");
		        	calids = "_id";
		        } else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
		        	calendars=  Uri.parse("content://com.android.calendar/calendars");
		        } else {
		        	calendars = Uri.parse("content://calendar/calendars");
		        	calids = "_id";
		        }   
		        Cursor cursor =  this.getContentResolver().query(calendars, new String[] {calids, "calendar_displayName"}, null, null, null);
	        	cursor.moveToFirst();
		        CalNames = new String[cursor.getCount()];
		        CalIds = new int[cursor.getCount()];
		        for (int i = 0; i<CalNames.length; i++) {
		        	CalIds[i] = cursor.getInt(0);
		        	CalNames[i] = cursor.getString(1);
		        	cursor.moveToNext();
		        }
            	// The default calendar index is 2 when there are more than two calendars,
            	// otherwise the last one. For example, 5 calendars give 2 and 2 calendars give 1.
            	// With no calendars it is -1, so CalIds[refCal] below throws, and the insert's
            	// catch reports it.
            	if (cursor.getCount()>2) {refCal=2;}
            	else {refCal = cursor.getCount() - 1;}
            	cursor.close();
		        try {
		        	Cursor c = mDbHelper.fetchConfiguration(CRM_lanvoria_db.KEY_CHIAVE_CALENDAR) ;
		        	if (!c.isAfterLast() && c != null) {
		        		// A stored configuration value, read from column 1, overrides the default
		        		// index. It is used as an array position, not as a calendar id.
		        		refCal = Integer.parseInt(c.getString(1));
		        	}
		        	c.close();
		        		
		        } catch(Exception ee) {    
		    		Toast.makeText(this,ee.toString(),Toast.LENGTH_LONG).show();	    	
		    	} 
			}
			catch(Exception ee) {    
		    		Toast.makeText(this,"2" + ee.toString(),Toast.LENGTH_LONG).show();	    	
		    }

			Uri eventsUri;
			Uri extraUri;
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO ) {
			eventsUri= Uri.parse("content://com.android.calendar/events");
			extraUri= Uri.parse("content://com.android.calendar/extendedproperties");
		} else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
			eventsUri= Uri.parse("content://com.android.calendar/events");
			extraUri= Uri.parse("content://com.android.calendar/extendedproperties");
		} else {
			eventsUri= Uri.parse("content://calendar/events");	
			extraUri= Uri.parse("content://calendar/extendedproperties");
		}     
		ContentResolver cr = getContentResolver();
		
		try { 
	    	ContentValues cv= new ContentValues();
			// The event starts now and lasts 3600000 ms, one hour, in the device's time zone. Its
			// title is "company - name".
			cv.put("calendar_id", CalIds[refCal]);
	    	cv.put("title", ditta + " - " + name);
	    	cv.put("description",  description);
	    	cv.put("eventLocation", " ");
	    	cv.put("eventStatus", 1);
	    	cv.put("transparency", 0);	        
	    	cv.put("dtstart", new Date().getTime());
	    	cv.put("dtend", new Date().getTime() + 3600000);
	    	cv.put("eventTimezone", Calendar.getInstance().getTimeZone().getID());
	    	cv.put("allDay", 0);
	    	cv.put("hasExtendedProperties", 1);
	    						
	    	cv.put("visibility", 1);
	    	cv.put("hasAlarm", 0);

	    	Uri newevent=cr.insert(eventsUri, cv);
	    	
	    	ContentValues cv1= new ContentValues();
	    	// This extended property ties the new event to the opportunity. When mRowId is null,
	    	// the stored value is the text "null".
	    	cv1.put("event_id", newevent.getLastPathSegment());						
	    	cv1.put("name", "Business Manager");				
	    	cv1.put("value", mRowId+"");
    		cr.insert(extraUri, cv1);	    		

    		// The new event id is the last path segment of the URI returned by insert.
    		IdEvento = Long.parseLong(newevent.getLastPathSegment());
		}
		catch(Exception ee) {    
    		Toast.makeText(this,ee.toString(),Toast.LENGTH_LONG).show();	    	
    	} 
		}
		catch(Exception ee) {    
    		Toast.makeText(this,ee.toString(),Toast.LENGTH_LONG).show();	    	
    	} 
    	// IdEvento stays 0 if the insert failed, and visualizza still runs with it.
    	visualizza(IdEvento);
    	}
    	else if (id==R.id.m_exit)
    	{finish();   }
	// Handled items are passed to the superclass as well, and its result is returned.
	return super.onMenuItemSelected(featureId,item);
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result=true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id=item.getItemId();
        if (id==R.id.m_open_op)  {
        	mDbHelper.openOpportunity(info.id,R.id.radio0);
    		fillData();
        	
        }
        else if (id==R.id.m_close_op)  {
        	mDbHelper.closeOpportunity(info.id,R.id.radio1);
    		fillData();

        }
        else if (id==R.id.m_delete_op)  {
        	 try {
 		        Uri eventsUri;
 		        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO ) {
 		        	eventsUri= Uri.parse("content://com.android.calendar/events");

 		        	
 		        } else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
 		        	eventsUri= Uri.parse("content://com.android.calendar/events");
 		        } else {
 		        	eventsUri= Uri.parse("content://calendar/events");	
 		        }   
 		    // The ACTION_DELETE intent for the event URI is sent to whichever app handles it. The
 		    // toast shows the URI that was used.
 		    Intent intent= new Intent(Intent.ACTION_DELETE, Uri.parse(eventsUri.toString()+ "/" +info.id));

 		    Toast.makeText(this,eventsUri.toString()+ "/" + info.id,Toast.LENGTH_LONG).show();

 		    startActivity(intent);
 	    } catch(Exception e) {            
 	        Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();    
 	    }
        	// This refresh runs right after startActivity, before the other app has acted on the
        	// event.
        	fillData();
        }
        else if (id==R.id.m_edit_op)  {
	        try {
		        Uri eventsUri;
		        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO ) {
		        	eventsUri= Uri.parse("content://com.android.calendar/events");
		        	
		        } else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
		        	eventsUri= Uri.parse("content://com.android.calendar/events");
		        } else {
		        	eventsUri= Uri.parse("content://calendar/events");	
		        }   
		    // Hands the event to an external editor through ACTION_EDIT. The list is refreshed
		    // immediately, so edits made there appear only on a later fillData.
		    Intent intent= new Intent(Intent.ACTION_EDIT, Uri.parse(eventsUri.toString()+ "/" +info.id));
		    Toast.makeText(this,eventsUri.toString()+ "/" + info.id,Toast.LENGTH_LONG).show();
			    startActivity(intent);
	    } catch(Exception e) {            
	        Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();    
	    }
		    
    		fillData();		
        }
        else {
            result=super.onContextItemSelected(item);
        }
       return result;
    }
    
    /**
     * Holds its own reference to the list cursor so that getView can read dtend for each row.
     */
    public class MySimpleCursorAdapter extends SimpleCursorAdapter {
    	private Cursor cursor = null;
    	
    	public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from,
    			int[] to) {
    		super(context, layout, c, from, to);
    		cursor = c;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View vista = super.getView(position, convertView, parent);
    		// Rows whose end time is already past get the closed background. The others are reset
    		// to the open one, since views are recycled.
    		vista.findViewById(R.id.linearLayout1).setBackgroundResource(R.xml.lista);
    		// An end time earlier than the current time marks the row as finished.
    		if (cursor.moveToPosition(position)){
   	            long dataFine = cursor.getLong(cursor.getColumnIndex("dtend"));
   	            if (dataFine < (new Date()).getTime()){
   	              	View sequenza = vista.findViewById(R.id.linearLayout1);
   	            	sequenza.setBackgroundResource(R.xml.listaclose);	      
   	            }
    		}
    		return vista;
    	}

    }

}
