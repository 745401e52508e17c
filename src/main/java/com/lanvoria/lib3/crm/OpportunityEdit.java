/*
 * Lets the user edit one opportunity row and shows the phone contact linked to it. onCreate picks
 * a layout by orientation, finds the views, and takes the row id and contact id from saved state
 * or the launching intent. populateFields then fills the widgets from the database and the
 * contacts provider. Two date pickers write the last picked day, through shared year/month/day
 * fields, into the due-date and creation-date views. saveState runs on every pause and on state
 * saving: it inserts a row when mRowId is null and updates it otherwise, then refreshes the
 * calendar and reloads calendar_ref.
 */
package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.util.AggCalendar;

import java.util.Calendar;
import java.util.Date;

public class OpportunityEdit extends Activity{
	   final static int DATE_DIALOG_ID_M = 30;
	   final static int DATE_DIALOG_ID_C = 33;
	   final static int SHOW_CAL_ID = 31;
	   /**
	    * Request code checked in onActivityResult; a result with this code carries a calendar
	    * event URI that is stored as calendar_ref.
	    */
	   final static int CAL_EDIT_ID = 32;
	   TextView mdodata;
	   private TextView mmdata;
	   private TextView msdata;
	   private TextView medata;
	   private Button bt_dodate;
	   private Button bt_cdate;
	   /**
	    * URI string of the linked calendar event. It starts empty, is loaded from the row and is
	    * replaced by onActivityResult and after each save, so saveState always passes the newest
	    * reference.
	    */
	   private String calendar_ref="";
	   private ImageView contactimg;
	   private TextView contactname;
	   private TextView contactazienda;
	   private TextView contactruolo;
	   private Button confirmButton;

	    private EditText mname;
	    private EditText mdescription;
	    private SeekBar mprogress;
	    private SeekBar mprobability;
	    private EditText mpotentiality;
	    private RadioGroup mstatus;
	    /**
	     * The last date picked in either dialog; both listeners overwrite these three fields
	     * before formatting them.
	     */
	    private int mYear;
	    private int mMonth;
	    private int mDay;
        /**
         * Contact id as text, used to build the photo URI and the provider selections; once a row
         * is loaded, the row's contact column replaces the value from the intent.
         */
        private String contact1;

	    /**
	     * Null means the opportunity has no row yet, so the next saveState inserts one instead of
	     * updating.
	     */
	    private Long mRowId;
	    private CRM_lanvoria_db mDbHelper;
	
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	
			// setTheme runs before setContentView so the chosen layout is inflated with the
			// matching theme: opportunity_edit in portrait, opportunity_editl in landscape.
			Resources res = getResources();
			switch (res.getConfiguration().orientation) { 
			case Configuration.ORIENTATION_PORTRAIT: 
				setTheme(R.style.Theme_TABV);
				setContentView(R.layout.opportunity_edit);
				break; 
			case Configuration.ORIENTATION_LANDSCAPE:
				setTheme(R.style.Theme_TABL);
				setContentView(R.layout.opportunity_editl); 
				break;
				}

	        super.onCreate(savedInstanceState);
			mDbHelper = new CRM_lanvoria_db(this);
			mDbHelper.open();
	        setTitle(R.string.opportunity_edit_title);
	        // A cast that fails because a view has another type is shown in a toast, and the
	        // fields after it stay null.
	        try {
	        bt_dodate = (Button)findViewById(R.id.bt_dodata);
	        bt_cdate= (Button)findViewById(R.id.bt_cdata);
	        mname = (EditText)findViewById(R.id.name);
	        mdescription = (EditText)findViewById(R.id.description);
	        mprogress = (SeekBar)findViewById(R.id.progress);
	        mprobability = (SeekBar)findViewById(R.id.probability);
	        mpotentiality = (EditText)findViewById(R.id.potentiality);
	        mstatus = (RadioGroup)findViewById(R.id.stato);
	        msdata = (TextView)findViewById(R.id.cdate);
	        mmdata = (TextView)findViewById(R.id.mdate);
	        medata = (TextView)findViewById(R.id.edate);
	        mdodata = (TextView)findViewById(R.id.dodate);
	        contactimg = (ImageView)findViewById(R.id.contactimg);
	        contactname = (TextView)findViewById(R.id.contactname);
	        contactazienda = (TextView)findViewById(R.id.contactazienda);
	        contactruolo = (TextView)findViewById(R.id.contactruolo);
	        confirmButton = (Button) findViewById(R.id.opmodconfirm);
	        } catch (Exception ee)
			{
			Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();
			}
	        
	        // Saved state wins over the intent. getLong returns 0 when the "_id" extra is missing,
	        // and the next check turns 0 into null. For example, an extra of 5 edits row 5, while
	        // no extra gives 0, then null, then an insert on the first save.
	        mRowId = (savedInstanceState == null) ? null :
	            (Long) savedInstanceState.getSerializable("_id");
	        if (mRowId == null) {
	            Bundle extras = getIntent().getExtras();                        
	            mRowId = extras != null ? extras.getLong("_id") 
	                                    : null;
	        }
	        if (mRowId != null && mRowId == 0) mRowId = null;
	        // onSaveInstanceState stores only "_id", so after recreation this value comes from the
	        // intent or, once populateFields runs, from the row.
	        contact1 = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("contact");
	        if (contact1 == null) {
	            Bundle extras = getIntent().getExtras();                        
	            contact1 = extras != null ? extras.getString("contact") 
	                                    : null;
	        }
	        // onResume calls populateFields again, so the widgets are refilled from the database
	        // after each pause has saved them.
	        populateFields();
	        
	        // Confirm only sets the result and finishes; the row is written by saveState in
	        // onPause while the activity closes.
	        confirmButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                setResult(RESULT_OK);
	                finish();
	            }

	        });

	        // showDialog calls onCreateDialog only the first time for each id and then reuses that
	        // dialog, so the picker starts from the text shown when it first opens.
	        bt_dodate.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	showDialog(DATE_DIALOG_ID_M);
	            }

	        });

	        bt_cdate.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	showDialog(DATE_DIALOG_ID_C);
	            }

	        });
    }
	    

      // parte data prorogata
      private DatePickerDialog.OnDateSetListener mDateSetListener =
              new DatePickerDialog.OnDateSetListener() {

                  public void onDateSet(DatePicker view, int year, 
                                        int monthOfYear, int dayOfMonth) {
                      mYear = year;
                      mMonth = monthOfYear;
                      mDay = dayOfMonth;
                      updateDisplay();
                  }
              };
              
      /**
       * Sets the due date to the picked day at 18:59:00 local time and shows it as a GMT string,
       * so the hour shown shifts by the device's offset from GMT. Errors are ignored and leave the
       * text as it was.
       */
      private void updateDisplay() {
 
           try {     
			  Calendar cal = Calendar.getInstance();
             cal.set(mYear, mMonth, mDay, 18,59,0);
          	 Date data = cal.getTime(); 
              mdodata.setText(data.toGMTString());
 } catch (Exception e) { }
          }
      
      // parte data creazione
      private DatePickerDialog.OnDateSetListener mDateSetListenerC =
              new DatePickerDialog.OnDateSetListener() {

                  public void onDateSet(DatePicker view, int year, 
                                        int monthOfYear, int dayOfMonth) {
                      mYear = year;
                      mMonth = monthOfYear;
                      mDay = dayOfMonth;
                      updateDisplayC();
                  }
              };
              
      /**
       * Same as updateDisplay, but the creation date uses 08:59:00 local time and goes into the
       * creation-date view.
       */
      private void updateDisplayC() {
 
           try {     
       		  Calendar cal = Calendar.getInstance();
                 cal.set(mYear, mMonth, mDay, 8,59,0);
            	 Date data = cal.getTime(); 
				  msdata.setText(data.toGMTString());
 } catch (Exception e) { }
          }

	    /**
	     * Each date dialog opens on the date currently shown in its text view; the catch falls
	     * back to today, and the listener passed in decides which view the picked date goes to.
	     */
	    @Override
	      protected Dialog onCreateDialog(int id) {
	      Dialog dialog;
	      switch(id) {
	      case DATE_DIALOG_ID_M:
	    	  try {
	    	   String dodata1 = mdodata.getText().toString(); 
			   // The Date(String) parse fails on empty or unparseable text, which falls through to
			   // today's date. getYear() counts from 1900 and getMonth() is 0-based.
			   Date data = new Date(dodata1);
	    	  dialog = new DatePickerDialog(this,
	              mDateSetListener,
	              data.getYear()+1900, data.getMonth(),
	              data.getDate()); 
	    	  } catch (Exception e) {
	         	  Date data =  new Date();
		    	  dialog = new DatePickerDialog(this,
		              mDateSetListener,
		              data.getYear()+1900, data.getMonth(),
		              data.getDate()); 	  
 }
	    	  break;
	      case DATE_DIALOG_ID_C:
	    	  try {
		    	   String smdata = msdata.getText().toString(); 
				   Date data = new Date(smdata);
		    	  dialog = new DatePickerDialog(this,
		              mDateSetListenerC,
		              data.getYear()+1900, data.getMonth(),
		              data.getDate()); 
		    	  } catch (Exception e) {
		         	  Date data =  new Date();
			    	  dialog = new DatePickerDialog(this,
			              mDateSetListenerC,
			              data.getYear()+1900, data.getMonth(),
			              data.getDate()); 	  
	 }
		    	  break;
	      // Ids other than the two date dialogs produce no dialog.
	      default:
	          dialog = null;
	      }
	      return dialog;
	      }
	    
	    // parte calendario
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        // The event URI is kept only if the query finds at least one row. It is written to the
	        // database at once only when the opportunity already has a row; otherwise it stays in
	        // calendar_ref until the next saveState inserts it.
	        if (requestCode == CAL_EDIT_ID) {
	            Uri event = intent.getData();
	            Cursor c = managedQuery(event, null, null, null, null);
	            if (c.moveToFirst()) {
	                calendar_ref = event.toString();
	                if (mRowId != null) {
	            		    mDbHelper.refcalOpportunity(mRowId, calendar_ref);
	                	}
	            }
	        }
	        }
	    
	    
	    /**
	     * Does nothing for a new opportunity except load the contact. A status of 1 selects radio1
	     * and any other value selects radio0, which matches how saveState maps radio1 to 1 and
	     * everything else to 0.
	     */
	    private void populateFields() {
	        if (mRowId != null) {
	            Cursor note = mDbHelper.fetchOpportunity(mRowId);
	            startManagingCursor(note);
	            mname.setText(note.getString(
	                    note.getColumnIndexOrThrow("name")));
	            mdescription.setText(note.getString(
	                    note.getColumnIndexOrThrow("description")));
	            int stato = note.getInt(
	            		note.getColumnIndexOrThrow("status"));	
	            if (stato != 1){
	           				  mstatus.check(R.id.radio0);
	           				} else {
	           					mstatus.check(R.id.radio1);
	           					}
	            mprogress.setProgress(note.getInt(
	            		note.getColumnIndexOrThrow("progres")));
	            mprobability.setProgress(note.getInt(
	            		note.getColumnIndexOrThrow("probability")));
	            mpotentiality.setText(note.getString(
	                    note.getColumnIndexOrThrow("potentiality")));
	            msdata.setText(note.getString(
	                    note.getColumnIndexOrThrow("cdata")));
	            mmdata.setText(note.getString(
	                    note.getColumnIndexOrThrow("mdata")));
	            medata.setText(note.getString(
	                    note.getColumnIndexOrThrow("edata")));
	            // The due date and calendar reference sit in their own try block, so if either
	            // column fails, a toast appears and the contact is still read.
	            try {
		            mdodata.setText(note.getString(
		                    note.getColumnIndexOrThrow("dodata"))); 
		            calendar_ref = note.getString(
		                    note.getColumnIndexOrThrow("calendar_ref"));
	         	  } catch (Exception e) { Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();}

	            // The contact stored on the row takes the place of any contact passed in the
	            // intent.
	            contact1 = note.getString(note.getColumnIndexOrThrow("contact"));	 
	            
	        }
	        // If contact1 is null or not numeric, Long.parseLong in openPhoto throws; the toast
	        // reports it and the contact name, company and role are not filled.
	        try {
	        contactimg.setImageURI( openPhoto(contact1));
	        fillContatto(contact1);
	        } catch (Exception e) { Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();};
	    }
	    
 /**
  * Runs two provider queries for the contact id. The first reads the display name from Contacts.
  * The second reads Data rows with the organization MIME type, where the first column is the
  * company and DATA4 holds the job title. Only the first row of each result is used, and a contact
  * without such rows leaves those views unchanged.
  */
 private void fillContatto(String Id)
	   {
 				 ContentResolver cr = getContentResolver();
 				 Uri uri = ContactsContract.Contacts.CONTENT_URI;
 				 String[] projection = new String[] {
 				    ContactsContract.Contacts.DISPLAY_NAME,
 				    ContactsContract.Contacts._ID 
 				    };
 				 String selection = ContactsContract.Contacts._ID + " = "+ Id;
 				 String[] selectionArgs = null;
 				 String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
 				 Cursor cursor = cr.query(uri, projection, selection,
 				    selectionArgs, sortOrder);
             	if (cursor.moveToNext()) {
               	String name = cursor.getString(0); 
               	contactname.setText(name);
             }
 		 cursor.close();  
 		 uri = ContactsContract.Data.CONTENT_URI;
         projection = new String[] {
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.Data.DATA4,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.CONTACT_ID                 
         };
         selection =
                       ContactsContract.Data.CONTACT_ID + " = "+ Id + " and " +
                                       ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
         selectionArgs = null;
         sortOrder = ContactsContract.Data.MIMETYPE + " ASC";
         cursor = cr.query(uri, projection, selection,
                        selectionArgs, sortOrder);

         if (cursor.moveToNext()) {
         String azienda = cursor.getString(0); 
         contactazienda.setText(azienda);
         String ruolo = cursor.getString(1); 
         contactruolo.setText(ruolo);
         }
 		 cursor.close();
	   }
	    
  /**
   * Builds the contacts/<id>/photo URI for the contact; a non-numeric id throws
   * NumberFormatException.
   */
  public Uri openPhoto(String contactId) {
      Uri uri = ContactsContract.Contacts.CONTENT_URI ;
      Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(uri, Long.parseLong(contactId)),
                              ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
      return photoUri;
  }

	    
	    /**
	     * saveState runs before the id is stored, so a row inserted during this save keeps its new
	     * id when the activity is recreated.
	     */
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        saveState();
	        outState.putSerializable("_id", mRowId);
	        
	    }
	    
	    /**
	     * Every pause writes the row, and each write stamps the modification date with the current
	     * time.
	     */
	    @Override
	    protected void onPause() {
	        super.onPause();
	        saveState();
	    }
	    
	    @Override
	    protected void onResume() {
	        super.onResume();
	        populateFields();
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        mDbHelper.close();
	    }
	    
	    /**
	     * Reads every widget and writes one row. Status failures abort the save; progress,
	     * probability and potentiality fall back to 0. For example, "12,5" fails
	     * Double.parseDouble and is saved as 0. The modification date is always the current time
	     * in GMT form. The contact name and company shown on screen are saved with the row.
	     */
	    private void saveState() { 
	        String contact=contact1; 
	        String name = mname.getText().toString();
	        String description = mdescription.getText().toString();
            int status;
	        try {
	            status = (mstatus.getCheckedRadioButtonId() == R.id.radio1) ? 1: 0;
	        } catch (Exception e) { Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	        return;
	        }
            int progress;
	        try {
	            progress = mprogress.getProgress();
	        } catch (Exception e) { 
	            progress = 0;	        	
	        }
            int probability;
	        try {
	            probability = mprobability.getProgress();
	        } catch (Exception e) { 
	            probability = 0;	        	
	        }
            double potentiality;
	        try {
	            potentiality = Double.parseDouble(mpotentiality.getText().toString());
	        } catch (Exception e) { 
	            potentiality = 0;	        	
	        }
	        
	        String sdata = msdata.getText().toString();
	        Date data = new Date();
        	String mdata = data.toGMTString();
	        String edata = medata.getText().toString();
	        String dodata = mdodata.getText().toString();
	        try {
	        if (mRowId == null) {
	            long id = mDbHelper.createOpportunity(contact, name, description, sdata, mdata, edata, dodata, status, progress, potentiality, calendar_ref, contactname.getText().toString(),contactazienda.getText().toString(), probability);
	            // When the insert does not return a positive id, mRowId stays null and the next
	            // save tries to insert again.
	            if (id > 0) {
	                mRowId = id;
	            		            	} 
	            } else {
	            mDbHelper.updateOpportunity(mRowId, contact, name, description, sdata, mdata, edata, dodata, status, progress, potentiality, calendar_ref,contactname.getText().toString(),contactazienda.getText().toString(), probability);
	        }
	        // The calendar is updated after every save, using the current mRowId; calendar_ref then
	        // takes the row's new event, so the next save replaces that one.
	        AggCalendar.AggCal(mDbHelper, getContentResolver(),  mRowId);
	        // Rereads calendar_ref from the row so that the next save passes the event reference
	        // that AggCal left on it.
	        Cursor note = mDbHelper.fetchOpportunity(mRowId);
	        calendar_ref = note.getString(note.getColumnIndexOrThrow("calendar_ref"));
	        note.close();
	        } catch (Exception e) { Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	        return;
	        }

	    }
	    
	}
