package com.fendefen.captureit.classes;

/**
 * A form submitted with no network, one row of the pendingForms table. NetworkReceiver sends it
 * once a connection returns, then the media queued with it (pendingMedia.pendingFormID = id).
 */
public class PendingForm
{
	private int id;
	/**
	 * Gson JSON of the record's FormAddress at the time of submission.
	 */
	private String addressJson;
	/**
	 * The form's submit JSON, with ' already escaped as \' for the quoted JSonForm parameter.
	 */
	private String formJson;
	/**
	 * The top-level form id.
	 */
	private int formID;
	/**
	 * The startedForms row id (stored in the pendingForms column formRecordId).
	 */
	private int localFormID;
	private int parentID;
	private int userID;

	public PendingForm()
	{

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAddressJson() {
		return addressJson;
	}

	public void setAddressJson(String addressJson) {
		this.addressJson = addressJson;
	}

	public String getFormJson() {
		return formJson;
	}

	public void setFormJson(String formJson) {
		this.formJson = formJson;
	}

	public int getFormID() {
		return formID;
	}

	public void setFormID(int formID) {
		this.formID = formID;
	}

	public int getLocalFormID() {
		return localFormID;
	}

	public void setLocalFormID(int localFormID) {
		this.localFormID = localFormID;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}
}
