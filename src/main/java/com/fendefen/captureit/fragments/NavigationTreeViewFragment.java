package com.fendefen.captureit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.adapters.NavigationTreeViewListAdapter;
import com.fendefen.captureit.classes.CustomDrawerLayout;
import com.fendefen.captureit.helpers.MyApplication;

/**
 * End-side drawer showing the form/sub-form tree of the open form (MyApplication's current
 * hierarchy, which the activity rebuilds in place). A tapped node is reported to the host
 * activity, which must implement NavigationDrawerCallbacks. While the tree holds no more than the
 * top-level form the drawer is locked closed.
 */
public class NavigationTreeViewFragment extends Fragment {

    /**
     * Reads its rows from MyApplication.getCurrentHierachy(), the same list it was built on.
     */
    public NavigationTreeViewListAdapter adapter;

    private NavigationDrawerCallbacks callbacks;
    private CustomDrawerLayout drawerLayout;
    private ListView treeListView;
    private View fragmentContainerView;

    public NavigationTreeViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        treeListView = (ListView) inflater.inflate(R.layout.fragment_navigation_treeview, container, false);

        treeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The adapter's context must be the activity, because it inflates rows through it.
        adapter = new NavigationTreeViewListAdapter(getActivity(), MyApplication.getCurrentHierachy());
        treeListView.setAdapter(adapter);

        // The activity refreshes the tree through adapter.notifyDataSetChanged, so the lock
        // follows every change of the hierarchy.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateLockMode();
            }
        });

        return treeListView;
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

        updateLockMode();
    }

    /**
     * CustomDrawerLayout applies the one-argument lock mode to the end-side drawer only, which is
     * this tree, so the form drawer stays usable.
     */
    private void updateLockMode() {
        if (drawerLayout != null) {
            if (MyApplication.getCurrentHierachy().size() > 1) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * The adapter highlights the open form itself, so no list choice is kept here.
     */
    private void selectItem(int position) {
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationTreeItemSelected(position, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationTreeViewFragment.NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when a node of the tree is tapped; startUp is false for a tap.
         */
        void onNavigationTreeItemSelected(int position, boolean startUp);
    }
}
