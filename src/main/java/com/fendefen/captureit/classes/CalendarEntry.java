package com.fendefen.captureit.classes;

import java.util.Map;

/**
 * One job of the user's calendar, as the calendar service lists it and as the calEvents table
 * keeps it. Gson writes it as the Entries of a RescheduleJob request, so the field names are the
 * service's JSON keys (calandarId and isAknowledge are spelt as the service spells them). id,
 * calAddId and formIDList are local: the table row id, data.address.addressID and the
 * comma-joined m_CalendarForms form ids.
 */
public class CalendarEntry
{
	private int id;
	private int userId;
	private boolean active;
	private boolean allDay;
	private int assessmentType;
	private int assessmentTypeId;
	private int calandarId;
	private int customType;
	private String customerReference1;
	private String customerReference2;
	private String customerReference3;
	/**
	 * yyyy-MM-dd'T'HH:mm:ss.SSS..., as the service sends it.
	 */
	private String endDate;
	/**
	 * Kept as the service's boolean; the app reads and writes it as 1/0 (getIsAck/setIsAck).
	 */
	private boolean isAknowledge;
	private String itemDescription;
	/**
	 * The key of the entry in MyApplication.calendarEntries and in the service's job calls.
	 */
	private int itemId;
	private int jobId;
	private String jobToAssessorNo;
	private String lastUpdated;
	private String notes;
	private int rdSAPID;
	/**
	 * "0001-01-01T00:00:00.0000000+00:00" marks an unscheduled job.
	 */
	private String startDate;
	/**
	 * 1 or 10: offered (accept/reject); 2: accepted.
	 */
	private int status;
	private String statusDescription;
	private int type;
	private int calAddId;
	private String formIDList;
	private CalendarAddress address;
	private Map<String, Object> data;

	public CalendarEntry()
	{

	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public int getAssessmentType() {
		return assessmentType;
	}

	public void setAssessmentType(int assessmentType) {
		this.assessmentType = assessmentType;
	}

	public int getAssessmentTypeId() {
		return assessmentTypeId;
	}

	public void setAssessmentTypeId(int assessmentTypeId) {
		this.assessmentTypeId = assessmentTypeId;
	}

	public int getCalendarId() {
		return calandarId;
	}

	public void setCalendarId(int calendarId) {
		this.calandarId = calendarId;
	}

	public int getCustomType() {
		return customType;
	}

	public void setCustomType(int customType) {
		this.customType = customType;
	}

	public String getCustomerReference1() {
		return customerReference1;
	}

	public void setCustomerReference1(String customerReference1) {
		this.customerReference1 = customerReference1;
	}

	public String getCustomerReference2() {
		return customerReference2;
	}

	public void setCustomerReference2(String customerReference2) {
		this.customerReference2 = customerReference2;
	}

	public String getCustomerReference3() {
		return customerReference3;
	}

	public void setCustomerReference3(String customerReference3) {
		this.customerReference3 = customerReference3;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getIsAck() {
		return isAknowledge ? 1 : 0;
	}

	public void setIsAck(int isAck) {
		this.isAknowledge = isAck == 1;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public String getJobToAssessorNo() {
		return jobToAssessorNo;
	}

	public void setJobToAssessorNo(String jobToAssessorNo) {
		this.jobToAssessorNo = jobToAssessorNo;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getRdSAPID() {
		return rdSAPID;
	}

	public void setRdSAPID(int rdSAPID) {
		this.rdSAPID = rdSAPID;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCalAddId() {
		return calAddId;
	}

	public void setCalAddId(int calAddId) {
		this.calAddId = calAddId;
	}

	public String getFormIDList() {
		return formIDList;
	}

	public void setFormIDList(String formIDList) {
		this.formIDList = formIDList;
	}

	public CalendarAddress getAddress() {
		return address;
	}

	public void setAddress(CalendarAddress address) {
		this.address = address;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
