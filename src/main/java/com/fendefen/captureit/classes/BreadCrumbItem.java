package com.fendefen.captureit.classes;

/**
 * One step of the path from the top-level form to the form on screen, shown as a tappable
 * breadcrumb. The form id is kept as the view's tag and read back on a tap.
 */
public class BreadCrumbItem
{
	private final String formName;
	private final int formID;

	public BreadCrumbItem(String formName, int formID)
	{
		this.formName = formName;
		this.formID = formID;
	}

	public String getFormName() {
		return formName;
	}

	public int getFormID() {
		return formID;
	}
}
