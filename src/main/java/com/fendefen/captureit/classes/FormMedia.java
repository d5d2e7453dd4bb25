/*
 * Holds one media file attached to a form row: its location, UUID, numeric type, row label and
 * optional extension and data strings. The constructor fills only location, UUID and type, so
 * every other field stays null until its setter is called, and readers of getData, getFileName or
 * the extension getters must allow for null.
 */
package com.fendefen.captureit.classes;

public class FormMedia
{
    /**
     * Kept apart from fileExtension; each has its own getter and setter, and neither is derived
     * from the other.
     */
    private String Extension;
    private String fileExtension;
    private String data;
    private String fileName;
    private String fileLocation;
    private int fileType;
    private String fileUUID;
    private String formRowLabel;

    public String getExtension()
    {
        return Extension;
    }

    public void setExtension(String extension)
    {
        Extension = extension;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileLocation()
    {
        return fileLocation;
    }

    public String getData()
    {
        return data;
    }

    public void setFileLocation(String fileLocation)
    {
        this.fileLocation = fileLocation;
    }

    public void setFileType(int fileType)
    {
        this.fileType = fileType;
    }

    public void setFileUUID(String fileUUID)
    {
        this.fileUUID = fileUUID;
    }

    public String getFileUUID()
    {
        return fileUUID;
    }

    public int getFileType()
    {
        return fileType;
    }

    public String getFormRowLabel()
    {
        return formRowLabel;
    }

    public void setFormRowLabel(String formRowLabel)
    {
        this.formRowLabel = formRowLabel;
    }
    
    /**
     * fileType is stored as given, with no range check.
     */
    public FormMedia(String fileLocation, String fileUUID, int fileType)
    {
        this.fileLocation = fileLocation;
        this.fileUUID = fileUUID;
        this.fileType = fileType;
    }
}
