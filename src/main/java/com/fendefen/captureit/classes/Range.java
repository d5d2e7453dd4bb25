/*
 * Holds a start date and an end date as package-visible, unchecked strings.
 */
package com.fendefen.captureit.classes;

public class Range {
	
	String StartDate;
	String EndDate;
	
	public Range(String startDate, String endDate)
	{
		StartDate = startDate;
		EndDate = endDate;
	}
	
}
