/*
 * Lists form records, one per row, with the address, the date, an error marker when the record has
 * an address error, and a count of its started forms that count as submitted, shown as "N of M".
 * New rows are inflated from form_record_item and recycled rows are reused through a holder kept
 * in the view tag.
 */
package com.fendefen.captureit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.FormRecordItem;
import com.fendefen.captureit.classes.StartedForm;

import java.util.ArrayList;

public class FormListAdapter extends ArrayAdapter<FormRecordItem> {

    private final ArrayList<FormRecordItem> formRecordItems;
    private final Context context;

    public FormListAdapter(Context context, ArrayList<FormRecordItem> values) {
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
        View rowView = convertView;

        FormRecordItemHolder holder;

        if (rowView == null) {
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.form_record_item, parent, false);
            holder = new FormRecordItemHolder();

            if (rowView != null) {
                holder.formAddressTextView = (TextView) rowView.findViewById(R.id.formAddressTextView);
                holder.formDateTextView = (TextView) rowView.findViewById(R.id.formDateTextView);
                holder.formSubmittedTextView = (TextView) rowView.findViewById(R.id.formSubmittedTextView);
                holder.errorImageView = (ImageView) rowView.findViewById(R.id.errorImageView);

                rowView.setTag(holder);
            }
        } else {
            holder = (FormRecordItemHolder) rowView.getTag();
        }

        FormRecordItem formRecordItem = formRecordItems.get(position);

        // The marker is set visible or gone on every bind because a recycled row may still show it
        // from another record.
        if (formRecordItem.getFormRecord().isAddressError()){

            holder.errorImageView.setVisibility(View.VISIBLE);
        }else{
            holder.errorImageView.setVisibility(View.GONE);
        }
        holder.formAddressTextView.setText(formRecordItem.getAddress());

        if (formRecordItem.getFormDate() != null) {
            holder.formDateTextView.setText(formRecordItem.getFormDate());
        }

        // A form counts as submitted when flagged submitted or when its status is 2 or more; for
        // three unflagged forms with statuses 0, 2 and 3 the row shows "2 of 3".
        int totalSubmitted = 0;
        for (StartedForm startedForm : formRecordItem.getFormRecord().getStartedForms()) {
            if (startedForm.isSubmitted()) {
                totalSubmitted++;
            } else {
                if (startedForm.getStatus() >= 2) {
                    totalSubmitted++;
                }
            }
        }

        holder.formSubmittedTextView.setText(totalSubmitted + " of " + formRecordItem.getFormRecord().getStartedForms().size());

        return rowView;
    }

    static class FormRecordItemHolder {

        TextView formAddressTextView;
        TextView formDateTextView;
        TextView formSubmittedTextView;
        ImageView errorImageView;

    }
}
