/*
 * Shows a dialog that lets the user tick one or more top-level forms and filter them by typing. On
 * OK it saves a new form record with a started form for each ticked form, then reports back to the
 * target fragment. newInstance stores the record in a static field; onCreateDialog, OK and Cancel
 * all read it, and the save path replaces it. checkedForms carries the ticks across filtering:
 * each row click, select-all and keystroke merges the list view's checked positions into it, and
 * setUpFormsList re-ticks matching forms after each adapter rebuild.
 */
package com.fendefen.captureit.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fendefen.captureit.R;
import com.fendefen.captureit.adapters.MultiSelectFormListAdapter;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;
import java.util.Date;

public class MultiSelectFormFragment extends DialogFragment {

    /**
     * Selected forms, kept across adapter rebuilds; the click handlers remove items first, and the
     * merge steps then re-add whatever is still checked.
     */
    private ArrayList<UserForm> checkedForms = new ArrayList<>();
    private Dialog dialogView;
    private Button okButton;
    private ListView formList;
    private MultiSelectFormListAdapter adapter;
    /**
     * Static, so it is shared by every instance of this dialog, and a later newInstance call
     * overwrites it.
     */
    private static FormRecord formRecord;
    private CheckedTextView checkedTextView;
    /**
     * Rebuilt from noSubForms on every text change, and null until the first one.
     */
    private ArrayList<UserForm> filteredForms;
    /**
     * Available forms whose parent id is zero; this is the unfiltered list the dialog starts with.
     */
    private ArrayList<UserForm> noSubForms;

    public static MultiSelectFormFragment newInstance(FormRecord _formRecord) {
        MultiSelectFormFragment frag = new MultiSelectFormFragment();
        Bundle args = new Bundle();
        // The bundle stays empty because the record travels through the static field, not the
        // arguments.
        frag.setArguments(args);
        formRecord = _formRecord;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Without an activity no dialog is built and null is returned.
        if (getActivity() != null) {
            dialogView = new Dialog(getActivity(), R.style.AddressLookupDialogTheme);
            dialogView.setContentView(R.layout.multi_select_forms);
            dialogView.setTitle("Select Forms");

            checkedTextView = dialogView.findViewById(R.id.selectAll);
            checkedTextView.setOnClickListener(onSelectAllItemClickListener());

            // The background takes the user's theme colour when a theme is set, else the orange
            // colour resource.
            if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
                dialogView.getWindow().getDecorView().setBackgroundColor(MyApplication.getCurrentUser().getUserTheme().getmaincolour());
            } else {
                dialogView.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.trackerOrange));
            }

            formList = dialogView.findViewById(R.id.formsListView);

            formList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // The list height is fixed to the half-screen-side value from MyApplication, truncated
            // by the int cast.
            formList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) MyApplication.getHalfScreenSideDp()));
            formList.setOnItemClickListener(onFormItemClickListener());

            //DO NOT SHOW SOFT KEYBOARD
            dialogView.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            EditText searchFormsEditText = dialogView.findViewById(R.id.searchFormsEditText);
            searchFormsEditText.addTextChangedListener(searchWatcher());

            // Besides setting the window input mode, this hides the keyboard explicitly through
            // the activity's window token.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

            DatabaseHelper dbHelper = new DatabaseHelper(dialogView.getContext());
            ArrayList<UserForm> availableForms = new ArrayList<>();
            noSubForms = new ArrayList<>();

            try {
                // Opening the database acts only as a gate: the forms come from the current user
                // object, and the helper is closed before filtering. If the open fails, noSubForms
                // stays empty.
                if (dbHelper.open()) {
                    availableForms = MyApplication.getCurrentUser().getAvailableForms();
                    dbHelper.close();
                    // The copy is made first and removals walk the original list, so the loop
                    // never changes the list it iterates.
                    noSubForms = new ArrayList<>(availableForms);
                    for (UserForm form : availableForms) {
                        if (form.getForm_parent_id() != 0) {
                            noSubForms.remove(form);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The first list is unfiltered; a fresh instance has an empty checkedForms, so no row
            // is re-ticked.
            setUpFormsList(false);

            okButton = dialogView.findViewById(R.id.okButton);
            okButton.setOnClickListener(okButtonOnClickListener());

            Button cancelButton = dialogView.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(cancelButtonOnClickListener());

            return dialogView;
        }
        return null;
    }

    private View.OnClickListener onSelectAllItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles on the select-all box's own state: unchecked ticks every visible row,
                // checked clears them. Visible rows are removed from checkedForms, then
                // checkCheckedForms re-adds those still ticked, so selections hidden by the filter
                // are kept.
                if (!checkedTextView.isChecked()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        formList.setItemChecked(i, true);
                        checkedForms.remove(adapter.getItem(i));
                    }
                    checkedTextView.setChecked(true);
                } else {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        formList.setItemChecked(i, false);
                        checkedForms.remove(adapter.getItem(i));
                    }
                    checkedTextView.setChecked(false);
                }

                checkCheckedForms();
            }
        };
    }

    private AdapterView.OnItemClickListener onFormItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped form is removed, then re-added by checkCheckedForms only if the row
                // is now checked, so the selection follows the toggle.
                UserForm form = (UserForm) parent.getItemAtPosition(position);

                checkedForms.remove(form);

                checkCheckedForms();
            }
        };
    }

    /**
     * Merges rather than replaces: checked positions of the current adapter are added when
     * missing, and forms outside the adapter are untouched. The title then shows the count, for
     * example "Selected Forms (2)" for two forms.
     */
    private void checkCheckedForms() {
        SparseBooleanArray checkedIds = formList.getCheckedItemPositions();
        for (int i = 0; i < checkedIds.size(); i++) {
            // Item position in adapter
            int key = checkedIds.keyAt(i);
            // The sparse array can keep false entries for unticked positions, hence the value
            // check.
            if (checkedIds.get(key) && !checkedForms.contains(adapter.getItem(key))) {
                checkedForms.add(adapter.getItem(key));
            }
        }

        if (checkedForms.size() == 0) {
            dialogView.setTitle("Select Forms");
        } else {
            dialogView.setTitle("Selected Forms (" + String.valueOf(checkedForms.size()) + ")");
        }
    }

    private TextWatcher searchWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

                //check if any of existing items are selected before filtering
                SparseBooleanArray checkedIds = formList.getCheckedItemPositions();
                // Captures ticks on the old rows before the adapter is replaced below.
                for (int i = 0; i < checkedIds.size(); i++) {
                    // Item position in adapter
                    int key = checkedIds.keyAt(i);
                    if (checkedIds.get(key) && !checkedForms.contains(adapter.getItem(key))) {
                        checkedForms.add(adapter.getItem(key));
                    }
                }

                filteredForms = new ArrayList<>();
                for (UserForm f : noSubForms) {
                    // Only the label loses its commas, and both sides are lower-cased, so typing
                    // "gas safety" matches a label "Gas, Safety". An empty query matches every
                    // form.
                    String label = f.getLabel().toLowerCase();
                    label = label.replace(",", "");
                    String text = cs.toString().toLowerCase();
                    if (label.contains(text)) {
                        filteredForms.add(f);
                    }
                }
                setUpFormsList(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Builds a new adapter on each call, then re-ticks rows whose form id matches a selected form.
     * Matching is by id, not object equality, and the select-all box is left as it was.
     */
    private void setUpFormsList(boolean filtered) {

        ArrayList<UserForm> formArrayList;

        if (filtered) {
            formArrayList = filteredForms;
        } else {
            formArrayList = noSubForms;
        }

        adapter = new MultiSelectFormListAdapter(dialogView.getContext(), formArrayList, getActivity().getLayoutInflater());
        formList.setAdapter(adapter);

        for (UserForm uf : checkedForms) {
            for (int i = 0; i < adapter.getCount(); i++) {
                UserForm form = adapter.getItem(i);
                if (form.getForm_id() == uf.getForm_id()) {
                    formList.setItemChecked(i, true);
                }
            }
        }
    }

    private View.OnClickListener okButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With nothing selected, only a toast is shown and the dialog stays open.
                if (checkedForms.size() > 0) {

                    // Saving first replaces formRecord with the inserted record before it goes
                    // into the result bundle.
                    saveUserFormsToDb(checkedForms);

                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("formRecord", formRecord);
                    bundle.putBoolean("return", false);

                    // The activity's own intent carries the result, with "return" set to false
                    // when forms were added.
                    Intent intent = getActivity().getIntent();
                    intent.putExtras(bundle);

                    // Request code 8 is fixed here, whereas Cancel passes getTargetRequestCode.
                    getTargetFragment().onActivityResult(8, Activity.RESULT_OK, intent);
                } else {
                    updateUser("Please select at least one form to add", Toast.LENGTH_SHORT);
                }
            }

        };
    }

    private void updateUser(String message, int toastLength) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(),
                    message,
                    toastLength).show();
        }
    }

    /**
     * The new record takes the user, address, country and job id (0 for a new job) from the given
     * record, with instance id 0. It also becomes the current form record.
     */
    private FormRecord setUpNewFormRecord(FormRecord formRecord) {
        FormRecord record = new FormRecord();
        record.setUserId(MyApplication.getCurrentUser().getUserId());
        record.setAddressId(formRecord.getFormRecordAddress().getId());
        record.setInstanceId(0);
        record.setCountry(formRecord.getFormRecordAddress().getCountry());
        record.setDateCreated(new Date());
        record.setFormAddress(formRecord.getFormRecordAddress());
        // The record is marked offline when no network connection is found at creation time.
        record.setOffline(!MyApplication.networkConnectionFound(getActivity()));
        record.setJobID(formRecord.getJobID());
        record.setAddressError(false);

        MyApplication.setCurrentFormRecord(record);

        return record;
    }


    /**
     * Works in two phases: first it inserts the address and a fresh form record, replacing the
     * static formRecord with the inserted one. Then it inserts one started form per selection,
     * linked by that record's id. If the first open fails, the started forms carry the old
     * record's id. An exception ends the remaining inserts and is only printed.
     */
    private void saveUserFormsToDb(ArrayList<UserForm> checkedForms) {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            if (dbHelper.open()) {
                // The address is inserted first so the new record built below takes its id from
                // the returned address.
                formRecord.setFormAddress(dbHelper.insertAddress(formRecord.getFormRecordAddress()));
                formRecord.setAddressError(false);
                formRecord = dbHelper.insertFormRecord(setUpNewFormRecord(formRecord));
                dbHelper.close();
            }

            for (UserForm form : checkedForms) {
                StartedForm newStartedForm = new StartedForm();
                newStartedForm.setFormId(form.getForm_id());
                // Each started form begins with empty saved JSON, marked not online, with filled
                // form id 0.
                newStartedForm.setSavedFormJson("");
                newStartedForm.setFormRecordId(formRecord.getId());
                newStartedForm.setOnlineForm(false);
                newStartedForm.setFilledFormID(0);

            /*
            **SAVE FORM TO LOCAL DATABASE
            */
                if (dbHelper.open()) {
                    newStartedForm = dbHelper.insertStartedForm(newStartedForm);
                    dbHelper.close();
                }
                // The form is appended even when the database could not be opened, in which case
                // the list holds the uninserted object.
                formRecord.getStartedForms().add(newStartedForm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener cancelButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets "return" to true and restores the static record as current before
                // notifying the target; without a target, nothing is reported.
                Intent intent = getActivity().getIntent();

                final Bundle bundle = new Bundle();
                bundle.putBoolean("return", true);
                intent.putExtras(bundle);

                MyApplication.setCurrentFormRecord(formRecord);

                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(),
                            Activity.RESULT_OK,
                            intent);
                }
            }
        };

    }
}
