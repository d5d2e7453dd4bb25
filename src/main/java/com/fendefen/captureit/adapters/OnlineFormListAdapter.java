/*
 * Lists FormRecordItem entries in form_record_item rows, showing each record's address, its date
 * and its count of online filled forms. Row views are cached in a holder stored as the row's tag,
 * so recycled rows are rebound without new view lookups.
 */
package com.fendefen.captureit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.FormRecordItem;

import java.util.ArrayList;

public class OnlineFormListAdapter extends ArrayAdapter<FormRecordItem> {
      
      /**
       * Must be an Activity, because getView casts it to get the layout inflater.
       */
      private final Context context;
      /**
       * This is the same list given to the superclass; getView reads items from it by position.
       */
      private final ArrayList<FormRecordItem> formRecordItems;
      
     
     
      
      public OnlineFormListAdapter(Context context, ArrayList<FormRecordItem> formRecordItems) {
            super(context, R.layout.form_record_item, formRecordItems);
            this.context=context;
            this.formRecordItems=formRecordItems;
            
           
      }
      
      @Override
      public long getItemId(int position) {
            return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            FormRecordItemHolder holder=null;
            
            if (rowView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(R.layout.form_record_item, parent, false);

                holder = new FormRecordItemHolder();

                if (rowView != null) {
                   holder.formAddressTextView = (TextView)rowView.findViewById(R.id.formAddressTextView);
                   holder.formDateTextView = (TextView)rowView.findViewById(R.id.formDateTextView);
                   holder.formSubmittedTextView = (TextView)rowView.findViewById(R.id.formSubmittedTextView);
                   
                   
                   rowView.setTag(holder);
                }

            }else {
                holder = (FormRecordItemHolder) rowView.getTag();
            }

            FormRecordItem formRecordItem=formRecordItems.get(position);
           
            
            
            holder.formAddressTextView.setText(formRecordItem.getAddress());
            // When the date is null the view is not written, so a recycled row keeps the date text
            // it showed before.
            if (formRecordItem.getFormDate()!=null) {
               holder.formDateTextView.setText(formRecordItem.getFormDate());
            }
            
            // String.valueOf turns the count into text; an int passed straight to setText would be
            // treated as a string resource ID.
            holder.formSubmittedTextView.setText(String.valueOf(formRecordItem.getOnlineFilledFormCount()));
          

            return rowView;

      }

      /**
       * Caches the three text views of a record row so a recycled row can be rebound directly.
       */
      static class FormRecordItemHolder {
            TextView formAddressTextView;
            TextView formDateTextView;
            TextView formSubmittedTextView;
          
      }
}
