/*
 * An ImageView that also records what media it shows for the form: a flag for loaded user media, a
 * file path and extension, an online flag and attached tag data. Setting a bitmap or calling
 * setDocument marks user media as loaded, while setting a drawable resource leaves that flag as it
 * was.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONArray;

public class MyImageView extends ImageView {

    private boolean userMediaLoaded = false, onlineImage = false;
    private String fileLocation = "", fileExtension;
    public JSONArray tagListData;

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyImageView(Context context) {
        super(context);
    }

    /**
     * Any bitmap counts as user media, so callers that show a bitmap placeholder must clear the
     * flag with setUserMediaLoaded.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        userMediaLoaded = true;
    }

    @Override
    public void setImageResource(int resourceId){
        super.setImageResource(resourceId);
    }

    public boolean isUserMediaLoaded() {
        return userMediaLoaded;
    }

    public boolean isOnlineImage() {
        return onlineImage;
    }

    public void setOnlineImage(boolean onlineImage) {
        this.onlineImage = onlineImage;
    }

    public void setUserMediaLoaded(boolean userMediaLoaded) {
        this.userMediaLoaded = userMediaLoaded;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    /**
     * Records the file path without changing the displayed image.
     */
    public void setDocument(File document){
        fileLocation = document.getAbsolutePath();
        userMediaLoaded = true;
    }
}
