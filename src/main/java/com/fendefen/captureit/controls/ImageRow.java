/*
 * Runs one image field of a form: a main image view plus up to five extra image views. Images come
 * from the camera, the gallery, a fullscreen editor in FormsActivity, or Base64 data downloaded
 * from the web service. initialiseRow must run first, because it inflates the layout, wires the
 * listeners and may copy or fetch a preloaded default image. Before handing off, each picker
 * choice records the target view, view type, media folder or file and media name in MyApplication.
 * The value field holds the main image's path or a marker string. getSaveValuesFromRow stores
 * those paths, while getSubmitValuesFromRow turns local files into SHA-256 hashes of their Base64
 * content and queues them for upload.
 */
package com.fendefen.captureit.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.FormMedia;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This class is called for image row functionality **/
public class ImageRow extends CustomTableRow {

	/**
	 * Extra image views, added with the add button or restored from saved data. The list stays
	 * null until the first one is added, and the save and submit methods use that null to choose
	 * between a single value and an array.
	 */
	private List<MyImageView> additionalImagesList=null;
    private LinearLayout imageLayout;
    /**
     * The view whose picker was last opened. saveAndSetBitmap writes a downloaded image into it;
     * while it is still null, a download is treated as the preloaded main image.
     */
    private MyImageView currentImageView;
    /**
     * These modes change the picker options and hide the add button.
     */
    private boolean isDocusign, isSketch;
    /**
     * value holds the main image's local path, a marker string for an image still on the server,
     * or empty; validateRow only checks that it is non-empty. imageName is the tag-label name with
     * reserved file characters removed, and it names captured photos.
     */
    private String value = "", imageName="";
    /**
     * PHOTO is the media type passed to each FormMedia upload entry.
     */
    private static final int PHOTO = 1, EDIT_IMAGE = 30;
    private MyImageView rowImageView;
    private ImageView imageErrorImage, expandCollapseImage;
    private Button addImageButton;
    private FormItem currentFormItem;
    private Context currentContext;
    private Boolean editableImage;
    /**
     * Shared by both download tasks: each creates a new dialog in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progress = null;
    /**
     * Set when a preloaded image could not be fetched because there was no network. The image
     * click listener then shows a toast instead of the picker.
     */
    private boolean noPreImage;
    /**
     * Set while a preloaded image is downloading, so that saveAndSetBitmap also writes the
     * preLoaded cache file that initialiseRow checks before downloading.
     */
    private boolean preLoaded = false;

    public ImageRow(Context context)
    {
        super(context);
    }

	public ImageRow(Context context, String type){
		super(context, type);
	}

    /**
     * Stores the inputs, inflates image_row and wires the expand toggle, the picker on the main
     * image and the add button. The views are only looked up here, so other methods that touch
     * them need this call first. With a default value, a cached preLoaded file is copied to a new
     * form file and shown. Otherwise an editable row downloads the image when online, or shows a
     * download placeholder and blocks the picker.
     */
    public void initialiseRow(final Context context,final FormItem formItem, Boolean _editableImage, Boolean _isDocusign, Boolean _isSketch)
    {
        currentContext = context;
        currentFormItem = formItem;
        // getImageName reads currentFormItem, so this must come after the assignment above.
        imageName = getImageName();
        editableImage = _editableImage;
        isDocusign = _isDocusign;
        isSketch = _isSketch;
        View view = LayoutInflater.from(context).inflate(R.layout.image_row,null,false);

        if (view != null)
        {
            imageLayout = (LinearLayout)view.findViewById(R.id.imageLayout);
            expandCollapseImage = (ImageView)view.findViewById(R.id.expandCollapseImage);
            expandCollapseImage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Within this class imageLayout is only ever set to VISIBLE or GONE, so every
                    // tap flips it and swaps the arrow icon.
                    switch(imageLayout.getVisibility())
                    {
                        case View.VISIBLE:
                            expandCollapseImage.setImageResource(R.drawable.expand);
                            imageLayout.setVisibility(View.GONE);
                            break;
                        case View.GONE:
                            expandCollapseImage.setImageResource(R.drawable.collapse);
                            imageLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });
            rowImageView = (MyImageView)view.findViewById(R.id.imageView);
            rowImageView.setOnClickListener(imageOnClickListener());
            imageErrorImage = (ImageView)view.findViewById(R.id.imageErrorImage);
            addImageButton = (Button)view.findViewById(R.id.addImageButton);
            addImageButton.setOnClickListener(addImageOnClickListener());
            // Tints the button background with MULTIPLY, using the user's theme colour when
            // theming is on and the app's orange otherwise.
            if(MyApplication.getCurrentUser().getUserTheme().getisTheme()){
                Drawable buttonBackground = addImageButton.getBackground();
                buttonBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),PorterDuff.Mode.MULTIPLY);
            }
            else
            {
                Drawable buttonBackground = addImageButton.getBackground();
                buttonBackground.setColorFilter(getResources().getColor(R.color.trackerOrange), PorterDuff.Mode.MULTIPLY);
            }

            // These modes keep a single image, so extra images cannot be added.
            if (editableImage || isDocusign || isSketch) {
                addImageButton.setVisibility(View.GONE);
            }

            if(!currentFormItem.default_value.equals("")) {
                // The cache path is the media directory plus /preLoaded, the default value and
                // .photo. It is the same path saveAndSetBitmap writes after a preload download.
                File file = new File(MyApplication.getMediaStorageDirectory()+"/preLoaded" + currentFormItem.default_value + ".photo");
                if (file.exists()) {
                    BitmapFactory.Options opts=new BitmapFactory.Options();
                    opts.inMutable = true;
                    Bitmap bitMap = BitmapFactory.decodeFile(file.getAbsolutePath(),opts);
                    // Each form gets its own copy in a new file, so later edits change that file
                    // and not the shared cache.
                    File storageLocation = new File(MyApplication
                            .getNewFilePath(currentFormItem.getFormId(),
                                    ".photo"));
                    if (bitMap != null) {
                        FileOutputStream o = null;
                        try {
                            o = new FileOutputStream(storageLocation);
                            // The copy is written as JPEG at quality 100. A failed write is only
                            // logged, and the view and value still point at the new path.
                            bitMap.compress(Bitmap.CompressFormat.JPEG, 100, o);
                            o.flush();
                            o.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        rowImageView.setImageBitmap(bitMap);
                        rowImageView.setFileLocation(storageLocation.getAbsolutePath());
                        value = storageLocation.getAbsolutePath();
                    }
                }else if (!currentFormItem.default_value.equals("") && editableImage){
                    if (MyApplication.networkConnectionFound(currentContext)) {
                        // Tells saveAndSetBitmap to also write the cache file when the download
                        // arrives.
                        preLoaded = true;
                        getPreMediaForForm(currentFormItem.default_value);
                    } else {
                        // Blocks the picker, so there is no editing without the base image.
                        noPreImage = true;
                        rowImageView.setImageResource(R.drawable.download);
                        Toast.makeText(currentContext, R.string.image_download_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The inflated layout becomes this row's only content view.
            addView(view);
        }
    }

    /**
     * Builds the option list from the tapped view's state and the row mode, then acts on the
     * chosen label text. The strings in the option arrays and in the handler must therefore match
     * exactly. For example, a plain row with nothing loaded offers New Image, Take Photo, Choose
     * From Gallery and Cancel.
     */
    private void showImagePicker(View v)
    {
        // Opening the picker marks the form as changed, even if the user then cancels.
        FormsActivity.setHasChanges(true);
        currentImageView = (MyImageView) v;
        CharSequence[] options;
        // An image still on the server can only be downloaded, since editing and viewing need a
        // local file.
        if (currentImageView.isOnlineImage()) {
            if(isDocusign){
                options = new CharSequence[]{"Download Signature","Cancel"};
            }else {
                options = new CharSequence[]{"Download Photo","Cancel"};
            }
        } else if (editableImage){
            if (currentImageView.isUserMediaLoaded()){
                // An editable row seeded from a default value only allows editing or viewing, so
                // the base image cannot be replaced or removed.
                if(!currentFormItem.default_value.equals("")) {
                    options = new CharSequence[]{"Edit Photo", "View Photo","Cancel"};
                }else {
                    options = new CharSequence[]{"New Image", "Edit Photo", "View Photo", "Remove Photo", "Take Photo", "Choose From Gallery", "Cancel"};
                }
            } else {
                options = new CharSequence[]{"New Image","Take Photo", "Choose From Gallery", "Cancel"};
            }
        } else if(isDocusign){
            if (currentImageView.isUserMediaLoaded()){
                options = new CharSequence[]{"View Signature", "Take Signature", "Cancel"};
            } else {
                options = new CharSequence[]{"Take Signature", "Cancel"};
            }
        } else if(isSketch){
            if (currentImageView.isUserMediaLoaded()){
                options = new CharSequence[]{"View Sketch", "Take Sketch", "Cancel"};
            } else {
                options = new CharSequence[]{"Take Sketch", "Cancel"};
            }
        }else{
            if (currentImageView.isUserMediaLoaded()){
                options = new CharSequence[]{"New Image","Edit Photo", "View Photo", "Remove Photo", "Take Photo", "Choose From Gallery", "Cancel"};
            } else {
                options = new CharSequence[]{"New Image","Take Photo", "Choose From Gallery", "Cancel"};
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext,R.style.DarkPopUpTheme);
        builder.setTitle("Photo Options");
        builder.setCancelable(false);

        final CharSequence[] sequences = options;
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Every choice, Cancel included, first records the view, the row's media folder
                // and the default photo name in MyApplication. The branches below override only
                // what differs.
                MyApplication.setCurrentViewType(FormsActivity.IMAGE_VIEW);
                MyApplication.setCurrentView(currentImageView);
                File storageLocation = new File(MyApplication
                        .getMediaStorageDirectory()
                        + currentFormItem.fileLocation);
                // Creates the folder on demand so that a captured photo has a directory to go
                // into.
                if (!storageLocation.exists())
                    storageLocation.mkdirs();
                MyApplication.setCurrentMediaFile(storageLocation);
                MyApplication.setCurrentMediaName(imageName+".photo");
                // New captures go to a fresh per-form file path. The editor is told whether the
                // row is a signature or sketch row.
                if (sequences[item].equals("New Image") || sequences[item].equals("Take Signature") || sequences[item].equals("Take Sketch")) {
                    MyApplication.setCurrentMediaFile(new File(MyApplication.getNewFilePath(currentFormItem.getFormId(), ".photo")));
                    FormsActivity fa = (FormsActivity) currentContext;
                    fa.fullscreenEdit(null, null, (isDocusign || isSketch));
                }
                else if ((sequences[item].equals("Edit Photo")) || (sequences[item].equals("View Signature")) || (sequences[item].equals("View Sketch"))) {
                    File file;
                    // Editable rows always edit the main image's file, whichever view was tapped;
                    // other rows edit the tapped view's file.
                    if (editableImage){
                        file = new File(rowImageView.getFileLocation());
                        MyApplication.setCurrentMediaFile(file);
                    } else {
                        file = new File(currentImageView.getFileLocation());
                        MyApplication.setCurrentMediaFile(file);
                    }
                    FormsActivity fa = (FormsActivity) currentContext;
                    fa.fullscreenEdit(file, currentImageView.tagListData, isDocusign);
                } else if (sequences[item].equals("View Photo")) {
                    // Shows the full-size file in a fullscreen translucent dialog. decodeFile
                    // returns null for a missing or undecodable file, which leaves the dialog
                    // image blank.
                    final Dialog imgDialog = new Dialog(currentContext,android.R.style.Theme_Translucent_NoTitleBar);
                    imgDialog.setContentView(R.layout.photo_dialog);
                    imgDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    File imgFile = new File(currentImageView.getFileLocation());
                    BitmapFactory.Options bmpOp = new BitmapFactory.Options();
                    Bitmap bitMap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmpOp);
                    ImageView image = (ImageView) imgDialog
                            .findViewById(R.id.imageView);
                    image.setImageBitmap(bitMap);
                    imgDialog.show();
                    image.requestFocus();
                    System.gc();
                } else if (sequences[item].equals("Remove Photo")) {
                    // Removing the main image keeps its view and clears value, so validateRow
                    // fails afterwards. An extra image has its view taken out of the list and the
                    // layout.
                    if(currentImageView == rowImageView) {
                        value = "";
                        currentImageView.setUserMediaLoaded(false);
                        currentImageView.setImageResource(R.drawable.tap_to_add);
                    } else {
                        currentImageView.setFileLocation("");
                        additionalImagesList.remove(currentImageView);
                        imageLayout.removeView(currentImageView);
                        addImageButton.setEnabled(true);
                    }
                } else if (sequences[item].equals("Take Photo")) {
                    Intent takePictureFromCameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    String photoName = imageName+".photo";
                    File file = new File(storageLocation, photoName);
                    // Picks the first free name. If tag-label.photo exists it tries
                    // tag-label1.photo, then tag-label2.photo, and so on.
                    int count = 0;
                    while (file.exists()) {
                        count++;
                        photoName=imageName+ String.valueOf(count) +".photo";
                        file = new File(storageLocation, photoName);
                    }
                    // The media name only needs updating when a number was added, because the
                    // default was already set above.
                    if (count > 0)
                        MyApplication.setCurrentMediaName(photoName);
                    MyApplication.setCurrentMediaFile(file);
                    takePictureFromCameraIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    ActivityCompat.startActivityForResult((Activity) currentContext, Intent.createChooser(takePictureFromCameraIntent, "Take Photo Using:"),FormsActivity.CAPTURE_IMAGE, new Bundle());
                } else if (sequences[item].equals("Choose From Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intent.setType("image/*");
                    MyApplication.setCurrentMediaName(imageName);
                    ActivityCompat.startActivityForResult((Activity) currentContext, Intent.createChooser(intent, "Select Picture:"),FormsActivity.IMPORT_IMAGE, new Bundle());
                } else if ((sequences[item].equals("Download Photo")) || (sequences[item].equals("Download Signature"))) {
                    if (MyApplication.networkConnectionFound(getContext())) {
                        // The stored location is a marker string. imageFileName strips it to the
                        // server name, e.g. image/png;base64,<M|e|D|1|A>abc<M|e|D|1|A> becomes
                        // abc.
                        getMediaForForm(imageFileName(currentImageView.getFileLocation()));
                    } else {
                        Toast.makeText(getContext(),"No Internet Connection available for downloading Images", Toast.LENGTH_SHORT).show();
                    }
                } else if (sequences[item].equals("Cancel")) {
                    dialog.dismiss();
                }

            }
        });
        builder.show();
    }

    /**
     * Joins the item tag and label with a dash and deletes each reserved character. For example,
     * tag 12 and label Site/Photo? become 12-SitePhoto. Other characters, such as spaces, are
     * kept.
     */
    private String getImageName(){
        String[] reservedChars = {"|", "\\", "?", "*", "<","\"",":",">","+","[","]","/","\'"};
        String imageName = currentFormItem.itemTag +"-"+currentFormItem.label;
        for(String c: reservedChars){
            if(imageName.contains(c)) {
                imageName = imageName.replace(c, "");
            }
        }
        return imageName;
    }

    /**
     * The main image and every extra image share this listener. It passes the tapped view on, so
     * one picker serves all of them.
     */
    private OnClickListener imageOnClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noPreImage){
                    Toast.makeText(currentContext, "Could not download pre-loaded image, editing unavailable", Toast.LENGTH_SHORT).show();
                } else {
                    showImagePicker(v);
                }
            }
        };
    }

    /**
     * Each tap adds one empty extra image slot.
     */
    private OnClickListener addImageOnClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewImage(false);
            }
        };
    }

    /**
     * This decodes a downsampled bitmap of about 200x200 and returns null if the file is missing
     * or cannot be decoded. The caller shows it in the view it belongs to.
     */
    private Bitmap getBitmap(File file){
        Bitmap bitMap = null;
        if (file.exists()) {
            bitMap = MyApplication.decodeSampledBitmapFromFile(file,200,200);
        }
        return bitMap;
    }

    /**
     * This decodes Base64 image data and stores it as PNG in a new form file. It then shows a
     * thumbnail and, for the main image, sets value to the new path. Data that does not decode
     * changes nothing.
     */
    private void saveAndSetBitmap(String imageData){
        try {
            File storageLocation = new File(MyApplication
                    .getNewFilePath(currentFormItem.getFormId(),
                            ".photo"));
            byte[] encodeByte= Base64.decode(imageData,Base64.DEFAULT);

            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inTempStorage = new byte[16 * 1024];
            options.inPurgeable = true;
            options.inMutable = true;
            Bitmap bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length,options);
            if (bitmap != null) {
                if (preLoaded) {
                    File preLoadedLocation = new File(MyApplication.getMediaStorageDirectory()+"/preLoaded"+currentFormItem.default_value+".photo");
                    preLoaded = false;
                    FileOutputStream preOut = new FileOutputStream(preLoadedLocation);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, preOut);
                    preOut.flush();
                    preOut.close();
                }
                FileOutputStream out = new FileOutputStream(storageLocation);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                if (currentImageView != null) {
                    currentImageView.setBackgroundResource(0);
                    currentImageView.setImageBitmap(bitmap);
                    currentImageView.setFileLocation(storageLocation.getAbsolutePath());
                    currentImageView.setOnlineImage(false);
                }else if(editableImage && !currentFormItem.default_value.equals("") && !rowImageView.isUserMediaLoaded()){
                    rowImageView.setBackgroundResource(0);
                    rowImageView.setImageBitmap(bitmap);
                    rowImageView.setFileLocation(storageLocation.getAbsolutePath());
                    rowImageView.setOnlineImage(false);
                }
                if (currentImageView == null || currentImageView == rowImageView)
                    value = storageLocation.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates the list on first use and appends an image view with the configured size and the
     * shared click listener. onlineImage chooses the download placeholder for images still on the
     * server; otherwise the view gets the tap-to-add placeholder. The restore methods look up the
     * new view at list position i-1 for saved entry i.
     */
    private void addNewImage(boolean onlineImage){
        if (additionalImagesList == null){
            additionalImagesList = new ArrayList<MyImageView>();
        }
        // At most five extra images are allowed. The add button is disabled once the fifth is
        // added, and Remove Photo enables it again.
        if (additionalImagesList.size() < 5){
            int margin = getResources().getDimensionPixelSize(R.dimen.margin);
            int imageSize = getResources().getDimensionPixelSize(R.dimen.image);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, margin);
            MyImageView myImageView = new MyImageView(currentContext);
            myImageView.setLayoutParams(params);
            // The fixed size replaces the WRAP_CONTENT width and height given to the params above.
            myImageView.getLayoutParams().height = imageSize;
            myImageView.getLayoutParams().width = imageSize;
            myImageView.setMaxWidth(200);
            myImageView.setMaxHeight(200);
            myImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            myImageView.setAdjustViewBounds(true);
            myImageView.setOnClickListener(imageOnClickListener());
            if (onlineImage){
                myImageView.setImageResource(R.drawable.download);
                myImageView.setBackgroundResource(R.drawable.rounded_edges);
            } else {
                myImageView.setImageResource(R.drawable.tap_to_add);
            }
            additionalImagesList.add(myImageView);
            imageLayout.addView(myImageView);
        }
        if (additionalImagesList.size() == 5){
            addImageButton.setEnabled(false);
        }
    }

    /**
     * Builds a request map of params, method and id, with the file name wrapped in single quotes.
     * It then starts the user-service download task, which passes its data to saveAndSetBitmap.
     */
    private void getMediaForForm(String filename) {
        Map<String,Object> requestHashMap = new HashMap<String,Object>();
        NetworkClient networkClient = new NetworkClient();
        Map<String,Object>paramJsonObject = networkClient.getServiceParams();
        paramJsonObject.put("vstrFileName", "'" + filename + "'");
        requestHashMap.put("params",paramJsonObject);
        requestHashMap.put("method", "GetMediaForForm");
        requestHashMap.put("id", "kServiceGetMediaForForm");

        new ServiceGetMediaForForm(requestHashMap).execute();
    }

    /**
     * Removes the data prefix and every marker, leaving the bare name or hash. A plain file path
     * contains neither, so it comes back unchanged.
     */
    private String imageFileName(
            String fullString) {
        return fullString.replace("image/png;base64,", "")
                .replace("<M|e|D|1|A>", "");
    }

    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 bytes of input, or null if either exception
     * is caught.
     */
    public byte[] encryptSHA256(String input)
    {
        byte[] hash = null;
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-256");
            hash = mDigest.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Builds the submit value for the row and adds a FormMedia upload entry to the shared submit
     * list for every local file, on every call. Local paths are replaced by a content hash. Marker
     * values already name server media, so they are only unwrapped and not queued. Each array
     * entry is written as the data prefix, a marker, the hash and a closing marker.
     */
    public JSONObject getSubmitValuesFromRow()
    {
        JSONObject jsonObj = new JSONObject();
        // A marker in value means the main image is still on the server.
        boolean mediaTag = value.contains("<M|e|D|1|A>");
        String hashCode;
        if (mediaTag){
            hashCode = imageFileName(value);
        } else {
            hashCode = generateHash(value);
        }

        try {
            if (additionalImagesList == null){
                // With no extras and no image, an empty string is submitted instead of an array.
                if (value.equals("")){
                    jsonObj.put("value", value);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put("image/png;base64,<M|e|D|1|A>" + hashCode + "<M|e|D|1|A>");
                    jsonObj.put("value", jsonArray);
                    if (!mediaTag) {
                        FormMedia formMedia = new FormMedia(value,hashCode,PHOTO);
                        formMedia.setFormRowLabel(currentFormItem.label);
                        MyApplication.getMediaSubmitList().add(formMedia);
                    }
                }
            } else {
                JSONArray jsonArray = new JSONArray();
                // With extras, an empty main image is left out, so the first array entry can
                // belong to an extra image.
                if (!value.equals("")){
                    jsonArray.put("image/png;base64,<M|e|D|1|A>" + hashCode + "<M|e|D|1|A>");
                    if (!mediaTag) {
                        FormMedia formMedia = new FormMedia(value,hashCode,PHOTO);
                        formMedia.setFormRowLabel(currentFormItem.label);
                        MyApplication.getMediaSubmitList().add(formMedia);
                    }
                }
                for (MyImageView myImageView : additionalImagesList){
                    String fileLocation = myImageView.getFileLocation();
                    // A slot added with "+" but never filled has nothing to submit.
                    if (fileLocation.equals(""))
                        continue;
                    mediaTag = fileLocation.contains("<M|e|D|1|A>");
                    if (mediaTag){
                        hashCode = imageFileName(fileLocation);
                    } else {
                        hashCode = generateHash(fileLocation);
                    }
                    jsonArray.put("image/png;base64,<M|e|D|1|A>" + hashCode + "<M|e|D|1|A>");
                    if (!mediaTag) {
                        FormMedia formMedia = new FormMedia(myImageView.getFileLocation(),hashCode,PHOTO);
                        formMedia.setFormRowLabel(currentFormItem.label);
                        MyApplication.getMediaSubmitList().add(formMedia);
                    }
                }
                jsonObj.put("value", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }
    
    /**
     * Saves paths or markers rather than hashes, so that setValueForRow can restore them. With
     * extras, the main value always sits at index 0, even when empty, and setValueForRow reads
     * index 0 as the main image and index i as extra i-1.
     */
    public JSONObject getSaveValuesFromRow(){
        JSONObject jsonObj = new JSONObject();

        // Takes the main view's location when it holds user media, so that a location set on the
        // view is saved even if value was not updated.
        if (rowImageView.isUserMediaLoaded()){
            value = rowImageView.getFileLocation();
        }

        try {
            if (additionalImagesList == null){
                jsonObj.put("image", value);
            } else {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(value);
                // Extra views are saved in list order, which matches the order they are rebuilt
                // in.
                for (MyImageView myImageView : additionalImagesList){
                    jsonArray.put(myImageView.getFileLocation());
                }
                jsonObj.put("image", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Hashes the Base64 text of the file, not its raw bytes. Signum 1 makes the digest a positive
     * number, and %064x pads the hex to 64 digits so leading zero bytes are kept. A file that
     * cannot be read hashes the empty string.
     */
    private String generateHash(String fileName){
        String base64 = getImageBytes(fileName);
        return String.format("%064x", new java.math.BigInteger(1, encryptSHA256(base64)));
    }

    /**
     * Restores from saved form data and does nothing when formItemData is null. A list holds the
     * main value at index 0 and the extras after it; a plain string is the main value only.
     */
    public void setValueForRow(FormItemData formItemData, String type) {
        if (formItemData != null) {
            //--- get the image bytes out of the persisted data and set the bitmap from that.
            if (formItemData.image instanceof ArrayList) {
                ArrayList<String> imageNames = (ArrayList<String>)formItemData.image;

                value = imageNames.get(0);
                for (int i = 1;i<imageNames.size();i++){
                    String mediaName = imageNames.get(i);
                    // A marker entry becomes a download placeholder flagged as online and loaded.
                    if (mediaName.contains("<M|e|D|1|A>")){
                        addNewImage(true);
                        additionalImagesList.get(i-1).setOnlineImage(true);
                        additionalImagesList.get(i-1).setFileLocation(mediaName);
                        additionalImagesList.get(i-1).setUserMediaLoaded(true);
                    } else {
                        // A local file is decoded as a thumbnail of about 200 pixels. If the file
                        // is missing, the slot stays in place with the tap-to-add placeholder and
                        // no location.
                        addNewImage(false);
                        File imgFile = new File(imageNames.get(i));
                        Bitmap bitMap = getBitmap(imgFile);
                        if (bitMap != null){
                            additionalImagesList.get(i-1).setImageBitmap(bitMap);
                            additionalImagesList.get(i-1).setFileLocation(imageNames.get(i));
                            additionalImagesList.get(i-1).setUserMediaLoaded(true);
                        }
                    }
                }
            } else {
                value = (String)formItemData.image;
            }


            // A missing local main file leaves the placeholder showing, but value keeps the path
            // and still passes validateRow.
            if (!value.equals("")){
                if (value.contains("<M|e|D|1|A>")){
                    rowImageView.setImageResource(R.drawable.download);
                    rowImageView.setBackgroundResource(R.drawable.rounded_edges);
                    rowImageView.setOnlineImage(true);
                    rowImageView.setUserMediaLoaded(true);
                    rowImageView.setFileLocation(value);
                } else {
                    File imgFile = new File(value);
                    Bitmap bitMap = getBitmap(imgFile);
                    if (bitMap != null){
                        rowImageView.setImageBitmap(bitMap);
                        rowImageView.setFileLocation(value);
                    }
                }
            }
        }
    }

    /**
     * Restores from an online form, where each entry names server media. A single string is
     * wrapped in an array so both shapes take the same path. Index 0 is the main image, and each
     * later entry adds an online extra view.
     */
    public void setValueForRowOnlineForm(Object values,String type) {
        JSONArray valuesJsonArray;
        if (values instanceof String) {
            String valuesString = (String)values;
            valuesJsonArray = new JSONArray();
            valuesJsonArray.put(valuesString);
        } else {
            valuesJsonArray = (JSONArray)values;
        }

        if (valuesJsonArray != null) {
            try {
                // An empty first entry leaves the main image unset, but the extras are still
                // added.
                if (!valuesJsonArray.get(0).toString().equals("")) {
                    rowImageView.setImageResource(R.drawable.download);
                    rowImageView.setBackgroundResource(R.drawable.rounded_edges);
                    value = valuesJsonArray.get(0).toString();
                    rowImageView.setOnlineImage(true);
                    rowImageView.setUserMediaLoaded(true);
                    rowImageView.setFileLocation(value);
                }
                for (int i = 1;i<valuesJsonArray.length();i++) {
                    String fileLocation = valuesJsonArray.get(i).toString();
                    addNewImage(true);
                    additionalImagesList.get(i - 1).setOnlineImage(true);
                    additionalImagesList.get(i - 1).setFileLocation(fileLocation);
                    additionalImagesList.get(i - 1).setUserMediaLoaded(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the main image counts, so extras alone never make the row valid. On failure the image
     * area is expanded if it was collapsed and the error icon is shown, so the user sees what is
     * missing.
     */
    public boolean validateRow() {
        boolean valid;
        if (!value.equals("")){
            valid = true;
        } else {
            valid = false;
        }
        if(!valid){
            if(imageLayout.getVisibility() == View.GONE){
                expandCollapseImage.setImageResource(R.drawable.collapse);
                imageLayout.setVisibility(View.VISIBLE);
            }
            imageErrorImage.setVisibility(View.VISIBLE);
        } else {
            imageErrorImage.setVisibility(View.GONE);
        }
        return valid;
    }
    
    /**
     * Reads the whole file and returns it as one Base64 line without line breaks. Any exception
     * while reading, including a missing file, returns an empty string.
     */
    private static String getImageBytes(String imagePath)
    {
        byte[] buffer = null;
        File file = new File(imagePath);

        try{
            InputStream is = new FileInputStream(file);
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            // The buffer is sized to the file length, but the loop still copies until read returns
            // -1, since a single read may return fewer bytes. At least one byte, so an empty file ends.
            byte[] buff = new byte[Math.max((int)file.length(), 1)];
            int i;
            while((i = is.read(buff)) != -1)
            {
                bytestream.write(buff,0,i);
            }
            buffer = bytestream.toByteArray();
        }catch(IOException e)
        {
            e.printStackTrace();
            return "";
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
        if(buffer != null)
        {

            return Base64.encodeToString(buffer, Base64.NO_WRAP);
        }
        return "";
    }

    /**
     * Builds the same request as getMediaForForm, but its task queries the forms service and shows
     * its own dialog text.
     */
    public void getPreMediaForForm(String filename) {
        Map<String,Object> requestHashMap = new HashMap<String,Object>();

        NetworkClient networkClient = new NetworkClient();
        Map<String,Object>paramJsonObject = networkClient.getServiceParams();
        paramJsonObject.put("vstrFileName", "'" + filename + "'");
        requestHashMap.put("params",paramJsonObject);
        requestHashMap.put("method", "GetMediaForForm");
        requestHashMap.put("id", "kServiceGetMediaForForm");

        new ServiceGetPreMediaForForm(requestHashMap).execute();
    }

    /**
     * Downloads the preloaded default image started from initialiseRow. If no picker has been
     * opened, currentImageView is still null, and saveAndSetBitmap fills the main view instead.
     */
    private class ServiceGetPreMediaForForm extends AsyncTask<Void,Void,JSONObject> {
        Map<String, Object> reqHashMap = new HashMap<String,Object>();

        public ServiceGetPreMediaForForm(Map<String, Object> passedHashMap)
        {
            this.reqHashMap = passedHashMap;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only created when the row has a context.
            if (getContext() != null) {
                progress = new ProgressDialog(getContext(),R.style.DarkPopUpTheme);
                progress.setTitle(R.string.please_wait);
                progress.setMessage("Downloading file...");
                progress.setCancelable(false);
                progress.show();
            }

        }

        @Override
        protected JSONObject doInBackground(Void... arg0)
        {
            // Runs off the UI thread. The views are only touched in onPostExecute, which AsyncTask
            // runs on the UI thread.
            NetworkClient networkClient = new NetworkClient();
            return networkClient.callWebService(2,this.reqHashMap,NetworkClient.SERVICE_FORMS);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            super.onPostExecute(jsonObject);
            progress.dismiss();
            try {
                // A response without a result, with success not equal to true, or with empty data
                // is ignored without a message. optString returns an empty string for a missing
                // key. Any exception while reading the response shows a toast.
                if (jsonObject.toString().contains("result")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                    if (resultJsonObject.optString("success").equals("true")) {
                        String imageData = resultJsonObject.optString("data");
                        if (!imageData.equals("")) {
                            saveAndSetBitmap(imageData);
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getContext(), "An error occurred downloading a pre-loaded document", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads an online image picked with Download Photo or Download Signature, for the view
     * stored in currentImageView.
     */
    private class ServiceGetMediaForForm extends AsyncTask<Void,Void,JSONObject> {
        Map<String,Object> reqHashMap = new HashMap<String,Object>();

        public ServiceGetMediaForForm(Map<String,Object> passedHashMap) {
            reqHashMap = passedHashMap;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (currentContext != null) {
                progress = new ProgressDialog(currentContext, R.style.DarkPopUpTheme);
                progress.setTitle(R.string.please_wait);
                progress.setMessage(currentContext.getString(R.string.downloading_image));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            NetworkClient networkClient = new NetworkClient();
            // Unlike the preload task, this one calls the user service.
            return networkClient.callWebService(2,this.reqHashMap,NetworkClient.SERVICE_USER);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            progress.dismiss();
            try {
                // Handles the response the same way as the preload task, but shows the image
                // download error string if reading it throws.
                if (jsonObject.toString().contains("result")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                    if (resultJsonObject.optString("success").equals("true")) {
                        String imageData = resultJsonObject.optString("data");
                        if (!imageData.equals("")) {
                            saveAndSetBitmap(imageData);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(currentContext, R.string.image_download_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the form item's required flag only; whether an image is present is checked separately
     * in validateRow.
     */
    @Override
    public boolean isRequired() {
        return currentFormItem.required;
    }

}
