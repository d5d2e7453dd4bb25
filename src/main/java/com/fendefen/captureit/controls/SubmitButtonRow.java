/*
 * Inflates the submit button row, wires its button to the hosting forms activity's
 * save-and-submit, and tints the button from the user's theme.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.helpers.MyApplication;

public class SubmitButtonRow extends TableRow {

    public SubmitButtonRow(Context context) {
        super(context);
    }

    public SubmitButtonRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a newly inflated instance, not this one, so the layout's root must be a
     * SubmitButtonRow or the cast fails. context must be a FormsActivity because the click handler
     * casts it. Any exception from that cast or from the submit is caught and printed.
     */
    public SubmitButtonRow setUpRow(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);

        SubmitButtonRow submitButtonRow = (SubmitButtonRow) li.inflate(R.layout.submit_button_row, null, false);
        if(submitButtonRow != null) {

            Button submitButton = (Button) submitButtonRow.findViewById(R.id.submitButton);

            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        ((FormsActivity)context).saveAndSubmit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            //changes background colour
            if(MyApplication.getCurrentUser().getUserTheme().getisTheme()){
                Drawable buttonBackground= submitButton.getBackground();
                buttonBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            }else{
                Drawable buttonBackground= submitButton.getBackground();
                buttonBackground.setColorFilter(this.getResources().getColor(R.color.trackerOrange), PorterDuff.Mode.MULTIPLY);
            }


        }

        return submitButtonRow;
    }
}
