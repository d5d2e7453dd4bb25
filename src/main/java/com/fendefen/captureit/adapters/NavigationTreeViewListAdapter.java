/*
 * Draws a form hierarchy as a tree in a drawer. Each row shows a form name, a highlight when it is
 * the form open in FormsActivity, and connector images that indent it by depth. Items come from
 * MyApplication.getCurrentHierachy() by position rather than from the adapter's own list. The row
 * layout's last two children are fixed; indent images are inserted before them on each bind and
 * removed again when the row is recycled.
 */
package com.fendefen.captureit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.NavigationTreeDrawerItem;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;

public class NavigationTreeViewListAdapter extends ArrayAdapter<NavigationTreeDrawerItem> {
      
      
      private int layoutResourceId= R.layout.navigation_treeview_item;
      
      /**
       * Must be an Activity, because getView casts it to obtain the layout inflater.
       */
      private final Context context;

      public NavigationTreeViewListAdapter(Context context, ArrayList<NavigationTreeDrawerItem> navigationDrawerItems) {
            super(context, R.layout.navigation_treeview_item, navigationDrawerItems);
            this.context = context;
      }
      
      @Override
      public long getItemId(int position) {
            return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
            
         View rowView = convertView;
         NavigationTreeDrawerItem navigationDrawerItem = MyApplication.getCurrentHierachy().get(position);
         TreeViewItemHolder holder;

         if (rowView == null) {
               LayoutInflater inflater = ((Activity) context).getLayoutInflater();
               rowView = inflater.inflate(layoutResourceId, parent, false);
               
               holder = new TreeViewItemHolder();

               if (rowView != null) {
                  
                  holder.drawerTitle = (TextView) rowView.findViewById(R.id.drawerFormTitleTextView);
                  holder.treeImageView = (ImageView) rowView.findViewById(R.id.treeImageView);
                  holder.drawerLayout = (LinearLayout) rowView.findViewById(R.id.navigation_treeview_rowlayout);
                  rowView.setTag(holder);
               }
            
            } else {
               holder = (TreeViewItemHolder) rowView.getTag();
               // Removes every child except the last two, which are the indent images added by the
               // previous bind. Example: a row last bound at depth 3 got 2 extra images, making 4
               // children, and removeViews(0, 2) leaves only the 2 fixed ones.
               holder.drawerLayout.removeViews(0, holder.drawerLayout.getChildCount() - 2);
                  
            }

            // The form currently open is highlighted with the user's theme button colour when a
            // theme is set, otherwise with trackerOrange. Every other row gets the grey row
            // background.
            if (navigationDrawerItem.getFormId() == FormsActivity.getInstance().formID) {
               if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
                  holder.drawerLayout.setBackgroundColor(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour());
               } else {
                  holder.drawerLayout.setBackgroundColor(context.getResources().getColor(R.color.trackerOrange));
               }
            } else {
               holder.drawerLayout.setBackgroundColor(context.getResources().getColor(R.color.grey_row_background));
            }

            holder.drawerTitle.setText(navigationDrawerItem.getFormName());

            // Depth 0 items hide the connector. Deeper items show a corner connector when they are
            // the last child of their parent, and a T-shaped connector otherwise.
            if (navigationDrawerItem.depth > 0) {
               holder.treeImageView.setVisibility(View.VISIBLE);

               if (navigationDrawerItem.isLastChildOfParent()) {
                  holder.treeImageView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.corner_shadow));
               } else {
                  holder.treeImageView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.side_t_shadow));
               }

               // Adds depth minus one columns, each 90 pixels wide. Entry i of lineIndexes equal
               // to 1 draws a vertical line, and any other value leaves the column blank. Example:
               // depth 3 adds two columns read from lineIndexes 0 and 1, so that list needs at
               // least depth minus one entries.
               for (int i = 0; i < navigationDrawerItem.depth - 1; i++) {
                     ImageView newImage = new ImageView(context);
                     newImage.setLayoutParams(new LinearLayout.LayoutParams(90,LinearLayout.LayoutParams.MATCH_PARENT));

                     if (navigationDrawerItem.getLineIndexes().get(i).intValue() == 1) {
                           newImage.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.line_shadow));
                     } else {
                           newImage.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.blank));
                     }

                     // Each insert goes just before the fixed pair and after the images already
                     // added, so column i=0 ends up leftmost.
                     holder.drawerLayout.addView(newImage, holder.drawerLayout.getChildCount() - 2);//Insert at the second-last position.
               }

               // Gives the connector the same 90-pixel width as the indent columns so the levels
               // line up.
               holder.treeImageView.setLayoutParams(new LinearLayout.LayoutParams(90,LinearLayout.LayoutParams.MATCH_PARENT));

               
            } else {
               holder.treeImageView.setVisibility(View.GONE);
            }

            return rowView;
      }
            

      static class TreeViewItemHolder {
         TextView drawerTitle;
         ImageView treeImageView;
         LinearLayout drawerLayout;
      }
}
