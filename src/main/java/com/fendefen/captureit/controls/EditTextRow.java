/*
 * Builds one form row around an EditText and keeps the public value field in step with what the
 * user types. initialiseRow must run first, because it inflates the layout, assigns rowEditText
 * and stores the FormItem that every other method reads. The first text watcher validates the
 * text, marks the form changed and re-evaluates condition-group dependencies. setWatcher adds a
 * second watcher that also recomputes summary formulas. Save and submit re-read the EditText into
 * value, and setValueForRow and setValueForRowOnlineForm load stored text back into it.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;
import com.fendefen.captureit.helpers.AESEncryption;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form row holding one EditText. The public value field tracks the text; after any edit, the
 * watchers store a cleared field as "", so a required field left empty fails validateRow.
 */
public class EditTextRow extends CustomTableRow{
	private EditText rowEditText;
	public String value="";
	private FormItem currentFormItem;
	/**
	 * Once compiled from the item's inputValidationType, the pattern stays set and is reused on
	 * later isValid calls.
	 */
	private Pattern sPattern=null;
    /**
     * True when the numeric keypad was requested; together with a currency code it turns on
     * decimal trimming in both watchers.
     */
    private boolean numeric=false;
    
	public ArrayList<Dependency> dependencyList = new ArrayList<Dependency>();
    /**
     * Each value list is walked by checkDependencies; the keys themselves are never read here.
     */
    public HashMap<String, ArrayList<Dependency>> conditions = new HashMap<String, ArrayList<Dependency>>();
	public EditTextRow(Context context) {
		super(context);
	}

	public EditTextRow(Context context, String visibility) {
		super(context, visibility);
	}

	public void initialiseRow(Context context,FormItem item, boolean singleLineEdit,boolean passwordStyle,boolean numericKeypad){

		currentFormItem = item;
		this.numeric=numericKeypad;
		LayoutInflater inflater=LayoutInflater.from(context);
		
		// The view is inflated with no parent and only joins this TableRow through addView at the
		// end; if inflation returns null, rowEditText stays unset.
		View view=inflater.inflate(R.layout.edit_text_row, null, false);
		if(view!=null){
			rowEditText=(EditText) view.findViewById(R.id.rowEditText);
			// The default text goes in before any watcher is attached, so value stays "" until the
			// user edits the field or a save or submit call re-reads it.
			rowEditText.setText(item.default_value);
		    rowEditText.setTag(item.itemTag);
		    rowEditText.setSingleLine(singleLineEdit);
			if(item.isReadOnly){
				rowEditText.setEnabled(false);
			}
            if(!singleLineEdit){
                rowEditText.setGravity(Gravity.TOP |Gravity.LEFT);
                rowEditText.setMinLines(3);//set minimum lines
            }
		    if(passwordStyle){
		    	rowEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		        rowEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    }
		    // A currency code takes precedence over numericKeypad, and the length filter applies
		    // only when neither is set; either numeric input type replaces the password input type
		    // set just above.
		    if(!item.optionValues.currency.equals("") ){
		    	
		    	TextView currencyTextView = (TextView) view.findViewById(R.id.currencyTextView);
                currencyTextView.setVisibility(View.VISIBLE);
                currencyTextView.setText("Unknown");
                try{
                 // Currency.getInstance throws on a code that is not a valid ISO 4217 code,
                 // leaving the label as "Unknown" while the input still switches to signed decimal
                 // numbers.
                 final Currency currency = Currency.getInstance(item.optionValues.currency);
                 if(currency.getSymbol()!=null){
                	 currencyTextView.setText(currency.getSymbol());
                 }
               
                 
                }catch(Exception e){e.printStackTrace();}
                
                rowEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		    }else if(numericKeypad){
		    	rowEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		    } else if(item.rule!=0){
		    	 InputFilter[] filterArray = new InputFilter[1];
      	    	 filterArray[0] = new InputFilter.LengthFilter(item.rule);
      	    	 rowEditText.setFilters(filterArray);
			}

		    
			// Zero width with weight 2 makes the EditText take a width share proportional to that
			// weight among the row's children.
			TableRow.LayoutParams params=new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
			params.weight=2.0f;
			rowEditText.setLayoutParams(params);	
			
			rowEditText.addTextChangedListener(new TextWatcher(){
				  @Override
				  public void afterTextChanged(Editable s) {
					  value=s.toString();
					  if(value.length()>0){
				         
						   if(!isValid(s)){
							  rowEditText.setError("Invalid format");
						   }
					  } else{
						  // A cleared field leaves value empty, so validateRow flags it.
						  value="";
					  }
					  FormsActivity.setHasChanges(true);
					  checkDependencies();
				  }

				  
				  @Override
				  public void beforeTextChanged(CharSequence s, int start, int count,
				    int after) {
				  }

				  @Override
				  public void onTextChanged(CharSequence s, int start, int before,
				    int count) {
					  
					  
							  

							    // Example with rule 2: "12.3456" splits into p1 "12" and p2
							    // "3456"; four digits exceed two, so the text is reset to "12.34".
							    if (!currentFormItem.optionValues.currency.equals("") || numeric)
							    {

							    String text = s.toString();

							    // cut the digits after the decimal point to the allowed count
							    if (text.contains("."))
							    {

							    String p1 = "";
							    String p2 = "";

							    // String.split drops trailing empty strings, so "12." gives only
							    // ["12"], p2 stays empty and the text is left alone; ".5" gives
							    // ["", "5"].
							    if (text.split("\\.").length > 0)
							    {
							    p1 = text.split("\\.")[0];

							    if (text.split("\\.").length > 1)
							    {
							    p2 = text.split("\\.")[1];
							    }
							    }

							    if (p2.length() > 0)
							    {

							    if (p2.length() > currentFormItem.rule)
							    {
							  	   
							    	if (p2.length() > 0)
								    {
								    	text= p1+"."+p2.substring(0, currentFormItem.rule);
								    }
									else
								    {
								    	text = p1;
								    }
							    							    
							    
							     	rowEditText.setText(text);

							    }
							    }
							    }
							    // For every currency or numeric change the caret is moved to the
							    // end, including after the text has been shortened.
							    rowEditText.setSelection(text.length());
							    
							    
							    }
					  
					  
				  }
			});
			
			this.addView(view);//make it row
		}
	}
	/**
	 * A non-empty formula is queued as a SummaryInfo before the watcher is added, so the first
	 * edit already recomputes it. This watcher runs alongside the one from initialiseRow and,
	 * unlike that one, clears the error once the text is valid or empty.
	 */
	@Override
	public void setWatcher(final String _formula,final String _ref,final boolean isNumeric) {
		if(!_formula.equals("")){
			SummaryInfo item = new SummaryInfo();
			item.isNumeric=isNumeric;
			item.formula=_formula;
			item.ref=_ref;
			getSummaryInfos().add(item);
		}
		
		rowEditText.addTextChangedListener(new TextWatcher(){
			  @Override
			  public void afterTextChanged(Editable s) {
				  FormsActivity.setHasChanges(true);
				  if(s.toString().equals(""))value="";
				  else value=s.toString();
				  if(value.length()>0){
			         
					   if(!isValid(s)){
						  rowEditText.setError("Invalid format");
					   }else{
						   rowEditText.setError(null);
					   }
				  } else{
					  rowEditText.setError(null);
				  }
				  checkDependencies();
			  }

			  
			  @Override
			  public void beforeTextChanged(CharSequence s, int start, int count,
			    int after) {
			  }

			  @Override
			  public void onTextChanged(CharSequence s, int start, int before,
			    int count) {

					    if (!currentFormItem.optionValues.currency.equals("") || numeric)
					    {

					    String text = s.toString();

					    // cut the digits after the decimal point to the allowed count
					    if (text.contains("."))
					    {

					    String p1 = "";
					    String p2 = "";

					    if (text.split("\\.").length > 0)
					    {
					    p1 = text.split("\\.")[0];

					    if (text.split("\\.").length > 1)
					    {
					    p2 = text.split("\\.")[1];
					    }
					    }

					    if (p2.length() > 0)
					    {

					    if (p2.length() > currentFormItem.rule)
					    {
					  	   
					    	if (p2.length() > 0)
						    {
						    	text= p1+"."+p2.substring(0, currentFormItem.rule);
						    }
							else
						    {
						    	text = p1;
						    }
					    							    
					    
					     	rowEditText.setText(text);

					    }
					    }
					    }
					    
					    }
				  
				  // Every queued summary is recomputed on each keystroke, numeric or text
				  // according to the flag given to setWatcher.
				  for (SummaryInfo item : getSummaryInfos()) {
					  if(item.isNumeric){
					    	SummarySetup.setNumericSummary(item.ref,item.formula);
					    }else{
					    	SummarySetup.setTextSummary(item.ref,item.formula);
					    }					    
				  }
				  
			  }
		});
	}

    /**
     * Compiles the item's pattern on each call while inputValidation is on. matches() needs the
     * whole text to fit, so with "[0-9]+" the input "12a" is invalid. With no pattern ever
     * compiled, any text passes.
     */
    private boolean isValid(CharSequence s){
        Boolean valid=true;
        if(currentFormItem.inputValidation){
        	sPattern=Pattern.compile(currentFormItem.inputValidationType);
        }
        if(sPattern!=null){
        	valid=sPattern.matcher(s).matches();
        }
        return valid;
    }
    
    @Override
    public void checkDependencies(){
		
        // Each dependency list in conditions is visited, and each entry with a real condition
        // group asks FormsActivity to update that group.
        for (Map.Entry<String, ArrayList<Dependency>> pair : conditions.entrySet()) {
        	

        	// The public dependencyList field is overwritten on each pass, so after the loop it
        	// holds the last list visited.
        	dependencyList = pair.getValue();


            if(dependencyList!=null){
				for (Dependency dependency : dependencyList) {

					// A conditionGroupId of -1 marks a dependency with no group, and it is
					// skipped.
					if(!(dependency.conditionGroupId==-1)){
						FormsActivity.UpdateRowForConditionGroup(dependency.conditionGroupId,dependency.action,dependency.controlId,dependency.formID);
					}

				}
			}

        }

    }

    @Override
    public JSONObject getSubmitValuesFromRow() {

	    // The text goes as typed: JSONObject escapes newlines, quotes and backslashes itself.
	    JSONObject sendObj = new JSONObject();
		value=rowEditText.getText().toString();
		try {
			// This class returns false from isSecured, so encryption runs only in a subclass that
			// overrides it; an empty value is never encrypted.
			if(isSecured()&&!value.equals("")){
			    // If itemTag is not an integer, parseInt throws, the generic catch logs it and the
			    // returned object has no "value" entry.
			    AESEncryption aesCrypt=new AESEncryption(currentFormItem.formId,Integer.parseInt(currentFormItem.itemTag));
                String encryptedValue=aesCrypt.encrypt(value);
		        sendObj.put("value",encryptedValue);
			}else{
			sendObj.put("value",value);
			}
			} catch (JSONException e) {
					e.printStackTrace();
		    }catch (Exception e) {
			    e.printStackTrace();
		    }
		
		return sendObj;
	}
	
	@Override
	public JSONObject getSaveValuesFromRow () {

	    // Same flow as submit but under the key "text", which setValueForRow reads back through
	    // formItemData.text.
	    JSONObject sendObj = new JSONObject();
		value=rowEditText.getText().toString();
		try {
	    	if(isSecured()&&!value.equals("")){
                AESEncryption aesCrypt=new AESEncryption(currentFormItem.formId,Integer.parseInt(currentFormItem.itemTag));
	    		String encryptedValue=aesCrypt.encrypt(value);
			sendObj.put("text",encryptedValue);
		}else{
			sendObj.put("text",value);
		}
			} catch (JSONException e) {
					e.printStackTrace();
		    }catch (Exception e) {
			    e.printStackTrace();
		    }
		
		return sendObj;
	}
	
	@Override
	public void setValueForRow(FormItemData formItemData,String tag) {
		try{
			if(formItemData!=null){
				// When the stored text equals what is already shown, dependencies are rechecked
				// here directly. Otherwise the setText below fires the watchers, which update
				// value and recheck them; an empty stored text leaves the EditText untouched but
				// still sets value to "".
				if(formItemData.text.equals(rowEditText.getText().toString())){
					checkDependencies();
				}
		        value=formItemData.text;
		        if(!value.equals("")){
		        	if(isSecured()){
                        AESEncryption aesCrypt=new AESEncryption(currentFormItem.formId,Integer.parseInt(currentFormItem.itemTag));
                        value=aesCrypt.decrypt(value);
		        	}
		        	rowEditText.setText(value);
		        	
		        }
			}
        }catch(Exception e){e.printStackTrace();}
	}

    @Override
    public void setValueForRowOnlineForm(Object value,String tag) {
    	// Only strings and numbers are loaded; 5 becomes "5" and 2.5 becomes "2.5", while any
    	// other type leaves the row unchanged. If decryption fails, the raw value is still shown.
    	if(value instanceof String || value instanceof Number){
        this.value=String.valueOf(value);
        if(!this.value .equals("")){
            if(isSecured()){
                try{
                AESEncryption aesCrypt=new AESEncryption(currentFormItem.formId,Integer.parseInt(currentFormItem.itemTag));
                this.value=aesCrypt.decrypt(this.value);
                }catch(Exception e){e.printStackTrace();}
            }
            rowEditText.setText(this.value);
        }
    	}
    }
	@Override
	public void setDefault() {
		// Only the value field is reset; the text shown in the EditText stays as it was.
		value="";
		checkDependencies();
	}

    @Override
	public String getState() {
		return value;
	}

    @Override
    public boolean isRequired(){
        return  currentFormItem.required;
    }

    @Override
	public boolean validateRow() {
        boolean toReturn=false;
        // Checks the value field, not the EditText, so a row whose default text was never edited
        // or re-read still counts as empty.
        if(!value.equals("")){
			toReturn=true;
		}
		if(!toReturn){
			rowEditText.setError("Required Field");
		}else{
			rowEditText.setError(null);
		}
		return  toReturn;
	}
	@Override
	public boolean isSecured(){
		return false;
	}
}
