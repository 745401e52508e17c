/*
 * Rebuilds the calendar event for one opportunity row. AggCal reads the row, lists the device
 * calendars and picks one by index, either a default or the configured value. It deletes the event
 * whose URI the row holds in calendar_ref, inserts a new all-day event spanning the opportunity's
 * dates, and attaches 15 "B.M." extended properties holding the row's fields. It ends by writing
 * the new event's URI back with updateRef, so the next call replaces this event instead of adding
 * another. Failures are swallowed, some recorded in the static errore.
 */
package com.lanvoria.lib3.crm.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.lanvoria.lib.crm.CRM_lanvoria_db;

import java.util.Calendar;
import java.util.Date;

public class AggCalendar {

    /**
     * Holds the message of the last exception caught while inserting the event or its properties;
     * shared by all calls, each error overwriting the previous one.
     */
    static String errore;
    
    /**
     * If the opportunity cursor has no first row, every field keeps its empty or zero default and
     * the event is still written from those defaults.
     */
    public static boolean AggCal(CRM_lanvoria_db mDbHelper, ContentResolver cr, Long mRowId) {

        //variabili..
        String mname = "";
        String mdescription = "";
        String contact1 = "";
        String contactazienda = "";
        String contactname ="";
        // URI of the event made by the previous call, or empty; reassigned to the new event's URI
        // once it is inserted.
        String calendar_ref ="";
 
        int mprogress =0;
        int mprobability =0;
        double mpotentiality =0;
        int mstatus =0;
        String msdata="";
        String medata="";
        String mdodata="";
        
        // Stays null if the calendar query fails, so the later CalIds[refCal] throws and is
        // caught.
        int[] CalIds = null;
        int refCal =0;
        String RefCal_acname="";
        String RefCal_actype ="";
        Uri eventsUri;
        
        
       //prendo il reference oppurtunity
         Cursor co = mDbHelper.fetchOpportunity(mRowId);

         // A string column holding NULL yields null; the date parsing below then falls back to
         // now, and the ""+ concatenations store the text "null".
         if ( co.moveToFirst())
             {
                 mname = co.getString(co.getColumnIndex("name"));
                 mdescription = co.getString(co.getColumnIndex("description"));
                 contact1 = co.getString(co.getColumnIndex("contact"));
                 contactazienda = co.getString(co.getColumnIndex("contact_company"));
                 contactname = co.getString(co.getColumnIndex("contact_name"));
                 calendar_ref = co.getString(co.getColumnIndex("calendar_ref"));
    
                 mprogress = co.getInt(co.getColumnIndex("progres"));
                 mprobability =co.getInt(co.getColumnIndex("probability"));
                 mpotentiality =co.getDouble(co.getColumnIndex("potentiality")); 
                 mstatus =co.getInt(co.getColumnIndex("status")); 
    
                 msdata= co.getString(co.getColumnIndex("cdata"));
                 medata= co.getString(co.getColumnIndex("edata"));
                 mdodata= co.getString(co.getColumnIndex("dodata"));
                 
                 
             }
            co.close();
        
        
     try {
      //leggo info dai calendari
       Uri calendars = CalendarContract.Calendars.CONTENT_URI;
       // Calendars come back in provider order with no sort, and refCal is an index into this
       // order, not a calendar _ID.
       Cursor cursor = cr.query(calendars, new String[]{CalendarContract.Calendars._ID, "calendar_displayName","account_name","account_type"}, null, null, null);
       cursor.moveToFirst();
       
      
       String[] CalNames = new String[cursor.getCount()];
       CalIds = new int[cursor.getCount()];
       
       String[] CalAccount = new String[cursor.getCount()];
       String[] CalType = new String[cursor.getCount()];
      
       // Copies each calendar row into four parallel arrays of the same length.
       for ( int i = 0; i < CalNames.length; i++) {
                 CalIds[i] = cursor.getInt(0);
                 CalNames[i] = cursor.getString(1);
                 CalAccount[i] = cursor.getString(2);
                 CalType[i] = cursor.getString(3);

                 cursor.moveToNext();
       }
      
       //calendario di default, sovrascritto dalla configurazione se presente
       if (cursor.getCount()>2)
       {refCal=2;}
       else
       {refCal=cursor.getCount()-1;} 
       
       
       // The default index chosen above: with 5 calendars it is 2, the third; with 2 it is 1; with
       // 1 it is 0; with none it is -1, which makes the array lookups below throw.
       cursor.close();
       
       
       
       //seleziono il calendario
       try {
           // The configuration value in column 1 is parsed as an index and replaces the default; a
           // missing or non-numeric value, or any other failure here, is ignored and the default
           // stays.
           Cursor cc = mDbHelper.fetchConfiguration(CRM_lanvoria_db.KEY_CHIAVE_CALENDAR);
           if (!(cc.isAfterLast()) && (cc!=null) ) 
               
           {
               refCal = Integer.parseInt(cc.getString(1));
               
           }
           cc.close();
    
      }                         
         catch (Exception e) {
         }
       
      
       // Account name and type of the chosen calendar feed the sync-adapter URI below; if refCal
       // is out of range this throws, the outer catch ignores it and both stay empty.
       RefCal_acname=CalAccount[refCal];
       RefCal_actype=CalType[refCal];
                      
      }
     catch (Exception ee )
                   {
           
         }


      eventsUri = CalendarContract.Events.CONTENT_URI;
        
       // Extended properties are written as a sync adapter, which needs the chosen calendar's
       // account name and type as query parameters.
       Uri.Builder extraUrib = CalendarContract.ExtendedProperties.CONTENT_URI
         .buildUpon()
         .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
         .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, RefCal_acname)
         .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, RefCal_actype);
        
         Uri extraUri = extraUrib.build();
       
           try  {
               // Removes the earlier event so that repeated calls replace it rather than add
               // another; a stale or failing URI is ignored.
               if (calendar_ref!=null && !calendar_ref.equals(""))
                cr.delete(Uri.parse(calendar_ref), null, null);
           }
           catch (Exception exce) {
           }
           
    try{
                                        
            ContentValues cv = new ContentValues();
            // CalIds[refCal] throws if refCal is -1 or out of range, or if CalIds is null; the
            // final catch then skips the insert, the properties and updateRef.
            cv.put(CalendarContract.Events.CALENDAR_ID, CalIds[refCal]);
            cv.put(CalendarContract.Events.TITLE, mname);
            cv.put(CalendarContract.Events.DESCRIPTION,  mdescription);

            cv.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);

            cv.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_CONFIDENTIAL);

 
            //data..
             Date prima= new Date(); 
             Date dopo=  new Date();
             
             // The start is msdata parsed with Date(String); an empty, null or unparseable value
             // ends in the catch or the else branch, and the current time is used.
             try { if (msdata!="")
                 {prima = new Date(msdata);
                 }
             else
             { prima = new Date();
             }
             }
             catch (Exception eee ) 
             
             {prima=new Date();}
             
             
             // The end starts as the do-date or now, then a parseable edata overrides it: with
             // edata empty and dodata parseable, the event ends on the dodata day.
             try {   
                 if (mdodata!="")
                 {dopo = new Date (mdodata);}
             else
             { dopo=new Date (); }
             }
             catch (Exception eee ) 
             
             { dopo=new Date();}
             
             try {   
                 if (medata!="")
                 {dopo = new Date(medata);}
             }
             catch (Exception eee ) 
             
             {}
            

             
             // Start moves to 00:01 and end to 23:59 of their own days, in the device time zone.
             prima.setHours(0);
             prima.setMinutes(1);
                
             dopo.setHours(23);
             dopo.setMinutes(59);
             
             //evento allDay: inizio e fine spostati avanti di 24 ore
             
             cv.put(CalendarContract.Events.DTSTART, prima.getTime()+(1000*60*60*24));
             // 1000*60*60*24 is 86,400,000 ms, small enough for int arithmetic before it is added
             // to the long from getTime.
             cv.put(CalendarContract.Events.DTEND, dopo.getTime()+(1000*60*60*24));       

             cv.put(CalendarContract.Events.ALL_DAY, 1);
             cv.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES ,1);

             cv.put(CalendarContract.Events.DESCRIPTION,  mdescription);

             
             // ContentValues keeps the last put for each key, so ACCESS_DEFAULT here replaces the
             // ACCESS_CONFIDENTIAL set earlier.
             cv.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
             cv.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
            

             
             // The returned URI's last path segment is the event id that every property below is
             // tied to. A null result makes those getLastPathSegment calls throw, so no properties
             // are written and updateRef is skipped.
             Uri newevent = cr.insert(eventsUri, cv);

             
             try {
                    // From here calendar_ref is the new event's URI, which the "B.M. Calendar ref"
                    // property and updateRef both store.
                    calendar_ref = newevent.toString();
                }
                catch ( Exception ee)
                
                { errore=ee.toString();}
                    
               // Each property is inserted on its own, so a failure partway leaves the earlier
               // ones in place and skips the rest.
               ContentValues cv1 = new ContentValues();
               cv1.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv1.put(CalendarContract.ExtendedProperties.NAME, "B.M. Opportunity");
               cv1.put(CalendarContract.ExtendedProperties.VALUE, ""+mRowId);
               cr.insert(extraUri, cv1);
                    
               ContentValues cv2 = new ContentValues();
               cv2.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv2.put(CalendarContract.ExtendedProperties.NAME, "B.M. Contact");
               // contact1 is passed as a parameter, so an empty contact matches nothing. The
               // contact's lookup key is stored rather than its _ID, and "" is stored when nothing
               // matches.
               Cursor c2 = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, ContactsContract.Contacts._ID+"=?", new String[]{String.valueOf(contact1)}, null);
               String lookupkey="";
               if (c2.moveToFirst())
                       lookupkey = c2.getString(0);
               c2.close();
               
               cv2.put(CalendarContract.ExtendedProperties.VALUE, ""+lookupkey);
               cr.insert(extraUri, cv2);

               ContentValues cv3 = new ContentValues();
               cv3.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv3.put(CalendarContract.ExtendedProperties.NAME, "B.M. Name");
               cv3.put(CalendarContract.ExtendedProperties.VALUE, ""+mname);
               cr.insert(extraUri, cv3);

               ContentValues cv4 = new ContentValues();
               cv4.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv4.put(CalendarContract.ExtendedProperties.NAME, "B.M. Description");
               cv4.put(CalendarContract.ExtendedProperties.VALUE, ""+mdescription);
               cr.insert(extraUri, cv4);
               
               ContentValues cv5 = new ContentValues();
               cv5.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv5.put(CalendarContract.ExtendedProperties.NAME, "B.M. Calendar ref");
               cv5.put(CalendarContract.ExtendedProperties.VALUE, ""+calendar_ref);
               cr.insert(extraUri, cv5);

               ContentValues cv6 = new ContentValues();
               cv6.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv6.put(CalendarContract.ExtendedProperties.NAME, "B.M. Company");
               cv6.put(CalendarContract.ExtendedProperties.VALUE, ""+contactazienda);
               cr.insert(extraUri, cv6);

               ContentValues cv7 = new ContentValues();
               cv7.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv7.put(CalendarContract.ExtendedProperties.NAME, "B.M. Contect name");
               cv7.put(CalendarContract.ExtendedProperties.VALUE, ""+contactname);
               cr.insert(extraUri, cv7);

               ContentValues cv8 = new ContentValues();
               cv8.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv8.put(CalendarContract.ExtendedProperties.NAME, "B.M. Status");
               // Status is put as an Integer; the other values are turned into strings with ""+.
               cv8.put(CalendarContract.ExtendedProperties.VALUE, mstatus);
               cr.insert(extraUri, cv8);

               ContentValues cv9 = new ContentValues();
               cv9.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv9.put(CalendarContract.ExtendedProperties.NAME, "B.M. Progress");
               cv9.put(CalendarContract.ExtendedProperties.VALUE, ""+mprogress);
               cr.insert(extraUri, cv9);

               ContentValues cv10 = new ContentValues();
               cv10.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv10.put(CalendarContract.ExtendedProperties.NAME, "B.M. Probability");
               cv10.put(CalendarContract.ExtendedProperties.VALUE, ""+mprobability);
               cr.insert(extraUri, cv10);

               ContentValues cv11 = new ContentValues();
               cv11.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv11.put(CalendarContract.ExtendedProperties.NAME, "B.M. Potentiality");
               // The potentiality is stored as a double, so 5 is stored as "5.0".
               cv11.put(CalendarContract.ExtendedProperties.VALUE, ""+mpotentiality);
               cr.insert(extraUri, cv11);

               ContentValues cv12 = new ContentValues();
               cv12.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv12.put(CalendarContract.ExtendedProperties.NAME, "B.M. Modify");
               // Time of this write, as the GMT text from Date.toGMTString.
               cv12.put(CalendarContract.ExtendedProperties.VALUE, new Date().toGMTString());
               cr.insert(extraUri, cv12);

               ContentValues cv13 = new ContentValues();
               cv13.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv13.put(CalendarContract.ExtendedProperties.NAME, "B.M. Start");
               // The stored date strings are kept as read, not the adjusted times used for DTSTART
               // and DTEND.
               cv13.put(CalendarContract.ExtendedProperties.VALUE, ""+msdata);
               cr.insert(extraUri, cv13);
               
               ContentValues cv14 = new ContentValues();
               cv14.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv14.put(CalendarContract.ExtendedProperties.NAME, "B.M. End");
               cv14.put(CalendarContract.ExtendedProperties.VALUE, ""+medata);
               cr.insert(extraUri, cv14);

               ContentValues cv15 = new ContentValues();
               cv15.put(CalendarContract.ExtendedProperties.EVENT_ID,newevent.getLastPathSegment());
               cv15.put(CalendarContract.ExtendedProperties.NAME, "B.M. Dodate");
               cv15.put(CalendarContract.ExtendedProperties.VALUE, ""+mdodata);
               cr.insert(extraUri, cv15);

               
                 
               // Storing the URI lets the next call delete this event before inserting again.
               mDbHelper.updateRef(mRowId,calendar_ref);
                    
            }
            catch ( Exception ee)
            
            {   errore=ee.toString();
                
                }
       
    // true is returned even when the insert block failed; that outcome shows only in errore and in
    // whether updateRef ran.
    return true;}
    
    

}
