/*
 * Binds the strings to rows inflated from form_list_item, caching each row's text view in an
 * ItemHolder tag so recycled rows skip the view lookup.
 */
package com.fendefen.captureit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendefen.captureit.R;

import java.util.ArrayList;

/**
 * Lists the items of a multi-select row as text. The rows reuse form_list_item, so its checkable
 * text1 view shows the list's checked state. Row IDs are positions.
 */
public class MultiSelectItemListAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;
        private final ArrayList<String> items;

        public MultiSelectItemListAdapter(Context context, ArrayList<String> items, LayoutInflater inflater) {
            super(context, R.layout.form_list_item, items);
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public long getItemId(int position) {
              return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
              View rowView = convertView;
              ItemHolder holder = null;

              if (rowView == null) {
                  // The parent supplies the layout params; false leaves the row unattached,
                  // because the list view attaches it itself.
                  rowView = inflater.inflate(R.layout.form_list_item, parent, false);

                  holder = new ItemHolder();

                  if (rowView != null) {
                     holder.itemTextView = (TextView) rowView.findViewById(android.R.id.text1);
                     rowView.setTag(holder);
                  }

              } else {
                  // A recycled row was inflated here earlier, so its tag is the ItemHolder set at
                  // that time.
                  holder = (ItemHolder) rowView.getTag();
              }

              // Reads the same list that ArrayAdapter holds, so positions match getCount().
              holder.itemTextView.setText(items.get(position));

              return rowView;
        }

        /**
         * Static, so each holder keeps no reference to the adapter.
         */
        static class ItemHolder {
              TextView itemTextView;
        }
}
