/*
 * One row of a tree-shaped drawer: form id and name plus layout data, namely depth, whether it is
 * its parent's last child, and a list of line indexes.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;

public class NavigationTreeDrawerItem
 {
	private final int formId;
	private final String formName;
	/**
	 * depth is public and can change later; the other fields have no setters.
	 */
	public int depth;
	private boolean lastChildOfParent;
	private ArrayList<Integer> lineIndexes;
     
     public NavigationTreeDrawerItem(int _formId, String _formName, int _depth, boolean _lastChildOfParent, ArrayList<Integer> _lineIndexes)
     {
    	 this.formId = _formId;
     	 this.formName = _formName;
     	 this.depth = _depth;
     	 this.lastChildOfParent = _lastChildOfParent;
     	 // The list is kept by reference, so the caller's later changes show through
     	 // getLineIndexes.
     	 this.lineIndexes = _lineIndexes;
     }
     
     public ArrayList<Integer> getLineIndexes() {
 		return lineIndexes;
     }

     public int getFormId() 
     {
         return formId;
     }

     public boolean isLastChildOfParent()
     {
    	 return lastChildOfParent;
     }
     
     public String getFormName() 
     {
         return this.formName;
     }
 }
