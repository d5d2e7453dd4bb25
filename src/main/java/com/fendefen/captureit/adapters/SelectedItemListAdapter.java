/*
 * Lists the selected string items of a MultiSelectGroupRow, each with a bin image. Tapping the bin
 * passes that item's text to the row's unCheckItem, so MultiSelectGroupRow does the removal rather
 * than this adapter. Row views are cached in a holder kept as the row's tag.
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
import com.fendefen.captureit.controls.MultiSelectGroupRow;

import java.util.ArrayList;

public class SelectedItemListAdapter extends ArrayAdapter {
      
      
      
      private final Context context;
      /**
       * This is the same list handed to the superclass; getView reads items from it by position.
       */
      private ArrayList<String> items;
      private final LayoutInflater inflater;
      private MultiSelectGroupRow multiSelectGroupRow;

      public SelectedItemListAdapter(Context context, ArrayList<String> items, LayoutInflater inflater, MultiSelectGroupRow multiSelectGroupRow) {
            super(context, R.layout.selected_item, items);
            this.context=context;
            this.items=items;
            this.inflater=inflater;
            this.multiSelectGroupRow=multiSelectGroupRow;
      }
      
      @Override
      public long getItemId(int position) {
            return position;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
           View rowView = convertView;
           ItemHolder holder=null;

           if (rowView == null) {
               rowView = inflater.inflate(R.layout.selected_item, parent, false);

               holder = new ItemHolder();

               if (rowView != null) {
                  holder.itemTextView = (TextView)rowView.findViewById(R.id.itemTextView);
                  holder.imageView=(ImageView)rowView.findViewById(R.id.binImage);
                  rowView.setTag(holder);
               }

           }else {
               holder = (ItemHolder) rowView.getTag();
           }

           // Final so the click listener below can capture the text of this position's item.
           final String item=items.get(position);
           holder.itemTextView.setText(item);
           
           // A new listener is set on every bind and replaces the one left from the row's previous
           // item, so a recycled bin always unchecks the item it now shows.
           holder.imageView.setOnClickListener(new View.OnClickListener() {
               
               @Override
               public void onClick(View v) {
                   multiSelectGroupRow.unCheckItem(item);
               }
           });

           return rowView;

     }

     /**
      * Caches the item text view and bin image of a selected-item row.
      */
     static class ItemHolder {
           TextView itemTextView;
           ImageView imageView;
     }
}
