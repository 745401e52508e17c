/*
 * Shows every opportunity as a list row with its name and contact photo and opens OpportunityEdit
 * for the row that is tapped. The cursor is managed by the activity, so it is requeried when the
 * user comes back from editing and shows the saved changes. The database helper opens in onCreate
 * and closes in onDestroy.
 */
package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;

public class OpportunityView extends Activity {
	
    /**
     * Request code for the edit screen; this activity does not override onActivityResult, so the
     * result is not read.
     */
    private int ACTIVITY_EDIT=1;

	private ListView lv;
	private CRM_lanvoria_db mDbHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Resources res = getResources();
		switch (res.getConfiguration().orientation) { 
		case Configuration.ORIENTATION_PORTRAIT: 
			setTheme(R.style.Theme_TABV);
			break; 
		case Configuration.ORIENTATION_LANDSCAPE:
			setTheme(R.style.Theme_TABL);
			break;
			}
		// Any exception during setup, including from the database, is shown as a toast instead of
		// stopping the activity.
		try {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opportunity_view);
		lv = (ListView) findViewById(R.id.lista);
		mDbHelper = new CRM_lanvoria_db(this);
		mDbHelper.open();
	    fillData();
        registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The id passed by the adapter is the cursor's _id value, which
                    // OpportunityEdit reads back as the "_id" extra.
                    edita(id);
            }
        });
		} catch (Exception e)
		{
		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
 
	    private void edita(Long id)
	    {
	    	Intent i = new Intent(this, OpportunityEdit.class );
	    	i.putExtra("_id", id); 
	        startActivityForResult(i, ACTIVITY_EDIT);
	    }
	    

	    private void fillData() {
	        // Get all of the opportunities from the database and create the item list
	        Cursor c = mDbHelper.fetchAllOpportunity();
	        startManagingCursor(c);
	        // SimpleCursorAdapter binds the name as text; for the photo it tries the value as a
	        // resource id and otherwise loads it as an image URI.
	        String[] from = new String[] { "name", "contact_photo" };
	        int[] to = new int[] { R.id.text1, R.id.imageView1 };
	        SimpleCursorAdapter opportunity =
	            new SimpleCursorAdapter(this, R.layout.note_row, c, from, to);
	        lv.setAdapter(opportunity);
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        mDbHelper.close();
	    }

}
