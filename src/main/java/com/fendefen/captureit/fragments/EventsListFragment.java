/*
 * Shows the events that MyApplication holds for the selected day in a single-choice list, and on a
 * tap swaps in an EventFragment for the tapped event. onCreateView inflates the layout, reads the
 * "unscheduled" flag from the arguments and, only when the shared event list is non-empty, hides
 * the two empty-state texts and calls showEvents. The click handler looks events up in that same
 * shared list by position, so the list must stay unchanged between binding the adapter and a tap.
 */
package com.fendefen.captureit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.EventActivity;
import com.fendefen.captureit.adapters.EventListAdapter;
import com.fendefen.captureit.helpers.MyApplication;
import com.telerik.widget.calendar.events.Event;

public class EventsListFragment extends Fragment {

    private View view = null;
    private ListView eventsListView;
    private FragmentTransaction transaction;
    /**
     * Read from the "unscheduled" argument and passed on unchanged to EventFragment, so this
     * fragment must be created with arguments.
     */
    private boolean isUnscheduled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With no container nothing is inflated, the view field stays null and null is returned.
        if (container != null) {

            view = inflater.inflate(R.layout.fragment_events_list, container, false);

            isUnscheduled = getArguments().getBoolean("unscheduled");

            TextView noEvents1TextView = view.findViewById(R.id.noEvents1TextView);
            TextView noEvents2TextView = (TextView)view.findViewById(R.id.noEvents2TextView);
            eventsListView = (ListView)view.findViewById(R.id.eventsListView);

            //configure list view
            eventsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // With no events, the empty-state texts keep their layout visibility and no adapter is
            // set.
            if (!MyApplication.getSelectedDayEvents().isEmpty()) {
                noEvents1TextView.setVisibility(view.GONE);
                noEvents2TextView.setVisibility(view.GONE);
                eventsListView.setVisibility(view.VISIBLE);
                showEvents();
            }
        }

        return view;
    }

    private void showEvents() {
        EventListAdapter eventListAdapter = new EventListAdapter(view.getContext(), MyApplication.getSelectedDayEvents());
        eventsListView.setAdapter(eventListAdapter);

        //handle event item clicked action
        eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                // The position indexes the shared list directly because the adapter was built from
                // that same list.
                Event selectedEvent = MyApplication.getSelectedDayEvents().get(position);

                //set data
                int itemID = selectedEvent.getCalendarId();
                long startDate = selectedEvent.getStartDate();
                long endDate = selectedEvent.getEndDate();

                //add selected event data to arguments bundle to send to 'Add/Edit Event' fragment
                Bundle args = new Bundle();
                // The event travels as its start and end times plus its calendar id under
                // "itemID", not as an object.
                args.putLong("start date", startDate);
                args.putLong("end date", endDate);
                args.putInt("itemID", itemID);
                args.putBoolean("unscheduled", isUnscheduled);

                EventFragment eventFragment = new EventFragment();
                eventFragment.setArguments(args);

                // The replace is committed without addToBackStack, so Back does not return to this
                // list through the fragment back stack.
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                transaction.replace(R.id.activitiesContainer, eventFragment);
                transaction.commit();

                //change action bar title
                ActionBar actionBar = ((EventActivity) getActivity()).getSupportBar();
                // The cast assumes the host is EventActivity, and the title and up navigation are
                // switched to suit the details screen.
                actionBar.setTitle("Event Details");

                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        });
    }
}
