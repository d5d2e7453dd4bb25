/*
 * Shows a list of events for one day or for unscheduled jobs. onCreate reads the date and
 * unscheduled extras, makes the title either a dd/MM/yyyy date or "Unscheduled Jobs", and then
 * places a new EventsListFragment in activitiesContainer. Selecting the home item rebuilds that
 * fragment. Each rebuild resets the title and turns the up button off.
 */
package com.fendefen.captureit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.fendefen.captureit.R;
import com.fendefen.captureit.fragments.EventsListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventActivity extends ActionBarActivity {
	
	public ActionBar actionBar;
	private View activitiesContainer;
	private String date;
	boolean isUnscheduledJobs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_dialog);
		
		Intent intent = getIntent();
		if (intent != null ) {
			// A missing date extra gives -1, which formats as one millisecond before the epoch in
			// the device's time zone.
			long dateLong = intent.getLongExtra("date", -1);
			isUnscheduledJobs = intent.getBooleanExtra("unscheduled", false);
			Date currentDate = new Date(dateLong);
			// SimpleDateFormat here uses the device's default locale and time zone.
			date = new SimpleDateFormat("dd/MM/yyyy").format(currentDate);
			if(isUnscheduledJobs)
				date = "Unscheduled Jobs";

			actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setTitle(date);
				actionBar.show();
			}

		}
		activitiesContainer = findViewById(R.id.activitiesContainer);
		showEventListFragment();
		if(isUnscheduledJobs) {
			// showEventListFragment has already set the title from date, which holds this same
			// text when the flag is set.
			actionBar.setTitle("Unscheduled Jobs");
		}
	}

	public ActionBar getSupportBar(){
		return actionBar;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	showEventListFragment();
	            break;
	    }

	    // Returns true for every item, so no selection is passed on to the superclass.
	    return true;
	}

    private void showEventListFragment() {
        if (activitiesContainer != null ) {
        	Bundle args = new Bundle();
			// The unscheduled flag is the only argument; otherwise the fragment gets an empty
			// Bundle.
			if(isUnscheduledJobs) {
				args = new Bundle();
				args.putBoolean("unscheduled", true);
			}
        	EventsListFragment eventsListFragment = new EventsListFragment();
        	eventsListFragment.setArguments(args);
        	FragmentManager  fragmentManager = getSupportFragmentManager();
            FragmentTransaction   fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            // replace drops any fragment already in the container, so repeated calls never stack
            // lists.
            fragmentTransaction.replace(R.id.activitiesContainer, eventsListFragment, "Event_List_Fragment");
            fragmentTransaction.commit();
            actionBar.setTitle(date);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

	

}
