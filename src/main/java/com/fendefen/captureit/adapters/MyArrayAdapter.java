/*
 * Raw ArrayAdapter whose items are lists of OnlineForm, one list per row. Its constructor fixes
 * that item type for subclasses such as RevisionListAdapter.
 */
package com.fendefen.captureit.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fendefen.captureit.classes.OnlineForm;

import java.util.ArrayList;

public class MyArrayAdapter extends ArrayAdapter {

      public MyArrayAdapter(Context context, int resource, ArrayList<ArrayList<OnlineForm>> objects) {
            super(context, resource, objects);
      }
}
