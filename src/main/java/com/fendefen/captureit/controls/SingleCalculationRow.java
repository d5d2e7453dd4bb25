/*
 * Builds a table row with two decimal input fields and a result label, and recomputes the result
 * with the chosen arithmetic operation whenever either field changes. setUpRow inflates a separate
 * row from the layout and stores references to that row's views in this object's fields. It then
 * attaches one shared watcher and an input filter to both fields. The inflated row returned by
 * setUpRow is the one meant for display, not this instance. Each edit clears the result to "0.00",
 * then recalculates it and flags the form as changed.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;

public class SingleCalculationRow extends TableRow {

    public enum CalcOperation {
        EMPTY, ADD, SUBTRACT, MULTIPLY, DIVIDE
    }

    private EditText field1EditText;
    private EditText field2EditText;
    private TextView resultTextView;
    private CalcOperation currentOperation;
    private static final String ERROR = "ERROR!";

    public SingleCalculationRow(Context context) {
        super(context);
    }

    /**
     * Must run before any text changes, because the watcher and calculateResult use the fields
     * assigned here. If inflation returns null, no fields are set and null is returned.
     */
    public TableRow setUpRow(Context context, final String rowHeader, CalcOperation operation) {
        LayoutInflater li = LayoutInflater.from(context);

        TableRow calculationRow = (TableRow) li.inflate(R.layout.calculation_single_row, null, false);
        if(calculationRow != null) {

            TextView rowHeaderTextView = (TextView) calculationRow.findViewById(R.id.rowHeaderTextView);
            rowHeaderTextView.setText(rowHeader);

            resultTextView = (TextView) calculationRow.findViewById(R.id.answerTextView);
            resultTextView.setText("0.00");

            field1EditText = (EditText) calculationRow.findViewById(R.id.field1EditText);

            field2EditText = (EditText) calculationRow.findViewById(R.id.field2EditText);

            currentOperation = operation;

            setUpTextWatcher();
        }

        return calculationRow;
    }

    private void setUpTextWatcher() {
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                calculateResult();
                FormsActivity.setHasChanges(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Resets the label while an edit is in progress; afterTextChanged then writes the
            // recalculated value.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                resultTextView.setText("0.00");
            }
        };

        field1EditText.addTextChangedListener(tw);
        field1EditText.setFilters(decimalFilter(field1EditText));

        field2EditText.addTextChangedListener(tw);
        field2EditText.setFilters(decimalFilter(field2EditText));
    }

    /**
     * An empty field or a lone "." counts as zero, so "" and "3" under ADD give 3.0. DIVIDE uses
     * double division, so a zero second field gives Infinity or NaN instead of throwing; for
     * example, 5 / 0 shows "Infinity".
     */
    private void calculateResult() {

        double field1 = 0.0;
        double field2 = 0.0;

        String value1 = field1EditText.getText().toString();
        if(value1.equals(".") || value1.equals("")) {
            value1 = "0";
        }

        String value2 = field2EditText.getText().toString();
        if(value2.equals(".") || value2.equals("")) {
            value2 = "0";
        }

        field1 = Double.parseDouble(value1);
        field2 = Double.parseDouble(value2);

        double result = 0.0;

        // EMPTY matches no case, so the result stays 0.0.
        switch (currentOperation) {
            case ADD:
                result = (field1 + field2);
                break;
            case SUBTRACT:
                result = (field1 - field2);
                break;
            case MULTIPLY:
                result = (field1 * field2);
                break;
            case DIVIDE:
                result = (field1 / field2);
                break;
        }

        // String.valueOf prints Java's double form, so 2.5 + 1 shows "3.5" rather than the
        // two-decimal "0.00" set at setup.
        resultTextView.setText(String.valueOf(result));
    }

    /**
     * Wraps a DigitsKeyListener that takes unsigned digits with a decimal point. The text checked
     * is the field's current text with the inserted characters appended, whatever the cursor
     * position. Typing "." into an empty field inserts "0." instead. When both the field and the
     * inserted text are empty, "0.0" is inserted.
     */
    private InputFilter[] decimalFilter(final EditText editText) {
        return new InputFilter[] {
                new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        String newText = editText.getText() + source.toString();

                        if (newText.equals(".")) {
                            return "0.";
                        }
                        else if (newText.equals("")) {
                            return "0.0";
                        }

                        // Any other input goes through the listener's own filtering, which drops
                        // characters that are not digits or a valid decimal point.
                        return super.filter(source, start, end, dest, dstart, dend);
                    }
                } };

    }
}
