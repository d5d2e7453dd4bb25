/*
 * Holds one form record with its owner, address, country, creation date, instance and job ids, an
 * offline flag and the started forms that belong to it. Calling setId stores the id and then loads
 * that record's started forms from the local database through DatabaseHelper, deriving each form's
 * status as it goes. The offline flag also converts to and from 0 and 1 through isOfflineInt and
 * setOfflineByInt.
 */
package com.fendefen.captureit.classes;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.fendefen.captureit.helpers.DatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormRecord implements Serializable
{
	private int id;
	private int userId;
    private int addressId;
    
    private int country;
	private Date dateCreated;

    private FormAddress formRecordAddress;

    private int instanceId;

    /**
     * Starts empty, so getStartedForm and the status pass work before any database load.
     */
    private List<StartedForm> startedForms = new ArrayList<>();

    private boolean addressError;

    private boolean offline;
    
    private int jobID;

    public boolean isAddressError() {
        return addressError;
    }

    public void setAddressError(boolean addressError) {
        this.addressError = addressError;
    }

    public int getId() {
		return id;
	}

	/**
	 * The id is assigned first because the load queries with this.id; a database failure leaves
	 * the previous list in place.
	 */
	public void setId(int id, Context _context) {
		this.id = id;
        loadStartedFormsFromDb(_context);
    }

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAddressId() {
		return addressId;
	}

	public void setAddressId(int addressId) {
		this.addressId = addressId;
	}

	public int getCountry() {
		return country;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public FormAddress getFormRecordAddress() {
        return formRecordAddress;
    }

    public void setFormAddress(FormAddress formRecordAddress) {
        this.formRecordAddress = formRecordAddress;
    }

    public List<StartedForm> getStartedForms() {
        return startedForms;
    }

    public void setStartedForms(List<StartedForm> startedForms) {
        this.startedForms = startedForms;
    }

    /**
     * Returns the first form with a matching form id; with no match it returns a new blank
     * StartedForm, never null, so a null check can't detect a miss.
     */
    public StartedForm getStartedForm(int formId)
    {
        StartedForm ret = new StartedForm();

        for(StartedForm startedForm:this.startedForms)
        {
            if(startedForm.getFormId() == formId)
            {
                ret = startedForm;
                break;
            }
        }

        return ret;
    }
    
    public boolean isOffline()
    {
    	return offline;
    }
    
    public int isOfflineInt()
    {
    	return offline ? 1:0;
    }

    public void setOffline(boolean offline)
    {
    	this.offline = offline;
    }
    
    /**
     * Only 1 gives true; 0 and any other value, such as 2 or -1, give false.
     */
    public void setOfflineByInt(int trueFalse)
    {
    	switch(trueFalse)
    	{
    	case 0:
    		this.offline = false;
    		break;
    	case 1:
    		this.offline = true;
    		break;
    	default:
    		this.offline = false;
    		break;
    	}
    }
    
    public int getJobID() {
		return jobID;
	}

	public void setJobID(int jobID) {
		this.jobID = jobID;
	}

    public void loadStartedFormsFromDb(Context _context) {

        DatabaseHelper dbHelper = new DatabaseHelper(_context);

        // If the database won't open, nothing is read and the status pass runs over the existing
        // list.
        if (dbHelper.open()) {
            try {

                this.startedForms = dbHelper.getStartedForms(this.id);


            } catch (SQLiteException se) {

               se.printStackTrace();
            }

            // Sits after the try, so it runs whether or not the query threw.
            dbHelper.close();
        }

        //go through all started forms and determine their status
        for(StartedForm startedForm :startedForms)
        {
            // Submitted forms get status 4, and then their in-memory submitted flag is cleared to
            // 0.
            if(startedForm.isSubmitted())
            {
                startedForm.setStatus(4);
                startedForm.setSubmittedByInt(0);
            }
            else {

                String savedFormJson =startedForm.getSavedFormJson();

                // An unsubmitted form with saved JSON still at status 0 moves to 1; other
                // statuses, or empty JSON, are left as they are.
                if(!savedFormJson .equals("") && startedForm.getStatus() == 0)
                {
                    startedForm.setStatus(1);
                }
            }
        }
    }
}
