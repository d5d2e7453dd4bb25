/*
 * Runs the login screen: it styles the view from stored theme images, then on a button press logs
 * in either online against a web service or offline against a locally stored credential record.
 * Online, a background logon request fills the shared current user, picks or asks for a theme,
 * stores that theme and an offline record, and then fetches the assigned form IDs, starting one
 * form request per unique ID. Each form reply is counted, and once the count reaches the number of
 * IDs the forms are published and setTheme chooses the next screen. The fragment fields carry
 * state between these asynchronous steps.
 */
package com.fendefen.captureit.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.CustomListView;
import com.fendefen.captureit.classes.FormResult;
import com.fendefen.captureit.classes.OfflineUser;
import com.fendefen.captureit.classes.Theme;
import com.fendefen.captureit.classes.User;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.helpers.CrashReporter;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.EncryptionClass;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogonFragment extends Fragment {

    private EditText usernameEditText, passwordEditText;
    /**
     * Shared by ServiceLogon and ServiceGetAssignedForms, which each put a new dialog here in
     * onPreExecute; the form-fetch path dismisses whichever dialog is current once all forms
     * arrive or none are assigned.
     */
    private ProgressDialog progress;
    /**
     * False until changeFragment first shows the forms list; once true, a later changeFragment
     * pops the back stack instead of adding another list. Each login click resets it to false.
     */
    private boolean showingFormsList;

    /**
     * Set to 1 when checkForTheme finds a stored theme for the current user id and 0 when it finds
     * none; left unchanged if the database cannot be opened or the read throws, so it can carry
     * over from an earlier check.
     */
    private int existingtheme = 0;
    /**
     * needToChoose makes setTheme ask the user to pick between the sent theme and the default;
     * success gates the form fetch in success() and is set true only while the fragment is
     * attached to an activity.
     */
    boolean needToChoose, success;
    Theme userTheme;
    /**
     * Built once per fragment and stamped onto every theme built from a logon reply.
     */
    Date date = new Date(Theme.dateOnly);
    /**
     * resultJsonObject holds the last parsed service result and is read again later by the
     * theme-list click handler; the other three hold the colour objects of the theme chosen from
     * that list.
     */
    private JSONObject resultJsonObject, mainJsonObject, buttonJsonObject, backJsonObject;
    /**
     * The record matched by getOfflineUser, or null when no stored record fits the typed username
     * and password hash.
     */
    private OfflineUser offlineUser;
    /**
     * Collects forms from every ServiceGetForms reply; replaced with a new list at the start of
     * each getFormsByID run that has IDs.
     */
    ArrayList<UserForm> formList = new ArrayList<>();
    /**
     * formsCount counts finished form requests and formsLength is the number of unique form IDs
     * requested; the forms are published when the two are equal.
     */
    public Integer formsCount = 0;
    public Integer formsLength = 0;
    public boolean firstProgress = false;

    /**
     * Returns null when there is no container. Otherwise inflates the login layout, checks for a
     * crash report, loads any stored theme, hides the action bar, and styles the background, logo,
     * button and version text from that theme.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each new view starts as not showing the forms list, so the first successful login
        // replaces this screen rather than popping the back stack.
        showingFormsList = false;

        if (container == null) {
            // We can return null here if the fragment has nothing to display.
            return null;
        }

        final View view = inflater.inflate(R.layout.fragment_logon, container, false);

        if (view != null) {
            // Check for a pending crash report
            CrashReporter crashReporter = CrashReporter.getInstance();
            // The reporter is given a context before it looks for a pending report.
            crashReporter.setContext(getActivity());
            crashReporter.checkForCrashReport();

            //Checks if the current user in the application has a theme associated with them
            getLoginTheme();

            ((MainActivity) getActivity()).getSupportActionBar().hide();

            Drawable drawable;
            // userTheme is filled by getLoginTheme just above; when set, the backdrop comes from
            // the image file saved for the current user id, such as backdrop42 for user 42, and
            // otherwise from the bundled resource.
            if (userTheme != null) {
                drawable = new BitmapDrawable(getBitmap("backdrop"));
                view.setBackgroundDrawable(drawable);
            } else {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.backdrop));
            }

            ImageView imageView1 = ((ImageView) view.findViewById(R.id.imageView1));
            ImageView imageView2 = ((ImageView) view.findViewById(R.id.imageView2));

            // The first image view is hidden in both cases; the second shows the stored logo file
            // for a themed user or the bundled logo otherwise.
            if (userTheme != null) {
                imageView1.setVisibility(View.GONE);
                imageView2.setImageBitmap(getBitmap("logo"));
            } else {
                imageView2.setImageDrawable(getResources().getDrawable(R.drawable.login_logo1));
                imageView1.setVisibility(View.GONE);
            }


            usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
            // Prefills the username of the current user kept in MyApplication, unless it is an
            // empty string.
            if (MyApplication.getCurrentUser() != null) {
                if (!MyApplication.getCurrentUser().getUsername().equals(""))
                    usernameEditText.setText(MyApplication.getCurrentUser().getUsername());
            }
            passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);

            Button loginButton = (Button) view.findViewById(R.id.loginButton);
            loginButton.setOnClickListener(loginOnClickListener());

            // The login button background gets a multiply colour filter, using the theme's button
            // colour when themed and the app colour otherwise.
            if (userTheme != null) {
                Drawable buttonBackground = loginButton.getBackground();
                buttonBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            } else {
                Drawable buttonBackground = loginButton.getBackground();
                buttonBackground.setColorFilter(getResources().getColor(R.color.trackerOrange), PorterDuff.Mode.MULTIPLY);
            }

            TextView softwareEditText = (TextView) view.findViewById(R.id.softwareEditText);
            String softwareVersionInfo = MyApplication.VersionNumber(getActivity());

            // Appends the UAT label to the version text when MyApplication flags a UAT build.
            if (MyApplication.isUAT.equals("UAT")) {
                softwareVersionInfo = softwareVersionInfo
                        + " " + getString(R.string.uat);
            }

            softwareEditText.setText(softwareVersionInfo);


        }

        return view;
    }

    private void getLoginTheme() {
        // A current user id of 0 or less skips the read, leaving userTheme as it was. The stored
        // theme is kept only when the current user's own theme says isTheme; otherwise userTheme
        // is cleared so onCreateView falls back to the bundled images and colour. Any exception is
        // caught and printed; one thrown after the read leaves userTheme holding the loaded value.
        if (MyApplication.getCurrentUser().getUserId() > 0) {
            try {
                DatabaseHelper db = new DatabaseHelper(getActivity());
                if (db.open()) {
                    userTheme = db.getLoginTheme(MyApplication.getCurrentUser().getUserId());
                    db.close();
                    if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
                        if (userTheme != null)//if there's a theme set it as current theme
                        {
                            MyApplication.getCurrentUser().setUserTheme(userTheme);
                        }
                    }
                    else//else set the current theme to null
                    {
                        userTheme = null;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the stored theme for the matched offline user's id and, if one exists, makes it the
     * current user's theme; workOffline calls it only after checkForTheme reported a stored theme,
     * and it needs offlineUser to be set.
     */
    private void getOfflineTheme() {
        try {
            DatabaseHelper theDB = new DatabaseHelper(getActivity());
            if (theDB.open()) {
                //get from database the theme saved for the offline user's id
                userTheme = theDB.getLoginTheme(offlineUser.getUserId());
                theDB.close();
                if (userTheme != null) {
                    MyApplication.getCurrentUser().setUserTheme(userTheme);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowercase hex SHA-256 digest of the UTF-8 bytes, 64 characters long; a null
     * input or a caught exception yields an empty string. getOfflineUser matches this hash and
     * checkForOfflineUser stores it, so any change here would stop existing offline records from
     * matching.
     */
    public String encryptSHA256String(String OriginalString) {

        String generatedSHA256 = "";
        byte[] StringBytes;

        if (OriginalString != null) {
            try {
                //Don't change the algorithm from SHA-256
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                StringBytes = messageDigest.digest(OriginalString.getBytes("UTF-8"));

                StringBuilder hexString = new StringBuilder();

                for (byte hashValue : StringBytes) {
                    // Masking with 0xff maps a negative byte into 0 to 255, so -1 becomes 255 and
                    // prints as ff; a value under 16, such as 10, prints as the single digit a,
                    // and the padding below turns it into 0a to keep two digits per byte.
                    String hashedString = Integer.toHexString(0xff & hashValue);
                    if (hashedString.length() == 1)
                        hexString.append('0');
                    hexString.append(hashedString);
                }

                generatedSHA256 = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        return generatedSHA256;
    }

    //reads a stored image file for the current user
    public Bitmap getBitmap(String name) {
        Bitmap thumbnail = null;

        // The file name is the given prefix followed by the current user id, the same name
        // DownloadImageSetToMem writes, so logo for user 42 reads logo42. A missing or unreadable
        // file is logged and null is returned.
        try {
            //through the file path, a bitmap can be returned
            File filePath = getActivity().getFileStreamPath(name + String.valueOf(MyApplication.getCurrentUser().getUserId()));
            FileInputStream fi = new FileInputStream(filePath);
            thumbnail = BitmapFactory.decodeStream(fi);
        } catch (Exception ex) {
            Log.e("getThumbnail() on internal storage", ex.getMessage());
        }
        return thumbnail;
    }

    private View.OnClickListener loginOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click resets the forms-list flag and drops any theme left on the current
                // user before the credentials are checked.
                showingFormsList = false;
                MyApplication.getCurrentUser().setUserTheme(null);
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                login();
            }
        };
    }

    private void checkCalcVal(int integrityCheckVal) {
    }

    private void login() {
        // Online login needs both fields non-empty and rejects the username demo in any letter
        // case, such as Demo or DEMO. It then replaces the current user with a fresh one with id 0
        // holding the MD5 hash of the password, which checkLoginCredentials sends. Without a
        // network connection it goes straight to the offline lookup.
        String username = String.valueOf(usernameEditText.getText());
        String password = String.valueOf(passwordEditText.getText());

        if (MyApplication.networkConnectionFound(getActivity())) {
            if (username.length() > 0 && password.length() > 0) {
                if (username.equalsIgnoreCase("demo"))//prevents the use of the demo account
                {
                    updateUser(getString(R.string.demo_account_error), Toast.LENGTH_SHORT);//message alert: demo account not available
                } else {
                    // Replacing the current user drops the previous user's id and details; the
                    // logon reply fills them back in.
                    MyApplication.setCurrentUser(new User(username, 0));

                    // Encrypt the password.
                    EncryptionClass encryptionClass = new EncryptionClass();
                    MyApplication.getCurrentUser().setHashedPassword(encryptionClass.encryptMD5(password));

                    checkLoginCredentials();
                }
            } else {
                updateUser(getString(R.string.no_username_password), Toast.LENGTH_SHORT);

            }
        } else {
            //No connection, try an offline login.
            getOfflineUser();

            // No stored record for these credentials means offline login cannot proceed, so only
            // the blocking alert is shown and the screen stays on login.
            if(offlineUser == null)
            {
                AlertDialog dialog = alertDialogueBuilder().create();
                dialog.show();
            } else {
                // workOffline sets existingtheme through checkForTheme; when a stored theme exists
                // the user picks it or the default, and either button sets isTheme before
                // changeFragment shows the forms list.
                workOffline();
                if (existingtheme == 1)//if there's an existing theme saved on the device, ask the user if they wanted to use it
                {
                    new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme)
                            .setTitle("THEME")
                            .setMessage("Which theme would you like to use?")
                            .setPositiveButton(MyApplication.getCurrentUser().getUserTheme().getthemename(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MyApplication.getCurrentUser().getUserTheme().setisTheme(true);
                                            changeFragment();
                                        }
                                    }
                            )
                            .setNegativeButton("Default", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MyApplication.getCurrentUser().getUserTheme().setisTheme(false);
                                    changeFragment();
                                }
                            })
                            .show();
                }
                else
                {
                    changeFragment();
                }


            }

        }
    }

    /**
     * Rebuilds the current user from the offline record, marks cached forms as the form source,
     * and hashes the typed password with MD5 as the online path does. A stored theme found by
     * checkForTheme is loaded and flagged as in use here, though login() then lets the user set
     * that flag either way.
     */
    private void workOffline()
    {
        //Offline logins always use the cached forms
        MyApplication.setFormsAvailable(true);
        MyApplication.setUsingCachedForms(true);

        // The id given to the constructor is set again through setUserId just below.
        User user = new User(offlineUser.getUserName(), offlineUser.getUserId());

        user.setUserId(offlineUser.getUserId());
        user.setFendefenNo(offlineUser.getFendefenNo());
        user.setFirstName(offlineUser.getFirstName());
        user.setLastName(offlineUser.getLastName());
        user.setCompanyName(offlineUser.getCompanyName());
        user.setMediaRule(offlineUser.getMediaRule());
        user.setHashedPassword(new EncryptionClass().encryptMD5(passwordEditText.getText().toString()));

        MyApplication.setCurrentUser(user);
        checkForTheme();
        if (existingtheme == 1) {
            getOfflineTheme();
            MyApplication.getCurrentUser().getUserTheme().isTheme = true;
        }
        updateUser(getResources().getString(R.string.login_success), Toast.LENGTH_SHORT);
    }

    /**
     * Builds the non-cancelable alert shown when offline login finds no stored record; its OK
     * button hides the keyboard attached to the username field before dismissing.
     */
    private AlertDialog.Builder alertDialogueBuilder()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.offline_not_enabled));
        builder.setMessage(getResources().getString(R.string.login_at_least_once));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        return builder;
    }

    /**
     * Builds the Logon request from the base parameters of NetworkClient plus username, the MD5
     * password hash wrapped in single quotes, device and software type, and app version.
     * ServiceLogon sends it and handles the reply.
     */
    private void checkLoginCredentials() {
        Map<String, Object> reqHashMap=new HashMap<>();
        reqHashMap.put("method","Logon");
        Map<String, Object> lsParams = new NetworkClient().getServiceParams();
        lsParams.put("vstrUsername", MyApplication.getCurrentUser().getUsername());
        lsParams.put("vstrPassword", "'" + MyApplication.getCurrentUser().getHashedPassword() + "'");
        lsParams.put("vstrDeviceToken", "Android");
        lsParams.put("vstrSoftwareType", "FendefenForms");
        lsParams.put("vstrVersionNumber", MyApplication.VersionNumber(getActivity()));
        reqHashMap.put("params", lsParams);
        reqHashMap.put("id","kServiceLogon");

        new ServiceLogon(reqHashMap).execute();
    }

    /**
     * Requests the form IDs assigned to the current user, so it runs only after the logon reply
     * has set the user id. The LinkedHashMap keeps the parameters in insertion order;
     * ServiceGetAssignedForms handles the reply.
     */
    private void getLatestForms() {
        Map<String, Object> reqHashMap=new HashMap<>();
        Map<String, Object> lsParams = new LinkedHashMap<>();

        lsParams.put("UserID", MyApplication.getCurrentUser().getUserId());

        reqHashMap.put("method","GetAssignedForms");

        lsParams.put("TransactionID", "'201210193128539'");
        lsParams.put("Encryption", "'ENCRYPTION_KEY_PLACEHOLDER'");

        reqHashMap.put("params", lsParams);
        reqHashMap.put("id","kServiceLogon");

        new ServiceGetAssignedForms(reqHashMap).execute();
    }

    /**
     * Shows a toast only while attached to an activity, since background replies can arrive after
     * the fragment is detached.
     */
    private void updateUser(String message, int length) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, length).show();
        }
    }

    /**
     * Sets existingtheme to 1 or 0 from whether the database holds a theme for the current user
     * id; callers read the flag right after, so the user id must already be set.
     */
    private void checkForTheme()
    {
        try {
            DatabaseHelper theDB = new DatabaseHelper(getActivity());
            if (theDB.open()) {
                //get from database the theme saved for the current user's id
                Theme theTheme = theDB.getTheme(MyApplication.getCurrentUser().getUserId());
                theDB.close();
                if(theTheme!=null)
                {
                    existingtheme = 1;
                }
                else
                {
                    existingtheme = 0;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the current user's theme; the logon handler calls deleteTheme first when
     * checkForTheme found one for this id.
     */
    private void saveTheme()
    {
        try
        {
            DatabaseHelper theDB = new DatabaseHelper(getActivity());
            if (theDB.open()) {
                theDB.insertTheme(MyApplication.getCurrentUser().getUserTheme());
                theDB.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Final step after all forms arrive. A theme the user must use is switched on without asking;
     * otherwise, when needToChoose is set, the user picks that theme or the default; with neither,
     * the forms list is shown directly. When the current user has no theme, nothing happens here
     * and the screen does not change.
     */
    private void setTheme() {
        if (MyApplication.getCurrentUser().getUserTheme() != null) {
            if (MyApplication.getCurrentUser().getUserTheme().getuserMustUse())
            {
                MyApplication.getCurrentUser().getUserTheme().setisTheme(true);
                changeFragment();
            }
            else if (needToChoose)
            {
                new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme)
                        .setTitle("THEME")
                        .setMessage("Which theme would you like to use?")
                        .setPositiveButton(MyApplication.getCurrentUser().getUserTheme().getthemename(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyApplication.getCurrentUser().getUserTheme().setisTheme(true);

                                changeFragment();
                            }
                        })
                        .setNegativeButton("Default", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                MyApplication.getCurrentUser().getUserTheme().setisTheme(false);
                                changeFragment();
                            }
                        })
                        .show();
            }
            else
            {
                changeFragment();
            }
        }

    }

    /**
     * Acts only while a fragment manager is available. The first call after a login click swaps
     * this fragment for the forms list in the container; later calls pop the back stack.
     */
    private void changeFragment() {
        if (getFragmentManager() != null) {
            if (showingFormsList) {
                getFragmentManager().popBackStack();
            } else {
                showingFormsList = true;
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new FormsListFragment()).commit();
            }
        }
    }

    /**
     * Looks up a stored record by the typed username and the SHA-256 hash of the typed password;
     * the field stays null when the database cannot be opened, nothing matches or the read throws.
     */
    private void getOfflineUser() {
        offlineUser = null;

        try {
            DatabaseHelper assDB = new DatabaseHelper(getActivity());
            if(assDB.open())
            {
                offlineUser = assDB.getOfflineUser(usernameEditText.getText().toString(), encryptSHA256String(passwordEditText.getText().toString()));
                assDB.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after a successful online logon. An existing matching record only supplies its media
     * rule; otherwise a new record is stored from the current user with the SHA-256 password hash
     * and an empty salt, and the media rule is set to 0, so a later login without a network can
     * match it.
     */
    private void checkForOfflineUser() {
        getOfflineUser();

        if(offlineUser != null)
        {
            MyApplication.getCurrentUser().setMediaRule(offlineUser.getMediaRule());
        } else {
            DatabaseHelper assDB = new DatabaseHelper(getActivity());
            if(assDB.open())
            {
                try {
                    User user = MyApplication.getCurrentUser();
                    String password = passwordEditText.getText().toString();
                    // This local shadows the field, so the field stays null after the insert.
                    OfflineUser offlineUser = new OfflineUser();

                    offlineUser.setUserId(user.getUserId());
                    offlineUser.setUserName(user.getUsername());
                    offlineUser.setFirstName(user.getFirstName());
                    offlineUser.setLastName(user.getLastName());
                    offlineUser.setCompanyName(user.getCompanyName());
                    offlineUser.setFendefenNo(user.getFendefenNo());
                    offlineUser.setUserHash(encryptSHA256String(password));
                    offlineUser.setUserSalt("");

                    assDB.insertOfflineUser(offlineUser);
                    assDB.close();
                    MyApplication.getCurrentUser().setMediaRule(0);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Fetches forms only if the logon handler set success, which happens only while attached to an
     * activity; noThemeSuccess below fetches without that check.
     */
    private void success() {
        if (success) {
            getLatestForms();
        }
    }

    private void noThemeSuccess() {
        getLatestForms();
    }

    /**
     * Removes the stored theme for the current user id; the logon handler runs it before saveTheme
     * when checkForTheme reported an existing one.
     */
    private void deleteTheme()
    {
        try {
            DatabaseHelper theDB = new DatabaseHelper(getActivity());
            if (theDB.open()) {
                theDB.deleteTheme(MyApplication.getCurrentUser().getUserId());
                theDB.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the form reply as a stream: the first name/value pair and the following name are
     * skipped, then Gson binds the next value to FormResult. Each value read in the loop replaces
     * the previous result, and one that fails to bind is printed and leaves the earlier result.
     * Any outer error, including a null stream, returns null, which ServiceGetForms turns into an
     * empty form list.
     */
    public FormResult readJsonStream(InputStream in) throws IOException
    {
        Gson gson = new Gson();
        FormResult formResult = null;
        try{
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            formResult = new FormResult();
            // Skip the leading name/value pair and the next name before the form data
            reader.beginObject();
            reader.nextName();
            reader.nextString();
            reader.nextName();

            while (reader.hasNext()) {
                try {
                    formResult = gson.fromJson(reader, FormResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            reader.close();
        } catch (Exception e)
        {
            e.printStackTrace();
            formResult = null;
        }
        return formResult;
    }

    //requests the forms for each id assigned to the current user
    public void getFormsByID(JSONArray formIDList) {
        // Resets the finished-request count for this run. Duplicate IDs are dropped first, so [3,
        // 5, 3] gives two unique IDs, formsLength 2 and two requests.
        formsCount = 0;

        ArrayList<Integer> formNoDuplicates = new ArrayList<>();

        for(int i = 0; i < formIDList.length(); i++)
        {
            try
            {
                if(!formNoDuplicates.contains(formIDList.get(i)))
                {
                    // Each entry is expected to be an integer, since it is cast before being kept.
                    formNoDuplicates.add((Integer) formIDList.get(i));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // formsLength is set before any request starts, and every ServiceGetForms reply is handled
        // later on the main thread after this method returns, so the count comparison sees the
        // final length.
        formsLength = formNoDuplicates.size();

        if (formNoDuplicates.size() > 0) {
            formList = new ArrayList<>();

            for (int i = 0; i < formNoDuplicates.size(); i++) {
                Map<String, Object> reqHashMap=new HashMap<>();
                reqHashMap.put("method","GetAllFormsForFormID");

                Map<String, Object> lsParams=new LinkedHashMap<>();
                lsParams.put("FormID", formNoDuplicates.get(i));
                lsParams.put("TransactionID", "'201210193128539'");
                lsParams.put("Encryption", "'ENCRYPTION_KEY_PLACEHOLDER'");
                reqHashMap.put("params",lsParams);
                reqHashMap.put("id","kServiceLogon");

                new ServiceGetForms(reqHashMap).execute();
            }
        } else {
            // With no IDs, including after a failed or missing result, the wait dialog is closed
            // and the user is told no forms are assigned; setTheme does not run, so the screen
            // stays on login.
            progress.dismiss();
            updateUser("No Forms Assigned to User", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs the assigned-forms request off the main thread behind a non-cancelable dialog, then
     * hands the ID list to getFormsByID.
     */
    private class ServiceGetAssignedForms extends AsyncTask<String, String, JSONObject>
    {

        Map<String, Object> reqHashMap=new HashMap<>();

        public ServiceGetAssignedForms(Map<String, Object> reqHashMap1)
        {
            super();
            this.reqHashMap=reqHashMap1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null) {
                // Overwrites the shared progress field, so the dismiss in the form-fetch path
                // closes this dialog.
                progress = new ProgressDialog(getActivity(), R.style.DarkPopUpTheme);
                progress.setTitle(getString(R.string.please_wait));
                progress.setMessage(getString(R.string.getting_forms));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_FORMS);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A result without the text result anywhere in its JSON, or one that fails to parse,
            // leaves the ID list empty; a null result is caught here, shows the logon error, and
            // still goes on to getFormsByID with the empty list.
            success = false;
            JSONArray formIDList = new JSONArray();

            try {
                if (result.toString().contains("result")) {
                    resultJsonObject = result.getJSONObject("result");
                    formIDList = resultJsonObject.getJSONArray("assignedForms");
                }
            } catch (Exception e) {
                e.printStackTrace();
                updateUser(getString(R.string.logon_error), Toast.LENGTH_LONG);
            }

            getFormsByID(formIDList);
        }
    }

    /**
     * Downloads an image from the URL passed to execute and saves it as a PNG in private storage
     * under the prefix plus the current user id, where getBitmap reads it when the view is next
     * created.
     */
    private class DownloadImageSetToMem extends AsyncTask<String, Void, Bitmap> {
        String filename;

        public DownloadImageSetToMem(String filename) {
            this.filename = filename;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bmpImg = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                bmpImg = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed download returns null; compressing it then throws, and that exception is
            // printed.
            return bmpImg;
        }

        @Override
        protected void onPostExecute(Bitmap downloadedImage) {
            try {
                // The user id is read when the download finishes, on the main thread after the
                // logon handler has returned, so it sees the id that handler set even when the
                // download started before setUserId.
                FileOutputStream fos = getActivity().openFileOutput(filename + String.valueOf(MyApplication.getCurrentUser().getUserId()), getActivity().MODE_PRIVATE);
                downloadedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches all forms for one form ID; getFormsByID starts one task per unique ID and their
     * replies can finish in any order.
     */
    private class ServiceGetForms extends AsyncTask<Void, Void, ArrayList<UserForm>> {

        Map<String, Object> reqHashMap=new HashMap<>();

        public ServiceGetForms(Map<String, Object> passedHashMap) {
            super();
            this.reqHashMap=passedHashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<UserForm> doInBackground(Void... args)
        {
            ArrayList<UserForm> userForms = new ArrayList<>();

            // A null FormResult or form list throws inside the try, so a failed reply yields an
            // empty list and still counts as finished in onPostExecute.
            InputStream in = new NetworkClient().callWebServiceStream(2, reqHashMap);
            try
            {
                FormResult formResult = readJsonStream(in);

                // Keeps only the first form seen for each form id, so a reply listing form 7 twice
                // adds it once.
                ArrayList<Integer> formNoDuplicates = new ArrayList<>();
                ArrayList<UserForm> noDuplicates = new ArrayList<>();

                for(int i = 0; i < formResult.formList.size(); i++)
                {
                    if(!formNoDuplicates.contains(formResult.formList.get(i).getForm_id()))
                    {
                        formNoDuplicates.add(formResult.formList.get(i).getForm_id());
                        noDuplicates.add(formResult.formList.get(i));
                    }
                }

                userForms.addAll(noDuplicates);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return userForms;
        }

        @Override
        protected void onPostExecute(ArrayList<UserForm> userForms) {
            try {
                // Every reply, even an empty one, counts toward formsCount; when the last arrives,
                // the forms go onto the current user as fresh rather than cached forms, the fetch
                // date and user id are saved in preferences, and setTheme decides the next screen.
                success = true;
                formsCount++;
                //Add to the forms list to send back.
                formList.addAll(userForms);
                // Integer.equals compares values, so this holds once formsCount reaches
                // formsLength, for example after the second of two replies.
                if (formsCount.equals(formsLength)) {
                    if (progress != null) {
                        progress.dismiss();
                    }

                    MyApplication.getCurrentUser().setAvailableForms(formList);
                    MyApplication.setFormsAvailable(true);
                    MyApplication.setUsingCachedForms(false);
                    if (getActivity() != null) {
                        getActivity().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
                                .putString("formsdate",  MyApplication.dateFormat.format(new Date()))
                                .putInt("userID", MyApplication.getCurrentUser().getUserId())
                                .commit();
                    }

                    setTheme();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On an error while handling a reply, the forms are marked unavailable and an
                // error toast is shown.
                MyApplication.setFormsAvailable(false);
                updateUser(getString(R.string.get_forms_error), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Sends the Logon request in the background behind a non-cancelable progress dialog, then on
     * the main thread reads the reply into the current user and chooses a theme path by how many
     * themes the reply holds.
     */
    private class ServiceLogon extends AsyncTask<String, String, JSONObject> {

        Map<String, Object> reqHashMap1=new HashMap<>();

        public ServiceLogon(Map<String, Object> reqHashMap)
        {
            super();
            this.reqHashMap1=reqHashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null) {
                progress = new ProgressDialog(getActivity(), R.style.DarkPopUpTheme);
                progress.setTitle(getString(R.string.please_wait));
                progress.setMessage(getString(R.string.checking_logon_details));
                progress.setCancelable(false);
                progress.show();

            }
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            return new NetworkClient().callWebService(2, reqHashMap1, NetworkClient.SERVICE_USER);
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            success = false;
            // The dialog is dismissed before parsing; the assigned-forms request later shows its
            // own.
            progress.dismiss();

            try {
                // Only a reply whose success field is the string true and whose accountLocked is
                // the string false logs in; a locked account shows the locked message and any
                // other failure shows the server's errorMessage.
                if (result.toString().contains("result")) {
                    resultJsonObject = result.getJSONObject("result");
                    JSONObject permissionsJsonObject = resultJsonObject.getJSONObject("permissions");
                    String successString = resultJsonObject.optString("success");
                    String accountLocked = resultJsonObject.optString("accountLocked");

                    if (successString.equals("true") && accountLocked.equals("false")) {
                        JSONArray themeJsonArray = resultJsonObject.getJSONArray("themes");

                        if (themeJsonArray.length() > 1) {//if there is more than one theme available for the user to select, ask them to choose before continuing
                            // The list's first entry is the default, so a list position n above 0
                            // maps to themes index n - 1; with themes A and B, position 2 selects
                            // B.
                            List<String> themeNames = new ArrayList<>();
                            themeNames.add("Fendefen Default");

                            for (int i = 0; i < themeJsonArray.length(); i++) {
                                try {
                                    JSONObject newJsonObject = themeJsonArray.getJSONObject(i);
                                    String theme = newJsonObject.optString("themeName");
                                    themeNames.add(theme);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The list sits in a ScrollView inside a dialog; nothing more happens
                            // until an entry is clicked, so the login continues only from the
                            // click handler below.
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.DarkPopUpTheme);
                            b.setTitle("Select a Theme to use");

                            final CustomListView themeList;
                            ScrollView scroller = new ScrollView(getActivity());
                            themeList = new CustomListView(getActivity());
                            scroller.addView(themeList);

                            ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(getActivity(), R.layout.theme_list_item, R.id.themeTextView, themeNames);
                            themeList.setAdapter(modeAdapter);
                            b.setView(scroller);
                            final Dialog dialog = b.create();
                            dialog.show();

                            themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                 @Override
                                                                 public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                                                                     dialog.dismiss();
                                                                     // The user details are copied only once a choice is
                                                                     // made, from resultJsonObject as it stands at click
                                                                     // time.
                                                                     MyApplication.getCurrentUser().setUserId(resultJsonObject.optInt("iD"));
                                                                     MyApplication.getCurrentUser().setFendefenNo(resultJsonObject.optString("fendefenNumber"));
                                                                     MyApplication.getCurrentUser().setFirstName(resultJsonObject.optString("firstname"));
                                                                     MyApplication.getCurrentUser().setLastName(resultJsonObject.optString("lastname"));
                                                                     MyApplication.getCurrentUser().setCompanyName(resultJsonObject.optString("companyname"));
                                                                     MyApplication.getCurrentUser().setCanAutoAccept(permissionsJsonObject.optBoolean("canAutoAcceptCalendarJobs"));
                                                                     MyApplication.getCurrentUser().setCanScheduleCalJobs(permissionsJsonObject.optBoolean("canScheduleCalendarJobs"));

                                                                     if (position == 0)//if user chooses the default theme
                                                                     {
                                                                         // Choosing the default puts a theme with isTheme
                                                                         // false on the current user, saves no theme to the
                                                                         // database, and noThemeSuccess fetches the forms.
                                                                         userTheme = new Theme();

                                                                         if (getActivity() != null) {
                                                                             // Remembers the username and id in preferences;
                                                                             // success is set only inside this attached check.
                                                                             getActivity().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
                                                                                     .putString("username", MyApplication.getCurrentUser().getUsername())
                                                                                     .putInt("userID", MyApplication.getCurrentUser().getUserId())
                                                                                     .commit();
                                                                             success = true;
                                                                         }
                                                                         userTheme.setisTheme(false);
                                                                         MyApplication.getCurrentUser().setUserTheme(userTheme);

                                                                         checkForOfflineUser();
                                                                         noThemeSuccess();
                                                                     } else//if they choose one of the other themes
                                                                     {
                                                                         userTheme = new Theme();
                                                                         userTheme.setisTheme(true);

                                                                         JSONObject newJsonObject = null;
                                                                         try {
                                                                             newJsonObject = themeJsonArray.getJSONObject(position - 1);
                                                                             buttonJsonObject = newJsonObject.getJSONObject("tooltipBackgroundColour");
                                                                             mainJsonObject = newJsonObject.getJSONObject("mainColour");
                                                                             backJsonObject = newJsonObject.getJSONObject("defaultViewBackgroundColour");
                                                                         } catch (JSONException e) {
                                                                             e.printStackTrace();
                                                                         }
                                                                         userTheme.setnormallogo(newJsonObject.optString("logoNormal"));
                                                                         userTheme.setbackdrop(newJsonObject.optString("loginScreen"));
                                                                         userTheme.setthemename(newJsonObject.optString("themeName"));

                                                                         userTheme.setbuttonblue(buttonJsonObject.optInt("blue"));
                                                                         userTheme.setbuttongreen(buttonJsonObject.optInt("green"));
                                                                         userTheme.setbuttonred(buttonJsonObject.optInt("red"));

                                                                         userTheme.setmainblue(mainJsonObject.optInt("blue"));
                                                                         userTheme.setmaingreen(mainJsonObject.optInt("green"));
                                                                         userTheme.setmainred(mainJsonObject.optInt("red"));

                                                                         userTheme.setbackblue(backJsonObject.optInt("blue"));
                                                                         userTheme.setbackgreen(backJsonObject.optInt("green"));
                                                                         userTheme.setbackred(backJsonObject.optInt("red"));

                                                                         userTheme.setuserMustUse(resultJsonObject.optBoolean("userMustUseCustomTheme"));

                                                                         userTheme.setfirstname(resultJsonObject.optString("firstname"));
                                                                         userTheme.setlastname(resultJsonObject.optString("lastname"));
                                                                         userTheme.setdate(date);

                                                                         userTheme.setmaincolour();
                                                                         userTheme.setbuttoncolour();
                                                                         userTheme.setbackcolour();

                                                                         // The backdrop and logo downloads run in the
                                                                         // background and finish after this handler, so the
                                                                         // images are used on a later view rather than this
                                                                         // one.
                                                                         new DownloadImageSetToMem("backdrop").execute(userTheme.getbackdrop());
                                                                         new DownloadImageSetToMem("logo").execute(userTheme.getnormallogo());

                                                                         if (userTheme != null) {
                                                                             userTheme.setUserid(resultJsonObject.optInt("iD"));
                                                                             MyApplication.getCurrentUser().setUserTheme(userTheme);
                                                                         }
                                                                         // A theme already stored for this id is deleted
                                                                         // before the new one is saved.
                                                                         checkForTheme();

                                                                         if (existingtheme == 1)//if theme exists in database, delete it
                                                                         {
                                                                             deleteTheme();
                                                                             saveTheme();
                                                                         } else {
                                                                             saveTheme();
                                                                         }

                                                                         if (getActivity() != null) {

                                                                             getActivity().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
                                                                                     .putString("username", MyApplication.getCurrentUser().getUsername())
                                                                                     .putInt("userID", MyApplication.getCurrentUser().getUserId())
                                                                                     .commit();
                                                                             success = true;
                                                                         }

                                                                         // needToChoose is cleared because the user has just
                                                                         // chosen, so setTheme will not ask again.
                                                                         needToChoose = false;

                                                                         checkForOfflineUser();
                                                                         success();
                                                                     }
                                                                 }
                                                             }
                            );
                        } else if (themeJsonArray.length() > 0) {
                            // A single theme is applied now without asking; needToChoose is set
                            // below so setTheme offers it against the default after the forms
                            // arrive, unless the theme must be used.
                            userTheme = new Theme();
                            userTheme.setisTheme(true);

                            JSONObject newJsonObject = null;
                            newJsonObject = themeJsonArray.getJSONObject(0);
                            JSONObject buttonJsonObject = newJsonObject.getJSONObject("tooltipBackgroundColour");
                            JSONObject mainJsonObject = newJsonObject.getJSONObject("mainColour");
                            JSONObject backJsonObject = newJsonObject.getJSONObject("defaultViewBackgroundColour");

                            userTheme.setnormallogo(newJsonObject.optString("logoNormal"));
                            userTheme.setbackdrop(newJsonObject.optString("loginScreen"));
                            userTheme.setthemename(newJsonObject.optString("themeName"));

                            userTheme.setbuttonblue(buttonJsonObject.optInt("blue"));
                            userTheme.setbuttongreen(buttonJsonObject.optInt("green"));
                            userTheme.setbuttonred(buttonJsonObject.optInt("red"));

                            userTheme.setmainblue(mainJsonObject.optInt("blue"));
                            userTheme.setmaingreen(mainJsonObject.optInt("green"));
                            userTheme.setmainred(mainJsonObject.optInt("red"));

                            userTheme.setbackblue(backJsonObject.optInt("blue"));
                            userTheme.setbackgreen(backJsonObject.optInt("green"));
                            userTheme.setbackred(backJsonObject.optInt("red"));

                            userTheme.setuserMustUse(resultJsonObject.optBoolean("userMustUseCustomTheme"));

                            userTheme.setfirstname(resultJsonObject.optString("firstname"));
                            userTheme.setlastname(resultJsonObject.optString("lastname"));
                            userTheme.setdate(date);

                            userTheme.setmaincolour();
                            userTheme.setbuttoncolour();
                            userTheme.setbackcolour();

                            // Here the user id is set after these downloads start;
                            // DownloadImageSetToMem reads the id only when each download finishes.
                            new DownloadImageSetToMem("logo").execute(userTheme.getnormallogo());
                            new DownloadImageSetToMem("backdrop").execute(userTheme.getbackdrop());
                            MyApplication.getCurrentUser().setUserId(resultJsonObject.optInt("iD"));
                            MyApplication.getCurrentUser().setFendefenNo(resultJsonObject.optString("fendefenNumber"));
                            MyApplication.getCurrentUser().setFirstName(resultJsonObject.optString("firstname"));
                            MyApplication.getCurrentUser().setLastName(resultJsonObject.optString("lastname"));
                            MyApplication.getCurrentUser().setCompanyName(resultJsonObject.optString("companyname"));
                            MyApplication.getCurrentUser().setCanAutoAccept(permissionsJsonObject.optBoolean("canAutoAcceptCalendarJobs"));
                            MyApplication.getCurrentUser().setCanScheduleCalJobs(permissionsJsonObject.optBoolean("canScheduleCalendarJobs"));

                            if (userTheme != null) {
                                userTheme.setUserid(resultJsonObject.optInt("iD"));
                                MyApplication.getCurrentUser().setUserTheme(userTheme);
                            }
                            checkForTheme();

                            if (existingtheme == 1)//if theme exists in database, delete it
                            {
                                deleteTheme();
                                saveTheme();
                            } else {
                                saveTheme();
                            }

                            if (getActivity() != null) {

                                getActivity().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
                                        .putString("username", MyApplication.getCurrentUser().getUsername())
                                        .putInt("userID", MyApplication.getCurrentUser().getUserId())
                                        .commit();
                                success = true;
                            }

                            needToChoose = true;
                            checkForOfflineUser();
                            success();
                        } else { /*no themes, keep the default settings*/
                            // With no themes, userTheme keeps whatever getLoginTheme loaded at
                            // view creation, and if set it is tagged with the user id and put on
                            // the current user.
                            MyApplication.getCurrentUser().setUserId(resultJsonObject.optInt("iD"));
                            MyApplication.getCurrentUser().setFendefenNo(resultJsonObject.optString("fendefenNumber"));
                            MyApplication.getCurrentUser().setFirstName(resultJsonObject.optString("firstname"));
                            MyApplication.getCurrentUser().setLastName(resultJsonObject.optString("lastname"));
                            MyApplication.getCurrentUser().setCompanyName(resultJsonObject.optString("companyname"));
                            MyApplication.getCurrentUser().setCanAutoAccept(permissionsJsonObject.optBoolean("canAutoAcceptCalendarJobs"));
                            MyApplication.getCurrentUser().setCanScheduleCalJobs(permissionsJsonObject.optBoolean("canScheduleCalendarJobs"));

                            if (userTheme != null) {
                                userTheme.setUserid(resultJsonObject.optInt("iD"));
                                MyApplication.getCurrentUser().setUserTheme(userTheme);
                            }

                            if (getActivity() != null) {

                                getActivity().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
                                        .putString("username", MyApplication.getCurrentUser().getUsername())
                                        .putInt("userID", MyApplication.getCurrentUser().getUserId())
                                        .commit();
                                success = true;
                            }

                            checkForOfflineUser();
                            noThemeSuccess();
                        }
                    } else {
                        String errorStr;
                        // The locked message comes from resources; otherwise the server's own
                        // errorMessage is shown, which optString returns as empty when absent.
                        if (accountLocked.equals("true")) {
                            errorStr = getString(R.string.account_locked);
                        } else {
                            errorStr = resultJsonObject.optString("errorMessage");
                        }

                        updateUser(errorStr, Toast.LENGTH_LONG);
                    }
                } else {
                    // A reply without the result text is logged in full alongside the error toast.
                    updateUser(getString(R.string.logon_error), Toast.LENGTH_LONG);
                    Log.e("Log in error", "Error logging in: " + result.toString());
                }
            } catch (Exception e) {
                // Any exception while parsing, including a null reply, ends this login with the
                // generic error toast.
                e.printStackTrace();
                updateUser(getString(R.string.logon_error), Toast.LENGTH_LONG);
            }
        }
    }
}
