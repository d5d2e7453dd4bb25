/*
 * Drives one form record's media rows end to end: a photo, a gallery video, a recorded voice note
 * and an uploaded document are captured, saved, reopened and submitted to the stub service. The
 * local record is then deleted, so the online revision has to download each file back into its
 * row. The single test relies on state built up by the inherited helpers and by its own earlier
 * steps, so the order matters: the submission checks count the files captured above, and the
 * download checks compare against bytes written before submitting. Work that finishes on a later
 * looper pass or a background thread is polled for with waitUntil rather than waited on for a
 * fixed time.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.controls.AudioRow;
import com.fendefen.captureit.controls.DocumentUploadRow;
import com.fendefen.captureit.controls.ImageRow;
import com.fendefen.captureit.controls.MyImageView;
import com.fendefen.captureit.controls.SubmitButtonRow;
import com.fendefen.captureit.controls.VideoRow;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.MySQLiteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import servicestub.Kept;

/**
 * Each media row's value is saved, restored on reopen and submitted with its file uploaded (J9
 * for media); J15: the online revision's media are downloaded back into the rows.
 */
public class J15OnlineMediaRoundTripTest extends J11MediaRowsTest {

    /**
     * Reads the whole file as UTF-8 so a downloaded video can be compared with the marker text
     * written into the gallery clip.
     */
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void mediaAreSavedSubmittedAndDownloadedIntoTheOnlineRevision() throws Exception {
        // Every media source reports a 4000 ms duration and no preparation delay, which is why the
        // audio row's label reads 00:00:04 both after reopening and after the download.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        openMediaRecord();
        // The returned photo file is the path row 2 must still point to after the record is
        // reopened.
        File photo = takePhoto(imageOf(row("2", ImageRow.class)), Color.RED);
        // The later check that row "2" submits an array of length 1 depends on this added slot not
        // being submitted.
        row("2", ImageRow.class).findViewById(R.id.addImageButton).performClick();   // left empty

        MyImageView videoView = (MyImageView) row("8", VideoRow.class).findViewById(R.id.videoImageView);
        videoView.performClick();
        choose("Choose From Gallery");
        // The clip's content is the marker text that the downloaded video must match at the end.
        File clip = bytes(new File(context().getCacheDir(), "camera/walk.mp4"), "mp4 walk-through");
        J12RecordingAndDocumentRowsTest.knownClip(clip);
        answer(nextRequest(), new Intent().setData(Gallery.uri(clip)));
        // The row keeps the gallery file's own path, which is what the reopen check compares
        // against.
        assertEquals(clip.getAbsolutePath(), videoView.getFileLocation());

        AudioRow audio = row("9", AudioRow.class);
        // The record/stop button is clicked once before and once after the note's bytes are
        // written into the audio folder under a name starting with the row key 9.
        audio.findViewById(R.id.audioRecStopButton).performClick();
        File voice = bytes(new File(MyApplication.getMediaStorageDirectory() + "/audio", "9-Voice note.amr"), "#!AMR voice note");
        audio.findViewById(R.id.audioRecStopButton).performClick();

        imageOf(row("12", DocumentUploadRow.class)).performClick();
        choose("Upload Document");
        answer(nextRequest(), new Intent().setData(Gallery.uri(bytes(new File(context().getCacheDir(), "docs/quote.pdf"), "%PDF quote"))));
        // The stored location is read back from the row rather than taken from the picked file,
        // because the reopen check compares against whatever path the row kept.
        String document = imageOf(row("12", DocumentUploadRow.class)).getFileLocation();

        // Saved, closed and opened again: every row shows its value.
        save();
        closeForm();
        openFirstRecord();
        // Lets queued main-thread work run so the reopened rows have their values before they are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(photo.getAbsolutePath(), imageOf(row("2", ImageRow.class)).getFileLocation());
        assertEquals(clip.getAbsolutePath(), ((MyImageView) row("8", VideoRow.class).findViewById(R.id.videoImageView)).getFileLocation());
        // The audio row is checked by its duration label, because the provider's 4000 ms is shown
        // as 00:00:04.
        assertEquals("00:00:04", ((TextView) row("9", AudioRow.class).findViewById(R.id.audioDurationTextView)).getText().toString());
        assertEquals(document, imageOf(row("12", DocumentUploadRow.class)).getFileLocation());

        // Submitted (the signature is left out, which the user accepts): the form and five files,
        // the floor plan's pre-loaded image among them.
        rows(SubmitButtonRow.class).get(0).findViewById(R.id.submitButton).performClick();
        // The expected title comes from the form's string resources, so the wait matches the same
        // text the app shows.
        String incomplete = form.getString(R.string.required_fields_incomplete);
        waitUntil("the required fields question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && incomplete.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears earlier toasts so the success text can only come from this submission.
        ShadowToast.reset();
        waitUntil("the media uploaded", () -> "Form Submitted Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, service.uploadedFiles().size());
        List<Integer> types = new ArrayList<>();
        // Each upload must carry a UUID that matches its data.
        for (Kept.UploadedFile file : service.uploadedFiles()) {
            types.add(file.fileType());
            assertTrue(file.uuidMatchesData());
        }
        // A null comparator sorts in natural Integer order, so the types compare as a multiset:
        // two of type 1 and one each of 2, 3 and 4, whatever order the uploads arrived in.
        types.sort(null);
        assertEquals(List.of(1, 1, 2, 3, 4), types);
        // Every uploaded file's UUID has to appear in the first submitted form's JSON, which ties
        // each row's value to its upload.
        String submitted = service.submittedForms().get(0).formJson();
        for (Kept.UploadedFile file : service.uploadedFiles())
            assertTrue(submitted.contains(file.fileUuid()));
        // The audio row's value is also expected as this literal inline data text inside the
        // submitted JSON.
        assertTrue(submitted.contains("audio;base64,<M|e|D|1|A>"));
        // Row "2" submits a single entry even though a second image slot was added.
        assertEquals(1, new org.json.JSONObject(submitted).getJSONArray("2").length());

        // The online revision, on a device without the local copy (deleted as the forms list does):
        // its rows download what was uploaded.
        closeForm();
        DatabaseHelper db = new DatabaseHelper(main);
        db.open();
        // The record is read before deletion so its id can be compared with the revision that
        // opens later.
        FormRecord local = MyApplication.getCurrentFormRecord();
        db.deleteRecord(MySQLiteHelper.TablesEnum.FORM_RECORD, local.getId());
        db.deleteRecord(MySQLiteHelper.TablesEnum.ADDRESS, local.getAddressId());
        db.deleteStartedForms(local.getId());
        db.close();
        TabHost tabs = (TabHost) main.findViewById(R.id.tabHost);
        // Tab index 1 holds the online forms list used below.
        tabs.setCurrentTab(1);
        ListView online = (ListView) main.findViewById(R.id.formsOnlineListView);
        waitUntil("the online records", () -> online.getAdapter() != null && online.getAdapter().getCount() > 0);
        // Clicks item 0 using the adapter's own view for it, which opens the revisions dialog for
        // the first online record.
        online.performItemClick(online.getAdapter().getView(0, null, online), 0, 0);
        waitUntil("the revisions", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.revisionsListView) != null);
        ListView revisions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.revisionsListView);
        revisions.performItemClick(null, 0, 0);
        // The revision counts as opened only once the current record differs from the deleted one,
        // its started form for form 200 has a non-zero id, and an activity start is queued.
        waitUntil("the revision opened", () -> MyApplication.getCurrentFormRecord().getId() != local.getId()
                && MyApplication.getCurrentFormRecord().getStartedForm(200).getId() != 0
                && shadowOf(main).peekNextStartedActivity() != null);
        // Drains every queued activity start and keeps the last one, which is the intent showForm
        // displays.
        Intent opened = null;
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity())
            opened = next;
        showForm(opened);

        MyImageView image = imageOf(row("2", ImageRow.class));
        // Before the download the row is in its online state; the wait below ends when that flag
        // turns false.
        assertTrue(image.isOnlineImage());
        image.performClick();
        choose("Download Photo");
        waitUntil("the photo", () -> !image.isOnlineImage());
        // The downloaded file must decode as a bitmap 100 pixels wide.
        assertEquals(100, BitmapFactory.decodeFile(image.getFileLocation()).getWidth());

        MyImageView video = (MyImageView) row("8", VideoRow.class).findViewById(R.id.videoImageView);
        video.performClick();
        choose("Download Video");
        waitUntil("the video", () -> !video.isOnlineImage());
        assertEquals("mp4 walk-through", text(new File(video.getFileLocation())));

        AudioRow voiceRow = row("9", AudioRow.class);
        View download = voiceRow.findViewById(R.id.downloadImageView);
        // The voice row offers a download icon while only the online copy exists, and the icon
        // turns GONE once the note is fetched.
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        waitUntil("the voice note", () -> download.getVisibility() == View.GONE);
        // The duration comes back from the downloaded file through the same 4000 ms media info as
        // before.
        assertEquals("00:00:04", ((TextView) voiceRow.findViewById(R.id.audioDurationTextView)).getText().toString());
    }
}
