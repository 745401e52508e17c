/*
 * Shows one opportunity's dates and its linked phone contact. onCreate gets the analytics tracker
 * and sends a load event. onCreateView opens the database helper once, binds the views, and works
 * out the row id and contact id from saved state or arguments. It then calls populateFields, which
 * onResume calls again. populateFields reads the row's four dates and its contact id, and
 * openPhoto and fillContatto fill the photo, name, company and role from the system contacts
 * provider.
 */
package com.lanvoria.lib3.crm.opportunityTabs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.BusinessManagerTrial;
import com.lanvoria.lib3.crm.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OpportunityFragment2 extends Fragment  {



/**
 * Opened the first time a view is made and kept across later views; fetchOpportunity on it
 * supplies the row that populateFields shows.
 */
private CRM_lanvoria_db mDbHelper;

private TextView msdata,medata,mdodata,mmdata,contactname,contactazienda,contactruolo;
private ImageView callButton;
/**
 * Opportunity row id; null when neither saved state nor arguments give a non-zero id, and then
 * populateFields skips the row and uses contact1 as passed in.
 */
private Long mRowId;
/**
 * Contact _ID as a string; taken from arguments, then replaced by the row's "contact" column
 * whenever a row is loaded.
 */
private String contact1;
private String phonenumber;

private int CALL_CONTACT_REQUEST = 41;

/**
 * Set in onCreate, which runs before any view exists, and used by trackSend.
 */
private Tracker t;  

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
Bundle savedInstanceState) {    

View view= inflater.inflate(R.layout.opportunity_show2, container, false);


        // One helper for the fragment's life, however often its view is made; closed in
        // onDestroy, after the activity has closed the cursors it manages.
        if (mDbHelper == null) {
        mDbHelper = new CRM_lanvoria_db(this.getActivity());
        mDbHelper.open();
        }
      

 getActivity().setTitle(R.string.opportunity_show_title);

// A view of the wrong type makes its cast throw; the exception is shown as a toast and the fields
// after it stay unbound.
try {    

msdata=(TextView) view.findViewById(R.id.cdate);
mmdata=(TextView) view.findViewById(R.id.mdate);
medata=(TextView) view.findViewById(R.id.edate);
mdodata=(TextView) view.findViewById(R.id.dodate);

contactname=(TextView) view.findViewById(R.id.contactname);
contactazienda=(TextView) view.findViewById(R.id.contactazienda);
contactruolo=(TextView) view.findViewById(R.id.contactruolo);

callButton=(ImageView) view.findViewById(R.id.contactimg);


}
catch (Exception ee )
         { Toast.makeText(getActivity(), ee.toString(), Toast.LENGTH_LONG).show();}


// Saved state wins over arguments, so after recreation the id stored by onSaveInstanceState is
// used.
mRowId = (savedInstanceState == null) ? null :
(Long) savedInstanceState.getSerializable("_id");

if (mRowId == null) {
Bundle extras = getArguments();

mRowId = extras != null ?
extras.getLong("_id"): null;
}

// Bundle.getLong returns 0 for a missing key, so 0 is taken to mean there is no opportunity row,
// as are no arguments at all.
if (mRowId != null && mRowId==0)
{mRowId = null;
}



// gestione passaggio valori tra le due schermate     
contact1 = (savedInstanceState == null) ? null :
(String) savedInstanceState.getSerializable("contact");

// onSaveInstanceState puts only "_id", so "contact" is read from the arguments even after a
// restore.
if (contact1 == null) { Bundle extras = getArguments();
                       
contact1 = extras != null ? extras.getString("contact") : null;

    }
//fine passaggio di valori tra due schermate


//Sarà' eseguito sempre
 populateFields();


return view;


}
  
  
//init GA
private void trackSend(String trackCategory,String trackAction, String trackLabel) {
      // Sends one analytics event with the given category, action and label through the tracker
      // set in onCreate.
      t.send(new HitBuilders.EventBuilder()
          .setCategory(trackCategory)
          .setAction(trackAction)
          .setLabel(trackLabel)
          .build());
    }
    
    

/**
 * Runs before onCreateView, so the tracker is ready first; it turns on advertising id collection
 * and sends a "UX"/"load"/"List" event each time the fragment is created.
 */
public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      t = ((BusinessManagerTrial)getActivity().getApplication()).getTracker();
      t.enableAdvertisingIdCollection(true);
      t.setScreenName("Activities Fragment");
      t.send(new HitBuilders.EventBuilder()
          .setCategory("UX")
          .setAction("load")
          .setLabel("List")
          .build());


  }

@Override
public void onDestroy() {
// A fragment restored but never shown has no helper.
if (mDbHelper != null)
    mDbHelper.close();
super.onDestroy();
}

        
/**
 * Fills the date fields from the opportunity row, then the contact photo and details. Empty dates
 * stay empty. Others are parsed with Date(String) and shown as dd/MM/yyyy - HH:mm.
 */
private void populateFields() {


// Without a row id no dates are filled and contact1 keeps the value from the arguments.
if (mRowId != null) {

Cursor note = mDbHelper.fetchOpportunity(mRowId);


// The activity closes this cursor with its own lifecycle, which is why it is not closed here; each
// call, including every onResume, hands it one more cursor.
getActivity().startManagingCursor(note);


 // One formatter serves all four dates, formatting in the device's default time zone and locale.
 SimpleDateFormat sdfr = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

 String strData;
 
 strData = note.getString(note.getColumnIndexOrThrow("cdata"));

if (! strData.isEmpty())
    {strData = sdfr.format ( new Date (strData));
    }
 
 msdata.setText(strData);
 
 strData = note.getString(note.getColumnIndexOrThrow("mdata"));
 if (! strData.isEmpty())
    {strData = sdfr.format ( new Date (strData));
    }
 mmdata.setText(strData);

 strData = note.getString(note.getColumnIndexOrThrow("edata"));
 if (! strData.isEmpty())
    {strData = sdfr.format ( new Date (strData));
    }
 medata.setText(strData);

 strData = note.getString(note.getColumnIndexOrThrow("dodata"));

if (! strData.isEmpty())
    {strData = sdfr.format ( new Date (strData));
    }
 mdodata.setText(strData);
 
// The row's contact replaces any contact id passed in the arguments.
contact1=note.getString(note.getColumnIndexOrThrow("contact"));


}


// A null or non-numeric contact1 makes openPhoto throw NumberFormatException, and a failing
// provider query throws too; either way the message is shown as a toast and fillContatto is
// skipped or stops partway, leaving the remaining fields with their previous text.
try {
    
   callButton.setImageURI(openPhoto(contact1));
    
   fillContatto(contact1);
 
}

catch (Exception e) {Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); }

}

/**
 * Looks up the contact whose _ID equals Id, then its phone and organization rows. Id is written
 * into the first and last selections as text, so it must be a numeric _ID for those queries to
 * parse; the phone query passes it as an argument.
 */
private void fillContatto(String Id) {
    ContentResolver cr = getActivity().getContentResolver();
    Uri uri;
    String[] projection;
    String selection;
    String[] selectionArgs;
    String sortOrder;
    
    
    uri = ContactsContract.Contacts.CONTENT_URI;
    projection = new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts._ID
    };

    selection = ContactsContract.Contacts._ID + " = " + Id;
    selectionArgs = null;
    sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

    Cursor cursor =  cr.query(uri, projection, selection, selectionArgs, sortOrder);
    
                // A contact that is no longer there leaves the name and phone as they were.
                if (cursor.moveToNext()) {
                                contactname.setText(cursor.getString(0));

                // HAS_PHONE_NUMBER is read as text such as "1" or "0" and parsed to decide whether
                // to query phones.
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                // Only super-primary phones are requested. phonenumber is reset to
                                // "" first, so a contact without one ends with an empty number,
                                // and with several rows the last one wins, stored as "tel: " plus
                                // the number.
                                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                                               ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and "+ ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " = 1",
                                                                               new String[]{Id}, null);
                                phonenumber="";
                                while (pCur.moveToNext()) {
                                               phonenumber= "tel: " + pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                }
                                pCur.close();
                }
                               }
               cursor.close();
               
                uri = ContactsContract.Data.CONTENT_URI;
                String[] projection2 = new String[] {
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.TITLE,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTACT_ID
                    
                };
                // Organization rows sit in the Data table and are told apart by MIMETYPE; only the
                // first match fills company from column 0 and role from column 1, in projection2
                // order.
                selection = ContactsContract.CommonDataKinds.Organization.CONTACT_ID
                          + " = " +  Id
                          + " and " + ContactsContract.Data.MIMETYPE
                          + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                          + "'";
                selectionArgs = null;
               
                sortOrder = ContactsContract.Data.MIMETYPE + " ASC";
                cursor =  cr.query(uri, projection2, selection, selectionArgs, sortOrder);
                if (cursor.moveToNext()) {

                    contactazienda.setText(cursor.getString(0));
                    contactruolo.setText(cursor.getString(1));
                    
                   }
    
               cursor.close();

}

public Uri openPhoto(String contactId) {
    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    
    return photoUri;
}



@Override
public void onSaveInstanceState(Bundle outState) {
super.onSaveInstanceState(outState);
saveState();
// A null mRowId is stored as null and read back as null in onCreateView.
outState.putSerializable("_id", mRowId);
}

@Override
public void onPause() {
super.onPause();
saveState();
}

@Override
public void onResume() {
super.onResume();
// Refreshes dates and contact details each time the fragment returns to the foreground, so edits
// made elsewhere appear; on first display this runs after the call in onCreateView.
populateFields();
}

private void saveState() {
}



}
