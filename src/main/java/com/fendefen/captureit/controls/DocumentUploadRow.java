package com.fendefen.captureit.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.FormMedia;
import com.fendefen.captureit.classes.OptionValues;
import com.fendefen.captureit.helpers.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document row that the user fills: a document picked on the device is copied into the record's
 * media folder, saved under "document" and submitted as type 4 media. It reuses DocumentRow's
 * layout (the MyImageView "imageView" inside "imageLayout"), so the image view sits three levels
 * below this row, where FormsActivity looks for it when the pick (request 202) returns.
 */
public class DocumentUploadRow extends DocumentRow {

	private static final String DOC_TAG = "doc/doc;base64,";

	private Context currentContext;
	private FormItem currentFormItem;
	private MyImageView rowImageView;
	private TextView nameTextView;
	private int dbFormId;
	private String docName = "";

	/**
	 * The option name the layout shows while no document is held.
	 */
	private String defaultName = "";

	/**
	 * A local file path, or a reference to a document already on the server wrapped in the media
	 * marker. Empty when no document is held.
	 */
	private String value = "";

	/**
	 * Extension of the held document without its dot, e.g. "pdf"; empty when unknown.
	 */
	private String extension = "";

	public DocumentUploadRow(Context context, String value) {
		super(context, value);
	}

	public void initialiseRow(Context context, FormItem formItem, int formId)
	{
		currentContext = context;
		currentFormItem = formItem;
		dbFormId = formId;
		docName = getDocName();

		// DocumentRow shows the option name and description, which an upload row may not have.
		if (formItem.optionValues == null)
		{
			formItem.optionValues = new OptionValues();
		}

		super.initialiseRow(context, formItem, formId, formItem.getFormRecordID());

		rowImageView = (MyImageView) findViewById(R.id.imageView);
		nameTextView = (TextView) findViewById(R.id.name);
		if (formItem.optionValues.name != null)
		{
			defaultName = formItem.optionValues.name;
		}

		if (rowImageView != null)
		{
			// Replaces DocumentRow's download/view choices with the upload choices.
			rowImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDocumentPicker();
				}
			});
		}

		setDocument("", "", "");
	}

	/**
	 * "itemTag-label" without the characters that are not allowed in file names.
	 */
	private String getDocName()
	{
		String name = currentFormItem.itemTag + "-" + currentFormItem.label;

		for (String illegalChar : MyApplication.reservedChars)
		{
			name = name.replace(illegalChar, "");
		}

		return name;
	}

	private void showDocumentPicker()
	{
		final CharSequence[] options;

		if (value.equals(""))
		{
			options = new CharSequence[] {"Upload Document", "Cancel"};
		}
		else if (value.contains(MyApplication.MEDIA_TAG))
		{
			// Already on the server: there is no local copy to open.
			options = new CharSequence[] {"Upload Document", "Remove Document", "Cancel"};
		}
		else
		{
			options = new CharSequence[] {"View Document", "Upload Document", "Remove Document", "Cancel"};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(currentContext, R.style.DarkPopUpTheme);
		builder.setTitle("Document Options");
		builder.setCancelable(false);

		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals("Upload Document"))
				{
					pickDocument();
				}
				else if (options[item].equals("View Document"))
				{
					viewDocument();
				}
				else if (options[item].equals("Remove Document"))
				{
					setDocument("", "", "");
					FormsActivity.setHasChanges(true);
				}
				else
				{
					dialog.dismiss();
				}
			}
		});

		builder.show();
	}

	/**
	 * FormsActivity receives the result (IMPORT_DOCUMENT), hands the file to the image view set
	 * here and then calls checkDocument.
	 */
	private void pickDocument()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		MyApplication.setCurrentMediaName(docName);
		MyApplication.setCurrentViewType(FormsActivity.DOCUMENT_VIEW);
		MyApplication.setCurrentView(rowImageView);

		ActivityCompat.startActivityForResult((Activity) currentContext, Intent.createChooser(intent, "Select Document:"), FormsActivity.IMPORT_DOCUMENT, new Bundle());
	}

	private void viewDocument()
	{
		File file = new File(value);

		if (!file.exists())
		{
			updateUser("The document could not be found on this device.");
			return;
		}

		String mimeType = getMimeType(file.getAbsolutePath());
		if (mimeType == null)
		{
			// getMimeType finds no extension in a path with a space, e.g. "3009-Scaffold permit.pdf".
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(value));
		}
		if (mimeType == null)
		{
			mimeType = "*/*";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);

		try
		{
			currentContext.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			updateUser("No Supported Application found to open this file.");
		}
	}

	/**
	 * Called once the picked document has been given to the row's image view. The document is
	 * copied into the record's media folder, so the row keeps it even if the original moves. A
	 * document that cannot be read leaves the row as it was.
	 */
	public void checkDocument()
	{
		File source = new File(rowImageView.getFileLocation());

		if (!source.isFile())
		{
			updateUser("The selected document could not be read.");
			// Puts back what the row held before the pick.
			setDocument(value, extension, displayNameOf(value));
			return;
		}

		String fileExtension = rowImageView.getFileExtension();
		if (fileExtension == null)
		{
			fileExtension = "";
		}
		else if (fileExtension.startsWith("."))
		{
			fileExtension = fileExtension.substring(1);
		}

		MyApplication.setCurrentMediaName(docName);
		File copy = new File(MyApplication.getNewFilePath(dbFormId, fileExtension.equals("") ? "" : "." + fileExtension));

		try
		{
			copyFile(source, copy);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			updateUser("The selected document could not be saved.");
			setDocument(value, extension, displayNameOf(value));
			return;
		}

		setDocument(copy.getAbsolutePath(), fileExtension, source.getName());
		FormsActivity.setHasChanges(true);
	}

	/**
	 * Shows the given document, or the empty state for "". An empty display name shows the
	 * option name.
	 */
	private void setDocument(String document, String ext, String displayName)
	{
		value = document;
		extension = ext;

		if (rowImageView != null)
		{
			rowImageView.setFileLocation(document);
			rowImageView.setFileExtension(ext);
			rowImageView.setOnlineImage(document.contains(MyApplication.MEDIA_TAG));
			rowImageView.setUserMediaLoaded(!document.equals(""));

			if (document.equals(""))
			{
				rowImageView.setImageResource(R.drawable.tap_to_add);
			}
			else if (document.contains(MyApplication.MEDIA_TAG))
			{
				rowImageView.setImageResource(R.drawable.download);
			}
			else
			{
				rowImageView.setImageResource(R.drawable.doc);
			}
		}

		if (nameTextView != null)
		{
			nameTextView.setText(displayName.equals("") ? defaultName : displayName);
		}
	}

	private static void copyFile(File source, File target) throws IOException
	{
		InputStream input = new FileInputStream(source);
		OutputStream output = new FileOutputStream(target);

		try
		{
			byte[] buffer = new byte[8192];
			int len;
			while ((len = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, len);
			}
		}
		finally
		{
			input.close();
			output.close();
		}
	}

	/**
	 * The file name of a local document; "" for no document or a server reference.
	 */
	private static String displayNameOf(String document)
	{
		if (document.equals("") || document.contains(MyApplication.MEDIA_TAG))
		{
			return "";
		}
		return new File(document).getName();
	}

	/**
	 * The extension after the last dot of a path, without the dot; "" when there is none.
	 */
	private static String extensionOf(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf(".");

		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	private void updateUser(String msg)
	{
		if (currentContext != null)
		{
			Toast.makeText(currentContext, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * {"value": ""} without a document. Otherwise {"value": {"media": "doc/doc;base64," + id,
	 * "ext": extension}}: a local document is named by the hash of its content and queued as type
	 * 4 media; a server reference is sent as it is.
	 */
	@Override
	public JSONObject getSubmitValuesFromRow()
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			if (value.equals(""))
			{
				jsonObj.put("value", "");
			}
			else
			{
				JSONObject mediaObj = new JSONObject();

				if (value.contains(MyApplication.MEDIA_TAG))
				{
					mediaObj.put("media", DOC_TAG + value);
				}
				else
				{
					String hashCode = generateHash(value);
					mediaObj.put("media", DOC_TAG + hashCode);

					FormMedia formMedia = new FormMedia(value, hashCode, 4);
					formMedia.setFileExtension(extension);
					formMedia.setFormRowLabel(currentFormItem.label);
					queueMedia(formMedia);
				}
				mediaObj.put("ext", extension);

				jsonObj.put("value", mediaObj);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObj;
	}

	@Override
	public JSONObject getSaveValuesFromRow()
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			jsonObj.put("document", value);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObj;
	}

	/**
	 * Restores a saved "document": a local file that no longer exists is dropped.
	 */
	@Override
	public void setValueForRow(FormItemData formItemData, String tag)
	{
		if (formItemData != null && formItemData.document != null)
		{
			String document = formItemData.document;

			if (document.contains(MyApplication.MEDIA_TAG))
			{
				setDocument(document, "", "");
			}
			else if (!document.equals("") && new File(document).isFile())
			{
				setDocument(document, extensionOf(document), displayNameOf(document));
			}
			else
			{
				setDocument("", "", "");
			}
		}
	}

	/**
	 * Online data holds what was submitted: {"media": "doc/doc;base64,<id>", "ext": ...} or the
	 * plain string. The id is kept wrapped in the media marker, so it is sent back unchanged.
	 */
	@Override
	public void setValueForRowOnlineForm(Object values, String tag)
	{
		String media = "";
		String ext = "";

		if (values instanceof JSONObject)
		{
			media = ((JSONObject) values).optString("media");
			ext = ((JSONObject) values).optString("ext");
		}
		else if (values instanceof String)
		{
			media = (String) values;
		}

		media = media.replace(DOC_TAG, "");

		if (media.equals(""))
		{
			setDocument("", "", "");
		}
		else
		{
			if (!media.contains(MyApplication.MEDIA_TAG))
			{
				media = MyApplication.MEDIA_TAG + media + MyApplication.MEDIA_TAG;
			}
			setDocument(media, ext.startsWith(".") ? ext.substring(1) : ext, "");
		}
	}

	@Override
	public boolean validateRow()
	{
		return !value.equals("");
	}

	/**
	 * Adds the file to the media sent after the form. FormsActivity starts a new list for each
	 * submission; before that there may be none yet.
	 */
	private static void queueMedia(FormMedia formMedia)
	{
		if (MyApplication.getMediaSubmitList() == null)
		{
			MyApplication.setMediaSubmitList(new ArrayList<FormMedia>());
		}
		MyApplication.getMediaSubmitList().add(formMedia);
	}

	/**
	 * SHA-256 of the Base64 text of the file, as 64 hex digits; the same media id the other media
	 * rows give a file.
	 */
	private static String generateHash(String fileName)
	{
		String base64 = getFileBytes(fileName);
		byte[] hash = null;

		try
		{
			hash = MessageDigest.getInstance("SHA-256").digest(base64.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return hash == null ? "" : String.format("%064x", new BigInteger(1, hash));
	}

	/**
	 * The whole file as Base64 without line breaks, or "" when it cannot be read.
	 */
	private static String getFileBytes(String filePath)
	{
		try
		{
			InputStream inputStream = new FileInputStream(new File(filePath));
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			try
			{
				byte[] buffer = new byte[8192];
				int len;
				while ((len = inputStream.read(buffer)) != -1)
				{
					byteBuffer.write(buffer, 0, len);
				}
			}
			finally
			{
				inputStream.close();
			}

			return Base64.encodeToString(byteBuffer.toByteArray(), Base64.NO_WRAP);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}
}
