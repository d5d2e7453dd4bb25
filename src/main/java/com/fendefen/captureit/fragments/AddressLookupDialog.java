/*
 * Lets the user find a postal address by postcode through a web service, or type one in by hand
 * when there is no network, and then attaches it to a form record. Pressing the search icon
 * normalises the postcode, builds a request map and runs it on a ServiceAddressLookup task, which
 * fills a spinner with matches. Picking a match either copies it into the fields or sends a second
 * request by temporary ID, whose reply fills the fields. The OK button saves through
 * DatabaseHelper and hands the record to FormsActivity or the target fragment through
 * onActivityResult. The static flags must be set by newInstance before the dialog is created.
 */
package com.fendefen.captureit.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.AssessmentType;
import com.fendefen.captureit.classes.CountryType;
import com.fendefen.captureit.classes.EnvironmentType;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.LanguageType;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.EncryptionClass;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;
import com.fendefen.captureit.helpers.NetworkReceiver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields below are written by newInstance and read by every instance, so the most
 * recent newInstance call decides the mode of any dialog built after it.
 */
public class AddressLookupDialog extends DialogFragment
{
    private FormAddress currentAddress;
    private Spinner addressLookupSpinner;
    private String houseNumber = "";
    private ProgressDialog progress;
    private Spinner countryLookupSpinner;
    /**
     * Written with the raw text by the postcode watcher and then rewritten in normalised form by
     * lookUpAddress; updateCurrentAddress saves whichever value it holds last.
     */
    private String postcode = "";
    private EditText postcodeLookupEditText;
    private EditText address1EditText;
    private EditText address2EditText;
    private EditText address3EditText;
    private EditText cityEditText;
    private static FormRecord formRecord;
    private Button okButton;
    private TableRow selectAddressTableRow;
    private static boolean fromMulti;
    private static boolean addressUpdate;
    private static boolean inForm;
    /**
     * Set once in onCreateDialog. It controls OK-button validation and the offline flag on new
     * records.
     */
    private boolean offline;
    /**
     * Maps the service's tempID for each search hit to that hit's summary text; it is rebuilt on
     * every successful postcode search and searched by value when a spinner item is picked.
     */
    private Map<String,String> addressMap;

    /**
     * Sets the shared mode flags before creating the fragment. addressUpdate selects edit mode,
     * fromMulti selects prefilling from the current record, and inForm makes results go to
     * FormsActivity instead of the target fragment.
     */
    public static AddressLookupDialog newInstance(boolean update, boolean _fromMulti, boolean _inForm)
    {
        addressUpdate = update;
        fromMulti = _fromMulti;
        inForm = _inForm;
        AddressLookupDialog dialogFragment = new AddressLookupDialog();
        Bundle args = new Bundle();
        args.putInt("num", 123);
        dialogFragment.setArguments(args);
        // fromMulti is checked before update, so when both are true formRecord is not taken from
        // MyApplication.
        if (fromMulti)
        {
            formRecord = (FormRecord) args.getSerializable("formRecord");
        }
        else if (update)
        {
            formRecord = MyApplication.getCurrentFormRecord();
        }
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = null;

        if(getActivity() != null)
        {

            dialog = new Dialog(getActivity(), R.style.AddressLookupDialogTheme);
            dialog.setContentView(R.layout.address_lookup_dialog);
            dialog.setTitle("Address Lookup");
            // Uses the user's main colour when their theme is switched on, otherwise the default
            // orange resource.
            if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
                dialog.getWindow().getDecorView().setBackgroundColor(MyApplication.getCurrentUser().getUserTheme().getmaincolour());
            } else {
                dialog.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.trackerOrange));
            }

            address1EditText = (EditText) dialog.findViewById(R.id.address1EditText);
            offline = ! MyApplication.networkConnectionFound(getActivity());
            if (offline) {
                address1EditText.addTextChangedListener(address1TextWatcher());
            }

            address2EditText = (EditText) dialog.findViewById(R.id.address2EditText);

            address3EditText = (EditText) dialog.findViewById(R.id.address3EditText);

            cityEditText = (EditText) dialog.findViewById(R.id.cityEditText);

            postcodeLookupEditText = (EditText) dialog.findViewById(R.id.postcodeLookupEditText);
            postcodeLookupEditText.addTextChangedListener(postcodeTextWatcher());

            addressLookupSpinner = (Spinner) dialog.findViewById(R.id.addressLookupSpinner);
            addressLookupSpinner.setOnItemSelectedListener(itemSelectedListener());


            countryLookupSpinner = (Spinner) dialog.findViewById(R.id.countryLookupSpinner);
            // Position 1 maps to England in getAddressFromPostcode; position 0 is rejected by
            // lookUpAddress as no country.
            countryLookupSpinner.setSelection(1);

            selectAddressTableRow = (TableRow) dialog.findViewById(R.id.selectAddressTableRow);

            ImageView lookupSearchImageView = (ImageView) dialog.findViewById(R.id.lookupSearchImageView);

            okButton = (Button) dialog.findViewById(R.id.okButton);
            okButton.setOnClickListener(okButtonOnClickListener());

            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(cancelButtonOnClickListener());

            if (offline) {
                enableOfflineEntry();
            }

            // In edit mode the address comes from the app's current record, or else from the
            // database by the "formRecordID" argument. getInt returns 0 when that key is missing,
            // so 0 skips the lookup.
            if (addressUpdate) {
                if (MyApplication.getCurrentFormRecord() != null) {
                    currentAddress = MyApplication.getCurrentFormRecord().getFormRecordAddress();
                } else {
                    if (getArguments().getInt("formRecordID") != 0) {
                        setCurrentAddressByRecordID(getArguments().getInt("formRecordID"));
                    }
                }
                populateAddressForm(true);
                // This has to follow populateAddressForm, which enables the button; in edit mode
                // OK stays disabled until a new lookup fills the form or enableOfflineEntry below
                // enables it.
                okButton.setEnabled(false);
                okButton.setText("Update");
            } else if (fromMulti) {
                currentAddress = MyApplication.getCurrentFormRecord().getFormRecordAddress();
                populateAddressForm(true);
                okButton.setEnabled(true);
            }

            // Connectivity is checked again here: online, the search icon gets its listener;
            // offline, the fields are unlocked for manual entry and the icon does nothing.
            if (! MyApplication.networkConnectionFound(getActivity())) {
                enableOfflineEntry();
            } else {
                lookupSearchImageView.setOnClickListener(imageOnClickListener());
            }
        }

        return dialog;
    }
    private boolean offlineValidInput() {
        return ((postcode.length() > 0) && (houseNumber.length() > 0));
    }

    /**
     * Loads the record by ID and then its address by the record's addressId; if the database
     * cannot be opened, currentAddress keeps its previous value.
     */
    private void setCurrentAddressByRecordID(int formRecordID) {

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        if (dbHelper.open()) {
            FormRecord formRecord = dbHelper.getFormRecordById(formRecordID);
            currentAddress = dbHelper.getAddress(formRecord.getAddressId());
            dbHelper.close();
        }
    }

    /**
     * Makes every address field editable with a visible cursor and enables OK so a hand-typed
     * address can be submitted.
     */
    private void enableOfflineEntry() {
        address1EditText.setFocusableInTouchMode(true);
        address1EditText.setCursorVisible(true);
        address1EditText.setFocusable(true);

        address2EditText.setFocusableInTouchMode(true);
        address2EditText.setCursorVisible(true);

        address2EditText.setFocusable(true);

        address3EditText.setFocusableInTouchMode(true);
        address3EditText.setCursorVisible(true);
        address3EditText.setFocusable(true);
        cityEditText.setFocusableInTouchMode(true);
        cityEditText.setCursorVisible(true);
        cityEditText.setFocusable(true);

        okButton.setEnabled(true);
    }

    private void lookUpAddress() throws JSONException {
        // A search needs postcode text and a country position above 0; otherwise the user gets a
        // toast and no request is sent.
        if ((postcodeLookupEditText.length() > 0) && (countryLookupSpinner.getSelectedItemPosition() > 0))
        {
            postcode = postcodeLookupEditText.getText().toString();
            //format postcode
            postcode = postcode.replace(" ", "");
            if(postcode.length() >= 3)
            {
                postcode = new StringBuffer(postcode).insert(postcode.length() - 3, " ").toString();
            }
            // An empty tempId with usingTempId false selects the postcode search.
            getAddressFromPostcode("", false);
        } else {
            updateUser(getString(R.string.no_postcode), Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds a request map with params, method and id and starts a ServiceAddressLookup. The id
     * string is also passed as serviceMethod, which decides how the reply is handled.
     */
    private void getAddressFromPostcode(String tempId,boolean usingTempId) throws JSONException {
        EnvironmentType environmentType;
        // A fresh encryption value from EncryptionClass is placed in the Security block of each
        // request.
        String encrypt = EncryptionClass.encryptTransactionId();
        int country = countryLookupSpinner.getSelectedItemPosition();
        CountryType countryType;
        // Spinner positions 1 to 4 map to the four countries; any other position, including 0,
        // sends BLANK.
        switch (country)
        {
            case 1:
                countryType = CountryType.England;
                break;
            case 2:
                countryType = CountryType.Wales;
                break;
            case 3:
                countryType = CountryType.Scotland;
                break;
            case 4:
                countryType = CountryType.NorthenIreland;
                break;
            default:
                countryType = CountryType.BLANK;
                break;
        }

        Map<String,Object> reqOuterHashMap = new HashMap<>();
        Map<String,Object> reqInnerHashMap = new HashMap<>();//Our parameters
        // The environment is UAT only when MyApplication.isUAT equals "UAT" exactly, and LIVE
        // otherwise.
        if(MyApplication.isUAT.equals("UAT"))
        {
            environmentType = EnvironmentType.UAT;
        }
        else
        {
            environmentType = EnvironmentType.LIVE;
        }
        JSONObject requestJsonObject = new JSONObject();
        JSONObject selectionJsonObject = new JSONObject();
        JSONObject securityJsonObject = new JSONObject();
        selectionJsonObject.put("Country",countryType);
        selectionJsonObject.put("Environment",environmentType);
        selectionJsonObject.put("Assessment",AssessmentType.Forms);
        selectionJsonObject.put("language",LanguageType.English);
        securityJsonObject.put("Encryption", encrypt);
        securityJsonObject.put("Transaction", "YOUR_TRANSACTION_ID");

        requestJsonObject.put("Selection", selectionJsonObject);
        requestJsonObject.put("Security", securityJsonObject);
        if(!usingTempId) {
            reqInnerHashMap.put("PostCode",postcode);
        } else {
            // The temporary ID is sent wrapped in single quotes, e.g. abc becomes 'abc'.
            reqInnerHashMap.put("temporaryID", "'" + tempId + "'");
        }
        reqInnerHashMap.put("Request",requestJsonObject);
        reqOuterHashMap.put("params",reqInnerHashMap);
        if(!usingTempId) {
            reqOuterHashMap.put("method","LongAddressSearch");
            reqOuterHashMap.put("id","kServiceAddressLookup");
            new ServiceAddressLookup(reqOuterHashMap, "kServiceAddressLookup").execute();
        } else {
            reqOuterHashMap.put("method","SearchByTempId");
            reqOuterHashMap.put("id","kServiceAddressLookupTempId");
            new ServiceAddressLookup(reqOuterHashMap, "kServiceAddressLookupTempId").execute();
        }
    }

    /**
     * The web call runs in doInBackground off the UI thread, and onPostExecute handles the reply
     * on the UI thread, where it can touch the dialog's views and fields.
     */
    private class ServiceAddressLookup extends AsyncTask<String, String, JSONObject> {

        int method = 0;
        Map<String,Object> reqHashMap = new HashMap<>();
        final String serviceMethod;

        public ServiceAddressLookup(Map<String,Object> passedHashMap,String serviceMethod)
        {
            // method is always 2 once constructed and is passed to callWebService unchanged.
            method = 2;
            reqHashMap = passedHashMap;
            this.serviceMethod = serviceMethod;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The blocking progress dialog is shown only for postcode searches; temp-ID lookups
            // run without one.
            if((serviceMethod.equals("kServiceAddressLookup")) && (getActivity() != null))
            {
                progress = new ProgressDialog(getActivity(), R.style.DarkPopUpTheme);
                progress.setTitle(getString(R.string.please_wait));
                progress.setMessage(getString(R.string.checking_address));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... args)
        {
            return new NetworkClient().callWebService(method, reqHashMap, NetworkClient.SERVICE_ADDRESS);

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            progress.dismiss();
            if(serviceMethod.equals("kServiceAddressLookup"))
            {
                if (jsonObject != null)
                {
                    try
                    {
                        // This is a substring test on the whole serialised reply. getJSONObject
                        // throws if "result" is not a top-level key, and the catch below only logs
                        // it.
                        if (jsonObject.toString().contains("result"))
                        {
                            JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                            String successString = resultJsonObject.optString("success");
                            String resultJsonObjectString = resultJsonObject.toString().toLowerCase();
                            // The lower-cased text of the whole result is searched, so "error"
                            // appearing anywhere in it, including inside address text, sends the
                            // reply to the not-found branch.
                            if ((successString.equals("true")) && (!resultJsonObjectString.contains("error")))
                            {
                                JSONArray addressArray = resultJsonObject.getJSONArray("address");
                                if (addressArray != null)
                                {
                                    if(getActivity() != null)
                                    {
                                        ArrayAdapter<FormAddress> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                        // A placeholder entry sits at position 0, which the
                                        // item-selected listener ignores, so the first real hit is
                                        // never auto-chosen.
                                        FormAddress tempFormAddress = new FormAddress();
                                        tempFormAddress.setAddressSummary(getString(R.string.select_address));
                                        adapter.add(tempFormAddress);
                                        // Hits are keyed by tempID; a repeated tempID replaces the
                                        // earlier summary in the map, though both hits stay in the
                                        // spinner.
                                        addressMap = new HashMap<>();
                                        for (int i = 0; i < addressArray.length(); i++) {
                                            FormAddress formAddress = getFormAddress(addressArray.getJSONObject(i).toString());
                                            String tempID = addressArray.getJSONObject(i).optString("tempID");
                                            addressMap.put(tempID, formAddress.getAddressSummary());
                                            adapter.add(formAddress);
                                        }
                                        addressLookupSpinner.setAdapter(adapter);
                                        selectAddressTableRow.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            else
                            {
                                updateUser(getString(R.string.address_not_found_error), Toast.LENGTH_SHORT);
                            }
                        }
                        else
                        {
                            updateUser(getString(R.string.address_error), Toast.LENGTH_LONG);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (serviceMethod.equals("kServiceAddressLookupTempId"))
            {
                if (jsonObject != null)
                {
                    try
                    {
                        if (jsonObject.toString().contains("result"))
                        {
                            JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                            String successString = resultJsonObject.optString("success");
                            if (successString.equals("true"))
                            {
                                // The temp-ID reply uses the "addresses" key, and only its first
                                // element is used.
                                JSONArray addressArray = resultJsonObject.getJSONArray("addresses");
                                if (addressArray != null) {
                                    currentAddress = getFormAddress(addressArray.getJSONObject(0).toString());
                                }
                                // Passing false leaves the postcode field alone; setting its text
                                // would fire the postcode watcher, which clears the spinner and
                                // hides the selection row.
                                populateAddressForm(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads one service address, builds its summary and fills a FormAddress; optString gives ""
     * for missing keys, and a parse failure returns a FormAddress left empty. Example: line1 "1
     * High St", line2 "Flat A", line3 "", city "Town", postCode "AB1 2CD" gives "1 High St, Flat
     * A, Town, AB1 2CD".
     */
    private FormAddress getFormAddress(String jsonAddressString)
    {
        FormAddress formAddress = new FormAddress();
        String addressLine1;
        String addressLine2;
        String addressLine3;
        String city;
        String postcode;
        try
        {
            JSONObject addressJson = new JSONObject(jsonAddressString);
            addressLine1 = addressJson.optString("addressLine1");
            addressLine2 = addressJson.optString("addressLine2");
            addressLine3 = addressJson.optString("addressLine3");
            city = addressJson.optString("city");
            postcode = addressJson.optString("postCode");

            String addressSummary = "";

            if(! addressLine1.equals(""))
            {
                addressSummary = addressLine1 + ", ";
            }
            if(! addressLine2.equals(""))
            {
                addressSummary = addressSummary + addressLine2;
                if(addressLine3.length() > 0)
                {
                    addressSummary = addressSummary + " " + addressLine3 + ", ";
                }
                else
                {
                    addressSummary = addressSummary + ", ";
                }
            }
            if(! city.equals(""))
            {
                addressSummary = addressSummary + city + ", ";
            }
            addressSummary = addressSummary + postcode;

            formAddress.setAddressLine1(addressLine1);
            if(addressLine3.length() > 0)
            {
                addressLine2 = addressLine2 + " " + addressLine3;
            }
            formAddress.setAddressLine2(addressLine2);
            formAddress.setCity(city);
            formAddress.setPostcode(postcode);
            // The country stored on the address is the spinner position at the time of parsing,
            // not a value from the reply.
            formAddress.setCountry(countryLookupSpinner.getSelectedItemPosition());
            formAddress.setPropertyId(0);
            formAddress.setUprn(addressJson.optString("uPRN"));
            formAddress.setAddressSummary(addressSummary);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return formAddress;

    }

    private void populateAddressForm(boolean postcode)
    {
        address1EditText.setText(currentAddress.getAddressLine1());
        address2EditText.setText(currentAddress.getAddressLine2());
        cityEditText.setText(currentAddress.getCity());
        if (postcode) {
            postcodeLookupEditText.setText(currentAddress.getPostcode());
        }
        okButton.setEnabled(true);
    }

    /**
     * Clears every address field except the postcode, so the next search can use the same postcode
     * text.
     */
    private void clearAddressForm() {
        address1EditText.setText("");
        address2EditText.setText("");
        address3EditText.setText("");
        cityEditText.setText("");
    }

    /**
     * Offline, currentAddress is first rebuilt from the typed fields. Edit mode writes the address
     * under the record's existing addressId, clears the record's address error and updates it.
     * Otherwise a new record is built and registered with MyApplication, and nothing is written
     * through dbHelper in that branch.
     */
    private void saveFormRecordToDb() {
        if (! MyApplication.networkConnectionFound(getActivity())) {
            updateCurrentAddress();
        }
        //save to db
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        if (dbHelper.open())
        {
            try
            {
                if (addressUpdate)
                {
                    // The address takes the record's existing addressId so that updateAddress
                    // overwrites that row rather than a different one.
                    currentAddress.setId(formRecord.getAddressId());
                    dbHelper.updateAddress(currentAddress);
                    formRecord.setAddressError(false);
                    dbHelper.updateFormRecord(formRecord);
                    formRecord.setFormAddress(currentAddress);
                    MyApplication.setCurrentFormRecord(formRecord);

                    // Outside a form, the network receiver is called directly with an empty Intent
                    // to start a sync.
                    if (inForm == false) {
                        //sync
                        new NetworkReceiver().onReceive(getActivity(),new Intent());
                    }

                }
                else
                {

                    formRecord = setUpNewFormRecord();
                }
                dbHelper.close();
            }
            catch (SQLiteException e)
            {
                updateUser(getString(R.string.get_address_db_error), Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the in-memory record for a new form from the current user and address; instance and
     * job IDs start at 0, and the dialog's offline flag is copied onto it.
     */
    private FormRecord setUpNewFormRecord() {

        FormRecord newFormRecord = new FormRecord();
        newFormRecord.setUserId(MyApplication.getCurrentUser().getUserId());
        newFormRecord.setAddressId(currentAddress.getId());
        newFormRecord.setInstanceId(0);
        newFormRecord.setCountry(currentAddress.getCountry());
        newFormRecord.setDateCreated(new Date());
        newFormRecord.setFormAddress(currentAddress);
        newFormRecord.setOffline(offline);
        newFormRecord.setJobID(0);
        MyApplication.setCurrentFormRecord(newFormRecord);
        return newFormRecord;
    }

    /**
     * Replaces currentAddress with what the user typed. The postcode comes from the postcode
     * field, not from the edit text, and the UPRN is empty because no service lookup supplied one.
     */
    private void updateCurrentAddress() {

        currentAddress = new FormAddress();
        currentAddress.setAddressLine1(address1EditText.getText().toString());
        currentAddress.setAddressLine2(address2EditText.getText().toString());
        currentAddress.setAddressLine3(address3EditText.getText().toString());
        currentAddress.setCity(cityEditText.getText().toString());
        currentAddress.setPostcode(postcode);
        currentAddress.setCountry(countryLookupSpinner.getSelectedItemPosition());
        currentAddress.setUprn("");
    }

    /**
     * Skips the toast when the fragment is detached, because it needs an activity context.
     */
    private void updateUser(String message,int messageLength)
    {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, messageLength).show();
        }
    }

    /**
     * Flags each empty required value separately, so both fields can show errors at once.
     */
    private void setErrors() {
        if(postcode.length() == 0) {
            postcodeLookupEditText.setError("Please enter a postcode");
        }
        if(houseNumber.length() == 0) {
            address1EditText.setError("Please enter address line 1");
        }
    }

    private TextWatcher postcodeTextWatcher()
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Any postcode edit, including setText from populateAddressForm(true), drops the
            // previous search results by removing the spinner adapter and hiding the selection
            // row.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                postcode = s.toString();
                postcodeLookupEditText.setError(null);
                if (addressLookupSpinner.getAdapter() != null)
                {
                    addressLookupSpinner.setAdapter(null);
                }
                selectAddressTableRow.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
    }

    private TextWatcher address1TextWatcher()
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Clearing the error as the user types removes the mark left by setErrors.
                houseNumber = s.toString();
                address1EditText.setError(null);

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
    }


    /**
     * Position 0 is the placeholder and is ignored. For a real choice, the tempID is found by
     * comparing the item's toString() with each stored summary. If no match is found, the
     * FormAddress already in the adapter is used as it is; otherwise a second request fetches the
     * full address by tempID.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener()
    {

        return new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if ((position > 0) && (addressLookupSpinner.getSelectedItem() != null)) {
                    selectAddressTableRow.setVisibility(View.GONE);
                    String value = addressLookupSpinner.getSelectedItem().toString();
                    String key = "";
                    for (Map.Entry<String, String> entry :
                            addressMap.entrySet()) {

                        // key is reset to "" after each mismatch, so a search that ends without a
                        // match leaves "". With duplicate summaries, whichever entry HashMap
                        // iteration reaches first wins.
                        key = entry.getKey();

                        if (entry.getValue().equals(value)) {
                            break;
                        } else {
                            key = "";
                        }

                    }
                    if (key.equals("")) {
                        currentAddress = (FormAddress) addressLookupSpinner.getSelectedItem();
                        populateAddressForm(false);
                    } else {
                        try {
                            getAddressFromPostcode(key, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        };

    }

    private View.OnClickListener imageOnClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the soft keyboard so the results spinner is not covered; this assumes the
                // fragment is attached.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //force the hide

                // OK stays disabled and the old values are cleared until a chosen result fills the
                // form, because populateAddressForm is what enables it again.
                okButton.setEnabled(false);
                clearAddressForm();
                try {
                    lookUpAddress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private View.OnClickListener okButtonOnClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean valid = false;
                if (!(offline)) {
                    valid = true;
                } else if (offlineValidInput()) {
                    valid = true;
                }
                if (valid) {
                    // Without a target fragment nothing is saved or returned, even in form mode.
                    if (getTargetFragment() != null) {

                        try {
                            // A failure while saving is only logged, so the result below is still
                            // delivered with whatever formRecord holds.
                            saveFormRecordToDb();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The record goes back as a serializable extra on the activity's own
                        // Intent, sent through FormsActivity in form mode and to the target
                        // fragment otherwise.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("formRecord", formRecord);
                        Intent intent = getActivity().getIntent();
                        intent.putExtras(bundle);
                        if (inForm) {
                            ((FormsActivity) getActivity()).onActivityResult(
                                    getTargetRequestCode(), Activity.RESULT_OK, intent);
                        } else {
                            getTargetFragment().onActivityResult(
                                    getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }
                } else {
                    setErrors();
                }

            }
        };
    }

    /**
     * Cancel returns RESULT_CANCELED with the activity's Intent. Form mode goes to FormsActivity
     * without checking for a target fragment; otherwise nothing is sent when no target is set.
     */
    private View.OnClickListener cancelButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inForm) {
                    ((FormsActivity) getActivity()).onActivityResult(
                            getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
                } else if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
                }
            }
        };
    }
}
