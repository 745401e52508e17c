/*
 * Lets the user choose which calendar new opportunity events go into. onCreate shows a
 * single-choice dialog of all calendars with the stored choice checked. Tapping one stores its
 * list position under KEY_CHIAVE_CALENDAR and closes the activity if the store succeeds.
 * CRM_opportunityTab reads the same key as a position in the same calendar query order.
 * populateFields shows the stored value, or -1, in an EditText on create and on each resume.
 */
package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;

public class ConfigurationActivity extends Activity {

 	private CRM_lanvoria_db mDbHelper;
    private EditText mcalendario;

	private static final int DIALOG_CALENDAR_ID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		

		Resources res = getResources(); 
		// The theme and layout are chosen by orientation, and both are set before super.onCreate
		// here.
		switch (res.getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:	
			setTheme(R.style.Theme_TABV);
			setContentView(R.layout.configuration);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:	
			setTheme(R.style.Theme_TABL);
			setContentView(R.layout.configurationl);
			break;
		    
		}
	    
	    super.onCreate(savedInstanceState);
	    mDbHelper = new CRM_lanvoria_db(this);
	    // The helper must be open before the dialog and populateFields read the configuration.
	    mDbHelper.open();
	    setTitle(R.string.configuration);
	    
	    try
		{
	    mcalendario = (EditText) findViewById(R.id.calendario);
	    
	    // The activity manages this dialog, which is built by onCreateDialog with this id.
	    showDialog(DIALOG_CALENDAR_ID);
		}
		catch (Exception ee)
		{Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();}
	    
	    	
	    populateFields();
	}
	

	@Override
	protected AlertDialog onCreateDialog(int id) {
 
		AlertDialog dialog = null;
		switch(id) {
		case DIALOG_CALENDAR_ID:
		try
		{
			// -1 leaves no item checked when nothing is stored or the read fails.
			int selezione=-1;
			Uri calendars;
			calendars = CalendarContract.Calendars.CONTENT_URI;
 			Cursor cursor = getContentResolver().query(calendars, new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null,null,null);

 			cursor.moveToFirst();
			
			String[] CalNames = new String[cursor.getCount()];
			int[] CalIds = new int[cursor.getCount()];
			

			// Parallel arrays: the position of a name in this list is the value that gets saved.
			for (int i = 0; i < CalNames.length; i++) { 
				CalIds[i] = cursor.getInt(0); 
				CalNames[i] = cursor.getString(1);
				cursor.moveToNext(); 
			}
            
			cursor.close();
            
			
				
		    try
			{
				Cursor c=mDbHelper.fetchConfiguration(CRM_lanvoria_db.KEY_CHIAVE_CALENDAR);
				
				if ((c.isAfterLast()==false) && (c!=null)){
					// The stored value is column 1 of the configuration row, parsed as an int.
					selezione=Integer.parseInt(c.getString(1));
			    }
				c.close();
			}
			catch (Exception ee)
			{Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.calendar);
			builder.setSingleChoiceItems(CalNames, selezione, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// For example, tapping the third name stores "2". If the store returns false,
					// the dialog stays open.
					if (mDbHelper.settaConfiguration(CRM_lanvoria_db.KEY_CHIAVE_CALENDAR, String.valueOf(item))){
					dialog.dismiss();
					finish();}
				}});
			dialog = builder.create();
			
		}catch (Exception ee)
		{Toast.makeText(this, "2 - "+android.os.Build.VERSION.SDK+ee.toString(), Toast.LENGTH_LONG).show();}


		 
		break;
		 
		// Any other id gets no dialog.
		default:
		dialog = null;
		 
		}		
		return dialog;
	}

	private void populateFields() {
		
			
			// Shown as -1 when nothing is stored or the read fails.
			int selezione=-1;
			try
			{
				Cursor c=mDbHelper.fetchConfiguration(CRM_lanvoria_db.KEY_CHIAVE_CALENDAR);
				
				
				if ((c.isAfterLast()==false) && (c!=null)){
				selezione=Integer.parseInt(c.getString(1));
				}
				c.close();
			}
			catch (Exception ee)
			{Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();}
			

			mcalendario.setText(String.valueOf(selezione));
		
		
			

	}
	@Override
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState); 
		saveState(); 
	} 


	@Override 
	protected void onPause() {
		super.onPause(); 
		saveState(); 
	} 


	@Override 
	protected void onResume() {
		super.onResume(); 
		// The field is refreshed from the database on every resume.
		populateFields(); 
	} 

	private void saveState() { 

	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate.
		mDbHelper.close();
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu1) {
		// If inflating the menu fails, a toast is shown and the method still reports the menu as
		// ready.
		try
		{
	       MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.menumaino, menu1);
		} 
		catch (Exception e)
		{Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id1 = item.getItemId();
        if (id1 == R.id.m_exit) 
        {
	            	finish();
        }
        // Every item is also passed to the superclass.
        return super.onMenuItemSelected(featureId, item);
    }
    
}
