/*
 * A form row that shows a document item's name and description beside a tappable image; a tap
 * offers either to view a copy saved on the device or to download one. Downloads call a JSON web
 * service in an AsyncTask, decode the Base64 payload and write it to external storage at
 * userId/formRecordID/dbFormId/itemName. Viewing rebuilds that same path and starts an ACTION_VIEW
 * intent, taking the MIME type from MimeTypeMap or from a fixed extension table. initialiseRow
 * must run first, since it sets the form item, ids and views that every other method reads. A
 * second task streams a file over HTTP to the same place, showing progress and holding a wake
 * lock.
 */
package com.fendefen.captureit.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DocumentRow extends CustomTableRow {

	/**
	 * Set in initialiseRow and used for dialogs, toasts and starting activities; it stays null
	 * until then.
	 */
	private Context currentContext;
	private FormItem currentFormItem;
	private LinearLayout imageLayout;
	private MyImageView rowImageView;

	/**
	 * Form id, used as the third directory level under the user folder.
	 */
	private int dbFormId;
	/**
	 * Dialog for the service download; it is created in onPreExecute only when a context exists.
	 */
	private ProgressDialog progress;
	/**
	 * Sanitised "tag-label" name that the upload branch stores in MyApplication as the current
	 * media name.
	 */
	private String docName = "";
	/**
	 * Form record id, used as the second directory level.
	 */
	private int formRecordID;
    /**
     * Last file written by either download path; DownloadTask writes it on the background thread
     * and reads it back on the UI thread to open it.
     */
    private File file;
    /**
     * Built once in initialiseRow, then shown and updated only by DownloadTask.
     */
    private ProgressDialog mProgressDialog;
	
	public DocumentRow(Context context, String value) {
		super(context, value);
	}
	
	public void initialiseRow(Context context, FormItem formItem, int formId, int formRecordId)
	{	
		currentContext = context;
		currentFormItem = formItem;
		dbFormId = formId;
		// getDocName reads currentFormItem, so it has to come after the assignment on the line
		// above.
		docName = getDocName();
		
		formRecordID = formRecordId;
		
		View view = null;
		
		// Inflated without a parent or attachment; the row attaches it itself with addView at the
		// end.
		view = LayoutInflater.from(context).inflate(R.layout.document_row, null, false);
		
		if (view != null)
		{	
			imageLayout = (LinearLayout)view.findViewById(R.id.imageLayout);
			rowImageView = (MyImageView)view.findViewById(R.id.imageView);
			
			// A click on the image is the only way into the document options menu.
			rowImageView.setOnClickListener(imageOnClickListener());
			
			TextView descriptionTextView = (TextView)view.findViewById(R.id.description);
			TextView nameTextView = (TextView)view.findViewById(R.id.name);
			
			descriptionTextView.setText(currentFormItem.optionValues.description);
			nameTextView.setText(currentFormItem.optionValues.name);
			
			// Starts indeterminate; DownloadTask switches it to a 0–100 bar once the content
			// length is known.
			mProgressDialog = new ProgressDialog(currentContext);
			mProgressDialog.setMessage("A message");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			addView(view);
		}
	}
	
	/**
	 * Joins itemTag and label with "-" and strips every listed reserved character; for example,
	 * tag "A1" and label "Site: Photo?" give "A1-Site Photo". The hyphen itself is kept.
	 */
	private String getDocName()
	{
		final String[] reservedChars = { "|", "\\", "?", "*", "<", "\"", ":", ">", "+", "[", "]", "/", "'"};
		
		String name = currentFormItem.itemTag+"-"+currentFormItem.label;
		
		for(String illegalChar : reservedChars)
		{
			if(name.contains(illegalChar))
			{
				name = name.replace(illegalChar,"");
			}
		}
		
		return name;
	}
	
	/**
	 * Offers "View Document" when a local copy can be found and "Download Document" otherwise,
	 * then handles the choice by matching the label text.
	 */
	private void showDocumentOptions(View view)
	{
        CharSequence options[];
        
        final MyImageView imgView = (MyImageView)view;
        
        if(currentFormItem.optionValues != null)
        {
        	// The path is external storage/userId/formRecordID/dbFormId/name; for example, user 7,
        	// record 12, form 3 and "spec.pdf" give <external>/7/12/3/spec.pdf, the file the
        	// service download writes.
        	File f = new File(Environment.getExternalStorageDirectory() + "/" + String.valueOf(MyApplication.getCurrentUser().getUserId())+ "/" + String.valueOf(formRecordID) + "/" + String.valueOf(dbFormId) + "/" + currentFormItem.optionValues.name);
        	if(f.exists())
        	{
        		options = new CharSequence[] {"View Document", "Cancel"};
        	}
        	else
        	{
        		options = new CharSequence[] {"Download Document", "Cancel"};
        	}
        }
        else
        {
        	// Without option values, the choice depends on the image view's state; both the online
        	// and the not-loaded cases offer a download.
        	if(rowImageView.isUserMediaLoaded())
        	{
        		options = new CharSequence[] {"View Document", "Cancel"};
            }
        	else if(rowImageView.isOnlineImage())
        	{
        		options = new CharSequence[] {"Download Document", "Cancel"};
        	}
        	else
        	{
        		options = new CharSequence[] {"Download Document", "Cancel"};
        	}
        }
		
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext, R.style.DarkPopUpTheme);
        
        builder.setTitle("Document Options");

        // The back button does not close the menu; choosing an entry, including Cancel, is the way
        // out.
        builder.setCancelable(false);
        
        
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Branches compare the displayed label strings, so these literals must match the
                // option arrays exactly.
                if (options[item].equals("View Document")) 
                {
    				// A file location recorded on the image view takes priority; an empty location
    				// falls back to the stored download path.
    				if(!rowImageView.getFileLocation().equals(""))
    				{
    				File file = new File(rowImageView.getFileLocation());
    		        Uri path = Uri.parse(file.getAbsolutePath());
    		        // The URL-based lookup comes first; a null result falls back to the fixed
    		        // extension table.
    		        String tempMimeType = getMimeType(path.toString());
    		        
    		        if(tempMimeType == null)
    				{
    					tempMimeType = getMimeTypeByExtension(currentFormItem.optionValues.name);
    				}
    		        
    		        getMimeTypeByExtension(currentFormItem.optionValues.name);
    		        
    		        Intent intent = new Intent();
    		        intent.setAction(Intent.ACTION_VIEW);
    		        Uri fileUri = Uri.fromFile(file);
    		        intent.setDataAndType(fileUri, tempMimeType);
    		        currentContext.startActivity(intent);
    				}
    				else
    				{
    					 try
    					 {
	 				        // Same path layout as the existence check above.
	 				        File myFile = new File(Environment.getExternalStorageDirectory() + "/" + String.valueOf(MyApplication.getCurrentUser().getUserId())+ "/" + String.valueOf(formRecordID) + "/" + String.valueOf(dbFormId) + "/" + currentFormItem.optionValues.name);
	 				        
	 						showFile(myFile);
    					 }
    					    catch (Exception e)
    					    {
    					        // Any exception here, such as no app to handle the type, is
    					        // reported and the user is sent to a market listing for a reader
    					        // app.
    					        Log.d("Internal Storage POC ", "No Supported Application found to open this file");
    					        Toast.makeText(getContext(), "No Supported Application found to open this file.", Toast.LENGTH_SHORT).show();
    					        Uri uri1 = Uri.parse("market://details?id=com.adobe.reader");
    					        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri1);
    					        getContext().startActivity(myAppLinkToMarket);
    					        e.printStackTrace();
    					    }
    				}

                }
                else if (options[item].equals("Download Document")) 
                {
                	// The download runs asynchronously; the menu shows "View Document" on the next
                	// tap once the file exists.
                	getDocumentForForm();
                } 
                else if (options[item].equals("Cancel")) 
                {
                    dialog.dismiss();
                }
                else if (options[item].equals("Upload Document")) 
                {
                		// Stores the media name, view type and this row's image view in
                		// MyApplication before the chooser starts, under request code
                		// IMPORT_DOCUMENT.
                		Intent intent = new Intent();
                		intent.setType("file/*");
                		intent.setAction(Intent.ACTION_GET_CONTENT);
                		MyApplication.setCurrentMediaName(docName);
                        MyApplication.setCurrentViewType(FormsActivity.DOCUMENT_VIEW);
                        MyApplication.setCurrentView(rowImageView);
                		ActivityCompat.startActivityForResult((Activity) currentContext, Intent.createChooser(intent, "Select Document:"), FormsActivity.IMPORT_DOCUMENT, new Bundle());
                }
            }
        });
        
        // The menu, even for viewing a copy already on disk, appears only when a network
        // connection is found; otherwise a toast is shown.
        if(MyApplication.networkConnectionFound(currentContext))
        {
        	builder.show();
        }
        else
        {
        	updateUser("No Internet connection detected, please connect to the Internet to download Document.", Toast.LENGTH_SHORT);
        }
	}
	
    /**
     * Does nothing when no context has been set yet.
     */
    private void updateUser(String msg, int duration)
    {
    	if(currentContext != null)
    	{
    		Toast.makeText(currentContext, msg, duration).show();
    	}
    }
	
    private void showFile(File file)
    {
        Uri path = Uri.parse(file.getAbsolutePath());
        String tempMimeType = getMimeType(path.toString());
        
        if(tempMimeType == null)
		{
			tempMimeType = getMimeTypeByExtension(currentFormItem.optionValues.name);
		}
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri fileUri = Uri.fromFile(file);
        intent.setDataAndType(fileUri, tempMimeType);
        currentContext.startActivity(intent);
    }
    
	private OnClickListener imageOnClickListener()
	{
		OnClickListener onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDocumentOptions(v);
			}
		};
		
		return onClickListener;
	}
	
	/**
	 * Builds {"method":"DocumentDownload", "id":..., "params": service params plus
	 * Details{Active:true, MediaType, LocationID}} and passes it to the service task; LocationID
	 * is the option values' id.
	 */
	private void getDocumentForForm()
	{        
        Map<String,Object> requestHashMap = new HashMap<String, Object>();
        Map<String,Object> paramsMap = new NetworkClient().getServiceParams();
        Map<String,Object> detailsMap = new HashMap<String, Object>();
        detailsMap.put("Active", true);
        detailsMap.put("MediaType", MyApplication.Document.Document);
        detailsMap.put("LocationID", currentFormItem.optionValues.id);
        
        paramsMap.put("Details", detailsMap);
        
        requestHashMap.put("params", paramsMap);
        requestHashMap.put("method","DocumentDownload");
        requestHashMap.put("id","kServiceGetMediaForForm");
        
        new ServiceGetDocumentForForm(requestHashMap).execute();    
	}
	
	/**
	 * onPreExecute shows a blocking dialog on the UI thread, doInBackground makes the call, and
	 * onPostExecute parses the reply and writes the file on the UI thread.
	 */
	private class ServiceGetDocumentForForm extends AsyncTask<Void, Void, JSONObject>	
	{
        Map<String,Object> reqHashMap = new HashMap<String, Object>();
        
        public ServiceGetDocumentForForm(Map<String,Object> passedHashMap)
        {
        	reqHashMap = passedHashMap;
        }
    	@Override
        protected void onPreExecute()
        {
    		super.onPreExecute();
    
    		if(currentContext != null)
    		{
        		progress = new ProgressDialog(currentContext, R.style.DarkPopUpTheme);
	            progress.setTitle(R.string.please_wait);
	            progress.setMessage("Downloading Document...");
	            progress.setCancelable(false);
	            progress.show();
    		}
        }
        
		@Override
		protected JSONObject doInBackground(Void... arg0) 
		{
			// Runs off the UI thread; its result goes to onPostExecute unchanged.
			return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
		}
  
        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            super.onPostExecute(jsonObject);
            // Dismissed before parsing, so the dialog closes whatever the outcome.
            progress.dismiss();
            
			try
	        {
				// A quick text check; getJSONObject below still throws, and the handler below
				// catches it, if "result" is not a top-level key.
				if(jsonObject.toString().contains("result"))
				{
					JSONObject mediaJsonObject = new JSONObject();
					JSONObject jsonResultObject = new JSONObject();
					
					jsonResultObject = jsonObject.getJSONObject("result");
					
					mediaJsonObject =  jsonResultObject.optJSONObject("media");
					
					String encodedDocument = "";
					// optString returns "" when the key is missing, and both a boolean true and
					// the string "true" read as "true".
					if(jsonResultObject.optString("success").equals("true"))
					{
						encodedDocument = mediaJsonObject.optString("data");
						
						// Empty data writes nothing and shows no message.
						if(!encodedDocument.equals(""))
						{
						    final String root = Environment.getExternalStorageDirectory().toString();
					        // This directory (user id, form record id, form id under external
					        // storage) must stay in step with the paths built in showDocumentOptions.
					        // Otherwise a downloaded file is never found, and "Download Document"
					        // stays on offer.
					        final File myDir = new File(root, String.valueOf(MyApplication.getCurrentUser().getUserId()+"/"+String.valueOf(formRecordID)+"/"+dbFormId));
					        // The mkdirs result is not checked; if the folder cannot be created,
					        // opening the stream throws and the toast below is shown.
					        myDir.mkdirs();
					        
					        
					        // A name that resolves outside myDir, such as "../x.pdf", throws here
					        // and ends in the error toast.
					        file = fileInDirectory(myDir, currentFormItem.optionValues.name);
							// Malformed Base64 throws IllegalArgumentException, which the handler
							// below also catches.
							byte[] decodedString = Base64.decode(encodedDocument, Base64.DEFAULT);
							
							FileOutputStream fos = new FileOutputStream(file);
							fos.write(decodedString);
							fos.close();
							}
					}
				}
			}
	        catch(Exception ex)
	        {        	        	
	        	ex.printStackTrace();
	        	// One message covers every failure: JSON, Base64, path or I/O.
	        	Toast.makeText(getContext(), "An error occurred downloading pre-loaded document", Toast.LENGTH_SHORT).show();
	        }
        }
	}

	
	/**
	 * Compares canonical paths, which resolves ".." and symlinks, and requires the separator-ended
	 * directory as a prefix. For dir /sd/7/12/3, "../4/x.pdf" gives /sd/7/12/4/x.pdf and is
	 * rejected. The separator also blocks /sd/7/12/30/x, and a name resolving to the directory
	 * itself, such as ".", is rejected too.
	 */
	private static File fileInDirectory(File dir, String name) throws IOException
	{
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix))
		{
			throw new IOException("Invalid document name: " + name);
		}
		return target;
	}

	/**
	 * Returns null when the map knows no type for the URL's extension; callers take null as the
	 * cue to use the fixed table.
	 */
	public static String getMimeType(String url) {
		    String type = null;
		    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		    if (extension != null) {
		    MimeTypeMap mime = MimeTypeMap.getSingleton();
		    type = mime.getMimeTypeFromExtension(extension);
		    }
		    return type;
		    
		}
	
	/**
	 * Returns the MD5 digest as lowercase hex; BigInteger drops leading zero digits, so the result
	 * can be shorter than 32 characters. Empty input, or no MD5 provider, gives "".
	 */
	private static String encryptMD5(String s)
	{
		String s1 = "";

		if (s.length() > 0)
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(s.getBytes(), 0, s.length());
				s1 = new BigInteger(1, digest.digest()).toString(16);
			}
			catch (NoSuchAlgorithmException ex)
			{
				ex.printStackTrace();
			}
		}

		return s1;
	}

	
	/**
	 * Takes the text after the last dot, so "report.v2.pdf" yields "pdf". A name without a dot
	 * is taken whole and, like extensions not listed below, returns null.
	 */
	private String getMimeTypeByExtension(String filename)
	{
		String type = null;
	    String fileNameParts[]=filename.split("\\.");
	    // Matching is case-sensitive, so "REPORT.PDF" yields "PDF" and then a null type.
	    String extension=fileNameParts[fileNameParts.length - 1];
	    
	    // The extension is recorded on the image view even when no type matches below.
	    rowImageView.setFileExtension(extension);
	    
	    // File extension
	    if(extension.equals("txt"))
	      type="text/plain";
	    else if(extension.equals("css"))
	      type="text/css";
	    else if(extension.equals("csv"))
	      type="text/csv";
	    else if(extension.equals("html"))
	      type="text/html";
	    else if(extension.equals("xml"))
	      type="text/xml";
	    else if(extension.equals("pdf"))
	      type="application/pdf";
	    else if(extension.equals("zip"))
	      type="application/zip";
	    else if(extension.equals("gzip"))
	      type="application/gzip";
	    else if(extension.equals("jar"))
	      type="application/java-archive";
	    else if(extension.equals("rar"))
	      type="application/x-rar-compressed";
	    else if(extension.equals("php"))
	      type="text/php";
	    else if(extension.equals("docx"))
	      type="application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	    else if(extension.equals("bmp"))
	      type="image/bmp";
	    else if(extension.equals("doc"))
	      type="application/msword";
	    else if(extension.equals("dotx"))
	      type="application/vnd.openxmlformats-officedocument.wordprocessingml.template";
	    else if(extension.equals("exe"))
	      type="application/octet-stream";
	    else if(extension.equals("ppt"))
	      type="application/vnd.ms-powerpoint";
	    else if(extension.equals("qt"))
	      type="video/quicktime";
	    else if(extension.equals("swf"))
	      type="application/x-shockwave-flash";
	    else if(extension.equals("tiff"))
	      type="image/tiff";

	    // Null when no entry matched; the intent is then sent with a null type.
	    return type;
	}
	
	/**
	 * Reads the form item's flag, so it is only valid after initialiseRow.
	 */
	@Override
	public boolean isRequired()
	{
		return currentFormItem.required;
	}
	
    /**
     * Streams the URL given as the first execute argument into the same per-user, per-record,
     * per-form directory, shows percentage progress, and opens the file on success.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private String url;

        public DownloadTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only sUrl[0] is read; any further arguments are ignored.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 status returns text, which onPostExecute shows as a download
                    // error.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                    final String root = Environment.getExternalStorageDirectory().toString();
                    // Same directory layout as the service download and the existence check in
                    // showDocumentOptions.
                    final File myDir = new File(root, String.valueOf(MyApplication.getCurrentUser().getUserId()+"/"+String.valueOf(formRecordID)+"/"+dbFormId));
                    myDir.mkdirs();
                    
                    
                    // Rejects names that escape myDir, as in the service download; the IOException
                    // becomes the returned error text.
                    file = fileInDirectory(myDir, currentFormItem.optionValues.name);
                
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                // Copies in 4096-byte chunks. The long arithmetic keeps total*100 from
                // overflowing: 1,000 of 4,000 bytes publishes 25. A length of -1 or 0 publishes
                // nothing, and the dialog stays indeterminate.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        // A cancelled task stops copying; AsyncTask then calls onCancelled instead
                        // of onPostExecute.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception is returned as its text and shown in the error toast.
                return e.toString();
            } finally {
                // Both streams are closed whatever the outcome, and close errors are ignored so
                // the connection still disconnects.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // keep the CPU awake while the download runs
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off; it is
            // tagged with the class name and released in onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            // With the max set to 100, the published percentage maps directly onto the bar.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
            mProgressDialog.setMessage("Downloading Document");
        }

        @Override
        protected void onPostExecute(String result) {
            // The lock is released before any UI work, on both the success and the error path.
            mWakeLock.release();
            mProgressDialog.dismiss();
            // Non-null means error text from doInBackground.
            if (result != null)
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            else
            {
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                 try
                 {
	 						// Opens the file through the shared field written in doInBackground; a
	 						// failure to find a viewer is caught and reported.
	 						showFile(file);
  					 }
  					    catch (Exception e)
  					    {
  					        Log.d("Internal Storage POC ", "No Supported Application found to open this file");
  					        Toast.makeText(context,  "No Supported Application found to open this file", Toast.LENGTH_SHORT).show();
  					        e.printStackTrace();
  					    }
            }
        }

    	
    }
}
