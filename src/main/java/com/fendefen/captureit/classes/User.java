/*
 * Holds the signed-in user's identity, permission flags, check-in state, theme and the forms
 * available to them. Forms are searched by id: top-level forms have parent id 0, sub-forms carry
 * their parent's id, and a sub-form's definition is parsed from its stored JSON on request.
 * Whether media may upload over mobile data depends on the media rule alone.
 */
package com.fendefen.captureit.classes;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
	/**
	 * Returns false only when mediaRule is 1; the default of 0 allows uploads on mobile data.
	 */
	public boolean canUploadOver3G()
	{
		//media rule 1 means wifi only
		if (mediaRule != 1)
			return true;
		else
			return false;

	}
	
	// 1 = wifi only
	private int mediaRule;

	public int getMediaRule() {
		return mediaRule;
	}

	public void setMediaRule(int mediaRule) {
		this.mediaRule = mediaRule;
	}

	/**
	 * Not initialised, so null until setFormItemData is called.
	 */
	private  HashMap<String, FormItemData> formItemData;
	
	public HashMap<String, FormItemData> getFormItemData() {
		return formItemData;
	}

	public void setFormItemData(HashMap<String, FormItemData> formItemData) {
		this.formItemData = formItemData;
	}

	/**
	 * Starts as an empty Theme, so getUserTheme returns an object even before a theme is assigned.
	 */
	private Theme userTheme= new Theme();
	
	private String username;
	private String hashedPassword;
	private String fendefenNo;
	private String companyName;
	private String firstName;
	private String lastName;
	private int checkInID = 0;
	private boolean checkedIn;

	private int userId;

	private boolean canAutoAccept;
	private boolean canScheduleCalJobs;
	
	
	/**
	 * Both lists start empty, so the searches below simply find nothing before the setters run.
	 * Passing null to a setter would make those loops throw NullPointerException.
	 */
	private ArrayList<UserForm> availableForms = new ArrayList<UserForm>();
	private ArrayList<FormRecord> formRecords = new ArrayList<FormRecord>();
	
	public User(String prefName, int prefUserId)
	{
		username = prefName;
		userId = prefUserId;
	}
	
	public int getCheckInID()
	{
		return checkInID;
	}

	public void setCheckInID(int checkInID)
	{
		this.checkInID = checkInID;
	}

	public boolean isCheckedIn()
	{
		return checkedIn;
	}

	public void setCheckedIn(boolean checkedIn)
	{
		this.checkedIn = checkedIn;
	}

	public int getUserId()
	{
		return userId;
	}
	
	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return username;
	}

	public String getHashedPassword()
	{
		return hashedPassword;
	}

	public void setHashedPassword(String hashedPassword)
	{
		this.hashedPassword = hashedPassword;
	}

	public String getFendefenNo()
	{
		return fendefenNo;
	}

	public void setFendefenNo(String fendefenNo)
	{
		this.fendefenNo = fendefenNo;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public String getFullName()
	{
		// Joins the two names with one space; an unset name appears as the text null.
		return this.firstName + " " + this.lastName;
	}
	
	public void setAvailableForms(ArrayList<UserForm> forms)
	{
		this.availableForms = forms;
	}
	
	public boolean isCanAutoAccept() 
	{
		return canAutoAccept;
	}

	public void setCanAutoAccept(boolean canAutoAccept) 
	{
		this.canAutoAccept = canAutoAccept;
	}

	public boolean isCanScheduleCalJobs() 
	{
		return canScheduleCalJobs;
	}

	public void setCanScheduleCalJobs(boolean canScheduleCalJobs) 
	{
		this.canScheduleCalJobs = canScheduleCalJobs;
	}

	public ArrayList<UserForm> getAvailableForms()
	{
		return availableForms;
	}
	
	/**
	 * Returns the first form with this id, or null if none matches. getForm_id is an Integer
	 * unboxed for the comparison, so a form with no id throws NullPointerException.
	 */
	public UserForm getForm(int formID)
	{
		UserForm returnUserForm = null;
		
		for (UserForm form : availableForms)
		{
			if (form.getForm_id() == formID)
			{
				returnUserForm = form;
				break;
			}
		}
		
		return returnUserForm;
	}
	
	/**
	 * Counts only top-level forms, those with parent id 0; sub-forms are left out.
	 */
	public int getAvailableFormsCount()
	{
		int count = 0;
		
		for (UserForm form : availableForms)
		{
			if (form.getForm_parent_id() == 0)
				count ++;
		}
			
		return count;
	}
	
	/**
	 * Parses the stored JSON of the first entry with this id. If parsing fails, the error is
	 * logged and the search goes on to any later entry with the same id. Returns null when nothing
	 * parses.
	 */
	public JSONObject getSubForm(int subFormID)
	{
		JSONObject subForm = null;
		
		for (UserForm form : availableForms)
		{
			if (form.getForm_id() == subFormID)
			{
				try
				{
					subForm = new JSONObject(form.getFormJsonString());
					break;
				}
				catch (JSONException e)
				{
					Log.d("JSON Error", e.toString());
				}
			}
		}
		
		return subForm;
	}
	
	/**
	 * Ids of the direct children of parentID, in list order; 0 gives the top-level forms. The list
	 * is empty when nothing matches.
	 */
	public ArrayList<Integer> getAllSubFormIdsByParent(int parentID)
	{
		ArrayList<Integer> returnResult = new ArrayList<Integer>();
		
		//search for any forms that have a parent ref of parentID
		for (UserForm form : availableForms)
			if (form.getForm_parent_id() == parentID)
				returnResult.add(form.getForm_id());
		
		return returnResult;
	}
	
	public ArrayList<FormRecord> getFormRecords()
	{
		return formRecords;
	}

	public void setFormRecords(ArrayList<FormRecord> formRecords)
	{
		this.formRecords = formRecords;
	}

	public Theme getUserTheme()	{
		return userTheme;
	}

	public void setUserTheme(Theme userTheme) {
		this.userTheme = userTheme;
	}

}
