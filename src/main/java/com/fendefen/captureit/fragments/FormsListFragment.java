/*
 * Shows the current user's form records in three tabs: local records read from the on-device
 * database, online records fetched from a web service, and a calendar. Tapping a local record
 * makes it the application's current record, saves it, builds the navigation drawer items and
 * opens FormsActivity, or first asks for an address update when online and the address has no
 * UPRN. Tapping an online property fetches its filled forms, groups them by modified date for a
 * revisions dialog, and turns the chosen group into started forms that are saved together with a
 * new record before FormsActivity opens. The "latest forms" menu action fetches the assigned form
 * ids, then starts one request per id; a shared counter decides when every reply has arrived and
 * the forms can be stored. Results from the dialogs and activities all return through
 * onActivityResult, keyed by the request codes below.
 */
package com.fendefen.captureit.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.InstanceInfoActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.adapters.FormListAdapter;
import com.fendefen.captureit.adapters.OnlineFormListAdapter;
import com.fendefen.captureit.classes.DateComparator;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.FormRecordItem;
import com.fendefen.captureit.classes.FormResult;
import com.fendefen.captureit.classes.IntComparator;
import com.fendefen.captureit.classes.NavigationDrawerItem;
import com.fendefen.captureit.classes.OnlineForm;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.MySQLiteHelper;
import com.fendefen.captureit.helpers.NetworkClient;
import com.fendefen.captureit.helpers.NetworkReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormsListFragment extends Fragment {

	private ListView formsListView, formsOnlineListView;
	/**
	 * Filled by populateFormRecordList from database records or by populateOnlineList from fetched
	 * properties; each item pairs a display address with its FormRecord.
	 */
	private ArrayList<FormRecordItem> formRecordItems;
	/**
	 * Root layout, kept so that adapters and intents can use its context; it stays null when
	 * onCreateView receives no container.
	 */
	private View view = null;
	private TabHost myTabHost;
	/**
	 * One progress dialog is shared by the service tasks: each onPreExecute may replace it, and
	 * the matching onPostExecute dismisses whichever dialog is current.
	 */
	private ProgressDialog progress;
	/**
	 * Properties from the last successful GetPropertiesForUser reply, deduplicated and sorted in
	 * place by cleanPropertyList.
	 */
	private ArrayList<FormAddress> propertyList;
	/**
	 * Filled forms for the property last tapped, sorted with DateComparator; both the revision
	 * grouping and getStartedForms read from it.
	 */
	private ArrayList<OnlineForm> onlineFormsList;
	/**
	 * Date groups shown in the revisions dialog; getStartedForms uses the dialog's result code as
	 * an index into this list.
	 */
	private ArrayList<ArrayList<OnlineForm>> groupedOnlineFormList;
	
	private FormListAdapter adapter;
	private OnlineFormListAdapter onlineAdapter;
	private CalendarView cal;
	
	/**
	 * Rows of formRecordItems that match the current search text; setUpFormsList shows this list
	 * when called with filtered set to true.
	 */
	private ArrayList<FormRecordItem> filteredFormRecordItems;
	/**
	 * The dialog fragment shown most recently; onActivityResult dismisses it, so it has to be the
	 * dialog whose result is arriving.
	 */
	private DialogFragment dialogFrag;
	/**
	 * Set to false when the assigned form ids arrive and to true when each form batch is received.
	 */
	boolean success;
	
	/**
	 * Request codes passed to setTargetFragment or startActivityForResult and matched in
	 * onActivityResult. The record info activity is started with 5, which onActivityResult does
	 * not match, so its result is ignored.
	 */
	private static final int ADDRESS_DIALOG = 1, FORMS_FRAGMENT = 2, ADDRESS_UPDATE_DIALOG = 3, REVISIONS_LIST_DIALOG = 4, MULTI_SELECT_FORMS = 8;
	
	/**
	 * Builds the UI only when a container is supplied; otherwise it returns null and leaves every
	 * field unset.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			// inflate the layout/view
			view = inflater.inflate(R.layout.fragment_forms_list, container, false);
			
			if(view != null) {
				myTabHost = (TabHost)view.findViewById(R.id.tabHost);
				// setup() has to run before addTab on a TabHost that is found by id.
				myTabHost.setup();
				
				// The tab tags are the ids that tabChangeListener switches on. Tab order matters
				// because onActivityResult clicks child 0 to return to the local tab.
				myTabHost.addTab(myTabHost.newTabSpec("tabDevice").setIndicator("Local Records").setContent(R.id.tabDevice));
				myTabHost.addTab(myTabHost.newTabSpec("tabOnline").setIndicator("Online Records").setContent(R.id.tabOnline));

				myTabHost.addTab(myTabHost.newTabSpec("tabCal").setIndicator("Calendar").setContent(R.id.tabCal));
				
				// The calendar view is also stored on MyApplication.
				cal = (CalendarView)view.findViewById(R.id.cal);
				MyApplication.setCurrentCalendarView(cal);
				
				
				// Recolours the title text of each tab; this relies on every indicator view
				// containing android.R.id.title, which is true for the plain string indicators
				// added above.
				for(int i=0;i<myTabHost.getTabWidget().getChildCount();i++) {
                    TextView tv = (TextView)myTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.black));
                }
				
				myTabHost.setOnTabChangedListener(tabChangeListener());
				
		        // The action bar title is the user's full name and number joined by " - ".
		        String user = MyApplication.getCurrentUser().getFullName()+ " - " + MyApplication.getCurrentUser().getFendefenNo();	
		        
		        // Set logo
		        ((MainActivity)getActivity()).changeBackground(getResources().getColor(R.color.holo_light));
		        Drawable logo;
		        // With a user theme, the logo is decoded from the internal file that getBitmap
		        // reads, and getBitmap returns null if that file is missing. Without a theme, the
		        // bundled drawable is used.
		        if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
		        	if(!MyApplication.networkConnectionFound(getActivity())) {
		        		logo = new BitmapDrawable(getResources(), getBitmap("logo"));
		        	} else {
		        		logo = new BitmapDrawable(getResources(), getBitmap("logo"));
		        	}
		        }
		        // If user theme is unavailable, use original CaptureIT logo
		        else {
		        	logo = getResources().getDrawable(R.drawable.login_logo1);
		        }
		        
		        // The action bar is configured only when the activity has one.
		        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		        if (actionBar != null) {
					actionBar.setDisplayUseLogoEnabled(true);
					actionBar.setDisplayShowHomeEnabled(true);
					actionBar.setIcon(logo);
					
					actionBar.setTitle(user);
					actionBar.show();
		        }
				
				// Needed so that onOptionsItemSelected receives the menu actions.
				setHasOptionsMenu(true);
				
				// Both list tabs take the theme's main colour, or the orange resource colour when
				// the user has no theme.
				TableLayout tabDevice = (TableLayout) view.findViewById(R.id.tabDevice);
				if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
					tabDevice.setBackgroundColor(MyApplication.getCurrentUser().getUserTheme().getmaincolour());
				} else {
					tabDevice.setBackgroundColor(getResources().getColor(R.color.trackerOrange));
				}
				
				TableLayout tabOnline = (TableLayout) view.findViewById(R.id.tabOnline);
				if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
					tabOnline.setBackgroundColor(MyApplication.getCurrentUser().getUserTheme().getmaincolour());
				} else {
					tabOnline.setBackgroundColor(getResources().getColor(R.color.trackerOrange));
				}
				
				EditText searchFormsEditText = (EditText) view.findViewById(R.id.searchFormsEditText);
				// With false, this watcher filters the local records list.
				searchFormsEditText.addTextChangedListener(searchWatcher(false));
				
				EditText searchFormsOfflineEditText = (EditText) view.findViewById(R.id.searchFormsOfflineEditText);
				// With true, this box filters the online list.
				searchFormsOfflineEditText.addTextChangedListener(searchWatcher(true));
				
				formsListView = (ListView) view.findViewById(R.id.formsListView);
				formsListView.setOnItemClickListener(onDeviceItemClickListener());
				// A long press opens the record options. Returning true consumes the event, so a
				// normal click is not also delivered.
				formsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i,
							long l) {
						formsetOptions(i);
				        return true;
					}
				});
				
				formsOnlineListView = (ListView) view.findViewById(R.id.formsOnlineListView);
				formsOnlineListView.setOnItemClickListener(onOnlineItemClickListener());
			}
			
			// When forms are not cached and a connection is available, the current user forms are stored on the internal db;
			// otherwise user forms are loaded from the internal db
			if (!MyApplication.isUsingCachedForms() && MyApplication.networkConnectionFound(getActivity())) { 
				// Writes the forms the user already holds to the database on a background thread;
				// the else branch reads them back synchronously instead.
				new saveUserFormsToDb().execute();
			} else {
				loadUserFormsFromDb();
			}
			
			// The local tab is shown first, so its list is filled here; later refreshes come from
			// the tab listener and from activity results.
			populateFormRecordList();

			// Calls the receiver directly with an empty intent so its onReceive logic runs once
			// when the view is created.
			new NetworkReceiver().onReceive(getActivity(), new Intent());
		}
		
		return view;
	}
	
	/**
	 * Returns false for items it does not know, so other handlers can process them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.new_job:
				// A new job starts with the address lookup; its OK result leads on to form
				// selection in onActivityResult.
				showAddressLookup(ADDRESS_DIALOG, false, false);
				return true;
				
			case R.id.get_latest_forms:
				if(MyApplication.networkConnectionFound(getActivity())) {
					getLatestForms();
				} else {
					updateUser("No Internet connection detected, please connect to the Internet to download latest forms", Toast.LENGTH_LONG);
				}
				return true;
				
			case R.id.settings:
				showSettingsDialog();
				return true;
				
			case R.id.logout:
				promptLogout();
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Choosing Yes replaces this fragment in fragmentContainer with the logon screen; no stored
	 * data is cleared here.
	 */
	private void promptLogout() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme);
		alert.setTitle("Logout");
		alert.setMessage("Are you sure you want to logout?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
						
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new LogonFragment()).commit();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.dismiss();
		  }
		});
		AlertDialog settingsDialog = alert.create();
		settingsDialog.show();
		// The width is fixed at 800 pixels. setLayout is called after show() so the dialog window
		// exists and its first layout does not override the size.
		settingsDialog.getWindow().setLayout(800,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	private void showSettingsDialog() {
		View view = View.inflate(getActivity(), R.layout.settings_dialog, null);
		TextView version = (TextView) view.findViewById(R.id.versionTextView);
		version.setText(MyApplication.VersionNumber(getActivity()));
		final Switch mediaSwitch = (Switch) view.findViewById(R.id.mediaSwitch);
		// A media rule of 1 turns the switch on; any other value leaves it off.
		if(MyApplication.getCurrentUser().getMediaRule() == 1) {
			mediaSwitch.setChecked(true);
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme);
		alert.setTitle("Settings");
		alert.setView(view);
		
		
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
            	// The switch state maps back to 1 (checked) or 0.
            	int mediaRule = 0;
            	if(mediaSwitch.isChecked()) {
            		mediaRule = 1;
            	}
            	
				// The database row is updated first, then the in-memory user. If open() fails, the
				// in-memory rule still changes. Exceptions are only logged.
				try {
					DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		            if (dbHelper.open()) {
		            	dbHelper.updateSettingsByUserID(MyApplication.getCurrentUser().getUserId(), mediaRule);
		            	dbHelper.close();
		            }
					
					MyApplication.getCurrentUser().setMediaRule(mediaRule);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

		
		AlertDialog settingsDialog = alert.create();
		settingsDialog.show();
		settingsDialog.getWindow().setLayout(800,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	// Handle for listView long press items
	protected void formsetOptions(final int position) {
		if(getActivity() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme);
			alert.setTitle("Record Options");
			alert.setMessage("Would you like to view Record Info or delete Local Record?");
			alert.setCancelable(false);
			alert.setPositiveButton("View Info", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Bundle bundle = new Bundle();
					// The info activity receives the record serialized under the key "formSet".
					FormRecord formRecord = adapter.getItem(position).getFormRecord();
					bundle.putSerializable("formSet", formRecord); 
					Intent intent = new Intent(view.getContext(), InstanceInfoActivity.class);
					intent.putExtras(bundle); 
					startActivityForResult(intent, 5);
				}
			});
			
			alert.setNeutralButton("Delete Record", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deleting goes through a second confirmation in removeFormRecord.
					removeFormRecord(position);
					dialog.dismiss();
				}
			});
			
			alert.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Reads the internal file named by the filename followed by the user id, so "logo" for user 42
	 * reads "logo42". It returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap getBitmap(String filename) {
        Bitmap thumbnail = null;                // default
        
        try {
        	File filePath = getActivity().getFileStreamPath(filename + String.valueOf(MyApplication.getCurrentUser().getUserId()));
    		FileInputStream fi = new FileInputStream(filePath);
    		thumbnail = BitmapFactory.decodeStream(fi);
        } catch (Exception e) {
            Log.e("getThumbnail()", e.getMessage());  
        }             
         
        return thumbnail;
    }
	
	/**
	 * The lookup dialog reports to this fragment's onActivityResult with the given request code;
	 * update and fromMulti are passed to it unchanged. Because it is not cancelable, the dialog
	 * can only end through its own buttons.
	 */
	private void showAddressLookup(int request, boolean update, boolean fromMulti) {
		if(getFragmentManager() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        ft.addToBackStack(null);
	        dialogFrag = AddressLookupDialog.newInstance(update, fromMulti, false);
	        dialogFrag.setTargetFragment(this, request);
	        dialogFrag.setCancelable(false);
	        dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
		}
	}
	
	/**
	 * Opens form selection for the record returned by the address lookup; its result arrives as
	 * MULTI_SELECT_FORMS.
	 */
	private void showFormSelection(int request, FormRecord formRecord) {
		if(getFragmentManager() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        ft.addToBackStack(null);
	        dialogFrag = MultiSelectFormFragment.newInstance(formRecord);
	        dialogFrag.setTargetFragment(this, request);
	        dialogFrag.setCancelable(false);
	        dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
		}
	}
	
	/**
	 * Regroups onlineFormsList by date just before opening. Unlike the other dialogs, this one
	 * stays cancelable.
	 */
	private void showRevisionsList(int request) {
		if(getFragmentManager() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        
	        ft.addToBackStack(null);
	        // Kept in a field because getStartedForms later indexes it with the dialog's result
	        // code.
	        groupedOnlineFormList = sortedOnlineForms();
	        dialogFrag = RevisionsListDialog.newInstance(groupedOnlineFormList);
	        dialogFrag.setTargetFragment(this, request);
	        dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
		}
	}
	
	/**
	 * Reloads the records from the database into the current user, then builds one row for each
	 * record whose address loads; records without an address are left out. The address text joins
	 * the non-empty lines and the city with ", " and always ends with the postcode, so "1 High
	 * St", "", "", "Leeds", "LS1 1AA" gives "1 High St, Leeds, LS1 1AA".
	 */
	private void populateFormRecordList() {
		try {
			// If the load returns null, the list is not rebuilt and the previous adapter stays in
			// place.
			MyApplication.getCurrentUser().setFormRecords(loadUserFormRecordsFromDb());
			if(MyApplication.getCurrentUser().getFormRecords() != null) {
				formRecordItems = new ArrayList<FormRecordItem>(MyApplication.getCurrentUser().getFormRecords().size());
				for(FormRecord formRecord: MyApplication.getCurrentUser().getFormRecords()) {
					FormAddress currentAddress = null;
					
					try {
						currentAddress = loadAddressFromDb(formRecord.getAddressId());
					} catch (SQLiteException ex) {
						ex.printStackTrace();
					}
					if (currentAddress != null) {
						String address = "";
						if (!currentAddress.getAddressLine1().equals("")) {
							address = currentAddress.getAddressLine1() + ", ";
						}
						if (!currentAddress.getAddressLine2().equals("")) {
							address = address + currentAddress.getAddressLine2() + ", ";
						}
						if (!currentAddress.getAddressLine3().equals("")) {
							address = address + currentAddress.getAddressLine3() + ", ";
						}
						if (!currentAddress.getCity().equals("")) {
							address = address + currentAddress.getCity() + ", ";
						}
						address = address + currentAddress.getPostcode();
						FormRecordItem formRecordItem = new FormRecordItem(address, formRecord);
						formRecordItems.add(formRecordItem);
					}
				}

				
				// Shows the unfiltered list, even if a search box still holds text.
				setUpFormsList(false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void populateOnlineList() {
		// The online tab reuses formRecordItems, so the field holds whichever list was built last.
		// The search boxes read from it, and switching back to the Local
		// tab rebuilds the local list.
		formRecordItems = new ArrayList<FormRecordItem>();
		// Removes duplicate properties and sorts the rest in reverse natural order before rows are
		// built.
		cleanPropertyList();
		for(FormAddress formAddress: propertyList) {
			// Unlike the local list, addressLine1 is always included; the parser keeps only
			// properties that have an addressLine1.
			String address = formAddress.getAddressLine1() + ", ";
			if (!formAddress.getAddressLine2().equals("")) {
				address = address + formAddress.getAddressLine2() + ", ";
			}
			if (!formAddress.getAddressLine3().equals("")) {
				address = address + formAddress.getAddressLine3() + ", ";
			}
			if (!formAddress.getCity().equals("")) {
				address = address + formAddress.getCity() + ", ";
			}
			address = address + formAddress.getPostcode();
			// The summary is also stored on the address, which is then wrapped in a new, unsaved
			// FormRecord marked offline for the current user.
			formAddress.setAddressSummary(address);
			FormRecord formRecord = new FormRecord();
			formRecord.setFormAddress(formAddress);
			formRecord.setUserId(MyApplication.getCurrentUser().getUserId());
			formRecord.setOffline(true);
			
			// The modified date becomes the record's creation date only when the address has one.
			if (formAddress.getModifiedDate() != null) {
				formRecord.setDateCreated(formAddress.getModifiedDate());
			}
			FormRecordItem formRecordItem = new FormRecordItem(address, formRecord);
			// Carries the server's count of filled forms to the row.
			formRecordItem.setOnlineFilledFormCount(formAddress.getFilledFormCount());
			formRecordItems.add(formRecordItem);
		}
		
		setUpFormsList(false, true);
	}
	
	/**
	 * Creates a new adapter on every call. As a result, adapter and onlineAdapter always match
	 * what their lists show, which the click and delete handlers rely on when they look up a row
	 * by position.
	 */
	private void setUpFormsList(boolean filtered, boolean onlineList) {
		ArrayList<FormRecordItem> formRecordList;
		
		if (filtered) {
			formRecordList = filteredFormRecordItems;
		} else {
			formRecordList = formRecordItems;
		}
		
		if (onlineList) {
			onlineAdapter = new OnlineFormListAdapter(view.getContext(),
					formRecordList);
			formsOnlineListView.setAdapter(onlineAdapter);
		} else {
			adapter = new FormListAdapter(view.getContext(), formRecordList);
			formsListView.setAdapter(adapter);
		}
	}
	
	/**
	 * Adds one drawer item for each top-level available form (parent id 0) that has a started form
	 * on the current record, labelled with the form and carrying the started form's status. Items
	 * follow the order of getAvailableForms, and a form with two started forms yields two items.
	 */
	private void setUpNavigationDrawerItems() {
		ArrayList<NavigationDrawerItem> drawerItems = new ArrayList<NavigationDrawerItem>();
		
		for (UserForm userForm : MyApplication.getCurrentUser().getAvailableForms()) {
			if (userForm.getForm_parent_id() == 0) {
				for(StartedForm startedForm: MyApplication.getCurrentFormRecord().getStartedForms()) {
					if (startedForm.getFormId() == userForm.getForm_id()) {
						NavigationDrawerItem navigationDrawerItem = new NavigationDrawerItem(userForm.getForm_id(), userForm.getLabel(), startedForm.getStatus());
						drawerItems.add(navigationDrawerItem);
					}
				}
			}
		}
		
		MyApplication.setNavigationDrawerItems(drawerItems);
	}
	
	/**
	 * Does a case-insensitive substring match against each address with its commas removed; "1
	 * High St, Leeds, LS1 1AA" becomes "1 high st leeds ls1 1aa", so the filter "st leeds" matches
	 * it.
	 */
	private TextWatcher searchWatcher(final boolean online) {
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// A new list is built on every change; empty text matches every row.
				filteredFormRecordItems = new ArrayList<FormRecordItem>();

				for (FormRecordItem formRecordItem : formRecordItems) {
					String formItemAddress = formRecordItem.getAddress().toLowerCase().replace(",", "");
					String filter = cs.toString().toLowerCase();
					if(formItemAddress.contains(filter)) {
						filteredFormRecordItems.add(formRecordItem);
					}
				}
				
				setUpFormsList(true, online);
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable arg0) {}
		};
	}
	
	/**
	 * Merges properties that share addressLine1 and postcode, keeping the last entry of each
	 * group; for [A1, B, A2], where A1 and A2 match, A1 is removed.
	 */
	private void cleanPropertyList() {
		if(propertyList != null) {
			ArrayList<FormAddress> tempPropertyList = new ArrayList<FormAddress>(propertyList);
			ArrayList<FormAddress> objectsToDelete = new ArrayList<FormAddress>();
			
			for(FormAddress formAddress: propertyList) {
				if(tempPropertyList.contains(formAddress)) {
					// Each address is removed from the copy before comparing, so it is checked
					// only against the entries still in the copy, which excludes itself and the
					// earlier ones.
					tempPropertyList.remove(formAddress);
				}
				
				for (FormAddress laterAddress: tempPropertyList) {
					if (formAddress.getAddressLine1().equals(laterAddress.getAddressLine1()) && formAddress.getPostcode().equals(laterAddress.getPostcode())) {
						if(!objectsToDelete.contains(formAddress)) {
							objectsToDelete.add(formAddress);
						}
						
					}
				}
			}
			
			// Removes only the marked objects; the later matching entry survives.
			propertyList.removeAll(objectsToDelete);
			
			// Reverse natural order, as defined by FormAddress's compareTo, sets the order of the
			// online list.
			Collections.sort(propertyList,Collections.reverseOrder());
		}
	}
	
	/**
	 * Groups onlineFormsList by modified date. This relies on the list having been sorted with
	 * DateComparator, so that equal dates sit next to each other and each date opens exactly one
	 * group.
	 */
	private  ArrayList<ArrayList<OnlineForm>> sortedOnlineForms() {
		ArrayList<OnlineForm> copyList = new ArrayList<OnlineForm>(onlineFormsList);
		ArrayList<ArrayList<OnlineForm>> sortedList = new ArrayList<ArrayList<OnlineForm>>();
		
		// Seeded with the current time, so the first form normally opens a new group.
		Date previousDate = new Date();
		for (OnlineForm onlineForm : onlineFormsList) {
			// Dates are compared through toString(), so forms are grouped at the one-second
			// resolution of Date.toString().
			if (!previousDate.toString().equals(onlineForm.getModifiedDate().toString())) {
				previousDate = onlineForm.getModifiedDate();
				ArrayList<OnlineForm> newDateList = new ArrayList<OnlineForm>();
				
				for (OnlineForm onlineForm1 : copyList) {
					if(onlineForm1.getModifiedDate().toString().equals(onlineForm.getModifiedDate().toString())) {
						newDateList.add(onlineForm1);
					}
				}
				if(newDateList.size() > 0) {
					sortedList.add(newDateList);
				}
			}
		}
		
		// Keeps only one form for each dbFormID within each group, using duplicateForms.
		for(int i=0; i<sortedList.size(); i++) {
			ArrayList<OnlineForm> currentList = sortedList.get(i);
			sortedList.get(i).removeAll(duplicateForms(currentList));
		}
		
		return sortedList;
	}
	
	/**
	 * For each form, collects every form in the group with the same dbFormID, sorts them with
	 * IntComparator and marks all but the first as duplicates. The same duplicates are collected
	 * once for each member of the group, which removeAll tolerates; with ids [7, 7, 9], one 7 is
	 * kept and the other is returned twice.
	 */
	private ArrayList<OnlineForm> duplicateForms(ArrayList<OnlineForm> originalList) {
		ArrayList<OnlineForm> copyList = new ArrayList<OnlineForm>(originalList);
		ArrayList<OnlineForm> duplicates = new ArrayList<OnlineForm>();
		
		for (OnlineForm onlineForm : originalList) {
			int currentFormID = onlineForm.getDbFormID();
			ArrayList<OnlineForm> toRemove = new ArrayList<OnlineForm>();
			
			for (OnlineForm onlineForm2 : copyList) {
				if (onlineForm2.getDbFormID() == currentFormID) {
					toRemove.add(onlineForm2);
				}
			}
			
			if (toRemove.size() > 1) {
				Collections.sort(toRemove, new IntComparator());
				toRemove.remove(0);
				duplicates.addAll(toRemove);
			}
		}
		
		return duplicates;
	}
	
	/**
	 * Shows a toast only while the fragment is attached; messages from tasks that finish after
	 * detaching are dropped.
	 */
	private void updateUser(String message, int toastLength){
		if(getActivity() != null) {
			Toast.makeText(getActivity(), message, toastLength).show();
		}
	}
	
	/**
	 * Needs forms to be available and the user to have at least one available form; otherwise the
	 * toast names which of these is missing.
	 */
	private AdapterView.OnItemClickListener onDeviceItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position,
					  long id) {
					formsListView.setItemChecked(position, true); 
					if (MyApplication.formsAvailable() && MyApplication.getCurrentUser().getAvailableForms().size() > 0) {
						FormRecord selectedFormRecord = adapter.getItem(position).getFormRecord();
						// When online, a record marked offline has that flag cleared before it is
						// saved.
						if(MyApplication.networkConnectionFound(getActivity()) && selectedFormRecord.isOffline()) {
							selectedFormRecord.setOffline(false);
						}
						MyApplication.setCurrentFormRecord(selectedFormRecord);
						// The current record is saved and the drawer built before FormsActivity
						// starts.
						updateFormRecord();

						setUpNavigationDrawerItems();
						
						// An empty UPRN while online asks for an address update first; an OK
						// result from that dialog then starts FormsActivity from onActivityResult.
						if(MyApplication.networkConnectionFound(getActivity()) && selectedFormRecord.getFormRecordAddress().getUprn().equals("")) {
							updateUser(getResources().getString(R.string.no_uprn_found),Toast.LENGTH_LONG);
							showAddressLookup(ADDRESS_UPDATE_DIALOG, true, false);
						} else {
							Intent intent = new Intent(view.getContext(), FormsActivity.class);
							// The FORMS_FRAGMENT result refreshes the local list and selects the
							// local tab again.
							startActivityForResult(intent, FORMS_FRAGMENT);
						}
					} else {
						if(!MyApplication.formsAvailable()) {
							updateUser(getString(R.string.forms_unavailable),Toast.LENGTH_SHORT);
						} else {
							updateUser(getString(R.string.no_user_forms),Toast.LENGTH_SHORT);
						}
					}
			  }
		};
	}
	
	/**
	 * The row's checked state is read back in getStartedForms to find the property, after the
	 * revisions dialog returns.
	 */
	private AdapterView.OnItemClickListener onOnlineItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position,
					  long id) {
					formsOnlineListView.setItemChecked(position, true); 
					FormRecord selectedFormRecord = onlineAdapter.getItem(position).getFormRecord();
					getFormsForProperty(selectedFormRecord);
			  }
		};
	}
	
	private TabHost.OnTabChangeListener tabChangeListener() {
		return new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Every tab change fetches again: local records from the database, online
				// properties from the service, and calendar events through the calendar view.
				switch (tabId) {
					case "tabDevice":
						populateFormRecordList();
						break;
					case "tabOnline":
						getPropertiesForUser();
						break;
					case "tabCal":
						cal.getCalendarEvents(true);
						break;

				}
			}
		};
	}
	
	/**
	 * Returns null when the database does not open or the query throws. Each record gets its
	 * address from the same open helper.
	 */
	private ArrayList<FormRecord> loadUserFormRecordsFromDb(){
		ArrayList<FormRecord> formRecords = null;
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        if (dbHelper.open()) {
        	try {
        		formRecords = dbHelper.getFormRecordsForUser(MyApplication.getCurrentUser().getUserId());
        		
        		for(FormRecord record: formRecords) {
        			record.setFormAddress(dbHelper.getAddress(record.getAddressId()));
        		}
        	} catch (SQLiteException ex) {
            	updateUser(getString(R.string.get_form_records_error),Toast.LENGTH_SHORT);
            	ex.printStackTrace();
        	}
            dbHelper.close();
        }
        return formRecords;
    }
	
	/**
	 * Opens its own helper on each call, so populateFormRecordList opens the database once per
	 * record in addition to the initial load.
	 */
	private FormAddress loadAddressFromDb(int addressId){
		FormAddress formAddress = null;
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        if (dbHelper.open()) {
        	try {
        		formAddress = dbHelper.getAddress(addressId);
        	} catch (SQLiteException ex) {
            	updateUser(getString(R.string.get_form_records_error),Toast.LENGTH_SHORT);
            	ex.printStackTrace();
        	}
            dbHelper.close();
        }
        return formAddress;
    }
	
	/**
	 * If the query throws, the user's available forms are set to null; if open() fails, they are
	 * left unchanged.
	 */
	private synchronized void loadUserFormsFromDb(){
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		ArrayList<UserForm> userForms = null;
		if (dbHelper.open()) {
			try {
				userForms = dbHelper.getUserForms(MyApplication.getCurrentUser().getUserId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			dbHelper.close();
			MyApplication.getCurrentUser().setAvailableForms(userForms);
		}
	}
	
	/**
	 * Deletes the record row, then its address row, then its started forms. An SQLite error stops
	 * at the failing step and switches the message. The list is refreshed and the toast shown only
	 * when the database opened.
	 */
	private void deleteFormRecordFromDb(FormRecord formRecord){
		String message = getString(R.string.record_deleted);

		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		
		if (dbHelper.open()) {
			
			try {
	        	dbHelper.deleteRecord( MySQLiteHelper.TablesEnum.FORM_RECORD, formRecord.getId());
	        	dbHelper.deleteRecord( MySQLiteHelper.TablesEnum.ADDRESS, formRecord.getAddressId());
	        	dbHelper.deleteStartedForms(formRecord.getId());
	        } catch (SQLiteException ex) {
	        	message = getString(R.string.unable_to_delete);
	        	ex.printStackTrace();
	        }
	        dbHelper.close();
	        
	        populateFormRecordList();
	        updateUser(message,Toast.LENGTH_SHORT);
		}
	}

	/**
	 * deletePosition indexes the list as shown (adapter) when Yes is pressed.
	 */
	protected void removeFormRecord(final int deletePosition) {
		if(getActivity() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme);
			alert.setTitle(R.string.delete_form_title);
			alert.setMessage(R.string.delete_form_message);
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteFormRecordFromDb(adapter.getItem(deletePosition).getFormRecord());
				}
			});

			alert.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.dismiss();
			  }
			});

			alert.show();
		}
	}
	
	/**
	 * Writes MyApplication's current record, so callers must set it first; errors are only logged.
	 */
	private void updateFormRecord(){
		
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		
			if (dbHelper.open()) {
				dbHelper.updateFormRecord(MyApplication.getCurrentFormRecord());
		        dbHelper.close();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles results from the dialogs, which reach this fragment as their target, and from
	 * FormsActivity.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == ADDRESS_DIALOG) {
			dialogFrag.dismiss();
			
			if(resultCode == Activity.RESULT_OK) {
				dialogFrag.dismiss();
				// The lookup returns the new record serialized under "formRecord"; data is read
				// only on RESULT_OK.
				FormRecord formRecord = (FormRecord)data.getExtras().getSerializable("formRecord");
				showFormSelection(MULTI_SELECT_FORMS, formRecord);
			}
		} else if(requestCode == ADDRESS_UPDATE_DIALOG) {
			dialogFrag.dismiss();
			
			if(resultCode == Activity.RESULT_OK) {
				updateUser(getString(R.string.address_updated), Toast.LENGTH_LONG);
				Intent intent = new Intent(view.getContext(), FormsActivity.class);
				startActivityForResult(intent, FORMS_FRAGMENT);
			}
		} else if (requestCode == FORMS_FRAGMENT) {
			// Clicking tab 0 fires the tab listener only when another tab was selected, so the
			// list is also refreshed here for the case where the local tab was already current.
			populateFormRecordList();
			myTabHost.getTabWidget().getChildAt(0).performClick();
		} else if (requestCode == REVISIONS_LIST_DIALOG) {
			dialogFrag.dismiss();
			// For this request, resultCode carries the index of the chosen revision group rather
			// than an OK or cancel code.
			getStartedForms(resultCode);
		} else if (requestCode == MULTI_SELECT_FORMS) {
			// "return" set to true means the user went back from form selection, so the address
			// lookup opens again with fromMulti set.
			if(data.getExtras().getBoolean("return")) {
				dialogFrag.dismiss();
				showAddressLookup(ADDRESS_DIALOG, false, true);
			} else {
				dialogFrag.dismiss();
				updateUser(getString(R.string.address_added), Toast.LENGTH_LONG);
				populateFormRecordList();
				// Row 0 of the refreshed list is taken as the newly added record, and it then goes
				// through the same steps as a tap on that row.
				formsListView.setItemChecked(0, true);
	
				if (MyApplication.formsAvailable() && MyApplication.getCurrentUser().getAvailableForms().size() > 0) {
		
					if (adapter.getItem(0).getFormRecord() != null) {
						FormRecord selectedFormRecord = adapter.getItem(0).getFormRecord();
						MyApplication.setCurrentFormRecord(selectedFormRecord);
						updateFormRecord();
		
						setUpNavigationDrawerItems();
						
						if(MyApplication.networkConnectionFound(getActivity()) &&  selectedFormRecord.getFormRecordAddress().getUprn().equals("")) {
							updateUser(getResources().getString(R.string.no_uprn_found),Toast.LENGTH_LONG);
							showAddressLookup(ADDRESS_UPDATE_DIALOG, true, false);
						} else {
							Intent intent = new Intent(view.getContext(), FormsActivity.class);
							startActivityForResult(intent, FORMS_FRAGMENT);
						}
					} else {
						if(!MyApplication.formsAvailable()) {
							updateUser(getString(R.string.forms_unavailable),Toast.LENGTH_SHORT);
						} else {
							updateUser(getString(R.string.no_user_forms),Toast.LENGTH_SHORT);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds started forms from the chosen revision group and from other forms' earlier revisions.
	 * For example, with the group {form 3 instance 10, form 5 instance 12} and the rest {form 3
	 * instance 8, form 6 instance 11, form 6 instance 14}, instanceId becomes 12. Form 3 instance
	 * 8 is dropped because form 3 is in the group, form 6 instance 14 is dropped as newer than 12,
	 * and form 6 instance 11 is added.
	 */
	private void getStartedForms(int resultCode) {
		ArrayList<StartedForm> startedFormsList = new ArrayList<StartedForm>();
		ArrayList<OnlineForm> onlineFormsListCopy = new ArrayList<OnlineForm>(onlineFormsList);
		ArrayList<OnlineForm> chosenRevisionList = groupedOnlineFormList.get(resultCode);
		// Ends up as the highest instance id among the group's forms that the user can access.
		int instanceId = 0;
		
		for (Iterator<OnlineForm> formIterator = chosenRevisionList.iterator(); formIterator.hasNext();) {
			OnlineForm onlineForm = formIterator.next();
			
			// getForm returning null means the form is not among this user's forms, so it is
			// skipped.
			if (MyApplication.getCurrentUser().getForm(onlineForm.getDbFormID()) != null) {
				if (onlineForm.getInstanceID() > instanceId) {
					instanceId = onlineForm.getInstanceID();
				}

				StartedForm startedForm = new StartedForm();
				startedForm.setFormId(onlineForm.getDbFormID());
				startedForm.setSavedFormJson(onlineForm.getjSONData());
				// Status 4 is used for every form taken from the server.
				startedForm.setStatus(4);
				startedForm.setOnlineForm(true);
				startedForm.setFilledFormID(onlineForm.getInstanceID());
				startedFormsList.add(startedForm);
				// Taken out of the copy so it is not added twice in the passes below.
				onlineFormsListCopy.remove(onlineForm);
			}
		}
		
		// Drops any form newer than the chosen revision, and any form whose dbFormID is already in
		// the chosen group.
		for (Iterator<OnlineForm> formIterator = onlineFormsListCopy.iterator(); formIterator.hasNext();) {
			OnlineForm currentForm = formIterator.next();
			
			if (currentForm.getInstanceID() > instanceId) {
				formIterator.remove();
			} else {
				for (Iterator<OnlineForm> formIterator2 = chosenRevisionList.iterator(); formIterator2.hasNext();) {
					OnlineForm onlineForm = formIterator2.next();
					
					if(currentForm.getDbFormID() == onlineForm.getDbFormID()) {
						formIterator.remove();
					}
				}
			}
		}
		
		// Whatever remains and is accessible to the user is added as well.
		for (Iterator<OnlineForm> formIterator = onlineFormsListCopy.iterator(); formIterator.hasNext();) {
			OnlineForm onlineForm = formIterator.next();
			
			if (MyApplication.getCurrentUser().getForm(onlineForm.getDbFormID()) != null) {
				StartedForm startedForm = new StartedForm();
				startedForm.setFormId(onlineForm.getDbFormID());
				startedForm.setSavedFormJson(onlineForm.getjSONData());
				startedForm.setStatus(4);
				startedForm.setOnlineForm(true);
				startedForm.setFilledFormID(onlineForm.getInstanceID());
				startedFormsList.add(startedForm);
			}
		}
		
		// The property comes from the online list's checked row, which was set when it was tapped.
		FormRecord selectedFormRecord = onlineAdapter.getItem(formsOnlineListView.getCheckedItemPosition()).getFormRecord();
		selectedFormRecord.setInstanceId(0);
		
		// Saves the record first and then the started forms, and opens FormsActivity at the end of
		// that chain.
		if (startedFormsList.size() > 0) {
			new saveFormRecordToDb(startedFormsList, selectedFormRecord).execute();
		} else {
			updateUser("Forms are no longer available for the chosen Instance",Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Skips the first field of the top-level object (its name and string value) and the next name
	 * without checking them, then reads that value as a FormResult with Gson. The expected shape
	 * is {"a": "b", "c": {FormResult}}.
	 */
	public FormResult readJsonStream(InputStream in) throws IOException {
	    Gson gson = new Gson();
	    FormResult result;
	    
	    try {
        	JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        	result = new FormResult();
    	    reader.beginObject();
    	    reader.nextName();
    	    reader.nextString();
    	    reader.nextName();
    	    while (reader.hasNext()) {
	    		try {
	    			result = gson.fromJson(reader, FormResult.class);
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}   	      
    	    } 
    	    
    	    reader.close();
	    } catch (Exception e) {
			e.printStackTrace();
			// Any reader error returns null; ServiceGetForms then fails on the null inside its own
			// catch and returns an empty list.
			result = null;
		}
	    
	    return result;
	}
	
	private void getLatestForms() {
		// The request has the form method, params and id. A LinkedHashMap keeps the params in
		// insertion order, and string values are sent wrapped in single quotes.
		Map<String, Object> requestHashMap = new HashMap<String, Object>();
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("UserID", MyApplication.getCurrentUser().getUserId());
        
        requestHashMap.put("method", "GetAssignedForms");
        params.put("TransactionID", "'" + "YOUR_TRANSACTION_ID" + "'");
        params.put("Encryption", "'" + "YOUR_ENCRYPTION_KEY" + "'");
        
        // Adding all values to params hashtable into requestHashMap.
        requestHashMap.put("params", params);
        requestHashMap.put("id", "kServiceLogon");
     
        new ServiceGetAssignedForms (requestHashMap).execute();
	}
	
	/**
	 * Starts from NetworkClient's common service params and adds the user id as a string.
	 */
	private void getPropertiesForUser() {
        Map<String, Object> requestHashMap = new HashMap<String, Object>();
        requestHashMap.put("method", "GetPropertiesForUser");
        Map<String, Object> params = new NetworkClient().getServiceParams();

        params.put("vintUserID", Integer.toString(MyApplication.getCurrentUser().getUserId()));
        requestHashMap.put("params", params);
        requestHashMap.put("id", "GetPropertiesForUser");
     
        new ServiceGetPropertiesForUser(requestHashMap).execute();
	}
	
	/**
	 * The property is identified by addressLine1 and postcode, the same pair cleanPropertyList
	 * uses to merge duplicates, each wrapped in single quotes.
	 */
	private void getFormsForProperty(FormRecord selectedFormRecord) {
        Map<String, Object> requestHashMap = new HashMap<String, Object>();
        requestHashMap.put("method", "GetFormsForProperty");
        Map<String, Object> params = new NetworkClient().getServiceParams();
        params.put("vintUserID", Integer.toString(MyApplication.getCurrentUser().getUserId()));
        params.put("vstrAddressLine1", "'" + selectedFormRecord.getFormRecordAddress().getAddressLine1() + "'");
        params.put("vstrPostcode", "'" + selectedFormRecord.getFormRecordAddress().getPostcode() + "'");
        requestHashMap.put("params", params);
        requestHashMap.put("id", "GetFormsForProperty");
        new ServiceGetFormsForProperty(requestHashMap).execute();
	}
	
	private class ServiceGetFormsForProperty extends AsyncTask<Void, Void, JSONObject> {
		
		Map<String, Object> reqHashMap = new HashMap<String, Object>();

		public ServiceGetFormsForProperty(Map<String, Object> passedHashMap) {
			reqHashMap = passedHashMap;
		}
			
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Keeps the shared dialog if it is still showing; otherwise creates and shows a new
	        // one.
	        if (getActivity() != null && !progress.isShowing()) {
	        	progress = new ProgressDialog(getActivity(), R.style.DarkPopUpTheme);
				progress.setTitle(getString(R.string.please_wait));
				progress.setMessage(getString(R.string.getting_online_forms));
				progress.setCancelable(false);
				progress.show();
	        }
	        
            
	    }
	 
	    @Override
	    protected JSONObject doInBackground(Void... args) {
	    	// The network call runs on the background thread, and its result is handed to
	    	// onPostExecute.
	    	return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_USER);
	    }
	 
	    @Override
	    protected void onPostExecute(JSONObject jsonObject) {	
	    	// Dismissed before parsing, so the dialog closes on every path.
	    	progress.dismiss();
        	
	    	try {
			    // A null reply or a missing "result" object throws, and the catch reports the
			    // error.
			    if(jsonObject.toString().contains("result")) {
			    	JSONObject resultJsonObject = jsonObject.getJSONObject("result");
				 
			    	if(resultJsonObject.optString("success").equals("true")) {
				    	// Filled forms arrive under "propertyList"; missing fields become 0 or an
				    	// empty string through optInt and optString.
				    	JSONArray filledFormsListArray = resultJsonObject.getJSONArray("propertyList");
				    	int arrayLength = filledFormsListArray.length();
				    	onlineFormsList = new ArrayList<OnlineForm>();
				    	for(int i=0; i < arrayLength; i++) {
				    		JSONObject filledFormObject = filledFormsListArray.getJSONObject(i);
				    		OnlineForm onlineForm = new OnlineForm();
				    		onlineForm.setDbFormID(filledFormObject.optInt("dBFormID"));
				    		onlineForm.setInstanceID(filledFormObject.optInt("instanceID"));
				    		onlineForm.setJsonData(filledFormObject.optString("jSONData"));
				    		onlineForm.setModifiedDate(filledFormObject.optString("modifiedDate"));
				    		onlineFormsList.add(onlineForm);
				    	} 
				    	// Sorted so that sortedOnlineForms finds equal dates next to each other.
				    	Collections.sort(onlineFormsList, new DateComparator());
				    	showRevisionsList(REVISIONS_LIST_DIALOG);
			    	} else {
			    		// A refusal shows no revisions, not those of the previous property.
			    		updateUser(getString(R.string.get_online_forms_unsuccessful), Toast.LENGTH_LONG);
			    	}
			    } else {
			    	updateUser(getString(R.string.get_online_forms_unsuccessful), Toast.LENGTH_LONG);
			    }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		updateUser(getString(R.string.get_online_forms_error), Toast.LENGTH_LONG);
	    	}
	    }
	}
	
	private class ServiceGetPropertiesForUser extends AsyncTask<Void, Void, JSONObject> {
		
		Map<String, Object> reqHashMap = new HashMap<String, Object>();

		public ServiceGetPropertiesForUser(Map<String, Object> passedHashMap) {
			reqHashMap = passedHashMap;
		}
			
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (getActivity() != null) {
	        	progress = new ProgressDialog(getActivity(), R.style.DarkPopUpTheme);
				progress.setTitle(getString(R.string.please_wait));
				progress.setMessage(getString(R.string.getting_online_form_records));
				progress.setCancelable(false);
				progress.show();
	        }
	    }
	 
	    @Override
	    protected JSONObject doInBackground(Void... args) {
	    	return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_USER);
	    }
	 
	    @Override
	    protected void onPostExecute(JSONObject jsonObject) {	
	    	progress.dismiss();
        	
	    	try {
			    if(jsonObject.toString().contains("result")) {
			    	JSONObject resultJsonObject = jsonObject.getJSONObject("result");
				 
			    	// When success is not "true", propertyList keeps the previous reply, which
			    	// populateOnlineList then shows again.
			    	if (resultJsonObject.optString("success").equals("true")) {
				    	JSONArray propertyListArray = resultJsonObject.getJSONArray("propertyList");
				    	int arrayLength = propertyListArray.length();
				    	propertyList = new ArrayList<FormAddress>();
				    	
				    	for(int i=0; i < arrayLength; i++) {
				    		JSONObject propertyObject = propertyListArray.getJSONObject(i);
				    		String addressLine1 = propertyObject.optString("addressLine1");
				    		String addressLine2 = propertyObject.optString("addressLine2");
				    		String town = propertyObject.optString("town");
				    		String postcode = propertyObject.optString("postcode");
				    		String modifiedDate = propertyObject.optString("modifiedDate");
				    		String uprn = propertyObject.optString("uPRN");
				    		int filledFormCount = propertyObject.optInt("total_FilledForms");
				    		// Entries missing addressLine1 or postcode are dropped, since those
				    		// two fields identify a property.
				    		if (!addressLine1.equals("") && !postcode.equals("")) {
					    		FormAddress formAddress = new FormAddress(addressLine1, addressLine2, town, postcode, modifiedDate, uprn);
					    		formAddress.setFilledFormCount(filledFormCount);
					    		propertyList.add(formAddress);
				    		}
				    	} 
			    	}
			    } else {
			    	updateUser(getString(R.string.get_online_form_records_unsuccessful), Toast.LENGTH_LONG);
			    }
			    // Runs for every reply that reaches this point, including ones without a result,
			    // and rebuilds the online list from propertyList.
			    populateOnlineList();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		updateUser(getString(R.string.get_online_form_record_error), Toast.LENGTH_LONG);
	    	}
	    }
	}
	
	private class ServiceGetAssignedForms extends AsyncTask<String, String, JSONObject> {
		
		Map<String, Object> reqHashMap = new HashMap<String, Object>();

		public ServiceGetAssignedForms(Map<String, Object> reqHashMap) {
			 this.reqHashMap = reqHashMap;
		}
			
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (getActivity() != null) {
	        	progress = new ProgressDialog(getActivity(), R.style.DarkPopUpTheme);
				progress.setTitle(getString(R.string.please_wait));
				progress.setMessage(getString(R.string.getting_forms));
				progress.setCancelable(false);
				progress.show();
	        }
	    }
	 
	    @Override
	    protected JSONObject doInBackground(String... args) {
	    	return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
	    }
	 
	    @Override
	    protected void onPostExecute(JSONObject in) {	        
	    	success = false;
			JSONArray idList = new JSONArray();
			try {
			    if(in.toString().contains("result")) {
			    	JSONObject resultObject = in.getJSONObject("result");
				    // If "result" is missing, idList stays empty, and getFormsByID reports that no
				    // forms are assigned.
				    idList = resultObject.getJSONArray("assignedForms");
			    } 
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		updateUser(getString(R.string.logon_error), Toast.LENGTH_LONG);
	    	}
	    	
	    	getFormsByID(idList);
	    }
	    
	    
	    /**
	     * Resets the shared counter, removes duplicate ids, stores in formsLength how many replies
	     * to wait for, then starts one ServiceGetForms per id. The progress dialog stays open
	     * until the last reply arrives.
	     */
	    public void getFormsByID(JSONArray formIDList) {
	    	formsCount = 0;
	    	int i;
	    	ArrayList<Integer> noDuplicates = new ArrayList<Integer>();
	    	
	    	for(i=0; i < formIDList.length(); i++) {
	    		try {
	    			// JSONArray.get returns boxed values, so Integer ids compare by value.
	    			if (!noDuplicates.contains(formIDList.get(i))) {
	    				noDuplicates.add((Integer) formIDList.get(i));
		            }
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	formsLength = noDuplicates.size();
	    	
	    	if (noDuplicates.size() > 0) {
	    		// formList is reset only when there are ids, which discards forms collected by an
	    		// earlier run.
	    		formList = new ArrayList<UserForm>();
	    		
	    		for(i=0; i < noDuplicates.size(); i++) {
		    		Map<String, Object> requestHashMap = new HashMap<String, Object>();
		    		
			    	requestHashMap.put("method", "GetAllFormsForFormID");
			    	Map<String, Object> params = new LinkedHashMap<String, Object>();
			    	params.put("FormID", noDuplicates.get(i));
			    	params.put("TransactionID", "'" + "YOUR_TRANSACTION_ID" + "'");
			    	params.put("Encryption", "'" + "YOUR_ENCRYPTION_KEY" + "'");
			    	requestHashMap.put("params", params);
			    	requestHashMap.put("id", "kServiceLogon");
		    		
			    	new ServiceGetForms(requestHashMap).execute();
		    	}
	    	} else {
				// With no ids, no ServiceGetForms will close the dialog, so it is closed here.
				progress.dismiss();
				updateUser("No Forms Assigned to User",Toast.LENGTH_SHORT);
	    	}
	    }
	}
	/**
	 * Replies received so far and replies expected; they are compared with equals because both are
	 * Integer objects.
	 */
	public Integer formsCount = 0;
	public Integer formsLength = 0;
	/**
	 * Forms collected across every reply of one getFormsByID run.
	 */
	ArrayList<UserForm> formList = new ArrayList<UserForm>();
	
	// Deserialises the service result into a list of user forms
	private class ServiceGetForms extends AsyncTask<Void, Void, ArrayList<UserForm>> {
		
		Map<String, Object> reqHashMap = new HashMap<String, Object>();

		public ServiceGetForms(Map<String, Object> passedHashMap) {
			reqHashMap = passedHashMap;
		}
			
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	 
	    @Override
	    protected ArrayList<UserForm> doInBackground(Void... args) {
	    	// When the reply cannot be read, an empty list is returned, so the batch counter still
	    	// advances.
	    	ArrayList<UserForm> userForms = new ArrayList<UserForm>();
	    	// The reply stream is read and parsed on the background thread.
	    	InputStream in = new NetworkClient().callWebServiceStream(2, reqHashMap);
	    	
	    	try {
	    		FormResult serviceResult = readJsonStream(in);
	    		
	    		ArrayList<Integer> noDuplicates = new ArrayList<Integer>();
	    		ArrayList<UserForm> noFormDuplicates = new ArrayList<UserForm>();
	    		// Keeps the first form for each form id within this reply; duplicates across
	    		// different replies are not merged here.
	    		for(int i=0; i < serviceResult.formList.size(); i++) {
		    	    if (!noDuplicates.contains(serviceResult.formList.get(i).getForm_id())) {
		    	            noDuplicates.add(serviceResult.formList.get(i).getForm_id());
		    	            noFormDuplicates.add(serviceResult.formList.get(i));
		    	    }
	    		}
	    		
	    		userForms.addAll(noFormDuplicates);
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
	    	
	    	return userForms;
	    }
	 
	    @Override
	    protected void onPostExecute(ArrayList<UserForm> userForms) {
	    	try {
		    	success = true;
		    	// Every reply counts, including empty ones, so with 3 ids the third reply to
		    	// arrive is the one that stores the forms.
		    	formsCount++;
				formList.addAll(userForms);
				
				// Once all replies are in, the forms become the user's available forms, are marked
				// as freshly fetched, and are written to the database.
				if (formsCount.equals(formsLength)) {
					progress.dismiss();
					MyApplication.getCurrentUser().setAvailableForms(formList);
			    	MyApplication.setFormsAvailable(true);
			    	MyApplication.setUsingCachedForms(false);
			    	// onCreateView reads the usingCachedForms flag, together with the connection
			    	// state, to choose between saving and loading forms.
			    	new saveUserFormsToDb().execute();
			    	
			    	if(getActivity() != null) {
		    	    	// Records in "PrefsFile" when forms were last fetched and for which user;
		    	    	// commit writes synchronously.
		    	    	getActivity().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
		    			.putString("formsdate", MyApplication.dateFormat.format(new Date()))
		    			.putInt("userID", MyApplication.getCurrentUser().getUserId())
		    			.commit();
			    	}
				}
	    	} catch (Exception e) {
		    	e.printStackTrace();
	    		MyApplication.setFormsAvailable(false);
		    	updateUser(getString(R.string.get_forms_error), Toast.LENGTH_LONG);
	    	}
	    }
	}
	
	/**
	 * Writes whatever available forms the current user holds when it runs. It returns true even
	 * when SQLite errors are logged.
	 */
	private class saveUserFormsToDb extends AsyncTask<Void, Void, Boolean> {
		
	    public saveUserFormsToDb() {
	    }
	 
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	
	    	DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
	        
	        if (dbHelper.open()) {
	            try {
	            	dbHelper.insertUserForms(MyApplication.getCurrentUser().getUserId(), MyApplication.getCurrentUser().getAvailableForms());
	            	dbHelper.close();
	            } catch (SQLiteException ex) {
	            	ex.printStackTrace();
	            }
	        }
	        
	        return true;
	    }
	 
	    @Override
	    protected void onPostExecute(Boolean result) {
	    }
	}
	
	/**
	 * Inserts the property address, copies the new address id and country onto the record, inserts
	 * the record, then points each started form at the new record id. It returns true also when
	 * open() fails, so onPostExecute continues with the unsaved record.
	 */
	private class saveFormRecordToDb extends AsyncTask<Void, Void, Boolean> {
		
		ArrayList<StartedForm> startedFormsList;
		FormRecord selectedFormRecord;
		
	    public saveFormRecordToDb(ArrayList<StartedForm> startedFormsList, FormRecord selectedFormRecord) {
	    	 this.startedFormsList = startedFormsList;
	    	 this.selectedFormRecord = selectedFormRecord;
	    }
	 
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	
	    	DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
	        
	        if (dbHelper.open()) {
	            try {
	            	FormAddress updatedAddress = dbHelper.insertAddress(selectedFormRecord.getFormRecordAddress());
	            	selectedFormRecord.setFormAddress(updatedAddress);
	            	selectedFormRecord.setAddressId(updatedAddress.getId());
	            	selectedFormRecord.setCountry(updatedAddress.getCountry());
	            	// insertedFormRecord returns the stored record, which replaces the field so
	            	// that onPostExecute makes it the current record.
	            	selectedFormRecord = dbHelper.insertedFormRecord(selectedFormRecord);
	            	dbHelper.close();
	            	
	            	for (int i=0; i<startedFormsList.size(); i++) {
	            		startedFormsList.get(i).setFormRecordId(selectedFormRecord.getId());
	            	}
	            } catch (SQLiteException ex) {
	            	ex.printStackTrace();
	            	return false;
	            }
	        }
	        
	        return true;
	    }
	 
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	if(result) {
				MyApplication.setCurrentFormRecord(selectedFormRecord);
				// Started forms are saved only after the record exists, because they need its id.
				new saveStartedFormsToDb(startedFormsList).execute();
	    	} else {
	    		updateUser(getString(R.string.form_record_save_error),Toast.LENGTH_SHORT);
	    	}
	    }
	}
	
	/**
	 * For each started form, looks up an existing row by record id and form id. A result of 0
	 * means there is none, so the form is inserted and the returned object is kept; otherwise that
	 * row is updated. The database is opened and closed per form, and an SQLite error stops the
	 * loop, yet true is still returned.
	 */
	private class saveStartedFormsToDb extends AsyncTask<Void, Void, Boolean> {
		
		ArrayList<StartedForm> startedFormsList;
		
	    public saveStartedFormsToDb(ArrayList<StartedForm> startedFormsList) {
	    	 this.startedFormsList = startedFormsList;
	    }
	 
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	
	    	DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
	        
	        try {
            	
            	for (int i=0; i<startedFormsList.size(); i++) {
					dbHelper.open();
					int formRecordId = startedFormsList.get(i).getFormRecordId();
              	    int formId = startedFormsList.get(i).getFormId();
              	    int startedFormId = dbHelper.startedFormRowId(formRecordId, formId);
              	    
              	    if (startedFormId == 0) {
                  	    startedFormsList.set(i, dbHelper.insertStartedForm(startedFormsList.get(i)));
              	    } else {
              	    	startedFormsList.get(i).setId(startedFormId);
              	    	dbHelper.updateStartedForm(startedFormsList.get(i));
              	    }
                  	dbHelper.close();
            	}
	            
	        } catch (SQLiteException ex) {
	        	ex.printStackTrace();
	        }
	        
            return true;
	    }
	 
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// The list, with the inserted objects swapped in, becomes the current record's started
	    	// forms before the drawer is built and FormsActivity opens.
	    	MyApplication.getCurrentFormRecord().setStartedForms(startedFormsList);
	    	setUpNavigationDrawerItems();
			
			Intent intent = new Intent(view.getContext(), FormsActivity.class);
			startActivityForResult(intent, FORMS_FRAGMENT);
	    }
	}
	
}
