/*
 * Tracks one media file queued for submission: its path, UUID, numeric type and row label, a
 * submitted flag, and ids tying it to a server instance, a local instance, a started form, a
 * pending form, a form and a user. Every field is private with a plain getter and setter and no
 * checks, so ints start at 0, strings at null and submitted at false.
 */
package com.fendefen.captureit.classes;

public class SubmissionMedia
{
    private int id;
    private int instanceID;

    private int startedFormID;
    /**
     * Kept apart from instanceID; neither is derived from the other, so callers must set each one.
     */
    private int localInstanceID;

    private int pendingFormID;
    private int fileType;
    private String filePath;
    private String fileUUID;
    private String rowLabel;

    /**
     * A plain boolean with no int form, unlike the flags in StartedForm.
     */
    private boolean submitted;

    private int formID;
    private int userID;

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public int getStartedFormID() {
        return startedFormID;
    }

    public void setStartedFormID(int startedFormID) {
        this.startedFormID = startedFormID;
    }

    public int getLocalInstanceID() {
        return localInstanceID;
    }

    public void setLocalInstanceID(int localInstanceID) {
        this.localInstanceID = localInstanceID;
    }

    public int getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(int instanceID) {
        this.instanceID = instanceID;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileUUID() {
        return fileUUID;
    }

    public void setFileUUID(String fileUUID) {
        this.fileUUID = fileUUID;
    }

    public int getFormID() {
        return formID;
    }

    public void setFormID(int formID) {
        this.formID = formID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPendingFormID() {
        return pendingFormID;
    }

    public void setPendingFormID(int pendingFormID) {
        this.pendingFormID = pendingFormID;
    }

    public String getRowLabel() {
        return rowLabel;
    }

    public void setRowLabel(String rowLabel) {
        this.rowLabel = rowLabel;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
