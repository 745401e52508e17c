/*
 * Runs AggCalendar.AggCal for every opportunity row, passing the database helper, the content
 * resolver and the row's _id. It then closes the cursor and the database and finishes right after
 * setting the layout.
 */
package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.util.AggCalendar;

public class exp_cloud extends Activity {

	ListView lv;
    private CRM_lanvoria_db mDbHelper;

   	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.main);
      
        mDbHelper = new CRM_lanvoria_db(this);
        mDbHelper.open();
        Cursor c = mDbHelper.fetchAllOpportunity();
        
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AggCalendar.AggCal(mDbHelper,getContentResolver(),c.getLong(c.getColumnIndex("_id")));
			c.moveToNext();		
		}
        c.close();
        mDbHelper.close();
		finish();
   	}

}
