/*
 * A form instance from the online service with a database form id, instance id, JSON data and
 * modification date. Natural ordering is by modified date, while IntComparator orders by instance
 * ID instead. setModifiedDate parses the service timestamp, and getFormattedDate renders it as
 * day/month/year.
 */
package com.fendefen.captureit.classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OnlineForm implements Comparable<OnlineForm>{
	 int dBFormID;
	 int instanceID;
	 String jSONData;
	 Date modifiedDate;
	
	public int compareTo(OnlineForm onlineForm) {
	    // Oldest first; both forms need a non-null modified date here.
	    return getModifiedDate().compareTo(onlineForm.getModifiedDate());
	}
	
    public int getDbFormID() {
        return dBFormID;
    }

    public void setDbFormID(int _dBFormID) {
        this.dBFormID = _dBFormID;
    }

    public int getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(int _instanceID) {
        this.instanceID = _instanceID;
    }
    
    public String getjSONData() {
        return jSONData;
    }

    public void setJsonData(String _jSONData) {
        this.jSONData = _jSONData;
    }
    
    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getFormattedDate()
    {
    	String formattedDate = "";
    	if(modifiedDate != null)
		{
    		// UK day/month/year with leading zeros; a missing date gives an empty string.
    		SimpleDateFormat inputFormatter = new SimpleDateFormat ("dd/MM/yyyy", Locale.UK);
    		formattedDate = inputFormatter.format(modifiedDate);  
		}
    	return formattedDate;
    }
    
    /**
     * A string that does not match the pattern prints the trace and sets modifiedDate to null, so
     * getFormattedDate then returns "". The default time zone applies. The service's seven fraction
     * digits are cut to milliseconds.
     */
    public void setModifiedDate(String date) {
    	try
    	{
    		SimpleDateFormat	formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");    	    	
    	    // The regex keeps three fraction digits and drops the rest at the end of the string,
    	    // e.g. seconds 45.1234567 become 45.123.
    	    this.modifiedDate = formatter.parse(date.replaceFirst("(\\.\\d{3})\\d+$", "$1"));	
    	}
    	catch(ParseException pe)
    	{
    		pe.printStackTrace();
    		this.modifiedDate = null;
    	}
        
    }
}
