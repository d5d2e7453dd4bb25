/*
 * A form the user has begun within a FormRecord, with ids linking it to its form and record, its
 * saved JSON, submitted and online flags, a name, a pending media count, a status and a filled
 * form id. Each boolean flag also maps to 0 or 1 through its Int methods.
 * FormRecord.loadStartedFormsFromDb sets status 4 for submitted forms, and 1 for unsubmitted forms
 * that have saved JSON and status 0.
 */
package com.fendefen.captureit.classes;

import java.io.Serializable;

public class StartedForm implements Serializable
{
	private int id;
	private int formId;
	private int formRecordId;
    /**
     * Null until set; FormRecord calls equals on it during its status pass.
     */
    private String savedFormJson;
	private boolean submitted;
	private boolean onlineForm;
    private String name;
    
    private int pendingMediaCount;
    /**
     * Values set in FormRecord are 4 for submitted and 1 for saved but unsubmitted; 0 is the
     * starting value.
     */
    private int status;
    private int filledFormID;

    public int getFilledFormID() {
        return filledFormID;
    }

    public void setFilledFormID(int filledFormID) {
        this.filledFormID = filledFormID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPendingMediaCount() {
        return pendingMediaCount;
    }

    public void setPendingMediaCount(int pendingMediaCount) {
        this.pendingMediaCount = pendingMediaCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFormId() {
		return formId;
	}

	public void setFormId(int formId) {
		this.formId = formId;
	}

	public int getFormRecordId() {
		return formRecordId;
	}

	public void setFormRecordId(int formRecordId) {
		this.formRecordId = formRecordId;
	}

    public String getSavedFormJson() {
        return savedFormJson;
    }

    public void setSavedFormJson(String savedFormJson) {
        this.savedFormJson = savedFormJson;
    }

    //has this form been fully submitted
	public boolean isSubmitted() {
		return submitted;
	}
	
	 public int isSubmittedInt()
	 {
	    	return submitted ? 1:0;
	 }
	 
	 /**
	  * Only 1 gives true; 0 and any other value, such as 2 or -1, give false.
	  */
	 public void setSubmittedByInt(int trueFalse)
	 {
	    switch(trueFalse)
	    {
		    case 0:
		    	this.submitted = false;
		    	break;
		    case 1:
		    	this.submitted = true;
		    	break;
		    default:
		    	this.submitted = false;
		    	break;
	    }
	 }
	 
	public boolean isOnlineForm() {
		return onlineForm;
	}
	
	 public int isOnlineFormInt()
	 {
	    	return onlineForm ? 1:0;
	 }

	 public void setOnlineForm(boolean onlineForm) {
			this.onlineForm = onlineForm;
	}
	 /**
	  * Same mapping as setSubmittedByInt: only 1 means true.
	  */
	 public void setOnlineFormByInt(int trueFalse)
	 {
	    switch(trueFalse)
	    {
		    case 0:
		    	this.onlineForm = false;
		    	break;
		    case 1:
		    	this.onlineForm = true;
		    	break;
		    default:
		    	this.onlineForm = false;
		    	break;
	    }
	 }
}
