/*
 * Robolectric tests of form 200's photo rows, built on the shared steps of J11MediaRowsTest. Each
 * test opens the stored record and drives an ImageRow (key "2", or "4" for the floor plan) through
 * its option dialog. It then answers the camera or gallery request the form made and checks the
 * MyImageView's loaded flag and file location. Native graphics mode makes the PNGs written by png
 * decode into real pixels, so a colour can be read back after the record is reopened.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.fendefen.captureit.controls.ImageRow;
import com.fendefen.captureit.controls.MyImageView;
import com.fendefen.captureit.helpers.MyApplication;

import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** J11: photo rows: take or import a photo, its thumbnail, extra images. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J11PhotoRowTest extends J11MediaRowsTest {

    @Test
    public void takenPhotoShowsItsThumbnailInTheRow() throws Exception {
        openMediaRecord();
        ImageRow photos = row("2", ImageRow.class);
        // takePhoto writes a red PNG at the EXTRA_OUTPUT path of the capture request and answers
        // with an empty intent, so the row has to find the photo at the path it chose itself.
        File photo = takePhoto(imageOf(photos), Color.RED);

        MyImageView view = imageOf(photos);
        assertTrue(view.isUserMediaLoaded());
        assertEquals(photo.getAbsolutePath(), view.getFileLocation());
        TestSupport.screenshot(form, "j11-photo");
    }

    @Test
    public void galleryPhotoInAnExtraSlotLeavesTheMainImage() throws Exception {
        openMediaRecord();
        ImageRow photos = row("2", ImageRow.class);
        File main = takePhoto(imageOf(photos), Color.RED);
        // Two clicks add two slots; the one at index 1 gets the gallery image and the one at index
        // 2 stays empty, to check that an empty slot survives save and reopen.
        photos.findViewById(R.id.addImageButton).performClick();
        photos.findViewById(R.id.addImageButton).performClick();
        ViewGroup images = (ViewGroup) photos.findViewById(R.id.imageLayout);
        MyImageView extra = (MyImageView) images.getChildAt(1);
        extra.performClick();
        choose("Choose From Gallery");
        File picked = png(new File(context().getCacheDir(), "gallery/garden.png"), Color.GREEN);
        answer(nextRequest(), new Intent().setData(Gallery.uri(picked)));

        assertTrue(extra.isUserMediaLoaded());
        assertTrue(extra.getFileLocation().startsWith(MyApplication.getMediaStorageDirectory().getAbsolutePath()));
        assertEquals(main.getAbsolutePath(), imageOf(photos).getFileLocation());
        String copy = extra.getFileLocation();

        // Saved and opened again: each image back in its own place, the empty slot still empty.
        save();
        // Closing and reopening from the Local Records list makes every check below read what save
        // stored, not the live views.
        closeForm();
        openFirstRecord();
        photos = row("2", ImageRow.class);
        images = (ViewGroup) photos.findViewById(R.id.imageLayout);
        assertEquals(main.getAbsolutePath(), imageOf(photos).getFileLocation());
        assertEquals(copy, ((MyImageView) images.getChildAt(1)).getFileLocation());
        assertEquals("", ((MyImageView) images.getChildAt(2)).getFileLocation());
        // Pixel (5, 5) of the reopened main image must still be red, so the bitmap was decoded
        // again from the camera's file and not only its path kept.
        assertEquals(Color.RED, ((android.graphics.drawable.BitmapDrawable) imageOf(photos).getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void removingOneOfFiveExtraImagesLetsAnotherBeAdded() throws Exception {
        openMediaRecord();
        ImageRow photos = row("2", ImageRow.class);
        // Five clicks add five slots, and the button is disabled after them, so no sixth can be
        // added until one is removed.
        for (int i = 0; i < 5; i++)
            photos.findViewById(R.id.addImageButton).performClick();
        assertFalse(photos.findViewById(R.id.addImageButton).isEnabled());
        MyImageView extra = (MyImageView) ((ViewGroup) photos.findViewById(R.id.imageLayout)).getChildAt(1);
        // The slot is filled first, so the removal under test frees a used slot.
        takePhoto(extra, Color.BLUE);
        extra.performClick();
        choose("Remove Photo");
        assertTrue(photos.findViewById(R.id.addImageButton).isEnabled());
    }

    @Test
    public void cachedPreloadedImageIsTheRowsImage() throws Exception {
        openMediaRecord();                 // downloads the floor plan template into the cache
        // The template is cached under a fixed name in media storage; waiting for that file before
        // closing lets the reopened form find it.
        waitUntil("the cached template", () -> new File(MyApplication.getMediaStorageDirectory(), "preLoadedfloorplan-template.photo").exists());
        closeForm();
        openFirstRecord();                 // nothing saved: the row starts from the cached copy
        ImageRow plan = row("4", ImageRow.class);
        assertTrue(imageOf(plan).isUserMediaLoaded());
        // The row validates with nothing saved, so the cached copy counts as the row's answer.
        assertTrue(plan.validateRow());
    }

    @Test
    public void galleryPhotoIsCopiedIntoTheRecordsFolder() throws Exception {
        openMediaRecord();
        MyImageView image = imageOf(row("2", ImageRow.class));
        image.performClick();
        choose("Choose From Gallery");
        File picked = png(new File(context().getCacheDir(), "gallery/porch.png"), Color.BLUE);
        answer(nextRequest(), new Intent().setData(Gallery.uri(picked)));
        // The expected folder is media storage plus the current record's instance id, one folder
        // per record.
        File folder = new File(MyApplication.getMediaStorageDirectory(), String.valueOf(MyApplication.getCurrentFormRecord().getInstanceId()));
        assertEquals(folder, new File(image.getFileLocation()).getParentFile());
    }
}
