/*
 * Shows one opportunity's fields and the contact linked to it. onCreateView binds the views,
 * resolves the opportunity id and contact id from saved state or arguments, then calls
 * populateFields. That method reads the opportunity row, takes the contact id stored in it, and
 * fills in the contact's name, super-primary phone, organization and photo from the Contacts
 * provider. populateFields runs again on each onResume, and only the opportunity id is written to
 * saved state.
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
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.R;

public class OpportunityFragment1 extends Fragment{
	private int CALL_CONTACT_REQUEST=41;
	private TextView mname;
	private TextView mdescription;
	private TextView mpotentiality;
	private ProgressBar mprogress;
	private ProgressBar mprobability;
	private RadioGroup mstatus;
	private TextView contactname;
	private TextView contactazienda;
	private TextView contactruolo;
	private ImageView callButton;
	private String phonenumber;
	private String contact1;
	private Long mRowId;
	private CRM_lanvoria_db mDbHelper;
	@Override
	public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.opportunity_show, container, false);
		// One helper for the fragment's life, however often its view is made; closed in onDestroy.
		if (mDbHelper == null) {
		mDbHelper = new CRM_lanvoria_db(getActivity());
	    mDbHelper.open();
		}
		getActivity().setTitle(R.string.opportunity_show_title);
		// If a lookup fails, the toast shows the error and later fields stay null.
		try {
			mname = (TextView) view.findViewById(R.id.name);
			mdescription = (TextView) view.findViewById(R.id.description);
			mprogress = (ProgressBar) view.findViewById(R.id.progress);
			mprobability = (ProgressBar) view.findViewById(R.id.probability);
			mpotentiality = (TextView) view.findViewById(R.id.potentiality);
			mstatus=(RadioGroup) view.findViewById(R.id.stato);
			contactname=(TextView) view.findViewById(R.id.contactname);
			contactazienda=(TextView) view.findViewById(R.id.contactazienda);
			contactruolo=(TextView) view.findViewById(R.id.contactruolo);
			callButton=(ImageView) view.findViewById(R.id.contactimg);}
			catch(Exception ee){Toast.makeText(getActivity(), ee.toString(), Toast.LENGTH_LONG).show();}
			mRowId = (savedInstanceState == null) ? null :
				(Long) savedInstanceState.getSerializable("_id");
				if (mRowId == null) {
					Bundle extras = getArguments();
					mRowId = extras != null ? Long.valueOf(extras.getLong("_id"))
							: null;}
				if (mRowId != null && mRowId == 0)
					mRowId = null;
		// onSaveInstanceState never stores "contact", so after a restore this value comes from the
		// arguments.
		contact1 = (savedInstanceState == null) ? null :
			(String) savedInstanceState.getSerializable("contact");
		if (contact1 == null) {
			Bundle extras = getArguments();
			contact1 = extras != null ? extras.getString("contact")
					: null;
		}
			populateFields();
		return view;}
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
	private void populateFields() {
        if (mRowId != null) {
            Cursor note = mDbHelper.fetchOpportunity(mRowId);
                mname.setText(note.getString(
                        note.getColumnIndexOrThrow("name")));
                mdescription.setText(note.getString(
                        note.getColumnIndexOrThrow("description")));
                // Status 1 checks radio1, and any other value checks radio0.
                if (note.getInt(note.getColumnIndexOrThrow("status"))!=1)
                	mstatus.check(R.id.radio0);else
                	mstatus.check(R.id.radio1);
                mprogress.setProgress(note.getInt(note.getColumnIndexOrThrow("progres"))); 
                mprobability.setProgress(note.getInt(note.getColumnIndexOrThrow("probability"))); 
                mpotentiality.setText(note.getString(
                        note.getColumnIndexOrThrow("potentiality")));
                // When an opportunity row is loaded, its stored contact replaces the id taken from
                // the arguments.
                contact1= note.getString(
                        note.getColumnIndexOrThrow("contact"));
                note.close();
                        }
        // A null or non-numeric contact id makes Long.parseLong in openPhoto throw, so the toast
        // appears and fillContatto is skipped.
        try {
        	
        	callButton.setImageURI(openPhoto(contact1));
        	fillContatto(contact1);
        } catch (Exception e){Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();}
    }
	/**
	 * Runs two queries by contact id: the contact row for name and phone flag, then its
	 * organization data row.
	 */
	private void fillContatto(String Id){
		ContentResolver cr = getActivity().getContentResolver();
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts._ID};
		String selection = ContactsContract.Contacts._ID + " = ?";
		String[] selectionArgs = new String[]{Id};
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
				+ " ASC";
		 Cursor cursor = cr.query(uri, projection, selection, selectionArgs,
				sortOrder);
		 // A contact that is no longer there leaves the name and phone as they were.
		 if (cursor.moveToNext()) {
         contactname.setText(cursor.getString(0));
		 // HAS_PHONE_NUMBER is read as a string, and any value above 0 means the contact has
		 // numbers.
		 if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
             // Keep the number of the contact's super-primary phone
             Cursor pCur = cr.query(
                     ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                     null, 
                  		ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ? and "+ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY+" = 1", 
                     new String[]{Id}, null);
             // Reset before the loop, then overwritten for each matching row, so the last
             // super-primary row's number is kept with a "tel: " prefix.
             phonenumber="";
             while (pCur.moveToNext()){
            	 phonenumber="tel: "+pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            	 
         }pCur.close();}
		} 
		 cursor.close();
		 uri = ContactsContract.Data.CONTENT_URI;
		 projection = new String[] {
					ContactsContract.Data.DATA1,
					ContactsContract.Data.DATA4,
					ContactsContract.Data.MIMETYPE,
					ContactsContract.Data.CONTACT_ID};
			// For the organization MIME type, DATA1 holds the company and DATA4 the job title.
			// Only the first matching row is shown.
			selection = ContactsContract.Data.CONTACT_ID + " = ? and "+ContactsContract.Data.MIMETYPE+" = 'vnd.android.cursor.item/organization'";
			selectionArgs = new String[]{Id};
			sortOrder = ContactsContract.Data.MIMETYPE
					+ " ASC";
			 cursor = cr.query(uri, projection, selection, selectionArgs,
					sortOrder);
			 if (cursor.moveToNext()) {
	         contactazienda.setText(cursor.getString(0));
	         contactruolo.setText(cursor.getString(1));
			} 
	         cursor.close();
		}

	 /**
	  * Example: id "12" gives the contact's URI ending in "/contacts/12/photo", the photo
	  * directory used by setImageURI.
	  */
	 public Uri openPhoto(String contactId) {
	      Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)),
	     ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
return photoUri;}
	
	   @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        saveState();
	        outState.putSerializable("_id", mRowId);
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        saveState();
	    }

	    @Override
	    public void onResume() {
	        // The fields reload from the database on every resume, so a first display runs
	        // populateFields twice: once from onCreateView and again here.
	        super.onResume();
	        populateFields();
	    }
	    private void saveState() {
	    }
	    
}
