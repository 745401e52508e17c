/*
 * Runs the main tabbed screen of a CRM app. On creation it picks a theme and layout by screen
 * orientation, brings the local database schema up to date step by step, then sends a license
 * status through a Handler, which builds three action-bar tabs. It also binds the in-app billing
 * service and sets up IabHelper. SKUs bought through that service set the feature flags Csv, Cloud
 * and Lic and raise the opportunity limit Opp, and these values decide menu visibility and whether
 * a new opportunity may be created. Contact-picker and purchase screens report back through
 * onActivityResult, which links contacts to opportunities and refreshes the first tab's
 * opportunity list. The flags are carried across activity recreation in the saved instance state.
 */
package com.lanvoria.app.crmtrial3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvoria.buyservice.BuyActivity;
import com.lanvoria.buyservice.util.IabHelper;
import com.lanvoria.buyservice.util.IabResult;
import com.lanvoria.buyservice.util.Inventory;
import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib2.crmcsv.CrmCsvActivity;
import com.lanvoria.lib3.crm.BusinessManagerTrial;
import com.lanvoria.lib3.crm.ConfigurationActivity;
import com.lanvoria.lib3.crm.OpportunityEdit;
import com.lanvoria.lib3.crm.exp_cloud;
import com.lanvoria.lib3.crm.mainTabs.CRM_RiepFragment;
import com.lanvoria.lib3.crm.mainTabs.CRM_SummaryFragment;
import com.lanvoria.lib3.crm.mainTabs.CRM_lanvoriaFragment;
import com.lanvoria.lib3.crm.util.AggCalendar;
import com.lanvoria.lib3.crm.webView;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.ArrayList;

public class CRM_lanvoriaTab extends ActionBarActivity {
    /**
     * Menu items whose visibility follows the feature flags; they are assigned in
     * onCreateOptionsMenu and read by abilitaVoci.
     */
    private MenuItem voceCloud, voceCsv, voceCsvA, voceLic;
    ListView lv;
    /**
     * Tabs built by startGestioneTab; tab1 holds the opportunity list and is selected again after
     * a cloud sync.
     */
    private ActionBar.Tab tab1,tab2,tab3;
    /**
     * Listener of the first tab, kept so the outer class can reach its fragment and call fillData
     * after changes.
     */
    private TabListener<CRM_lanvoriaFragment> tl1;
    IabHelper mHelper;
    /**
     * Binder to the billing service, set by mServiceConn and reset to null on disconnect;
     * ModuliAttivi queries purchases only while it is non-null.
     */
    IInAppBillingService mService;
    /**
     * Receives license status messages posted by send_message; created in onCreate before any
     * message is sent.
     */
    private Handler mHandler = null;
    /**
     * Holds "OK" or "KO" once the handler has run; it is passed to the tab fragments as an
     * argument and kept in the saved state.
     */
    private String licenza=null;
    private CRM_lanvoria_db mDbHelper;
    /**
     * Csv shows both CSV export items, Cloud shows the cloud sync item, and Lic shows the
     * insert-opportunity item; purchases in ModuliAttivi set them to true.
     */
    private Boolean Csv=false,Lic=true,Cloud=true;
    /**
     * Maximum number of opportunities before the insert action is refused; it starts from 5 and
     * each purchased SKU adds to it.
     */
    private int Opp= 5;
    /**
     * Time of the last back press in milliseconds, used for the press-twice-to-exit check.
     */
    private long backPressedTime = 0;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private AggCalendar Agg;
    private Tracker t;

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Inflates the action bar menu, keeps the four items that are shown or hidden, and applies the
     * current flags; any failure is shown as a toast, and returning true lets the menu display.
     */
    @Override
   public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        try {
            menuInflater.inflate(R.menu.actionbar2menu, menu);
            // rileva pulsanti
            voceCloud = menu.findItem(R.id.m_cloud);
            voceCsv = menu.findItem(R.id.m_export_csv);
            voceCsvA = menu.findItem(R.id.m_export_csv_activity);
            voceLic = menu.findItem(R.id.m_insert_op);
            abilitaVoci();

        } catch (Exception ee) {
            Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
    /**
     * Both CSV export items share the Csv flag. It is called after the menu is inflated and again
     * for each owned purchase, so the menu follows flag changes.
     */
    private void abilitaVoci(){
        voceCloud.setVisible(Cloud);
        voceCsv.setVisible(Csv);
        voceCsvA.setVisible(Csv);
        voceLic.setVisible(Lic);
    }
    /**
     * Dispatches on the item id. Each branch starts an activity or action and sends a "UX"
     * analytics event, and every branch ends in the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id=item.getItemId();
        if (id == R.id.m_insert_op)  {
            // Counts the rows of the opportunity cursor against the limit; with Opp 5 and 4 stored
            // opportunities the picker opens, while with 5 stored the toast appears instead.
            int countOpp = mDbHelper.fetchAllOpportunity().getCount();
            if (countOpp < Opp) {
                // The format gives field widths 1 and 2, so a count of 3 against a limit of 5
                // yields the label "Create new opportunity: 3/ 5".
                t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel(String.format("Create new opportunity: %1d/%2d",countOpp,Opp)).build());
				// Opens the system contact picker; onActivityResult handles the pick under
				// PICK_CONTACT_REQUEST and then opens OpportunityEdit.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent,CRM_lanvoriaFragment.PICK_CONTACT_REQUEST);
            }else{
                // The too_many_opportunity resource is formatted with the current limit Opp.
                Toast.makeText(this,String.format(getResources().getString(R.string.too_many_opportunity),Opp),Toast.LENGTH_LONG).show();
                t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Too many opportunity"+Opp).build());
            }
        } else if (id == R.id.m_configuration) {
            Intent intent = new Intent(this,ConfigurationActivity.class);
            startActivity(intent);
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Change Configuration").build());
        } else if (id == R.id.m_guide) {
            Intent intent = new Intent(this,webView.class);
            startActivity(intent);
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Load Guide").build());
        } else if (id == R.id.m_cloud) {
            // After the database sync, selecting tab1 runs its listener, which creates the list
            // fragment if it is missing, so the cast and fillData have a fragment to refresh.
            mDbHelper.cloudAllOpportunity();
			ActionBar actionBar = getSupportActionBar();
			actionBar.selectTab(tab1);
            ((CRM_lanvoriaFragment) tl1.mFragment).fillData();
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Cloud sync").build());
         } else if (id == R.id.m_exp_cloud) {
            Intent intent = new Intent(this,exp_cloud.class);
            startActivity(intent);
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Cloud Export").build());
        } else if (id == R.id.m_buy_item) {
            Intent intent = new Intent(this,BuyActivity.class);
            startActivity(intent);
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Try to buy").build());
        } else if (id == R.id.m_export_csv) {
            // Writes all opportunities to bm_opportunity.csv through EsportaToCSV, then offers the
            // file to any ACTION_SEND handler through a chooser; any exception is shown as a
            // toast.
            CrmCsvActivity csv = new CrmCsvActivity();
            try {
            	File file =csv.EsportaToCSV("bm_opportunity.csv", getPackageName(), mDbHelper.fetchAllOpportunity());
				Intent email = new Intent();
				email.setType("plain/text");
				email.setAction(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(Intent.createChooser(email, "Send file..."));
                t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Export Csv").build());
			} catch (Exception ee) {
                Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.m_export_csv_activity) {
            // Same export flow as above, but it writes the activity rows from fetchAllTempActivity
            // to bm_activity.csv.
            CrmCsvActivity csv = new CrmCsvActivity();
            try {
            	File file =csv.EsportaToCSV("bm_activity.csv", getPackageName(), mDbHelper.fetchAllTempActivity());
				Intent email = new Intent();
				email.setType("plain/text");
				email.setAction(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(Intent.createChooser(email, "Send file..."));
                t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Export CSV Activity").build());
			} catch (Exception ee) {
                Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.m_exit) {
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Exit").build());
            finish();
        }
    	return super.onOptionsItemSelected(item);
    }


    /**
     * Sets up the analytics tracker first, so the "Start" event is sent before any layout work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        t=((BusinessManagerTrial) getApplication()).getTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Main");
        t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Start").build());
        Resources res = getResources();
        	// The theme must be set before super.onCreate and setContentView, which is why each
        	// orientation branch makes all three calls in that order.
        	switch (res.getConfiguration().orientation) {
        		case Configuration.ORIENTATION_LANDSCAPE:
        			setTheme(R.style.Theme_TABL);
        			super.onCreate(savedInstanceState);
        			setContentView(R.layout.tabmainl);
        			break;
        		case Configuration.ORIENTATION_PORTRAIT:
        			setTheme(R.style.Theme_TABV);
                    super.onCreate(savedInstanceState);
                    setContentView(R.layout.tabmain);
                    break;
        	}
        // The insert-opportunity item is visible from the start; the purchase checks and the
        // license handler run later and read Lic afterwards.
        Lic=true;
        try {
        	mDbHelper = new CRM_lanvoria_db(this);
            mDbHelper.open();
            // The stored schema version is read from column 1 of the first row; with no cursor or
            // no row it stays 0, which makes the database be created from scratch.
            Cursor cursore=mDbHelper.getVersion("opportunity");
            int versione=0;
            if (cursore!=null) {
            	startManagingCursor(cursore);
            	if (cursore.moveToFirst()){
            		versione=cursore.getInt(1);
            	}
            }
            // Cases deliberately fall through, so each case runs its own step and every later one.
            // For example, version 1 runs steps 2, 3, 4 and 5, version 3 runs 4 and 5, version 4
            // runs only 5, and version 5 or higher matches no case. Each updateVersion(n) records
            // the version before updateVersionN runs.
            switch (versione) {
            case 0:
            	mDbHelper.createVersion();
            	mDbHelper.updateVersion(1);
            	mDbHelper.updateVersion1();
            case 1:
            	mDbHelper.updateVersion(2);
            	mDbHelper.updateVersion2();
            case 2:
            	mDbHelper.updateVersion(3);
            	mDbHelper.updateVersion3();
            case 3:
            	mDbHelper.updateVersion(4);
            	mDbHelper.updateVersion4();
            	mDbHelper.updateVersion(5);
            	mDbHelper.updateVersion5();
            	break;
            case 4:
            	mDbHelper.updateVersion(5);
            	mDbHelper.updateVersion5();
            	break;
            }

        } catch(Exception dbe) {
            // A database error is only shown as a toast, and the activity continues with whatever
            // state the helper reached.
            Toast.makeText(this,dbe.toString(),Toast.LENGTH_LONG).show();
        }
        
//    	Verifica Licenza
        mHandler = new Handler() { 
            @Override 
            public void handleMessage(Message msg) {
            	String k=msg.getData().getString("statoLicenza");
            	if (k== "OK"){
            		licenza="OK";
                    Opp=5;
                    // At this point the billing service may not be connected yet, and in that case
                    // ModuliAttivi does nothing.
                    ModuliAttivi("inapp");
                    ModuliAttivi("subs");
                    if (!Lic){
                        Toast.makeText(CRM_lanvoriaTab.this,R.string.trial_end,Toast.LENGTH_LONG).show();
                        Intent iBuy = new Intent().setClass(CRM_lanvoriaTab.this, BuyActivity.class);
                        startActivityForResult(iBuy, 17);
                    }
            		startGestioneTab();
            	}
            	if (k== "KO"){
                    licenza="KO";
                    Intent iBuy = new Intent().setClass(CRM_lanvoriaTab.this, BuyActivity.class);
                    startActivityForResult(iBuy, 17);
            	} 
            } 
        };
        // A fresh start goes through the license handler, while a recreated activity takes its
        // flags from the bundle and builds the tabs directly. Here a missing flag becomes false.
        if (savedInstanceState==null) {
            verifica_licenza();
        } else {
            licenza=(String) savedInstanceState.getSerializable("Licenza");
            Csv=(Boolean) savedInstanceState.getSerializable("Csv");
            if (Csv==null) Csv=false;
            Cloud=(Boolean) savedInstanceState.getSerializable("Cloud");
            if (Cloud==null) Cloud=false;
            Lic=(Boolean) savedInstanceState.getSerializable("Lic");
            if (Lic==null) Lic=false;
            startGestioneTab();
        }
//      Inapp check
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binds to the Play billing service; mServiceConn stores the binder when the connection
        // arrives, and onDestroy unbinds while it is set.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
        // IabHelper setup is asynchronous. On success it queries the inventory, and
        // mGotInventoryListener receives the result.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new 
            IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) 
            {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;                
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        Agg=new AggCalendar();
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            Opp = 5;
            ModuliAttivi("inapp");
            ModuliAttivi("subs");
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
       
    /**
     * Logs the message as an error and also shows it in a dialog through alert.
     */
    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Shows a dialog with a single OK button whose null listener just dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * Log tag shared by the billing setup and the inventory callbacks.
     */
    static final String TAG = "BusinessManager";

    @Override 
    protected void onDestroy() { 
        // A non-null mService means the connection was made, which is the case where the service
        // is unbound before the activity is destroyed.
        if (mService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy(); 
    }
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    
        @Override
        public void onServiceConnected(ComponentName name, 
           IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
   
    /**
     * Asks the billing service (API version 3) for owned items of the given type, "inapp" or
     * "subs". On response code 0 it walks the owned SKUs, and each known SKU turns flags on or
     * adds to Opp, with a toast and an analytics event. No flag is turned off here. Any exception
     * ends the scan with a short toast.
     */
    public void ModuliAttivi(String type){
        IInAppBillingService mService=this.mService;
        try {
            if (mService != null)
            {
                Bundle ownedItems = this.mService.getPurchases(3, this.getPackageName(), type, null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String>  purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String>  signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken =
                                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        // The SKU, purchase data and signature lists are parallel, so index i
                        // refers to the same purchase in all three.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);
                            if (sku.equalsIgnoreCase("csv_001")) {
                                Csv=true;
                                messages("CSV actived");
                            }
                            if (sku.equalsIgnoreCase("cld_001")) {
                                Cloud=true;
                                messages("Cloud sync actived");
                            }
                            if (sku.equalsIgnoreCase("lic_001")) {
                                Lic=true;
                                // Adding 999999 lifts the limit far above any realistic count;
                                // from a base of 5 it becomes 1000004.
                                Opp=Opp+999999;
                                messages("Lic. actived");
                            }
                            if (sku.equalsIgnoreCase("add_005")) {
                                // Additions stack, so owning add_005 and add_010 on top of the
                                // base of 5 gives a limit of 20.
                                Opp=Opp+5;
                                messages("Add 5 opp. actived");
                            }
                            if (sku.equalsIgnoreCase("add_010")) {
                                Opp=Opp+10;
                                messages("Add 10 opp. actived");
                            }
                            if (sku.equalsIgnoreCase("add_025")) {
                                Opp=Opp+25;
                                messages("Add 25 opp. actived");
                            }
                            if (sku.equalsIgnoreCase("add_infinite")) {
                                Opp=Opp+999999;
                                messages("Infinite opp. actived");
                            }
                            if (sku.equalsIgnoreCase("onemonth")) {
                                Lic=true;
                                Opp=Opp+999999;
                                messages("One mounth actived");
                            }
                            if (sku.equalsIgnoreCase("oneyear")) {
                                Lic=true;
                                Opp=Opp+999999;
                                messages("One year actived");
                            }
                            if (sku.equalsIgnoreCase("oneyearfull")) {
                                Lic=true;
                                Cloud=true;
                                Csv=true;
                                Opp=Opp+999999;
                                messages("Full actived");
                            }
                            // Re-applies visibility after each owned item, so the menu reflects
                            // the flags gathered so far.
                            abilitaVoci();
                        }
                    }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error retrieve lic", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shows the message as a short toast and sends it as an analytics event with the action
     * "messages".
     */
    private void messages(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
        t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("messages").setLabel(message).build());
    }
    @Override
    public void onResume() {
        super.onResume();
        
    	}
	/**
	 * Switches the action bar to tab navigation and adds three tabs. Each TabListener uses its
	 * tab's label as the fragment tag, so the labels must differ to keep the fragments apart. All
	 * three tabs share one args bundle, which holds the flag values as they are at this moment and
	 * becomes the fragment arguments on first creation.
	 */
	public void startGestioneTab(){
		
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setLogo(R.drawable.icon);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        tl1 = new TabListener<CRM_lanvoriaFragment>(this, getString(R.string.tb_opportunity), CRM_lanvoriaFragment.class);
        tab1 = actionBar.newTab().setText(R.string.tb_opportunity).setTabListener(tl1);
        Bundle args=new Bundle();
    	args.putBoolean("Csv", Csv);
    	args.putBoolean("Lic", Lic);
    	args.putBoolean("Cloud", Cloud);
    	args.putString("Licenza", licenza);
        tab1.setTag(args);
        actionBar.addTab(tab1);
		tab2 = actionBar.newTab().setText(R.string.tb_cntsummary).setTabListener(new TabListener<CRM_SummaryFragment>(this, getString(R.string.tb_cntsummary), CRM_SummaryFragment.class));
        tab2.setTag(args);
        actionBar.addTab(tab2);
		tab3 = actionBar.newTab().setText(R.string.tb_summary).setTabListener(new TabListener<CRM_RiepFragment>(this, getString(R.string.tb_summary), CRM_RiepFragment.class));
        tab3.setTag(args);
        actionBar.addTab(tab3);
	}
	/**
	 * Stores the flags, the license status and the limit so a recreated activity can skip the
	 * license check.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("Licenza", licenza);
        savedInstanceState.putSerializable("Csv", Csv);
        savedInstanceState.putSerializable("Cloud", Cloud);
        savedInstanceState.putSerializable("Lic", Lic);
        savedInstanceState.putSerializable("Opp", Opp);
		
	}
    /**
     * Runs after onCreate, so the tabs were already built from the values restored there. Here a
     * missing Lic becomes true, and a limit of 0 falls back to 5.
     */
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        licenza=(String) savedInstanceState.getSerializable("Licenza");
        Csv=(Boolean) savedInstanceState.getSerializable("Csv");
        if (Csv==null) Csv=false;
        Cloud=(Boolean) savedInstanceState.getSerializable("Cloud");
        if (Cloud==null) Cloud=false;
        Lic=(Boolean) savedInstanceState.getSerializable("Lic");
        if (Lic==null) Lic=true;
        Opp=(Integer) savedInstanceState.getSerializable("Opp");
        if (Opp==0) Opp=5;
	}

    /**
     * Posts an "OK" status to the handler, which then recounts purchases and builds the tabs.
     */
    public void verifica_licenza(){
         send_message("OK");
    }

	// Messaggeria con controllo di licenza
	public void send_message(String testo) {
		Message msg = mHandler.obtainMessage();
	    Bundle b = new Bundle();
	    b.putString("statoLicenza", testo);          
	    msg.setData(b); 
	    mHandler.sendMessage(msg);

	} 
	/**
	 * Keeps one fragment per tab, creates it lazily on first selection, and then attaches or
	 * detaches it, so a fragment keeps its state while another tab is shown.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
	    private Fragment mFragment;
	    private final Activity mActivity;
	    private final String mTag;
	    private final Class<T> mClass;


	    public TabListener(Activity activity, String tag, Class<T> clz) {
	        mActivity = activity;
	        mTag = tag;
	        mClass = clz;
	        // A fragment restored with the activity is taken over, detached until its tab is selected.
	        mFragment = ((ActionBarActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
	        if (mFragment != null)
	            ((ActionBarActivity) activity).getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
	    }
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        // Check if the fragment is already initialized
	        if (mFragment == null) {
	            // If not, instantiate and add it to the activity
	            mFragment = Fragment.instantiate(mActivity, mClass.getName(),
	                    (Bundle) tab.getTag());
	            // Adds the fragment under its tag so the constructor can find it by that tag after
	            // the activity is recreated.
	            ft.add(android.R.id.tabcontent, mFragment, mTag);
	        } else {
	            // If it exists, simply attach it in order to show it
	            ft.attach(mFragment);
	        }
	    }

	    /**
	     * Detaching rather than removing keeps the fragment instance for the next attach.
	     */
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        if (mFragment != null) {
	            // Detach the fragment, because another one is being attached
	            ft.detach(mFragment);
	        }
	    }

	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        // User selected the already selected tab. Usually do nothing.
	    }
	}

    /**
     * Exits only on a second press within 2000 ms of the first. For example, a press at 10000
     * followed by one at 11500 exits (difference 1500), while one at 12500 gives a difference of
     * 2500, shows the toast again and stores 12500. The first press always shows the toast,
     * because the timestamp starts at 0.
     */
    @Override
    public void onBackPressed() {
        long t1=System.currentTimeMillis();
        if (t1-backPressedTime>2000){
            backPressedTime=t1;
            Toast.makeText(this,"Press back again to exit",Toast.LENGTH_SHORT).show();
        }else {
            super.onBackPressed();
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Close by backpressed").build());
            // Dispatch any hits that have not yet been sent.
            ((BusinessManagerTrial) getApplication()).getAnalytics().dispatchLocalHits();
            finish();
        }

    }

    /**
     * A result with no data intent only refreshes the opportunity list. Otherwise the request code
     * decides the work: 17 recounts purchases after BuyActivity, PICK_CONTACT_CHANGE attaches a
     * picked contact to an existing opportunity, and PICK_CONTACT_REQUEST starts creating a new
     * one. The list is refreshed in each case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent intent) {
    	if (intent == null) {
            ((CRM_lanvoriaFragment) tl1.mFragment).fillData();
    	} else {
            if (requestCode == 17) {
                // Resets the limit before recounting, because ModuliAttivi only adds to it.
                Opp=5;
                ModuliAttivi("inapp");
                ModuliAttivi("subs");
                if (!Lic) {
                    Toast.makeText(CRM_lanvoriaTab.this, R.string.trial_end_disable, Toast.LENGTH_LONG).show();
                }
            }
    		if (requestCode==CRM_lanvoriaFragment.PICK_CONTACT_CHANGE && intent!=null) {
    			Uri contactData = intent.getData();  
                Cursor c = getContentResolver().query(contactData, null, null, null, null);

                // Reads the contact's _ID from the picked contact URI; the name and company are
                // then looked up by that id.
                if (c.moveToFirst() && !c.isAfterLast()) {  
                    String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String contactname="";
                    String contactazienda="";
                    ContentResolver cr = getContentResolver();
                    Cursor cursor=null;
                    Uri uri = ContactsContract.Contacts.CONTENT_URI;
                      String[] projection = new String[] {
                         ContactsContract.Contacts.DISPLAY_NAME,
                         ContactsContract.Contacts._ID
                      };
                      // Looks up the display name by contact id; if no row matches, the name stays
                      // an empty string.
                      String selection =
                    	         ContactsContract.Contacts._ID +
                                 " = ?";
                      String[] selectionArgs = new String[] { contactId };
                      String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC"; // o DESC
                      cursor = cr.query(uri,
                                      projection,
                                      selection,
                                      selectionArgs,
                                      sortOrder);
                      if(cursor.moveToNext()) {
                         contactname = cursor.getString(0);
                      }
                      cursor.close();

                      uri = ContactsContract.Data.CONTENT_URI;
				      String[] projection2 = new String[] {
				         ContactsContract.Data.DATA1,
				         ContactsContract.Data.DATA4,
				         ContactsContract.Data.MIMETYPE,
				         ContactsContract.Data.CONTACT_ID
				      };
					  // Selects the contact's organization row in the Data table, where DATA1
					  // holds the company name; without such a row the company stays empty.
					  selection = ContactsContract.Data.CONTACT_ID +
						  " = ? and " + ContactsContract.Data.MIMETYPE + " = ?";
				      selectionArgs = new String[] { contactId,
						  ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
				      sortOrder = ContactsContract.Data.MIMETYPE + " ASC";
				      cursor = cr.query(uri,
				                     projection2,
				                     selection,
				                     selectionArgs,
				                     sortOrder);
				      if(cursor.moveToNext()) {
				    	  contactazienda = cursor.getString(0);
				      }
				      cursor.close();

                    // An OpId of 0 means no opportunity id was passed, and in that case nothing is
                    // stored.
                    long IdOpportunity=intent.getLongExtra("OpId",0);
                    if (IdOpportunity!=0) {
                        mDbHelper.contactOpportunity(IdOpportunity,contactId,contactname,contactazienda);
                        AggCalendar.AggCal(mDbHelper, getContentResolver(), IdOpportunity);
                    }

            	}
    		}
    		if (requestCode==CRM_lanvoriaFragment.PICK_CONTACT_REQUEST) {
    			Uri contactData = intent.getData();  
                // managedQuery ties the cursor to the activity lifecycle, so it is not closed
                // here.
                Cursor c = managedQuery(contactData, null, null, null, null);

                if (c.moveToFirst()) {  
                    String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    // Passes the contact id to OpportunityEdit; its ACTIVITY_CREATE result comes
                    // back here and triggers a list refresh.
                    Intent i = new Intent(this, OpportunityEdit.class);
                    i.putExtra("contact", contactId);
            		startActivityForResult(i, CRM_lanvoriaFragment.ACTIVITY_CREATE);
            	}
            }
            ((CRM_lanvoriaFragment) tl1.mFragment).fillData();
            super.onActivityResult(requestCode, resultCode, intent);
    	}
    }
}
