package com.lanvoria.lib3.crm.mainTabs;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lanvoria.lib.crm.CRM_lanvoria_db;
import com.lanvoria.lib3.crm.OpportunityEdit;
import com.lanvoria.lib3.crm.OpportunityView;
import com.lanvoria.lib3.crm.R;
import com.lanvoria.lib3.crm.opportunityTabs.OpportunityFragment1;

/**
 * Shows one list row per opportunity status, with the opportunity count and the potentiality
 * totals read from CRM_lanvoria_db.
 */
public class CRM_RiepFragment extends Fragment {

	/**
	 * Request codes tell results apart in onActivityResult; only PICK_CONTACT_REQUEST is acted on
	 * there.
	 */
	int PICK_CONTACT_REQUEST = 11;
	int PICK_CAL_REQUEST = 12;
	int ACTIVITY_CREATE = 13;
	int ACTIVITY_EDIT = 14;
	int ACTIVITY_SHOW = 15;

	/**
	 * Menu item ids count up from Menu.FIRST, so each one is distinct.
	 */
	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int EXIT_ID = Menu.FIRST + 2;
	private static final int ORD_GENRES_ID = Menu.FIRST + 3;
	private static final int ORD_DURATION_ID = Menu.FIRST + 4;
	private static final int ORD_RATING_ID = Menu.FIRST + 5;
	private static final int ORD_ACTOR_ID = Menu.FIRST + 6;

	ListView lv;

	private CRM_lanvoria_db mDbHelper;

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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, container, false);

		lv = (ListView) view.findViewById(R.id.lista);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
			}
		});

		// The helper must be open before fillData runs its query. It is opened once however often
		// the view is made, and closed in onDestroy, after the activity has closed its cursors.
		if (mDbHelper == null) {
			mDbHelper = new CRM_lanvoria_db(getActivity());
			mDbHelper.open();
		}

		fillData();

		return view;
	}

	private void edita(Long id) {
		Intent i = new Intent(getActivity(), OpportunityEdit.class);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	private void visualizza(Long id) {
		Intent i = new Intent(getActivity(), OpportunityFragment1.class);
		startActivityForResult(i, ACTIVITY_SHOW);
	}

	private void fillData() {
		try {
			// The open and closed status labels come from string resources and are passed into the
			// query.
			Cursor c = mDbHelper.fetchAllTotale(
					getResources().getString(R.string.st_open),
					getResources().getString(R.string.st_close));
			// The activity manages this cursor's lifecycle, so it is not closed here.
			getActivity().startManagingCursor(c);

			// The from and to arrays pair up by position. Note that spotentiality goes to text3
			// and progress_potentiality goes to text2.
			String[] from = new String[] { "status",
					"count_opportunities", "spotentiality",
					"progress_potentiality" };
			// and an array of the views we want to bind those fields to

			int[] to = new int[] { R.id.text0, R.id.text1, R.id.text3,
					R.id.text2 };

			// Now create a simple cursor adapter and set it to display
			SimpleCursorAdapter opportunity = new SimpleCursorAdapter(
					getActivity(), R.layout.note_row_r, c, from, to);
			lv.setAdapter(opportunity);
		} catch (Exception ee) {
			// Any failure while loading is shown to the user as the exception text.
			Toast.makeText(getActivity(), ee.toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	private void gest_op() {
		int ACTIVITY_CREATE = 0;
		Intent inte = new Intent(getActivity(), OpportunityView.class);
		startActivityForResult(inte, ACTIVITY_CREATE);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == PICK_CONTACT_REQUEST)
		{
			Uri contactData = intent.getData();
			Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
			// Only the first row of the picked contact is read. An empty result starts nothing.
			if (c.moveToFirst())
			{
				// The contact's _ID column is sent on to OpportunityEdit as the "contact" extra.
				String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

				Intent i = new Intent(getActivity(), OpportunityEdit.class);
				i.putExtra("contact", contactId);
				startActivityForResult(i, ACTIVITY_CREATE);

			}
		}

	}
}
