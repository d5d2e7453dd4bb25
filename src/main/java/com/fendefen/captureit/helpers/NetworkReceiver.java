/*
 * Uploads a user's queued forms and their media files to the forms web service when a connectivity
 * broadcast arrives, as one chain of AsyncTasks in which each task's onPostExecute starts the next
 * step. Pending forms are first sent one at a time with SaveForm. Once every reply is in, each
 * accepted form's media are checked with CheckUploadedFiles, sent one by one with SaveFormFile and
 * checked again, and then the form is set to status 4 and deleted from the queue. Media not tied
 * to a pending form are then grouped by started form and sent the same way. Every step shares this
 * instance's queues and failedForms, so only one chain may run at a time, which alreadyUploading
 * enforces until removeAll clears it.
 */
package com.fendefen.captureit.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendefen.captureit.classes.FormMedia;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.PendingForm;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.fragments.PendingMediaListFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkReceiver extends BroadcastReceiver {

	/**
	 * Distinct started forms that still have media in the other-media phase. The head, index 0, is
	 * the form currently being sent.
	 */
	private ArrayList<StartedForm> startedForms;
	/**
	 * Media of the current started form still to be sent or confirmed. The head is the file in
	 * flight, and a confirmed file is removed from the head.
	 */
	private ArrayList<SubmissionMedia> mediaForForm;

	/**
	 * Number of SaveForm replies still to come. It also picks the next form to send, at index
	 * pendingForms.size() - formUploadCount.
	 */
	private int formUploadCount;
	/**
	 * The user's pending forms. The form phase reads them by index without removing any; the media
	 * phase removes each one as it finishes and always works on the head.
	 */
	private ArrayList<PendingForm> pendingForms;
	private int mediaUploadCount;
	/**
	 * Media of the pending form being handled in the form phase. It is refilled in
	 * submitAllOtherMedia with the user's leftover media, so the two phases must not overlap.
	 */
	private ArrayList<SubmissionMedia> formMedia;
	/**
	 * Pending forms the service did not accept. They get no media upload and no status 4, and
	 * they stay queued, with their media, for the next connection.
	 */
	private ArrayList<PendingForm> failedForms = new ArrayList<PendingForm>();
	/**
	 * Set on the first broadcast that is handled and cleared only in removeAll, so later
	 * broadcasts on this instance start nothing while a chain runs.
	 */
	private boolean alreadyUploading = false;

	/**
	 * Context of the last broadcast. It is static so the static updateUser and every
	 * DatabaseHelper in the chain can use it.
	 */
	private static Context context;
	/**
	 * Connection type seen when the broadcast arrived. Some branches test this stored value,
	 * others query the connection again.
	 */
	private static int networkState;

	@Override
	public void onReceive(Context _context, Intent intent) {
		context = _context;
		networkState = NetworkUtil.getConnectivityStatus(context);
		// With no current user, or a state other than Wi-Fi or mobile, nothing is started and
		// alreadyUploading stays true on this instance.
		if (!alreadyUploading) {
			alreadyUploading = true;
			if (MyApplication.getCurrentUser() != null) {
				if (networkState == NetworkUtil.TYPE_WIFI) {
					submitAllForms();
				} else if (networkState == NetworkUtil.TYPE_MOBILE) {
					submitAllForms();
				}
			}
		}

	}

	/**
	 * Starts the chain. It sends the first pending form, or, with no pending forms, goes straight
	 * to the other-media phase.
	 */
	public void submitAllForms() {
		pendingForms = new ArrayList<PendingForm>();
		formUploadCount = 0;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// If the database cannot be opened, pendingForms stays empty and the other-media phase
		// runs instead.
		if (dbHelper.open()) {
			pendingForms = dbHelper.getPendingFormsByUserID(MyApplication
					.getCurrentUser().getUserId());
			dbHelper.close();
		}
		if (pendingForms.size() > 0) {
			// Every pending form is counted here. ServiceSaveForm decrements the count once per
			// reply and sends the next form until it reaches 0.
			formUploadCount = pendingForms.size();
			StartedForm startedForm = new StartedForm();
			if (dbHelper.open()) {
				startedForm = dbHelper.getStartedFormByID(pendingForms.get(0)
						.getLocalFormID());
				dbHelper.close();
			}
			FormRecord formRecord = new FormRecord();
			if (dbHelper.open()) {
				formRecord = dbHelper.getFormRecordById(startedForm
						.getFormRecordId());
				formRecord.setFormAddress(dbHelper.getAddress(formRecord
						.getAddressId()));
				dbHelper.close();
			}
			// Only the first form is sent here. ServiceSaveForm.onPostExecute sends the rest one
			// after another.
			submitForm(pendingForms.get(0), formRecord, startedForm);
		} else {
			// Other media go over Wi-Fi, or over mobile only when the user allows 3G uploads.
			if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI) {
				submitAllOtherMedia();
			} else if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_MOBILE) {
				if (MyApplication.getCurrentUser().canUploadOver3G()) {
					submitAllOtherMedia();
				}
			}
		}
	}

	/**
	 * Shows a long toast. It does nothing until onReceive has stored a context.
	 */
	private static void updateUser(String message) {
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the SaveForm request for one pending form and runs it in the background, unless the
	 * form record's address has an empty UPRN.
	 */
	private void submitForm(PendingForm pendingForm, FormRecord formRecord,
			StartedForm startedForm) {
		// An empty UPRN flags the form record with an address error and shows a message. No
		// request is sent and no further step starts, so this run of the chain stops here.
		if (formRecord.getFormRecordAddress().getUprn().equals("")) {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			if (dbHelper.open()) {
				formRecord.setAddressError(true);
				dbHelper.updateFormRecord(formRecord);
				dbHelper.close();
			}
			updateUser("Address Look-up required for a Form Record before submission, please visit the Dashboard for more information");
		} else {

			Gson gson = new Gson();
			String address = gson
					.toJson(formRecord.getFormRecordAddress());
			Map<String, Object> requestHashMap = new HashMap<String, Object>();
			NetworkClient networkClient = new NetworkClient();
			// The service's base parameters come from NetworkClient, and the form's fields are
			// added to that same map.
			Map<String, Object> map = networkClient.getServiceParams();
			map.put("FormID", pendingForm.getFormID());
			// The server-side instance id stored on the started form. ServiceSaveForm may replace
			// it with the id the service returns.
			map.put("InstanceID", startedForm.getFilledFormID());
			map.put("ParentID", pendingForm.getParentID());
			map.put("UserID", MyApplication.getCurrentUser().getUserId());
			// The whole address goes as one JSON string made by Gson, not as separate fields.
			map.put("PropertyDetails", address);
			map.put("Encryption", EncryptionClass.encryptTransactionId());
			// The form JSON and the hashed password are wrapped in single quotes before they are
			// sent.
			map.put("JSonForm", "'" + pendingForm.getFormJson() + "'");
			map.put("vstrSoftwareType", "FendefenForms");
			map.put("vstrFendefenUsername", MyApplication.getCurrentUser()
					.getUsername());
			map.put("vstrFendefenPassword", "'"
					+ MyApplication.getCurrentUser().getHashedPassword() + "'");
			map.put("TransactionID", "2014213152218129");
			map.put("vstrVersionNumber",
					MyApplication.VersionNumber(context));
			requestHashMap.put("params", map);
			requestHashMap.put("method", "SaveForm");
			requestHashMap.put("id", "kServiceSaveForm");

			// Call the webservices to perform the execution.
			ServiceSaveForm serviceSaveForm = new ServiceSaveForm(
					requestHashMap, pendingForm, startedForm);
			// Returns at once. The reply is handled in ServiceSaveForm.onPostExecute, which
			// continues the chain.
			serviceSaveForm.execute();
		}
	}

	/**
	 * Stores the instance id returned by the service, both on the given object and in the
	 * started-form row.
	 */
	private synchronized void updateInstanceId(int resultInstanceId,
			StartedForm startedForm) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		if (dbHelper.open()) {
			startedForm.setFilledFormID(resultInstanceId);
			// The row is updated because submitAllFormMedia reloads the started form from the
			// database, so its media are sent under the new id.
			dbHelper.updateStartedForm(resultInstanceId, startedForm.getId());
			dbHelper.close();
		}
	}

	/**
	 * Starts the media step for one pending form: loads its queued media, then asks the service
	 * which of them are missing.
	 */
	private void submitAllFormMedia(PendingForm pendingForm) {
		formMedia = new ArrayList<SubmissionMedia>();

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// A refused form loads no media, so it always takes the empty branch below and keeps its
		// rows in the database.
		if (!failedForms.contains(pendingForm) && dbHelper.open()) {
			formMedia = dbHelper.getPendingMediaByPendingFormID(pendingForm
					.getId());
			dbHelper.close();
		}

		StartedForm startedForm = new StartedForm();
		if (dbHelper.open()) {
			startedForm = dbHelper.getStartedFormByID(pendingForm
					.getLocalFormID());
			dbHelper.close();
		}

		// With no media left for this form, the form gets status 4 and is dropped from
		// pendingForms (a refused form is only dropped). Then the next pending form, or the
		// other-media phase, runs.
		if (formMedia.size() > 0) {

			// The progress indicator is keyed by the first file's local instance id and form id,
			// and is stopped with the same pair when the form's media are done.
			if (PendingMediaListFragment.getInstance() != null) {
				PendingMediaListFragment.getInstance().startProgress(
						formMedia.get(0).getLocalInstanceID(),
						formMedia.get(0).getFormID());
			}

			// An empty UUID marks the first check, which asks about every file in formMedia.
			checkMediaDataWithForm("", startedForm.getFilledFormID(),
					pendingForm);

		} else {
			if (!failedForms.contains(pendingForm) && dbHelper.open()) {
				updateStartedFormStatus(startedForm, 4);
				dbHelper.deletePendingForm(pendingForm.getId());
				dbHelper.close();
			}
			pendingForms.remove(pendingForm);
			if (pendingForms.size() > 0) {
				submitAllFormMedia(pendingForms.get(0));
			} else {
				// Like the other network checks, Wi-Fi uses the stored state, while mobile is
				// queried again and needs the user's 3G permission.
				if (networkState == NetworkUtil.TYPE_WIFI) {
					submitAllOtherMedia();
				} else if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_MOBILE) {
					if (MyApplication.getCurrentUser().canUploadOver3G()) {
						submitAllOtherMedia();
					}
				}

			}
		}
	}

	/**
	 * Encodes one media file of a pending form as JSON and sends it with SaveFormFile under the
	 * given server instance id.
	 */
	private void submitFormMedia(SubmissionMedia submissionMedia,
			int filledFormID, PendingForm pendingForm) {
		try {
			Gson gson = new Gson();
			FormMedia media = new FormMedia(submissionMedia.getFilePath(),
					submissionMedia.getFileUUID(),
					submissionMedia.getFileType());
			// File type 1 is read by getImageBytes and any other type by getFileBytes. Both return
			// Base64 text, or an empty string on a read error.
			if (media.getFileType() == 1) {
				media.setData(getImageBytes(media.getFileLocation()));
			} else {
				media.setData(getFileBytes(media.getFileLocation()));
			}
			media.setFileName(media.getFileUUID());
			media.setFormRowLabel(submissionMedia.getRowLabel());
			String mediaJson = gson.toJson(media);
			Map<String, Object> requestHashMap = new HashMap<String, Object>();
			NetworkClient networkClient = new NetworkClient();
			Map<String, Object> map = networkClient.getServiceParams();
			map.put("vintFormID", submissionMedia.getFormID());
			// The server instance id from the started form, not the local form id.
			map.put("vintInstanceID", filledFormID);
			map.put("vintUserID", MyApplication.getCurrentUser().getUserId());
			map.put("vobjMedia", mediaJson);
			map.put("vstrEncrypt", EncryptionClass.encryptTransactionId());
			map.put("vstrSoftwareType", "FendefenForms");
			map.put("vstrFendefenPassword", "'"
					+ MyApplication.getCurrentUser().getHashedPassword() + "'");
			map.put("vstrFendefenUsername", MyApplication.getCurrentUser()
					.getUsername());
			map.put("vstrTransactionId", "2014213152218129");
			map.put("vstrVersionNumber",
					MyApplication.VersionNumber(context));
			requestHashMap.put("params", map);
			requestHashMap.put("method", "SaveFormFile");
			requestHashMap.put("id", "kServiceSaveFormFile");

			// Call the webservices to perform the execution.
			ServiceSaveFormFile serviceSaveFormFile = new ServiceSaveFormFile(
					requestHashMap, pendingForm, submissionMedia, filledFormID);
			serviceSaveFormFile.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background SaveFormFile call for a pending form's file. Its reply is ignored, and a check
	 * with the service decides whether the file arrived.
	 */
	private class ServiceSaveFormFile extends AsyncTask<Void, Void, JSONObject> {
		Map<String, Object> reqHashMap = new HashMap<String, Object>();
		PendingForm pendingForm = new PendingForm();
		SubmissionMedia submissionMedia = new SubmissionMedia();

		int filledFormID;

		public ServiceSaveFormFile(Map<String, Object> passedHashMap,
				PendingForm pendingForm, SubmissionMedia submissionMedia,
				int filledFormId) {
			this.reqHashMap = passedHashMap;
			this.pendingForm = pendingForm;
			this.submissionMedia = submissionMedia;
			this.filledFormID = filledFormId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			NetworkClient client = new NetworkClient();
			return client.callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// A non-empty UUID makes this a check of the single file just sent.
			checkMediaDataWithForm(submissionMedia.getFileUUID(),
					filledFormID, pendingForm);
		}
	}

	/**
	 * Background SaveForm call for one pending form. It then sends the next form, or, after the
	 * last reply, starts the media phase.
	 */
	private class ServiceSaveForm extends AsyncTask<Void, Void, JSONObject> {
		Map<String, Object> reqHashMap = new HashMap<String, Object>();
		PendingForm pendingForm = new PendingForm();
		StartedForm startedForm = new StartedForm();

		public ServiceSaveForm(Map<String, Object> passedHashMap,
				PendingForm pendingForm, StartedForm startedForm) {
			this.reqHashMap = passedHashMap;
			this.pendingForm = pendingForm;
			this.startedForm = startedForm;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			NetworkClient client = new NetworkClient();
			return client.callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// Decremented before the reply is read, so a failed or null reply still counts and the
			// chain moves on.
			formUploadCount--;
			// Any reply but a success (a refusal, none at all) leaves the form queued.
			failedForms.add(pendingForm);
			try {
				// A null reply throws inside this try and is caught, so the form stays in
				// failedForms.
				if (jsonObject.toString().contains("result")) {
					JSONObject resultJsonObject = jsonObject
							.getJSONObject("result");
					// Only the string "true" under result.success counts as accepted.
					if (resultJsonObject.optString("success")
							.equals("true")) {
						failedForms.remove(pendingForm);
						int resultInstanceId = resultJsonObject
								.optInt("instanceID");
						// The stored instance id is rewritten only when the service returns a
						// different one.
						if (startedForm.getFilledFormID() != resultInstanceId) {
							updateInstanceId(resultInstanceId, startedForm);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (formUploadCount == 0) {
				if (networkState == NetworkUtil.TYPE_WIFI) {
					// The media phase starts with the head of pendingForms, which is still the
					// first form because nothing was removed during the form phase.
					submitAllFormMedia(pendingForms.get(0));
				} else if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_MOBILE) {
					if (MyApplication.getCurrentUser().canUploadOver3G()) {
						submitAllFormMedia(pendingForms.get(0));
					}
				}
			} else {
				// Picks the next form by index. With 3 pending forms: after the first reply the
				// count is 2 and the index is 3 - 2 = 1; after the second it is 1 and the index is
				// 2; after the third it is 0 and the media phase starts.
				StartedForm startedForm = new StartedForm();
				DatabaseHelper dbHelper = new DatabaseHelper(context);
				if (dbHelper.open()) {
					startedForm = dbHelper.getStartedFormByID(pendingForms
							.get(pendingForms.size() - formUploadCount)
							.getLocalFormID());
					dbHelper.close();
				}
				FormRecord formRecord = new FormRecord();
				if (dbHelper.open()) {
					formRecord = dbHelper.getFormRecordById(startedForm
							.getFormRecordId());
					formRecord.setFormAddress(dbHelper.getAddress(formRecord
							.getAddressId()));
					dbHelper.close();
				}
				submitForm(pendingForms.get(pendingForms.size()
						- formUploadCount), formRecord, startedForm);
			}
		}
	}

	/**
	 * Builds a CheckUploadedFiles request for files of a pending form and runs it in the
	 * background. The reply reports which of the named files the service still lacks.
	 */
	private void checkMediaDataWithForm(String UUID, int filledFormID,
			PendingForm pendingForm) {
		Map<String, Object> requestHashMap = new HashMap<String, Object>();
		Map<String, Object> map = new NetworkClient().getServiceParams();
		ArrayList<String> fileUUIDs = new ArrayList<String>();
		// As in checkMediaData, over formMedia: an empty UUID asks about every file of the
		// pending form (the first check), any other value only about the file just uploaded.
		if (UUID.equals("")) {
			for (SubmissionMedia mediaData : formMedia) {
				fileUUIDs.add("'" + mediaData.getFileUUID() + "'");
			}
		} else {
			fileUUIDs.add("'" + UUID + "'");
		}
		// Each UUID is sent wrapped in single quotes.
		map.put("Filename", fileUUIDs);
		requestHashMap.put("params", map);
		requestHashMap.put("method", "CheckUploadedFiles");
		requestHashMap.put("id", "kServiceSaveFormFile");
		// The empty-UUID test both selects which files are named above and tells the task which
		// kind of reply it is handling.
		new CheckAllMediaWithFormAsyncTask(requestHashMap, UUID.equals(""),
				filledFormID, pendingForm).execute();
	}

	/**
	 * Handles CheckUploadedFiles replies during the pending-form media phase. It trims the upload
	 * list on the first check, and afterwards confirms or resends the head file.
	 */
	private class CheckAllMediaWithFormAsyncTask extends
			AsyncTask<Void, Void, JSONObject> {
		Map<String, Object> reqHashMap = new HashMap<String, Object>();
		boolean isFirstCheck;
		int filledFormID;
		PendingForm pendingForm;

		public CheckAllMediaWithFormAsyncTask(Map<String, Object> passedHashMap,
				boolean isFirstCheck, int filledFormID, PendingForm pendingForm) {
			this.reqHashMap = passedHashMap;
			this.isFirstCheck = isFirstCheck;
			this.filledFormID = filledFormID;
			this.pendingForm = pendingForm;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			NetworkClient client = new NetworkClient();
			return client.callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null reply, or one without a result or its missingFiles, ends the chain here, and
			// alreadyUploading stays set.
			if (result != null && result.optJSONObject("result") != null && result.optJSONObject("result").optJSONArray("missingFiles") != null) {
				JSONObject json = result.optJSONObject("result");
				JSONArray jsonArray = json.optJSONArray("missingFiles");

				// On the first check, formMedia becomes only the files the service reports
				// missing. Example: formMedia A, B, C with missingFiles ["B", ""] leaves just B;
				// the empty entry is skipped.
				if (isFirstCheck) {
					ArrayList<SubmissionMedia> missingMedia = new ArrayList<SubmissionMedia>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each entry is cast to String, so a non-string entry throws here.
						String missingUUID = (String) jsonArray.opt(i);
						if (!missingUUID.equals("")) {
							for (SubmissionMedia media : formMedia) {
								if (media.getFileUUID().equals(missingUUID)) {
									missingMedia.add(media);
								}
							}
						}
					}
					formMedia = missingMedia;

					if (formMedia.size() > 0) {
						submitFormMedia(formMedia.get(0), filledFormID,
								pendingForm);
					} else {
						// Nothing missing means the service already has every file, so the form is
						// finished at once without uploads.
						pendingForms.remove(pendingForm);
						DatabaseHelper dbHelper = new DatabaseHelper(
								context);
						if (dbHelper.open()) {
							StartedForm startedForm = dbHelper
									.getStartedFormByID(pendingForm
											.getLocalFormID());
							updateStartedFormStatus(startedForm, 4);
							dbHelper.deletePendingForm(pendingForm.getId());
							dbHelper.close();
						}
						if (pendingForms.size() > 0) {
							submitAllFormMedia(pendingForms.get(0));
						} else {
							// Unlike submitAllFormMedia, this path starts the other-media phase
							// without checking the connection type.
							submitAllOtherMedia();
						}
					}
				} else {
					DatabaseHelper dbHelper = new DatabaseHelper(context);
					// The head's ids are read before it may be removed, so stopProgress below can
					// still use them when the list is empty.
					int instanceID = formMedia.get(0)
							.getLocalInstanceID();
					int formId = formMedia.get(0).getFormID();
					// An empty missingFiles reply confirms the head file. Its pending-media row is
					// deleted and the list fragment is told before the file leaves the list.
					if (jsonArray.length() == 0) {
						if (dbHelper.open()) {
							dbHelper.deletePendingMediaById(formMedia.get(
									0).getId());
							dbHelper.close();

							if (PendingMediaListFragment.getInstance() != null) {
								PendingMediaListFragment.getInstance()
										.checkMediaUploads(
												formMedia.get(0).getId());
							}

							if (PendingMediaListFragment.getInstance() != null) {
								PendingMediaListFragment.getInstance()
										.updateProgress(
												formMedia.get(0)
														.getLocalInstanceID(),
												formMedia.get(0).getFormID(),
												formMedia.get(0).getId());
							}
						}
						formMedia.remove(0);
					}
					// If the file is still reported missing, formMedia is unchanged and the same
					// head file is sent again below. This repeats until it is confirmed or a reply
					// ends the chain.
					if (formMedia.size() == 0) {
						if (PendingMediaListFragment.getInstance() != null) {
							PendingMediaListFragment.getInstance()
									.stopProgress(instanceID, formId);
						}
						// The last file is confirmed, so the form is finished: status 4, its
						// pending row is deleted, and the next pending form or the other-media
						// phase follows.
						pendingForms.remove(pendingForm);
						if (dbHelper.open()) {
							StartedForm startedForm = dbHelper
									.getStartedFormByID(pendingForm
											.getLocalFormID());
							updateStartedFormStatus(startedForm, 4);
							dbHelper.deletePendingForm(pendingForm.getId());
							dbHelper.close();
						}
						if (pendingForms.size() > 0) {
							submitAllFormMedia(pendingForms.get(0));
						} else {
							submitAllOtherMedia();
						}
					} else {
						submitFormMedia(formMedia.get(0), filledFormID,
								pendingForm);
					}

				}
			}
		}
	}

	/**
	 * Second phase: sends the user's queued media that belong to no pending form, grouped by the
	 * started form they belong to.
	 */
	private void submitAllOtherMedia() {
		formMedia = new ArrayList<SubmissionMedia>();

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		if (dbHelper.open()) {
			formMedia = dbHelper.getPendingMediaByUserID(MyApplication
					.getCurrentUser().getUserId());
			dbHelper.close();
		}
		// Media queued with a pending form go with that form; any still here belong to a form
		// the service refused, and wait with it.
		for (Iterator<SubmissionMedia> it = formMedia.iterator(); it.hasNext();) {
			if (it.next().getPendingFormID() != 0) {
				it.remove();
			}
		}
		// Builds the distinct started forms for the remaining media. Example: media for (record 5,
		// form 2), (5, 2) and (7, 2) yield two started forms, for (5, 2) and (7, 2).
		if (formMedia.size() > 0) {
			startedForms = new ArrayList<StartedForm>();
			ArrayList<String> formIDs = new ArrayList<String>();
			for (SubmissionMedia mediaData : formMedia) {
				StartedForm startedForm = new StartedForm();

				if (dbHelper.open()) {
					startedForm = dbHelper.getStartedFormsByFormRecordIDAndFormID(
							mediaData.getLocalInstanceID(),
							mediaData.getFormID());
					dbHelper.close();
				}
				// Started forms are deduplicated by their local id, kept as strings in formIDs.
				if (!formIDs.contains(String.valueOf(startedForm.getId()))) {
					formIDs.add(String.valueOf(startedForm.getId()));
					startedForms.add(startedForm);
				}
			}
			if (startedForms.size() > 0) {
				submitStartedFormMedia(startedForms.get(0));
			}
		} else {
			// With nothing left to send, the chain ends here.
			removeAll();
		}
	}

	/**
	 * Picks from formMedia the files whose local instance id and form id match the started form,
	 * then runs the first check for them.
	 */
	private void submitStartedFormMedia(StartedForm startedForm) {
		mediaForForm = new ArrayList<SubmissionMedia>();

		for (SubmissionMedia mediaData : formMedia) {
			if (mediaData.getLocalInstanceID() == startedForm
					.getFormRecordId()
					&& mediaData.getFormID() == startedForm.getFormId()) {
				mediaForForm.add(mediaData);
			}
		}
		// The form record is only carried through to the upload and check tasks.
		FormRecord formRecord = new FormRecord();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		if (dbHelper.open()) {
			formRecord = dbHelper.getFormRecordById(startedForm
					.getFormRecordId());
			dbHelper.close();
		}

		// If no file matches, no task is started and the chain stops.
		if (mediaForForm.size() > 0) {

			if (PendingMediaListFragment.getInstance() != null) {
				PendingMediaListFragment.getInstance().startProgress(
						mediaForForm.get(0).getLocalInstanceID(),
						mediaForForm.get(0).getFormID());
			}
			checkMediaData("", formRecord, startedForm);
		}
	}

	/**
	 * Same request as submitFormMedia, except that the instance id comes from the started form and
	 * the reply goes to ServiceSaveFile.
	 */
	private void submitMedia(SubmissionMedia submissionMedia,
			FormRecord formRecord, StartedForm startedForm) {

		try {
			Gson gson = new Gson();
			FormMedia media = new FormMedia(submissionMedia.getFilePath(),
					submissionMedia.getFileUUID(),
					submissionMedia.getFileType());
			if (media.getFileType() == 1) {
				media.setData(getImageBytes(media.getFileLocation()));
			} else {
				media.setData(getFileBytes(media.getFileLocation()));
			}
			media.setFileName(media.getFileUUID());
			media.setFormRowLabel(submissionMedia.getRowLabel());
			String mediaJson = gson.toJson(media);
			Map<String, Object> requestHashMap = new HashMap<String, Object>();
			NetworkClient networkClient = new NetworkClient();
			Map<String, Object> map = networkClient.getServiceParams();
			map.put("vintFormID", submissionMedia.getFormID());
			map.put("vintInstanceID", startedForm.getFilledFormID());
			map.put("vintUserID", MyApplication.getCurrentUser().getUserId());
			map.put("vobjMedia", mediaJson);
			map.put("vstrEncrypt", EncryptionClass.encryptTransactionId());
			map.put("vstrSoftwareType", "FendefenForms");
			map.put("vstrFendefenPassword", "'"
					+ MyApplication.getCurrentUser().getHashedPassword() + "'");
			map.put("vstrFendefenUsername", MyApplication.getCurrentUser()
					.getUsername());
			map.put("vstrTransactionId", "2014213152218129");
			map.put("vstrVersionNumber",
					MyApplication.VersionNumber(context));
			requestHashMap.put("params", map);
			requestHashMap.put("method", "SaveFormFile");
			requestHashMap.put("id", "kServiceSaveFormFile");

			// Call the webservices to perform the execution.
			ServiceSaveFile serviceSaveFormFile = new ServiceSaveFile(
					requestHashMap, startedForm, formRecord, submissionMedia);
			serviceSaveFormFile.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background SaveFormFile call for a file in the other-media phase. As with pending forms, the
	 * reply is ignored and a check follows.
	 */
	private class ServiceSaveFile extends AsyncTask<Void, Void, JSONObject> {
		Map<String, Object> reqHashMap = new HashMap<String, Object>();
		StartedForm startedForm = new StartedForm();
		FormRecord formRecord = new FormRecord();
		SubmissionMedia submissionMedia = new SubmissionMedia();

		public ServiceSaveFile(Map<String, Object> passedHashMap,
				StartedForm startedForm, FormRecord formRecord,
				SubmissionMedia submissionMedia) {
			this.reqHashMap = passedHashMap;
			this.startedForm = startedForm;
			this.formRecord = formRecord;
			this.submissionMedia = submissionMedia;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			NetworkClient client = new NetworkClient();
			return client.callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// A non-empty UUID makes this a check of the single file just sent.
			checkMediaData(submissionMedia.getFileUUID(), formRecord,
					startedForm);
		}

	}

	/**
	 * Same request as checkMediaDataWithForm, but over mediaForForm and handled by
	 * CheckAllMediaAsyncTask.
	 */
	private void checkMediaData(String UUID, FormRecord formRecord,
			StartedForm startedForm) {
		try {
			Map<String, Object> requestHashMap = new HashMap<String, Object>();
			NetworkClient networkClient = new NetworkClient();
			Map<String, Object> map = networkClient.getServiceParams();
			ArrayList<String> fileUUIDs = new ArrayList<String>();
			if (UUID.equals("")) {
				for (SubmissionMedia mediaData : mediaForForm) {
					fileUUIDs.add("'" + mediaData.getFileUUID() + "'");
				}
			} else {
				fileUUIDs.add("'" + UUID + "'");
			}
			map.put("Filename", fileUUIDs);
			requestHashMap.put("params", map);
			requestHashMap.put("method", "CheckUploadedFiles");
			requestHashMap.put("id", "kServiceSaveFormFile");
			CheckAllMediaAsyncTask checkAllFilesAsyncTask = new CheckAllMediaAsyncTask(
					requestHashMap, UUID.equals(""), formRecord, startedForm);
			checkAllFilesAsyncTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles CheckUploadedFiles replies during the other-media phase, with the same first-check
	 * and confirm-or-resend steps as the pending-form task.
	 */
	private class CheckAllMediaAsyncTask extends
			AsyncTask<Void, Void, JSONObject> {
		Map<String, Object> reqHashMap = new HashMap<String, Object>();
		boolean isFirstCheck;
		FormRecord formRecord;
		StartedForm startedForm;

		public CheckAllMediaAsyncTask(Map<String, Object> passedHashMap,
				boolean isFirstCheck, FormRecord formRecord,
				StartedForm startedForm) {
			this.reqHashMap = passedHashMap;
			this.isFirstCheck = isFirstCheck;
			this.formRecord = formRecord;
			this.startedForm = startedForm;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			NetworkClient client = new NetworkClient();
			return client.callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null reply, or one without result.missingFiles, ends the chain here, and
			// alreadyUploading stays set.
			if (result != null && result.optJSONObject("result") != null && result.optJSONObject("result").optJSONArray("missingFiles") != null) {
				JSONObject json = result.optJSONObject("result");
				JSONArray jsonArray = json.optJSONArray("missingFiles");

				// The same trimming as in the pending-form task, applied to mediaForForm.
				if (isFirstCheck) {
					ArrayList<SubmissionMedia> missingMedia = new ArrayList<SubmissionMedia>();
					for (int i = 0; i < jsonArray.length(); i++) {
						String missingUUID = (String) jsonArray.opt(i);
						if (!missingUUID.equals("")) {
							for (SubmissionMedia media : mediaForForm) {
								if (media.getFileUUID().equals(missingUUID)) {
									missingMedia.add(media);
								}
							}
						}
					}
					mediaForForm = missingMedia;

					if (mediaForForm.size() > 0) {
						submitMedia(mediaForForm.get(0), formRecord,
								startedForm);
					} else {
						// The current started form is always at index 0. When nothing is missing
						// it leaves the queue without a status change.
						startedForms.remove(0);
						if (startedForms.size() > 0) {
							submitStartedFormMedia(startedForms.get(0));
						} else {
							removeAll();
						}
					}
				} else {
					int instanceID = mediaForForm.get(0)
							.getLocalInstanceID();
					int formId = mediaForForm.get(0).getFormID();
					// A confirmed file is only taken off the list here. Its pending-media row
					// stays until removeAll, which deletes it only if no form was refused.
					if (jsonArray.length() == 0) {

						if (PendingMediaListFragment.getInstance() != null) {
							PendingMediaListFragment.getInstance()
									.checkMediaUploads(
											mediaForForm.get(0).getId());
						}

						if (PendingMediaListFragment.getInstance() != null) {
							PendingMediaListFragment
									.getInstance()
									.updateProgress(
											mediaForForm.get(0)
													.getLocalInstanceID(),
											mediaForForm.get(0)
													.getFormID(),
											mediaForForm.get(0).getId());
						}
						mediaForForm.remove(0);
					}
					// The last file is confirmed: stop the progress indicator, set status 4 and
					// move on to the next started form, or to removeAll.
					if (mediaForForm.size() == 0) {

						if (PendingMediaListFragment.getInstance() != null) {
							PendingMediaListFragment.getInstance()
									.stopProgress(instanceID, formId);
						}

						updateStartedFormStatus(startedForm, 4);
						// Removed by reference; this is the same object as startedForms.get(0),
						// passed through the tasks.
						startedForms.remove(startedForm);

						if (startedForms.size() > 0) {
							submitStartedFormMedia(startedForms.get(0));
						} else {
							removeAll();
						}
					} else {
						// Either the next file or, if the head was still missing, the same file
						// again.
						submitMedia(mediaForForm.get(0), formRecord,
								startedForm);
					}
				}
			}
		}
	}

	/**
	 * Deletes every pending form and media row for the user, unless the service refused a form:
	 * then only what was sent has gone (each pending form as it finished). It is also the only
	 * place the upload guard is cleared.
	 */
	private void removeAll() {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		if (failedForms.isEmpty() && databaseHelper.open()) {
			databaseHelper.deletePendingFormsAndMedia(MyApplication
					.getCurrentUser().getUserId());
			databaseHelper.close();
		}
		alreadyUploading = false;
	}

	/**
	 * The status is set on the object even if the database cannot be opened, so the row may lag
	 * behind the object.
	 */
	private void updateStartedFormStatus(StartedForm startedForm, int status) {
		startedForm.setStatus(status);
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		if (databaseHelper.open()) {
			databaseHelper.updateStartedForm(startedForm);
			databaseHelper.close();
		}
	}

	/**
	 * Reads a whole file and returns it as Base64 text without line breaks. Any exception gives an
	 * empty string, and the upload then goes with no data.
	 */
	private static String getImageBytes(String fileLocation) {
		byte byteArrayToReturn[] = null;
		File file = new File(fileLocation);
		try {
			InputStream inputStream = new FileInputStream(file);
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			// The buffer is sized to the whole file, so a single read usually fills it. The loop
			// still handles short reads. At least one byte, so reading an empty file reaches the end.
			int bufferSize = Math.max((int) file.length(), 1);
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			// read returns -1 only at end of file, so this loop ends once the file is fully read.
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			byteArrayToReturn = byteBuffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		if (byteArrayToReturn != null) {
			// NO_WRAP keeps the Base64 text on one line for the JSON payload; for example, 3 bytes
			// become 4 characters.
			return Base64.encodeToString(byteArrayToReturn, Base64.NO_WRAP);
		} else {
			return "";
		}
	}

	/**
	 * Reads a file in 8 KB chunks and returns it as Base64 text without line breaks.
	 */
	private String getFileBytes(String fileLocation) {
		byte byteArrayToReturn[] = null;
		File file = new File(fileLocation);
		try {
			InputStream inputStream = new FileInputStream(file);
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			int bufferSize = 1024 * 8;
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			inputStream.close();
			byteArrayToReturn = byteBuffer.toByteArray();
			byteBuffer.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		if (byteArrayToReturn != null) {
			return Base64.encodeToString(byteArrayToReturn, Base64.NO_WRAP);
		} else {
			return "";
		}
	}
}
