/*
 * Describes one document: its file name, data string, file extension, an active flag, company,
 * form-structure, location and user ids, and a media type. Every member is a plain getter or
 * setter with no checks, so any value, null included, is stored as given. Nothing is derived or
 * shared between fields.
 */
package com.fendefen.captureit.classes;

import com.fendefen.captureit.helpers.MyApplication;

public class DocDetails {
    /**
     * All three strings stay null until their setters are called.
     */
    private String documentFileName,
    data,
    fileExtension;
    private boolean active;
    /**
     * Each id starts at zero, so an id that was never set cannot be told apart from an explicit
     * zero.
     */
    private int companyID, frmStrucID, locationID, userID;
    /**
     * Null until setMediaType is called.
     */
    private MyApplication.Document mediaType;

    public String getDocumentFileName() {
        return documentFileName;
    }

    public void setDocumentFileName(String documentFileName) {
        this.documentFileName = documentFileName;
    }

    /**
     * active starts false until set.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getCompanyID() {
        return companyID;
    }

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public int getFrmStrucID() {
        return frmStrucID;
    }

    public void setFrmStrucID(int frmStrucID) {
        this.frmStrucID = frmStrucID;
    }

    public int getLocationID() {
        return locationID;
    }

    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    public MyApplication.Document getMediaType() {
        return mediaType;
    }

    public void setMediaType(MyApplication.Document mediaType) {
        this.mediaType = mediaType;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
