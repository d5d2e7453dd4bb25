/*
 * Builds a calculation table for one form item, with a header row of three labels and one row of
 * two number fields and an answer per configured row header. initialiseRow fills calcTableLayout,
 * so it must run before any other method here. Child 0 of that table is always the header and
 * children from 1 on are calculation rows, which is why every reader starts at index 1 or adds 1.
 * getSubmitValuesFromRow writes a flat object keyed by tag, row header and column label.
 * getSaveValuesFromRow writes a positional array. setValueForRowOnlineForm and setValueForRow read
 * those two shapes back into the same views.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculationRow extends CustomTableRow {

    /**
     * Holds the header at child 0 and calculation rows after it; it stays null until initialiseRow
     * finds it in the inflated layout.
     */
    private TableLayout calcTableLayout;

    private String tag;
    /**
     * Copied from the item's option in initialiseRow and reused by setValueForRowOnlineForm to
     * rebuild submit keys; they stay null when the option is missing.
     */
    private String label1, label2, resultLabel;
    private FormItem currentFormItem;

    /**
     * Each setter below reassigns these three fields for every row it fills, so afterwards they
     * point at the views of the last row written.
     */
    private EditText field1EditText;
    private EditText field2EditText;
    private TextView answerTextView;

    public CalculationRow(Context context) {
        super(context);
    }

    public CalculationRow(Context context, String visibility) {
        super(context, visibility);
    }



    /**
     * Inflates the calculation layout and builds the table from _formItem's option, then adds the
     * whole layout as this row's only child. If the option is null, the layout is still added but
     * the table stays empty.
     */
    public void initialiseRow(final Context context, FormItem _formItem){

        currentFormItem = _formItem;
        LayoutInflater calculationInflater = LayoutInflater.from(context);
        View calculationFullRow = calculationInflater.inflate(R.layout.calculation_full_row, null, false);
        if (calculationFullRow != null){
            calcTableLayout = (TableLayout) calculationFullRow.findViewById(R.id.calcTableLayout);
            if (calcTableLayout != null){
                TableRow calcTableRow;
                String operation = "";

                tag = _formItem.itemTag;

                // Without an option no header or rows are built, so the readers below find no
                // child 0 and return empty results.
                if (_formItem.optionValues.option != null) {
                    label1 = _formItem.optionValues.option.label1;
                    label2 = _formItem.optionValues.option.label2;
                    resultLabel = _formItem.optionValues.option.result_label;
                    operation = _formItem.optionValues.option.operation;

                    CalculationHeaderRow calculationHeaderRow = new CalculationHeaderRow(context);
                    calcTableRow = calculationHeaderRow.setUpRow(context, label1, label2, resultLabel);
                    TableRow.LayoutParams tplHeader = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    calcTableRow.setLayoutParams(tplHeader);

                    calcTableLayout.addView(calcTableRow, new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                    // An empty row list still yields one calculation row with an empty header; for
                    // example, 0 configured rows gives 1 row, while 3 gives 3.
                    int rows = _formItem.optionValues.option.rows.size();

                    if (rows == 0)
                        rows = 1;

                    for (int i = 0; i < rows; i++) {

                        String rowHeader = "";

                        // The size check keeps get(i) from running on an empty list in the single
                        // fallback row.
                        if (_formItem.optionValues.option.rows.size() > 0)
                            rowHeader = _formItem.optionValues.option.rows.get(i);

                        SingleCalculationRow singleCalculationRow = new SingleCalculationRow(context);
                        calcTableRow = singleCalculationRow.setUpRow(context, rowHeader, getCalcOperation(operation));
                        TableRow.LayoutParams tpl = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        calcTableRow.setLayoutParams(tpl);
                        calcTableLayout.addView(calcTableRow, new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                    }
                }

                // Runs even when the option is null, so the inflated layout is always shown once
                // the table is found.
                this.addView(calculationFullRow);

            }
        }


    }

    /**
     * Joins every calculation row as answer, space and row header, separated by commas with no
     * space. For example, answers 12 and 7 with headers r1 and r2 give "12 r1,7 r2". A row with no
     * header still contributes its trailing space.
     */
    public String getResultsForSummary(){

        String resultsForSummary = "";

        try {

            // A missing header means the table is empty, and the method returns "".
            TableRow calcHeaderRow = (TableRow) calcTableLayout.getChildAt(0);

            if (calcHeaderRow != null) {

                for (int i = 1; i < calcTableLayout.getChildCount(); i++) {

                    TableRow calcSingleRow = (TableRow)calcTableLayout.getChildAt(i);

                    if (calcSingleRow != null){

                        String rowHeaderStr = "";
                        String resultStr = "";

                        /*
                            GET THE TEXTVIEWS
                         */
                        TextView rowHeader = (TextView)calcSingleRow.findViewById(R.id.rowHeaderTextView);
                        TextView answerTextView = (TextView)calcSingleRow.findViewById(R.id.answerTextView);

                        /*
                            GET THE STR VALUES
                         */
                        if (rowHeader.getText() != null)
                            rowHeaderStr = rowHeader.getText().toString();
                        if (answerTextView.getText() != null)
                            resultStr = answerTextView.getText().toString();


                        // The last child gets no trailing comma; with 3 children, only i = 2 meets
                        // i + 1 == 3.
                        if ((i + 1) == calcTableLayout.getChildCount())
                            resultsForSummary += resultStr + " " + rowHeaderStr;
                        else
                            resultsForSummary += resultStr + " " + rowHeaderStr + ",";
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return resultsForSummary;

    }

    /**
     * Maps the option's operator text to a calculation mode; any other text, such as "%" or "",
     * gives EMPTY.
     */
    private SingleCalculationRow.CalcOperation getCalcOperation(String _operation){

        SingleCalculationRow.CalcOperation currentCalcOperation = SingleCalculationRow.CalcOperation.EMPTY;

        switch (_operation){

            case "+":
                currentCalcOperation = SingleCalculationRow.CalcOperation.ADD;
                break;
            case "-":
                currentCalcOperation = SingleCalculationRow.CalcOperation.SUBTRACT;
                break;
            case "/":
                currentCalcOperation = SingleCalculationRow.CalcOperation.DIVIDE;
                break;
            case "*":
                currentCalcOperation = SingleCalculationRow.CalcOperation.MULTIPLY;
                break;

        }

        return currentCalcOperation;
    }

    /**
     * Builds one flat object for all rows and wraps it under "value". Column labels come from the
     * header views, not from label1, label2 and resultLabel.
     */
    @Override
    public JSONObject getSubmitValuesFromRow() {

        /*
            {"[table-1021_a]":"0","[table-1021_b]":"0","[table-1021_a_b]":"0"}
         */
        JSONObject returnSubmitObject = new JSONObject();
        JSONObject calculationObject = new JSONObject();

        try {

            // With no header child the object stays empty, so the result is {} without a "value"
            // key.
            TableRow calcHeaderRow = (TableRow) calcTableLayout.getChildAt(0);

            if (calcHeaderRow != null) {

                // The header labels are read once and shared by every row, so only the row header
                // makes keys differ between rows.
                TextView field1HeaderTextView = (TextView)calcHeaderRow.findViewById(R.id.field1TextView);
                TextView field2HeaderTextView = (TextView)calcHeaderRow.findViewById(R.id.field2TextView);
                TextView resultHeaderTextView = (TextView)calcHeaderRow.findViewById(R.id.resultTextView);

                for (int i = 1; i < calcTableLayout.getChildCount(); i++) {

                    TableRow calcSingleRow = (TableRow)calcTableLayout.getChildAt(i);

                    if (calcSingleRow != null){

                        String rowHeaderStr = "";
                        String field1HeaderStr = "";
                        String field1ValueStr = "";
                        String field2HeaderStr = "";
                        String field2ValueStr = "";
                        String field3HeaderStr = "";
                        String field3ValueStr = "";

                        /*
                            GET THE TEXTVIEWS
                         */
                        TextView rowHeader = (TextView)calcSingleRow.findViewById(R.id.rowHeaderTextView);
                        EditText field1EditText = (EditText)calcSingleRow.findViewById(R.id.field1EditText);
                        EditText field2EditText = (EditText)calcSingleRow.findViewById(R.id.field2EditText);
                        TextView answerTextView = (TextView)calcSingleRow.findViewById(R.id.answerTextView);

                        /*
                            GET THE STR VALUES
                         */
                        if (rowHeader.getText() != null)
                            rowHeaderStr = rowHeader.getText().toString();

                        if (field1HeaderTextView.getText() != null)
                            field1HeaderStr = field1HeaderTextView.getText().toString();
                        if (field1EditText.getText() != null)
                            field1ValueStr = field1EditText.getText().toString();

                        if (field2HeaderTextView.getText() != null)
                            field2HeaderStr = field2HeaderTextView.getText().toString();
                        if (field2EditText.getText() != null)
                            field2ValueStr = field2EditText.getText().toString();

                        if (resultHeaderTextView.getText() != null)
                            field3HeaderStr = resultHeaderTextView.getText().toString();
                        if (answerTextView.getText() != null)
                            field3ValueStr = answerTextView.getText().toString();

                        /*
                            {"[table-1021_a]":"0","[table-1021_b]":"0","[table-1021_a_b]":"0"}
                         */

                        String tag1 = "";
                        String tag2 = "";
                        String tag3 = "";

                        // With tag "t", row header "r1" and column label "a", the key becomes
                        // "t[r1_a]". With no row header it is "t[a]", and with no column label it
                        // is "t[r1_]".
                        tag1 += tag + "[";
                        tag2 += tag + "[";
                        tag3 += tag + "[";

                        if (!rowHeaderStr.equals("")){
                            tag1 += rowHeaderStr +"_";
                            tag2 += rowHeaderStr +"_";
                            tag3 += rowHeaderStr +"_";
                        }

                        if (!field1HeaderStr.equals(""))
                            tag1 += field1HeaderStr + "]";
                        else
                            tag1 += "]";

                        if (!field2HeaderStr.equals(""))
                            tag2 += field2HeaderStr + "]";
                        else
                            tag2 += "]";

                        if (!field3HeaderStr.equals(""))
                            tag3 += field3HeaderStr + "]";
                        else
                            tag3 += "]";

                        // JSONObject.put replaces an existing key, so two rows with the same
                        // header overwrite each other and only the later row's values remain.
                        calculationObject.put(tag1, field1ValueStr);
                        calculationObject.put(tag2, field2ValueStr);
                        calculationObject.put(tag3, field3ValueStr);

                    }
                }
                returnSubmitObject.put("value", calculationObject);

                /*
                    {"value":{"[table-1021_a]":"0","[table-1021_b]":"0","[table-1021_a_b]":"2"}}
                 */
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnSubmitObject;
    }

    /**
     * Writes one object per calculation row into "calculation", in table order, keyed "1", "2" and
     * "3" for the two fields and the answer; setValueForRow reads these keys back by position.
     */
    @Override
    public JSONObject getSaveValuesFromRow() {

        JSONObject returnSaveObject = new JSONObject();
        JSONArray calculationArray = new JSONArray();

        try {

            // Starts at 1 to skip the header, so array index 0 is the first calculation row.
            for (int i = 1; i < calcTableLayout.getChildCount(); i++) {

                TableRow calcSingleRow = (TableRow)calcTableLayout.getChildAt(i);

                if (calcSingleRow != null) {

                    JSONObject calculationRowObject = new JSONObject();

                    /*
                        GET THE TEXTVIEWS
                     */

                    EditText field1EditText = (EditText) calcSingleRow.findViewById(R.id.field1EditText);
                    EditText field2EditText = (EditText) calcSingleRow.findViewById(R.id.field2EditText);
                    TextView answerTextView = (TextView) calcSingleRow.findViewById(R.id.answerTextView);

                    // If any view is missing, an empty object is still added below, so array
                    // positions stay lined up with table rows.
                    if (field1EditText != null && field2EditText != null && answerTextView != null) {
                        String field1ValueStr = "";
                        String field2ValueStr = "";
                        String field3ValueStr = "";

                        if (field1EditText.getText() != null) {
                            if (field1EditText.getText().toString().matches(".*\\d.*")) {
                                // Normalised through Double, so "5" is saved as "5.0". Text with
                                // no digit, such as a lone ".", is saved as empty, which the
                                // answer also counts as 0.
                                field1ValueStr = String.valueOf(Double.parseDouble(field1EditText.getText().toString()));
                            }
                        }

                        if (field2EditText.getText() != null) {
                            if (field2EditText.getText().toString().matches(".*\\d.*")) {
                                field2ValueStr = String.valueOf(Double.parseDouble(field2EditText.getText().toString()));
                            }
                        }

                        // The answer is saved as displayed, with no Double normalisation, unlike
                        // the two input fields.
                        if (answerTextView.getText() != null) {
                            if (!answerTextView.getText().toString().equals(""))
                                field3ValueStr = answerTextView.getText().toString();
                        }

                        calculationRowObject.put(String.valueOf(1), field1ValueStr);
                        calculationRowObject.put(String.valueOf(2), field2ValueStr);
                        calculationRowObject.put(String.valueOf(3), field3ValueStr);

                    }
                    calculationArray.put(calculationRowObject);
                }

            }

            returnSaveObject.put("calculation", calculationArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnSaveObject;
    }

    /**
     * Restores values saved by getSaveValuesFromRow; entry i goes to table child i + 1 because the
     * header sits at child 0.
     */
    @Override
    public void setValueForRow(FormItemData formItemData, String tag) {

        if (formItemData != null) {

            // Each list entry is a map of "1", "2" and "3" to the two field values and the answer,
            // as in the sample below.
            ArrayList<HashMap<String, String>> arrayList = (ArrayList) formItemData.calculation;

            if (arrayList != null) {

                int arrayListSize = arrayList.size();

                for (int i = 0; i < arrayListSize; i++) {

                    /*
                        [{3=4, 1=2, 2=3}]
                     */

                    TableRow calcSingleRow = (TableRow)calcTableLayout.getChildAt(i+1);

                    // Saved entries beyond the number of calculation rows find no child and are
                    // skipped.
                    if (calcSingleRow != null) {

                        field1EditText = (EditText) calcSingleRow.findViewById(R.id.field1EditText);
                        field2EditText = (EditText) calcSingleRow.findViewById(R.id.field2EditText);
                        answerTextView = (TextView) calcSingleRow.findViewById(R.id.answerTextView);

                        if (field1EditText != null && field2EditText != null && answerTextView != null){

                            HashMap<String, String> partialValuesHashMap = arrayList.get(i);

                            field1EditText.setText(partialValuesHashMap.get("1"));
                            field2EditText.setText(partialValuesHashMap.get("2"));
                            answerTextView.setText(partialValuesHashMap.get("3"));

                        }


                    }
                }
            }
        }
    }

    /**
     * Fills rows from a submitted object shaped like getSubmitValuesFromRow's inner object; values
     * that are not a JSONObject are ignored.
     */
    @Override
    public void setValueForRowOnlineForm(Object values, String tag) {

        // Keys are read as getSubmitValuesFromRow writes them: the row's full tag.
        if (values instanceof JSONObject) {

            try {

                JSONObject resultsObject = (JSONObject) values;

                if (resultsObject != null) {

                    // The count includes the header, so the last pass asks for a child past the
                    // end, gets null and does nothing.
                    int calcChildCount = calcTableLayout.getChildCount();

                    for (int i = 0; i < calcChildCount; i++) {

                        TableRow calcSingleRow = (TableRow)calcTableLayout.getChildAt(i+1);

                        if (calcSingleRow != null) {

                            field1EditText = (EditText) calcSingleRow.findViewById(R.id.field1EditText);
                            field2EditText = (EditText) calcSingleRow.findViewById(R.id.field2EditText);
                            answerTextView = (TextView) calcSingleRow.findViewById(R.id.answerTextView);

                            if (field1EditText != null && field2EditText != null && answerTextView != null){

                                String rowHeader = "";

                                // rows.get(i) pairs configured header i with table child i + 1,
                                // matching the order initialiseRow added them.
                                if (currentFormItem.optionValues.option.rows.size() > 0)
                                    rowHeader = currentFormItem.optionValues.option.rows.get(i) + "_";

                                // Keys are built from the option labels, not from the header
                                // views. With tag "t", row "r1" and label1 "a" this reads
                                // "t[r1_a]". With no row headers it reads "t[a]".
                                String responseKey = tag + "[" + rowHeader + label1 + "]";

                                // getString throws JSONException when a key is absent; the catch
                                // below then stops filling the remaining fields and rows.
                                field1EditText.setText(resultsObject.getString(responseKey));

                                responseKey = tag + "[" + rowHeader + label2 + "]";

                                field2EditText.setText(resultsObject.getString(responseKey));

                                responseKey = tag + "[" + rowHeader + resultLabel + "]";

                                answerTextView.setText(resultsObject.getString(responseKey));


                            }


                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads from the form item stored by initialiseRow, so that method must run first.
     */
    @Override
    public boolean isRequired() {
        return currentFormItem.required;
    }
}
