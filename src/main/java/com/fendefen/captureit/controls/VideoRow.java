/*
 * Builds the form row for a video field: a collapsible panel whose thumbnail, when tapped, offers
 * options that depend on whether media is loaded and whether it lives on the server. Before acting
 * on any option, the row publishes its thumbnail view, storage folder and target file name through
 * MyApplication, so the activity result handler (which receives the FormsActivity request codes)
 * can find them. The field value is shared by every path: empty means no video, a string
 * containing the marker refers to server media, and anything else is a local file path. Save,
 * submit, validate and load all read or rewrite it. Downloads run in an AsyncTask that writes
 * decoded base64 data to a file and refreshes the thumbnail, while playback uses a full-screen
 * dialog whose seek bar is kept in step by a Handler poll.
 */
package com.fendefen.captureit.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.VideoRecorder;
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

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRow extends CustomTableRow {

    /**
     * Passed to FormMedia as the media kind for each local video queued for upload.
     */
    private static final int VIDEO = 2;

    private VideoView videoView;
    private SeekBar videoSeekBar;

    private Button playPauseButton;
    private MyImageView videoImageView;

    private TextView currentTimeTextView;
    private TextView durationTextView;

    private LinearLayout videoLayout;
    private ImageView expandCollapseVideo;

    private ImageView videoErrorImage;
    /**
     * Length in milliseconds from VideoView.getDuration, set once playback is prepared; it is the
     * seek bar maximum and the point at which position polling stops.
     */
    private int duration;

    private Context currentContext;
    private FormItem currentFormItem;

    /**
     * Written only by videoFileName, which stores the last name it stripped from a tagged value.
     */
    private String downloadedUUID = "";

    /**
     * Handler() binds to the Looper of the thread that builds the row, so updateTimeTask runs
     * there and may touch the views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Empty for no video, a marker-tagged string for server media, otherwise an absolute local
     * path; validateRow only checks that it is non-empty.
     */
    private String value = "";
    /**
     * Base of every file name this row writes, for example tag "q3" and label "Site" give
     * "q3-Site", saved as "q3-Site.mp4".
     */
    private String videoName = "";

    private ProgressDialog progress;

    public VideoRow(Context context) {
        super(context);
    }

    public VideoRow(Context context, String rowTag) {
        super(context, rowTag);
    }

    @SuppressLint("WrongViewCast")
    public void initialiseRow(Context context, FormItem formItem) {
        currentContext = context;
        currentFormItem = formItem;
        videoName = formItem.itemTag + "-" + formItem.label;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and attached to this row by addView below, so its root layout
        // parameters are not applied from a parent.
        View view = inflater.inflate(R.layout.video_row, null, false);

        if (view != null) {
            videoLayout = view.findViewById(R.id.videoLayout);
            expandCollapseVideo = view.findViewById(R.id.expandCollapseVideo);
            expandCollapseVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between expanded and collapsed; an INVISIBLE panel matches neither
                    // case and the click does nothing.
                    switch (videoLayout.getVisibility()) {
                        case View.VISIBLE:
                            expandCollapseVideo.setImageResource(R.drawable.expand);
                            videoLayout.setVisibility(View.GONE);
                            break;
                        case View.GONE:
                            expandCollapseVideo.setImageResource(R.drawable.collapse);
                            videoLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });

            videoImageView = view.findViewById(R.id.videoImageView);
            videoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVideoPicker();
                }
            });

            videoErrorImage = view.findViewById(R.id.videoErrorImage);

            addView(view);
        }
    }

    private void showVideoPicker() {
        final CharSequence[] items;

        // The options shown follow the media state: loaded server media allows only Download,
        // loaded local media adds Play and Remove, and an empty row offers only Record and
        // Gallery.
        if (videoImageView.isUserMediaLoaded()) {
            if (videoImageView.isOnlineImage()) {
                items = new CharSequence[]{"Download Video", "Cancel"};
            } else {
                items = new CharSequence[]{"Play Video", "Remove Video", "Record Video", "Choose From Gallery", "Cancel"};
            }
        } else {
            items = new CharSequence[]{"Record Video", "Choose From Gallery", "Cancel"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext, R.style.DarkPopUpTheme);
        builder.setTitle("Video Options");
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // These globals are set for every option, Cancel included, because FormsActivity's
                // result handling reads them to place the captured or imported file and update
                // this thumbnail.
                MyApplication.setCurrentViewType(FormsActivity.IMAGE_VIEW);
                MyApplication.setCurrentView(videoImageView);

                // The folder is the media root concatenated with the item's fileLocation string,
                // created on demand so the recorder and imports have somewhere to write.
                final File storageLocation = new File(MyApplication.getMediaStorageDirectory() + currentFormItem.fileLocation);

                if (!storageLocation.exists()) {
                    storageLocation.mkdirs();
                }

                MyApplication.setCurrentMediaFile(storageLocation);
                MyApplication.setCurrentMediaName(videoName + ".mp4");

                // Options are matched by their label text, so these strings must stay identical to
                // the ones in the item arrays above.
                if (items[item].equals("Play Video")) {
                    showVideoDialog();
                } else if (items[item].equals("Remove Video")) {
                    // Clearing value makes validateRow fail and submit send an empty value until
                    // new media is added.
                    value = "";
                    videoImageView.setUserMediaLoaded(false);
                    videoImageView.setImageResource(R.drawable.tap_to_add);
                } else if (items[item].equals("Record Video")) {
                    String saveVideoName = videoName + ".mp4";
                    File file = new File(storageLocation, saveVideoName);

                    // Picks the first free name by appending a counter: if "q3-Site.mp4" and
                    // "q3-Site1.mp4" exist, the loop stops at "q3-Site2.mp4" and only that name is
                    // published.
                    if (file.exists()) {
                        int i = 0;
                        while (file.exists()) {
                            i++;
                            saveVideoName = videoName + i + ".mp4";
                            file = new File(storageLocation, saveVideoName);
                        }

                        MyApplication.setCurrentMediaName(saveVideoName);
                    }

                    Intent intent = new Intent(currentContext, VideoRecorder.class);
                    intent.putExtra("storageLocation", currentFormItem.fileLocation);
                    // The cast requires the row to have been created with an Activity context, and
                    // the result comes back to that Activity under CAPTURE_VIDEO.
                    ActivityCompat.startActivityForResult((Activity) currentContext, intent, FormsActivity.CAPTURE_VIDEO, new Bundle());
                } else if (items[item].equals("Choose From Gallery")) {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    galleryIntent.setType("video/mp4");
                    // The chooser result is delivered to the hosting Activity with the
                    // IMPORT_VIDEO request code.
                    ActivityCompat.startActivityForResult((Activity) currentContext, Intent.createChooser(galleryIntent, "Select Video:"), FormsActivity.IMPORT_VIDEO, new Bundle());
                } else if (items[item].equals("Download Video")) {
                    // For server media the file location holds the stripped name set by
                    // setValueForRow or setValueForRowOnlineForm, which is what the service
                    // expects.
                    getMediaForForm(videoImageView.getFileLocation());
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Plays the file at the thumbnail's file location in a full-screen dialog. Playback starts
     * once the player is prepared, and the dialog closes itself on completion or on a player
     * error.
     */
    private void showVideoDialog() {
        final Dialog dialog = new Dialog(currentContext, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.video_dialog);

        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        currentTimeTextView = (TextView) dialog.findViewById(R.id.currentTimeTextView);
        durationTextView = (TextView) dialog.findViewById(R.id.durationTextView);

        playPauseButton = (Button) dialog.findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resuming playback restarts the poll, since updateTimeTask stops re-posting once
                // it has seen the end position.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setBackgroundResource(R.drawable.av_play);
                } else {
                    videoView.start();
                    playPauseButton.setBackgroundResource(R.drawable.av_pause);
                    updateProgressBar();
                }
            }
        });

        videoSeekBar = (SeekBar) dialog.findViewById(R.id.videoSeekBar);
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The poll's own setProgress calls also reach this listener with fromUser false;
                // skipping them prevents each poll from seeking the video back to where it already
                // is.
                if (fromUser) {
                    setVideoText(false, progress);
                    videoView.seekTo(videoSeekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the poll during a drag so it does not move the thumb away from the user's
                // finger.
                mHandler.removeCallbacks(updateTimeTask);
                videoView.pause();
                playPauseButton.setBackgroundResource(R.drawable.av_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removing before re-posting ensures only one copy of the task is queued at a
                // time.
                mHandler.removeCallbacks(updateTimeTask);
                updateProgressBar();
                videoView.start();
                playPauseButton.setBackgroundResource(R.drawable.av_pause);
            }
        });

        String path = videoImageView.getFileLocation();
        videoView = (VideoView) dialog.findViewById(R.id.videoView);
        videoView.setKeepScreenOn(true);
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Duration is read here because VideoView reports it only after preparation; it
                // sets the seek bar range in milliseconds.
                duration = videoView.getDuration();

                videoSeekBar.setMax(duration);

                setVideoText(true, duration);

                updateProgressBar();
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialog.dismiss();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                dialog.dismiss();
                return true;
            }
        });
        // However the dialog closes, Back included, the position polling stops with it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mHandler.removeCallbacks(updateTimeTask);
            }
        });
        dialog.show();
        videoImageView.requestFocus();
    }

    /**
     * Renders milliseconds as HH:mm:ss by formatting them as a UTC date, so the local offset is
     * not added; for example 83000 gives "00:01:23". Values of 24 hours or more wrap back to 00.
     */
    private void setVideoText(boolean isDuration, int value) {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = new Date(value);
        String dateFormatted = dateFormat.format(date);

        if (isDuration) {
            durationTextView.setText(dateFormatted);
        } else {
            currentTimeTextView.setText(dateFormatted);
        }
    }

    public void updateProgressBar() {
        // Polls every 50 ms. updateTimeTask re-posts itself only while the position is below the
        // duration, and closing the play dialog removes it.
        mHandler.postDelayed(updateTimeTask, 50);
    }

    /**
     * Strips the prefix and marker from a server value, for example
     * "video;base64,<M|e|D|1|A>abc<M|e|D|1|A>" gives "abc". It also stores the full string in
     * value and the result in downloadedUUID.
     */
    private String videoFileName(String fullString) {
        value = fullString;

        String fileName = fullString.replace("video;base64,", "");
        fileName = fileName.replace("<M|e|D|1|A>", "");

        downloadedUUID = fileName;

        return downloadedUUID;
    }

    /**
     * Every 50 ms it copies the player position into the time label and seek bar. With a duration
     * of 10000, a reading of 10000 or more stops the re-posting.
     */
    private final Runnable updateTimeTask = new Runnable() {
        public void run() {
            int currentTime = videoView.getCurrentPosition();

            setVideoText(false, currentTime);

            videoSeekBar.setProgress(currentTime);

            if (currentTime < duration) {
                mHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * The file name is sent wrapped in single quotes inside the standard service parameters,
     * together with the method name and request id the service dispatches on.
     */
    public void getMediaForForm(String fileName) {
        Map<String, Object> reqHashMap = new HashMap<>();
        Map<String, Object> params = new NetworkClient().getServiceParams();
        params.put("vstrFileName", "'" + fileName + "'");
        reqHashMap.put("params", params);
        reqHashMap.put("method", "GetMediaForForm");
        reqHashMap.put("id", "kServiceGetMediaForForm");

        new ServiceGetMediaForForm(reqHashMap).execute();
    }

    /**
     * Decodes the downloaded base64 data, writes it to the current media folder, builds a
     * thumbnail from that file and points the thumbnail view at it. value then becomes the local
     * path and the form is flagged as changed. Write errors are only logged, leaving the row
     * unchanged.
     */
    private void saveVideoSetBitmap(String videoBytes) {
        try {
            File storageLocation = MyApplication.getCurrentMediaFile();

            File file = new File(storageLocation, videoName + ".mp4");
            if (file.exists()) {
                String mediaName = MyApplication.getCurrentMediaName();
                mediaName = mediaName.replace(".mp4", "");

                int i = 0;
                while (file.exists()) {
                    i++;
                    String newMediaName = mediaName + i + ".mp4";
                    file = new File(storageLocation, newMediaName);
                }
            }

            byte[] videoAsBytes = Base64.decode(videoBytes, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[16 * 1024];
            options.inPurgeable = true;

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(videoAsBytes);
            fos.flush();
            fos.close();

            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            // The view comes from MyApplication, which showVideoPicker set to this row's thumbnail
            // when Download was chosen.
            MyImageView videoImageView = (MyImageView) MyApplication.getCurrentView();

            if (videoImageView != null) {
                videoImageView.setBackgroundResource(0);
                videoImageView.setImageBitmap(bitmap);
                videoImageView.setFileLocation(file.getAbsolutePath());
                // Clearing the online flag makes the picker offer Play and Remove next time
                // instead of Download.
                videoImageView.setOnlineImage(false);
            }

            // From here on the row counts as holding a local file, so a later submit hashes it and
            // queues it for upload.
            value = file.getAbsolutePath();

            FormsActivity.setHasChanges(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same stripping as videoFileName but changes no fields, so submit can use it
     * without touching state.
     */
    private String mediaFileName(String fullString) {
        String fileName = fullString.replace("video;base64,", "");
        fileName = fileName.replace("<M|e|D|1|A>", "");

        return fileName;
    }

    /**
     * The id is SHA-256 over the UTF-8 bytes of the file's base64 text, printed as 64 hex digits.
     * The %064x format keeps leading zeros that BigInteger would drop, and identical files always
     * give the same id.
     */
    private String generateHash(String videoLocation) {
        String videoString = getFileBytes(videoLocation);
        byte[] hash = encryptSHA256(videoString);

        return String.format("%064x", new BigInteger(1, hash));
    }

    /**
     * Returns null if either exception is caught, because result is only assigned after a
     * successful digest.
     */
    public byte[] encryptSHA256(String input) {
        MessageDigest sha = null;
        byte[] result = null;

        try {
            sha = MessageDigest.getInstance("SHA-256");
            result = sha.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and returns it as base64 without line
     * breaks. On a read failure it logs and returns an empty string.
     */
    private String getFileBytes(String videoLocation) {
        File file = new File(videoLocation);
        InputStream is = null;
        try {
            is = new FileInputStream(file);

            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024 * 8;
            byte[] bytes = new byte[bufferSize];

            int len = 0;
            while ((len = is.read(bytes)) != -1) {
                byteBuffer.write(bytes, 0, len);
            }
            is.close();

            byte[] result = byteBuffer.toByteArray();
            byteBuffer.close();

            return (result != null) ? Base64.encodeToString(result, Base64.NO_WRAP) : "";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public JSONObject getSubmitValuesFromRow() {
        JSONObject jsonObject = new JSONObject();

        // A tagged value refers to media already on the server; otherwise it is a local file path
        boolean mediaTag = value.contains("<M|e|D|1|A>");

        try {
            if (value.equals("")) {
                jsonObject.put("value", value);
            } else {
                String uuid;
                if (mediaTag) {
                    uuid = mediaFileName(value);
                } else {
                    uuid = generateHash(value);
                }

                // Both branches send the same wrapped form, prefix plus uuid between two markers.
                // videoFileName and mediaFileName strip exactly this prefix and marker, so all
                // three must change together.
                jsonObject.put("value", "video;base64,<M|e|D|1|A>" + uuid + "<M|e|D|1|A>");

                // Only local files are queued, pairing the path with the uuid that the submitted
                // value refers to; tagged media is already on the server.
                if (!mediaTag) {
                    FormMedia formMedia = new FormMedia(value, uuid, VIDEO);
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
        // Refreshes value from the thumbnail when local media is loaded, which picks up a file
        // that the result handling placed on the view. Server-tagged values are kept as they are.
        if (videoImageView.isUserMediaLoaded() && !value.contains("<M|e|D|1|A>")) {
            value = videoImageView.getFileLocation();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // Stored under "image", the same key setValueForRow reads back from FormItemData.
            jsonObject.put("image", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void setValueForRow(FormItemData formItemData, String format) {
        if (formItemData != null) {
            // Restores the raw saved string; the cast assumes the saved field holds a String.
            value = (String) formItemData.image;
            if (!value.equals("")) {
                // Tagged values are treated as server media: the view keeps only the stripped name
                // and is marked online and loaded, so tapping offers Download.
                if (value.contains("<M|e|D|1|A>")) {
                    videoImageView.setVisibility(View.VISIBLE);
                    videoImageView.setBackgroundResource(R.drawable.rounded_edges);
                    videoImageView.setFileLocation(videoFileName(value));
                    videoImageView.setOnlineImage(true);
                    videoImageView.setUserMediaLoaded(true);
                } else {
                    // For a local path, the thumbnail and location are set only if the file exists
                    // and a thumbnail can be built; otherwise the view is left as is while value
                    // still holds the path.
                    File imgFile = new File(value);
                    if (imgFile.exists()) {
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(imgFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

                        if (bitmap != null) {
                            videoImageView.setImageBitmap(bitmap);
                            videoImageView.setFileLocation(value);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setValueForRowOnlineForm(Object value, String format) {
        String val = (String) value;

        if (!val.equals("")) {
            videoImageView.setImageResource(R.drawable.download);
            videoImageView.setBackgroundResource(R.drawable.rounded_edges);
            videoImageView.setFileLocation(videoFileName(val));
            videoImageView.setOnlineImage(true);
            videoImageView.setUserMediaLoaded(true);
        }
    }

    @Override
    public boolean isRequired() {
        return currentFormItem.required;
    }

    @Override
    public boolean validateRow() {
        // Only checks that value is non-empty. On failure it expands a collapsed panel so the
        // error marker is visible.
        boolean result = !value.equals("");

        if (!result) {
            if (videoLayout.getVisibility() == View.GONE) {
                expandCollapseVideo.setImageResource(R.drawable.collapse);
                videoLayout.setVisibility(View.VISIBLE);
            }

            videoErrorImage.setVisibility(View.VISIBLE);
        } else {
            videoErrorImage.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Fetches one media file through NetworkClient off the main thread, showing a non-cancellable
     * progress dialog while the request runs.
     */
    private class ServiceGetMediaForForm extends AsyncTask<String, String, JSONObject> {
        Map<String, Object> reqHashMap = new HashMap<>();

        public ServiceGetMediaForForm(Map<String, Object> passedHashMap) {
            reqHashMap = passedHashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Without a context no progress dialog is created.
            if (currentContext != null) {
                progress = new ProgressDialog(currentContext, R.style.DarkPopUpTheme);
                progress.setTitle(R.string.please_wait);
                progress.setMessage(currentContext.getString(R.string.downloading_video));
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
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            progress.dismiss();

            try {
                String stringResult = result.toString();

                // A video is saved only when the response has a result object whose success is the
                // string "true" and whose data is non-empty. Any exception, including one from a
                // null result, shows the download error toast.
                if (stringResult.contains("result")) {
                    JSONObject jsonResult = result.getJSONObject("result");

                    if (jsonResult.optString("success").equals("true")) {
                        String videoBytes = jsonResult.optString("data");
                        if (!videoBytes.equals("")) {
                            saveVideoSetBitmap(videoBytes);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(currentContext, R.string.video_download_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
