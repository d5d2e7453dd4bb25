/*
 * Holds process-wide static state that screens share through this Application subclass: the
 * signed-in user, the form record being edited, media naming, calendar entries and events, and
 * navigation drawer items, along with key strings used in JSON and SharedPreferences. onCreate
 * starts Crashlytics and puts a crash reporter in as the default uncaught-exception handler.
 * Static helpers cover screen sizing, network checks, down-sampled bitmap decoding and picking
 * free media file paths. setCurrentUser must run before the media path helpers, and
 * setCurrentMediaName before getNewFilePath, because those helpers read the stored values
 * directly.
 */
package com.fendefen.captureit.helpers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.fendefen.captureit.classes.CalendarAddress;
import com.fendefen.captureit.classes.CalendarEntry;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormMedia;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.NavigationDrawerItem;
import com.fendefen.captureit.classes.NavigationTreeDrawerItem;
import com.fendefen.captureit.classes.User;
import com.fendefen.captureit.fragments.CalendarView;
import com.fendefen.captureit.fragments.EventFragment;
import com.telerik.widget.calendar.events.Event;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyApplication extends Application {

    public static final Boolean SFX = false;
     public static final String isUAT = "LIVE";

    public static final String LOGO_NORMAL = "logoNormal";
    public static final String ASSESSMENT_TYPE_ID = "assessmentTypeId";
    public static final String ASSESSMENT_TYPE  = "assessmentType";
    public static final String THEMES = "themes";
    public static final String BACKDROP = "loginScreen";
    public static final String BACKGROUND_COLOUR = "defaultViewBackgroundColour";
    public static final String BUTTON_COLOUR = "tooltipBackgroundColour";
    public static final String MAIN_COLOUR = "mainColour";
    public static final String THEME_NAME = "themeName";
    public static final String USER_MUST_USE = "userMustUseCustomTheme";
    /**
     * Stays null until setCurrentUser is called; getMediaStorageDirectory dereferences it without
     * a check.
     */
    private static User currentUser = null;
    private static FormRecord currentFormRecord;
    private static File currentMediaFile;
    private static String currentMediaName;

    /**
     * Defaults to 0 until setCurrentViewType is called.
     */
    private static int currentViewType;
    private static boolean usingCachedForms = false;
    private static boolean formsAvailable = false;
    private static View currentView;
    /**
     * Public, so it can be read and replaced both directly and through the accessors below.
     */
    public static EventFragment currentEventFragment;
    public static CalendarView currentCalendarView;

    public static EventFragment getCurrentEventFragment() {
        return currentEventFragment;
    }
    /**
     * Masks out the screen-size bits of screenLayout and compares them with LARGE, so both large
     * and xlarge screens count as tablets. This works because the platform's size constants rise
     * from small through normal and large to xlarge.
     */
    public static boolean isTablet(Context con){
        return (con.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }//end isTablet
    public static void setCurrentEventFragment(EventFragment _currentEventFragment) {
        currentEventFragment = _currentEventFragment;
    }

    public static CalendarView getCurrentCalendarView() {
        return currentCalendarView;
    }
    public static void setCurrentCalendarView(CalendarView _currentCalendarView) {
        currentCalendarView = _currentCalendarView;
    }


    /**
     * Starts as an empty list, so callers get an empty list rather than null until a setter
     * replaces it.
     */
    private static ArrayList<FormItem> formInputLabels = new ArrayList<>();
    private static ArrayList<NavigationTreeDrawerItem> currentHierachy = new ArrayList<>();
    public static ArrayList<NavigationTreeDrawerItem> getCurrentHierachy(){ return currentHierachy;}
    public static void setCurrentHierachy ( ArrayList<NavigationTreeDrawerItem> newHierachy){ currentHierachy = newHierachy;}

    /**
     * Starts as an empty JSONObject, so readers see no keys rather than null unless the setter is
     * given null.
     */
    private static JSONObject currentFormOnlineJson = new JSONObject();
    public static void setCurrentFormOnlineJson(JSONObject currentFormOnlineJson) {
        MyApplication.currentFormOnlineJson = currentFormOnlineJson;
    }
    public static JSONObject getCurrentFormOnlineJson() {
        return currentFormOnlineJson;
    }

    //Line Item Sizes
    public static float getHalfScreenSideDp() {
        // Named height, but in portrait it holds the screen width in pixels.
        float height ;
        // Any orientation other than landscape, including undefined, takes the width branch.
        if(MyApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            height = MyApplication.getContext().getResources().getDisplayMetrics().widthPixels;
        }//end if
        else {
            height = MyApplication.getContext().getResources().getDisplayMetrics().heightPixels;
        }//end else

        // Float division halves the chosen side and then converts pixels to dp. For example, a
        // portrait width of 1080 px at density 3.0 gives 1080 / 6 * 3 = 540 px, which is 180 dp.
        return (height / 6 * 3) / MyApplication.getContext().getResources().getDisplayMetrics().density;
    }

    public static ArrayList<FormItem> getFormInputLabels() {return formInputLabels;}

    public static void setFormInputLabels(ArrayList<FormItem> formInputLabels) {
        MyApplication.formInputLabels = formInputLabels;
    }

    public static final String USER_ID = "userId";

    public static final String EMAIL = "email";

    /**********Calendar Components**********************/
    public static final String TYPE = "type";
    public static final String ALL_DAY = "allDay";
    public static final String TITLE = "title";
    public static final String START_DATE = "startDate";
    public static final String CALANDERS = "calendars";
    public static final String CAL_ENTRIES = "calendarEntires";
    public static final String ENTRIES = "entries";
    public static final String CALENDAR_ID = "calandarId";
    public static final String COMPANY_NAME = "companyname";
    public static final String END_DATE = "endDate";
    public static final String RDSAPID = "rdSAPID";
    public static final String UPRN = "uPRN";
    public static final String FENDEFEN_NO = "fendefenNumber";
    public static final String NOTES = "notes";
    public static final String JOB_TO_ASSESSOR_NO = "jobToAssessorNo";
    public static final String CUSTOMER_FIRST_NAME = "customerFirstName";
    public static final String CUSTOMER_LAST_NAME = "customerLastName";
    public static final String CUSTOMER_PHONE = "customerPhone";
    public static final String CUSTOMER_REF_1 = "customerReference1";
    public static final String CUSTOMER_REF_2 = "customerReference2";
    public static final String CUSTOMER_REF_3 = "customerReference3";
    public static final String ADDRESS = "address";
    public static final String ADDRESS_LINE_1 = "addressLine1";
    public static final String ADDRESS_LINE_2 = "addressLine2";
    public static final String TOWN_OR_CITY = "townOrCity";
    public static final String POSTCODE = "postcode";
    public static final String COUNTRY = "country";
    public static final String ADDRESS_ID = "addressID";
    public static final String STATUS_DESCRIPTION = "statusDescription";
    /**
     * Stays null until setMediaSubmitList is called.
     */
    private static ArrayList<FormMedia> mediaSubmitList;
    /**
     * Public and mutable, so code can change it directly as well as through getCalendarEntries,
     * which returns this same map.
     */
    public static HashMap<Integer, CalendarEntry> calendarEntries = new HashMap<>();
    private static List<Event> selectedDayEvents;
    public static List<Event> unscheduledCalEvents;

    public static List<Event> getUnscheduledCalEvents() {
        return unscheduledCalEvents;
    }

    public static void setUnscheduledCalEvents(List<Event> unscheduledCalEvents) {
        MyApplication.unscheduledCalEvents = unscheduledCalEvents;
    }

    public static HashMap<Integer, CalendarAddress> getCalendarAddresses() {
        return calendarAddresses;
    }

    public static HashMap<Integer, CalendarAddress> calendarAddresses = new HashMap<>();

    /**
     * Builds <media dir>/<formID>/<current media name><ext> and adds a counter before the
     * extension until the name is unused. For example, with name "photo" and ext ".jpg", when
     * photo.jpg and photo1.jpg already exist the result is photo2.jpg. fileExt is appended as
     * given, so it must include its dot.
     */
    public static String getNewFilePath(int formID, String fileExt) {
        String fileName = "";
        String mediaFolder = "/" + formID;
        String mediaPath = MyApplication.getMediaStorageDirectory() + mediaFolder;

        File mediaFolderFile = new File(mediaPath);
        // Creates the per-form folder the first time a file is requested for that form. The result
        // of mkdirs is not checked.
        if (!mediaFolderFile.exists()){
            mediaFolderFile.mkdirs();
        }
        File f = null;
        // If no media name has been set, Java string concatenation writes "null" into the path.
        fileName = mediaPath + "/" + MyApplication.getCurrentMediaName();
        f = new File(fileName + fileExt);
        int x = 0;
        while (f.exists()) {
            x++;
            f = new File(fileName + x + fileExt);
        }
        return f.getPath();
    }

    /**
     * Characters that setCurrentMediaName removes before a name is used in a file path.
     */
    public static final String[] reservedChars = {"|","\\","?","*","<","\"",":",">","+","[","]","/","'"};
    private static MyApplication instance = null;
    /**
     * The platform builds the Application once per process, and this constructor records that
     * object for getContext.
     */
    public MyApplication(){
        instance = this;
    }//end constructor

    /**
     * Returns the instance recorded by the constructor. A new MyApplication is built here only if
     * nothing has been recorded yet.
     */
    public static MyApplication getContext(){
        if(instance == null){
            instance = new MyApplication();
        }//end if

        return instance;
    }//end MyApplication


    /*Keys required for SharedPref*/
    public static final String PREFS_NAME = "PrefsFile";
    public static final String PREF_USERNAME = "username";
    public static final String PREF_USER_ID = "userID";
    public static final String PREF_FORMS_DATE = "formsdate";

    public static final String DATA = "data";
    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";
    public static final String IMAGE_TAG = "image/png;base64,";
    public static final String AUDIO_TAG = "audio;base64,";
    public static final String VIDEO_TAG = "video;base64,";
    public static final String MEDIA_TAG = "<M|e|D|1|A>";

    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String ACCOUNT_LOCKED = "accountLocked";
    public static final String JOB_ID = "jobId";
    public static final String STATUS = "status";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_DESCRIPTION = "itemDescription";
    public static final String CUSTOM_TYPE = "customType";
    public static final String ACTIVE = "active";
    public static final String LAST_UPDATED = "lastUpdated";
    public static final String ACK = "isAknowledge";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String RESULT = "result";
    public static final String ERROR_MESSAGE = "errorMessage";
    /*End Keys required for SharedPref*/

    public static boolean networkConnectionFound(Context con) {
        boolean connected = false;

        ConnectivityManager connectivityManager;
        NetworkInfo ni;
        try {
            connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = connectivityManager.getActiveNetworkInfo();
            if(ni != null){
                if (ni.isConnected()) {
                    connected = true;
                } else {
                    connected = false;
                }//end else
            }//end if
            else{
                connected = false;
            }//end else
        } //end try
        catch (Exception e) {
        }//end catch

        return connected;
    }//end networkConnectionFound

    /**
     * Decodes in two passes. The first pass sets inJustDecodeBounds, which only fills outWidth and
     * outHeight, and the second decodes pixels at the sample size worked out from those bounds.
     * decodeFile returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
    /**
     * Keeps doubling a power-of-two sample size while both halved dimensions, divided by it, still
     * exceed the request, so the decoded image never falls below the requested size. For a
     * 4000x3000 image and a 500x500 request, the halves are 2000x1500, the size goes 1 to 2 to 4,
     * and it stops when 1500/4 = 375 is not above 500. That gives 4, which decodes about 1000x750.
     * An image already within bounds gets 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
        while ((halfHeight / inSampleSize) > reqHeight
                && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }
        }
        return inSampleSize;
    }

    /**
     * Returns the versionName of this package, or "not available" when there is no package manager
     * or the package lookup fails.
     */
    public static String VersionNumber(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String version = "not available";
        if (packageManager != null) {
            try {
                PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
                version = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Resolves to <external storage>/FENDEFEN/Media/<userId> and creates it if it is missing. A
     * current user must be set first, or getCurrentUser() returns null and the call throws.
     */
    public static File getMediaStorageDirectory() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        File fendefenMediaFolder = new File(externalStorageDirectory, "/FENDEFEN/Media/" + getCurrentUser().getUserId());
        if (!fendefenMediaFolder.exists()) {
            fendefenMediaFolder.mkdirs();
        }
        return fendefenMediaFolder;
    }

    /**
     * Crashlytics starts first. The existing default handler is then saved in
     * crashReporter.defaultUHE before crashReporter.handler replaces it, which keeps the previous
     * handler available to the reporter.
     */
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        CrashReporter crashReporter = CrashReporter.getInstance();
        crashReporter.setContext(this);
        crashReporter.defaultUHE = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashReporter.handler);
    }
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    public static HashMap<Integer, CalendarEntry> getCalendarEntries() {
        return calendarEntries;
    }

    public static List<Event> getSelectedDayEvents() {
        return selectedDayEvents;
    }

    public static void setSelectedDayEvents(List<Event> selectedDayEvents) {
        MyApplication.selectedDayEvents = selectedDayEvents;
    }

    /**
     * Starts empty, and getNavigationDrawerItem indexes into whichever list was set last.
     */
    private static ArrayList<NavigationDrawerItem> navigationDrawerItems = new ArrayList<NavigationDrawerItem>();

    public static User getCurrentUser() { return currentUser;}
    public static void setCurrentUser(User user) { currentUser = user;}

    public static FormRecord getCurrentFormRecord() {
        return currentFormRecord;
    }
    public static void setCurrentFormRecord(FormRecord form) {
        currentFormRecord = form;
    }

    public static File getCurrentMediaFile() {
        return currentMediaFile;
    }
    public static void setCurrentMediaFile(File currentImageFile) {
        MyApplication.currentMediaFile = currentImageFile;
    }

    public static String getCurrentMediaName() {
        return currentMediaName;
    }
    /**
     * Removes every occurrence of each reserved character. For example, "a/b:c?.jpg" becomes
     * "abc.jpg". A name made only of reserved characters becomes empty, and a null argument throws
     * at contains.
     */
    public static void setCurrentMediaName(String currentImageName) {
        for (String c :reservedChars){
            if (currentImageName.contains(c)){
                currentImageName = currentImageName.replace(c, "");
            }
        }
        MyApplication.currentMediaName = currentImageName;
    }


    /********* Common Globals ************/

    /*
    -   get view number on current page
     */
    public static int getCurrentViewType() {
        return currentViewType;
    }
    public static void setCurrentViewType(int currentViewType) {
        MyApplication.currentViewType = currentViewType;
    }


    /*
    -   Cached forms global variable
     */
    public static boolean isUsingCachedForms() {
        return usingCachedForms;
    }

    public static void setUsingCachedForms(boolean usingCachedForms) {
        MyApplication.usingCachedForms = usingCachedForms;
    }


    /*
    -   Forms availability global variable
     */
    public static boolean formsAvailable() {
        return formsAvailable;
    }

    public static void setFormsAvailable(boolean formsAvailable) {
        MyApplication.formsAvailable = formsAvailable;
    }


    /*
    -   get displayed view
     */
    public static View getCurrentView() {
        return currentView;
    }
    public static void setCurrentView(View currentView) {
        MyApplication.currentView = currentView;
    }


    /*
    -   Methods for NavigationDrawerManager object
     */
    public static ArrayList<NavigationDrawerItem> getNavigationDrawerItems(){
        return navigationDrawerItems;
    }
    public static void setNavigationDrawerItems( ArrayList<NavigationDrawerItem> _navigationDrawerItems){
        navigationDrawerItems = _navigationDrawerItems;
    }
    /**
     * Indexes straight into the list, so a position outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public static NavigationDrawerItem getNavigationDrawerItem(int position) { return navigationDrawerItems.get(position); }


    /*
    -   get media to submit to online databases
     */
    public static ArrayList<FormMedia> getMediaSubmitList() {
        return mediaSubmitList;
    }
    public static void setMediaSubmitList(ArrayList<FormMedia> mediaSubmitList) {
        MyApplication.mediaSubmitList = mediaSubmitList;
    }


    /********* End of Common Globals *************/

    /********* Global enums **********************/

    public enum ControlType { CheckboxGroup, Dropdown, Textbox, DependencyDropdown, Empty }
    public enum Document { Image, Audio, Video, Document }
    public enum JobProgress { InProgress, Completed, CustomerNotIn, CustomerCancelledTheAppointment }

    /********* End of Global enums ***************/




}//end class declaration
