/*
 * Shows a postcode-driven address picker as one form row and reports the chosen address for
 * saving, submission, summaries and validation. Pressing the search icon normalises the postcode
 * and builds a JSON lookup request, which ServiceAddressLookup sends off the UI thread; a
 * successful reply fills the address spinner, and picking an entry stores its text in value. The
 * postcode, value and saveAddressArray fields are shared by every path, and editing the postcode
 * drops the current list. initialiseRow must run before any other method, because every other
 * member uses the views and context it stores.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.AssessmentType;
import com.fendefen.captureit.classes.CountryType;
import com.fendefen.captureit.classes.EnvironmentType;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.LanguageType;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;
import com.fendefen.captureit.helpers.EncryptionClass;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressRow extends CustomTableRow {

	private Spinner countrySpinner, addressSpinner;
	private EditText postcodeEditText;
	private ProgressBar addressProgressBar;
	private ArrayAdapter<String> adapter;
	private Context currentContext;
	private FormItem currentFormItem;
	
	/**
	 * The full text of the chosen spinner entry, ending in the postcode's two parts; it stays
	 * empty until an entry other than the prompt is picked.
	 */
	private String value = "";
	private String postcode = "";
	/**
	 * The raw address list last shown in the spinner, kept so getSaveValuesFromRow can store it
	 * and setValueForRow can rebuild the list without a new lookup.
	 */
	private JSONArray saveAddressArray = null;
	
	public AddressRow(Context context) {
		super(context);
	}

	public AddressRow(Context context, String visibility) {
		super(context, visibility);
	}

	/**
	 * Inflates the row layout, keeps the context and form item for later use, and wires the
	 * postcode field, search icon and spinners before adding the inflated view to this row.
	 */
	public void initialiseRow(final Context context, FormItem formItem) {

		currentContext = context;
		currentFormItem = formItem;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View rowView = inflater.inflate(R.layout.address_row, null, false);

		if (rowView != null) {
			
			postcodeEditText = (EditText) rowView.findViewById(R.id.postcodeEditText);
			postcodeEditText.setSingleLine(true);
			postcodeEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// Typing clears any validation error once the field has text, so the message
					// set by validateRow goes away as soon as the user types.
					postcode = s.toString();
					if (postcode.length() > 0) {
						
						if (postcodeEditText.getError() != null)
							postcodeEditText.setError(null);
					}
					
					// Any change to the postcode drops the shown list and the saved array, so an
					// address from an older postcode cannot stay selectable.
					if (addressSpinner.getAdapter() != null) {
						
						addressSpinner.setAdapter(null);
						saveAddressArray = null;
					}
				}
				
				@Override
				public void afterTextChanged(Editable s) { }
			});
			
			ImageView searchImageView = (ImageView) rowView.findViewById(R.id.searchImageView);
	        searchImageView.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {

	            	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	            	
	            	// Passing null installs an empty adapter, so the old entries disappear while
	            	// the new lookup runs.
	            	setUpAddressSpinner(null);
	            	
	            	try {
	            		
						lookUpAddress();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	        });
	        
	        addressProgressBar = (ProgressBar) rowView.findViewById(R.id.addressProgressBar);
	        
	        countrySpinner = (Spinner) rowView.findViewById(R.id.countrySpinner);
	        // Position 0 counts as no country: lookUpAddress refuses it and the switch maps it to
	        // BLANK, so the row starts on position 1.
	        countrySpinner.setSelection(1);

	        addressSpinner = (Spinner) rowView.findViewById(R.id.addressSpinner);
	        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// Position 0 is the prompt entry added by setUpAddressSpinner, so it never
					// sets value.
					if (position > 0) {
						
						if (addressSpinner.getSelectedItem() != null) {
							
							value = addressSpinner.getSelectedItem().toString();
							FormsActivity.setHasChanges(true);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
	        });
	        
			this.addView(rowView);
		}
	}
	
	private void lookUpAddress()  throws JSONException {
		
		// The search needs both a postcode and a country other than position 0; otherwise the user
		// only gets a toast.
		if (postcodeEditText.length() > 0 && countrySpinner.getSelectedItemPosition() > 0) {
			
			// For example, "SW1A1AA" has length 7, so the space goes at index 4, giving "SW1A
			// 1AA"; text that already has a space is sent as typed.
			postcode = postcodeEditText.getText().toString();
			
			// Insert the space before the inward code when the user left it out
			if (!postcode.contains(" ") && postcode.length() >= 3)
				postcode = new StringBuffer(postcode).insert(postcode.length() - 3, " ").toString();
			
			getAddressFromPostcode();
		}
		else {
			
			updateUser(currentContext.getResources().getString(R.string.no_postcode), Toast.LENGTH_LONG);
		}
	}
	
    /**
     * Builds the nested request map: params holds PostCode and Request, and Request holds
     * Selection (country, environment, assessment, language) and Security (encrypted value and
     * transaction).
     */
    private void getAddressFromPostcode() throws JSONException {
    	
		String authenticationValueStr;
		CountryType countryType = CountryType.BLANK;
		EnvironmentType environmentType;
		
		authenticationValueStr = EncryptionClass.encryptTransactionId();
		
		// Spinner positions 1 to 4 map to the four country types; any other position sends BLANK.
		switch (countrySpinner.getSelectedItemPosition()) {
		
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
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		Map<String, Object> requestmap = new HashMap<String, Object>();
		
		// The environment is UAT only when MyApplication.isUAT equals "UAT" exactly; any other
		// value selects LIVE.
		if (MyApplication.isUAT.equals("UAT"))
			environmentType = EnvironmentType.UAT;
		else 
			environmentType = EnvironmentType.LIVE;
		
		//start request
		JSONObject inner = new JSONObject();
		JSONObject requestTo = new JSONObject();
		JSONObject security = new JSONObject();

		//request to
		requestTo.put("Country", countryType);
		requestTo.put("Environment", environmentType);
		requestTo.put("Assessment", AssessmentType.Forms);
		requestTo.put("language", LanguageType.English);
		
		//security
		security.put("Encryption", authenticationValueStr);
		security.put("Transaction", "2014213152218129");

		//inner
		inner.put("Selection", requestTo);
		inner.put("Security", security);
		
		parameters.put("PostCode", postcode);
		parameters.put("Request", inner);
		
		requestmap.put("params", parameters);
		requestmap.put("method", "LongAddressSearch");
		requestmap.put("id", "kServiceAddressLookup");
		
		// Each search starts a new task; the reply comes back in onPostExecute on the UI thread.
		new ServiceAddressLookup(requestmap).execute();
    }
	
	@Override
	public void setWatcher(final String formula, final String ref, final boolean number) {

		// An empty formula adds no summary entry, but the spinner listener is still replaced
		// below.
		if (!formula.equals("")) {
			
			SummaryInfo info = new SummaryInfo();
			
			info.isNumeric = number;
			info.formula = formula;
			info.ref = ref;
			
			getSummaryInfos().add(info);
		}
		
		// Replaces the listener set in initialiseRow, so this must run after initialiseRow;
		// summaries are recomputed on every selection, the prompt included.
		addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (position > 0) {
					
					if (addressSpinner.getSelectedItem() != null) {
						
						value = addressSpinner.getSelectedItem().toString();
						FormsActivity.setHasChanges(true);
					}
				}
				
				for (SummaryInfo info : getSummaryInfos()) {
					
					if (info.isNumeric) 
						SummarySetup.setNumericSummary(info.ref, info.formula);
					else 
						SummarySetup.setTextSummary(info.ref, info.formula);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
        });
	}
	
	/**
	 * Drops the last two space-separated words of value and appends the upper-cased postcode
	 * instead, e.g. "10 High St, Leeds, ls1 1aa" with postcode "ls1 1aa" gives " 10 High St,
	 * Leeds, LS1 1AA".
	 */
	public String getResultsForSummary() {
		
		String addressStr = "";
		
		if (!value.equals("")) {
			
			String[] addressArr = value.split(" ");
			
			for (int i = 0; i < addressArr.length - 2; i++) {
				
				addressStr += " " + addressArr[i];
			}
		}
		
		// When nothing is chosen, the result is just a space followed by the postcode.
		return addressStr + " " + postcode.toUpperCase();
	}

	/**
	 * Runs one address lookup: the progress bar is shown before the call, the network call runs on
	 * a worker thread, and the spinner or a toast is updated afterwards.
	 */
	private class ServiceAddressLookup extends AsyncTask<Void, Void, JSONObject> {

		Map<String, Object> reqHashMap = new HashMap<String, Object>();
		
		public ServiceAddressLookup(Map<String, Object> passedHashMap) {

			super();
			reqHashMap = passedHashMap;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			addressProgressBar.setVisibility(View.VISIBLE);
			addressProgressBar.setIndeterminate(true);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {

			NetworkClient client = new NetworkClient();
			
			// A null reply leaves the spinner empty and shows no toast; onPostExecute only hides
			// the progress bar.
			return client.callWebService(2, reqHashMap, NetworkClient.SERVICE_ADDRESS);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			
			addressProgressBar.setVisibility(View.GONE);
			
			if (result != null) {
				
				try {
					
					// Checks the reply text for "result" before reading that key; replies without
					// it get the general address error toast.
					if (result.toString().contains("result")) {
						
						JSONObject resultObject = result.getJSONObject("result");
						String success = resultObject.optString("success");
						String errorStr = resultObject.toString().toLowerCase();
						
						// Success needs both success equal to "true" and the word "error"
						// appearing nowhere in the lower-cased result text.
						if (success.equals("true") && !errorStr.contains("error")) 	
							setUpAddressSpinner(resultObject.getJSONArray("address"));
						else
							updateUser(currentContext.getResources().getString(R.string.address_not_found_error), Toast.LENGTH_SHORT);
					}
					else
						updateUser(currentContext.getResources().getString(R.string.address_error), Toast.LENGTH_LONG);
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds a new adapter on each call; a null array leaves it empty, which clears the spinner,
	 * while a non-null array is also kept in saveAddressArray.
	 */
	private void setUpAddressSpinner(JSONArray addressArray) {
		
		try {
			
			if (currentContext != null) {
				
				adapter = new ArrayAdapter<String>(currentContext, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				if (addressArray != null) {

					saveAddressArray = addressArray;
					
					// The prompt takes index 0, so address i sits at spinner position i + 1.
					adapter.add(currentContext.getResources().getString(R.string.select_address));
					
					for (int i = 0; i < addressArray.length(); i++) {

						JSONObject addressObject = addressArray.getJSONObject(i);
						String addressLine1 = addressObject.optString("addressLine1");
						String addressLine2 = addressObject.optString("addressLine2");
						String addressLine3 = addressObject.optString("addressLine3");
						String addressLineCity = addressObject.optString("city");
						String addressPostcode = addressObject.optString("postCode");
						String addressSummary = "";
						
						// Each entry is "line1, line2 line3, city, postCode", with empty parts
						// left out; line3 is used only when line2 has text. For example, line1 "10
						// High St", an empty line2, city "Leeds" and postCode "LS1 1AA" give "10
						// High St, Leeds, LS1 1AA".
						if (!addressLine1.equals("")) {
							
							addressSummary = addressLine1 + ", ";
						}
						
						if (!addressLine2.equals("")) {

							addressSummary += addressLine2;

							if (addressLine3.length() > 0)
								addressSummary += " " + addressLine3 + ", ";
							else
								addressSummary += ", ";
						}
						
						if (!addressLineCity.equals("")) {
							
							addressSummary += addressLineCity + ", ";
						}
						
						addressSummary += addressPostcode;
						adapter.add(addressSummary);
					}
				}

				addressSpinner.setAdapter(adapter);
			}
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing if initialiseRow has not stored a context yet.
	 */
	private void updateUser(String message, int length) {
		
		if (currentContext != null)
			Toast.makeText(currentContext, message, length).show();
	}
	
	@Override
	public JSONObject getSubmitValuesFromRow() {
		
		// Submits {"value": {"postcode", "address"}}, where address has the trailing postcode
		// words removed in the same way as getResultsForSummary.
		JSONObject completeObject = new JSONObject();
		JSONObject addressObject = null;
		String addressStr = "";
		
		if (!value.equals("")) {
			
			String[] addressArr = value.split(" ");
			
			for (int i = 0; i < addressArr.length - 2; i++) {
				
				addressStr += " " + addressArr[i];
			}
		}
		
		try {
			
			addressObject = new JSONObject();
			addressObject.put("postcode", postcode);
			addressObject.put("address", addressStr);
			
			completeObject.put("value", addressObject);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return completeObject;
	}
	
	@Override
	public JSONObject getSaveValuesFromRow() {

		// Stores the country as its spinner position, and the address as the full entry text, so
		// setValueForRow can restore both directly.
		JSONObject saveJsonObject = new JSONObject();
		
		try {
			
			saveJsonObject.put("postcode", postcode);
			saveJsonObject.put("country", countrySpinner.getSelectedItemPosition());
			saveJsonObject.put("addresses", saveAddressArray);
			saveJsonObject.put("address", value);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return saveJsonObject;
	}
	
	@Override
	public void setValueForRow(FormItemData itemData, String tag) {

		if (itemData != null) {
			
			// setText fires the text watcher, which can clear the list and saveAddressArray, so
			// the saved addresses are put back after it and the list is rebuilt from them below.
			postcodeEditText.setText(itemData.postcode);
			countrySpinner.setSelection(itemData.country);
			this.value = itemData.address;
			if (itemData.addresses != null)
				saveAddressArray = new JSONArray(itemData.addresses);
		}
		
		// Runs even when itemData is null, rebuilding the list from the current saveAddressArray;
		// adapter.getPosition finds value only if it matches an entry exactly.
		setUpAddressSpinner(saveAddressArray);
        addressSpinner.setSelection(adapter.getPosition(value));
	}
	
	@Override
	public void setValueForRowOnlineForm(Object formValues, String rowValue) {
		
		if (formValues instanceof JSONObject) {
			
			try {
								
				JSONObject formValuesJsonObject = (JSONObject)formValues;
				
				if (formValuesJsonObject != null) {

					// Joins the stored address and postcode into one string, trimmed so an empty
					// address leaves no leading space.
					String postcodeStr = formValuesJsonObject.optString("postcode"), addressStr = "";

					addressStr = (formValuesJsonObject.optString("address") + " " + postcodeStr).trim();
					
					// setUpAddressSpinner builds each entry from these keys and shows postCode as it
					// is, so the whole stored text goes there and the entry matches value.
					JSONObject addressObject = new JSONObject();
					addressObject.put("postCode", addressStr);
					addressObject.put("tempID", "UNKNOWN");

					// setText fires the text watcher, which clears saveAddressArray, so the
					// one-entry list is assigned only after it.
					postcodeEditText.setText(postcodeStr);
					// Online values carry no country, so the first country position is selected.
					countrySpinner.setSelection(1);
					saveAddressArray = new JSONArray().put(addressObject);
					value = addressStr;
					setUpAddressSpinner(saveAddressArray);
			        addressSpinner.setSelection(adapter.getPosition(value));
				}
			}
			catch (JSONException jsonException) {

				jsonException.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean isRequired() {

		return currentFormItem.required;
	}
	
	@Override
	public boolean validateRow() {
		
		// Only a chosen address makes the row valid; a postcode with no address picked still
		// fails.
		boolean valid = false;
		
		if (!value.equals(""))
			valid = true;
		
        if (!valid)
            postcodeEditText.setError("Please enter a Postcode and select an Address");
        else
            postcodeEditText.setError(null);
        
        return valid;
	}
}
