/*
 * Defines the SQLite schema for fendefenForms.db as ten tables whose column names live in shared
 * public constants, and builds or migrates it through SQLiteOpenHelper. On first open of a missing
 * file the helper runs onCreate, which executes every CREATE statement; on an older file it runs
 * onUpgrade, which applies each migration step newer than the stored version in ascending order.
 * Both paths end with the same column order in each table, because every ALTER appends its column
 * last, exactly where the CREATE statements place it. dbStartedForm turns one startedForms cursor
 * row into a StartedForm by column position, so it relies on that shared order.
 */
package com.fendefen.captureit.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendefen.captureit.classes.StartedForm;

/**
 * Opens fendefenForms.db and keeps its schema current. onCreate builds the latest layout for a fresh
 * install, and onUpgrade brings an older file up to the same layout. SQLiteOpenHelper calls only
 * one of the two for a given open.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /*FORMRECORD TABLE*/


    public static final String COLUMN_ID = "id";
    /**
     * One constant serves every table that has a userId column, and COLUMN_ID names the
     * AUTOINCREMENT key of all ten tables, so renaming either changes several CREATE statements at
     * once.
     */
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_ADDRESS_ID = "addressId";
    public static final String COLUMN_INSTANCE_ID = "instanceId";
    public static final String COLUMN_DATE_CREATED = "dateCreated";
    public static final String COLUMN_OFFLINE = "offline";
    public static final String COLUMN_JOB_ID = "jobId";
    public static final String COLUMN_ADDRESS_ERROR = "addressError";

    public static final String TABLE_FORM_RECORD = "formRecord";
    /**
     * Column order here is the order onCreate produces; jobId and addressError sit last so that
     * fresh databases match upgraded ones, where onUpgrade appends those two columns at the end.
     */
    private static final String CREATE_FORM_RECORD_TABLE = "CREATE TABLE " + TABLE_FORM_RECORD + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_USER_ID + " INTEGER, " +
            COLUMN_ADDRESS_ID + " INTEGER, " +
            COLUMN_INSTANCE_ID + " INTEGER, " +
            COLUMN_DATE_CREATED + " TEXT, " +
            COLUMN_OFFLINE + " INTEGER, " +
            COLUMN_JOB_ID + " INTEGER, " +
            COLUMN_ADDRESS_ERROR + " INTEGER)";

    /*ADDRESS TABLE*/
    public static final String TABLE_ADDRESS = "address";

    public static final String COLUMN_HOUSE_NUMBER = "houseNumber";
    public static final String COLUMN_ADD_LINE_1 = "addressLine1";
    public static final String COLUMN_ADD_LINE_2 = "addressLine2";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_POSTCODE = "postcode";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_PROPERTY_ID = "propertyId";
    public static final String COLUMN_UPRN = "uprn";

    /**
     * SQLite uses declared types only as affinities, so the INTEGER country column still accepts
     * text, but values that look numeric are stored as numbers.
     */
    private static final String CREATE_ADDRESS_TABLE = "CREATE TABLE " + TABLE_ADDRESS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_HOUSE_NUMBER + " TEXT, " +
            COLUMN_ADD_LINE_1 + " TEXT, " +
            COLUMN_ADD_LINE_2 + " TEXT, " +
            COLUMN_CITY + " TEXT, " +
            COLUMN_POSTCODE + " TEXT, " +
            COLUMN_COUNTRY + " INTEGER, " +
            COLUMN_PROPERTY_ID + " INTEGER, " +
            COLUMN_UPRN + " TEXT)";


    /*START_FORMS TABLE*/
    public static final String TABLE_STARTED_FORMS = "startedForms";
    public static final String COLUMN_FORM_ID = "formId";
    public static final String COLUMN_FORM_RECORD_ID = "formRecordId";
    public static final String COLUMN_SAVED_FORM_JSON = "savedFormJson";
    public static final String COLUMN_SUBMITTED = "submitted";
    public static final String COLUMN_ONLINE_FORM = "onlineForm";
    public static final String COLUMN_FORM_STATUS = "formStatus";


    /**
     * dbStartedForm reads this table by position: 0 id, 1 formId, 2 formRecordId, 3 savedFormJson,
     * 4 submitted, 5 onlineForm, 6 formStatus, with instanceId at position 7. Inserting a column
     * before the end would shift those indices.
     */
    private static final String CREATE_STARTED_FORMS_TABLE = "CREATE TABLE " + TABLE_STARTED_FORMS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_FORM_ID + " INTEGER, " +
            COLUMN_FORM_RECORD_ID + " INTEGER, " +
            COLUMN_SAVED_FORM_JSON + " TEXT, " +
            COLUMN_SUBMITTED + " INTEGER, " +
            COLUMN_ONLINE_FORM + " INTEGER, " +
            COLUMN_FORM_STATUS + " INTEGER, " +
            COLUMN_INSTANCE_ID + " INTEGER)";

    /*USER_FORMS TABLE*/
    public static final String TABLE_USER_FORMS = "userForms";
    public static final String COLUMN_FORM_NAME = "formName";
    public static final String COLUMN_FORM_PARENT_ID = "formParentId";
    public static final String COLUMN_WHOLE_FORM_JSON = "wholeFormJson";

    /**
     * wholeFormJson and formParentId are repeated in pendingForms through the same constants, so
     * the two tables share column names for them.
     */
    private static final String CREATE_USER_FORMS_TABLE = "CREATE TABLE " + TABLE_USER_FORMS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_USER_ID + " INTEGER, " +
            COLUMN_FORM_ID + " INTEGER, " +
            COLUMN_FORM_NAME + " TEXT, " +
            COLUMN_FORM_PARENT_ID + " INTEGER, " +
            COLUMN_WHOLE_FORM_JSON + " TEXT)";

    /*OFFLINE_USERS TABLE*/
    public static final String TABLE_OFFLINE_USERS = "offlineUsers";
    public static final String COLUMN_USER_NAME = "userName";
    public static final String COLUMN_FIRST_NAME = "firstName";
    public static final String COLUMN_LAST_NAME = "lastName";
    public static final String COLUMN_COMPANY_NAME = "companyName";
    public static final String COLUMN_FENDEFEN_NO = "fendefenNo";
    public static final String COLUMN_USER_HASH = "hash";
    public static final String COLUMN_USER_SALT = "salt";
    public static final String COLUMN_UPLOAD_MEDIA_3G = "canUploadMedia3G";


    /**
     * canUploadMedia3G is last because version 3 appends it with ALTER TABLE, and the fresh layout
     * keeps the same position.
     */
    private static final String CREATE_OFFLINE_USERS_TABLE = "CREATE TABLE " + TABLE_OFFLINE_USERS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_USER_ID + " INTEGER, " +
            COLUMN_USER_NAME + " TEXT, " +
            COLUMN_FIRST_NAME + " TEXT, " +
            COLUMN_LAST_NAME + " TEXT, " +
            COLUMN_COMPANY_NAME + " TEXT, " +
            COLUMN_FENDEFEN_NO + " TEXT, " +
            COLUMN_USER_HASH + " TEXT, " +
            COLUMN_USER_SALT + " TEXT, " +
            COLUMN_UPLOAD_MEDIA_3G + " INTEGER)";

    /*THEMES TABLE*/

    public static final String TABLE_THEMES = "themes";
    public static final String COLUMN_THEME_NAME = "themeName";
    public static final String COLUMN_BACKDROP = "backdrop";
    public static final String COLUMN_BUTTON_COLOUR = "buttonColour";
    public static final String COLUMN_MAIN_COLOUR = "mainColour";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_BACK_COLOUR = "backColour";

    /**
     * Colour columns are INTEGER while backdrop and logo are TEXT, so callers must bind colours as
     * numbers and images by their string form.
     */
    private static final String CREATE_THEMES_TABLE = "CREATE TABLE " + TABLE_THEMES + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_THEME_NAME + " TEXT, " +
            COLUMN_USER_ID + " INTEGER, " +
            COLUMN_BACKDROP + " TEXT, " +
            COLUMN_BUTTON_COLOUR + " INTEGER, " +
            COLUMN_MAIN_COLOUR + " INTEGER, " +
            COLUMN_LOGO + " TEXT, " +
            COLUMN_DATE + " TEXT, " +
            COLUMN_BACK_COLOUR + " INTEGER)";

    /*CALENDAR EVENTS TABLE */
    public static final String TABLE_CALENDAR_EVENTS = "calEvents";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_ALL_DAY = "allDay";
    public static final String COLUMN_ASSESSMENT_TYPE = "assessmentType";
    public static final String COLUMN_ASSESSMENT_TYPE_ID = "assessmentTypeId";
    /**
     * The stored column name is exactly the string given here, so raw SQL written by hand must use
     * that spelling rather than one built from the constant's name.
     */
    public static final String COLUMN_CALENDAR_ID = "calandarId";
    public static final String COLUMN_CUSTOM_TYPE = "customType";
    public static final String COLUMN_CUSTOMER_REF_1 = "customerReference1";
    public static final String COLUMN_CUSTOMER_REF_2 = "customerReference2";
    public static final String COLUMN_CUSTOMER_REF_3 = "customerReference3";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_ACK = "isAck";
    public static final String COLUMN_ITEM_DESCRIPTION = "itemDescription";
    public static final String COLUMN_ITEM_ID = "itemId";
    public static final String COLUMN_JOB_TO_ASSESSOR_NO = "jobToAssessorNo";
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_RDSAPID = "rdSAPID";
    public static final String COLUMN_START_DATE = "startDate";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_STATUS_DESCRIPTION = "statusDescription";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_ADD_ID = "addId";
    public static final String COLUMN_FORM_LIST = "formList";

    /**
     * formList is the last column because version 4 adds it last; onUpgrade gives it no default,
     * so rows that already exist hold NULL in formList after the upgrade.
     */
    private static final String CREATE_CALENDAR_EVENTS_TABLE = "CREATE TABLE " + TABLE_CALENDAR_EVENTS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_USER_ID + " INTEGER, " +
            COLUMN_ACTIVE + " TEXT, " +
            COLUMN_ALL_DAY + " TEXT, " +
            COLUMN_ASSESSMENT_TYPE + " INTEGER, " +
            COLUMN_ASSESSMENT_TYPE_ID + " INTEGER, " +
            COLUMN_CALENDAR_ID + " INTEGER, " +
            COLUMN_CUSTOM_TYPE + " INTEGER, " +
            COLUMN_CUSTOMER_REF_1 + " TEXT, " +
            COLUMN_CUSTOMER_REF_2 + " TEXT, " +
            COLUMN_CUSTOMER_REF_3 + " TEXT, " +
            COLUMN_END_DATE + " TEXT, " +
            COLUMN_ACK + " INTEGER, " +
            COLUMN_ITEM_DESCRIPTION + " TEXT, " +
            COLUMN_ITEM_ID + " INTEGER, " +
            COLUMN_JOB_ID + " INTEGER, " +
            COLUMN_JOB_TO_ASSESSOR_NO + " TEXT, " +
            COLUMN_LAST_UPDATED + " TEXT, " +
            COLUMN_NOTES + " TEXT, " +
            COLUMN_RDSAPID + " INTEGER, " +
            COLUMN_START_DATE + " TEXT, " +
            COLUMN_STATUS + " INTEGER, " +
            COLUMN_STATUS_DESCRIPTION + " TEXT, " +
            COLUMN_TYPE + " INTEGER, " +
            COLUMN_ADD_ID + " INTEGER, " +
            COLUMN_FORM_LIST + " TEXT)";

    /*CALENDAR ADDRESSES TABLE*/
    public static final String TABLE_CALENDAR_ADDRESSES = "calAddresses";
    /**
     * Several of these constants hold the same strings as the address table's constants, for
     * example addressLine1, postcode and country. Either set can therefore name columns of
     * calAddresses, and changing one value splits the two.
     */
    public static final String COLUMN_CAL_ADDRESS_ID = "addressID";
    public static final String COLUMN_ADDRESS1 = "addressLine1";
    public static final String COLUMN_ADDRESS2 = "addressLine2";
    public static final String COLUMN_CAL_COUNTRY = "country";
    public static final String COLUMN_FIRST_NAME_CAL = "customerFirstName";
    public static final String COLUMN_LAST_NAME_CAL = "customerLastName";
    public static final String COLUMN_PHONE = "customerPhone";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_POST = "postcode";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TOWN_CITY = "townOrCity";
    public static final String COLUMN_CAL_UPRN = "uPRN";

    private static final String CREATE_CALENDAR_ADDRESSES_TABLE = "CREATE TABLE " + TABLE_CALENDAR_ADDRESSES + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_USER_ID + " INTEGER, " +
            COLUMN_CAL_ADDRESS_ID + " INTEGER, " +
            COLUMN_ADDRESS1 + " TEXT, " +
            COLUMN_ADDRESS2 + " TEXT, " +
            COLUMN_CAL_COUNTRY + " INTEGER, " +
            COLUMN_FIRST_NAME_CAL + " TEXT, " +
            COLUMN_LAST_NAME_CAL + " TEXT, " +
            COLUMN_PHONE + " TEXT, " +
            COLUMN_EMAIL + " TEXT, " +
            COLUMN_POST + " TEXT, " +
            COLUMN_TITLE + " TEXT, " +
            COLUMN_TOWN_CITY + " TEXT, " +
            COLUMN_CAL_UPRN + " TEXT)";

    /*PENDING FORMS TABLE */
    public static final String TABLE_PENDING_FORMS = "pendingForms";
    public static final String COLUMN_ADDRESS_JSON = "addressJson";
    public static final String COLUMN_FORM_JSON = "formJson";

    /**
     * Holds JSON strings for an address and a form together with ids linking them to a form, a
     * form record, a parent form and a user. Version 3 creates it during upgrades.
     */
    private static final String CREATE_PENDING_FORMS_TABLE = "CREATE TABLE " + TABLE_PENDING_FORMS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_ADDRESS_JSON + " TEXT, " +
            COLUMN_FORM_JSON + " TEXT, " +
            COLUMN_FORM_ID + " INTEGER, " +
            COLUMN_FORM_RECORD_ID + " INTEGER, " +
            COLUMN_FORM_PARENT_ID + " INTEGER, " +
            COLUMN_USER_ID + " INTEGER)";

    /*PENDING MEDIA TABLE */
    public static final String TABLE_PENDING_MEDIA = "pendingMedia";
    //form id & form record id already given above
    public static final String COLUMN_FILE_LOCATION = "fileLocation";
    public static final String COLUMN_FILE_TYPE = "fileType"; //media type
    /**
     * Pending media rows point at pending form rows through this column, while formId and
     * formRecordId reuse the startedForms constants.
     */
    public static final String COLUMN_PENDING_FORM_ID = "pendingFormID";
    public static final String COLUMN_FILE_UUID = "fileUUID";
    public static final String COLUMN_ROW_LABEL = "rowLabel";

    /**
     * Version 3 upgrades run this statement unchanged, so an upgraded pendingMedia table has
     * instanceId from the start, with no separate migration step.
     */
    private static final String CREATE_PENDING_MEDIA_TABLE = "CREATE TABLE " + TABLE_PENDING_MEDIA + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COLUMN_FORM_ID + " INTEGER, " +
            COLUMN_FORM_RECORD_ID + " INTEGER, " +
            COLUMN_INSTANCE_ID + " INTEGER, " +
            COLUMN_FILE_LOCATION + " TEXT, " +
            COLUMN_FILE_UUID + " TEXT, " +
            COLUMN_FILE_TYPE + " INTEGER, " +
            COLUMN_PENDING_FORM_ID + " INTEGER, " +
            COLUMN_ROW_LABEL + " TEXT, " +
            COLUMN_USER_ID + " INTEGER)";

    public static final String DATABASE_NAME = "fendefenForms.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files with the old and
     * new values. Each change to the CREATE statements therefore needs a matching oldVersion block
     * in onUpgrade.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Names seven tables: formRecord, address, startedForms, userForms, themes, calEvents and
     * calAddresses. It has no entries for offlineUsers, pendingForms or pendingMedia.
     */
    public enum TablesEnum {FORM_RECORD, ADDRESS, STARTED_FORMS, USER_FORMS, THEMES, CALENDAR_EVENTS, CALENDAR_ADDRESSES};

    public MySQLiteHelper(Context context) {
        // Passing null as the cursor factory gives the default SQLiteCursor. SQLiteOpenHelper does
        // not open the file here; it opens it, and runs onCreate or onUpgrade, on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Runs only when the file has no schema yet, and SQLiteOpenHelper wraps it in a
        // transaction, so a failing statement leaves no partial set of tables. The CREATE
        // statements give no defaults, so an insert that omits a column stores NULL there.
        database.execSQL(CREATE_FORM_RECORD_TABLE);
        database.execSQL(CREATE_ADDRESS_TABLE);
        database.execSQL(CREATE_STARTED_FORMS_TABLE);
        database.execSQL(CREATE_USER_FORMS_TABLE);
        database.execSQL(CREATE_OFFLINE_USERS_TABLE);
        database.execSQL(CREATE_THEMES_TABLE);
        database.execSQL(CREATE_CALENDAR_EVENTS_TABLE);
        database.execSQL(CREATE_CALENDAR_ADDRESSES_TABLE);
        database.execSQL(CREATE_PENDING_FORMS_TABLE);
        database.execSQL(CREATE_PENDING_MEDIA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The blocks are cumulative rather than else-if, so an old file passes through every later
        // step. For example, oldVersion 2 runs the <3, <4 and <5 blocks in order, while oldVersion
        // 4 runs only the instanceId step.
        if (oldVersion < 3) {

            // DEFAULT 0 fills each new column with 0 in rows that already exist, so pre-upgrade
            // records read as 0 rather than NULL for jobId, addressError, canUploadMedia3G and
            // formStatus.
            final String FORM_RECORD_JOB_ID = "ALTER TABLE " + TABLE_FORM_RECORD + " ADD COLUMN " + COLUMN_JOB_ID + " INTEGER DEFAULT 0";
            final String FORM_RECORD_ADD_ERROR = "ALTER TABLE " + TABLE_FORM_RECORD + " ADD COLUMN " + COLUMN_ADDRESS_ERROR + " INTEGER DEFAULT 0";
            final String OFFLINE_USERS_3G = "ALTER TABLE " + TABLE_OFFLINE_USERS + " ADD COLUMN " + COLUMN_UPLOAD_MEDIA_3G + " INTEGER DEFAULT 0";
            final String STARTED_FORMS_STATUS = "ALTER TABLE " + TABLE_STARTED_FORMS + " ADD COLUMN " + COLUMN_FORM_STATUS + " INTEGER DEFAULT 0";
            // The two pending tables are created before the ALTERs. Their CREATE statements hold
            // the current layout, including pendingMedia's instanceId, so no later block has to
            // alter them.
            db.execSQL(CREATE_PENDING_FORMS_TABLE);
            db.execSQL(CREATE_PENDING_MEDIA_TABLE);
            db.execSQL(OFFLINE_USERS_3G);
            // formStatus must be appended before version 5 adds instanceId, so startedForms ends
            // with formStatus at position 6 and instanceId at position 7, matching the fresh
            // layout.
            db.execSQL(STARTED_FORMS_STATUS);
            db.execSQL(FORM_RECORD_JOB_ID);
            db.execSQL(FORM_RECORD_ADD_ERROR);
        }

        if (oldVersion < 4) {
            // No DEFAULT clause here, so existing calEvents rows keep NULL in formList until
            // something writes it.
            final String CALENDAR_FORM_LIST = "ALTER TABLE " + TABLE_CALENDAR_EVENTS + " ADD COLUMN " + COLUMN_FORM_LIST + " TEXT";
            db.execSQL(CALENDAR_FORM_LIST);
        }

        if (oldVersion < 5) {

            // Appended after formStatus, which keeps startedForms in the same column order as
            // CREATE_STARTED_FORMS_TABLE.
            final String STARTED_FORM_INSTANCE = "ALTER TABLE " + TABLE_STARTED_FORMS + " ADD COLUMN " + COLUMN_INSTANCE_ID + " INTEGER DEFAULT 0";
            db.execSQL(STARTED_FORM_INSTANCE);
        }
    }

    // maps a startedForms row to a StartedForm
    private StartedForm dbStartedForm(Cursor cursor) {

        // Reads positions 0 to 6 only, so the cursor must have its columns in the order of
        // CREATE_STARTED_FORMS_TABLE, as a query for all columns of startedForms gives. Position
        // 7, instanceId, is not copied, and a NULL savedFormJson comes through as null from
        // getString.
        StartedForm newStartedForm = new StartedForm();
        newStartedForm.setId(cursor.getInt(0));
        newStartedForm.setFormId(cursor.getInt(1));
        newStartedForm.setFormRecordId(cursor.getInt(2));
        newStartedForm.setSavedFormJson(cursor.getString(3));
        // submitted and onlineForm are stored as INTEGER because SQLite has no boolean type, so
        // the StartedForm setters take the raw int; a NULL cell reads as 0 through getInt.
        newStartedForm.setSubmittedByInt(cursor.getInt(4));
        newStartedForm.setOnlineFormByInt(cursor.getInt(5));
        newStartedForm.setStatus(cursor.getInt(6));
        return newStartedForm;
    }
}
