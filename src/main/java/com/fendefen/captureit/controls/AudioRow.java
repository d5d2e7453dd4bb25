/*
 * Shows one audio field of a form as a table row that can record from the microphone, play back a
 * local file with a seek bar and timers, and fetch a server-held recording on demand.
 * initialiseRow has to run first, because it inflates the views and stores the form item that
 * every other path reads. The field `value` is the shared state: it holds a local file path, a
 * tagged server reference, or "". Recording, downloading and loading saved data all rewrite it,
 * and setUpMediaPlayer builds the player from it. The submit, save and validate overrides report
 * it to the form.
 */
package com.fendefen.captureit.controls;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "NewApi" })
public class AudioRow extends CustomTableRow {

	private View view;
	private Context currentContext;
	private LinearLayout audioLayout;
	private ImageView audioErrorImage;
	// Set in initialiseRow; the file name, storage folder, required flag and label all come from
	// it.
	private FormItem currentFormItem;
	// Recording
	private MediaRecorder audioRecorder;
	// Counts recording time down and ends the recording when it runs out; null when no recording
	// is running.
	private CountDownTimer countDownTimer;
	private boolean recording = false;
	private Button audioRecStopButton;
	private TextView audioRecordTimeTextView;
	// Play
	private TextView audioCurrentTimeTextView;
	private TextView audioDurationTextView;
	private Button audioPlayPauseButton;
	private SeekBar audioSeekBar;
	private MediaPlayer audioMP;
	// Length in ms taken from the prepared player; the progress updater stops reposting once the
	// position reaches it.
	private int duration;
	// Download from server
	private ImageView expandCollapseAudio;
	private MyImageView downloadImageView;
	private ProgressDialog progress;
	// Handler to update UI timer, progress bar etc,.
	private final Handler mHandler = new Handler();

	// A local audio file path, a server reference wrapped in the media tag, or "" when the row has
	// no audio.
	private String value = "";
	// The value from before a recording was set up, put back if the recorder fails to start.
	private String previousValue = "";
	private String audioName = "";
	private String downloadedUUID = "";

	// Media type code given to FormMedia when a local recording is queued for upload.
	private static final int AUDIO = 3;

	public AudioRow(Context context) {
		super(context);
	}

	public AudioRow(Context context, String visibility) {
		super(context, visibility);
	}

	// audioName is computed before the layout because getAudioName reads currentFormItem. If
	// inflation returns null, no views are set and nothing is added to the row.
	public void initialiseRow(Context context, FormItem formItem) {
		currentContext = context;
		currentFormItem = formItem;
		audioName = getAudioName();

		view = LayoutInflater.from(context).inflate(R.layout.audio_row, null,
				false);
		if (view != null) {
			setUpLayout();
			setUpAudioPlayback();
			setUpRecording();
			addView(view);
		}
	}

	// Joins the tag and label and strips characters that are not allowed in file names. For
	// example, tag "Q1" and label "Voice: note?" give "Q1-Voice note".
	private String getAudioName() {
		String[] reservedChars = { "|", "\\", "?", "*", "<", "\"", ":", ">",
				"+", "[", "]", "/", "'" };

		String audioName = currentFormItem.itemTag + "-" + currentFormItem.label;
		for (String c : reservedChars) {
			if (audioName.contains(c)) {
				audioName = audioName.replace(c, "");
			}
		}
		return audioName;
	}

	private void setUpLayout() {

		audioLayout = (LinearLayout) view.findViewById(R.id.audioLayout);

		downloadImageView = (MyImageView) view
				.findViewById(R.id.downloadImageView);
		// Starts offline; setValueForRow and setValueForRowOnlineForm switch it on when the audio
		// sits on the server.
		downloadImageView.setOnlineImage(false);
		downloadImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The file location holds the server id that audioFileName stripped from the
				// tagged value.
				getMediaForForm(downloadImageView.getFileLocation());
			}
		});
		expandCollapseAudio = (ImageView) view
				.findViewById(R.id.expandCollapseAudio);
		expandCollapseAudio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (audioLayout.getVisibility()) {
				case View.VISIBLE:
					expandCollapseAudio.setImageResource(R.drawable.expand);
					audioLayout.setVisibility(View.GONE);
					break;
				case View.GONE:
					expandCollapseAudio.setImageResource(R.drawable.collapse);
					audioLayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});

		audioErrorImage = (ImageView) view.findViewById(R.id.audioErrorImage);
	}

	/*----------------------------------Playback----------------------------------*/

	private void setUpAudioPlayback() {

		audioCurrentTimeTextView = (TextView) view
				.findViewById(R.id.audioCurrentTimeTextView);
		audioDurationTextView = (TextView) view
				.findViewById(R.id.audioDurationTextView);
		audioPlayPauseButton = (Button) view
				.findViewById(R.id.audioPlayPauseButton);
		audioPlayPauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback starts only when there is a player and either it was paused mid-way or
				// it is at the start with a file path set.
				boolean audioToPlay = false;
				if (audioMP != null) {
					// audio is playing
					if (audioMP.isPlaying()) {
						audioMP.pause();
						audioPlayPauseButton
								.setBackgroundResource(R.drawable.av_play);
						// audio is not playing
					} else {
						if (audioMP.getCurrentPosition() > 0) {
							audioToPlay = true;
						} else if (audioMP.getCurrentPosition() == 0
								&& !value.equals("")) {
							audioToPlay = true;
						}
						if (audioToPlay) {
							audioPlayPauseButton
									.setBackgroundResource(R.drawable.av_pause);
							audioMP.start();
						}
					}
				}
			}
		});
		audioSeekBar = (SeekBar) view.findViewById(R.id.audioSeekBar);
		audioSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, so the updater's own setProgress calls do
						// not loop back into seekTo.
						if (fromUser && audioMP != null) {
							setAudioPlaybackText(false, progress);
							audioMP.seekTo(audioSeekBar.getProgress());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Pausing and removing the updater while the thumb is held stops the
						// updater from moving the bar under the finger.
						if (audioMP != null) {
							mHandler.removeCallbacks(updateTimeTask);
							audioMP.pause();
							audioPlayPauseButton
									.setBackgroundResource(R.drawable.av_play);
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (audioMP != null) {
							// The callback is removed before being posted again, so two updater
							// loops never run side by side.
							mHandler.removeCallbacks(updateTimeTask);
							updateProgressBar();
							audioMP.start();
							audioPlayPauseButton
									.setBackgroundResource(R.drawable.av_pause);
						}
					}
				});
	}

	// Opens the file at value and prepares the player asynchronously; duration, seek bar range and
	// the updater are set only once onPrepared fires.
	private void setUpMediaPlayer() {
		try {
			FileInputStream fis = new FileInputStream(new File(value));

			audioMP = new MediaPlayer();
			audioMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audioMP.setDataSource(fis.getFD());

			audioMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Callbacks from a player that has since been replaced in audioMP are ignored.
					if (mp == audioMP) {
						duration = audioMP.getDuration();
						audioSeekBar.setMax(duration);
						setAudioPlaybackText(true, duration);
						audioPlayPauseButton
								.setBackgroundResource(R.drawable.av_play);
						updateProgressBar();
					}
				}
			});
			audioMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					audioPlayPauseButton
							.setBackgroundResource(R.drawable.av_play);
				}
			});
			audioMP.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mediaPlayer, int arg1,
						int arg2) {
					mediaPlayer.release();
					// Only the current player is dropped, with its updater, so no later call reaches
					// the released one.
					if (mediaPlayer == audioMP) {
						mHandler.removeCallbacks(updateTimeTask);
						audioMP = null;
					}
					// Returning true marks the error as handled, so the completion listener is not
					// called afterwards.
					return true;
				}
			});
			audioMP.prepareAsync();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*----------------------------------View setup----------------------------------*/

	private void setUpRecording() {

		audioRecordTimeTextView = (TextView) view
				.findViewById(R.id.audioRecordTimeTextView);
		audioRecStopButton = (Button) view.findViewById(R.id.audioRecStopButton);

		audioRecStopButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// One button toggles between recording and stopping. A recording starts only if
				// the recorder set up without an exception.
				if (recording) {
					stopRecording();
				} else {
					if (setUpAudioRecorder()) {
						startRecording();
					}
				}
			}
		});
	}

	/*----------------------------------Recorder----------------------------------*/

	private boolean setUpAudioRecorder() {
		// Returns false when any recorder call throws; the error is logged and the button stays in
		// record mode.
		boolean setUp = true;
		try {
			// MediaRecorder needs source, then format, then encoder and output file, in this
			// order. getOutputFile also points value at the new path; startRecording puts the
			// previous value back if the recorder fails to start.
			previousValue = value;
			audioRecorder = new MediaRecorder();
			audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			audioRecorder.setOutputFile(getOutputFile().getAbsolutePath());
		} catch (Exception e) {
			Log.e("MEDIA RECORDER SET UP", e.getMessage());
			setUp = false;
		}
		return setUp;
	}

	private void startRecording() {
		try {
			// prepare has to come before start. recording becomes true only after both succeed, so
			// a failure leaves the button in record mode, releases the recorder and restores value.
			audioRecorder.prepare();
			audioRecorder.start();
			recording = true;
			audioRecStopButton.setBackgroundResource(R.drawable.av_record_stop);
			startTimer();
			Toast.makeText(currentContext, "Recording started",
					Toast.LENGTH_SHORT).show();
		} catch (RuntimeException e) {
			e.printStackTrace();
			audioRecorder.release();
			audioRecorder = null;
			value = previousValue;
			Toast.makeText(currentContext,
					"An error occurred when trying to start recorder. Please try again.",
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
			audioRecorder.release();
			audioRecorder = null;
			value = previousValue;
			Toast.makeText(currentContext,
					"An error occurred when trying to start recorder. Please try again.",
					Toast.LENGTH_LONG).show();
		}
	}

	// Stops the count-down first so onFinish cannot call this again. It then resets the label,
	// stops and releases the recorder, and builds a player for the new file now held in value.
	private void stopRecording() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		audioRecordTimeTextView.setText("00:00");
		audioRecorder.stop();
		audioRecorder.release();
		audioRecorder = null;
		recording = false;
		audioRecStopButton.setBackgroundResource(R.drawable.av_record);
		setUpMediaPlayer();
		Toast.makeText(currentContext, "Audio recorded successfully",
				Toast.LENGTH_LONG).show();
	}

	private void startTimer() {

		// Runs for 1,800,000 ms (30 minutes), ticking each second, and shows the time left. For
		// example, 125000 ms left gives 2 minutes and 125 − 120 = 5 seconds, so "02:05".
		countDownTimer = new CountDownTimer(1800000, 1000) {
			public void onTick(long millisUntilFinished) {
				audioRecordTimeTextView
						.setText(String
								.format("%02d:%02d",
										TimeUnit.MILLISECONDS
												.toMinutes(millisUntilFinished),
										TimeUnit.MILLISECONDS
												.toSeconds(millisUntilFinished)
												- TimeUnit.MINUTES
														.toSeconds(TimeUnit.MILLISECONDS
																.toMinutes(millisUntilFinished))));
			}

			public void onFinish() {
				stopRecording();
			}
		}.start();
	}

	// Picks the first free name in the form item's media folder and creates the folder if it is
	// missing. If "Q1-Voice.amr" and "Q1-Voice1.amr" exist, the result is "Q1-Voice2.amr". It also
	// sets value to that path.
	private File getOutputFile() {

		File storageLocation = new File(
				MyApplication.getMediaStorageDirectory()
						+ currentFormItem.fileLocation);
		if (!storageLocation.exists()) {
			storageLocation.mkdirs();
		}
		String saveAudioName = audioName + ".amr";
		File file = new File(storageLocation, saveAudioName);
		if (file.exists()) {
			int i = 0;
			while (file.exists()) {
				i++;
				saveAudioName = audioName + i + ".amr";
				file = new File(storageLocation, saveAudioName);
			}
		}
		value = file.getAbsolutePath();
		return file;
	}

	/*----------------------------------Update UI----------------------------------*/

	private void setAudioPlaybackText(boolean endTime, int time) {
		// The date is formatted in UTC so a millisecond count reads as elapsed time with no zone
		// offset. For example, 75000 ms shows as "00:01:15".
		DateFormat outFormat = new SimpleDateFormat("HH:mm:ss");
		outFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date(time);
		String newTime = outFormat.format(d);

		if (endTime) {
			audioDurationTextView.setText(newTime);
		} else {
			audioCurrentTimeTextView.setText(newTime);
		}
	}

	// Copies the player position into the current-time text and the seek bar. It is started from
	// onPrepared and from onStopTrackingTouch.
	private final Runnable updateTimeTask = new Runnable() {
		public void run() {
			int progress = audioMP.getCurrentPosition();
			setAudioPlaybackText(false, progress);
			audioSeekBar.setProgress(progress);
			// Runs again every 50 ms until the end of the audio
			if (progress < duration) {
				mHandler.postDelayed(this, 50);
			}
		}
	};

	public void updateProgressBar() {
		mHandler.postDelayed(updateTimeTask, 50);
	}

	/*----------------------------------Download----------------------------------*/

	private String audioFileName(String fullString) {

		value = fullString;
		String fileUUID = fullString.replace("audio;base64,", "").replace(
				"<M|e|D|1|A>", "");
		downloadedUUID = fileUUID;
		return fileUUID;
	}

	// Decodes the Base64 payload into a new file, using the same free-name rule as getOutputFile.
	// It then points value at that file, hides the download button and flags the form as changed.
	// On an IOException, value is left as it was.
	private void saveAudioFile(String data) {

		try {
			File storageLocation = new File(
					MyApplication.getMediaStorageDirectory()
							+ currentFormItem.fileLocation);
			if (!storageLocation.exists()) {
				storageLocation.mkdirs();
			}

			File file = new File(storageLocation, audioName + ".amr");

			if (file.exists()) {
				int i = 0;
				while (file.exists()) {
					i++;
					String newMediaName = audioName + i + ".amr";
					file = new File(storageLocation, newMediaName);
				}
			}

			byte[] encodeByte = Base64.decode(data, Base64.DEFAULT);

			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(encodeByte);
			fileOutputStream.flush();
			fileOutputStream.close();
			value = file.getAbsolutePath();
			downloadImageView.setVisibility(GONE);
			FormsActivity.setHasChanges(true);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The file name is sent wrapped in single quotes, with the method and id keys the web service
	// expects.
	public void getMediaForForm(String filename) {
		Map<String, Object> requestHashMap = new HashMap<String, Object>();
		Map<String, Object> params = new NetworkClient().getServiceParams();
		params.put("vstrFileName", "'" + filename + "'");

		requestHashMap.put("params", params);
		requestHashMap.put("method", "GetMediaForForm");
		requestHashMap.put("id", "kServiceGetMediaForForm");

		new ServiceGetMediaForForm(requestHashMap).execute();
	}

	// Shows a modal progress dialog, calls the web service off the UI thread, then saves the
	// returned audio and prepares playback on the UI thread.
	private class ServiceGetMediaForForm extends
			AsyncTask<String, String, JSONObject> {

		Map<String, Object> reqHashMap = new HashMap<String, Object>();

		public ServiceGetMediaForForm(Map<String, Object> passedHashMap) {
			this.reqHashMap = passedHashMap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (currentContext != null) {
				progress = new ProgressDialog(currentContext,
						R.style.DarkPopUpTheme);
				progress.setTitle(R.string.please_wait);
				progress.setMessage(currentContext
						.getString(R.string.downloading_video));
				progress.setCancelable(false);
				progress.show();
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			NetworkClient networkClient = new NetworkClient();
			return networkClient.callWebService(2, reqHashMap, NetworkClient.SERVICE_USER);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			progress.dismiss();

			try {
				// A null response throws inside the try and ends in the error toast. A reply
				// without success "true" or without data changes nothing.
				if (jsonObject.toString().contains("result")) {
					JSONObject resultJsonObject = jsonObject
							.getJSONObject("result");
					if (resultJsonObject.optString("success").equals("true")) {
						String audioData = resultJsonObject.optString("data");
						if (!audioData.equals("")) {
							saveAudioFile(audioData);
							// Runs after saveAudioFile, so the player opens the newly written
							// path.
							setUpMediaPlayer();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(currentContext, R.string.audio_download_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*----------------------------------Generate hash----------------------------------*/

	private String mediaFileName(String fullString) {
		return fullString.replace("audio;base64,", "").replace("<M|e|D|1|A>",
				"");
	}

	// Hashes the Base64 text of the file contents rather than the raw bytes. BigInteger with
	// signum 1 keeps the number positive, and %064x pads with leading zeros to 64 hex digits.
	private String generateHash(String fileName) {
		String base64 = getFileBytes(fileName);
		return String.format("%064x", new BigInteger(1,
				encryptSHA256(base64)));
	}

	public byte[] encryptSHA256(String input) {
		byte[] hash = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			hash = messageDigest.digest(input.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hash;
	}

	// Reads the whole file in 8192-byte chunks and returns it as unwrapped Base64; returns "" when
	// reading fails.
	private String getFileBytes(String filePath) {
		File file = new File(filePath);
		try {
			InputStream inputStream = new FileInputStream(file);
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			int bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			inputStream.close();
			byte[] byteArray = byteBuffer.toByteArray();
			byteBuffer.close();

			return byteArray != null ? Base64.encodeToString(byteArray,
					Base64.NO_WRAP) : "";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/*----------------------------------Implemented from CustomTableRow----------------------------------*/

	@Override
	public JSONObject getSubmitValuesFromRow() {

		JSONObject jsonObject = new JSONObject();
		// A tagged value still points at a server copy that was never downloaded, so its id is
		// reused and nothing is queued.
		boolean mediaTag = value.contains("<M|e|D|1|A>");
		try {
			if (value.equals("")) {
				jsonObject.put("value", value);
			} else {
				String uuid;
				if (mediaTag) {
					uuid = mediaFileName(value);
				} else {
					// Generate the hash
					uuid = generateHash(value);
				}
				// Both branches send the same wrapped form. Only a local file is added to the
				// media submit list, keyed by its hash, for upload.
				jsonObject.put("value", "audio;base64,<M|e|D|1|A>" + uuid
						+ "<M|e|D|1|A>");
				if (!mediaTag) {
					FormMedia formMedia = new FormMedia(value, uuid, AUDIO);
					formMedia.setFormRowLabel(currentFormItem.label);
					MyApplication.getMediaSubmitList().add(formMedia);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public JSONObject getSaveValuesFromRow() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Stores value as it stands: a local path, a tagged server reference, or "".
			jsonObject.put("audio", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public void setValueForRow(FormItemData formItemData, String tag) {
		if (formItemData != null) {
			value = formItemData.audio;
			if (!value.equals("")) {
				// Check if download is needed
				if (value.contains("<M|e|D|1|A>")) {
					downloadImageView.setVisibility(VISIBLE);
					downloadImageView.setBackgroundResource(R.drawable.rounded_edges);
					downloadImageView.setFileLocation(audioFileName(value));
					downloadImageView.setOnlineImage(true);
					downloadImageView.setUserMediaLoaded(true);
				} else {
					File audioFile = new File(value);
					if (audioFile.exists()) {
						setUpMediaPlayer();
					}
				}
			}
		}
	}

	@Override
	public void setValueForRowOnlineForm(Object values, String tag) {
		// The cast assumes the online form passes a String; an empty string leaves the row without
		// audio.
		String downloadValue = (String) values;
		if (!downloadValue.equals("")) {
			downloadImageView.setVisibility(VISIBLE);
			downloadImageView.setBackgroundResource(R.drawable.rounded_edges);
			downloadImageView.setFileLocation(audioFileName(downloadValue));
			downloadImageView.setOnlineImage(true);
			downloadImageView.setUserMediaLoaded(true);
		}
	}

	@Override
	public boolean isRequired() {
		return currentFormItem.required;
	}

	@Override
	public boolean validateRow() {
		boolean validRow;
		if (!value.equals("")) {
			validRow = true;
		} else {
			validRow = false;
		}

		if (!validRow) {
			if (audioLayout.getVisibility() == GONE) {
				expandCollapseAudio.setImageResource(R.drawable.collapse);
				audioLayout.setVisibility(VISIBLE);
			}
			audioErrorImage.setVisibility(VISIBLE);
		} else {
			audioErrorImage.setVisibility(GONE);
		}
		return validRow;
	}
}
