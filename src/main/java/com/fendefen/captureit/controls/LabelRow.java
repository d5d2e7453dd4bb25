/*
 * Shows a fixed row from the label_row layout and is never required; initialiseRow inflates and
 * adds the layout, and its label argument is not used by this code.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fendefen.captureit.R;

public class LabelRow extends CustomTableRow {

  private TextView rowTextView;

  public LabelRow(Context context, String visibility) {
    super(context, visibility);
  }

  public void initialiseRow(Context context, String label) {
    // inflate xml layout
    View view = LayoutInflater.from(context).inflate(R.layout.label_row, null, false);

    if (view != null) {
      addView(view);
    }
  }

  @Override
  public boolean isRequired() {
    return false;
  }

}
