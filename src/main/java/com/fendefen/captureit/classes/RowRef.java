/*
 * Names a form row by three string references (form, row tag and table) through plain getters and
 * setters; all start null.
 */
package com.fendefen.captureit.classes;

public class RowRef {

	private String formRef;
	private String rowTag;
    private String tableRef;
	
	public String getFormRef() {
		return formRef;
	}
	public void setFormRef(String formRef) {
		this.formRef = formRef;
	}
	public String getRowTag() {
		return rowTag;
	}
	public void setRowTag(String rowTag) {
		this.rowTag = rowTag;
	}

    public String getTableRef() {
        return tableRef;
    }

    public void setTableRef(String tableRef) {
        this.tableRef = tableRef;
    }
}
