/*
 * Lists the started forms of one form record, passed in as "formSet", and opens a
 * PendingMediaListFragment for the form the user taps. onCreateView stores the fragment in a
 * static field for getInstance and sets the InstanceInfoActivity title. It then builds the rows
 * through prepareListData before binding the adapter and click listener. prepareListData queries
 * the database once per view creation, naming each started form and counting its pending media.
 */
package com.fendefen.captureit.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.InstanceInfoActivity;
import com.fendefen.captureit.adapters.InstanceInfoListAdapter;
import com.fendefen.captureit.classes.CustomListView;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.helpers.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class InstanceInfoFragment extends Fragment {

    private List<StartedForm> listDataHeader;
    private View view;
    private FormRecord formSet;
    /**
     * Holds the fragment whose onCreateView ran last, so getInstance returns null before the first
     * view is created.
     */
    private static InstanceInfoFragment instanceInfoFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Read before the container check, so formSet is set even when no view is inflated; the
        // click handler forwards it.
        formSet = (FormRecord) getArguments().getSerializable("formSet");

        instanceInfoFragment = this;

        // The return value is unused; the title is set through the activity's static title field.
        InstanceInfoActivity.getInstance();
        InstanceInfoActivity.title.setText("Form Record Details");

        if (container != null) {
            view = inflater.inflate(R.layout.instance_info_fragment, container, false);

            // Both a container and an attached activity are needed, otherwise the view is returned
            // without list data.
            if (getActivity() != null) {
                CustomListView formListView = view.findViewById(R.id.lvExp);

                prepareListData();

                InstanceInfoListAdapter listAdapter = new InstanceInfoListAdapter(getActivity(), listDataHeader);
                formListView.setAdapter(listAdapter);
                formListView.setOnItemClickListener(onFormClickListener());

            }
        }

        return view;
    }

    private AdapterView.OnItemClickListener onFormClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Bundle args = new Bundle();

                // The item comes from the adapter, and both the form and its parent record go to
                // the next fragment.
                args.putSerializable("startedForm", ((StartedForm) parent.getItemAtPosition(position)));
                args.putSerializable("formSet", formSet);

                PendingMediaListFragment pendingMediaListFragment = new PendingMediaListFragment();

                pendingMediaListFragment.setArguments(args);

                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.replace(R.id.activitiesContainer, pendingMediaListFragment);
                // Unlike a plain replace, this back stack entry lets Back return to this list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        };
    }

    public static InstanceInfoFragment getInstance() {
        return instanceInfoFragment;
    }

    private void prepareListData() {
        listDataHeader = new ArrayList<>();

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

        // If the database fails to open, listDataHeader stays empty and the list shows no rows.
        if (dbHelper.open()) {
            ArrayList<StartedForm> startedForms = dbHelper.getStartedForms(formSet.getId());
            for (int i = 0; i < startedForms.size(); i++) {
                StartedForm startedForm = startedForms.get(i);

                String userFormName = dbHelper.getUserFormnameByFormId(startedForm.getFormId());

                // Forms whose id has no user form name are left out of the list, and their media
                // is not counted.
                if(userFormName != null){

                    startedForm.setName(userFormName);

                    listDataHeader.add(startedForm);

                    ArrayList<SubmissionMedia> pendingMedia = dbHelper.getPendingMediaByFormID(startedForm.getFormId(), startedForm.getFormRecordId());

                    // The count is set after the add, which is fine because the list holds the
                    // same object; for example, three pending media rows give a count of 3.
                    startedForm.setPendingMediaCount(pendingMedia.size());
                }
            }

            dbHelper.close();
        }
    }
}
