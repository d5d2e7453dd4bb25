/*
 * Shows one form at a time as a table of row controls, keeps what the user enters in a local
 * database as JSON, and submits it to a web service, then uploads attached media one file at a
 * time. Most state is static and shared with the nested fragment and the condition helpers: the
 * field lists, the navigation tree rooted at root, the rows of the shown form, currentStartedForm
 * and hasChanges. addFormItemsToList must build the field lists and tree before startNewForm,
 * whose fragment then runs loadForm, populateForm and RefreshNavigationView in that order. Saving
 * runs SaveFormAsyncTask, saveStartedFormToDb and getDataFromForm. Submitting continues through
 * sendSubmitData, ServiceSaveForm, then a check, send and recheck loop over the queued media
 * files.
 */
package com.fendefen.captureit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.BreadCrumbItem;
import com.fendefen.captureit.classes.Column;
import com.fendefen.captureit.classes.Condition;
import com.fendefen.captureit.classes.ConditionBranch;
import com.fendefen.captureit.classes.ConditionLeaf;
import com.fendefen.captureit.classes.ConditionTree;
import com.fendefen.captureit.classes.CustomDrawerLayout;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.FormMedia;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.NavigationDrawerItem;
import com.fendefen.captureit.classes.NavigationTreeDrawerItem;
import com.fendefen.captureit.classes.PendingForm;
import com.fendefen.captureit.classes.SavedData;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.classes.SummarySetup;
import com.fendefen.captureit.classes.SurfaceView.MyGLSurfaceView;
import com.fendefen.captureit.classes.SurfaceView.WarpGrid.Vector3;
import com.fendefen.captureit.classes.TreeView.TreeViewNavigationNode;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.controls.AddressRow;
import com.fendefen.captureit.controls.AudioRow;
import com.fendefen.captureit.controls.CalculationRow;
import com.fendefen.captureit.controls.CheckGroupRow;
import com.fendefen.captureit.controls.ConfigurableGridRow;
import com.fendefen.captureit.controls.CustomTableRow;
import com.fendefen.captureit.controls.DateGroupRow;
import com.fendefen.captureit.controls.DateTimeRow;
import com.fendefen.captureit.controls.DocumentRow;
import com.fendefen.captureit.controls.DocumentUploadRow;
import com.fendefen.captureit.controls.DrawableView;
import com.fendefen.captureit.controls.EditTextRow;
import com.fendefen.captureit.controls.GridRow;
import com.fendefen.captureit.controls.ImageRow;
import com.fendefen.captureit.controls.LabelRow;
import com.fendefen.captureit.controls.LookupDropdownRow;
import com.fendefen.captureit.controls.MultiSelectGroupRow;
import com.fendefen.captureit.controls.MyImageView;
import com.fendefen.captureit.controls.NumericSummaryRow;
import com.fendefen.captureit.controls.RadioGroupRow;
import com.fendefen.captureit.controls.SelectGroupRow;
import com.fendefen.captureit.controls.SubFormRow;
import com.fendefen.captureit.controls.TextAreaRow;
import com.fendefen.captureit.controls.TextSummaryRow;
import com.fendefen.captureit.controls.TimeRow;
import com.fendefen.captureit.controls.VideoRow;
import com.fendefen.captureit.fragments.AddressLookupDialog;
import com.fendefen.captureit.fragments.NavigationDrawerFragment;
import com.fendefen.captureit.fragments.NavigationTreeViewFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.EncryptionClass;
import com.fendefen.captureit.helpers.FormBuilder;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;
import com.fendefen.captureit.helpers.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of both the drawer of top-level forms and the sub-form tree. Fields are
 * mostly static so the static condition helpers (eval, UpdateRow, ResetRow) and FormsFragment can
 * reach the current layout, rows and tree without holding an activity reference.
 */
public class FormsActivity extends ActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, NavigationTreeViewFragment.NavigationDrawerCallbacks {

    //Constants
    public final static int IMAGE_VIEW = 10;
    /**
     * With IMAGE_VIEW above, these are view-type codes compared with
     * MyApplication.getCurrentViewType() in onActivityResult, so a returned file or bitmap is
     * routed to a MyImageView, a DrawableView or a document row.
     */
    public final static int DRAWABLE_VIEW = 20;
    public final static int DOCUMENT_VIEW = 30;
    /**
     * Request codes passed to startActivityForResult. onActivityResult branches on them to locate
     * the resulting file and build any thumbnail. Request code 1 is kept apart for the address
     * lookup dialog.
     */
    public final static int CAPTURE_IMAGE = 100;
    public final static int CAPTURE_VIDEO = 101;
    public final static int CAPTURE_AUDIO = 102;
    public final static int IMPORT_IMAGE = 200;
    public final static int IMPORT_VIDEO = 201;
    public final static int IMPORT_DOCUMENT = 202;
    public final static int IMPORT_IMAGE_FULL = 203;
    public final static int BAR_CODE_SCAN = 204;
    public final static int FULLSCREEN_EDIT = 205;
    public final static int SPEECH_TO_TEXT = 206;
    /**
     * Results returned by SaveFormAsyncTask.doInBackground and computed by Autosave. Any exception
     * thrown while saving is turned into SAVE_TO_DB_FAIL.
     */
    private final static int SAVE_TO_DB_FAIL = 402;
    private final static int SAVE_TO_DB_SUCCESS = 401;
    /**
     * Method codes for SaveFormAsyncTask. After the save finishes, they choose the next step:
     * submit, load another top-level form, show a sub-form, finish the activity, or nothing.
     */
    public final static int SUBMITTING = 301;
    public final static int CHANGING_FORM = 300;
    public final static int NAVIGATION = 303;
    public final static int CLOSING = 302;
    public final static int SAVING = 304;
    /**
     * Key of the array of per-row objects in the saved JSON. It must match the savedata field that
     * Gson fills in SavedData, or getHashMapFromList finds no rows.
     */
    private static final String SAVE_DATA = "savedata";
    /**
     * Id of the form on screen, which may be a sub-form. yOffsets and the breadcrumb click test
     * are keyed on it. topLevelFormID is the id used for saving and submission.
     */
    public static int formID;
    /**
     * Table holding the rows of the shown form. Each FormsFragment replaces it with the table from
     * its own layout. The static helpers find rows in it by tag, so it must belong to the fragment
     * on screen.
     */
    public static TableLayout formViewLayout;
    /**
     * Set in onCreate so breadcrumb clicks in FormsFragment can create a SaveFormAsyncTask through
     * getInstance().
     */
    private static FormsActivity formsActivity;
    /**
     * Reset and set by getDataFromForm(true) when a required row does not validate.
     * createFormSubmissionService reads it to ask the user before sending.
     */
    private static boolean requiredFieldIncomplete;
    /**
     * Root of the navigation tree. addFormItemsToList rebuilds it for each top-level form, and the
     * sub-form tree and breadcrumbs read it.
     */
    private static TreeViewNavigationNode root;
    /**
     * True once a row reports an edit through setHasChanges. It is cleared after a successful save
     * or a form change. It decides whether autosave runs, whether closing asks to save and whether
     * changing form saves first.
     */
    private static boolean hasChanges = false;
    /**
     * Data-holding items of the top-level form and all its sub-forms, labels and submit buttons
     * excluded. Their itemTag is the full bracketed path. While values are collected, fields whose
     * rows are on screen are moved into exemptFields and appended back afterwards.
     */
    private static ArrayList<FormItem> formFields = new ArrayList<>();
    /**
     * Every item of the form tree, labels and submit buttons included. setSavedJSON reads it to
     * build an empty save skeleton.
     */
    private static ArrayList<FormItem> allFields = new ArrayList<>();
    /**
     * Collects the fields read from the rows on screen during one save or submit. Only the
     * remaining formFields are filled from cached data. Afterwards these are added back to
     * formFields, which moves them to the end of the list.
     */
    private static ArrayList<FormItem> exemptFields = new ArrayList<>();
    private static Context context;
    /**
     * Scroll position per form id, stored when leaving a form and restored by the fragment's
     * layout listener. It is cleared when the top-level form changes.
     */
    private static HashMap<Integer, Integer> yOffsets = new HashMap<>();
    private static FormBuilder formBuilder = new FormBuilder();
    /**
     * Id of the form chosen in the drawer. Sub-form navigation leaves it unchanged. The started
     * form, the pending form and the web service calls are all keyed on it.
     */
    private static int topLevelFormID;
    private static StartedForm currentStartedForm;
    /**
     * Rows FormBuilder built for the shown form. getDataFromForm reads values only from these
     * rows, so only the sub-form on screen is read live.
     */
    private static ArrayList<TableRow> tableRows;
    /**
     * Working buffers of getDataFromForm. When submitting, saveData collects every tag into one
     * object. When saving, each row gets its own object appended to formDataArray.
     */
    private static JSONObject saveData;
    private static JSONArray formDataArray;
    private static ScrollView scrollView;
    private static int mediaCount;
    private static MyGLSurfaceView mGLView;
    private static NavigationDrawerFragment navigationDrawerFragment;
    private static NavigationTreeViewFragment navigationTreeViewFragment;
    /**
     * A single dialog shared by the save, submit and upload tasks. Each task retitles it rather
     * than creating its own, and every ending path dismisses it.
     */
    private static ProgressDialog progress;
    /**
     * Id of the form whose condition list eval(Integer) indexes. UpdateRowForConditionGroup sets
     * it before evaluating.
     */
    private static int currentConditionFormID;
    private CharSequence title;
    private DialogFragment dialogFrag;
    /**
     * Set to -1 before the first media check and incremented when that check finds missing files,
     * so the first upload pass runs with 0. ServiceSaveFormFile shows the re-attempt title
     * whenever this is not 0 or the dialog is hidden.
     */
    private int failedCounter;
    /**
     * Count of files sent in the current pass. It is incremented before each upload task, so the
     * dialog reads "1 of 3" while the first of three is sent.
     */
    private int currentMedia = 0;
    /**
     * Queue size when the pass started. The queue shrinks as files are confirmed, so this keeps
     * the "of N" total fixed.
     */
    private int mediaCountUnchanging = 0;
    /**
     * False when the connection is neither wifi nor mobile data the user allows. The form JSON is
     * still sent, but submitMedia then stores the files for later instead of uploading.
     */
    private boolean submitMedia = true;
    /**
     * Held for the length of an upload pass. It is acquired in submitMedia and released when the
     * queue empties, the check fails, or media are stored for later.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Runs autosave on the main looper, so Autosave executes on the UI thread.
     */
    private Handler autosaveHandler = new Handler(Looper.getMainLooper());

    /**
     * Static so row controls can flag edits without a reference to the activity.
     */
    public static void setHasChanges(boolean _hasChanges) {
        hasChanges = _hasChanges;
    }

    public static FormsActivity getInstance() {
        return formsActivity;
    }

    /**
     * Sets the static context and instance first, because the progress dialog, the async tasks and
     * the static helpers all use them. The wake lock is created here but only acquired during a
     * media upload pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms);
        context = this;
        formsActivity = this;
        progress = new ProgressDialog(context, R.style.DarkPopUpTheme);
        setUpNavigationDrawer();
        currentStartedForm = new StartedForm();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK), "My wakelook");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // First autosave after 120000 ms, that is two minutes. The runnable then reschedules
        // itself at the same interval until onStop removes it.
        autosaveHandler.postDelayed(autosaveRunnable, 120000);
    }

    @Override
    protected void onStop() {
        // Removing the callback stops autosave while the activity is not visible. onStart
        // schedules it again.
        autosaveHandler.removeCallbacks(autosaveRunnable);
        super.onStop();
    }

    /**
     * Saves and then reposts itself, so autosave keeps running every two minutes between onStart
     * and onStop.
     */
    public Runnable autosaveRunnable = new Runnable() {
        @Override
        public void run() {
            Autosave();
            autosaveHandler.postDelayed(this, 120000);
        }
    };

    /**
     * Saves on the calling UI thread, unlike SaveFormAsyncTask, and only when there are unsaved
     * edits. On success it clears hasChanges and refreshes the drawer. Success or failure is shown
     * as a toast.
     */
    private void Autosave() {
        if (hasChanges) {
            int result = 0;
            String message;
            try {
                saveStartedFormToDb();
                result = SAVE_TO_DB_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                result = SAVE_TO_DB_FAIL;
            }
            if (result == SAVE_TO_DB_FAIL) {
                message = context.getString(R.string.form_save_error);
            } else {
                message = context.getString(R.string.form_data_saved);
                hasChanges = false;
                navigationDrawerFragment.adapter.notifyDataSetChanged();
            }
            updateUser(message);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, boolean startUp) {
        // The position is resolved through MyApplication's drawer item list to the id of the
        // chosen top-level form.
        int newFormId = MyApplication.getNavigationDrawerItem(position).getFormId();

        // Check if the current form has changed
        if (hasChanges && !startUp) {
            // With unsaved edits, the current form is saved first. SaveFormAsyncTask's
            // CHANGING_FORM branch then repeats the reload steps below. At start-up there is
            // nothing to save, so the form loads directly.
            new SaveFormAsyncTask(CHANGING_FORM, newFormId, false).execute();
        } else {
            // addFormItemsToList only appends, so the field lists and stored scroll offsets of the
            // previous form are cleared first.
            formFields.clear();
            allFields.clear();
            yOffsets.clear();
            hasChanges = false;

            topLevelFormID = newFormId;

            currentStartedForm = MyApplication.getCurrentFormRecord().getStartedForm(topLevelFormID);
            HashMap<String, FormItemData> dataHashMap = null;
            Gson gson = new Gson();

            // Local saved data is used only to decide the starting visibility of hidden-by-default
            // sub-forms while the tree is built. A null savedData leaves dataHashMap null, and
            // those sub-forms start hidden.
            SavedData savedData = gson.fromJson(currentStartedForm.getSavedFormJson(), SavedData.class);
            // Online forms store an object keyed by tag, not the local savedata array, so their
            // JSON is not read as SavedData.
            if (savedData != null && !currentStartedForm.isOnlineForm()) {
                dataHashMap = getHashMapFromList(savedData);
            }

            // Builds formFields, allFields and the navigation tree for the whole form, starting
            // from the top level with an empty tag prefix and no parent.
            addFormItemsToList(newFormId, "", dataHashMap, null);
            // Online data is turned into the local format once, and the flag is cleared, so later
            // loads and saves take the local path.
            if (currentStartedForm.isOnlineForm()) {
                currentStartedForm.setSavedFormJson(convertOnlineDataToLocal());
                currentStartedForm.setOnlineForm(false);
            }
            // A form never saved has an empty string as its saved JSON. It is replaced by a
            // skeleton listing every field as empty, so populateForm has entries to read.
            if (!currentStartedForm.isOnlineForm() && currentStartedForm.getSavedFormJson() != null && currentStartedForm.getSavedFormJson().equals("")) {
                setSavedJSON();
            }

            if (navigationTreeViewFragment != null) {
                navigationTreeViewFragment.adapter.notifyDataSetChanged();
            }
            // Not moving up, so the sub-form slides in with the forward animation.
            startNewForm(newFormId, false);
        }
    }

    /**
     * Converts online saved values to the local savedata format by building a throwaway row
     * control for each field and round-tripping the value: setValueForRowOnlineForm loads it and
     * getSaveValuesFromRow reads it back. The result has the shape
     * {"savedata":[{"12":{...}},...]}. If parsing fails, the result is "{}" because the array is
     * only added at the end.
     */
    private String convertOnlineDataToLocal() {
        JSONObject saveDataObject = new JSONObject();

        try {
            JSONArray saveData = new JSONArray();
            JSONObject saveValues = new JSONObject(currentStartedForm.getSavedFormJson());
            // Field types with no case below, such as subform or formLabel, leave customTableRow
            // null and get no entry.
            for (FormItem currentFormItem : formFields) {
                CustomTableRow customTableRow = null;
                int formID = currentFormItem.getFormId();
                switch (currentFormItem.type) {
                    // "image" has no body and falls through, so it is built exactly like
                    // "additionalPhoto". "editableImage" likewise shares "advancedDrawing".
                    case "image":

                    case "additionalPhoto":
                        ImageRow imageRow = new ImageRow(this, currentFormItem.defaultVisibility);
                        imageRow.initialiseRow(this, currentFormItem, false, false, false);
                        imageRow.setTag(currentFormItem.itemTag);
                        imageRow.formId = formID;
                        customTableRow = imageRow;
                        break;
                    case "editableImage":

                    case "advancedDrawing":
                        ImageRow editable = new ImageRow(this, currentFormItem.defaultVisibility);
                        editable.initialiseRow(this, currentFormItem, true, false, false);
                        editable.setTag(currentFormItem.itemTag);
                        customTableRow = editable;
                        break;
                    case "input":
                        EditTextRow editTextRow = new EditTextRow(this, currentFormItem.defaultVisibility);
                        editTextRow.initialiseRow(this, currentFormItem, true, false, false);
                        editTextRow.setTag(currentFormItem.itemTag);
                        editTextRow.formId = formID;
                        // Groups the field's dependencies by the id of the control they watch:
                        // each controlId maps to a list, created on first use. Several cases below
                        // repeat this grouping.
                        for (Dependency dep : currentFormItem.conditional) {
                            if (editTextRow.conditions.containsKey(dep.controlId))
                                editTextRow.conditions.get(dep.controlId).add(dep);
                            else {
                                editTextRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                editTextRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = editTextRow;
                        break;
                    case "numeric":
                        EditTextRow numericRow = new EditTextRow(this, currentFormItem.defaultVisibility);
                        numericRow.initialiseRow(this, currentFormItem, true, false, true);
                        numericRow.setTag(currentFormItem.itemTag);
                        for (Dependency dep : currentFormItem.conditional) {
                            if (numericRow.conditions.containsKey(dep.controlId))
                                numericRow.conditions.get(dep.controlId).add(dep);
                            else {
                                numericRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                numericRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = numericRow;
                        break;
                    case "currency":
                        EditTextRow currencyRow = new EditTextRow(this, currentFormItem.defaultVisibility);
                        currencyRow.initialiseRow(this, currentFormItem, true, false, true);
                        currencyRow.setTag(currentFormItem.itemTag);
                        for (Dependency dep : currentFormItem.conditional) {
                            if (currencyRow.conditions.containsKey(dep.controlId))
                                currencyRow.conditions.get(dep.controlId).add(dep);
                            else {
                                currencyRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                currencyRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = currencyRow;
                        break;
                    case "textarea":
                        EditTextRow textAreaRow = new EditTextRow(this, currentFormItem.defaultVisibility);
                        textAreaRow.initialiseRow(this, currentFormItem, false, false, false);
                        textAreaRow.setTag(currentFormItem.itemTag);
                        textAreaRow.formId = formID;
                        customTableRow = textAreaRow;
                        break;
                    case "password":
                        EditTextRow passwordRow = new EditTextRow(this, currentFormItem.defaultVisibility);
                        passwordRow.initialiseRow(this, currentFormItem, true, true, false);
                        passwordRow.setTag(currentFormItem.itemTag);
                        passwordRow.formId = formID;
                        customTableRow = passwordRow;
                        break;
                    case "docusign":
                        ImageRow docusignRow = new ImageRow(this, currentFormItem.defaultVisibility);
                        docusignRow.initialiseRow(this, currentFormItem, false, true, false);
                        docusignRow.setTag(currentFormItem.itemTag);
                        docusignRow.formId = formID;
                        customTableRow = docusignRow;
                        break;
                    case "selectGroup":
                        // Index 0 holds the placeholder, so each child label is shifted by one.
                        // Three children give a four-entry array: placeholder, then labels 1 to 3.
                        int i = currentFormItem.child.size();
                        int item;
                        String[] selectionItems = new String[i + 1];
                        selectionItems[0] = "Please Select...";
                        for (item = 0; item < i; item++)
                            selectionItems[item + 1] = currentFormItem.child.get(item).label;
                        SelectGroupRow selectGroupRow = new SelectGroupRow(this, currentFormItem.defaultVisibility);
                        selectGroupRow.initialiseRow(this, selectionItems, currentFormItem.required);
                        selectGroupRow.setTag(currentFormItem.itemTag);
                        selectGroupRow.formId = formID;
                        for (Dependency dep : currentFormItem.conditional) {
                            if (selectGroupRow.conditions.containsKey(dep.controlId))
                                selectGroupRow.conditions.get(dep.controlId).add(dep);
                            else {
                                selectGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                selectGroupRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = selectGroupRow;
                        break;
                    // Unlike selectGroup, the multi-select list has no placeholder entry, so there
                    // are exactly as many items as children.
                    case "multiSelectGroup":
                        int childrenSize = currentFormItem.child.size();
                        int item1;
                        String[] multiSelectItems = new String[childrenSize];
                        for (item1 = 0; item1 < childrenSize; item1++)
                            multiSelectItems[item1] = currentFormItem.child.get(item1).label;
                        MultiSelectGroupRow multiSelectGroupRow = new MultiSelectGroupRow(this, currentFormItem.defaultVisibility);
                        multiSelectGroupRow.initialiseRow(this, multiSelectItems, currentFormItem.required);
                        multiSelectGroupRow.setTag(currentFormItem.itemTag);
                        TableRow.LayoutParams rowParams;
                        // Fixed row height of 400 on tablets and 800 on phones, with weight 1
                        // taking the available width.
                        if (MyApplication.isTablet(this)) {
                            rowParams = new TableRow.LayoutParams(0,
                                    400, 1);
                            multiSelectGroupRow.setLayoutParams(rowParams);
                        } else {
                            rowParams = new TableRow.LayoutParams(0,
                                    800, 1);
                            multiSelectGroupRow.setLayoutParams(rowParams);
                        }
                        for (Dependency dep : currentFormItem.conditional) {
                            if (multiSelectGroupRow.conditions.containsKey(dep.controlId))
                                multiSelectGroupRow.conditions.get(dep.controlId).add(dep);
                            else {
                                multiSelectGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                multiSelectGroupRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = multiSelectGroupRow;
                        break;
                    case "dateGroup":
                        DateGroupRow dateGroupRow = new DateGroupRow(this, currentFormItem.defaultVisibility);
                        dateGroupRow.initialiseRow(this, currentFormItem.isReadOnly);
                        dateGroupRow.setTag(currentFormItem.itemTag);
                        dateGroupRow.formId = formID;
                        customTableRow = dateGroupRow;
                        break;
                    case "time":
                        TimeRow timeRow = new TimeRow(this, currentFormItem.defaultVisibility);
                        timeRow.initialiseRow(this, currentFormItem.isReadOnly);
                        customTableRow = timeRow;
                        timeRow.formId = formID;
                        timeRow.setTag(currentFormItem.itemTag);
                        break;
                    case "datetime":
                        DateTimeRow dateTimeRow = new DateTimeRow(this, currentFormItem.defaultVisibility);
                        dateTimeRow.initialiseRow(this, currentFormItem.isReadOnly);
                        dateTimeRow.setTag(currentFormItem.itemTag);
                        dateTimeRow.formId = formID;
                        customTableRow = dateTimeRow;
                        break;
                    case "checkGroup":
                        CheckGroupRow checkGroupRow = new CheckGroupRow(this, currentFormItem.defaultVisibility);
                        checkGroupRow.initialiseRow(this, currentFormItem.default_value);
                        TableRow.LayoutParams switchParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        switchParams.setMargins(0, 0, 0, 0);
                        checkGroupRow.setLayoutParams(switchParams);
                        checkGroupRow.setTag(currentFormItem.itemTag);
                        checkGroupRow.formId = formID;
                        for (Dependency dep : currentFormItem.conditional) {
                            if (checkGroupRow.conditions.containsKey(dep.controlId))
                                checkGroupRow.conditions.get(dep.controlId).add(dep);
                            else {
                                checkGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                checkGroupRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = checkGroupRow;
                        break;
                    case "address":
                        AddressRow addressRow = new AddressRow(this, currentFormItem.defaultVisibility);
                        addressRow.initialiseRow(this, currentFormItem);
                        addressRow.setTag(currentFormItem.itemTag);
                        addressRow.formId = formID;
                        customTableRow = addressRow;
                        break;
                    case "radioGroup":
                        RadioGroupRow radioGroupRow = new RadioGroupRow(this, currentFormItem.defaultVisibility);
                        radioGroupRow.initialiseRow(this, currentFormItem);
                        radioGroupRow.setTag(currentFormItem.itemTag);
                        radioGroupRow.formId = formID;
                        for (Dependency dep : currentFormItem.conditional) {
                            if (radioGroupRow.conditions.containsKey(dep.controlId))
                                radioGroupRow.conditions.get(dep.controlId).add(dep);
                            else {
                                radioGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                radioGroupRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        radioGroupRow.dependencyList = currentFormItem.conditional;
                        customTableRow = radioGroupRow;
                        break;
                    case "grid":
                        GridRow gridRow = new GridRow(this, currentFormItem.defaultVisibility);
                        gridRow.initialiseRow(this, currentFormItem);
                        gridRow.setTag(currentFormItem.itemTag);
                        customTableRow = gridRow;
                        break;
                    case "configurableGrid":
                        ConfigurableGridRow configurableGridRow = new ConfigurableGridRow(this, currentFormItem.defaultVisibility);
                        configurableGridRow.initialiseRow(this, currentFormItem);
                        configurableGridRow.setTag(currentFormItem.itemTag);
                        customTableRow = configurableGridRow;
                        break;
                    case "video":
                        VideoRow videoRow = new VideoRow(this, currentFormItem.defaultVisibility);
                        videoRow.initialiseRow(this, currentFormItem);
                        videoRow.setTag(currentFormItem.itemTag);
                        videoRow.formId = formID;
                        customTableRow = videoRow;
                        break;
                    case "audio":
                        AudioRow audioRow = new AudioRow(this, currentFormItem.defaultVisibility);
                        audioRow.initialiseRow(this, currentFormItem);
                        audioRow.setTag(currentFormItem.itemTag);
                        audioRow.formId = formID;
                        customTableRow = audioRow;
                        break;
                    case "sketch":
                        ImageRow sketchRow = new ImageRow(this, currentFormItem.defaultVisibility);
                        sketchRow.initialiseRow(this, currentFormItem, false, false, true);
                        sketchRow.setTag(currentFormItem.itemTag);
                        customTableRow = sketchRow;
                        break;
                    case "displaytext":
                        TextAreaRow displayTextRow = new TextAreaRow(this, currentFormItem.defaultVisibility);
                        displayTextRow.initialiseRow(this, currentFormItem);
                        displayTextRow.setTag(currentFormItem.itemTag);
                        customTableRow = displayTextRow;
                        break;
                    case "summarynumeric":
                        NumericSummaryRow numericSummaryRow = new NumericSummaryRow(this, currentFormItem.defaultVisibility);
                        numericSummaryRow.initialiseRow(this, currentFormItem);
                        numericSummaryRow.setTag(currentFormItem.itemTag);
                        for (Dependency dep : currentFormItem.conditional) {
                            if (numericSummaryRow.conditions.containsKey(dep.controlId))
                                numericSummaryRow.conditions.get(dep.controlId).add(dep);
                            else {
                                numericSummaryRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                numericSummaryRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = numericSummaryRow;
                        break;
                    case "summarytext":
                        TextSummaryRow textSummaryRow = new TextSummaryRow(this, currentFormItem.defaultVisibility);
                        textSummaryRow.initialiseRow(this, currentFormItem);
                        textSummaryRow.setTag(currentFormItem.itemTag);
                        for (Dependency dep : currentFormItem.conditional) {
                            if (textSummaryRow.conditions.containsKey(dep.controlId))
                                textSummaryRow.conditions.get(dep.controlId).add(dep);
                            else {
                                textSummaryRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
                                textSummaryRow.conditions.get(dep.controlId).add(dep);
                            }
                        }
                        customTableRow = textSummaryRow;
                        break;
                    case "documentupload":
                        DocumentUploadRow documentUploadRow = new DocumentUploadRow(this, currentFormItem.defaultVisibility);
                        documentUploadRow.initialiseRow(this, currentFormItem, formID);
                        documentUploadRow.setTag(currentFormItem.itemTag);
                        customTableRow = documentUploadRow;
                        break;
                    case "document":
                        DocumentRow documentRow = new DocumentRow(this, currentFormItem.defaultVisibility);
                        documentRow.initialiseRow(this, currentFormItem, formID, currentFormItem.getFormRecordID());
                        documentRow.setTag(currentFormItem.itemTag);
                        customTableRow = documentRow;
                        break;
                    case "lookupDropdown":
                        LookupDropdownRow lookupDropdownRow = new LookupDropdownRow(this, currentFormItem.defaultVisibility);
                        lookupDropdownRow.initialiseRow(this, currentFormItem);
                        lookupDropdownRow.setTag(currentFormItem.itemTag);
                        TableRow.LayoutParams lookupParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        lookupDropdownRow.setLayoutParams(lookupParams);
                        customTableRow = lookupDropdownRow;
                        break;
                    case "calculator":
                        CalculationRow calculationRow = new CalculationRow(this, currentFormItem.defaultVisibility);
                        calculationRow.initialiseRow(this, currentFormItem);
                        calculationRow.setTag(currentFormItem.itemTag);
                        customTableRow = calculationRow;
                        break;
                }
                // opt returns null when the online data has no value for the tag. The row is then
                // given null, and whatever it reports is still saved.
                if (customTableRow != null) {
                    customTableRow.setValueForRowOnlineForm(saveValues.opt(currentFormItem.itemTag), currentFormItem.itemTag);
                    JSONObject rowData = new JSONObject();
                    rowData.put(currentFormItem.itemTag, customTableRow.getSaveValuesFromRow());
                    saveData.put(rowData);
                }
            }
            // The array goes under the savedata key so Gson can later read it into SavedData.
            saveDataObject.put(SAVE_DATA, saveData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return saveDataObject.toString();
    }

    /**
     * Builds a save skeleton from allFields: sub-forms as {"visible":false} and every other field
     * as {"empty":""}. Labels and submit buttons are included too. Their itemTag still holds the
     * raw field key, because only data fields had it rewritten to the full path.
     */
    private void setSavedJSON() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            for (FormItem formItem : allFields) {
                JSONObject itemJsonObject = new JSONObject();
                // A sub-form starts invisible, so hidden-by-default sub-forms stay out of the
                // navigation tree until a condition shows them.
                if (formItem.type.equals("subform")) {
                    itemJsonObject.put(formItem.itemTag, new JSONObject().put("visible", false));
                } else {
                    itemJsonObject.put(formItem.itemTag, new JSONObject().put("empty", ""));
                }
                jsonArray.put(itemJsonObject);
            }
            jsonObject.put(SAVE_DATA, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        currentStartedForm.setSavedFormJson(jsonObject.toString());
    }

    /**
     * Called when a form section is selected from the navigation tree.
     */
    @Override
    public void onNavigationTreeItemSelected(int position, boolean startUp) {
        // Ignore the click if the navigation tree fragment isn't loaded.
        if (navigationTreeViewFragment != null) {
            NavigationTreeDrawerItem selectedItem = navigationTreeViewFragment.adapter.getItem(position);
            // Tree navigation always saves first, even with no edits. SaveFormAsyncTask's
            // NAVIGATION branch then shows the chosen sub-form with the moving-up animation.
            new SaveFormAsyncTask(NAVIGATION, selectedItem.getFormId(), true).execute();
        }
    }

    public void startNewForm(int _formID, boolean movingUp) {
        //Store the Y offset for the current form (used to remember the offset when scrolling back up through sub-forms)
        if (scrollView != null) {
            // The scroll position of the outgoing form is stored under the old formID before it is
            // replaced. The fragment's layout listener restores it when that form is shown again.
            yOffsets.put(formID, scrollView.getScrollY());
        }

        // This lookup only finds a table if one is already in the view hierarchy. The new
        // fragment's onCreateView assigns its own table to formViewLayout.
        formID = _formID;
        formViewLayout = (TableLayout) findViewById(R.id.formViewLayout);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FormsFragment fragment = FormsFragment.newInstance(_formID);
        // Moving up slides the new form in from the left and the old out to the right. Otherwise
        // the forward pair is used.
        if (movingUp) {
            ft.setCustomAnimations(
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
            );
        } else {
            ft.setCustomAnimations(
                    R.anim.slide_in,
                    R.anim.slide_out
            );
        }

        // Replacing under a fixed tag keeps at most one form fragment in content_frame.
        ft.replace(R.id.content_frame, fragment, "fragment");
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour is not run. promptToSave finishes the activity itself, after
        // asking when there are unsaved edits.
        promptToSave();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is added only when the drawer is closed. KitKat and later get the menu that
        // includes printing, older versions a menu without it.
        if (!navigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getMenuInflater().inflate(R.menu.forms, menu);
            } else {
                getMenuInflater().inflate(R.menu.forms_no_print, menu);
            }
            restoreActionBar();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the image editor for the FULLSCREEN_EDIT result. The image path and tag list are only
     * passed when there is a file. onActivityResult reads the edited image from
     * MyApplication.getCurrentMediaFile(), so that must point at the same file.
     */
    public void fullscreenEdit(File file, JSONArray tagListData, boolean isDocusign) {
        Intent intent = new Intent(this, EditImageActivity.class);

        // With no file the editor starts without an image. The tag list is only sent alongside a
        // file.
        if (file != null) {
            intent.putExtra("bitmapLocation", file.getAbsolutePath());

            if (tagListData != null)
                intent.putExtra("tagListJSON", tagListData.toString());
        }

        intent.putExtra("isDocusign", isDocusign);
        startActivityForResult(intent, FULLSCREEN_EDIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saving from the menu uses SAVING, whose post-save step does nothing. Without edits the
        // user is told and no save runs.
        if (id == R.id.save_form_menu_item) {
            if (hasChanges) {
                new SaveFormAsyncTask(SAVING, 0, true).execute();
            } else {
                updateUser("No new changes to save");
            }
        } else if (id == R.id.close_form_menu_item) {
            promptToSave();
        } else if (id == R.id.gps_location) {
            populateGPS();
        } else if (id == R.id.barcode) {
            scanNow();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends the device's last known network location to the focused text field as " (latitude,
     * longitude)", for example "Site" becomes "Site (51.5, -0.12)". If either coordinate is
     * exactly 0, nothing is appended.
     */
    private void populateGPS() {
        double longitude = 0;
        double latitude = 0;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider's cached fix is read. No new location request is made, so the
        // fix may be old or absent.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location == null)
            updateUser("Please check the device's Location settings are enable.");
        try {
            // With no fix, the user has already been told. The exception from reading the
            // coordinates is caught, both stay 0, and the field is left unchanged.
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = getCurrentFocus();
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            if (longitude != 0 && latitude != 0)
                editText.setText(editText.getText().toString() + " (" + String.valueOf(latitude) + ", " + String.valueOf(longitude) + ")");
        }
    }

    /**
     * Only RESULT_OK results are processed. Each request-code branch sets file and, for visual
     * media, a thumbnail bitmap. The block at the end hands the bitmap to the current view
     * according to its view type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            Bitmap bitmap = null;
            File file = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Request code 1 is used by the address lookup dialog
            if (requestCode == 1) {
                dialogFrag.dismiss();
            } else if (requestCode == CAPTURE_IMAGE) {
                try {
                    // The current media file may be a directory. In that case the child whose name
                    // matches the current media name is taken as the captured photo.
                    file = MyApplication.getCurrentMediaFile();
                    if (file.listFiles() != null) {
                        for (File temp : file.listFiles()) {
                            if (temp.getName().equals(MyApplication.getCurrentMediaName())) {
                                file = temp;
                                break;
                            }
                        }
                    }
                    // The captured photo is shrunk in place before use, and the preview is decoded
                    // down-sampled near 200 by 200.
                    compressImage(file);
                    bitmap = MyApplication.decodeSampledBitmapFromFile(file, 200, 200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == CAPTURE_VIDEO) {
                try {
                    file = MyApplication.getCurrentMediaFile();
                    if (file.listFiles() != null) {
                        for (File temp : file.listFiles()) {
                            if (temp.getName().equals(MyApplication.getCurrentMediaName())) {
                                file = temp;
                                break;
                            }
                        }
                    }
                    // Videos get a system thumbnail of the MINI_KIND size as their preview.
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == FULLSCREEN_EDIT) {
                // The editor writes back to the current media file. It is recompressed like a
                // camera capture and decoded small for the preview.
                file = MyApplication.getCurrentMediaFile();
                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                compressImage(MyApplication.getCurrentMediaFile());
                bitmap = MyApplication.decodeSampledBitmapFromFile(file, 200, 200);

            } else if (requestCode == IMPORT_IMAGE || requestCode == IMPORT_IMAGE_FULL || requestCode == IMPORT_VIDEO || requestCode == CAPTURE_AUDIO) {

                // Picked or recorded content is opened through a read-only file descriptor from
                // the content resolver, so both provider URIs and file URIs work.
                Uri importUri = data.getData();
                if (importUri != null) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = getContentResolver().openFileDescriptor(importUri, "r");
                        if (parcelFileDescriptor != null) {
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            String fileSuffix;
                            // IMPORT_IMAGE gets .jpg and IMPORT_VIDEO gets .mp4. IMPORT_IMAGE_FULL
                            // and CAPTURE_AUDIO both take the last branch and get .amr.
                            if (requestCode == IMPORT_IMAGE) {
                                fileSuffix = ".jpg";
                            } else if (requestCode == IMPORT_VIDEO) {
                                fileSuffix = ".mp4";
                            } else {
                                fileSuffix = ".amr";
                            }
                            // If a file in this record's media directory has a path equal to the
                            // picked item's name, that file is reused. Otherwise a new path is
                            // made in the record's directory.
                            String imagePath = getImagePathFromURI(importUri);
                            File fileCheck = new File(MyApplication.getMediaStorageDirectory() + "/" + MyApplication.getCurrentFormRecord().getInstanceId());
                            boolean sameFile = false;
                            if (fileCheck.listFiles() != null) {
                                for (File temp : fileCheck.listFiles()) {
                                    if (temp.getPath().equals(imagePath)) {
                                        sameFile = true;
                                        file = temp;
                                        break;
                                    }
                                }
                            }
                            if (!sameFile)
                                file = new File(MyApplication.getNewFilePath(MyApplication.getCurrentFormRecord().getInstanceId(), fileSuffix));
                            MyApplication.setCurrentMediaFile(file);

                            // Images are decoded as mutable bitmaps and written to the record's
                            // file as JPEG at quality 100, so the stored copy is independent of
                            // the source.
                            if (requestCode == IMPORT_IMAGE || requestCode == IMPORT_IMAGE_FULL) {
                                options.inMutable = true;
                                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                                if (bitmap != null) {
                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                    fileOutputStream.flush();
                                    fileOutputStream.close();

                                    // IMPORT_IMAGE previews at a tenth of each side: 4000 by 3000
                                    // becomes 400 by 300. IMPORT_IMAGE_FULL keeps the full bitmap.
                                    if (requestCode == IMPORT_IMAGE)
                                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / 10,
                                                bitmap.getHeight() / 10);

                                    View focussedView = getCurrentFocus();
                                    if (focussedView != null) {
                                        focussedView.clearFocus();
                                    }
                                }
                            } else if (requestCode != IMPORT_VIDEO) {
                                // Reaching this branch means CAPTURE_AUDIO. The recording is
                                // copied from its real path into the record's file and the source
                                // is deleted. No bitmap is made, so the dispatch at the end does
                                // nothing for audio.
                                moveFile(getRealPathFromURI(importUri), file.getAbsolutePath());
                            } else {
                                // Imported videos are used where they are. The new path made above
                                // is replaced by the source file's real path.
                                file = new File(getRealPathFromURI(importUri));

                                // 52428800 bytes is 50 MiB. Larger videos get no thumbnail and the
                                // user is told the file is too large.
                                if (file.length() < 52428800) {
                                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                                            MediaStore.Video.Thumbnails.MINI_KIND);
                                } else {
                                    updateUser(getString(R.string.file_too_large));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (parcelFileDescriptor != null)
                                parcelFileDescriptor.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            } else if (requestCode == BAR_CODE_SCAN) {
                // The scanner returns its text under SCAN_RESULT. The text replaces the contents
                // of the focused field only when that field is an EditText.
                View view = getCurrentFocus();
                //store the information from the barcode
                String contents = data.getStringExtra("SCAN_RESULT");

                //if the view is an edittext then fill the text
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    editText.setText(contents);
                }
            } else if (requestCode == SPEECH_TO_TEXT) {
                View view = getCurrentFocus();
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    // Numeric fields accept the first recognition result only if it parses as an
                    // int: "42" is entered, while "forty two" or "4.5" give a toast instead.
                    if ((editText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
                        if (isNumber(result.get(0)))
                            editText.setText(result.get(0));
                        else
                            Toast.makeText(context, "Cannot enter word into numeric field", Toast.LENGTH_SHORT).show();
                    } else {
                        editText.setText(result.get(0));
                    }
                }
            } else if (requestCode == IMPORT_DOCUMENT) {
                // For a file URI the path is used directly. The existing comment below covers the
                // content URI case.
                Uri importUri = data.getData();
                file = new File(importUri.getPath());
                // A picker's content:// answer is no file path: its bytes are copied to a file
                // of the document's name.
                if (ContentResolver.SCHEME_CONTENT.equals(importUri.getScheme())) {
                    file = new File(getCacheDir(), new File(getImagePathFromURI(importUri)).getName());
                    try {
                        copyStream(getContentResolver().openInputStream(importUri), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The document is recorded as the current media file whatever the view type. Only
                // a DOCUMENT_VIEW receives it.
                MyApplication.setCurrentMediaFile(file);
                if (MyApplication.getCurrentViewType() == DOCUMENT_VIEW) {
                    MyImageView currentDrawableView = (MyImageView) MyApplication.getCurrentView();
                    if (currentDrawableView != null) {
                        currentDrawableView.setDocument(file);
                        // A name without a dot, as a provider may give, has no extension.
                        currentDrawableView.setFileExtension(file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".")) : "");
                        // The document row is taken as the third ancestor of the view, so the
                        // layout nesting between them must stay as it is, or this cast fails.
                        DocumentUploadRow parent = (DocumentUploadRow) currentDrawableView.getParent().getParent().getParent();
                        parent.checkDocument();
                    }
                }
            }

            // Thumbnails go to the view that started the request. An IMAGE_VIEW gets the bitmap
            // and the file path. A DRAWABLE_VIEW gets a saved image, which is null for a camera
            // capture and the bitmap otherwise.
            if (bitmap != null) {
                if (MyApplication.getCurrentViewType() == IMAGE_VIEW) {
                    MyImageView currentImageView = (MyImageView) MyApplication.getCurrentView();
                    if (currentImageView != null) {
                        currentImageView.setImageBitmap(bitmap);
                        currentImageView.setFileLocation(file.getAbsolutePath());
                        try {
                            // Tag data from the editor replaces the view's list.
                            if (data != null && data.getStringExtra("tagListJSON") != null)
                                currentImageView.tagListData = new JSONArray(data.getStringExtra("tagListJSON"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (MyApplication.getCurrentViewType() == DRAWABLE_VIEW) {
                    DrawableView currentDrawableView = (DrawableView) MyApplication.getCurrentView();
                    if (currentDrawableView != null) {
                        if (requestCode == CAPTURE_IMAGE) {
                            currentDrawableView.setSavedImage(null, null, false);
                        } else {
                            currentDrawableView.setSavedImage(bitmap, null, false);
                        }
                    }
                }

                View focussedView = getCurrentFocus();
                if (focussedView != null) {
                    focussedView.clearFocus();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // dialogFrag is only set by showAddressLookup, so this dismissal can throw after other
            // cancelled requests. The catch absorbs that.
            try {
                dialogFrag.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True only for text Integer.parseInt accepts: "007" and "-3" pass, while "3000000000", beyond
     * int range, and "1,000" do not.
     */
    private boolean isNumber(String word) {
        boolean isNumber = false;
        try {
            Integer.parseInt(word);
            isNumber = true;
        } catch (NumberFormatException nfe) {
        }

        return isNumber;
    }

    /**
     * With a provider row, the DISPLAY_NAME column of the first row is returned, which is a file
     * name rather than a path. The URI path is used only when the query returns no cursor.
     */
    private String getImagePathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // No content provider row, fall back to the URI path
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    public void scanNow() {
        // Asks an external barcode scanner app to scan in QR mode. Its answer arrives in
        // onActivityResult under BAR_CODE_SCAN.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");

        intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, BAR_CODE_SCAN);
    }

    /**
     * Puts the row tagged id back to its default visibility when its condition group is not met.
     * For a sub-form row, the tree node follows that visibility. The row's dependencies are then
     * checked again. Any failure, such as no row with that tag, is only logged.
     */
    public static void ResetRow(String id) {
        try {
            TableRow tRow = (TableRow) formViewLayout.findViewWithTag(id);

            // Get the data entry view from the row (row will contain a form label view and a data entry view so need to get the individual views)
            CustomTableRow ctr = null;
            // A row holds a label view and an entry view. The last CustomTableRow child found is
            // the one used.
            for (int tableRowIndex = 0; tableRowIndex < tRow.getChildCount(); tableRowIndex++) {
                if (tRow.getChildAt(tableRowIndex) instanceof CustomTableRow) {
                    ctr = (CustomTableRow) tRow.getChildAt(tableRowIndex);

                }
            }

            // Only "Show" and "Hide" change the visibility. Any other default leaves it as it is.
            if (ctr.getDefaultVisibility().equals("Show")) {
                tRow.setVisibility(View.VISIBLE);
                if (ctr instanceof SubFormRow) {
                    SubFormRow nodeToUpdate = (SubFormRow) ctr;
                    SetSubformVisibility(true, nodeToUpdate.subformData.formId);
                }
            }
            if (ctr.getDefaultVisibility().equals("Hide")) {
                tRow.setVisibility(View.GONE);
                if (ctr instanceof SubFormRow) {
                    SubFormRow nodeToUpdate = (SubFormRow) ctr;
                    SetSubformVisibility(false, nodeToUpdate.subformData.formId);
                }
            }
            // Runs after the visibility change, so checks that depend on this row see its new
            // state.
            ctr.checkDependencies();


        } catch (Exception ex) {
            Log.d("exception", ex.toString());
        }
    }

    /**
     * Mirrors a sub-form row's visibility onto its tree node, and rebuilds the navigation list
     * only when the value actually changes. This avoids a rebuild for each repeated show or hide.
     */
    public static void SetSubformVisibility(boolean visibility, int subformID) {
        TreeViewNavigationNode subformNode = new TreeViewNavigationNode();

        // Update the visibility of the tree node representing the subform so it can be taken account of in the navigation treeview.
        ArrayList<TreeViewNavigationNode> foundNodes = new ArrayList<>();
        // The first node FindNode reports for the id is used.
        TreeViewNavigationNode subform = root.FindNode(subformID, foundNodes).get(0);
        if (subform.visible != visibility) {
            subform.visible = visibility;
            subform.SetAllowVisibility(visibility);

            // Update the navigation treeview
            RefreshNavigationView();
        }
    }

    /**
     * Returns the index of the last child that is both visible and allowed to be visible, or -1 if
     * none is. For children [shown, hidden, shown, hidden] it returns 2. That child is drawn as
     * the last branch of its parent.
     */
    private static int getLastVisibleIndex(ArrayList<TreeViewNavigationNode> children) {
        int lastVisibleIndex = -1;

        for (TreeViewNavigationNode nav : children) {
            if (nav.visible && nav.allowVisibility) {
                lastVisibleIndex = children.indexOf(nav);
            }
        }

        return lastVisibleIndex;
    }

    private static void RefreshNavigationView() {
        // The shared hierarchy list is rebuilt from scratch: the root at depth 0 first, then each
        // visible node depth-first. The tree fragment's adapter reads this list.
        MyApplication.getCurrentHierachy().clear();
        MyApplication.getCurrentHierachy().add(new NavigationTreeDrawerItem(root.formID, root.formName, 0, true, new ArrayList<Integer>()));

        int lastVisibleIndex = getLastVisibleIndex(root.children);

        for (TreeViewNavigationNode nav : root.children) {
            RefreshNavigationView(nav, root.children.indexOf(nav) == lastVisibleIndex, new ArrayList<Integer>());
        }

        if (navigationTreeViewFragment != null) {
            navigationTreeViewFragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a node and its visible descendants. lineIndexes has one entry per ancestor level: 1
     * when that ancestor still has later visible siblings, so a connecting line continues, and 0
     * otherwise. A hidden node drops its whole subtree.
     */
    private static void RefreshNavigationView(TreeViewNavigationNode nodeToAdd, boolean lastChildOfParent, ArrayList<Integer> lineIndexes) {
        if (nodeToAdd.visible && nodeToAdd.allowVisibility) {
            // Add the current node from the tree
            MyApplication.getCurrentHierachy().add(new NavigationTreeDrawerItem(nodeToAdd.formID, nodeToAdd.formName, nodeToAdd.depth, lastChildOfParent, lineIndexes));

            // Check if any of the nodes children are visible so it can be established if they are the last visible node.
            ArrayList<Integer> newList = new ArrayList<>(lineIndexes);

            // A child of a node that is not last inherits a 1 at this level. Under a last node the
            // column stays blank. For example, a middle child of the root passes [1] to its
            // children.
            if (!lastChildOfParent) {
                newList.add(1);
            } else {
                newList.add(0);
            }

            int lastVisibleIndex = getLastVisibleIndex(nodeToAdd.children);

            // Traverse all of the nodes children recursively.
            for (TreeViewNavigationNode nav : nodeToAdd.children) {
                RefreshNavigationView(nav, nodeToAdd.children.indexOf(nav) == lastVisibleIndex, newList);
            }
        }
    }

    /**
     * Evaluates a condition group. Operator 0 is AND and 1 is OR, each stopping at the first
     * deciding leaf. A leaf is either a single condition id or a nested group. An empty AND gives
     * true, an empty OR gives false, and any other operator gives false.
     */
    public static boolean eval(ConditionBranch cTree) {
        Boolean evaluated = false;
        // For AND, [true, false, true] returns false at the second leaf without evaluating the
        // third.
        if (cTree.operator == 0) {
            evaluated = true;

            for (ConditionLeaf chain : cTree.conditions) {
                if (chain.conditionId != null) {
                    evaluated = eval(chain.conditionId);
                } else {
                    evaluated = eval(chain.myConditions);
                }

                if (!evaluated) {
                    return false;
                }
            }
        } else if (cTree.operator == 1) {
            // For OR, [false, true] returns true at the second leaf. If every leaf is false, the
            // last result, false, falls through to the return.
            for (ConditionLeaf chain : cTree.conditions) {
                if (chain.conditionId != null) {
                    evaluated = eval(chain.conditionId);
                } else {
                    evaluated = eval(chain.myConditions);
                }
                if (evaluated) {
                    return true;
                }
            }
        }
        return evaluated;
    }

    /**
     * Looks the condition up in the list for currentConditionFormID, so UpdateRowForConditionGroup
     * must set that field before calling eval. A control whose row is GONE never satisfies a
     * condition.
     */
    public static boolean eval(Integer conditionID) {
        // The condition id is an index into the form's condition list, not a search key.
        ArrayList<Condition> condList = FormBuilder.conditionDictionary.get(currentConditionFormID);
        Condition cond = condList.get(conditionID);

        TableRow tRow = (TableRow) formViewLayout.findViewWithTag(cond.controlTag);

        // A hidden control counts as failing every condition, so rows that depend on a hidden row
        // fall back to their default state.
        if (tRow.getVisibility() == View.GONE) {
            return false;
        }
        CustomTableRow ctr = null;

        // As in ResetRow, the last CustomTableRow child is taken as the control whose state is
        // tested.
        for (int tableRowIndex = 0; tableRowIndex < tRow.getChildCount(); tableRowIndex++) {
            if (tRow.getChildAt(tableRowIndex) instanceof CustomTableRow) {
                ctr = (CustomTableRow) tRow.getChildAt(tableRowIndex);
            }
        }
        if (ctr != null) {
            // A text or numeric-summary row whose state is ".", "-" or empty has its value set to
            // "0".
            if (ctr.getState().equals(".") || ctr.getState().equals("-") || ctr.getState().equals("")) {
                if (ctr instanceof EditTextRow) {
                    ((EditTextRow) ctr).value = "0";
                } else if (ctr instanceof NumericSummaryRow) {
                    ((NumericSummaryRow) ctr).value = "0";
                }
            }
            // EQUALS without a value compares text: a comma-separated state, as multi-select rows
            // give, matches if it contains the test, so "Red,Blue" matches "Blue". With a value it
            // compares numbers, so "5.0" equals "5".
            if (cond.type.equals("EQUALS")) {
                if (cond.value == null) {

                    if (ctr.getState().contains(",")) {
                        if (ctr.getState().contains(cond.stateTest)) {
                            return true;
                        }
                    } else if (cond.stateTest.equals(ctr.getState())) {
                        return true;
                    }

                } else {
                    // Empty or "-" states never satisfy a numeric EQUALS, so Double.parseDouble is
                    // never handed them.
                    if (!ctr.getState().equals("") && !ctr.getState().equals("-")) {
                        if (Double.parseDouble(ctr.getState()) == Double.parseDouble(cond.value)) {
                            return true;
                        }
                    }
                }
            } else if (cond.type.equals("NOT")) {

                if (cond.value == null) {
                    // NOT without a value passes when the state differs from the test text. A
                    // state of "-1" never satisfies it.
                    if (!cond.stateTest.equals(ctr.getState()) && !ctr.getState().equals("-1")) {
                        return true;
                    }
                } else {
                    if (!ctr.getState().equals("") && !ctr.getState().equals("-")) {
                        if (!(Double.parseDouble(ctr.getState()) == Double.parseDouble(cond.value))) {
                            return true;
                        }
                    }
                }
            } else if (cond.type.equals("HAS")) {
                // HAS is a plain substring test, so test "1" also matches a state of "10".
                if (ctr.getState().contains(String.valueOf(cond.stateTest))) {
                    return true;
                }
            } else if (cond.type.equals(">=")) {
                // The ordering tests fail on an empty state and otherwise compare as doubles. For
                // ">=", state "10" against value "7.5" is true.
                if (!ctr.getState().equals("")) {
                    if ((Double.parseDouble(ctr.getState()) >= Double.parseDouble(cond.value))) {
                        return true;
                    }
                }
            } else if (cond.type.equals("<=")) {
                if (!ctr.getState().equals("")) {
                    if ((Double.parseDouble(ctr.getState()) <= Double.parseDouble(cond.value))) {
                        return true;
                    }
                }
            } else if (cond.type.equals("<>")) {
                if (!ctr.getState().equals("")) {
                    if (!((Double.parseDouble(ctr.getState()) == Double.parseDouble(cond.value)))) {
                        return true;
                    }
                }
            } else if (cond.type.equals(">")) {
                if (!ctr.getState().equals("")) {
                    if (Double.parseDouble(ctr.getState()) > Double.parseDouble(cond.value)) {
                        return true;
                    }
                }
            } else if (cond.type.equals("<")) {
                if (!ctr.getState().equals("")) {
                    if (Double.parseDouble(ctr.getState()) < Double.parseDouble(cond.value)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Evaluates one condition group of a form and applies its action to the row tagged controlTag.
     * If the group fails, the row returns to its default. The action and control are written onto
     * the shared group object before evaluation.
     */
    public static void UpdateRowForConditionGroup(Integer groupConditionId, String action, String controlTag, Integer formID) {
        // Must be set first: eval(Integer) looks up condition ids in this form's list.
        currentConditionFormID = formID;
        ArrayList<ConditionTree> conditionTreeList = FormBuilder.conditionTreeDictionary.get(formID);
        ConditionTree conditionTree = conditionTreeList.get(groupConditionId);
        conditionTree.action = action;
        conditionTree.controlId = controlTag;

        if (eval(conditionTree.myConditions)) {
            UpdateRow(conditionTree.action, conditionTree.controlId, conditionTree.updateList);
        } else {
            ResetRow(controlTag);
        }
    }

    // This is called to make changes to row based on conditions of controls
    public static void UpdateRow(String action, String id, ArrayList<String> updateList) {
        // Assumes a row with this tag is on screen. UpdateRow has no catch, unlike ResetRow.
        TableRow tRow = (TableRow) formViewLayout.findViewWithTag(id);

        // Get the data entry view from the row (row will contain a form label view and a data entry view so need to get the individual views)
        CustomTableRow customTableRow = null;
        for (int tableRowIndex = 0; tableRowIndex < tRow.getChildCount(); tableRowIndex++) {
            if (tRow.getChildAt(tableRowIndex) instanceof CustomTableRow) {
                customTableRow = (CustomTableRow) tRow.getChildAt(tableRowIndex);
            }
        }

        // Showing or hiding also updates the sub-form's tree node, then checks the row's
        // dependencies so chained conditions follow.
        if (action.equals("Show")) {
            tRow.setVisibility(View.VISIBLE);
            if (customTableRow instanceof SubFormRow) {
                SubFormRow nodeToUpdate = (SubFormRow) customTableRow;
                SetSubformVisibility(true, nodeToUpdate.subformData.formId);
            }
            customTableRow.checkDependencies();
        } else if (action.equals("Hide")) {
            tRow.setVisibility(View.GONE);
            if (customTableRow instanceof SubFormRow) {
                SubFormRow nodeToUpdate = (SubFormRow) customTableRow;
                SetSubformVisibility(false, nodeToUpdate.subformData.formId);
            }
            customTableRow.checkDependencies();
        }
        // Replaces the choices of the select row at child index 1. updateList itself gets the
        // placeholder inserted at index 0 unless it already starts with it.
        if (action.equals("UpdateSelectGroup")) {
            SelectGroupRow sgr = (SelectGroupRow) tRow.getChildAt(1);

            // The placeholder keeps index 0 meaning "nothing chosen", as when the select row was
            // first built.
            if (!updateList.get(0).equals("Please Select...")) {
                updateList.add(0, "Please Select...");
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, updateList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sgr.spinnerArrayAdapter = spinnerArrayAdapter;

            Spinner updateSpinner = (Spinner) sgr.findViewById(R.id.spinner);
            updateSpinner.setAdapter(spinnerArrayAdapter);
        }
    }

    /**
     * Finds both drawer fragments in the framework fragment manager and attaches them to the
     * shared drawer layout. The tree fragment may be absent, and later code checks for that. The
     * rest of the class uses navigationDrawerFragment without a null check, so the layout must
     * provide it.
     */
    private void setUpNavigationDrawer() {
        navigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        title = getTitle();
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    (CustomDrawerLayout) findViewById(R.id.drawer_layout)
            );
        }

        navigationTreeViewFragment = (NavigationTreeViewFragment)
                getFragmentManager().findFragmentById(R.id.navigation_treeview);
        title = getTitle();

        if (navigationTreeViewFragment != null) {
            navigationTreeViewFragment.setUp(
                    R.id.navigation_treeview,
                    (CustomDrawerLayout) findViewById(R.id.drawer_layout)
            );
        }
    }

    /**
     * Called from FormsFragment.onAttach so the action bar title is reset each time a form is
     * shown.
     */
    public void onSectionAttached() {
        title = getTitle();
        restoreActionBar();
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Clears the table and the input labels, then adds the rows FormBuilder builds for this form
     * and the current record. A 1-pixel dark grey divider follows each row, so the table's
     * children alternate between row and divider.
     */
    private static void loadForm(int formID) {
        // The input-label list is replaced before the rows are built.
        MyApplication.setFormInputLabels(new ArrayList<>());

        formViewLayout.removeAllViews();
        tableRows = formBuilder.getListOfTableRows(context, formID, MyApplication.getCurrentFormRecord().getId());

        for (TableRow row : tableRows) {
            formViewLayout.addView(row);
            // The dividers are plain Views, not TableRows, so populateForm skips them.
            View view = new View(context);
            view.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, 1));
            view.setBackgroundColor(Color.rgb(51, 51, 51));
            formViewLayout.addView(view);
        }
    }

    /**
     * Flattens the savedata list of single-key maps into one map keyed by row tag.
     * [{"3":a},{"4":b}] becomes {"3":a,"4":b}, and a later duplicate tag overwrites an earlier
     * one.
     */
    private static HashMap<String, FormItemData> getHashMapFromList(SavedData savedData) {
        ArrayList<HashMap<String, FormItemData>> saveDataArray = (ArrayList<HashMap<String, FormItemData>>) savedData.savedata;
        HashMap<String, FormItemData> formItemDatas = new HashMap<>();
        for (int i = 0; i < saveDataArray.size(); i++) {
            HashMap<String, FormItemData> hashMap = saveDataArray.get(i);
            for (Iterator<Map.Entry<String, FormItemData>> it = hashMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, FormItemData> pair = it.next();
                formItemDatas.put(pair.getKey(), pair.getValue());
                // Entries are removed from the source maps as they are copied, so the same
                // SavedData flattens to an empty map a second time.
                it.remove();
            }
        }
        return formItemDatas;
    }

    /**
     * Fills the rows on screen from the started form's saved JSON. Local data is the savedata
     * array. Online data is an object keyed directly by row tag. Any exception is printed and the
     * form stays partly filled.
     */
    private static void populateForm() {
        try {
            if (!currentStartedForm.isOnlineForm()) {
                Gson gson = new Gson();
                // The whole saved form is parsed, sub-forms included, not just the rows on screen.
                SavedData savedData = gson.fromJson(currentStartedForm.getSavedFormJson(), SavedData.class);
                HashMap<String, FormItemData> hashMap = getHashMapFromList(savedData);
                // The flattened map becomes the user's cached form data. saveStartedFormToDb and
                // sendSubmitData read it for fields whose rows are not on screen.
                MyApplication.getCurrentUser().setFormItemData(hashMap);

                //Loop through all of the TableRows populated from the form JSON and populate the data entry views
                if (hashMap != null) {
                    // Rows are matched by the tag set in FormBuilder, and rows without saved data
                    // keep their initial state.
                    for (int i = 0; i < formViewLayout.getChildCount(); i++) {
                        if (formViewLayout.getChildAt(i) instanceof TableRow) {
                            TableRow tableRow = (TableRow) formViewLayout.getChildAt(i);

                            // If there is an entry in the saved data for the current TableRow tag then populate the associated row using that data
                            if (tableRow.getTag() != null && hashMap.get(tableRow.getTag()) != null) {
                                FormItemData currentRowSaveData = hashMap.get(tableRow.getTag());
                                // Get the data entry view from the row (row will contain a form label view and a data entry view)
                                int tablerowChildren = tableRow.getChildCount();
                                for (int tableRowIndex = 0; tableRowIndex < tablerowChildren; tableRowIndex++) {
                                    if (tableRow.getChildAt(tableRowIndex) instanceof CustomTableRow) {
                                        CustomTableRow currentTableRow = (CustomTableRow) tableRow.getChildAt(tableRowIndex);
                                        if (currentTableRow != null) {
                                            // Entries with an "empty" marker are not loaded as
                                            // values. Only text rows are explicitly cleared,
                                            // through a FormItemData whose text is "".
                                            if (currentRowSaveData.empty == null) {
                                                currentTableRow.setValueForRow(currentRowSaveData, (String) tableRow.getTag());
                                            } else {
                                                // Saved entry is empty: clear text rows
                                                if (currentTableRow instanceof EditTextRow) {
                                                    FormItemData formItemData = new FormItemData();
                                                    formItemData.text = "";
                                                    currentTableRow.setValueForRow(formItemData, (String) tableRow.getTag());
                                                }
                                            }
                                        }
                                        // Summary rows register their variables after loading, so
                                        // summaries can combine values from rows filled earlier in
                                        // the same pass.
                                        if (currentTableRow instanceof NumericSummaryRow) {
                                            NumericSummaryRow row = (NumericSummaryRow) currentTableRow;
                                            SummarySetup.prepareVariables(row.getVariables(), row.currentFormItem.ref, true);
                                        } else if (currentTableRow instanceof TextSummaryRow) {
                                            TextSummaryRow row = (TextSummaryRow) currentTableRow;
                                            SummarySetup.prepareVariables(row.getVariables(), row.currentFormItem.ref, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The online JSON is also stored on MyApplication as the current online form data.
                JSONObject savedFormJson = new JSONObject(currentStartedForm.getSavedFormJson());
                MyApplication.setCurrentFormOnlineJson(savedFormJson);
                // names() is null for an empty object, which leaves every row untouched.
                if (savedFormJson.names() != null) {
                    int namesLength = savedFormJson.names().length();
                    for (int i = 0; i < namesLength; i++) {
                        String rowTag = (savedFormJson.names().get(i).toString());
                        TableRow tableRowByTag = (TableRow) formViewLayout.findViewWithTag(rowTag);
                        if (tableRowByTag != null) {
                            int tablerowChildren = tableRowByTag.getChildCount();
                            for (int tableRowIndex = 0; tableRowIndex < tablerowChildren; tableRowIndex++) {
                                if (tableRowByTag.getChildAt(tableRowIndex) instanceof CustomTableRow) {
                                    CustomTableRow currentTableRow = (CustomTableRow) tableRowByTag.getChildAt(tableRowIndex);
                                    if (currentTableRow != null) {
                                        currentTableRow.setValueForRowOnlineForm(savedFormJson.get(savedFormJson.names().get(i).toString()), rowTag);

                                        if (currentTableRow instanceof NumericSummaryRow) {
                                            SummarySetup.prepareVariables(((NumericSummaryRow) currentTableRow).getVariables(), ((NumericSummaryRow) currentTableRow).currentFormItem.ref, true);
                                        } else if (currentTableRow instanceof TextSummaryRow) {
                                            SummarySetup.prepareVariables(((TextSummaryRow) currentTableRow).getVariables(), ((TextSummaryRow) currentTableRow).currentFormItem.ref, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the current record's started forms from the database so statuses and saved JSON
     * match what was just written.
     */
    private static synchronized void getLatestStartedForms() {
        MyApplication.getCurrentFormRecord().loadStartedFormsFromDb(context);
    }

    /**
     * Replaces the user's form records with the database copies, for example after
     * updateInstanceId changed a record.
     */
    private synchronized void getLatestFormRecords() {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        if (dbHelper.open()) {
            ArrayList<FormRecord> updatedFormRecords = dbHelper.getFormRecordsForUser
                    (MyApplication.getCurrentUser().getUserId());
            dbHelper.close();
            MyApplication.getCurrentUser().setFormRecords(updatedFormRecords);
        }
    }

    /**
     * With unsaved edits, asks before leaving: Yes saves and then finishes through the CLOSING
     * branch, and No finishes without saving. With no edits it finishes at once.
     */
    private void promptToSave() {
        if (hasChanges) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DarkPopUpTheme);

            alert.setTitle(R.string.save_form_data);
            alert.setMessage(R.string.save_form_data_message);

            alert.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new SaveFormAsyncTask(CLOSING, 0, true).execute();
                }
            });

            alert.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            alert.show();
        } else {
            finish();
        }
    }

    /**
     * Load all of the FormItems for the current and all of its sub-forms.
     *
     * @param formID The id of the current form.
     */
    private static void addFormItemsToList(int formID, String rowTag, HashMap<String, FormItemData> dataHashMap, TreeViewNavigationNode parent) {
        // An id the user has no form for adds nothing: neither a tree node nor fields.
        if (MyApplication.getCurrentUser().getForm(formID) != null) {
            UserForm formByID = MyApplication.getCurrentUser().getForm(formID);
            TreeViewNavigationNode node;
            // If there is no parent record the current node as the root
            if (parent == null) {
                // A call without a parent starts a new tree, replacing the previous form's root.
                root = new TreeViewNavigationNode(formByID);
                node = root;
            } else { // Otherwise add the current node to its parents children list and create an association to the parent.
                node = new TreeViewNavigationNode(parent, formByID);
                parent.children.add(node);
            }

            // The field map is copied so entries can be removed while sorting. The FormItem
            // objects are shared, so the itemTag changes below also apply to the user's form.
            HashMap<Integer, FormItem> formItemHashMap = new HashMap<>(formByID.getForm_fields());
            formByID.setTag(rowTag);

            // Sort the fields on the form by their order
            ArrayList<FormItem> formItems = new ArrayList<>();
            for (Iterator<Map.Entry<Integer, FormItem>> it = formItemHashMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, FormItem> pair = it.next();
                FormItem formItem = pair.getValue();
                // Each item starts with its map key as itemTag, for example "5".
                formItem.itemTag = String.valueOf(pair.getKey());
                formItems.add(formItem);
                it.remove();
            }
            // Fields are ordered by their order value, which sets the saved and submitted order.
            Collections.sort(formItems, new OrderComparator());

            // Add all of the FormItems required for the saving and loading of data
            for (FormItem formItem : formItems) {
                // A tag is the key inside its parent's tag: field "5" at the top level is "5".
                // Under sub-form row "12" it becomes "12[5]", and one level deeper "12[5][9]".
                String tag;
                if (rowTag.equals(""))
                    tag = String.valueOf(formItem.itemTag);
                else
                    tag = rowTag + "[" + formItem.itemTag + "]";

                // A sub-form item holds the sub-form's id in default_value. Its fields are added
                // recursively with this item's tag as prefix, and its tree node as parent.
                if (formItem.type.equals("subform")) {
                    addFormItemsToList(Integer.parseInt(formItem.default_value), tag, dataHashMap, node);

                    // A hidden-by-default sub-form starts with the saved "visible" flag stored
                    // under its tag. With no saved entry or no data, it starts hidden.
                    if (formItem.defaultVisibility.equals("Hide")) {
                        ArrayList<TreeViewNavigationNode> foundNodes = new ArrayList<>();

                        root.FindNode(Integer.parseInt(formItem.default_value), foundNodes);
                        if (foundNodes.size() > 0) {
                            if (dataHashMap != null) {
                                if (dataHashMap.get(tag) != null) {
                                    foundNodes.get(0).SetTrueVisibility(dataHashMap.get(tag).visible);
                                } else {
                                    foundNodes.get(0).SetTrueVisibility(false);
                                }
                            } else
                                foundNodes.get(0).SetTrueVisibility(false);
                        }
                    }
                }
                // Labels and submit buttons hold no data, so they stay out of formFields and keep
                // their raw itemTag. Every item goes into allFields.
                if (!formItem.type.equals("formLabel") && !formItem.type.equals("submitButton")) {
                    formItem.itemTag = tag;
                    formFields.add(formItem);
                }
                allFields.add(formItem);
            }
        }
    }

    /**
     * Writes the whole form to the database. Rows on screen are read live, and fields of sub-forms
     * not on screen are taken from the cached data. The cache is then refreshed, and the started
     * form is stored with status 1. Autosave on the UI thread and SaveFormAsyncTask in the
     * background share this class lock.
     */
    private static synchronized void saveStartedFormToDb() throws Exception {
        // Cleared before reading rows, because getDataFromForm moves each field it reads into this
        // list.
        exemptFields = new ArrayList<>();

        JSONObject saveJsonObject = new JSONObject();
        // In save mode this returns one single-tag object per row on screen, and the loop below
        // appends the rest.
        JSONArray jsonArray = getDataFromForm(false);

        Gson gson = new Gson();
        try {
            // Fields not on screen keep their cached value. A field with nothing cached is written
            // as a hidden sub-form or an empty entry, matching setSavedJSON.
            if (MyApplication.getCurrentUser().getFormItemData() != null) {
                for (FormItem formItem : formFields) {
                    JSONObject jsonObject = new JSONObject();
                    if (MyApplication.getCurrentUser().getFormItemData().get(formItem.itemTag) != null) {
                        jsonObject.put(formItem.itemTag,
                                new JSONObject(gson.toJson(MyApplication.getCurrentUser().getFormItemData().get(formItem.itemTag))));

                    } else if (formItem.type.equals("subform")) {
                        jsonObject.put(formItem.itemTag, new JSONObject().put("visible", false));
                    } else {
                        jsonObject.put(formItem.itemTag, new JSONObject().put("empty", ""));
                    }
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Puts the fields read from the screen back, so formFields is complete again for the next
        // save or submit.
        formFields.addAll(exemptFields);
        saveJsonObject.put(SAVE_DATA, jsonArray);
        // Round-trips the saved JSON through Gson so the cache holds the values just read. A later
        // save from another sub-form then keeps them.
        MyApplication.getCurrentUser().setFormItemData(getHashMapFromList(gson.fromJson(saveJsonObject.toString(), SavedData.class)));

        // Fetched again by top-level id, so the record's own started-form object is the one
        // updated and stored.
        currentStartedForm = MyApplication.getCurrentFormRecord().getStartedForm(topLevelFormID);
        currentStartedForm.setFormId(topLevelFormID);
        currentStartedForm.setSavedFormJson(saveJsonObject.toString());
        currentStartedForm.setFormRecordId(MyApplication.getCurrentFormRecord().getId());
        currentStartedForm.setOnlineForm(false);
        // Status 1 marks a saved form. ServiceSaveForm sets 3 once the form JSON is accepted, and
        // 4 once all media are confirmed.
        currentStartedForm.setStatus(1);


        // If the database cannot be opened, nothing is written, yet the caller still reports
        // success because no exception is thrown.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        if (dbHelper.open()) {
            dbHelper.updateStartedForm(currentStartedForm);
            dbHelper.close();
        }
    }

    /**
     * Loop through the TableRows list to collect the values of the rows.
     *
     * @param submitting Whether the values are collected for submission rather than for saving.
     * @return JSONArray holding the values for the rows of the current form.
     */
    private static JSONArray getDataFromForm(boolean submitting) {
        // Clears the required flag and starts an empty media queue. Media rows add their files to
        // the queue as their submit values are built, so the queue lists only this run's files.
        requiredFieldIncomplete = false;
        MyApplication.setMediaSubmitList(new ArrayList<FormMedia>());
        saveData = new JSONObject();
        formDataArray = new JSONArray();

        //Loop through all of the TableRows and collect the values from their data entry views
        for (TableRow tableRow : tableRows) {
            // Only rows with a tag hold data
            if (tableRow.getTag() != null) {
                CustomTableRow currentCustomTableRow;
                // Get the data entry view from the row (row will contain a form label view and a data entry view)
                int tablerowChildren = tableRow.getChildCount();
                for (int tableRowIndex = 0; tableRowIndex < tablerowChildren; tableRowIndex++) {
                    // Label rows are skipped, so only entry controls are read.
                    if (tableRow.getChildAt(tableRowIndex) instanceof CustomTableRow && !(tableRow.getChildAt(tableRowIndex) instanceof LabelRow)) {
                        currentCustomTableRow = (CustomTableRow) tableRow.getChildAt(tableRowIndex);
                        if (currentCustomTableRow != null) {
                            getValueFromCustomTableRow(submitting, tableRow.getTag().toString(), currentCustomTableRow);
                        }
                    }
                }
            }
        }
        // When submitting, all tags go into one object added once at the end: [{"3":v3,"4":v4}].
        // When saving, each row was already appended as its own object: [{"3":{...}},{"4":{...}}].
        if (submitting)
            formDataArray.put(saveData);
        return formDataArray;
    }

    /**
     * Reads one row's value into the working buffers, then moves its field from formFields to
     * exemptFields so the caller does not add it again from cache.
     */
    private static void getValueFromCustomTableRow(boolean submitting, String tableRowTag, CustomTableRow currentCustomTableRow) {
        try {
            if (submitting) {
                // Rows with nothing to submit (a reference document) give no submit values. Read
                // once: media rows queue their files as they build the values.
                JSONObject submitValues = currentCustomTableRow.getSubmitValuesFromRow();
                if (!(currentCustomTableRow instanceof SubFormRow) && submitValues != null) {
                    saveData.put(tableRowTag, submitValues.get("value"));
                    // Required rows that fail validation still submit their value. They only raise
                    // the flag that later asks the user whether to send anyway.
                    if (currentCustomTableRow.isRequired() && !currentCustomTableRow.validateRow()) {
                        requiredFieldIncomplete = true;
                    }
                }
            } else {
                // A fresh object per row keeps each saved entry to a single tag, the shape
                // getHashMapFromList expects.
                saveData = new JSONObject();
                saveData.put(tableRowTag, currentCustomTableRow.getSaveValuesFromRow());
                formDataArray.put(saveData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Removing the first matching field and breaking at once means the loop never continues
        // over the changed list.
        for (FormItem formItem : formFields) {
            if (formItem.itemTag.equals(tableRowTag)) {
                exemptFields.add(formItem);
                formFields.remove(formItem);
                break;
            }
        }
    }

    /**
     * Shows the address lookup dialog, not cancelable, with request as its result code. Request 1
     * makes onActivityResult dismiss it. An earlier dialog tagged "dialog" is removed from the
     * framework fragment manager, while the new one is shown through the support manager.
     */
    private void showAddressLookup(int request, boolean update, boolean fromMulti) {
        if (getFragmentManager() != null) {
            android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            dialogFrag = AddressLookupDialog.newInstance(update, fromMulti, true);
            dialogFrag.setTargetFragment(new AddressLookupDialog(), request);
            dialogFrag.setCancelable(false);

            dialogFrag.show(getSupportFragmentManager().beginTransaction(), "dialog");
        }
    }

    /**
     * Saves first. The SUBMITTING branch of SaveFormAsyncTask then calls sendSubmitData.
     */
    public void saveAndSubmit() {
        new SaveFormAsyncTask(SUBMITTING, 0, false).execute();
    }

    /**
     * Builds the submission JSON and sends it by the route the connection allows. If the record
     * has no address UPRN while a network is available, the address lookup is shown instead and
     * nothing is sent.
     */
    public void sendSubmitData() {
        try {
            Gson gson = new Gson();
            if (MyApplication.getCurrentFormRecord().getFormRecordAddress().getUprn().equals("") && MyApplication.networkConnectionFound(context)) {
                showAddressLookup(1, true, false);
                updateUser("Please perform an Address Look-up and try again.");
                progress.dismiss();
            } else {
                String addressJson = gson.toJson(MyApplication.getCurrentFormRecord().getFormRecordAddress());
                exemptFields = new ArrayList<>();
                // Rows on screen are read live, and their submit values come back as the first and
                // only object in the array.
                JSONObject formJsonObject = getDataFromForm(true).getJSONObject(0);

                if (MyApplication.getCurrentUser().getFormItemData() != null) {
                    // Only fields not on screen remain in formFields here. Each is converted from
                    // cached data to its submit shape by type.
                    for (FormItem formItem : formFields) {
                        if (MyApplication.getCurrentUser().getFormItemData().get(formItem.itemTag) != null) {
                            FormItemData formItemData = MyApplication.getCurrentUser().getFormItemData().get(formItem.itemTag);
                            // Labels, submit buttons and sub-form items are not submitted. They
                            // add no key.
                            if (!(formItem.type.equals("formLabel") || formItem.type.equals("submitButton") || formItem.type.equals("subform"))) {

                                // An entry saved as empty is submitted as its empty marker value.
                                if (formItemData.empty == null) {
                                    // Choice fields submit their stored selection and text-like
                                    // fields their text. Time is sent as stored.
                                    if (formItem.type.equals("selectGroup") || formItem.type.equals("lookupDropdown") || formItem.type.equals("multiSelectGroup")) {
                                        formJsonObject.put(formItem.itemTag, formItemData.selectGroup);
                                    } else if (formItem.type.equals("input") || formItem.type.equals("numeric") || formItem.type.equals("password") || formItem.type.equals("currency") || formItem.type.equals("textarea")) {
                                        formJsonObject.put(formItem.itemTag, formItemData.text);
                                    } else if (formItem.type.equals("time")) {
                                        formJsonObject.put(formItem.itemTag, formItemData.time);
                                    } else if (formItem.type.equals("dateGroup")) {
                                        // The stored date is split on "-" as day, month and year,
                                        // then re-joined as month/day/year. An empty date is sent
                                        // as "".
                                        String date = "";
                                        if (!formItemData.date.equals("")) {
                                            String[] dateSections = (formItemData.date.split("-"));
                                            String day = dateSections[0];
                                            String month = dateSections[1];
                                            String year = dateSections[2];
                                            date = month + "/" + day + "/" + year;
                                        }
                                        formJsonObject.put(formItem.itemTag, date);
                                    } else if (formItem.type.equals("datetime")) {
                                        // Same reordering for the date part before the space. The
                                        // part after the space, the time, is appended unchanged.
                                        String dateTime = "";
                                        if (!formItemData.datetime.equals("")) {
                                            String date = formItemData.datetime.split(" ")[0];
                                            String[] dateSections = (date.split("-"));
                                            String day = dateSections[0];
                                            String month = dateSections[1];
                                            String year = dateSections[2];
                                            dateTime = month + "/" + day + "/" + year + " " + formItemData.datetime.split(" ")[1];
                                        }
                                        formJsonObject.put(formItem.itemTag, dateTime);
                                    } else if (formItem.type.equals("address")) {
                                        JSONObject addressJsonObject = new JSONObject();
                                        addressJsonObject.put("address", formItemData.address);
                                        addressJsonObject.put("postcode", formItemData.postcode);
                                        formJsonObject.put(formItem.itemTag, addressJsonObject);
                                    } else if (formItem.type.equals("checkGroup") || formItem.type.equals("displaytext")) {
                                        // An unchecked state of -1 is submitted as 0.
                                        formJsonObject.put(formItem.itemTag, (formItemData.checked == -1) ? 0 : formItemData.checked);
                                    } else if (formItem.type.equals("radioGroup")) {
                                        formJsonObject.put(formItem.itemTag, formItemData.radio);
                                    } else if (formItem.type.equals("grid") || formItem.type.equals("configurableGrid")) {
                                        // Grid rows are a list of maps from column key to value.
                                        // Each cell becomes its own key under the grid's last tag
                                        // segment. Grid data that is not a list is submitted as it
                                        // is.
                                        if (formItemData.rows instanceof ArrayList) {
                                            JSONObject jsonObject = new JSONObject();
                                            ArrayList<HashMap<String, String>> rows = (ArrayList<HashMap<String, String>>) formItemData.rows;
                                            for (int i = 0; i < rows.size(); i++) {
                                                HashMap<String, String> hashMap = new HashMap<String, String>(rows.get(i));
                                                for (Iterator<Map.Entry<String, String>> it = hashMap.entrySet().iterator(); it.hasNext(); ) {
                                                    Map.Entry<String, String> pair = it.next();
                                                    String columnNo = pair.getKey();
                                                    String value = pair.getValue();

                                                    String itemTag = formItem.itemTag;

                                                    // Keeps the text after the last "[" and strips "]":
                                                    // "12[5]" becomes "5". A top-level tag such as "7"
                                                    // stays whole, since the scan stops before index 0.
                                                    for (int j = itemTag.length() - 1; j > 0; j--) {
                                                        if (itemTag.charAt(j) == '[') {
                                                            itemTag = itemTag.substring(j + 1, itemTag.length());
                                                            itemTag = itemTag.replace("]", "");
                                                            break;
                                                        }
                                                    }
                                                    String jsonKey = itemTag;
                                                    Column column;
                                                    // A key like "2_Name_3" gives row 2, row name "Name"
                                                    // and column 3, making "5[<Row_2>Name<Col>Heading]".
                                                    // A plain key "3" uses the current row's name and
                                                    // column 3's name, giving "5[RowName_Heading]".
                                                    // Column numbers are 1-based.
                                                    if (columnNo.contains("_")) {
                                                        String[] strings = columnNo.split("_");
                                                        String rowNumber = strings[0];
                                                        String rowName = strings[1];
                                                        columnNo = strings[strings.length - 1];
                                                        column = formItem.optionValues.option.grid_columns.get(Integer.parseInt(columnNo) - 1);
                                                        jsonKey = jsonKey + "[<Row_" + rowNumber + ">" + rowName + "<Col>" + column.name + "]";

                                                    } else {
                                                        column = formItem.optionValues.option.grid_columns.get(Integer.parseInt(columnNo) - 1);
                                                        String rowName = formItem.optionValues.option.grid_rows.get(i).name;
                                                        String columnName = column.name;
                                                        jsonKey = jsonKey + "[" + rowName + "_" + columnName + "]";
                                                    }

                                                    // Check if the value is an image, this needs to be specifically handled since the value is not a string, and must be submitted as a file

                                                    if (column.type.equals("image") || column.type.equals("docusign")) {
                                                        // An image cell holding a file path is queued for
                                                        // upload under the content hash of the file and
                                                        // replaced by a marker string carrying that hash.
                                                        // Values that already carry the marker, and empty
                                                        // values, are left as they are.
                                                        if (!value.contains("<M|e|D|1|A>") && !value.equals("")) {

                                                            String UUID = generateHash(value);
                                                            FormMedia formMedia = new FormMedia(value, UUID, 1);
                                                            formMedia.setFormRowLabel(formItem.label);
                                                            MyApplication.getMediaSubmitList().add(formMedia);
                                                            value = "image/png;base64,<M|e|D|1|A>" + UUID + "<M|e|D|1|A>";
                                                        }
                                                    } else if (column.type.equals("date")) {
                                                        // Grid dates are split on "/" as day, month and year
                                                        // and re-joined as month/day/year. "Not set" becomes
                                                        // "".
                                                        if (!(value.equals("Not set"))) {
                                                            String[] strings = value.split("/");
                                                            String dayOfMonth = strings[0];
                                                            String monthOfYear = strings[1];
                                                            String year = strings[2];
                                                            value = monthOfYear + "/" + dayOfMonth + "/" + String.valueOf(year);
                                                        } else {
                                                            value = "";
                                                        }
                                                    }

                                                    jsonObject.put(jsonKey, value);
                                                    it.remove();
                                                }
                                            }
                                            formJsonObject.put(formItem.itemTag, jsonObject);
                                        } else {
                                            formJsonObject.put(formItem.itemTag, formItemData.rows);
                                        }
                                    } else if (formItem.type.equals("calculator")) {
                                        // Keeps the last bracketed segment including its bracket:
                                        // "12[7]" gives "[7]", and a top-level tag such as "25"
                                        // stays whole. Each calculation row then yields three keys
                                        // such as "[7][row_label1]".
                                        String tag = formItem.itemTag.substring(Math.max(formItem.itemTag.lastIndexOf("["), 0));
                                        JSONObject calcJsonObject = new JSONObject();

                                        // Each calculation entry holds the first term under "1",
                                        // the second under "2" and the result under "3". The i-th
                                        // entry takes its row name from option.rows at the same
                                        // index.
                                        if (formItemData.calculation.size() > 0) {
                                            JSONArray calcArray = new JSONArray(formItemData.calculation);

                                            for (int i = 0; i < calcArray.length(); i++) {
                                                JSONObject calcRow = calcArray.getJSONObject(i);
                                                String firstTermTag = tag + "[" + formItem.optionValues.option.rows.get(i) + "_" + formItem.optionValues.option.label1 + "]";
                                                String secondTermTag = tag + "[" + formItem.optionValues.option.rows.get(i) + "_" + formItem.optionValues.option.label2 + "]";
                                                String resultTag = tag + "[" + formItem.optionValues.option.rows.get(i) + "_" + formItem.optionValues.option.result_label + "]";

                                                calcJsonObject.put(firstTermTag, calcRow.getString("1"));
                                                calcJsonObject.put(secondTermTag, calcRow.getString("2"));
                                                calcJsonObject.put(resultTag, calcRow.getString("3"));
                                            }
                                        }
                                        formJsonObject.put(formItem.itemTag, calcJsonObject);
                                    } else if (formItem.type.equals("audio")) {
                                        String value = formItemData.audio;

                                        // An unsent audio file is queued as type 3 and replaced by
                                        // a marked string carrying its hash, as with images.
                                        if (!value.contains("<M|e|D|1|A>") && !value.equals("")) {

                                            String UUID = generateHash(value);
                                            FormMedia formMedia = new FormMedia(value, UUID, 3);
                                            formMedia.setFormRowLabel(formItem.label);
                                            MyApplication.getMediaSubmitList().add(formMedia);
                                            value = "audio;base64,<M|e|D|1|A>" + UUID + "<M|e|D|1|A>";
                                        }
                                        formJsonObject.put(formItem.itemTag, value);
                                    } else if (formItem.type.equals("documentupload")) {
                                        String value = formItemData.document;
                                        JSONObject mediaObj = new JSONObject();

                                        // A new document is queued as type 4 with an empty
                                        // extension and sent as "doc/doc;base64," plus its hash.
                                        // An already-sent value goes out with the same prefix and
                                        // no new upload.
                                        if (!value.contains("<M|e|D|1|A>") && !value.equals("")) {
                                            String fileName = generateHash(value);
                                            mediaObj.put("media", "doc/doc;base64," + fileName);
                                            mediaObj.put("ext", "");
                                            FormMedia formMedia = new FormMedia(value, fileName, 4);
                                            formMedia.setFormRowLabel(formItem.label);
                                            formMedia.setFileExtension("");
                                            MyApplication.getMediaSubmitList().add(formMedia);
                                        } else {
                                            mediaObj.put("media", "doc/doc;base64," + value);
                                            mediaObj.put("ext", "");
                                        }
                                        formJsonObject.put(formItem.itemTag, mediaObj);
                                    } else if (formItemData.image instanceof String) {
                                        String value = (String) formItemData.image;
                                        if (!value.contains("<M|e|D|1|A>") && !value.equals("")) {
                                            // A single media path ending in .mp4 is queued as a
                                            // video of type 2. Any other unmarked path is treated
                                            // as an image.
                                            if (value.contains(".mp4")) {
                                                String UUID = generateHash(value);
                                                FormMedia formMedia = new FormMedia(value, UUID, 2);
                                                formMedia.setFormRowLabel(formItem.label);
                                                MyApplication.getMediaSubmitList().add(formMedia);
                                                value = "video;base64,<M|e|D|1|A>" + UUID + "<M|e|D|1|A>";
                                                formJsonObject.put(formItem.itemTag, value);
                                            } else {
                                                // An image path without "[" is queued as type 1 and
                                                // submitted as a one-element array. A value
                                                // containing "[", already marked, or empty adds no
                                                // key for this field.
                                                if (!value.contains("[")) {
                                                    JSONArray jsonArray = new JSONArray();

                                                    String UUID = generateHash(value);
                                                    FormMedia formMedia = new FormMedia(value, UUID, 1);
                                                    formMedia.setFormRowLabel(formItem.label);
                                                    MyApplication.getMediaSubmitList().add(formMedia);
                                                    value = "image/png;base64,<M|e|D|1|A>" + UUID + "<M|e|D|1|A>";

                                                    jsonArray.put(value);
                                                    formJsonObject.put(formItem.itemTag, jsonArray);
                                                }
                                            }
                                        }
                                    } else if (formItemData.image instanceof ArrayList) {
                                        // A list of image paths keeps already-marked entries and
                                        // queues each other path as type 1, replacing it with its
                                        // marked string in the same position.
                                        JSONArray jsonArray = new JSONArray();
                                        for (String location : (ArrayList<String>) formItemData.image) {
                                            if (location.contains("<M|e|D|1|A>")) {
                                                jsonArray.put(location);
                                            } else {
                                                String UUID = generateHash(location);
                                                FormMedia formMedia = new FormMedia(location, UUID, 1);
                                                formMedia.setFormRowLabel(formItem.label);
                                                MyApplication.getMediaSubmitList().add(formMedia);
                                                jsonArray.put("image/png;base64,<M|e|D|1|A>" + UUID + "<M|e|D|1|A>");
                                            }
                                        }
                                        formJsonObject.put(formItem.itemTag, jsonArray);
                                    } else {
                                        // Any other kind of image value is submitted unchanged.
                                        formJsonObject.put(formItem.itemTag, formItemData.image);
                                    }
                                } else {
                                    formJsonObject.put(formItem.itemTag, formItemData.empty);
                                }
                            }
                        } else {
                            // A field with nothing cached is submitted as an object holding its
                            // own tag mapped to "".
                            formJsonObject.put(formItem.itemTag, new JSONObject().put(formItem.itemTag, ""));
                        }
                    }
                }

                // Restores the fields read from screen so formFields is complete for the next
                // save.
                formFields.addAll(exemptFields);

                // Wifi, or mobile data when the user allows it, sends the form and then the media.
                // No connection stores both for later. Any other connection sends the form now and
                // stores the media for later.
                if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI) {
                    submitMedia = true;
                    createFormSubmissionService(formJsonObject, addressJson);
                } else if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_MOBILE &&
                        MyApplication.getCurrentUser().canUploadOver3G()) {
                    submitMedia = true;
                    createFormSubmissionService(formJsonObject, addressJson);
                } else if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED) {
                    saveFormForLaterSubmission(formJsonObject, addressJson);
                } else {
                    submitMedia = false;
                    createFormSubmissionService(formJsonObject, addressJson);
                }
            }
        } catch (JSONException e) {
            // Any JSON failure while building the submission closes the dialog and shows the
            // exception message. Nothing is sent.
            e.printStackTrace();
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            updateUser(e.getMessage());
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 text, or null if hashing fails.
     */
    public byte[] encryptSHA256(String input) {
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            hash = md.digest(input.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hash;
    }

    /**
     * Names a media file by content: the SHA-256 of the file's base64 text, written as 64
     * lowercase hex digits. Identical content at different paths gives the same name. A file that
     * cannot be read hashes the same as every other unreadable file.
     */
    private String generateHash(String fileName) {
        String base64 = getImageBytes(fileName);
        // The positive BigInteger and %064x zero-padding keep digests that start with zero bytes
        // at the full 64 characters.
        return String.format("%064x", new BigInteger(1, encryptSHA256(base64)));
    }

    /**
     * Stores the form for later submission as a pending database row, then stores its queued media
     * linked to that row. With no media, the dialog simply closes.
     */
    private void saveFormForLaterSubmission(JSONObject formJson, String addressJson) {
        int pendingFormID = 0;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        if (dbHelper.open()) {
            PendingForm pendingForm = new PendingForm();
            // Single quotes are escaped as \' exactly as for immediate submission, so the stored
            // JSON can be sent the same way later.
            pendingForm.setFormJson(formJson.toString().replace("'", "\\'"));
            pendingForm.setAddressJson(addressJson);
            pendingForm.setFormID(topLevelFormID);
            pendingForm.setLocalFormID(currentStartedForm.getId());
            pendingForm.setParentID(MyApplication.getCurrentUser().getForm(topLevelFormID).getForm_parent_id());
            pendingForm.setUserID(MyApplication.getCurrentUser().getUserId());

            // If the database cannot be opened, the id stays 0 and the media rows are linked to 0.
            pendingFormID = dbHelper.insertPendingForm(pendingForm);
            dbHelper.close();
        }
        updateUser("Form will be submitted when an Internet Connection has been established");
        if (MyApplication.getMediaSubmitList().size() > 0) {
            saveMediaForLaterSubmission(pendingFormID, false);
        } else {
            progress.dismiss();
        }
    }

    /**
     * Stores each queued media file as a pending row for later upload, then tells the user whether
     * it will wait for wifi or any connection. It ends any upload in progress by releasing the
     * wake lock and closing the dialog.
     */
    private void saveMediaForLaterSubmission(int pendingFormID, boolean timeOut) {
        for (FormMedia formMedia : MyApplication.getMediaSubmitList()) {
            // The database is opened and closed once per file, so a failed open only skips that
            // file.
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            if (dbHelper.open()) {
                SubmissionMedia submissionMedia = new SubmissionMedia();
                submissionMedia.setFormID(topLevelFormID);
                submissionMedia.setInstanceID(MyApplication.getCurrentFormRecord().getInstanceId());
                submissionMedia.setLocalInstanceID(MyApplication.getCurrentFormRecord().getId());
                submissionMedia.setFilePath(formMedia.getFileLocation());
                submissionMedia.setFileUUID(formMedia.getFileUUID());
                submissionMedia.setFileType(formMedia.getFileType());
                submissionMedia.setPendingFormID(pendingFormID);
                submissionMedia.setRowLabel(formMedia.getFormRowLabel());
                submissionMedia.setUserID(MyApplication.getCurrentUser().getUserId());


                dbHelper.insertPendingMedia(submissionMedia);
                dbHelper.close();
            }
        }

        // A timeout always promises wifi. Otherwise the message follows the user's mobile-data
        // setting.
        if (timeOut) {
            updateUser("Form Media will be submitted once a Wifi Connection has been established");
        } else {
            if (MyApplication.getCurrentUser().canUploadOver3G())
                updateUser("Form Media will be submitted once an Internet Connection has been established");
            else
                updateUser("Form Media will be submitted once a Wifi Connection has been established");
        }
        // An upload pass stopped for want of a network holds the wake lock.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        progress.dismiss();
    }

    /**
     * Builds the SaveForm request for the top-level form and sends it through ServiceSaveForm. If
     * a required field is incomplete, the user is asked first, and declining leaves the form saved
     * but unsent.
     */
    private void createFormSubmissionService(JSONObject formJsonObject, String addressJson) {

        // Single quotes inside the JSON are escaped because the whole JSON is then wrapped in
        // single quotes. It's becomes It\'s.
        String formJson = formJsonObject.toString().replace("'", "\\'");

        Map<String, Object> requestHashMap = new HashMap<>();
        Map<String, Object> params = new HashMap<>();

        params.put("FormID", topLevelFormID);
        params.put("InstanceID", currentStartedForm.getFilledFormID());
        params.put("ParentID", MyApplication.getCurrentUser().getForm(topLevelFormID).getForm_parent_id());
        params.put("UserID", MyApplication.getCurrentUser().getUserId());
        params.put("PropertyDetails", addressJson);
        params.put("JSonForm", "'" + formJson + "'");
        params.put("Encryption", NetworkClient.ENCRYPT);
        params.put("TransactionID", "2014213152218129");

        requestHashMap.put("params", params);
        requestHashMap.put("method", "SaveForm");
        requestHashMap.put("id", "kServiceSaveForm");

        // The dialog is closed before asking. YES starts ServiceSaveForm, which shows it again.
        if (requiredFieldIncomplete) {
            progress.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkPopUpTheme);
            builder.setTitle(getString(R.string.required_fields_incomplete));
            builder.setMessage(getString(R.string.required_fields_proceed_anyway));
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "YES",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // requestHashMap is captured by this listener unchanged, so YES sends
                            // exactly what was built.
                            new ServiceSaveForm((Activity) context, requestHashMap).execute();
                        }
                    });
            builder.setNegativeButton(
                    "NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            new ServiceSaveForm(this, requestHashMap).execute();
        }
    }

    /**
     * Starts an upload pass over the queued media: status 3, the counters reset, the wake lock
     * taken and the first file sent. An empty queue means the submission is complete with status
     * 4. When media are not allowed on this connection, they are stored for later.
     */
    private void submitMedia() {
        if (submitMedia) {
            if (MyApplication.getMediaSubmitList().size() > 0) {
                updateStatus(3);
                getLatestStartedForms();
                // The starting size is kept for the "n of N" progress text, because the queue
                // shrinks as files are confirmed.
                mediaCountUnchanging = MyApplication.getMediaSubmitList().size();
                currentMedia = 0;
                // Held until the pass ends. CheckAllMediaAsyncTask or saveMediaForLaterSubmission
                // releases it.
                wakeLock.acquire();
                sendMediaData(MyApplication.getMediaSubmitList().get(0));
            } else {
                progress.dismiss();
                updateUser(getString(R.string.form_submit_success));
                updateStatus(4);
                getLatestStartedForms();
            }
        } else {
            // The form itself was accepted, so status 3 is recorded even though its media wait for
            // a better connection.
            updateStatus(3);
            getLatestStartedForms();
            saveMediaForLaterSubmission(0, false);
        }
    }

    /**
     * An empty UUID checks every queued file at once (the first check); a non-empty one checks
     * only that file. Each UUID is sent in single quotes. Without a network connection the
     * queued files are stored for later, as sendMediaData does.
     */
    private void checkMediaData(String UUID) {
        if (MyApplication.networkConnectionFound(context)) {
            try {
                Map<String, Object> requestHashMap = new HashMap<>();
                Map<String, Object> params = new NetworkClient().getServiceParams();
                ArrayList<String> jArray = new ArrayList<>();

                if (UUID.equals("")) {
                    for (FormMedia mediaData : MyApplication.getMediaSubmitList()) {
                        jArray.add("'" + mediaData.getFileUUID() + "'");
                    }
                } else {
                    jArray.add("'" + UUID + "'");
                }
                params.put("Filename", jArray);

                requestHashMap.put("params", params);
                requestHashMap.put("method", "CheckUploadedFiles");
                requestHashMap.put("id", "kServiceSaveFormFile");

                // An empty UUID marks the first check, which compares the whole queue with the
                // server's list of missing files.
                new CheckAllMediaAsyncTask(requestHashMap, UUID.equals("")).execute();
            } catch (Exception e1) {
                e1.printStackTrace();
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                updateUser(e1.getMessage());
            }
        } else {
            saveMediaForLaterSubmission(0, false);
        }
    }

    /**
     * Reads the file as base64, images through getImageBytes and everything else through
     * getFileBytes, and sends the whole FormMedia as JSON to SaveFormFile. The reply is not
     * examined: ServiceSaveFormFile always follows with a check of this file's UUID.
     */
    private void sendMediaData(FormMedia formMedia) {
        if (MyApplication.networkConnectionFound(context)) {
            try {
                Gson gson = new Gson();
                // Type 1 is an image. Documents, type 4, also carry their extension.
                if (formMedia.getFileType() == 1) {
                    formMedia.setData(getImageBytes(formMedia.getFileLocation()));
                } else {
                    formMedia.setData(getFileBytes(formMedia.getFileLocation()));
                }
                if (formMedia.getFileType() == 4) {
                    formMedia.setExtension(formMedia.getFileExtension());
                }

                // A file read as "" is sent as the literal text "EmptyString".
                if (formMedia.getData().equals("")) {
                    formMedia.setData("EmptyString");
                }
                formMedia.setFileName(formMedia.getFileUUID());

                // Gson serializes every field of FormMedia, so the base64 data travels inside this
                // JSON string.
                String mediaJson = gson.toJson(formMedia);

                Map<String, Object> requestHashMap = new HashMap<>();

                Map<String, Object> params = new NetworkClient().getServiceParams();
                params.put("vintFormID", topLevelFormID);
                params.put("vintInstanceID", currentStartedForm.getFilledFormID());
                params.put("vintUserID", MyApplication.getCurrentUser().getUserId());
                params.put("vobjMedia", mediaJson);
                params.put("vstrEncrypt", EncryptionClass.encryptTransactionId());
                params.put("vstrSoftwareType", "FendefenForms");
                params.put("vstrFendefenPassword", "'" + MyApplication.getCurrentUser().getHashedPassword() + "'");
                params.put("vstrFendefenUsername", MyApplication.getCurrentUser().getUsername());
                params.put("vstrTransactionId", "2014213152218129");
                params.put("vstrVersionNumber", MyApplication.VersionNumber(context));

                requestHashMap.put("params", params);
                requestHashMap.put("method", "SaveFormFile");
                requestHashMap.put("id", "kServiceSaveFormFile");

                // Counted before the task starts, so its onPreExecute shows this file's position.
                currentMedia++;
                // Each send is keyed by its UUID so the follow-up check asks about this file
                // alone.
                new ServiceSaveFormFile(requestHashMap, formMedia.getFileUUID()).execute();
                System.gc();
            } catch (Exception e1) {
                e1.printStackTrace();
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                updateUser(e1.getMessage());
            }
        } else {
            saveMediaForLaterSubmission(0, false);
        }
    }

    /**
     * Writes the status to the started form in the database and to the drawer item at the selected
     * position, then redraws the drawer.
     */
    private synchronized void updateStatus(int status) {
        currentStartedForm.setStatus(status);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        if (dbHelper.open()) {
            dbHelper.updateStartedForm(currentStartedForm);
            dbHelper.close();
        }
        // Uses the drawer's current selection, so it assumes the selected item is the form being
        // submitted.
        MyApplication.getNavigationDrawerItem(navigationDrawerFragment.currentSelectedPosition).setStatus(status);
        navigationDrawerFragment.adapter.notifyDataSetChanged();
    }

    /**
     * Stores the server's instance id as the started form's filled-form id, which later media
     * uploads send as vintInstanceID. The current form record is written too.
     */
    private synchronized void updateInstanceId(int resultInstanceId) {
        currentStartedForm.setFilledFormID(resultInstanceId);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        if (dbHelper.open()) {
            dbHelper.updateFormRecord(MyApplication.getCurrentFormRecord());
            dbHelper.updateStartedForm(resultInstanceId, currentStartedForm.getId());
            dbHelper.close();
        }
    }

    /**
     * Shows a long toast. Does nothing before onCreate has set the context.
     */
    private static void updateUser(String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the DATA column of the first row for the URI, the file path the media store records.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Video.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        // loadInBackground runs the query synchronously on the calling thread.
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private void moveFile(String inputPath, String outputPath) {
        InputStream in;
        OutputStream out;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            // Copies in 1 KB chunks. The source is deleted only after the whole copy was written
            // and closed. An exception skips the delete and is only printed.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // delete the original file
            new File(inputPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream to the file in 8 KB chunks. The output is closed by try-with-resources and
     * the input in finally, so both close even when the copy fails.
     */
    private static void copyStream(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the whole file as base64 with NO_WRAP, so there are no line breaks. Returns "" if
     * the file cannot be read.
     */
    private String getFileBytes(String filePath) {
        File file = new File(filePath);
        try {
            InputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            int len = 0;

            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayStream.write(buffer, 0, len);
            }

            inputStream.close();

            final byte[] array = byteArrayStream.toByteArray();
            byteArrayStream.close();

            return array != null ? Base64.encodeToString(array, Base64.NO_WRAP) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Shrinks a photo file in place. 1228800 * 3 = 3,686,400 bytes, which at four bytes per pixel
     * is 921,600 pixels, the size of 1280 by 720. Above that, it is scaled to 720 by 1280 if
     * taller, else to 1280 by 720, ignoring the aspect ratio. Above 600,000 bytes it is rewritten
     * as JPEG at quality 63.
     */
    private static void compressImage(File file) {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file));

            // A 4000 by 3000 photo is 48,000,000 bytes, so it is scaled to 1280 by 720. A bitmap
            // of exactly 1280 by 720 is not over the limit and keeps its size.
            if (bitmap.getByteCount() > 1228800 * 3) {
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    // Only taller images get the portrait size. Square images fall to the
                    // landscape branch.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 720, 1280, false);
                } else {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 1280, 720, false);
                }
            }

            // 1280 by 720 is 3,686,400 bytes and is rewritten. A 300 by 200 image is 240,000 bytes
            // and its file is left untouched.
            if (bitmap.getByteCount() > 200000 * 3) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 63, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file as base64 with NO_WRAP, reading it into a buffer the size of the
     * file, so a normal read needs one pass. Any failure returns "", which generateHash then
     * hashes.
     */
    private static String getImageBytes(String fileName) {

        File file = new File(fileName);

        try {
            InputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();

            int len = 0;
            // At least one byte, so reading an empty file reaches the end of the stream
            byte[] buffer = new byte[Math.max((int) file.length(), 1)];

            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayStream.write(buffer, 0, len);
            }

            final byte[] array = byteArrayStream.toByteArray();

            return array != null ? Base64.encodeToString(array, Base64.NO_WRAP) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the form JSON to the SaveForm web service. On success it records status 3 and the
     * returned instance id, then either starts the media check or finishes with status 4. Any
     * other reply closes the dialog with an error message.
     */
    private class ServiceSaveForm extends AsyncTask<Void, Void, JSONObject> {
        Map<String, Object> reqHashMap = new HashMap<>();
        private final Activity currentActivity;

        public ServiceSaveForm(Activity currentActivity, Map<String, Object> passedHashMap) {
            this.currentActivity = currentActivity;
            reqHashMap = passedHashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog only if it is not already up, so an earlier dialog is reused rather
            // than flickered.
            if (!progress.isShowing()) {
                progress.setTitle(currentActivity.getString(R.string.please_wait));
                progress.setMessage(currentActivity.getString(R.string.submitting_form_data));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... args) {

            // The network call runs off the UI thread. Its reply, possibly null, goes to
            // onPostExecute.
            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            String message = "";
            boolean submitError = false;
            try {
                // The whole reply is searched for the text "result". A null reply throws here and
                // is reported through the catch as a submit exception.
                if (jsonObject.toString().contains("result")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("result");

                    if (resultJsonObject.optString("success").equals("true")) {
                        // The instance id is read as an int and is 0 when absent. It is stored
                        // before the media uploads, which send it.
                        int resultInstanceId = resultJsonObject.optInt("instanceID");
                        updateStatus(3);
                        updateInstanceId(resultInstanceId);
                        getLatestStartedForms();
                        getLatestFormRecords();
                    } else {
                        message = "Success error: " + getString(R.string.form_submit_error);
                        submitError = true;
                    }
                } else {
                    message = "Result Error: " + getString(R.string.form_submit_error);
                    submitError = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = getString(R.string.form_submit_exception);
                submitError = true;
            }

            // A rejected submission leaves the status unchanged and stops before any media upload.
            if (!submitError) {
                if (MyApplication.getMediaSubmitList().size() > 0) {
                    // -1 so the first check's increment brings it to 0, the value for which
                    // uploads show the normal title.
                    failedCounter = -1;
                    checkMediaData("");
                } else {
                    updateUser("Form Submitted Successfully");
                    progress.dismiss();
                    updateStatus(4);
                    getLatestStartedForms();
                }
            } else {
                progress.dismiss();
                updateUser(message);
            }
        }
    }

    /**
     * Runs one SaveFormFile upload. onPreExecute only retitles the shared dialog with the "n of N"
     * count. Whatever the reply, it then asks the server whether this UUID is still missing.
     */
    private class ServiceSaveFormFile extends AsyncTask<Void, Void, JSONObject> {
        Map<String, Object> reqHashMap = new HashMap<>();
        String UUID;

        public ServiceSaveFormFile(Map<String, Object> passedHashMap, String UUID) {
            reqHashMap = passedHashMap;
            this.UUID = UUID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The normal title needs the dialog showing and failedCounter at 0. Otherwise the
            // re-attempt title is used.
            if (progress.isShowing() && failedCounter == 0) {
                progress.setTitle("Uploading Media...");
                progress.setMessage(String.valueOf(currentMedia) + " of " + String.valueOf(mediaCountUnchanging));
                progress.setCancelable(false);
            } else {
                progress.setTitle("Re-attempting Media Upload...");
                progress.setMessage(String.valueOf(currentMedia) + " of " + String.valueOf(mediaCountUnchanging));
                progress.setCancelable(false);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... args) {
            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The upload reply is not read. The check that follows decides whether this file must
            // be sent again.
            checkMediaData(UUID);
        }
    }

    /**
     * Handles the server's missingFiles answer. The first check narrows the queue to the missing
     * files and starts an upload pass. Later checks drop the confirmed head of the queue and send
     * the next file. A missing or malformed answer ends the upload with an error.
     */
    private class CheckAllMediaAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        Map<String, Object> reqHashMap = new HashMap<>();
        boolean isFirstCheck;

        public CheckAllMediaAsyncTask(Map<String, Object> passedHashMap, boolean isFirstCheck) {
            reqHashMap = passedHashMap;
            this.isFirstCheck = isFirstCheck;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... args) {
            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // No reply, or one without a result or its missingFiles: the upload stops and the user is told.
            if (jsonObject == null || jsonObject.optJSONObject("result") == null || jsonObject.optJSONObject("result").optJSONArray("missingFiles") == null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                progress.dismiss();
                updateUser(getString(R.string.form_submit_error));
            } else {
                // The UUIDs the server reports as not yet received.
                JSONArray jsonArray = jsonObject.optJSONObject("result").optJSONArray("missingFiles");

                // The first check covers the whole queue. Nothing missing means every file is
                // already on the server, and the submission completes with status 4.
                if (isFirstCheck) {
                    ArrayList<FormMedia> missingMedia = new ArrayList<>();

                    // Empty strings are ignored. Every queued file whose UUID matches is kept, so
                    // duplicate files stay queued together.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String string = (String) jsonArray.opt(i);
                        if (!string.equals("")) {
                            for (FormMedia formMedia : MyApplication.getMediaSubmitList()) {
                                if (formMedia.getFileUUID().equals(string)) {
                                    missingMedia.add(formMedia);
                                }
                            }
                        }
                    }

                    // Only the missing files are uploaded. submitMedia resets the counters for
                    // this smaller queue.
                    if (missingMedia.size() > 0) {
                        MyApplication.setMediaSubmitList(missingMedia);
                        failedCounter++;
                        submitMedia();
                    } else {
                        updateUser("Form Submitted Successfully");
                        progress.dismiss();
                        updateStatus(4);
                        getLatestStartedForms();
                    }
                } else {
                    // An empty answer confirms the file just sent, so it leaves the queue. A
                    // non-empty answer leaves it at the head and it is sent again.
                    if (jsonArray.length() == 0)
                        MyApplication.getMediaSubmitList().remove(0);

                    if (MyApplication.getMediaSubmitList().size() == 0) {
                        // The upload pass that submitMedia started holds the wake lock.
                        wakeLock.release();
                        updateUser("Form Submitted Successfully");
                        progress.dismiss();
                        updateStatus(4);
                        getLatestStartedForms();
                    } else {
                        // The next file is always the head of the queue, since confirmed files are
                        // removed from the front.
                        sendMediaData(MyApplication.getMediaSubmitList().get(0));
                    }
                }
            }
        }
    }

    /**
     * Sorts form items by ascending order value, as compared by the order field's own compareTo.
     */
    public static class OrderComparator implements Comparator<FormItem> {
        @Override
        public int compare(FormItem f1, FormItem f2) {
            return f1.order.compareTo(f2.order);
        }
    }

    /**
     * Shows one form: it builds the breadcrumb and scroll view, loads the rows, fills them from
     * saved data and refreshes the navigation tree.
     */
    public static class FormsFragment extends android.support.v4.app.Fragment {

        /**
         * Static: newInstance stores the id here, so each fragment shows the id most recently
         * passed to newInstance.
         */
        private static Integer newFormID;
        private Vector3 currentScrollTouch;

        /**
         * Sets the shared id before constructing, so onCreateView reads the form just requested.
         */
        public static FormsFragment newInstance(int _formID) {
            newFormID = _formID;

            return new FormsFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The started form is fetched again because a save may have replaced the cached
            // object.
            currentStartedForm = MyApplication.getCurrentFormRecord().getStartedForm(topLevelFormID);
            final View rootView = inflater.inflate(R.layout.fragment_forms, container, false);
            formViewLayout = (TableLayout) rootView.findViewById(R.id.formViewLayout);
            ViewTreeObserver observer = rootView.getViewTreeObserver();

            // The first tree node for this form is used. It supplies the parent, for the top-level
            // test, and the breadcrumb trail.
            ArrayList<TreeViewNavigationNode> node = root.FindNode(newFormID, new ArrayList<TreeViewNavigationNode>());
            // The top-level form has no parent, so parentID 0 keeps the breadcrumb bar hidden.
            int parentID;

            if (node.get(0).parent == null)
                parentID = 0;
            else
                parentID = node.get(0).parent.formID;


            // Restores the stored scroll offset once the new table has been laid out. Scrolling
            // earlier would be clamped to the empty content.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself first makes the listener run only on the first layout.
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    if (MyApplication.SFX) {

                    }

                    // scrollView is assigned further down in this method, before any layout
                    // happens, so by then it is this fragment's scroll view.
                    if (yOffsets.get(formID) != null)
                        scrollView.scrollTo(0, yOffsets.get(formID));
                }
            });

            if (getActivity() != null) {
                View focussedView = getActivity().getCurrentFocus();

                if (focussedView != null)
                    focussedView.clearFocus();

                View topView = rootView.findViewById(R.id.topView);
                LinearLayout breadCrumbView = (LinearLayout) rootView.findViewById(R.id.breadcrumbView);

                // Trims the node's breadcrumb list itself to its last four entries, dropping the
                // oldest first.
                while (node.get(0).breadCrumbItems.size() > 4) {
                    node.get(0).breadCrumbItems.remove(0);
                }

                for (BreadCrumbItem breadCrumbItem : node.get(0).breadCrumbItems) {
                    TextView textView = new TextView(context);
                    textView.setText(breadCrumbItem.getFormName());
                    textView.setTag(breadCrumbItem.getFormID());
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    textView.setLayoutParams(textParams);
                    textView.setGravity(Gravity.CENTER);
                    textView.setIncludeFontPadding(false);
                    textView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    v.setBackgroundColor(getResources().getColor(R.color.light_grey_background));
                                    break;
                                }
                                case MotionEvent.ACTION_UP: {
                                    v.setBackgroundColor(getResources().getColor(R.color.transparent));
                                    break;
                                }
                            }
                            // Returning false lets the press highlight show while the click
                            // listener still receives the tap.
                            return false;
                        }
                    });

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the crumb of the form on screen does nothing. Any other
                            // crumb saves first and then moves up to that form.
                            if ((int) v.getTag() != formID) {
                                FormsActivity.getInstance().new SaveFormAsyncTask(NAVIGATION, (int) v.getTag(), true).execute();
                            }
                        }
                    });

                    breadCrumbView.addView(textView);

                    // The last crumb is followed by a 2-pixel divider. Every earlier crumb is
                    // followed by a rotated arrow icon.
                    if (node.get(0).breadCrumbItems.indexOf(breadCrumbItem) + 1 == node.get(0).breadCrumbItems.size()) {
                        View divider = new View(context);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT));
                        divider.setBackgroundColor(getResources().getColor(R.color.grey_background));
                        breadCrumbView.addView(divider);
                    } else {
                        ImageView imageView = new ImageView(context);
                        imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.collapse));
                        imageView.setRotation(90);
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        breadCrumbView.addView(imageView);
                    }
                }

                // Breadcrumbs appear only for sub-forms.
                if (parentID != 0) {
                    topView.setVisibility(View.VISIBLE);
                    breadCrumbView.setVisibility(View.VISIBLE);
                }

                // Stored in the static field so startNewForm can record this form's scroll
                // position when leaving it.
                scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

                scrollView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            v.clearFocus();
                        }
                    }
                });

                // Touching the form hides the soft keyboard. Returning false leaves scrolling and
                // child touches unaffected.
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (MyApplication.SFX) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {

                                    mGLView.mRenderer.testGrid.ApplyExplosiveForce(88, new Vector3(event.getX(), event.getY(), 0), 55);
                                    break;
                                }
                                case MotionEvent.ACTION_MOVE: {
                                    mGLView.mRenderer.testGrid.ApplyImplosiveForce(35, new Vector3(event.getX(), event.getY(), 0), 60);
                                    break;
                                }
                                case MotionEvent.ACTION_UP: {
                                    mGLView.mRenderer.testGrid.ApplyExplosiveForce(88, new Vector3(event.getX(), event.getY(), 0), 55);
                                    break;
                                }
                            }
                        }
                        // Hides the keyboard for this view's window on every touch event.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        return false;
                    }
                });
            }

            // Rows must exist before populateForm fills them. The tree is refreshed last, because
            // loading values can show or hide sub-form rows.
            loadForm(newFormID);
            populateForm();
            RefreshNavigationView();

            return rootView;
        }

        /**
         * Resets the action bar title through the activity each time a form fragment attaches.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            ((FormsActivity) activity).onSectionAttached();
        }
    }

    /**
     * Saves the whole form on a background thread, then on the UI thread updates the drawer and
     * runs the follow-up chosen by method. The follow-up runs whether the save succeeded or
     * failed.
     */
    public class SaveFormAsyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The static context is captured at construction, so the task works with the activity
         * current at that moment.
         */
        private final Activity currentActivity = (Activity) context;
        private int method;
        private int formID;
        private boolean movingUp;

        public SaveFormAsyncTask(int method, int _formID, boolean _movingUp) {
            this.method = method;
            formID = _formID;
            movingUp = _movingUp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (context != null) {
                String message;
                // Only submission shows the "submitting" text. Every other method shows "saving".
                if (method == SUBMITTING) {
                    message = currentActivity.getString(R.string.submitting_form_data);
                } else {
                    message = currentActivity.getString(R.string.saving_form_data);
                }
                if (progress != null) {
                    progress.setTitle(currentActivity.getString(R.string.please_wait));
                    progress.setMessage(message);
                    progress.setCancelable(false);
                    progress.show();
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... args) {
            int result;
            try {
                // Runs under the class lock, so it never overlaps an autosave.
                saveStartedFormToDb();
                result = SAVE_TO_DB_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                result = SAVE_TO_DB_FAIL;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            String message;

            // A failed save keeps hasChanges set, so closing later will ask again.
            if (result == SAVE_TO_DB_FAIL) {
                message = context.getString(R.string.form_save_error);
            } else {
                message = context.getString(R.string.form_data_saved);
                hasChanges = false;
            }
            progress.dismiss();
            if (!message.equals("")) {
                updateUser(message);
            }
            // The saved form is topLevelFormID; when changing form the drawer already points at the
            // newly chosen item.
            for (NavigationDrawerItem drawerItem : MyApplication.getNavigationDrawerItems()) {
                if (drawerItem.getFormId() == topLevelFormID) {
                    drawerItem.setStatus(1);
                }
            }
            navigationDrawerFragment.adapter.notifyDataSetChanged();
            // Each branch refetches what it needs, because the save replaced the cached started
            // form.
            switch (method) {
                case SUBMITTING:
                    getLatestStartedForms();
                    ((FormsActivity) context).sendSubmitData();
                    break;
                // Repeats the reload steps of onNavigationDrawerItemSelected after the save.
                // formID here is this task's field, which shadows the activity's static formID.
                case CHANGING_FORM:
                    getLatestStartedForms();
                    formFields.clear();
                    allFields.clear();
                    yOffsets.clear();
                    hasChanges = false;

                    // The new top-level form is set before building, so the started-form lookup
                    // and later saves use its id.
                    topLevelFormID = formID;

                    currentStartedForm = MyApplication.getCurrentFormRecord().getStartedForm(topLevelFormID);
                    HashMap<String, FormItemData> dataHashMap = null;
                    Gson gson = new Gson();

                    SavedData savedData = gson.fromJson(currentStartedForm.getSavedFormJson(), SavedData.class);
                    if (savedData != null && !currentStartedForm.isOnlineForm()) {
                        dataHashMap = getHashMapFromList(savedData);
                    }

                    addFormItemsToList(formID, "", dataHashMap, null);
                    if (currentStartedForm.isOnlineForm()) {
                        currentStartedForm.setSavedFormJson(convertOnlineDataToLocal());
                        currentStartedForm.setOnlineForm(false);
                    }
                    if (!currentStartedForm.isOnlineForm() && currentStartedForm.getSavedFormJson() != null && currentStartedForm.getSavedFormJson().equals("")) {
                        setSavedJSON();
                    }

                    if (navigationTreeViewFragment != null) {
                        navigationTreeViewFragment.adapter.notifyDataSetChanged();
                    }
                    startNewForm(formID, movingUp);
                    break;
                // Sub-form navigation keeps the top-level form and its field lists. It only swaps
                // the fragment.
                case NAVIGATION:
                    startNewForm(formID, movingUp);
                    break;
                // Closing finishes after the save, even if the save failed.
                case CLOSING:
                    currentActivity.finish();
                    break;
                case SAVING:
                default:
                    break;
            }
        }
    }
}
