package com.fendefen.captureit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/** Steps shared by the submit and online-record tests: a stored record opened from the forms list. */
public abstract class RecordSteps extends AppTest {

    /** Stores a record at 12 Park Row with one started form, as MultiSelectFormFragment does. */
    protected static StartedForm storeRecord(int userId, int formId, String savedJson) {
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        FormAddress address = new FormAddress();
        address.setAddressLine1("12 Park Row");
        address.setCity("Leeds");
        address.setPostcode("LS1 5HD");
        address.setUprn("72001001");
        address = db.insertAddress(address);
        FormRecord record = new FormRecord();
        record.setUserId(userId);
        record.setAddressId(address.getId());
        record.setDateCreated(new Date());
        record.setFormAddress(address);
        record = db.insertFormRecord(record);
        StartedForm started = new StartedForm();
        started.setFormId(formId);
        started.setSavedFormJson(savedJson);
        started.setFormRecordId(record.getId());
        started = db.insertStartedForm(started);
        db.close();
        return started;
    }

    /** Logs on and opens the newest record of the forms list as a tap on its row does. */
    protected static FormsActivity logOnAndOpen(String user, String password) throws Exception {
        MainActivity main = start();
        typeAndLogin(main, user, password);
        waitUntil("the forms list", () -> shownFragment(main) instanceof FormsListFragment);
        ListView list = (ListView) main.findViewById(R.id.formsListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FormsActivity.class, opened).setup().get();
    }

    /** A small JPEG photo file. */
    protected static String photo(String name) throws Exception {
        File file = new File(context().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(name.hashCode());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    protected static StartedForm startedForm(int id) {
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        StartedForm started = db.getStartedFormByID(id);
        db.close();
        return started;
    }
}
