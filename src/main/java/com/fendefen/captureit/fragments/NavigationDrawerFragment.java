package com.fendefen.captureit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.adapters.NavigationDrawerListAdapter;
import com.fendefen.captureit.classes.CustomDrawerLayout;
import com.fendefen.captureit.helpers.MyApplication;

/**
 * Start-side drawer listing the forms of the current record (MyApplication's drawer items). The
 * host activity must implement NavigationDrawerCallbacks. Once the activity is created, the item
 * at currentSelectedPosition (the first, unless restored) is selected with startUp = true, which
 * is what loads the first form.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Reads its rows from MyApplication.getNavigationDrawerItems(), the same list it was built on.
     */
    public NavigationDrawerListAdapter adapter;

    /**
     * Position of the form shown in the activity. It changes as soon as another item is tapped.
     */
    public int currentSelectedPosition = 0;

    private NavigationDrawerCallbacks callbacks;
    private CustomDrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, false);
            }
        });

        // The adapter's context must be the activity, because it inflates rows through it.
        adapter = new NavigationDrawerListAdapter(getActivity(), MyApplication.getNavigationDrawerItems());
        drawerListView.setAdapter(adapter);
        drawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (currentSelectedPosition < adapter.getCount()) {
            drawerListView.setItemChecked(currentSelectedPosition, true);
        }

        return drawerListView;
    }

    /**
     * Runs after the activity's onCreate has finished, so the activity has found both drawer
     * fragments and its state is ready before the first form is loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets the home button in the action bar open and close the drawer.
        setHasOptionsMenu(true);

        if (currentSelectedPosition >= MyApplication.getNavigationDrawerItems().size()) {
            currentSelectedPosition = 0;
        }
        // A record without forms has nothing to show.
        if (!MyApplication.getNavigationDrawerItems().isEmpty()) {
            selectItem(currentSelectedPosition, true);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && fragmentContainerView != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Called by the activity once its layout is set.
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the drawer layout holding this fragment's view
     */
    public void setUp(int fragmentId, CustomDrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        if (drawerLayout == null) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView == fragmentContainerView && isAdded()) {
                    // The activity shows its form menu only while this drawer is closed.
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView == fragmentContainerView && isAdded()) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    private void selectItem(int position, boolean startUp) {
        currentSelectedPosition = position;

        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position, startUp);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    /**
     * The home button toggles this drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawerLayout != null && fragmentContainerView != null) {
            if (isDrawerOpen()) {
                drawerLayout.closeDrawer(fragmentContainerView);
            } else {
                drawerLayout.openDrawer(fragmentContainerView);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private ActionBar getSupportActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        return null;
    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when a drawer item is selected; startUp is true for the selection made when the
         * activity starts.
         */
        void onNavigationDrawerItemSelected(int position, boolean startUp);
    }
}
