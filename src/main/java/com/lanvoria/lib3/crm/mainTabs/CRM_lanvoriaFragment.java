/*
 * Shows the stored opportunities as a list grouped under header rows by status and contact
 * company, and lets the user open, close, delete or edit each one or give it another contact.
 * onCreateView opens the database helper and calls fillData, which reads three cursors and hands
 * them to SectionAdapter. The adapter copies the section cursors into arrays and maps between list
 * positions, header rows and cursor rows. Row clicks and context-menu actions start other
 * activities or change the database, and onActivityResult and the menu handlers rebuild the list
 * through fillData afterward.
 */
package com.lanvoria.lib3.crm.mainTabs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.BusinessManagerTrial;
import com.lanvoria.lib3.crm.CRM_opportunityTab;
import com.lanvoria.lib3.crm.OpportunityEdit;
import com.lanvoria.lib3.crm.OpportunityView;
import com.lanvoria.lib3.crm.R;
import com.lanvoria.lib3.crm.util.AggCalendar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CRM_lanvoriaFragment extends Fragment
{
	/**
	 * Request codes for startActivityForResult; onActivityResult gives its own case only to the
	 * two contact-picker codes, and every other code rebuilds the list.
	 */
	public static final int ACTIVITY_CREATE = 13;
    public static final int ACTIVITY_EDIT = 14;
    public static final int ACTIVITY_SHOW = 15;
    public static final int ACTIVITY_BUY = 17;
    
    public static final int PICK_CONTACT_REQUEST 	= 11;
    public static final int PICK_CAL_REQUEST = 12;
    public static final int PICK_CONTACT_CHANGE 	= 16;

    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int EXIT_ID = Menu.FIRST + 2;
    private static final int ORD_GENRES_ID = Menu.FIRST + 3;
    private static final int ORD_DURATION_ID = Menu.FIRST + 4;
    private static final int ORD_RATING_ID = Menu.FIRST + 5;
    private static final int ORD_ACTOR_ID = Menu.FIRST + 6;
    
    ListView lv;
    AggCalendar Agg;
    private CRM_lanvoria_db mDbHelper;

    /**
     * Set when the contact picker is started and read when its result arrives. Being static, it is
     * shared by all instances of this fragment and outlives the instance that started the picker
     * while the process lives.
     */
    private static long IdOpportunity;
    
    private String Licenza=null;
    private Boolean Csv=null;
    private Boolean Lic=null;
    private Boolean Cloud=null;
    private Tracker t;
   
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        // The application object must be a BusinessManagerTrial or the cast throws; t must be set
        // before fillData, which sends an event on it.
        t = ((BusinessManagerTrial) getActivity().getApplication()).getTracker();
    	t.enableAdvertisingIdCollection(true);
		
	    
	    t.setScreenName("Opportunity Fragment");
	    t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("load").setLabel("List opportunity").build());
		
	    // getArguments() must not be null, so the fragment has to be created with an argument
	    // bundle; a missing boolean key reads as false and a missing string as null.
	    Csv=getArguments().getBoolean("Csv");
		Lic=getArguments().getBoolean("Lic");
		Cloud=getArguments().getBoolean("Cloud");
		Licenza=getArguments().getString("Licenza");
		
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
        // Inflate the layout for this fragment
   
    	
        View view=inflater.inflate(R.layout.main, container, false);
        
    	lv = (ListView) view.findViewById(R.id.lista);
        Agg = new AggCalendar();
        // Long presses on a list row open the menu inflated in onCreateContextMenu, whose choices
        // are handled in onContextItemSelected.
        registerForContextMenu(lv);
    	

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener ()
	    {
			// Actions when click on row
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	        {
	        	 // id comes from SectionAdapter.getItemId, the cursor row id of a data row; header
	        	 // rows are disabled in the adapter, so they never reach this listener.
	        	 visualizza(id);
	        }  
        });

    	// Opened before fillData, which reads from it, once however often the view is made;
    	// closed in onDestroy.
    	if (mDbHelper == null) {
    	mDbHelper = new CRM_lanvoria_db(getActivity());
    	mDbHelper.open();
    	}
        
    	fillData();

    	// With no adapter, because fillData failed, the list is empty too.
    	if (lv.getAdapter() == null || lv.getAdapter().isEmpty())
    		Toast.makeText(getActivity(), R.string.empty_list, Toast.LENGTH_LONG).show();
        return view;
	}
    
    private void setContentView(int main) {
	}


     // Edit mask
    private void edita(Long id)
    {
	    // The result returns under ACTIVITY_EDIT, which onActivityResult handles in its default
	    // case by refreshing the list.
	    Intent i = new Intent(getActivity(), OpportunityEdit.class);
	    i.putExtra("_id", id);
	    startActivityForResult(i, ACTIVITY_EDIT);
    }
    
    
    /// show mask
    private void visualizza(Long id)
    {
	    // Started without a result, so the list is not refreshed when this screen returns.
	    Intent i = new Intent(getActivity(), CRM_opportunityTab.class);
	    i.putExtra("_id", id);
	    startActivity(i);
    }
    

    	
    public void fillData()
    {
        try
        {
	        // c supplies the data rows and stays open as the adapter's cursor; caption and stato
	        // are read only inside the adapter constructor.
	        Cursor c		 = mDbHelper.fetchAllOpportunity();
	        Cursor caption	 = mDbHelper.fetchAllOpportunityCompany();
		    Cursor stato	 = mDbHelper.fetchAllOpportunityStato();
	        		    
		    // SimpleCursorAdapter binds each column in from to the view id at the same index in
		    // to.
		    String[] from = new String[] { "name", "potentiality", "progress_potentiality", "contact_photo", "contact_name"};
	        int[] to = new int[] { R.id.text1, R.id.potentiality,R.id.ppotentiality,R.id.imageView1,R.id.rcontactcomposito};
	        
	        SectionAdapter opportunity = new SectionAdapter(getActivity(), R.layout.note_row,R.layout.note_row_c, c,caption, stato, from, to);
	        // The sections are built, and the list's previous cursor is replaced.
	        caption.close();
	        stato.close();
	        if (lv.getAdapter() != null)
	        	((SectionAdapter) lv.getAdapter()).getCursor().close();
		    lv.setAdapter(opportunity);
		    // lv.getCount() includes header rows, so 3 opportunities in 2 sections report 5.
		    t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("load").setLabel(String.format("Refresh data: %1d", lv.getCount())).build());
        }
	catch (Exception ee)
	{
			// An exception thrown before setAdapter leaves the previous adapter in place, with
			// only a toast shown.
			Toast.makeText(getActivity(), ee.toString(), Toast.LENGTH_LONG).show();
	}
    }
    
    
    private void gest_op()
    {
    	 // This local shadows the class constant, so the result arrives with request code 0 and
    	 // onActivityResult refreshes the list through its default case.
    	 int ACTIVITY_CREATE = 0;
    	 Intent inte = new Intent(getActivity(), OpportunityView.class);
    	 startActivityForResult(inte, ACTIVITY_CREATE);
    }
    
    
    @Override
    public void onDestroy() 
    {
        // Closes the helper that onCreateView opened for fillData and the menu actions.
        mDbHelper.close();
        super.onDestroy();
    }
    

    @Override
    public void onActivityResult(int requestCode, 
                                 int resultCode, Intent data) 
    {
        // resultCode is never checked, so a cancelled child activity still leads to a refresh in
        // the default case.
        switch (requestCode)
        {
        case PICK_CONTACT_REQUEST:
        	
            // When the picker returns no intent, nothing is done.
            if (data != null)
            {
	        	// Using contacts package
	            Uri contactData = data.getData();
	
	            Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);

	            if (c.moveToFirst() && !c.isAfterLast()) 
	            {
	            	// Only the contact id is passed on; OpportunityEdit's result comes back under
	            	// ACTIVITY_CREATE and refreshes the list through the default case.
	            	String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

            	    Intent i = new Intent(getActivity(), OpportunityEdit.class);
            	    i.putExtra("contact", contactId);
            	    startActivityForResult(i, ACTIVITY_CREATE);
  
	      
	    		}
	            c.close();
            }
	   	 	
            break;
        
		case PICK_CONTACT_CHANGE:
        {
        	
        	
            if (data != null)
            {
        	// Using contacts package
            Uri contactData = data.getData();
            String contactId="";
            
            Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);

            if (c.moveToFirst() && !c.isAfterLast()) 
            {
                contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            
                // Both stay empty strings when the lookups below find no matching row.
                String contactname="";
                String contactazienda="";
	    	
                // Contact name
                ContentResolver cr 	= getActivity().getContentResolver();
                Uri uri 			= ContactsContract.Contacts.CONTENT_URI;
                String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };
                String selection 	= ContactsContract.Contacts._ID + " = ?";
                String[] selectionArgs = new String[] { contactId };
                String sortOrder 	= ContactsContract.Contacts.DISPLAY_NAME + " ASC";

                Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

                // Only the first matching row is read for the display name.
                if (cursor.moveToNext()) 
                { 
  				  contactname=cursor.getString(0);  
  			   }
                cursor.close();

                // Company
                uri 			= ContactsContract.Data.CONTENT_URI;
                projection 		= new String[] { ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.TITLE, ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.Data.CONTACT_ID };
                // Restricts the rows to this contact's organization data; the company of the first
                // row returned is taken.
                selection 		= ContactsContract.Data.CONTACT_ID  + " = ? and " + "mimetype = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
                selectionArgs 	= new String[] { contactId };
                sortOrder 		= ContactsContract.Data.MIMETYPE + " ASC";

                cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

                if (cursor.moveToNext()) 
                { 
  				  contactazienda=cursor.getString(0);  
                 }
                cursor.close();
    		
                // now update
                
                mDbHelper.contactOpportunity( IdOpportunity, contactId, contactname, contactazienda);

                // Runs after the contact has been stored on the opportunity, and the list is
                // rebuilt afterward.
                AggCalendar.AggCal(mDbHelper,getActivity().getContentResolver(),IdOpportunity);
    	          fillData();
    	        	    		  
    	        trackSend("UX", "Click", "New contact assigned");
    	          
            }
            // The picker cursor is closed whether or not it had a row.
            c.close();
        }
    	break;
        }
        default:
    		fillData();
    		break;
        }
        

    }
    
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The menu ids handled in onContextItemSelected come from this resource.
        inflater.inflate(R.menu.menucmain, menu);
    }
    
    private void trackSend(String category, String act, String lab) {
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(act).setLabel(lab).build());
	}
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
   
        // info.id is what SectionAdapter.getItemId returned for the pressed row, the opportunity's
        // row id.
        AdapterView.AdapterContextMenuInfo info 	= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    
		switch(item.getItemId()) {
        case R.id.m_open_op:
		 	
     	    // SectionAdapter labels status 1 as closed and any other value as open. Rebuilding the
     	    // list afterward refreshes section membership and counts.
     	    mDbHelper.openOpportunity(info.id,0);
     	    AggCalendar.AggCal(mDbHelper,getActivity().getContentResolver(),info.id);
	          fillData();	        	    	
		   
		   trackSend("UX", "Click", "Open opportunity");
		   
         break;
        case R.id.m_close_op:
 		 	
     	    mDbHelper.closeOpportunity(info.id,1);
     	    
     	    AggCalendar.AggCal(mDbHelper,getActivity().getContentResolver(),info.id);
	          fillData();	        	    	
		   
		    trackSend("UX", "Click", "Close opportunity");

           break;
        case R.id.m_contact_op:
        	
        	// Kept in the static field because onActivityResult receives only the picker's intent,
        	// which carries the contact rather than the opportunity.
        	IdOpportunity=info.id;
        	
            // Contact
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setData(ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra("OpId", IdOpportunity);
            startActivityForResult(intent, PICK_CONTACT_CHANGE);
            
            trackSend("UX", "Click", "Change contact request");
            break;
        case R.id.m_delete_op:
		 	Cursor c = mDbHelper.fetchOpportunity(info.id);
		 	
		 	// The linked calendar entry is deleted only when calendar_ref holds a non-empty URI.
		 	if (!c.isAfterLast())
			{
		 		String calendar_ref=c.getString(c.getColumnIndex("calendar_ref"));
	    		     		    
	    		if (calendar_ref!=null && !calendar_ref.equals(""))
	    	     {
		    
	    	      try
	    	      {
		    	      ContentResolver cr = getActivity().getContentResolver();
		    	      
		    	      // Exceptions from the calendar delete are dropped, so the opportunity row is
		    	      // still deleted.
		    	      cr.delete(Uri.parse(calendar_ref), null, null);
	    	      }
	    	      catch (Exception e) {}
		    	      
		    	     
	    	     }
			}
		 	c.close();
		 	 mDbHelper.deleteOpportunity(info.id);
		     fillData();
		   
		    trackSend("UX", "Click", "Delete opportunity");

            break;
        case R.id.m_edit_op:
        {
        	trackSend("UX", "Click", "Edit opportunity");
            edita(info.id);
            // Edit is the only action that returns true itself; the other cases break and return
            // the result of the superclass method.
            return true;
        }
		}
		
		return super.onContextItemSelected(item);

  }
    
    
		 /**
		  * Inserts one header row before each group of cursor rows that share a status and contact
		  * company. The constructor requires c to keep each group's rows contiguous, and the
		  * section keys in sezioni to be in ascending string order for the binary search.
		  */
		 public class SectionAdapter extends SimpleCursorAdapter implements SectionIndexer
		 {
			    /**
			     * At each index the four arrays describe the same section entry: a status alone
			     * where the status changes, otherwise "status company".
			     */
			    String sezioni[];    /* array con le sezioni */
			    String label_sezioni[];    /* array con le label sezioni */
			    String stato_sezioni[];    /* array con stato sezioni */
			    String counter_sezioni[];    /* array contatore esezioni */
			  	
			  	private static final int TYPE_HEADER = 1; 
			    private static final int TYPE_NORMAL = 0; 
			    private static final int TYPE_COUNT = 2;
			    
			    /**
			     * Keyed by index into sezioni. It first holds a section's first cursor row, then
			     * that section's header position in the list.
			     */
			    private Map<Integer,Integer> sectionToPosition; 
			    
			    /**
			     * Counts the used sections with a smaller key, which is the number of headers
			     * before this section's header.
			     */
			    private Map<Integer,Integer> sectionToOffset;  
			    /**
			     * Used section indexes in ascending order, one header row for each.
			     */
			    private int [] usedSectionNumbers; 
			    private Cursor 	cursor;
			    private int 	layoutC;
			    
			    /**
			     * Costruttore.
			     * @param context
			     * @param layout definition item standard
			     * @param layoutc layout delle intestazioni di sezione
			     * @param c cursore dati
			     * @param caption cursore con le sezioni per stato e azienda
			     * @param stato cursore con gli stati
			     * @param from array con il nome dei campi da mostrare negli item
			     * @param to array con gli id delle views che verranno usate per mostrare i dati definiti in 'from'
			     */
			    public SectionAdapter(Context context, int layout, int layoutc, Cursor c, Cursor caption, Cursor stato, String[] from, int[] to )
			    {
			        super(context, layout, c, from, to); 
			      	this.cursor	= c;
			        this.layoutC = layoutc;
			    	// Each array gets one slot per caption row plus one per stato row. The loop
			    	// fills a status-only slot at each status change without advancing caption, so
			    	// the slots match only when stato has one row per distinct status in caption.
			    	caption.moveToFirst();
			    	sezioni 		= new String[caption.getCount()+stato.getCount()];
			        label_sezioni 	= new String[caption.getCount()+stato.getCount()];
			        counter_sezioni = new String[caption.getCount()+stato.getCount()];
			        stato_sezioni 	= new String[caption.getCount()+stato.getCount()];
			    	   
			        int ultimo_stato=-999;
			        
			        for(int i=0;i<sezioni.length;i++)
			        {
			    		// For caption rows (0,A), (0,B), (1,A) and two stato rows, the 5 slots
			    		// become "0", "0 A", "0 B", "1", "1 A", with labels "0", "A", "B", "1",
			    		// "A".
			    		if (ultimo_stato!=caption.getInt(caption.getColumnIndex("status")))
			    		{
			    			ultimo_stato=caption.getInt(caption.getColumnIndex("status")); 
			    			sezioni[i] 			= caption.getString(caption.getColumnIndex("status")).trim(); 
			    			// A status-only slot also takes the count_opportunities of the caption
			    			// row it sits on.
			    			counter_sezioni[i]  = caption.getString(caption.getColumnIndex("count_opportunities")).trim(); 
			        
			    			// Status 1 is shown with st_close, and every other status with
			    			// st_open.
			    			if(ultimo_stato!=1)
			    				stato_sezioni[i]	=	getResources().getString(R.string.st_open);
			    			else
			    				stato_sezioni[i]	=	getResources().getString(R.string.st_close);
			    			
			    			label_sezioni[i]  = caption.getString(caption.getColumnIndex("status")).trim(); 
			    		}
			    		else
			    		{
			    			sezioni[i] 			= caption.getString(caption.getColumnIndex("status")).trim()+" "+caption.getString(caption.getColumnIndex("contact_company")).trim() ; 
			    			counter_sezioni[i]  = caption.getString(caption.getColumnIndex("count_opportunities")).trim(); 
			        
			    			if(ultimo_stato!=1)
			    				stato_sezioni[i]	=	getResources().getString(R.string.st_open);
			    			else
			    				stato_sezioni[i]	=	getResources().getString(R.string.st_close);

			    			label_sezioni[i]  = caption.getString(caption.getColumnIndex("contact_company")).trim() ; 
			    			caption.moveToNext();
			    		}
			    	}

			        sectionToPosition = new TreeMap<Integer, Integer>( );           
			        sectionToOffset = new HashMap<Integer, Integer>( ); 

			    	// Walking c backward means the last put for a section is its smallest row
			    	// index, the group's first row.
			    	c.moveToLast();

			    	int CampiTotali=super.getCount();
			    	int sezione=0;
			    	// The loop runs until the cursor passes its first row; i tracks the row index
			    	// alongside it.
			    	for (int i = CampiTotali-1; !c.isBeforeFirst(); i--)
					{	sezione=Arrays.binarySearch(sezioni, c.getString(c.getColumnIndex("status")).trim()+" "+c.getString(c.getColumnIndex("contact_company")).trim() );
						sectionToPosition.put( sezione, i );
						c.moveToPrevious();
					}
			    	
					int Elementi= sectionToPosition.keySet( ).size( ); 
					usedSectionNumbers =new int[Elementi];

					int next_item_i = 0;// numero dell'item (nella lista) che è una sezione
					for (Integer key : sectionToPosition.keySet( ) ) 
					{
					// TreeMap iterates its keys in ascending order, so each offset is the
					// section's rank among the used sections.
					sectionToOffset.put( key, next_item_i);
					usedSectionNumbers[next_item_i]=key;
					next_item_i++;
					}

					for (Integer key : sectionToPosition.keySet( ) )
					{	
						// Rows 0–1 in section 1 ("0 A") and row 2 in section 2 ("0 B") give first
						// rows {1:0, 2:2} and offsets {1:0, 2:1}, so the headers sit at positions
						// 0 and 3 and the data rows at 1, 2 and 4.
						int tempCalc=sectionToPosition.get(key) + sectionToOffset.get(key);
						sectionToPosition.put(key,tempCalc); // Sommo alla posizione dell'item l'offset della sezione
					}

						}
			    
			    
			    public int getCount() {
			    	// With no rows there are no headers either, so the list is empty.
			    	if(super.getCount() != 0)
			    		return super.getCount() + usedSectionNumbers.length;  
			    	else
			    		return 0;
			    	}   

			   
			    @Override
			    public Object getItem(int position) {

			    	if (getItemViewType(position) == TYPE_NORMAL) {

			    		// Subtracting the headers up to and including this section's maps a list
			    		// position to its cursor row: position 4 in the example gives 4-1-1 = 2.
			    		return super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
			    	}
			    		return null;                
			    	
			    }

			   @Override
			    public long getItemId(int position) {
			    	if(getItemViewType(position) == TYPE_NORMAL){          
			    		return super.getItemId(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
			    	}
			    	// Header rows report id 0.
			    	return 0;
			    }

			    public int getPositionForSection(int section) {
			    	int position;
			        // For a section with no rows, the result is the header of the next used
			        // section above it, or getCount() when none follows.
			        if (!sectionToOffset.containsKey(section)) {
			        	int i = 0;
			        	int maxSection = usedSectionNumbers.length;
			        	for (i=0; i < maxSection; i++) {
			        		if(section <= usedSectionNumbers[i] )
			        			break;
			        	}
			        	if(i == maxSection)
			        		position = getCount();
			        	else
			            position = sectionToPosition.get(usedSectionNumbers[i]);
					}
			        else position = sectionToPosition.get(section);
			        return position;
			    }

			    public int getSectionForPosition(int position) {
			    	int maxSection = usedSectionNumbers.length;
			    	int i = 0;
			    	// Stops at the first header lying after position and returns the section
			    	// before it. In the example, position 2 gives section 1 and position 3 gives
			    	// section 2.
			    	for(i = 0; i <maxSection ; i++)
					{	
			    		int actualPosition = sectionToPosition.get(usedSectionNumbers[i]);
			    		if(position < actualPosition)
			    			break;
			    	}
			    	// Positions before the first header fall back to the first used section.
			    	if(i<1){
			    		i=1;
			    	}
			    	return usedSectionNumbers[i-1];
			    }

			    @Override
			    public Object[] getSections() { 
			        return label_sezioni;
			    }
			    
			    public Object[] getSectionStato() { 
			        return stato_sezioni;
			    }
				    
			    public Object[] getSectionCounter() { 
			        return counter_sezioni;
			    }

			    public int getItemViewType(int position) {
			        // A position is a header exactly when it equals the header position of its own
			        // section.
			        if (position == getPositionForSection(getSectionForPosition(position)))                      
			            return TYPE_HEADER;                                     
			        return TYPE_NORMAL;
			    }

			    @Override
			    public int getViewTypeCount() {
			        // With two view types, ListView passes getView only recycled views of the same
			        // type, so a header never reuses a data-row view.
			        return TYPE_COUNT;
			    }
			 

			    public View getView(int position, View convertView, ViewGroup parent) {

			    	int CurrentViewType = getItemViewType(position); 
			    	View v;
			        if (CurrentViewType  == TYPE_HEADER) {                        

			            if (convertView == null) {
			                convertView = getActivity().getLayoutInflater().inflate(layoutC, parent, false);
			            
			            }
			            
			            ((TextView) convertView.findViewById(R.id.rcontactcompany)).setText((String)getSections()[getSectionForPosition(position)]);
				        ((TextView) convertView.findViewById(R.id.rstato)).setText((String)getSectionStato()[getSectionForPosition(position)]);
				        ((TextView) convertView.findViewById(R.id.rcounter)).setText((String)getSectionCounter()[getSectionForPosition(position)]);
			            
				        v=convertView;
			        }
			    	else
			    	{
			        // The offset counts this section's header and all earlier headers, e.g.
			        // position 2 in section 1 gives 0+1 and reads cursor row 1.
			        int OffSet = sectionToOffset.get(getSectionForPosition(position)) + 1;
			        v =super.getView(position - OffSet, convertView, parent);
			       	// The background is reset on every call because a recycled row may still carry
			       	// the closed background.
			       	v.findViewById(R.id.linearLayout1).setBackgroundResource(R.xml.lista);
			        
			         // Moves the adapter's cursor to the same row to read status, progres and
			         // probability, which are not bound through from.
			         if (cursor.moveToPosition(position - OffSet)) 
		       	     {
				       	  if (cursor.getInt(cursor.getColumnIndex("status"))==1)
				       	  {
				       		 v.findViewById(R.id.linearLayout1).setBackgroundResource(R.xml.listaclose); 
				       	  }
				       	
				        ProgressBar pb = (ProgressBar)v.findViewById(R.id.progress);
				       	pb.setProgress(cursor.getInt(cursor.getColumnIndex("progres")));
				       	 
				       	ProgressBar prb = (ProgressBar)v.findViewById(R.id.probability);
				       	prb.setProgress(cursor.getInt(cursor.getColumnIndex("probability")));
		       	     }
			    	}
			   	    return v;
			    }

		        @Override
		        public boolean areAllItemsEnabled() {
		        	// Makes ListView consult isEnabled for each row; header rows are disabled
		        	// there, so they cannot be clicked or selected.
		        	return false;       
		        }       


		        @Override
		        public boolean isEnabled(int position) {
		           
		           if (getItemViewType(position) == TYPE_HEADER) {                
		            return false;           
		           }       
		           return true;
		        }


			  

			}
}
