/*
 * Binds a list of UserForm objects to rows inflated from form_list_item. Each row shows the form's
 * label in its text1 view and records the form's ID in a per-row holder. Rows are recycled through
 * a holder: a new row gets a holder stored as its tag, and a reused row reads that holder back
 * instead of searching its views again.
 */
package com.fendefen.captureit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.UserForm;

import java.util.ArrayList;

public class MultiSelectFormListAdapter extends ArrayAdapter<UserForm> {
      
        private final LayoutInflater inflater;
        /**
         * This is the same list handed to the superclass, so getView reads from exactly the items
         * the ArrayAdapter reports.
         */
        private final ArrayList<UserForm> userForms;
      
        public MultiSelectFormListAdapter(Context context, ArrayList<UserForm> userForms, LayoutInflater inflater) {
            super(context, R.layout.form_list_item, userForms);
            this.userForms=userForms;
            this.inflater=inflater;
        }
        
        @Override
        public long getItemId(int position) {
              // The item ID is just the list position, so an ID only identifies a form while the
              // list order stays unchanged.
              return position;
        }
  
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
              View rowView = convertView;
              UserFormItemHolder holder=null;
              
              if (rowView == null) {
                  rowView=inflater.inflate(R.layout.form_list_item, parent, false); 

                  holder = new UserFormItemHolder();

                  if (rowView != null) {
                     holder.formNameTextView = (TextView)rowView.findViewById(android.R.id.text1);
                     rowView.setTag(holder);
                  }

              }else {
                  // A recycled row was inflated by this adapter, so its tag is always the holder
                  // set when the row was first created.
                  holder = (UserFormItemHolder) rowView.getTag();
              }

              UserForm userForm=userForms.get(position);
              
              holder.formNameTextView.setText(userForm.getLabel());
              // Storing the form ID on the holder lets code that has the row view recover which
              // form it shows through getTag.
              holder.formID=userForm.getForm_id();

              return rowView;

        }

        /**
         * Caches the row's text view and the bound form ID so a recycled row can be rebound
         * without calling findViewById again.
         */
        static class UserFormItemHolder {
              TextView formNameTextView;
              int formID;
        }
}
