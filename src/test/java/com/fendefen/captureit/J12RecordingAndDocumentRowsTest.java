/*
 * Robolectric tests of form 200's video row "8", audio row "9", reference document row "11" and
 * upload row "12". Video tests register a back camera and a 480p camcorder profile on shadows,
 * start VideoRecorder from the intent the form requested and hand its result back. Audio tests fix
 * every clip's length through ShadowMediaPlayer's info provider. Document tests answer the form's
 * requests with the shared Gallery provider's content URIs. Two nested shadows make
 * MediaRecorder's stop or start throw and are applied to single tests through @Config to drive the
 * failure paths.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendefen.captureit.activities.VideoRecorder;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.controls.AudioRow;
import com.fendefen.captureit.controls.DocumentRow;
import com.fendefen.captureit.controls.DocumentUploadRow;
import com.fendefen.captureit.controls.MyImageView;
import com.fendefen.captureit.controls.VideoRow;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J12 video, J13 audio and J14 document rows. */
public class J12RecordingAndDocumentRowsTest extends J11MediaRowsTest {

    /** What the device's media framework knows of a clip: its size, length and middle frame. */
    static void knownClip(File clip) {
        // The shadow retriever keys its entries by path, so they only answer a lookup of this
        // exact absolute path.
        String path = clip.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds, so 1000000 is one second, the middle of the 2000 ms
        // duration set above.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    /** The recorder's MediaRecorder, which only exists once recording is being prepared. */
    private static MediaRecorder mediaRecorderOf(VideoRecorder recorder) {
        // The field is read by reflection and is null until recording is being prepared, so
        // callers check for null before asking its shadow for the state.
        return ReflectionHelpers.getField(recorder, "mMediaRecorder");
    }

    /** A phone's back camera with its camcorder profile. */
    private static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera and its profile are both registered under id 0, so a 480p profile lookup for
        // this back camera finds one.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(180, CamcorderProfile.QUALITY_480P, 2, 2, 900000, 30, 720, 480, 3, 64000, 44100, 1));
    }

    @Test
    public void recordedVideoShowsInTheRowAndPlays() throws Exception {
        backCamera();
        openMediaRecord();
        VideoRow video = row("8", VideoRow.class);
        // The video row's clickable image has its own id, so imageOf, which looks for imageView,
        // is not used here.
        MyImageView view = (MyImageView) video.findViewById(R.id.videoImageView);
        view.performClick();
        choose("Record Video");
        Intent request = nextRequest();
        // Robolectric only records the activity the form asked for; the recorder is built from
        // that recorded intent, and its result is passed back by hand further down.
        VideoRecorder recorder = Robolectric.buildActivity(VideoRecorder.class, request).setup().get();
        recorder.findViewById(R.id.recButton).performClick();
        // Recording starts asynchronously, so the wait needs both the MediaRecorder to exist and
        // its shadow to be in the recording state.
        waitUntil("the recording", () -> mediaRecorderOf(recorder) != null
                && shadowOf(mediaRecorderOf(recorder)).getState() == ShadowMediaRecorder.STATE_RECORDING);
        // The output name joins the row key "8" and the row's label, inside the video folder of
        // media storage.
        File clip = new File(MyApplication.getMediaStorageDirectory() + "/video", "8-Walk-through video.mp4");
        assertEquals(clip.getAbsolutePath(), shadowOf(mediaRecorderOf(recorder)).getOutputPath());
        // What the camera recorded into it.
        bytes(clip, "mp4 clip");
        knownClip(clip);
        // The same button stops the recording; the loop then finds "Use Video" by its text, and if
        // no button has that text, use stays null and the click below fails the test.
        recorder.findViewById(R.id.recButton).performClick();
        Button use = null;
        for (Button b : rowsOf(recorder.getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals("Use Video"))
                use = b;
        use.performClick();
        assertTrue(recorder.isFinishing());
        // The recorder's own result intent becomes the answer to the form's original request, as
        // the system would deliver it.
        answer(request, shadowOf(recorder).getResultIntent());

        assertTrue(view.isUserMediaLoaded());
        assertEquals(clip.getAbsolutePath(), view.getFileLocation());
        view.performClick();
        choose("Play Video");
        // "Play Video" shows a dialog whose VideoView must point at the recorded clip.
        Dialog player = ShadowDialog.getLatestDialog();
        VideoView videoView = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(clip.getAbsolutePath(), shadowOf(videoView).getVideoPath());

        // Back before the end: the position polling stops with the dialog.
        shadowOf(videoView).setDuration(2000);
        // Preparing the video with a 2000 ms duration starts the row's position polling, so
        // pressing back before the end has a posted task to cancel.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        player.onBackPressed();
        ShadowLooper.idleMainLooper();
        Handler handler = ReflectionHelpers.getField(video, "mHandler");
        // hasCallbacks on the row's handler checks that updateTimeTask is no longer queued once
        // the dialog is gone.
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(video, "updateTimeTask")));
    }

    /** The video row's recorder, started as the form asks for it, on a phone's back camera. */
    private ActivityController<VideoRecorder> videoRecorder() throws Exception {
        // Shared start of the later video tests: camera registered, record opened, and the
        // recorder built from the form's request.
        backCamera();
        openMediaRecord();
        row("8", VideoRow.class).findViewById(R.id.videoImageView).performClick();
        choose("Record Video");
        return Robolectric.buildActivity(VideoRecorder.class, nextRequest()).setup();
    }

    private static void startRecording(VideoRecorder recorder) {
        recorder.findViewById(R.id.recButton).performClick();
        // The button takes taps again once the start has come back to the screen and the countdown runs.
        waitUntil("the recording", () -> mediaRecorderOf(recorder) != null
                && shadowOf(mediaRecorderOf(recorder)).getState() == ShadowMediaRecorder.STATE_RECORDING
                && recorder.findViewById(R.id.recButton).isEnabled());
    }

    /** A finger's tap, which a disabled button ignores. */
    private static void tap(View view) {
        // performClick calls the listener even on a disabled view, while dispatched touch events
        // go through the enabled check, so tap is used where the disabled state is under test.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void leavingTheRecorderReleasesTheCameraAndRecorder() throws Exception {
        ActivityController<VideoRecorder> controller = videoRecorder();
        VideoRecorder recorder = controller.get();
        startRecording(recorder);
        // Both objects are taken before leaving, so their shadows can still be checked after the
        // activity is destroyed.
        Camera camera = ReflectionHelpers.getField(recorder, "mCamera");
        MediaRecorder mediaRecorder = mediaRecorderOf(recorder);
        recorder.onBackPressed();
        // The controller replays the pause, stop and destroy that follow back on a device; the
        // release checks are made only after all three.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
    }

    @Test
    public void secondTapBeforeRecordingStartsPreparesNoSecondRecorder() throws Exception {
        VideoRecorder recorder = videoRecorder().get();
        List<Runnable> held = new ArrayList<>();
        // The executor holds each AsyncTask instead of running it, so preparation never finishes
        // between the taps; one held task after two taps shows the second tap started no second
        // preparation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        View record = recorder.findViewById(R.id.recButton);
        tap(record);
        tap(record);
        assertEquals(1, held.size());
    }

    @Test
    public void countdownEndShowsTheRecordButtonAgain() throws Exception {
        VideoRecorder recorder = videoRecorder().get();
        startRecording(recorder);
        // Four minutes of main-looper time run any delayed callbacks the countdown posted;
        // afterwards the button's background must come from av_record again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(R.drawable.av_record, shadowOf(recorder.findViewById(R.id.recButton).getBackground()).getCreatedFromResId());
    }

    /** The device's recorder when stop follows start at once: it has no data and stop throws. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderStoppedAtOnce extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderStoppedAtOnce.class)
    public void stopRightAfterStartDropsTheEmptyClip() throws Exception {
        VideoRecorder recorder = videoRecorder().get();
        startRecording(recorder);
        // The file as the recorder made it on start, with no clip in it yet.
        File clip = new File(shadowOf(mediaRecorderOf(recorder)).getOutputPath());
        // An empty file stands at the recorder's output path; the shadow's stop throws, and the
        // recorder must delete that file and show the record button again.
        bytes(clip, "");
        recorder.findViewById(R.id.recButton).performClick();
        assertFalse(clip.exists());
        assertEquals(R.drawable.av_record, shadowOf(recorder.findViewById(R.id.recButton).getBackground()).getCreatedFromResId());
    }

    /** The audio row with a four-second note recorded in it. */
    private AudioRow recordedAudio() throws Exception {
        // Every media source reports 4000 ms, which the row shows below as "00:00:04".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        openMediaRecord();
        AudioRow audio = row("9", AudioRow.class);
        Button recStop = (Button) audio.findViewById(R.id.audioRecStopButton);
        // The first click starts recording; the file is written between the two clicks as the
        // microphone's output, and the second click stops.
        recStop.performClick();
        // What the microphone recorded.
        bytes(new File(MyApplication.getMediaStorageDirectory() + "/audio", "9-Voice note.amr"), "#!AMR voice");
        recStop.performClick();
        ShadowLooper.idleMainLooper();
        return audio;
    }

    @Test
    public void recordedAudioPlaysBack() throws Exception {
        AudioRow audio = recordedAudio();
        // 4000 ms is shown as hours, minutes and seconds: 00:00:04.
        assertEquals("00:00:04", ((TextView) audio.findViewById(R.id.audioDurationTextView)).getText().toString());
        audio.findViewById(R.id.audioPlayPauseButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(audio.validateRow());
    }

    @Test
    public void audioPlayerErrorLeavesTheRowUsable() throws Exception {
        AudioRow audio = recordedAudio();
        // The row's player is read by reflection so its shadow can be told to act as a device's
        // player.
        MediaPlayer player = ReflectionHelpers.getField(audio, "audioMP");
        // A released player throws, as on a device.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The error listener is invoked as the framework would, and 200 ms of main-looper time
        // lets the row react; the test passes if the play click afterwards throws nothing.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        audio.findViewById(R.id.audioPlayPauseButton).performClick();
    }

    /** A microphone another app holds: the recorder fails to start, as MediaRecorder does then. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void audioRowStaysEmptyWhenTheMicrophoneIsBusy() throws Exception {
        openMediaRecord();
        AudioRow audio = row("9", AudioRow.class);
        // With start throwing, the record click must not crash, and validateRow stays false
        // because no recording was kept.
        audio.findViewById(R.id.audioRecStopButton).performClick();
        assertFalse(audio.validateRow());
    }

    @Test
    public void referenceDocumentWithoutAnExtensionIsViewed() throws Exception {
        openMediaRecord();
        DocumentRow document = row("11", DocumentRow.class);
        // The form item's name is replaced by reflection with one that has no extension.
        FormItem item = ReflectionHelpers.getField(document, "currentFormItem");
        item.optionValues.name = "site-safety-notes";
        // The path is external storage, then the user id, the record id, form 200 and the document
        // name.
        File file = bytes(new File(Environment.getExternalStorageDirectory() + "/" + MyApplication.getCurrentUser().getUserId() + "/"
                + MyApplication.getCurrentFormRecord().getId() + "/200/site-safety-notes"), "notes");
        imageOf(document).performClick();
        choose("View Document");
        // The view intent must point at that file even though the name has no extension to give a
        // type.
        assertEquals(file.getAbsolutePath(), shadowOf(form).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void referenceDocumentIsDownloadedAndViewed() throws Exception {
        openMediaRecord();
        DocumentRow document = row("11", DocumentRow.class);
        imageOf(document).performClick();
        // Downloading fetches the document from the stub service into the same per-user,
        // per-record, per-form folder used above.
        choose("Download Document");
        File file = new File(Environment.getExternalStorageDirectory() + "/" + MyApplication.getCurrentUser().getUserId() + "/"
                + MyApplication.getCurrentFormRecord().getId() + "/200/site-safety-notes.txt");
        waitUntil("the document", file::exists);
        // The downloaded bytes must equal the stub file, found under the app.basedir system
        // property or, without it, the working directory.
        assertEquals(new String(Files.readAllBytes(Paths.get(System.getProperty("app.basedir", "."), "stubs/service/data/documents/site-safety-notes.txt"))),
                new String(Files.readAllBytes(file.toPath())));

        imageOf(document).performClick();
        choose("View Document");
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file.getAbsolutePath(), view.getData().getPath());
        // Here the file ends in .txt and the view intent carries text/plain.
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void pickedDocumentIsKeptWithTheRecord() throws Exception {
        openMediaRecord();
        DocumentUploadRow upload = row("12", DocumentUploadRow.class);
        imageOf(upload).performClick();
        choose("Upload Document");
        Intent chooser = nextRequest();
        File picked = bytes(new File(context().getCacheDir(), "downloads/quote.pdf"), "%PDF-1.4 quote");
        answer(chooser, new Intent().setData(Gallery.uri(picked)));

        String kept = imageOf(upload).getFileLocation();
        // The kept file has another path, lies in media storage and holds the same bytes, so the
        // row keeps its own copy.
        assertNotEquals(picked.getAbsolutePath(), kept);
        assertTrue(kept.startsWith(MyApplication.getMediaStorageDirectory().getAbsolutePath()));
        assertEquals("%PDF-1.4 quote", new String(Files.readAllBytes(Paths.get(kept))));
        // The name shown is the provider's _display_name column, the picked file's name.
        assertEquals("quote.pdf", ((TextView) upload.findViewById(R.id.name)).getText().toString());

        // The copy is named after the row label "Upload a document", spaces and all.
        assertTrue(kept, new File(kept).getName().contains(" "));
        imageOf(upload).performClick();
        choose("View Document");
        // The copy keeps the .pdf extension, and the view intent carries application/pdf.
        assertEquals("application/pdf", shadowOf(form).getNextStartedActivity().getType());
    }

    @Test
    public void pickedDocumentWithoutAnExtensionIsKept() throws Exception {
        openMediaRecord();
        DocumentUploadRow upload = row("12", DocumentUploadRow.class);
        imageOf(upload).performClick();
        choose("Upload Document");
        Intent chooser = nextRequest();
        File picked = bytes(new File(context().getCacheDir(), "downloads/meter-reading"), "kWh 10234");
        answer(chooser, new Intent().setData(Gallery.uri(picked)));

        // A picked file with no extension is still copied byte for byte.
        assertEquals("kWh 10234", new String(Files.readAllBytes(Paths.get(imageOf(upload).getFileLocation()))));
        // The name is shown exactly as the provider gives it, without an extension.
        assertEquals("meter-reading", ((TextView) upload.findViewById(R.id.name)).getText().toString());
    }
}
