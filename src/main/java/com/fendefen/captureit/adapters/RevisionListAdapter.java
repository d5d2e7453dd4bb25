/*
 * Lists revisions, where each row is a group of OnlineForm. The row text is the comma-separated
 * names of the group's forms, looked up by form ID among the current user's available forms. The
 * row date is that of the group's first form. The constructor passes form_record_item to the
 * superclass, but getView inflates form_revision_item.
 */
package com.fendefen.captureit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.OnlineForm;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;

public class RevisionListAdapter extends MyArrayAdapter {

      private final Context context;
      /**
       * This is the same list passed to the superclass; each inner list is one row.
       */
      private final ArrayList<ArrayList<OnlineForm>> onlineForms;
      
    

      public RevisionListAdapter(Context context, ArrayList<ArrayList<OnlineForm>> onlineForms) {
            super(context, R.layout.form_record_item, onlineForms);
            this.context=context;
            this.onlineForms=onlineForms;

           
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
                rowView = inflater.inflate(R.layout.form_revision_item, parent, false);

                holder = new FormRecordItemHolder();

                if (rowView != null) {
                   holder.formNamesTextView = (TextView)rowView.findViewById(R.id.formNamesTextView);
                   holder.revisionDateTextView=(TextView)rowView.findViewById(R.id.revisionDateTextView);
                   
                   rowView.setTag(holder);
                }

            }else {
                holder = (FormRecordItemHolder) rowView.getTag();
            }


            holder.formNamesTextView.setText(getListItemText(position));//Set combined  item names of all forms in one row.
            // Each group must hold at least one form; an empty group fails at get(0).
            holder.revisionDateTextView.setText(onlineForms.get(position).get(0).getFormattedDate());//Show first forms date.

            return rowView;

      }

      /**
       * Joins the names with ", " and adds no separator after the last one. Example: forms named A
       * and B give "A, B", and an empty group gives "".
       */
      private String getListItemText(int position){
         String listItemText="";

         ArrayList<OnlineForm> onlineFormList=onlineForms.get(position);

         for (int i = 0; i < onlineFormList.size(); i++) {
            if (i==onlineFormList.size()-1) {
               listItemText+=getFormName(onlineFormList.get(i).getDbFormID());
            }else{
               listItemText=listItemText+getFormName(onlineFormList.get(i).getDbFormID())+", ";
            }
         }

         return listItemText;
      }
      /**
       * Searches the current user's available forms in order and stops at the first matching ID.
       * The name is UserForm.toString(). No match returns "", so an unknown ID appears as an empty
       * name between commas.
       */
      private String getFormName(int formId)  {
         ArrayList<UserForm> userFormList =MyApplication.getCurrentUser().getAvailableForms();
         String formName="";

         for (UserForm userForm : userFormList) {
            if (userForm.getForm_id()==formId) {
               formName=userForm.toString();
               break;
            }
         }

         return formName;
      }

      /**
       * Caches the names and date views of a revision row for reuse.
       */
      static class FormRecordItemHolder {
            TextView formNamesTextView;
            TextView revisionDateTextView;



      }
}
