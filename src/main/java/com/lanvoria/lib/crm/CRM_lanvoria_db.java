/*
 * Stores a CRM's opportunities and their activities in a local SQLite database, together with a
 * per-table schema version, a key/value configuration table and a trial start row. A caller builds
 * the object, calls open() so that the helper creates or opens the database, and then uses the
 * create, update, fetch and delete methods, which all work through the shared mDb handle. Each
 * fetch returns a Cursor whose computed columns (contact URIs, amounts with the currency symbol,
 * weighted potential) are built in SQL. fetchAllTempActivity reads calendar events into temporary
 * tables and joins them with opportunities. cloudAllOpportunity rebuilds the opportunity table
 * from calendar extended properties, using the static content resolver that open() sets.
 */
package com.lanvoria.lib.crm;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

public class CRM_lanvoria_db 
{
	/**
	 * Fresh databases get every column and table that updateVersion1 through updateVersion5 add,
	 * so onCreate records this number as the opportunity table's stored version.
	 */
	private static int ATT_VERSIONE=5;
	/**
	 * Primary key of the opportunity table. Activities use _idat instead, and fetchAllActivity
	 * aliases it back to _id.
	 */
	public static final String KEY_IDOP = "_id";
    public static final String KEY_IDAT = "_idat";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_STATO = "status";
    public static final String KEY_PROGRESSO = "progres";
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_POTENTIALITY = "potentiality";
    public static final String KEY_SPOTENTIALITY = "spotentiality";
    public static final String KEY_PPOTENTIALITY = "progress_potentiality";
    public static final String KEY_SDATE = "cdata";
    public static final String KEY_MDATE = "mdata";
    /**
     * Same column name as KEY_ACTIVITY_END; the opportunity and activity tables each have their
     * own edata column.
     */
    public static final String KEY_EDATE = "edata";
    public static final String KEY_DODATE = "dodata";
    public static final String KEY_ACTIVITY_OP = "idop";
    public static final String KEY_ACTIVITY_START = "sdata";
    public static final String KEY_ACTIVITY_END = "edata";
    /**
     * Same text as KEY_DESCRIPTION, which is the constant createActivity and updateActivity
     * actually use.
     */
    public static final String KEY_ACTIVITY_DESCRIPTION = "description";
    public static final String KEY_ACTIVITY_KIND= "kind";
    public static final String KEY_CALENDAR_REF= "calendar_ref";
    public static final String KEY_ACTIVITY_REF= "activity_ref";
    public static final String KEY_CONTACT_NAME="contact_name";
    public static final String KEY_CONTACT_COMPANY="contact_company";
    public static final String KEY_CONTACT_COMPOSITO="contact_composito";
    public static final String KEY_COUNT_OPPORTUNITIES="count_opportunities";
    public static final String KEY_PROBABILITY="probability";
    
    public static final String KEY_CONTACT_PHOTO="contact_photo";
    public static final String KEY_CONTACT_PHOTO_QUERY="'"+ContactsContract.Contacts.CONTENT_URI.toString()+"/' || "+KEY_CONTACT+" || '/photo' as "+KEY_CONTACT_PHOTO;
    public static final String KEY_CONTACT_URI="contact_uri";
    public static final String KEY_CONTACT_URI_QUERY="'"+ContactsContract.Contacts.CONTENT_URI.toString()+"/' || "+KEY_CONTACT+"  as "+KEY_CONTACT_URI;
    
    private static final String TAG = "CRM lanvoria Adapter";
    /**
     * Both stay null until open() runs, so every data method needs open() first.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;
    private static final String DATABASE_NAME = "CRM_lanvoria";
    public static final String DATABASE_TABLE_OPPORTUNITY = "opportunity";
    public static final String DATABASE_TABLE_ACTIVITY = "attivity";
    private static final String DATABASE_TABLE_VERSIONS= "versions";
    private static final String DATABASE_TABLE_CONFIGURAZIONE= "configuration";
    public static final String DATABASE_TABLE_TRIAL= "trial";
    
    public static final String KEY_TABLE = "table_name";
    public static final String KEY_VERSION = "version";
    
    public static final String KEY_CHIAVE = "chiave";
	
	public static final String KEY_VALORE = "valore";
	
	public static final String KEY_CHIAVE_CALENDAR = "calendar";
    
    private static final String DATABASE_CREATE_OPPORTUNITY =
        "create table opportunity (_id integer primary key autoincrement, " 
        +"name text , description text , cdata text, mdata text, edata text,"
        + " dodata text, status integer, progres integer , contact text , potentiality double, calendar_ref text,"
        + " contact_name text, contact_company text, probability integer )";

    
    private static final String DATABASE_CREATE_ACTIVITY =
            "create table attivity (_idat integer primary key autoincrement, " 
            +"idop integer , contact text not null, sdata text, edata text, description text,"
            + " kind text, activity_ref text );";
    private static final String DATABASE_CREATE_VERSIONS =
            "create table versions (table_name text primary key , version integer);";
    private static final String DATABASE_CREATE_TRIAL =
            "create table trial ( id text primary key , start string);";
    private static final String DATABASE_CREATE_CONFIGURATION =
            "create table configuration ( chiave text primary key , valore string);";
    
    /**
     * SQLiteOpenHelper runs onUpgrade only when this number rises; columns added inside version 1
     * are tracked in the versions table and applied by the updateVersion methods instead.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Static, so it is shared by every instance and set by the most recent DatabaseHelper
     * constructor; cloudAllOpportunity uses it for its toast.
     */
    private static Context ct;
    
    
    /**
     * Set in the DatabaseHelper constructor, so cloudAllOpportunity fails with a null resolver if
     * no instance has called open() yet.
     */
    private static ContentResolver cr;
    
    /**
     * Inserts one opportunity and returns the new autoincrement _id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    public long createOpportunity(String contact, String name, String description, String sdate, String mdate, 
    		String edate, String dodate, int stato, int progresso, double potentiality, String calendar_ref, 
    		String contact_name, String contact_company, int probability)
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTACT, contact);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_DESCRIPTION, description);
        initialValues.put(KEY_SDATE, sdate);
        initialValues.put(KEY_MDATE, mdate);
        initialValues.put(KEY_EDATE, edate);
        initialValues.put(KEY_DODATE, dodate);
        initialValues.put(KEY_STATO, stato);
        initialValues.put(KEY_PROGRESSO, progresso);
        initialValues.put(KEY_PROBABILITY, probability);
        initialValues.put(KEY_POTENTIALITY, potentiality);
        initialValues.put(KEY_CALENDAR_REF, calendar_ref);
        initialValues.put(KEY_CONTACT_NAME, contact_name);
        initialValues.put(KEY_CONTACT_COMPANY, contact_company);
        
        
        return mDb.insert(DATABASE_TABLE_OPPORTUNITY, null, initialValues);
    }
    
    

    /**
     * The activity's contact column is NOT NULL, so a null contact makes the insert fail and this
     * returns -1.
     */
    public long createActivity(long idop, String contact, String description, String sdate, String edate, String kind, String activity_ref)
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACTIVITY_OP, idop);
        initialValues.put(KEY_CONTACT, contact);
        initialValues.put(KEY_DESCRIPTION, description);
        initialValues.put(KEY_ACTIVITY_START, sdate);
        initialValues.put(KEY_ACTIVITY_END, edate);
        initialValues.put(KEY_ACTIVITY_KIND, kind);
        initialValues.put(KEY_ACTIVITY_REF, activity_ref);

        
        
        return mDb.insert(DATABASE_TABLE_ACTIVITY, null, initialValues);
    }
    
    
    
    /**
     * REPLACE keyed on table_name keeps a single versions row for the opportunity table and
     * overwrites its version.
     */
    public void updateVersion(int versione)   	
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TABLE, DATABASE_TABLE_OPPORTUNITY);
        initialValues.put(KEY_VERSION, versione);
        mDb.replace(DATABASE_TABLE_VERSIONS, null, initialValues);
    	
    }
    
    /**
     * Each updateVersion method applies one schema step; re-running an ALTER ADD for a column that
     * already exists raises an SQLException.
     */
    public void updateVersion1()
    {
    	mDb.execSQL("ALTER TABLE "+DATABASE_TABLE_OPPORTUNITY+" ADD calendar_ref text");
    }

    
    public void updateVersion2()
    {
    	mDb.execSQL("ALTER TABLE "+DATABASE_TABLE_ACTIVITY+" ADD activity_ref text");
    }
    
    
    public void updateVersion3()
    {
    	mDb.execSQL("ALTER TABLE "+DATABASE_TABLE_OPPORTUNITY+" ADD contact_name text");
    	mDb.execSQL("ALTER TABLE "+DATABASE_TABLE_OPPORTUNITY+" ADD contact_company text");
    	
    }
    

    
    public void updateVersion4()
    {
    	mDb.execSQL("ALTER TABLE "+DATABASE_TABLE_OPPORTUNITY+" ADD probability integer");
    	
    }
    

    
    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so it throws on any database whose configuration
     * table already exists, such as one built by onCreate.
     */
    public void updateVersion5()
    {
    	mDb.execSQL(DATABASE_CREATE_CONFIGURATION);

    	
    }
    
    /**
     * Stored schema version of the matching table
     * @param table
     * @return
     */
    public Cursor getVersion(String table)
    {
    	try{
	    	// The LIKE pattern wraps the argument in %, so any table name containing it matches.
	    	// The cursor comes back on its first row; any exception returns null, so callers must
	    	// check for null.
	    	Cursor mCursor =
	                mDb.query(true, DATABASE_TABLE_VERSIONS, new String[] {KEY_TABLE,
	                        	KEY_VERSION
	                        	}, KEY_TABLE + " like ?", new String[] {"%" + table + "%"},
	                        	null, null, null, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	        return mCursor;
    	}catch (Exception e)
    	{
    		return null;
    	}
    	
    }
    
    
    /**
     * Leaves the versions table empty, so getVersion finds no row until updateVersion writes one.
     * It also adds a trial row stamped with the current GMT time.
     */
    public void createVersion()   	
    {
    	
    	mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_VERSIONS);
    	mDb.execSQL(DATABASE_CREATE_VERSIONS);
    	mDb.execSQL("INSERT INTO trial (start) values ( '"+(new Date().toGMTString())+"' )");
    }
    
    /**
     * Creates the schema on first open and keeps the application's Context and ContentResolver in
     * the outer class's static fields.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {

        /**
         * Storing the resolver and context here is what makes them available to
         * cloudAllOpportunity after open().
         */
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        	cr=context.getContentResolver();
        	ct=context;
 
        }

        /**
         * Runs once, when getWritableDatabase finds no database. It creates all five tables and
         * then writes ATT_VERSIONE as the opportunity table's version, so no updateVersion step is
         * needed afterwards.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {

            db.execSQL(DATABASE_CREATE_OPPORTUNITY);
            db.execSQL(DATABASE_CREATE_ACTIVITY);
            db.execSQL(DATABASE_CREATE_TRIAL);
            
            db.execSQL(DATABASE_CREATE_VERSIONS);
            db.execSQL(DATABASE_CREATE_CONFIGURATION);
            
            
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_TABLE, DATABASE_TABLE_OPPORTUNITY);
            initialValues.put(KEY_VERSION, CRM_lanvoria_db.ATT_VERSIONE);
            db.replace(DATABASE_TABLE_VERSIONS, null, initialValues);
            
            

        }
        
        /**
         * Only the opportunity and activity tables are dropped before onCreate runs again, so
         * their rows are lost while trial, versions and configuration are left in place.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_OPPORTUNITY);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ACTIVITY);

            
            
            onCreate(db);
        }
    }
    
 
    public CRM_lanvoria_db(Context ctx) 
    {
        this.mCtx = ctx;
    }


    /**
     * Must be called before any other data method. getWritableDatabase triggers onCreate on first
     * use and throws when the database cannot be opened.
     */
    public CRM_lanvoria_db open() throws SQLException 
    {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper and its database; mDb must not be used again until open() is called.
     */
    public void close() 
    {
        mDbHelper.close();
    }
    

    
    /**
     *  
     * Opportunity
     * 
     */
 
    public boolean deleteOpportunity(long rowId) 
    {
        // True when a row with that id was removed. Activities whose idop points at it are left as
        // they are.
        return mDb.delete(DATABASE_TABLE_OPPORTUNITY, KEY_IDOP + "=" + rowId, null) > 0;
    }
    
    @SuppressWarnings("deprecation")
	public Cursor fetchAllOpportunity() 
    {
    	// The symbol comes from the default locale's currency and is appended as text inside the
    	// SQL, so a potentiality of 1500.0 with symbol € reads "1500.0 €".
    	java.text.NumberFormat nf=java.text.NumberFormat.getCurrencyInstance();
    	java.util.Currency c=nf.getCurrency();
        // progress_potentiality weights the amount by progress: 1500.0 at progres 40 gives 1500.0
        // * 40 / 100 = 600.0, shown as "Pot. 600.0 €". contact_composito reads "Company (Name)"
        // and becomes NULL if either part is NULL. Rows are ordered by status, then company, then
        // name.
        return mDb.query(DATABASE_TABLE_OPPORTUNITY, new String[] {KEY_IDOP, KEY_NAME,
        		KEY_DESCRIPTION, KEY_SDATE, KEY_MDATE, KEY_EDATE, KEY_STATO,KEY_PROGRESSO, KEY_CONTACT,
        		KEY_CONTACT_PHOTO_QUERY, "("+KEY_POTENTIALITY+" || ' "+c.getSymbol()+"') as " +KEY_POTENTIALITY, KEY_CALENDAR_REF, 
        		KEY_CONTACT_NAME, KEY_CONTACT_COMPANY,
        		"("+KEY_CONTACT_COMPANY+"||' ('||"+KEY_CONTACT_NAME+"||')') AS "+KEY_CONTACT_COMPOSITO, "('Pot. '|| ("+KEY_POTENTIALITY+" * "+ KEY_PROGRESSO+" / 100) || ' "+c.getSymbol()+"')" +" as " +KEY_PPOTENTIALITY, KEY_PROBABILITY}, null, null, null, null,
                KEY_STATO+" ASC , " + KEY_CONTACT_COMPANY + " ASC  , " + KEY_CONTACT_NAME + " ASC");
    }

    
    public Cursor fetchAllActivity() 
    {
        // _idat is aliased to _id so that cursor adapters, which need an _id column, can use the
        // result; rows come in id order.
        return mDb.query(DATABASE_TABLE_ACTIVITY,new String [] {KEY_IDAT+" AS _id", KEY_DESCRIPTION,KEY_ACTIVITY_START, KEY_ACTIVITY_END,
        		KEY_ACTIVITY_KIND, KEY_ACTIVITY_REF}, null, null, null, null, KEY_IDAT +" , " + KEY_IDAT );
    }
    
    /**
     * Returns calendar events linked to opportunities, with the linked opportunity's contact name
     * and company added.
     */
    public Cursor fetchAllTempActivity(){
    	Uri events;
		Uri calendarExtendedProperties;
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO) 
    	{
    	    events = Uri.parse("content://com.android.calendar/events");
    	    calendarExtendedProperties=Uri.parse("content://com.android.calendar/extendedproperties");
    	} else 
    	    if (Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.FROYO){
    	    	events = Uri.parse("content://com.android.calendar/events");
    		    calendarExtendedProperties=Uri.parse("content://com.android.calendar/extendedproperties");
    	    	
    	    } else 
    		{
    	   	        events = Uri.parse("content://calendar/events");
    	    		calendarExtendedProperties=Uri.parse("content://calendar/extendedproperties");
    		        
    		}
		String lista_eventi="";
    	// Extended properties with this name carry an opportunity id in their value column for the
    	// event in event_id.
    	String where="name='Business Manager'";
		ContentResolver cp = mCtx.getContentResolver();
    	Cursor ce;
       	ce=cp.query(calendarExtendedProperties, null, where, null, null);
    	// Dropping the temp tables first makes every call start from empty tables; temp tables
    	// live only for this connection.
    	mDb.execSQL("drop table IF EXISTS temp.ACTIVITIES ");
    	mDb.execSQL("drop table IF EXISTS temp.EVENTS ");
    	mDb.execSQL("create temp table IF NOT EXISTS ACTIVITIES (_idap integer primary key autoincrement, idop string, "
    			   +"eventid string,inizio date, fine date, title string, description string, location string)");
    	mDb.execSQL("create temp table IF NOT EXISTS EVENTS (eventid string primary key, idop string)");
    	
    	// Each property row adds an EVENTS mapping and a quoted id to lista_eventi, with commas
    	// only between items, so ids 5 and 9 give '5','9'.
    	if ( ce.moveToFirst() )
    	{
    		while ( !ce.isAfterLast()  )
    		{
    			ContentValues value = new ContentValues();
    			value.put("eventid", ce.getString(ce.getColumnIndex("event_id")));
    			value.put("idop", ce.getString(ce.getColumnIndex("value")));
    			mDb.insert("temp.EVENTS", null, value);
    			lista_eventi+="'"+ce.getString(ce.getColumnIndex("event_id"))+"'";
    			ce.moveToNext();
     			if ( !ce.isAfterLast())
     			{
     				lista_eventi+=",";
     			}
    		}
    	}
    	 
    	ce.close();
    	// Picks events whose description holds an <OP=*id*> marker, plus events named in the
    	// extended properties.
    	Cursor c=cp.query(events, null, "description like '%<OP=*%*>%' or (_id in ("+lista_eventi+"))", null, null);
     	if ( c.moveToFirst() )
    	{
    		while ( !c.isAfterLast()  )
    		{
    			// Any failure while reading one event, such as a bad marker, skips only that
    			// event.
    			try{
    				ContentValues value = new ContentValues();
	    			value.put("eventid", c.getString(c.getColumnIndex("_id")));
	    			String desc=c.getString(c.getColumnIndex(CalendarContract.Events.DESCRIPTION));
	    			if ( desc != null && desc.contains("<OP=*"))
	    			{
	    				// The opportunity id sits between "<OP=*" (5 characters) and the first
	    				// "*>". For example, "call <OP=*12*>" yields "12". A "*>" before the
	    				// marker throws here; the catch below then skips that event.
	    				value.put("idop", desc.substring(desc.indexOf("<OP=*")+5,desc.indexOf("*>")));
	    			}else
	    			{
	    				value.put("idop","");
	    			}
	    			// Start and end are stored as Date.toString text in the default time zone, not
	    			// as epoch numbers.
	    			Date inizio=new Date();
	    			inizio.setTime(c.getLong(c.getColumnIndex(CalendarContract.Events.DTSTART)));
	    			value.put("inizio", inizio.toString());
	    			Date fine=new Date();
	    			fine.setTime(c.getLong(c.getColumnIndex(CalendarContract.Events.DTEND)));
	    			value.put("fine", fine.toString());
	    			value.put("title", c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)));
	    			value.put("description", c.getString(c.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
	    			value.put("location", c.getString(c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)));
	    			mDb.insert("temp.ACTIVITIES", null, value);
    			}catch (Exception ee)
    			{
    			}
    			c.moveToNext();
    			
    	   	
    		}
    		
    	}
        c.close();
    	// A temp.ACTIVITIES row with a 'Business Manager' extended property takes its idop from
    	// it, over any idop read from the description marker. An event found only through the
    	// marker keeps the marker's idop.
    	mDb.execSQL("UPDATE temp.ACTIVITIES set idop= (SELECT idop from temp.events where temp.ACTIVITIES.eventid=temp.events.eventid)"
    			+ " where eventid in (SELECT eventid from temp.events)");
    	
    	// The inner join drops every event whose idop is empty or matches no opportunity _id; the
    	// rest are ordered by opportunity id.
    	return mDb.rawQuery("SELECT attivita._idap as _idap, attivita.idop as _idop, attivita.eventid as eventId, attivita.inizio as dtstart, attivita.fine as dtend, " +
    			"attivita.title as title, attivita.description as description, attivita.location as eventLocation,  opportunity.contact_name as " +"" +
    				"contactName, opportunity.contact_company as contactCompany from "+
    			" (TEMP.ACTIVITIES) as attivita INNER JOIN opportunity ON (opportunity._id = attivita.idop) order by attivita.idop",null);
    }
    
    
    
    
    @SuppressWarnings("deprecation")
	public Cursor fetchAllByContacts() 
    {
    	
    	// Groups by contact, so each row is one contact with _id set to the contact value and sums
    	// over that contact's opportunities. For 1000.0 at 50% and 2000.0 at 10%, potentiality
    	// shows 3000.0 and progress_potentiality shows 500.0 + 200.0 = 700.0. Name and company
    	// come from one of the group's rows.
    	java.text.NumberFormat nf=java.text.NumberFormat.getCurrencyInstance();
    	java.util.Currency c=nf.getCurrency();
       	return mDb.query(DATABASE_TABLE_OPPORTUNITY, new String[] {KEY_CONTACT+" as _id", "COUNT (*) AS "+KEY_COUNT_OPPORTUNITIES, KEY_CONTACT,  KEY_CONTACT_NAME, 
        		KEY_CONTACT_COMPANY, KEY_CONTACT_PHOTO_QUERY, KEY_CONTACT_URI_QUERY, "("+"sum("+KEY_POTENTIALITY+")" +" || ' "+c.getSymbol()+"') as "+KEY_SPOTENTIALITY,
        		"('Pot. '|| sum("+KEY_POTENTIALITY+" * "+ KEY_PROGRESSO+" / 100) || ' "+c.getSymbol()+"')" +" as " +KEY_PPOTENTIALITY}, 
        		null, null, KEY_CONTACT, null, KEY_CONTACT_COMPANY+" ASC , " + KEY_CONTACT_NAME + " ASC");
    }
    

    @SuppressWarnings("deprecation")
	public Cursor fetchAllOpportunityCompany() 
    {
        // One row per status and company pair; _id holds the group count, so several rows can
        // share the same _id.
        return mDb.query(DATABASE_TABLE_OPPORTUNITY, new String[] {"count()"+" as _id", KEY_STATO,
        		 KEY_CONTACT_COMPANY, "count()"+" as "+KEY_COUNT_OPPORTUNITIES}, null, null, KEY_STATO+" , "+KEY_CONTACT_COMPANY, null,
                KEY_STATO+" ASC , " + KEY_CONTACT_COMPANY + " ASC ");
    }
    
    

    
    
    
    @SuppressWarnings("deprecation")
	public Cursor fetchAllOpportunityStato() 
    {
        // One row per status with its opportunity count, also exposed as _id.
        return mDb.query(DATABASE_TABLE_OPPORTUNITY, new String[] {"count()"+" as _id", KEY_STATO}, null, null, KEY_STATO, null,
                KEY_STATO+" ASC ");
    }
    
    
    

    
    
    /**
     * With no selection, the two arguments are bound to the CASE placeholders in order: open
     * first, close second.
     */
    @SuppressWarnings("deprecation")
	public Cursor fetchAllTotale(String open, String close) 
    {
    	java.text.NumberFormat nf=java.text.NumberFormat.getCurrencyInstance();
    	java.util.Currency c=nf.getCurrency();
       	// Status 0 is labelled with open and any other value with close. Grouping is by the raw
       	// status, so different non-zero statuses give separate close rows.
       	return mDb.query(DATABASE_TABLE_OPPORTUNITY, new String[] {"count(*) as _id","( CASE status WHEN 0 THEN ? ELSE ? END) as status", 
        		 "count(*) as "+KEY_COUNT_OPPORTUNITIES, "("+"sum("+KEY_POTENTIALITY+")" +" || ' "+c.getSymbol()+"') as "+KEY_SPOTENTIALITY,
        		"('Pot. '|| sum("+KEY_POTENTIALITY+" * "+ KEY_PROGRESSO+" / 100) || ' "+c.getSymbol()+"')" +" as " +KEY_PPOTENTIALITY}, 
        		null, new String[] {open, close}, KEY_STATO, null, null);
    }
    

    /**
     * rowId is concatenated as a number into the WHERE clause. The cursor is moved to its first
     * row and is empty when no opportunity has that id.
     */
    public Cursor fetchOpportunity(long rowId) throws SQLException 
    {
        Cursor mCursor =mDb.query(true, DATABASE_TABLE_OPPORTUNITY, new String[] {KEY_STATO,
                		KEY_IDOP, KEY_NAME,KEY_DESCRIPTION, KEY_SDATE, KEY_MDATE, KEY_EDATE, KEY_DODATE, KEY_PROGRESSO, KEY_CONTACT_URI_QUERY,
                		KEY_CONTACT, KEY_POTENTIALITY,KEY_CALENDAR_REF, 
                		KEY_CONTACT_NAME, KEY_CONTACT_COMPANY, KEY_PROBABILITY
                		}, KEY_IDOP + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    

    /**
     * Unlike fetchAllActivity, the key comes back as _idat, not aliased to _id.
     */
    public Cursor fetchActivity(long rowId) throws SQLException 
    {
    	Cursor mCursor =mDb.query(true, DATABASE_TABLE_ACTIVITY, new String[] {KEY_IDAT, KEY_DESCRIPTION,KEY_ACTIVITY_START, KEY_ACTIVITY_END,
        		KEY_CONTACT, KEY_ACTIVITY_OP, KEY_ACTIVITY_KIND, KEY_ACTIVITY_REF}, KEY_IDAT + "=" + rowId, null,null, null, null, null);
    	if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * String.valueOf turns a null key into the text "null", so a null lookup searches for that
     * literal key.
     */
    public Cursor fetchConfiguration(String chiave) throws SQLException 
    {
    	Cursor mCursor =mDb.query(false, DATABASE_TABLE_CONFIGURAZIONE, new String[] {KEY_CHIAVE, KEY_VALORE},KEY_CHIAVE + "=?", new String[] {String.valueOf(chiave)},null, null, null, null);
    	if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchAllConfiguration() throws SQLException 
    {
    	Cursor mCursor =mDb.query(false, DATABASE_TABLE_CONFIGURAZIONE, new String[] {KEY_CHIAVE, KEY_VALORE},null, null,null, null, null, null);
    	if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    
    
    
    
    
    
    
    
    /**
     * Ensures the trial table holds a row: an empty table gets a row stamped with the current GMT
     * time, and if the table is still empty it is dropped, recreated and filled again. The cursor
     * returned is on its first row.
     */
    public Cursor fetchTrial() throws SQLException 
    {
    	Cursor mCursor =mDb.query(true, DATABASE_TABLE_TRIAL, new String[] {"id", "start"	}, null, null, null, null, null, null);
    	if (mCursor.getCount()==0)
    	{
    		mDb.execSQL("INSERT INTO trial (start) values ( '"+(new Date().toGMTString())+"' )");
    		mCursor =mDb.query(true, DATABASE_TABLE_TRIAL, new String[] {"id", "start"	}, null, null, null, null, null, null);
    	}
    	if ( (mCursor == null) || (mCursor.getCount()<=0))
    	{
	    	mDb.execSQL("DROP TABLE IF EXISTS trial");
	    	mDb.execSQL(DATABASE_CREATE_TRIAL);
	    	mDb.execSQL("INSERT INTO trial (start) values ( '"+(new Date().toGMTString())+"' )");
	    	mCursor =mDb.query(true, DATABASE_TABLE_TRIAL, new String[] {"id", "start"	}, null, null, null, null, null, null);
	    	if (mCursor != null) 
	        {
				mCursor.moveToFirst();
			}
    	} else
    	{
    		mCursor.moveToFirst();
    	}
        
        return mCursor;
    }
    

    /**
     * Overwrites every column of the activity with the given values; true when a row with that id
     * existed.
     */
    public boolean updateActivity(long rowId, long idop, String contact, String description, String sdate, String edate, String kind, String activity_ref) 
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_ACTIVITY_OP, idop);
        args.put(KEY_CONTACT, contact);
        args.put(KEY_DESCRIPTION, description);
        args.put(KEY_ACTIVITY_START, sdate);
        args.put(KEY_ACTIVITY_END, edate);
        args.put(KEY_ACTIVITY_KIND, kind);
        args.put(KEY_ACTIVITY_REF, activity_ref);


        return mDb.update(DATABASE_TABLE_ACTIVITY, args, KEY_IDAT + "=" + rowId, null) > 0;
    }
    
    /**
     * REPLACE on the chiave primary key overwrites an existing key's value or inserts a new key;
     * replace returns -1 on error, which gives false.
     */
    public boolean settaConfiguration(String chiave, String valore) 
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_CHIAVE, chiave);
        args.put(KEY_VALORE, valore);
        return mDb.replace(DATABASE_TABLE_CONFIGURAZIONE, null,args) > 0;
   
    }
    
    

    /**
     * Rewrites every column of one opportunity; true when a row with that id existed.
     */
    public boolean updateOpportunity(long rowId, String contact, String name, String description, String sdate, String mdate,  
    		String edate, String dodate, int stato, int progresso, double potentiality, String calendar_ref, String contact_name, 
    		String contact_company, int probability)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_CONTACT, contact);
        args.put(KEY_NAME, name);
        args.put(KEY_DESCRIPTION, description);
        args.put(KEY_SDATE, sdate);
        args.put(KEY_MDATE, mdate);
        args.put(KEY_EDATE, edate);
        args.put(KEY_DODATE, dodate);
        args.put(KEY_STATO, stato);
        args.put(KEY_PROGRESSO, progresso);
        args.put(KEY_PROBABILITY, probability);
        args.put(KEY_POTENTIALITY, potentiality);
        args.put(KEY_CALENDAR_REF, calendar_ref);
        args.put(KEY_CONTACT_NAME, contact_name);
        args.put(KEY_CONTACT_COMPANY, contact_company);
        
              
        return mDb.update(DATABASE_TABLE_OPPORTUNITY, args, KEY_IDOP + "=" + rowId, null) > 0;
    }

    /**
     * Putting _id in the values makes REPLACE delete any row with that id and insert this one, so
     * the row can be restored under a chosen id.
     */
    public boolean replaceOpportunity(long rowId, String contact, String name, String description, String sdate, String mdate,  
    		String edate, String dodate, int stato, int progresso, double potentiality, String calendar_ref, String contact_name, 
    		String contact_company, int probability)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_IDOP, rowId);
    	args.put(KEY_CONTACT, contact);
        args.put(KEY_NAME, name);
        args.put(KEY_DESCRIPTION, description);
        args.put(KEY_SDATE, sdate);
        args.put(KEY_MDATE, mdate);
        args.put(KEY_EDATE, edate);
        args.put(KEY_DODATE, dodate);
        args.put(KEY_STATO, stato);
        args.put(KEY_PROGRESSO, progresso);
        args.put(KEY_PROBABILITY, probability);
        args.put(KEY_POTENTIALITY, potentiality);
        args.put(KEY_CALENDAR_REF, calendar_ref);
        args.put(KEY_CONTACT_NAME, contact_name);
        args.put(KEY_CONTACT_COMPANY, contact_company);
        
              
        return mDb.replace(DATABASE_TABLE_OPPORTUNITY, null, args) > 0;
    }
    /**
     * Sets progress to 100 and the end date to the current time as GMT text, along with the given
     * status.
     */
    public boolean closeOpportunity(long rowId, int stato)
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_STATO, stato);
        args.put(KEY_EDATE, (new Date().toGMTString()));
        args.put(KEY_PROGRESSO, 100);	
        return mDb.update(DATABASE_TABLE_OPPORTUNITY, args, KEY_IDOP + "=" + rowId, null) > 0;	
    }
    
    
    /**
     * Changes only calendar_ref, the same update that updateRef performs.
     */
    public boolean refcalOpportunity(long rowId, String ref)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_CALENDAR_REF, ref);
        return mDb.update(DATABASE_TABLE_OPPORTUNITY, args, KEY_IDOP + "=" + rowId, null) > 0;	
    }
    
    
    /**
     * Clears the end date to an empty string and sets the status; progress is left unchanged.
     */
    public boolean openOpportunity(long rowId, int stato)
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_STATO, stato);
        args.put(KEY_EDATE, "");
        return mDb.update(DATABASE_TABLE_OPPORTUNITY, args, KEY_IDOP + "=" + rowId, null) > 0;
    }
    
    
    /**
     * Replaces the contact id together with its cached name and company, so the opportunity's
     * three contact fields change together.
     */
    public boolean contactOpportunity(long rowId, String contact, String contactname, String contactazienda )
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_CONTACT, contact);
        args.put(KEY_CONTACT_NAME, contactname);
        args.put(KEY_CONTACT_COMPANY, contactazienda);
        return mDb.update(DATABASE_TABLE_OPPORTUNITY, args, KEY_IDOP + "=" + rowId, null) > 0;
    }

    
    public boolean updateRef(long rowId, String ref )
    {
    	ContentValues args = new ContentValues();
        args.put(KEY_CALENDAR_REF, ref);
        return mDb.update(DATABASE_TABLE_OPPORTUNITY, args, KEY_IDOP + "=" + rowId, null) > 0;
    }
    /**
     * Rebuilds the opportunity table from calendar extended properties. Each property whose name
     * contains "B.M. Opportunity" gives an event and, in its value, the opportunity id; the
     * event's other "B.M. ..." properties supply the fields.
     */
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
    public void cloudAllOpportunity()
    {
        	// All local opportunities are deleted before anything is read from the calendar, in a
        	// transaction that is kept only when at least one opportunity is restored. If nothing
        	// is restored, or a query throws, the local rows stay as they were.
        	mDb.beginTransaction();
        	try {
        	mDb.delete(DATABASE_TABLE_OPPORTUNITY, null, null);
			Uri eventsUri = CalendarContract.Events.CONTENT_URI;
			Uri extraUri = CalendarContract.ExtendedProperties.CONTENT_URI ;
			String where="name like '%B.M. Opportunity%' ";
			Cursor ce;
			if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			{
				extraUri=CalendarContract.ExtendedProperties.CONTENT_URI;
				eventsUri = CalendarContract.Events.CONTENT_URI;
			}
			ce=cr.query(extraUri, null, where, null, null);
	        // Rows added here are not returned; only the row count is read at the end to decide
	        // whether the transaction is committed.
	        MatrixCursor mc = new MatrixCursor(new String[] {"_id", "name", "description", "cdata", "mdata", "edata",
	        		"dodata", "status", "progres", "contact" , "contact_photo", "potentiality", "calendar_ref", 
	        		"contact_name", "contact_company","contact_composito" , "progress_potentiality", "probability"}, ce.getCount());
			
			if ( ce.moveToFirst() )
        	{
        		while ( !ce.isAfterLast()  )
        		{
        			
        			where="event_id="+ce.getString(ce.getColumnIndex("event_id"));

        			Cursor cd=cr.query(extraUri, null, where, null, null);
				
        			// Fields with no matching property keep these defaults; the dates default to
        			// the current time in GMT text.
        			String contact = "";
    				String name = "";
    				String calendar_ref = Uri.withAppendedPath(eventsUri, ce.getString(ce.getColumnIndex("event_id"))).toString();
    				String description = "";
    				String company = "";
    				String contactname = "";
    				int status = 0;
    				int progress = 0;
    				int probability = 0;
    				double potentiality = 0;
    				String sdata = (new Date()).toGMTString();
    				String mdata = (new Date()).toGMTString();
    				String edata = (new Date()).toGMTString();
    				String dodata = (new Date()).toGMTString();
        			if ( cd.moveToFirst() )
	    	    	{
	    	    		while ( !cd.isAfterLast()  )
	    	    		{
	    	    			try{
		    					// The first name test that matches wins, so the order of this
		    					// chain decides which field a property fills. The "B.M.
		    					// Opportunity" row itself matches no test, and a property that
		    					// fails to read is skipped, leaving that field's default.
		    					if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Contect name"))
		    					{
		    						contactname =  cd.getString(cd.getColumnIndex("value"));
		    					}else
		    					{
		    						if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Name"))
		    						{
		    							name =  cd.getString(cd.getColumnIndex("value"));
		    						}else
		    						{
		    							if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Description"))
		    							{
		    								description =  cd.getString(cd.getColumnIndex("value"));
		    							}else
		    							{
		    								if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Company"))
		    								{
		    									company =  cd.getString(cd.getColumnIndex("value"));
		    								}else
		    								{
		    									if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Contact"))
		    									{
		    										contact =  cd.getString(cd.getColumnIndex("value"));
		    									}else
		    									{
		    										if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Status"))
		    										{
		    											status =  cd.getInt(cd.getColumnIndex("value"));
		    										}else
		    										{
		    											if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Progress"))
		    											{
		    												progress =  cd.getInt(cd.getColumnIndex("value"));
		    											}
		    											else
		    											{
		    												if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Probability"))
		    												{
		    													probability =  cd.getInt(cd.getColumnIndex("value"));
		    												}
		    												else
		    												{
		    													if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Potentiality"))
		    													{
		    														potentiality =  cd.getDouble(cd.getColumnIndex("value"));
		    													}
		    													else
		    													{
		    														if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Start"))
		    														{
		    															sdata =  cd.getString(cd.getColumnIndex("value"));
		    														}else
		    														{
		    															if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Modify"))
		    															{
		    																 mdata =  cd.getString(cd.getColumnIndex("value"));
		    															}
		    																else
		    																{
		    																	if (cd.getString(cd.getColumnIndex("name")).contains("B.M. End"))
		    																	{
		    																		edata =  cd.getString(cd.getColumnIndex("value"));
		    																	}else
		    																	{
		    																		if (cd.getString(cd.getColumnIndex("name")).contains("B.M. Dodate"))
		    																		{
		    																			dodata =  cd.getString(cd.getColumnIndex("value"));
		    																		}
		    																	}
		    																}
		    														}
		    												     }
		    											
		    												}
		    											}
		    										}
		    									}
		    								}
		    							}
		    						}
		    					}
	    	    			}catch (Exception e)
	    	    			{
	    	    				
	    	    			}
	    	    			cd.moveToNext();	    	    			
	    	    		}
	    	    	}
    				if ( cd.getCount()>0)
    				{
    					String keyid= "";
    					try{
	    				          
	    					// B.M. Contact holds a contact lookup key, turned here into the
	    					// contact's _ID. If that finds nothing, the stored name is matched
	    					// with LIKE against display names, and any failure is shown as a
	    					// toast, leaving keyid empty.
	    					Cursor c1=cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},ContactsContract.Contacts.LOOKUP_KEY +"=?", new String[]{String.valueOf(contact)}, null );
	    					if (c1.moveToFirst())
	    					keyid=c1.getString(0);
	    			        c1.close();
	    			         
	    			          if (keyid.contentEquals(""))
	    			          {
	    			          c1=cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},ContactsContract.Profile.DISPLAY_NAME +" like ?", new String[]{String.valueOf(contactname)}, null );
	    			          if (c1.moveToFirst())
	    			        	  keyid=c1.getString(0);
	    			        	  c1.close();
	    			          }
	    	    		}catch (Exception e) {
	    	    			Toast.makeText(ct, e.toString(), Toast.LENGTH_LONG).show();	    	    			
	    				}
	    				// Events without a contact name are not restored.
	    				if ( !"".equals(contactname))
	    					{
	    					mc.addRow(new Object[] {ce.getString(ce.getColumnIndex("value")), 
	    							name, description, sdata, mdata, edata, 
	    							dodata, status, progress, keyid, 
	    							"'"+ContactsContract.Contacts.CONTENT_URI.toString()+"/' || "+KEY_CONTACT+" || '/photo", potentiality, calendar_ref, 
	    							contactname, company,contactname+" "+company, potentiality, probability});
	    					// Restoring under the id taken from the "B.M. Opportunity" value lets
	    					// activity idop values and description markers keep pointing at the
	    					// same opportunity.
	    					this.replaceOpportunity(ce.getInt(ce.getColumnIndex("value")), keyid, name, description, sdata, mdata, edata, dodata,
	    						   status, progress, potentiality,calendar_ref, contactname, company, probability);
	    					}
    				}
    				
    				cd.close();
        			ce.moveToNext();	    				
        	
	    	     }
	    	}
      ce.close();
      if (mc.getCount()>0)
    	  mDb.setTransactionSuccessful();
        	} finally {
        	mDb.endTransaction();
        	}
      
      
   
    }
    
}
