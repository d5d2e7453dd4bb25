/*
 * Pairs a display address with its FormRecord and adds a count of online filled forms and a
 * formatted creation date.
 */
package com.fendefen.captureit.classes;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormRecordItem
{
	private String address;
	private final FormRecord formRecord;
    private int onlineFilledFormCount;

    public int getOnlineFilledFormCount() {
        return onlineFilledFormCount;
    }

    public void setOnlineFilledFormCount(int onlineFilledFormCount) {
        this.onlineFilledFormCount = onlineFilledFormCount;
    }

    public FormRecordItem(String _address, FormRecord _formRecord)
	{
		this.address = _address;
		this.formRecord = _formRecord;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Formats the creation date in English as full weekday, two-digit day, full month name and
	 * four-digit year; a record without a date gives an empty string.
	 */
	public String getFormDate()
	{
		String formattedDate = "";
		
		if(this.formRecord.getDateCreated() != null)
		{
	        SimpleDateFormat inputFormatter = new SimpleDateFormat ("EEEE dd MMMM yyyy", Locale.UK);
	        formattedDate = inputFormatter.format(this.formRecord.getDateCreated());  
		}
		return formattedDate;
	}

	public FormRecord getFormRecord() {
		return formRecord;
	}
}
