/*
 * Lists the calendar events tied to one opportunity, shows their total length in minutes, and lets
 * the user open, edit or delete those events through the calendar provider. onCreateView takes the
 * opportunity id from saved state or arguments, opens the database helper, wires the list and
 * calls fillData. fillData picks a reference calendar account, collects event ids from extended
 * properties whose value is the opportunity id, then sums and lists every event that carries the
 * opportunity tag in its description or has one of those ids. Row clicks go to edita, and the
 * context-menu actions reload the list through fillData. MySimpleCursorAdapter gives rows of
 * events that have already ended a different background.
 */
package com.lanvoria.lib3.crm.opportunityTabs;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.OpportunityView;
import com.lanvoria.lib3.crm.R;

import java.util.Date;

public class OpportunityActivitiesFragment extends Fragment{
	private static final int INSERT_ID = 1;
    private static final int DELETE_ID = 2;
    private static final int ORD_GENRES_ID = 4;
    private static final int ORD_DURATION_ID = 5;
    private static final int ORD_RATING_ID = 6;
    private static final int ORD_ACTOR_ID = 7;
    private static final int EXIT_ID = 3;
	ListView lv;
	private CRM_lanvoria_db mDbHelper;
	private Long mRowId;
	TextView tv;
	int PICK_CONTACT_REQUEST = 11;
	int PICK_CAL_REQUEST = 12;
	int ACTIVITY_CREATE = 13;
	int ACTIVITY_EDIT = 14;
	int ACTIVITY_SHOW = 15;
	int CAL_EDIT_ID = 16;
	int CAL_INS_ID = 17;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity, container, false);
		mRowId = (savedInstanceState == null) ? null :
			(Long) savedInstanceState.getSerializable("_id");
		// Bundle.getLong returns 0 for a missing key, so the zero check below turns an absent
		// argument into null.
		if (mRowId == null) {
			Bundle extras = getArguments();
			mRowId = extras != null ? Long.valueOf(extras.getLong("_id"))
					: null;
		}
		// A null id is concatenated as the text "null" in fillData's selections, e.g.
		// value='null'.
		if (mRowId != null && mRowId == 0)
			mRowId = null;
		tv = (TextView)  view.findViewById(R.id.vore_activity);
		lv= (ListView) view.findViewById(R.id.lista);
		// One helper for the fragment's life, however often its view is made; closed in onDestroy.
		if (mDbHelper == null) {
		mDbHelper = new CRM_lanvoria_db(getActivity());
        mDbHelper.open();
		}
		registerForContextMenu(lv);
		// The id given here is the row's _id column, which is the calendar event id, because the
		// list's cursor selects _id.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View v, int position,
		          long id) {
		    	  edita(id);
		    	  }
		    });
		  fillData();
		  return view;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	@Override
	public void onDestroy() {
		// A fragment restored but never shown has no helper.
		if (mDbHelper != null)
			mDbHelper.close();
		super.onDestroy();
	}
	/**
	 * Reads the event's start and end and starts the calendar editor on that event's URI, passing
	 * them as the beginTime and endTime extras.
	 */
	private void edita(Long id){
		Uri calendars=CalendarContract.Events.CONTENT_URI;
		Uri newuri=ContentUris.withAppendedId(calendars, id);
					Cursor cursor=getActivity().getContentResolver().query(newuri, new String[] {"dtstart", "dtend", "_sync_id"}, null, null, null);
			        cursor.moveToFirst();
			        Intent intent=new Intent(Intent.ACTION_EDIT);
			        intent.setData(newuri);
			        intent.putExtra("beginTime", cursor.getLong(cursor
			                .getColumnIndex("dtstart")));
			        intent.putExtra("endTime", cursor.getLong(cursor
			                .getColumnIndex("dtend")));
			        cursor.close();
			        // The editor starts in a new task and, because of NO_HISTORY, is not kept on
			        // the back stack once left.
			        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
			        		| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		            startActivity(intent);
	}
	/**
	 * Build.VERSION.SDK is a string, so it is parsed before comparing. FROYO and later versions
	 * both get the com.android.calendar authority, and earlier versions get the old calendar
	 * authority. Start and end extras are added only when the event row is found. Any exception is
	 * shown as a toast.
	 */
	private void visualizza(Long id1){
		try {
		      Uri calendars = null;
		      if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO)
		        calendars = Uri.parse("content://com.android.calendar/events");
		      else if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO)
		        calendars = Uri.parse("content://com.android.calendar/events");
		      else
		        calendars = Uri.parse("content://calendar/events");
		      Uri newuri=ContentUris.withAppendedId(calendars, id1);
		      Intent intent = new Intent(Intent.ACTION_VIEW, newuri);
		      Cursor cursor=getActivity().getContentResolver().query(newuri, new String[] {"dtstart", "dtend"}, null, null, null);
		      if (cursor.getCount()>0){
	            cursor.moveToFirst();
	            intent.putExtra("beginTime", cursor.getLong(cursor
	                .getColumnIndex("dtstart")));
	            intent.putExtra("endTime", cursor.getLong(cursor
	                .getColumnIndex("dtend")));}
		      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
			      		| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		      getActivity().startActivity(intent);
			fillData();
		} catch (Exception ee){Toast.makeText(getActivity(), ee.toString(), Toast.LENGTH_LONG).show();}
	}
	/**
	 * Calendars are copied into parallel arrays, so index i in each array refers to the same
	 * calendar.
	 */
	private void fillData(){
	String[] CalNames=new String[0];
	int[] CalIds=new int[0];
	String[] CalAccount=new String[0];
	String[]  CalType=new String[0];
	Cursor cur=null;
	String RefCal_acname="";
	String RefCal_actype="";
	try {
		Uri calendars=CalendarContract.Calendars.CONTENT_URI;
				cur=getActivity().getContentResolver().query(calendars, new String[] {"_id", "calendar_displayName","account_name","account_type"}, null, null, null);
				cur.moveToFirst();
				CalNames = new String[cur.getCount()];
			    CalIds = new int[cur.getCount()];
			    CalAccount = new String[cur.getCount()];
			    CalType = new String[cur.getCount()];
			    for (int i=0;i<CalNames.length;i++){
			    	CalIds[i] = cur.getInt(0);
			    	CalNames[i] = cur.getString(1);
			    	CalAccount[i] = cur.getString(2);
			    	CalType[i] = cur.getString(3);
			    	cur.moveToNext();
			    	}
				// The default is position 2 when there are more than two calendars, else the last
				// one. A stored "calendar" configuration value overrides it.
				int refCal;
				if (cur.getCount()>2)
					refCal=2;
				else
					refCal=cur.getCount()-1;
			    cur.close();
			    Cursor c=null;
			    try {
				      // A stored value is read from column 1 as a position in the arrays. A value
				      // outside them throws on the array reads below and lands in the outer catch.
				      c = mDbHelper.fetchConfiguration(CRM_lanvoria_db.KEY_CHIAVE_CALENDAR);
				      if (c.isAfterLast() || c == null) {
				    	  }
				      else {
				    	refCal=Integer.parseInt(c.getString(1));
				      }
				    } finally {
				      c.close();
				    }
				RefCal_acname=CalAccount[refCal];
			    RefCal_actype=CalType[refCal];
	} catch (Exception ee){}
	Uri eventsUri = CalendarContract.Events.CONTENT_URI;
	// The provider takes the account name and type as query parameters when CALLER_IS_SYNCADAPTER
	// is true, which gives access to the extended properties of that account.
	Uri.Builder extraUrib =
		      CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
		      .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
		      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, RefCal_acname)
              .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, RefCal_actype);
		    Uri extraUri = extraUrib.build();
		   String  lista_eventi   ="";
		try {
			// Matches properties whose name ends in "Business Manager" and whose value is the
			// opportunity id, e.g. value='42' for id 42.
			String where = "name LIKE '%Business Manager' and value='"+mRowId+"' ";
			    Cursor ce =  getActivity().getContentResolver().query(extraUri,null,where, null, null);
			    	   	if (ce.moveToFirst()) {
				   	        while (!ce.isAfterLast()) {
				   	        	// Builds a quoted, comma-separated id list: events 7 and 9 give
				   	        	// "'7','9'". With no match it stays empty and the clause below
				   	        	// becomes "_id in ()".
				   	        	lista_eventi=lista_eventi+ "'"+ce.getString(ce.getColumnIndex("event_id"))+"'";
				   	            ce.moveToNext();
				   	        if (!ce.isAfterLast())
					        	lista_eventi=lista_eventi+",";
				   	        }
			    	   	}		ce.close();		
			    	   
			
		
		      // The aggregate returns a single row. dtend and dtstart are epoch milliseconds, so
		      // 5400000 ms becomes 5400000/1000/60 = 90 minutes. Events match on the "<OP=*id*>"
		      // tag in their description or on the id list.
		      Cursor c1 = getActivity().getContentResolver()
		          .query(eventsUri, new String[] { "sum (dtend - dtstart) as totale" },
		          "description like '%<OP=*"+mRowId+"*>%' or (_id in ("+lista_eventi+"))", null, null);
		      if (c1.getCount()>0){
					c1.moveToFirst();
				tv.setText(String.valueOf(c1.getLong(0)/1000/60));} 
			      c1.close();
		      
		      // The description is selected twice, once as extra1 for display. fine and inizio
		      // format the end and start times as local "HH:MM dd/mm/yyyy" after dividing
		      // milliseconds by 1000. datac is a label such as "min.90". Rows are ordered by
		      // start.
		      Cursor c = 
			          getActivity().getContentResolver().query(eventsUri,
			          new String[] { "_id","description","description as extra1", "title", "dtstart", "dtend", "eventLocation","strftime('%H:%M %d/%m/%Y',datetime(dtend/1000,'unixepoch', 'localtime')) as fine","strftime('%H:%M %d/%m/%Y',datetime(dtstart/1000,'unixepoch', 'localtime')) as inizio","('min.'||((dtend - dtstart)/1000/60)) as datac"},
			          "description like '%<OP=*"+mRowId+"*>%' or (_id in ("+lista_eventi+"))", null, "dtstart ASC");
			    	
			    	// Create an array to specify the fields we want to display in the list 
			                int[] to = new int[] { R.id.text9,   R.id.text11,  R.id.text12,  R.id.text13,   R.id.inizio};
			        // Each from column fills the view at the same index in to, giving five pairs.
			        String[]from = new String[] {"title", "eventLocation","datac","extra1","inizio"};
			    	
			    	// Now create a simple cursor adapter and set it to display
			    	MySimpleCursorAdapter opportunity= new MySimpleCursorAdapter(getActivity(), R.layout.note_row_a, c, from, to);
			    	// The list's previous cursor is closed as the new one replaces it.
			    	if (lv.getAdapter() != null)
			    		((SimpleCursorAdapter) lv.getAdapter()).getCursor().close();
			    	lv.setAdapter(opportunity);
	    	} catch(Exception ee){Toast.makeText(getActivity(), ee.toString(), Toast.LENGTH_LONG).show();}
	
	    	}
	/**
	 * Keeps the cursor it was built with, so getView can read the dtend column, which is not bound
	 * to any view.
	 */
	public class MySimpleCursorAdapter extends SimpleCursorAdapter{	    
		private Cursor cursor = null;
		
		public MySimpleCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			cursor = c;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vista=super.getView(position, convertView, parent);
			// Repositions the shared cursor. dtend is in epoch milliseconds, the same unit as
			// Date.getTime(). A recycled view is reset to the open background first.
			vista.findViewById(R.id.linearLayout1).setBackgroundResource(R.xml.lista);
			// Example: an event whose dtend is an hour before now gets the listaclose background,
			// and a future one keeps lista.
			if (cursor.moveToPosition(position)) {
				if (cursor.getLong(cursor.getColumnIndex("dtend"))<new Date().getTime()){
					View sequenza = vista.findViewById(R.id.linearLayout1);
					sequenza.setBackgroundResource(R.xml.listaclose);}				

			}
			return vista;
			}
		}

	    /**
	     * Starts OpportunityView for a result with request code 0. The local variable hides the
	     * field with the same name.
	     */
	    private void gest_op() {
	    		int ACTIVITY_CREATE = 0;
	    		Intent inte= new Intent(getActivity(), OpportunityView.class);
	    		startActivityForResult(inte, ACTIVITY_CREATE);
	} 
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        if (requestCode != CAL_INS_ID) {
	        }}
		
		
		@Override
	    public void onCreateContextMenu(ContextMenu menu1, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu1, v, menuInfo);
	        MenuInflater inflater = getActivity().getMenuInflater();
	        inflater.inflate(R.menu.menumainac, menu1);
	        super.onCreateContextMenu(menu1, v, menuInfo);
	    }
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        int id1 = item.getItemId();
	        // Open and close act on this tab's opportunity, with status 0 and 1; info.id is an event.
	        if (id1 == R.id.m_open_op) {
	            mDbHelper.openOpportunity(mRowId, 0);
	            fillData();
	        } else if (id1 == R.id.m_close_op) {
	            mDbHelper.closeOpportunity(mRowId, 1);
	            fillData();
	        } else if (id1 == R.id.m_delete_ac) {
	        try {
	      	  Uri calendars=CalendarContract.Events.CONTENT_URI;
	      	// The event URI is the events URI plus "/" and the id, e.g. ".../events/7". The same
	      	// text is shown in the toast after the delete.
	      	String uri=calendars.toString()+"/"+info.id;
	      	Uri eventsUri=Uri.parse(uri);
	      	getActivity().getContentResolver().delete(eventsUri,null,null);
				Toast.makeText(getActivity(), calendars.toString()+"/"+info.id, Toast.LENGTH_LONG).show();
				} catch(Exception ee){Toast.makeText(getActivity(), ee.toString(), Toast.LENGTH_LONG).show();}
            // The list is reloaded whether or not the delete succeeded.
            fillData();
	        } else if (id1 == R.id.m_edit_op) {
				try {
					Uri calendars=CalendarContract.Events.CONTENT_URI;
			      	String uri=calendars.toString()+"/"+info.id;
			      	    // Unlike edita, this starts the editor with no beginTime or endTime
			      	    // extras.
			      	    Intent intent = new Intent(Intent.ACTION_EDIT,
			      	        Uri.parse(uri));
			      	    startActivity(intent);
				} catch (Exception ee){Toast.makeText(getActivity(), ee.toString(), Toast.LENGTH_LONG).show();}
	            fillData();
	        }
	        return super.onContextItemSelected(item);}
}
