/*
 * Fills navigation drawer rows with a form name and a status icon. Items are passed to the
 * superclass, but getView looks up each row's item by position in
 * MyApplication.getNavigationDrawerItems(), so that list must match the constructor's list in
 * order and length. Each bind stores the row's text and image views on the item object itself,
 * sets the name, and then picks an icon from the item's status.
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
import com.fendefen.captureit.classes.NavigationDrawerItem;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;

public class NavigationDrawerListAdapter extends ArrayAdapter<NavigationDrawerItem> {
      
      
      /**
       * The constructor sets this again to the same layout, so the field always holds
       * navigation_drawer_item.
       */
      private int layoutResourceId= R.layout.navigation_drawer_item;
      
      /**
       * Must be an Activity, because getView casts it to get the layout inflater.
       */
      private final Context context;

      public NavigationDrawerListAdapter(Context context, ArrayList<NavigationDrawerItem> navigationDrawerItems) {
            super(context, R.layout.navigation_drawer_item, navigationDrawerItems);
            layoutResourceId = R.layout.navigation_drawer_item;
            this.context = context;
      }
      
      @Override
      public long getItemId(int position) {
            return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // The item is taken from the application-wide drawer list by position, not from
            // getItem.
            NavigationDrawerItem navigationDrawerItem = MyApplication.getNavigationDrawerItems().get(position);
            // recycle views
            if(rowView == null) {
                  LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                  rowView = inflater.inflate(layoutResourceId, parent, false);
            }
            
            if (rowView != null) {
                  
                  // No holder is kept, so the views are found again on every bind. The item keeps
                  // references to the row views it was last bound to.
                  navigationDrawerItem.drawerTextView = (TextView) rowView.findViewById(R.id.drawerFormTitleTextView);
                  navigationDrawerItem.drawerImageView = (ImageView) rowView.findViewById(R.id.drawerStatusImageView);
                  navigationDrawerItem.drawerTextView.setText(navigationDrawerItem.getFormName());
            
                  // Status chooses the icon: 0 red, 1 orange and 2 green traffic light, 3 and 4
                  // the two sync icons. Any other value leaves whatever image the recycled row
                  // already showed.
                  switch (navigationDrawerItem.getStatus()) {
                              
                              case 0:
                                    navigationDrawerItem.drawerImageView.setImageResource(R.drawable.traffic_red);
                                    break;
                              case 1:
                                    navigationDrawerItem.drawerImageView.setImageResource(R.drawable.traffic_orange);
                                    break;
                              
                              case 2:
                                    navigationDrawerItem.drawerImageView.setImageResource(R.drawable.traffic_green);
                                    break;
                              
                              case 3:
                                    navigationDrawerItem.drawerImageView.setImageResource(R.drawable.ic_psyncedicon);
                                    break;
                              case 4:
                                    navigationDrawerItem.drawerImageView.setImageResource(R.drawable.ic_syncedicon);
                                    break;
                              default:
                                    break;
                  }
                  
                  return rowView;
            }
            
            
            return null;
      }
}
