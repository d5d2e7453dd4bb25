/*
 * Inflates a three-cell header row for a calculation table and fills it with the two field labels
 * and the result label.
 */
package com.fendefen.captureit.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;

@SuppressLint("InflateParams")
public class CalculationHeaderRow extends TableRow {

	public CalculationHeaderRow(Context context) {
		super(context);
	}

	/**
	 * Returns the newly inflated row, not this instance, so callers add the returned view. If
	 * inflation gives null, null is returned and no text is set.
	 */
	public TableRow setUpRow(Context context, String field1,
			String field2, String resultLabel) {
		TableRow view = (TableRow) LayoutInflater.from(context).inflate(
				R.layout.calculation_header_row, null, false);
		if (view != null) {

			TextView field1TextView = (TextView) view
					.findViewById(R.id.field1TextView);
			field1TextView.setText(field1);
			TextView field2TextView = (TextView) view
					.findViewById(R.id.field2TextView);
			field2TextView.setText(field2);
			TextView resultTextView = (TextView) view
					.findViewById(R.id.resultTextView);
			resultTextView.setText(resultLabel);
		}
		return view;
	}

}
