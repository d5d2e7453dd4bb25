/*
 * One entry in the navigation drawer, with a fixed form id and name, a mutable status, and public
 * TextView and ImageView slots.
 */
package com.fendefen.captureit.classes;

import android.widget.ImageView;
import android.widget.TextView;

public class NavigationDrawerItem
 {
     /**
      * The constructor doesn't set these views, so they stay null until assigned.
      */
     public TextView drawerTextView;
     public ImageView drawerImageView;
     private final int formId;
     private final String formName;
     
    private int status;

    private boolean submitted;
    private boolean started;


     public void setStatus(int status) {
         this.status = status;
     }

     public int getStatus() {
         return status;
     }

     /**
      * Status is the only value that can change after construction.
      */
     public NavigationDrawerItem(int _formId, String _formName, int _status)
     {
         this.formId = _formId;
         this.formName = _formName;
         this.status = _status;
     }

     public int getFormId() 
     {
         return formId;
     }

     public String getFormName() 
     {
         return this.formName;
     }
 }
