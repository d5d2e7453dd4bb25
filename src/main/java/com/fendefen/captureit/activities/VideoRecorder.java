/*
 * Records one video clip from the default camera into a file chosen by the launching intent, with
 * a live preview drawn on a TextureView. The camera opens for preview once the texture is
 * available. A record tap runs MediaPrepareTask, which configures and starts a MediaRecorder on
 * that same camera off the UI thread, then enables the button and starts a three-minute countdown.
 * Stopping, by a second tap or when the countdown ends, stops the recorder, locks the camera back
 * and releases it. The use button returns RESULT_OK only while not recording, and onDestroy frees
 * whatever is still held.
 */
package com.fendefen.captureit.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fendefen.captureit.R;
import com.fendefen.captureit.helpers.CameraHelper;
import com.fendefen.captureit.helpers.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class VideoRecorder extends Activity implements TextureView.SurfaceTextureListener {

    /**
     * Opened by onSurfaceTextureAvailable for preview, reused by prepareVideoRecorder, and null
     * again after releaseCamera, so a later recording reopens it there.
     */
    private Camera mCamera;
    private TextureView mPreview;
    private MediaRecorder mMediaRecorder;
    /**
     * Written on the MediaPrepareTask background thread once start succeeds, and read by the taps
     * on the UI thread to choose between starting and stopping.
     */
    private boolean isRecording = false;
    private static final String TAG = "Recorder";
    private Button recButton;
    private TextView timerTextView;
    private CountDownTimer countDownTimer;

    /**
     * Set only when the intent has extras; it is the recorder's output path and is deleted when a
     * stop finds no recorded data.
     */
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);

        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            String storageLocation = extras.getString("storageLocation");
            // The folder path is the media storage directory string with storageLocation appended
            // directly, and the name comes from MyApplication.getCurrentMediaName.
            videoFile = new File(new File(MyApplication.getMediaStorageDirectory() + storageLocation), MyApplication.getCurrentMediaName());
        }

        mPreview = (TextureView) findViewById(R.id.videoRecordView);
        // Registering this activity as listener is what opens the camera and starts the preview,
        // in onSurfaceTextureAvailable.
        mPreview.setSurfaceTextureListener(this);

        recButton = (Button) findViewById(R.id.recButton);
        timerTextView = (TextView) findViewById(R.id.timerTextView);

        setFinishOnTouchOutside(false);
    }

    /**
     * Toggles recording. The stop icon is shown at once, although recording starts later on a
     * background thread; the button takes no tap until then.
     */
    public void onCaptureClick(View view) {
        if (isRecording) {
            stopRecording();
            recButton.setBackgroundResource(R.drawable.av_record);
        } else {
            recButton.setBackgroundResource(R.drawable.av_record_stop);
            recButton.setEnabled(false);

            new MediaPrepareTask().execute(null, null, null);
        }
    }

    /**
     * Leaving is refused while recording so the clip is stopped and written first; the returned
     * intent carries no extras, so the result only signals completion.
     */
    public void onUseClick(View view) {
        if (!isRecording) {
            // Called when the media capture finishes and the data is ready
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);

            finish();
        } else {
            Toast.makeText(VideoRecorder.this, getString(R.string.stop_recording), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs prepareVideoRecorder and MediaRecorder.start off the UI thread; a false result shows a
     * toast and closes the activity, while true re-enables the button and starts the countdown.
     */
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // initialize video
            if (prepareVideoRecorder()) {
                try {
                    mMediaRecorder.start();
                    // Set only after start returns, so a failed start leaves the toggle in its
                    // not-recording state.
                    isRecording = true;
                } catch (Exception e) {
                    releaseMediaRecorder();
                    return false;
                }
            } else {
                // prepare didn't work, release the camera
                releaseMediaRecorder();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // Updating user
                updateUser();
                finish();
            } else {
                // The button was disabled in onCaptureClick, so a stop tap is only possible once
                // the recorder has really started.
                recButton.setEnabled(true);
                startTimer();
            }
        }
    }

    /**
     * Order matters: the timer is cancelled first so its onFinish cannot stop a second time, then
     * the recorder is stopped, then the recorder and camera are released.
     */
    private void stopRecording() {

        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Resets the countdown label for the next recording.
        timerTextView.setText(getString(R.string.start_time));

        // stop recording and release camera
        try {
            mMediaRecorder.stop();  // stop the recording
        } catch (RuntimeException e) {
            // Stopped before any data was recorded: the file holds no clip.
            videoFile.delete();
        }
        // prepareVideoRecorder unlocked the camera for MediaRecorder; releasing the recorder locks
        // it back before release.
        releaseMediaRecorder();
        isRecording = false;
        releaseCamera();
        Toast.makeText(this, getString(R.string.capture_complete), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no recorder exists, so the failure paths and onDestroy can call it after
     * stopRecording has already run.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Returns true only when a MediaRecorder has been built, bound to the camera and prepared; on
     * each failure it returns false, releasing any recorder it created. The calls follow
     * MediaRecorder's required order: camera, sources, profile, output file, limits, then prepare.
     */
    private boolean prepareVideoRecorder() {

        boolean result = false;

        if (mCamera == null) {
            try {
                mCamera = CameraHelper.getDefaultCameraInstance();
            } catch (Exception e) {
                Log.e("CAMERA ERROR", e.getMessage());
                return result;
            }

        }

        if (mCamera != null) {
            Camera.Parameters previewParams = mCamera.getParameters();

            Camera.Size size = previewParams.getPreviewSize();

            // Uses the 480p camcorder profile when the device has one, else the lowest quality
            // profile.
            CamcorderProfile profile = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) ? CamcorderProfile.get(CamcorderProfile.QUALITY_480P) : CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);

            previewParams.setPreviewSize(size.width, size.height);
            mCamera.setParameters(previewParams);

            try {
                // Binds the camera to the same texture the user sees, so the preview keeps running
                // while recording.
                mCamera.setPreviewTexture(mPreview.getSurfaceTexture());

            }catch (IOException e){
                Log.e(TAG,"Surface texture is unavailable or unsuitable" + e.getMessage());
                return result;
            }

            mMediaRecorder = new MediaRecorder();

            // Step 1: Unlock and set camera to MediaRecorder
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);

            // Step 2: Set sources
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Step 3: Set a CamcorderProfile
            mMediaRecorder.setProfile(profile);

            // Step 4: Set output file
            mMediaRecorder.setOutputFile(videoFile.toString());

            // The limits are 50 * 1024 * 1024 = 52,428,800 bytes and 3 * 60 * 1000 = 180,000 ms;
            // the audio and video settings come after setProfile, so they replace the profile's
            // values for those settings.
            mMediaRecorder.setMaxFileSize(50 * 1024 * 1024);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setAudioSamplingRate(44100);
            mMediaRecorder.setAudioEncodingBitRate(64000);
            mMediaRecorder.setMaxDuration(3 * 60 * 1000);
            mMediaRecorder.setVideoEncodingBitRate(900000);

            // Step 5: Prepare configured MediaRecorder
            try {

                mMediaRecorder.prepare();
                result = true;
            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            } catch (IOException e) {
                Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            }
        }
        return result;
    }

    private void startTimer() {

        // Runs for 180,000 ms with one tick per 1000 ms, the same three minutes as setMaxDuration,
        // and stops the recording itself when it ends.
        countDownTimer = new CountDownTimer(3 * 60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The seconds are the total seconds less the whole minutes; for 125,000 ms that is
                // 2 minutes and 125 - 120 = 5 seconds, shown as "Remaining: 02:05".
                timerTextView.setText("Remaining: " + String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            @Override
            public void onFinish() {
                stopRecording();
                recButton.setBackgroundResource(R.drawable.av_record);
            }
        }.start();
    }

    /**
     * Leaving the screen by any path frees the recorder and the camera for other applications.
     */
    @Override
    protected void onDestroy() {
        // Cancelling first stops a pending onFinish from calling stopRecording after the camera is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        releaseMediaRecorder();
        releaseCamera();
        super.onDestroy();
    }

    private void updateUser() {

        Toast.makeText(this, getString(R.string.unable_to_start_camera), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

        try {

            // If opening fails, mCamera stays null and prepareVideoRecorder tries to open the
            // camera again when recording starts.
            mCamera = CameraHelper.getDefaultCameraInstance();
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();

        } catch (Exception e) {
            Log.e("CAMERA FAILED", e.getMessage());
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself when it is
        // destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
