/*
 * Describes one form offered to a user: its id, label, parent id, tag, pending media count and
 * definition. The definition is held either as a raw JSON string or as a map of field items plus
 * condition groups. getFormJsonString returns the raw string when no field map is set; otherwise
 * it uses Gson to serialise the map and the conditions into one string.
 */
package com.fendefen.captureit.classes;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class UserForm
{
	private Integer id;
	private Integer userId;
	private Integer form_id;
	private Integer form_parent_id;
	private String label;
	private String tag;
	/**
	 * Public and not set by any constructor, so it stays null unless assigned.
	 */
	public ArrayList<ConditionGroup> conditionGroups;
	
	private int pendingMediaCount;
	
	public int getPendingMediaCount() 
	{
		return pendingMediaCount;
	}

	public void setPendingMediaCount(int pendingMediaCount) 
	{
		this.pendingMediaCount = pendingMediaCount;
	}

	private String formJsonString;
	private HashMap<Integer, FormItem> form_fields;
	
	public HashMap<Integer, FormItem> getForm_fields() 
	{
		return form_fields;
	}

	public void setForm_fields(HashMap<Integer, FormItem> form_fields) {
		this.form_fields = form_fields;
	}

	public UserForm()
	{
		
	}
	
	/**
	 * For forms loaded from stored JSON; form_fields stays null, so getFormJsonString hands back
	 * this string unchanged.
	 */
	public UserForm(int form_id, String label, int form_parent_id, String formJsonString)
	{
		this.form_id = form_id;
		this.label = label;
		this.form_parent_id = form_parent_id;
		this.formJsonString = formJsonString;
	}
	
	/**
	 * For forms built from field items; formJsonString stays null, so getFormJsonString serialises
	 * these fields.
	 */
	public UserForm(int form_id, String label, int form_parent_id, HashMap<Integer, FormItem> _itemsList)
	{
		this.form_id = form_id;
		this.label = label;
		this.form_parent_id = form_parent_id;
		this.form_fields = _itemsList;
	}
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getUserId()
	{
		return userId;
	}

	public void setUserId(Integer userId)
	{
		this.userId = userId;
	}

	public Integer getForm_id()
	{
		return form_id;
	}

	public void setForm_id(Integer form_id)
	{
		this.form_id = form_id;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public Integer getForm_parent_id()
	{
		return form_parent_id;
	}

	public void setForm_parent_id(Integer form_parent_id)
	{
		this.form_parent_id = form_parent_id;
	}

	public String getFormJsonString()
	{
		Gson gson = new Gson();
		// A form made from its JSON string has no fields to write out, so the string is returned as given.
		if (this.form_fields == null && this.formJsonString != null)
			return this.formJsonString;
		
	    // The format is fields JSON, the literal @condition, then conditions JSON, as in
	    // {...}@condition[...]. Gson writes a null value as null, so with no condition groups the
	    // tail reads @conditionnull.
	    String stringtoSave = gson.toJson(this.form_fields);
	    stringtoSave += "@condition";
	    stringtoSave += gson.toJson(this.conditionGroups);
	    
	    return stringtoSave;
	}

	public void setFormJsonString(String formJsonString)
	{
		this.formJsonString = formJsonString;
	}
	
	@Override
	public String toString()
	{
		// Returns the label wherever the form is shown through toString, or null if no label was
		// set.
		return this.label;
	}
}
