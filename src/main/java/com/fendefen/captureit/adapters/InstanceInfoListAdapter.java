/*
 * Lists started forms, one per row, with the same status display as the expandable list's group
 * rows: the form name with a status suffix, a status icon and the pending-media count. getView
 * inflates list_group for new rows and looks up its views again on every bind, reusing a recycled
 * row when one is given.
 */
package com.fendefen.captureit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.StartedForm;

import java.util.List;

public class InstanceInfoListAdapter extends ArrayAdapter<StartedForm> {

    private final List<StartedForm> formRecordItems;
    private final Context context;

    public InstanceInfoListAdapter(Context context, List<StartedForm> values) {
        super(context, R.layout.form_record_item, values);
        this.context = context;
        this.formRecordItems = values;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The form is read by position from the list passed to the constructor.
        StartedForm startedForm = formRecordItems.get(position);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the list sizes the row.
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);

        TextView mediaCount = (TextView) convertView
                .findViewById(R.id.mediaCount);

        ImageView imageView = (ImageView) convertView
                .findViewById(R.id.imageView);

        // Counts above zero are shown as a number; zero or less shows "No Pending Media".
        if (startedForm.getPendingMediaCount() > 0) {
            mediaCount.setText("Media Pending: " + startedForm.getPendingMediaCount());
        } else {
            mediaCount.setText("No Pending Media");
        }

        String statText = "";

        // The status switch below runs afterwards, so for statuses 0 to 4 its text and icon
        // replace these; the synced label and icon remain only for other status values.
        if (startedForm.isSubmitted()) {
            statText = " - Fully Synced";

            imageView.setImageResource(R.drawable.ic_syncedicon);
        }

        // Status codes are 0 not started, 1 in progress, 2 submitted, 3 partially synced and 4
        // fully synced, each with its own icon.
        switch (startedForm.getStatus()) {
            case 0: // form created
                statText = " - Not Started";
                imageView.setImageResource(R.drawable.traffic_red);
                break;
            case 1: // form opened
                statText = " - In-Progress";
                imageView.setImageResource(R.drawable.traffic_orange);
                break;
            case 2: //form submitted
                statText = " - Submitted";
                imageView.setImageResource(R.drawable.traffic_green);
                break;
            case 3: // form submission in progress
                statText = " - Partially Synced";
                imageView.setImageResource(R.drawable.ic_psyncedicon);
                break;
            case 4: // form submitted successfully
                statText = " - Fully Synced";
                imageView.setImageResource(R.drawable.ic_syncedicon);
                break;
        }

        // The label is the form name followed by the suffix, for example a name then " -
        // Submitted" for status 2.
        lblListHeader.setText(startedForm.getName() + statText);

        return convertView;
    }

}
