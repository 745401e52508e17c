/*
 * Plots the calendar events linked to this app as bars on a SurfaceView. onCreate builds the view
 * and then calls fillData, which collects the ids of events whose extended property is named
 * "Business Manager", groups those events by start time and queues one bar per group on the view.
 * The view's drawing thread is started in onResume and stopped in onPause, and it draws the queued
 * bars onto the surface. The bars are queued in onCreate, before the first resume starts that
 * thread.
 */
package com.lanvoria.lib3.crm;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class CRM_graph extends Activity {
 	/**
 	 * Created in onCreate before fillData, because fillData queues bars on it and the lifecycle
 	 * methods start and stop its thread.
 	 */
 	MySurfaceView mySurfaceView;
    SurfaceView v;

	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int EXIT_ID = Menu.FIRST + 2;
	private static final int ORD_GENRES_ID = Menu.FIRST + 3;
	private static final int ORD_DURATION_ID = Menu.FIRST + 4;
	private static final int ORD_RATING_ID = Menu.FIRST + 5;
	private static final int ORD_ACTOR_ID = Menu.FIRST + 6;
	
	
	private CRM_lanvoria_db mDbHelper;
	int PICK_CONTACT_REQUEST = 11;
	int PICK_CAL_REQUEST = 12;
	int ACTIVITY_CREATE=13;
	int ACTIVITY_EDIT=14;
	int ACTIVITY_SHOW=15;
	int CALL_CONTACT_REQUEST = 41;



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	       // This view must exist before fillData runs, since fillData calls addPath on it.
	       mySurfaceView = new MySurfaceView(this);
	        setContentView(mySurfaceView);

		fillData();

	}
	
	 @Override
	    protected void onResume() {
	   
	        super.onResume();
	        mySurfaceView.onResumeMySurfaceView();
	    }
	 
	 @Override
	    protected void onPause() {
	   
	        super.onPause();
	        mySurfaceView.onPauseMySurfaceView();
	    }
	
	private void fillData() {
		try
			{
			
			Date data = new Date();
			// Dx is now in milliseconds. The deprecated Date setters take the year less 1900 and a
			// month counted from 0, and sdata keeps the current time of day. So rangetime is the
			// span, in milliseconds, from the chart's origin to now.
			Long Dx = data.getTime();
			Date sdata = new Date();
			sdata.setYear(112);
			sdata.setDate(1);
			sdata.setMonth(1);
			Long sDx = sdata.getTime();
			Long rangetime = (Dx-sDx);
			
			
			
			Uri eventsUri = CalendarContract.Events.CONTENT_URI;
			Uri extraUri = CalendarContract.ExtendedProperties.CONTENT_URI;
       
    	    String where;
    	    String lista_eventi="";
    		
    		where = "name='Business Manager'";
    		
    	 	// Each matching extended-property row yields one event id. The ids are gathered as
    	 	// quoted values joined by commas, for example '5','9', and form the IN list of the
    	 	// next query.
    	 	Cursor ce = getContentResolver().query(extraUri, null, where, null, null);
    		 if (ce.moveToFirst()) {
    			
    			 while (ce.isAfterLast() == false) {
    				 
    				 lista_eventi = lista_eventi + "'"+ce.getString(ce.getColumnIndex("event_id"))+"'";
    				 ce.moveToNext();
    				 // A comma is added only when another row follows, so the list never ends in a
    				 // comma.
    				 if(!ce.isAfterLast())
    				 {
    					 lista_eventi = lista_eventi +",";
    				 }
    			  } 
    		 }
    		 ce.close();
    		 
    		 // the closing parentheses and GROUP BY are appended to the selection to group the rows by start time
    		 Cursor c1 = getContentResolver().query(eventsUri,
									    			new String[]{"(dtstart) as data",
									    			             "sum (dtend - dtstart) as totale",
									    			             "(strftime('%Y-%m-%d',dtstart)) as data2",
									    			             "min((dtstart)) as inizio",
									    			             "max((dtstart)) as fine"},
									    			"(_id in ("+ lista_eventi +"))"+")"+")"+" "+" GROUP BY (((dtstart)", null, null);
    		 

    		 // In each grouped row, column 0 is the start time and column 1 is the summed dtend -
    		 // dtstart of the group in milliseconds.
    		 if (c1.moveToFirst()) {
     			 // Worked example: a group whose events last 2 hours in total gives 7,200,000 /
     			 // 86,400,000 × 300 + 10 = 35 units tall (8.64e7 is the number of milliseconds in
     			 // a day). A start halfway between sDx and now gives x = 200. Every bar is 3 wide
     			 // and begins at y 10.
     			 while (c1.isAfterLast() == false) {
     				 
     				// Each group's start is placed on the time axis from sDx (1 February 2012) to
     				// now, which is rangetime long and 400 wide.
    				//x,y,creftot, diftempo
    				mySurfaceView.addPath((c1.getFloat(0)-sDx)/rangetime*400, 10,3, c1.getFloat(1)/8.64e+7f*300+10);
    				

    					
    				c1.moveToNext();
    				 
    			  } 
     		 }
     		 
    		 c1.close();
    		 
    	  }
		catch (Exception ee)
		{Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();}
		
	}

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
       MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.smenumain, menu1);

        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only m_exit is handled here; every item is still passed on to the superclass.
        if (item.getItemId() == R.id.m_exit) 
        {
        		finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Draws on its own thread. The rectangles queued by addPath are drawn together on one frame
     * each time the screen resumes.
     */
    class MySurfaceView extends SurfaceView implements Runnable {
        /**
         * A new thread is made on each resume and joined on pause.
         */
        Thread thread = null;
        SurfaceHolder surfaceHolder;
        /**
         * This flag is written on the UI thread and read by the drawing loop, hence volatile.
         */
        volatile boolean running = false;
        /**
         * Filled on the UI thread by addPath and read by run. Nothing is ever removed from it.
         */
        private ArrayList<Path> cPath = new ArrayList<Path>(); 
        Random random = new Random();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      
        public MySurfaceView(Context context) {
            super(context);
            surfaceHolder = getHolder();
           }
       
        public void onResumeMySurfaceView(){         
            // The flag is set before the thread starts, so the loop sees it as true.
            running = true;
            thread = new Thread(this);
            thread.start();
 
        }
        

        
        /**
         * Builds a closed rectangle dx wide that spans y to y + dy vertically. The moveTo only
         * positions the path before addRect.
         */
        public void addPath(float x,float y,float dx,float dy)
        {
        	Path mmPath=new Path();
            mmPath.moveTo(x, y);
            mmPath.addRect(x, y+dy,x+dx, y, Path.Direction.CCW);
        	cPath.add(mmPath);
        }
        public void onPauseMySurfaceView(){
            boolean retry = true;
            // Clearing the flag ends the loop even if the surface never became valid. join then
            // blocks the UI thread until the drawing thread returns, and it retries after each
            // interruption.
            running = false;
            while(retry){
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                 // we will try it again and again...
                    e.printStackTrace();
                }
            }
        }
 
        @Override
        public void run() {
            Canvas canvas;
    		// One paint is used for every bar: a 3-pixel grey outline with no fill.
    		paint.setStyle(Paint.Style.STROKE);
    		paint.setStrokeWidth(3);
    		
    		paint.setColor(0xFF646464);
            // The loop polls until the surface is valid, draws one frame, and then breaks, which
            // ends the thread.
            while(running){
                // Nothing is drawn until the surface exists.
                if(surfaceHolder.getSurface().isValid()){
                    
                    // All paths go on one locked canvas and one post; the queue is kept, so the
                    // next resume draws them again.
                    canvas = surfaceHolder.lockCanvas();
                    for (Path mPath : cPath) { 
                        
                    
                    	

                        
                        canvas.drawPath(mPath, paint);

                        
                        
                        
                    }
                    surfaceHolder.unlockCanvasAndPost(canvas);
        			// After this break, bars added later appear only after the next resume starts
        			// a new thread.
        			break;

                    
                    
                }
            }
        }
    }
    
}
