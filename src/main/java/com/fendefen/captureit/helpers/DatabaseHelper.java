/*
 * Keeps the app's local SQLite store and converts its rows to model objects and back. It covers
 * calendar events and addresses, form records, addresses, started forms, user form definitions,
 * offline users, themes, and pending forms and media. Call open() before any query or write,
 * because those methods all use the database field it sets. Reads query a table with one of the
 * fixed column arrays below, then a private db... method copies each cursor row into a model by
 * column position. Writes build ContentValues keyed by column name. Some readers also fill
 * MyApplication collections, and stored form JSON is decoded with Gson.
 */
package com.fendefen.captureit.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fendefen.captureit.classes.CalendarAddress;
import com.fendefen.captureit.classes.CalendarEntry;
import com.fendefen.captureit.classes.ConditionGroup;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.OfflineUser;
import com.fendefen.captureit.classes.PendingForm;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.classes.Theme;
import com.fendefen.captureit.classes.UserForm;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance holds one handle from MySQLiteHelper, and each method uses that handle until
 * close() releases it.
 */
public class DatabaseHelper {
	/**
	 * Sentinel table name. deleteRecord checks for it and skips the delete when the enum value has
	 * no mapped table.
	 */
	private static final String NO_TABLE = "NONE";
	private final MySQLiteHelper mySQLiteHelper;
	/**
	 * Passed into FormRecord.setId each time a record id is assigned here.
	 */
	private final Context context;
	// the database object
	private SQLiteDatabase database;
	/**
	 * Last address that getCalAddress read from a matching row. It is kept between calls, so later
	 * lookups that find nothing return it.
	 */
	private CalendarAddress lastCalAddress;
	/**
	 * Shared Gson instance that dbUserForm uses to decode the two JSON halves of a stored user
	 * form.
	 */
	private Gson gson = new Gson();
	/**
	 * Generic types are erased at runtime, so Gson gets this captured type to build a HashMap of
	 * Integer keys to FormItem values.
	 */
	private Type formItemType = new TypeToken<HashMap<Integer, FormItem>>() {
	}.getType();

	/**
	 * Captured generic type that lets Gson decode the condition half of a user form into a list of
	 * ConditionGroup.
	 */
	private Type conditionType = new TypeToken<ArrayList<ConditionGroup>>() {
	}.getType();

	/**
	 * Order matters: dbFormRecord reads these columns by index, for example index 4 is dateCreated
	 * and 7 is addressError. Inserting or reordering names here shifts every read.
	 */
	private final String[] formRecordColumns = { "id",
			"userId",
			"addressId",
			"instanceId",
			"dateCreated",
			"offline",
			"jobId",
			"addressError"

	};

	private final String[] addressColumns = { "id",
			"houseNumber",
			"addressLine1", "addressLine2",
			"city", "postcode",
			"country", "propertyId",
			"uprn"

	};

	/**
	 * Indexed by dbStartedForm. Column 7, instanceId, holds the started form's filled-form id, and
	 * startedFormRowId reads column 0.
	 */
	private final String[] startedFormsColumns = {
			"id",
			"formId",
			"formRecordId",
			"savedFormJson",
			"submitted",
			"onlineForm",
			"formStatus",
			"instanceId"

	};

	/**
	 * dbUserForm reads index 5, wholeFormJson, as the form JSON and the condition JSON joined by a
	 * marker. getUserFormnameByFormId reads index 3 directly.
	 */
	private final String[] userFormsColumns = {
			"id",
			"userId",
			"formId",
			"formName",
			"formParentId",
			"wholeFormJson"

	};

	/**
	 * Positions read by dbOfflineUser. Index 9, canUploadMedia3G, becomes the user's media rule.
	 */
	private final String[] offlineUserColumns = {
			"id",
			"userId",
			"userName",
			"firstName",
			"lastName",
			"companyName",
			"fendefenNo",
			"hash",
			"salt",
			"canUploadMedia3G"

	};

	/**
	 * dbTheme reads these by index. Index 7 is a date string parsed with
	 * MyApplication.dateTimeFormat.
	 */
	private final String[] themesColumns = { "id",
			"themeName", "userId",
			"backdrop",
			"buttonColour",
			"mainColour", "logo",
			"date", "backColour"

	};
	
	
	/**
	 * The 26 names here match indices 0 to 25 in dbEntry, so a new column must be added at the
	 * same position in both places.
	 */
	private final String[] calEventsColumns = { "id",
			"userId", "active", 
			"allDay", "assessmentType",
			"assessmentTypeId", "calandarId",
			"customType", "customerReference1",
			"customerReference2", "customerReference3",
			"endDate", "isAck",
			"itemDescription", "itemId",
			"jobId", "jobToAssessorNo",
			"lastUpdated", "notes",
			"rdSAPID", "startDate",
			"status", "statusDescription",
			"type", "addId",
			"formList"

	};	
	
	/**
	 * dbCalAddress passes indices 1 to 13 to the CalendarAddress constructor in this order. The
	 * row id at index 0 is not used.
	 */
	private final String[] calAddressColumns = { "id",
			"userId", "addressID", 
			"addressLine1", "addressLine2",
			"country", "customerFirstName",
			"customerLastName", "customerPhone",
			"email", "postcode",
			"title", "townOrCity",
			"uPRN"

	};	
	
	
	/**
	 * Positions read by dbPendingForm. formRecordId holds the pending form's local form id.
	 */
	private final String[] pendingFormColumns = { "id",
			"addressJson", "formJson", 
			"formId", "formRecordId",
			"formParentId", "userId"

	};
	
	/**
	 * Positions read by dbPendingMedia. The formRecordId column stores the media's instance id,
	 * and the instanceId column stores its local instance id.
	 */
	private final String[] pendingMediaColumns = { "id",
			"formId", "formRecordId", 
			"instanceId", "fileLocation",
			"fileUUID", "fileType",
			"pendingFormID", "rowLabel",
			"userId"

	};
	
	
	
	/**
	 * Only creates the helper. No database is opened until open() is called.
	 */
	public DatabaseHelper(Context context) {
		mySQLiteHelper = new MySQLiteHelper(context);
		this.context = context;

	}

	/**
	 * Returns true once a writable handle is stored in database. Any exception is swallowed and
	 * false is returned, and database keeps its earlier value, which is null on a fresh instance.
	 */
	public boolean open() {
		boolean opened = false;
		try {
			database = mySQLiteHelper.getWritableDatabase();
			opened = true;
		} catch (Exception e) {
		}
		return opened;
	}

	/**
	 * Closes through the helper, which owns the handle that open() obtained.
	 */
	public void close() {
		mySQLiteHelper.close();
	}
	

	/**
	 * Deletes one row by primary key from the table the enum maps to. Only four tables are mapped,
	 * and any other enum value leaves the name at NO_TABLE so nothing is deleted.
	 */
	public void deleteRecord(MySQLiteHelper.TablesEnum table, int rowId)
			throws SQLiteException {
		String name = NO_TABLE;
		switch (table) {
		case FORM_RECORD:
			name = "formRecord";
			break;
		case ADDRESS:
			name = "address";
			break;
		case STARTED_FORMS:
			name = "startedForms";
			break;
		case USER_FORMS:
			name = "userForms";
			break;		
		}
		if (!name.equals(NO_TABLE)) {
			database.delete(name, "id = " + rowId, null);
		}
	}


	/**
	 * Finds an event by its item id, not its row id. When no row matches, it returns a fresh empty
	 * CalendarEntry instead of null. A row that fails to convert is logged, and the empty entry is
	 * returned.
	 */
	public CalendarEntry getEntry(int id) throws SQLiteException {
		Cursor cursor = database.query("calEvents",
				calEventsColumns, "itemId = " + id,
				null, null, null, null);
		cursor.moveToFirst();
		CalendarEntry newCalendarEntry = new CalendarEntry();
		try {
			if(cursor.getCount() > 0)
				newCalendarEntry = dbEntry(cursor);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newCalendarEntry;
	}
	
	
	/**
	 * Looks up by the addressID column, the address's own id, rather than the table's row id. The
	 * result of a successful read is stored in lastCalAddress before it is returned.
	 */
	public CalendarAddress getCalAddress(int id) throws SQLiteException {
		Cursor cursor = database.query("calAddresses",
				calAddressColumns, "addressID = " + id,
				null, null, null, null);
		cursor.moveToFirst();
		// when no row matches, the last address found is returned
		try {
			if(cursor.getCount() > 0)
				lastCalAddress = dbCalAddress(cursor);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return lastCalAddress;
	}
	
	/**
	 * Loads every event for the user and stores each one in MyApplication.calendarEntries under
	 * its item id. The method returns nothing, so callers read the results from that collection.
	 */
	public void getAllEntries( int userId) throws SQLiteException {
		Cursor cursor = database.query("calEvents",
				calEventsColumns, "userId = " + userId,
				null, null, null, null);
		cursor.moveToFirst();
		for(int i=0; i < cursor.getCount(); i++) {
			try {
				CalendarEntry entry = dbEntry(cursor);
				MyApplication.calendarEntries.put(entry.getItemId(), entry);
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
			// Advancing outside the try means a row that fails to convert is skipped, and the loop
			// still visits exactly getCount() rows.
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Same pattern as getAllEntries, but it fills MyApplication.calendarAddresses under each
	 * address's addressID.
	 */
	public void getAllAddresses( int userId) throws SQLiteException {
		Cursor cursor = database.query("calAddresses",
				calAddressColumns, "userId = " + userId,
				null, null, null, null);
		cursor.moveToFirst();
		for(int i=0; i < cursor.getCount(); i++) {
			try {
				CalendarAddress address = dbCalAddress(cursor);
				MyApplication.calendarAddresses.put(address.getAddressID(), address);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	
	
	/**
	 * Changes only the formList column of the events with this item id. Every other column is left
	 * as it is.
	 */
	public void updateEntryWithForms(String forms, int itemID) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("formList", forms);
			database.update("calEvents", initialValues,
					"itemId = " + itemID, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rewrites the event row matched by item id from the object's fields. formList is not in the
	 * values, so the stored form list survives, and only updateEntryWithForms or insertEvent sets
	 * it. The same object is returned, and any failure is only logged.
	 */
	public CalendarEntry updateEntry(CalendarEntry calendarEntry) throws SQLiteException {
		
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("userId", calendarEntry.getUserId());
			initialValues.put("active", calendarEntry.getActive());
			initialValues.put("allDay", calendarEntry.getAllDay());
			initialValues.put("assessmentType", calendarEntry.getAssessmentType());
			initialValues.put("assessmentTypeId", calendarEntry.getAssessmentTypeId());
			initialValues.put("calandarId", calendarEntry.getCalendarId());
			initialValues.put("customType", calendarEntry.getCustomType());
			initialValues.put("customerReference1", calendarEntry.getCustomerReference1());
			initialValues.put("customerReference2", calendarEntry.getCustomerReference2());
			initialValues.put("customerReference3", calendarEntry.getCustomerReference3());
			initialValues.put("endDate", calendarEntry.getEndDate());
			initialValues.put("isAck", calendarEntry.getIsAck());
			initialValues.put("itemDescription", calendarEntry.getItemDescription());
			initialValues.put("itemId", calendarEntry.getItemId());
			initialValues.put("jobId", calendarEntry.getJobId());
			initialValues.put("jobToAssessorNo", calendarEntry.getJobToAssessorNo());
			initialValues.put("lastUpdated", calendarEntry.getLastUpdated());
			initialValues.put("notes", calendarEntry.getNotes());
			initialValues.put("rdSAPID", calendarEntry.getRdSAPID());
			initialValues.put("startDate", calendarEntry.getStartDate());
			initialValues.put("status", calendarEntry.getStatus());
			initialValues.put("statusDescription", calendarEntry.getStatusDescription());
			initialValues.put("type", calendarEntry.getCustomType());
			initialValues.put("addId", calendarEntry.getCalAddId());		
			database.update("calEvents", initialValues,
					"itemId = " + calendarEntry.getItemId(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calendarEntry ;
	}	
	
    
	/**
	 * Builds a CalendarEntry from the current cursor row, using column positions from
	 * calEventsColumns. The cursor must already be on a valid row.
	 */
	private CalendarEntry dbEntry(Cursor cursor) throws ParseException {
		CalendarEntry calendarEntry = new CalendarEntry();
		calendarEntry.setId(cursor.getInt(0));
		calendarEntry.setUserId(cursor.getInt(1));
		// The flags are stored as integers, so only a stored 1 becomes true. For example, 0 or 2
		// both read as false.
		calendarEntry.setActive(cursor.getInt(2) == 1);
		calendarEntry.setAllDay(cursor.getInt(3) == 1);
		calendarEntry.setAssessmentType(cursor.getInt(4));
		calendarEntry.setAssessmentTypeId(cursor.getInt(5));
		calendarEntry.setCalendarId(cursor.getInt(6));
		calendarEntry.setCustomType(cursor.getInt(7));
		calendarEntry.setCustomerReference1(cursor.getString(8));
		calendarEntry.setCustomerReference2(cursor.getString(9));
		calendarEntry.setCustomerReference3(cursor.getString(10));
		calendarEntry.setEndDate(cursor.getString(11));		
		calendarEntry.setIsAck(cursor.getInt(12));
		calendarEntry.setItemDescription(cursor.getString(13));
		calendarEntry.setItemId(cursor.getInt(14));
		calendarEntry.setJobId(cursor.getInt(15));
		calendarEntry.setJobToAssessorNo(cursor.getString(16));
		calendarEntry.setLastUpdated(cursor.getString(17));
		calendarEntry.setNotes(cursor.getString(18));
		calendarEntry.setRdSAPID(cursor.getInt(19));
		calendarEntry.setStartDate(cursor.getString(20));
		calendarEntry.setStatus(cursor.getInt(21));
		calendarEntry.setStatusDescription(cursor.getString(22));
		calendarEntry.setType(cursor.getInt(23));
		calendarEntry.setCalAddId(cursor.getInt(24));
		calendarEntry.setFormIDList(cursor.getString(25));		
		return calendarEntry;
	}
	
	
	/**
	 * The constructor takes the columns in calAddressColumns order, starting at userId. Country is
	 * the one numeric field after the names, at index 5.
	 */
	private CalendarAddress dbCalAddress(Cursor cursor) throws ParseException {
		CalendarAddress address = new CalendarAddress(
				cursor.getInt(1),
				cursor.getInt(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getInt(5),
				cursor.getString(6),
				cursor.getString(7),
				cursor.getString(8),
				cursor.getString(9),
				cursor.getString(10),
				cursor.getString(11),
				cursor.getString(12),
				cursor.getString(13));
				
		return address;
	}
	
	public void updateCalAddress(CalendarAddress address) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("userId", address.getUserId());
			initialValues.put("addressID", address.getAddressID());
			initialValues.put("addressLine1", address.getAddressLine1());
			initialValues.put("addressLine2", address.getAddressLine2());
			initialValues.put("country", address.getCountry());
			initialValues.put("customerFirstName", address.getCustomerFirstName());
			initialValues.put("customerLastName", address.getCustomerLastName());
			initialValues.put("customerPhone", address.getCustomerPhone());
			initialValues.put("email", address.getEmail());
			initialValues.put("postcode", address.getPostcode());
			initialValues.put("title", address.getTitle());
			initialValues.put("townOrCity", address.getTownOrCity());
			initialValues.put("uPRN", address.getuPRN());
			database.update("calAddresses", initialValues,
					"addressID=" + address.getAddressID(), null);

			database.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Adds a calendar address row with no duplicate check. The generated row id is discarded, and
	 * reads match on addressID.
	 */
	public void insertCalAddress(CalendarAddress address) throws SQLiteException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("userId", address.getUserId());
		initialValues.put("addressID", address.getAddressID());
		initialValues.put("addressLine1", address.getAddressLine1());
		initialValues.put("addressLine2", address.getAddressLine2());
		initialValues.put("country", address.getCountry());
		initialValues.put("customerFirstName", address.getCustomerFirstName());
		initialValues.put("customerLastName", address.getCustomerLastName());
		initialValues.put("customerPhone", address.getCustomerPhone());
		initialValues.put("email", address.getEmail());
		initialValues.put("postcode", address.getPostcode());
		initialValues.put("title", address.getTitle());
		initialValues.put("townOrCity", address.getTownOrCity());
		initialValues.put("uPRN", address.getuPRN());
		database.insert("calAddresses", null,
				initialValues);
	}
	
	/**
	 * Inserts the event, then reads the new row back by its generated id, so the returned object
	 * holds values as stored rather than as passed in.
	 */
	public CalendarEntry insertEvent(CalendarEntry calendarEntry) throws SQLiteException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("userId", calendarEntry.getUserId());
		initialValues.put("active", calendarEntry.getActive());
		initialValues.put("allDay", calendarEntry.getAllDay());
		initialValues.put("assessmentType", calendarEntry.getAssessmentType());
		initialValues.put("assessmentTypeId", calendarEntry.getAssessmentTypeId());
		initialValues.put("calandarId", calendarEntry.getCalendarId());
		initialValues.put("customType", calendarEntry.getCustomType());
		initialValues.put("customerReference1", calendarEntry.getCustomerReference1());
		initialValues.put("customerReference2", calendarEntry.getCustomerReference2());
		initialValues.put("customerReference3", calendarEntry.getCustomerReference3());
		initialValues.put("endDate", calendarEntry.getEndDate());
		initialValues.put("isAck", calendarEntry.getIsAck());
		initialValues.put("itemDescription", calendarEntry.getItemDescription());
		initialValues.put("itemId", calendarEntry.getItemId());
		initialValues.put("jobId", calendarEntry.getJobId());
		initialValues.put("jobToAssessorNo", calendarEntry.getJobToAssessorNo());
		initialValues.put("lastUpdated", calendarEntry.getLastUpdated());
		initialValues.put("notes", calendarEntry.getNotes());
		initialValues.put("rdSAPID", calendarEntry.getRdSAPID());
		initialValues.put("startDate", calendarEntry.getStartDate());
		initialValues.put("status", calendarEntry.getStatus());
		initialValues.put("statusDescription", calendarEntry.getStatusDescription());
		initialValues.put("type", calendarEntry.getCustomType());
		initialValues.put("addId", calendarEntry.getCalAddId());
		
		initialValues.put("formList", calendarEntry.getFormIDList());

		// insert returns the new row id. The query below uses it to fetch exactly this row.
		long insertId = database.insert("calEvents", null,
				initialValues);
		Cursor cursor = database.query("calEvents",
				calEventsColumns, "id = "
						+ insertId, null, null, null, null);
		cursor.moveToFirst();
		try {
			 calendarEntry = dbEntry(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		// The id is set after the read-back, so the returned entry carries the insert id even if
		// dbEntry failed and the original object was kept.
		calendarEntry.setId((int) insertId);
		return calendarEntry;
	}
	
	/**
	 * Removes every started form attached to the given form record.
	 */
	public void deleteStartedForms(int formRecordId) throws SQLiteException {
		database.delete("startedForms", "formRecordId = " + formRecordId, null);
	}
	
	/**
	 * Clears all cached calendar events and calendar addresses for one user, for example before a
	 * fresh calendar load.
	 */
	public void deleteCalendarInfo(int userID) throws SQLiteException {
		database.delete("calEvents", "userId = " + userID, null);
		database.delete("calAddresses", "userId = " + userID, null);
	}
	
	/**
	 * Removes the user's form definitions and calendar addresses. Calendar events are kept.
	 */
	public void deleteStructures(int userID) throws SQLiteException {
		database.delete("userForms", "userId = " + userID, null);
		database.delete("calAddresses", "userId = " + userID, null);
	}
	
	/**
	 * Deletes a single event by item id and a single address by addressID, both limited to the
	 * given user.
	 */
	public void deleteCalendarInfoById(int userID, int itemID, int addressID) throws SQLiteException {
		database.delete("calEvents", "userId = " + userID + " AND itemId = " + itemID, null);
		database.delete("calAddresses", "userId = " + userID + " AND addressID = " + addressID, null); 
				
	}
	
	/**
	 * Returns the first form record with this job id, or an empty FormRecord when none matches or
	 * the date fails to parse.
	 */
	public FormRecord getFormRecordByJobId(int jobId) throws SQLiteException {
		FormRecord newFormRecord = new FormRecord();
		Cursor cursor = database.query("formRecord",
				formRecordColumns, "jobId = " + jobId,
				null, null, null, null);
		cursor.moveToFirst();
		try {
			if(cursor.getCount() > 0)
				newFormRecord = dbFormRecord(cursor);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newFormRecord;
	}
	
	/**
	 * Looks up by the started form's own row id. It returns an empty StartedForm rather than null
	 * when no row exists.
	 */
	public StartedForm getStartedFormByID(int id) throws SQLiteException {
		StartedForm newStartedForm = new StartedForm();
		Cursor cursor = database.query("startedForms",
				startedFormsColumns,  "id = " + id,
				null, null, null, null);
		cursor.moveToFirst();
		try {
			if(cursor.getCount() > 0)
				newStartedForm = dbStartedForm(cursor);				
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newStartedForm;
	}

	/**
	 * Same as getFormRecordByJobId but keyed on the row id. Callers get a non-null record either
	 * way.
	 */
	public FormRecord getFormRecordById(int id) throws SQLiteException {
		FormRecord newFormRecord = new FormRecord();
		Cursor cursor = database.query("formRecord",
				formRecordColumns, "id = " + id,
				null, null, null, null);
		cursor.moveToFirst();
		try {
			if(cursor.getCount() > 0)
				newFormRecord = dbFormRecord(cursor);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newFormRecord;
	}

	/**
	 * Reads the address row into the six-argument FormAddress built by dbFormAddress. The result
	 * is an empty FormAddress when the id is not found.
	 */
	public FormAddress getFormRecordAddressByAddressId(int addressId)
			throws SQLiteException {
		FormAddress newFormAddress = new FormAddress();
		Cursor cursor = database.query("address",
				addressColumns, "id = " + addressId,
				null, null, null, null);
		cursor.moveToFirst();
		try {
			if(cursor.getCount() > 0)
				newFormAddress = dbFormAddress(cursor);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newFormAddress;
	}

	/**
	 * Builds a reduced address that skips addressLine2, country and propertyId, and passes null in
	 * the fifth constructor slot.
	 */
	private FormAddress dbFormAddress(Cursor cursor) throws ParseException {
		FormAddress newFormAddress = new FormAddress(
				cursor.getString(1), // first line
				cursor.getString(2), // second line
				cursor.getString(4), // city
				cursor.getString(5), // postcode
				null,
				cursor.getString(8) // uprn
		);
		return newFormAddress;
	}

	/**
	 * Inserts the record and assigns the generated row id to the same object through setId, which
	 * also receives the Context. dateCreated is written as text, and addressError as 1 or 0.
	 */
	public FormRecord insertFormRecord(FormRecord formRecord) throws SQLiteException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("userId",
				formRecord.getUserId());
		initialValues.put("addressId",
				formRecord.getAddressId());
		initialValues.put("instanceId",
				formRecord.getInstanceId());
		// Formatted with the same MyApplication.dateTimeFormat that dbFormRecord parses with, so
		// the text must round-trip or reads throw ParseException.
		initialValues.put("dateCreated",
				MyApplication.dateTimeFormat.format(formRecord.getDateCreated()));
		initialValues.put("offline",
				formRecord.isOfflineInt());
		initialValues.put("jobId",
				formRecord.getJobID());
		initialValues.put("addressError", formRecord.isAddressError() ? 1 : 0);
		long insertId = database.insert("formRecord", null, initialValues);		
		formRecord.setId((int) insertId, context);

		return formRecord;
	}
	
	/**
	 * Writes the same columns and returns the same object with its new id, just like
	 * insertFormRecord.
	 */
	public FormRecord insertedFormRecord(FormRecord formRecord) throws SQLiteException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("userId",
				formRecord.getUserId());
		initialValues.put("addressId",
				formRecord.getAddressId());
		initialValues.put("instanceId",
				formRecord.getInstanceId());
		initialValues.put("dateCreated",
				MyApplication.dateTimeFormat.format(formRecord.getDateCreated()));
		initialValues.put("offline",
				formRecord.isOfflineInt());
		initialValues.put("jobId",
				formRecord.getJobID());
		initialValues.put("addressError", formRecord.isAddressError() ? 1 : 0);
		long insertId = database.insert("formRecord", null, initialValues);		
		formRecord.setId((int) insertId, context);

		return formRecord;
	}
	
	/**
	 * Returns the row id of the first form record matching both the user and the instance id, or 0
	 * when none match.
	 */
	public int formRecordId(int instanceId, int userId) {
		int result = 0;
		Cursor cursor = database.query("formRecord",
				formRecordColumns, "userId = " + userId + 
				" AND " + "instanceId = " + instanceId, null, null, null, null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();			
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	
	/**
	 * Overwrites every stored column of the record with this row id. Failures are logged, not
	 * thrown.
	 */
	public void updateFormRecord(FormRecord formRecord) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("userId", formRecord.getUserId());
			initialValues.put("addressId", formRecord.getAddressId());
			initialValues.put("instanceId", formRecord.getInstanceId());
			initialValues.put("dateCreated", MyApplication.dateTimeFormat.format(formRecord.getDateCreated()));
			initialValues.put("offline", formRecord.isOfflineInt());
			initialValues.put("jobId", formRecord.getJobID());
			initialValues.put("addressError", formRecord.isAddressError() ? 1 : 0);
			database.update("formRecord", initialValues,
					"id = " + formRecord.getId(), null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the instanceId column of one started form, selected by row id.
	 */
	public void updateStartedForm(int instanceID, int id) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("instanceId", instanceID);
			database.update("startedForms", initialValues,
					"id = " + id, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stores one theme row. The date is written as formatted text so that dbTheme can parse it
	 * back.
	 */
	public void insertTheme(Theme theme) throws SQLiteException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("themeName",
				theme.getthemename());
		initialValues.put("userId",
				theme.getUserid());
		initialValues.put("backdrop",
				theme.getbackdrop());
		initialValues.put("buttonColour",
				theme.getbuttoncolour());
		initialValues.put("mainColour",
				theme.getmaincolour());
		initialValues.put("logo",
				theme.getnormallogo());
		initialValues.put("date",
				MyApplication.dateTimeFormat.format(theme.getdate()));
		initialValues.put("backColour",
				theme.getbackcolour());
		database.insert("themes", null,
				initialValues);
		
	}
	
	/**
	 * Returns the user's first theme, or null when there is none or its date text fails to parse.
	 */
	public Theme getTheme(int userid) throws SQLiteException {
		Cursor cursor = database.query("themes",
				themesColumns, "userId = "
						+ userid, null, null, null, null);
		cursor.moveToFirst();
		Theme newTheme = null;
		try {
			if(cursor.getCount() > 0)
				newTheme = dbTheme(cursor);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newTheme;
	}
	
	
	/**
	 * Reads the first theme row for the user without counting rows first. When none exists,
	 * reading the empty cursor throws, and the catch leaves the result null.
	 */
	public Theme getLoginTheme(int userid) throws SQLiteException {
		Cursor cursor = database.query("themes",
				themesColumns, "userId = "
						+ userid, null, null, null, null);
		cursor.moveToFirst();
		Theme newTheme = null;
		try {
			newTheme = dbTheme(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newTheme;
	}

	/**
	 * The cursor must be on a valid row. A date string that MyApplication.dateTimeFormat cannot
	 * parse throws ParseException to the caller.
	 */
	private Theme dbTheme(Cursor cursor) throws ParseException {
		Theme theme = new Theme();
		theme.setid(cursor.getInt(0));
		theme.setthemename(cursor.getString(1));
		theme.setUserid(cursor.getInt(2));
		theme.setbackdrop(cursor.getString(3));
		theme.setbuttoncolour(cursor.getInt(4));
		theme.setmaincolour(cursor.getInt(5));
		theme.setnormallogo(cursor.getString(6));
		theme.setdate(MyApplication.dateTimeFormat.parse(cursor
				.getString(7)));
		theme.setbackcolour(cursor.getInt(8));
		return theme;
	}

	

	/**
	 * Returns all the user's form records in descending row id order, so the most recently
	 * inserted record comes first.
	 */
	public ArrayList<FormRecord> getFormRecordsForUser(int userId)
			throws SQLiteException {
		ArrayList<FormRecord> formRecords = new ArrayList<FormRecord>();
		String whereClause = "userId = "
				+ userId;
		Cursor cursor = database.query("formRecord",
				formRecordColumns, whereClause, null, null, null, "id DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FormRecord newFormRecord = null;
			try {
				newFormRecord = dbFormRecord(cursor);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A row whose date fails to parse adds null here, so the list always has one element
			// per row.
			formRecords.add(newFormRecord);
			cursor.moveToNext();
		}
		cursor.close();
		return formRecords;
	}

	/**
	 * Builds a FormRecord from the current row in formRecordColumns order. The offline flag is
	 * decoded by setOfflineByInt, and addressError is true only for a stored 1.
	 */
	private FormRecord dbFormRecord(Cursor cursor) throws ParseException {
		FormRecord newFormRecord = new FormRecord();
		newFormRecord.setId(cursor.getInt(0), context);
		newFormRecord.setUserId(cursor.getInt(1));
		newFormRecord.setAddressId(cursor.getInt(2));
		newFormRecord.setInstanceId(cursor.getInt(3));
		// Throws ParseException when the stored date text does not match the shared format.
		// Callers catch it.
		newFormRecord.setDateCreated(MyApplication.dateTimeFormat
				.parse(cursor.getString(4)));
		newFormRecord.setOfflineByInt(cursor.getInt(5));
		newFormRecord.setJobID(cursor.getInt(6));
		newFormRecord.setAddressError(cursor.getInt(7) == 1);
		return newFormRecord;
	}

	/**
	 * Inserts the address and returns it read back by its generated id through dbAddress, so the
	 * result carries the new id. A failed read is logged, and null is returned.
	 */
	public FormAddress insertAddress(FormAddress formAddress)
			throws SQLiteException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("houseNumber",
				formAddress.getAddressLine1());
		initialValues.put("addressLine1",
				formAddress.getAddressLine2());
		initialValues.put("addressLine2",
				formAddress.getAddressLine3());
		initialValues.put("city",
				formAddress.getCity());
		initialValues.put("postcode",
				formAddress.getPostcode());
		initialValues.put("country",
				formAddress.getCountry());
		initialValues.put("propertyId",
				formAddress.getPropertyId());
		initialValues.put("uprn",
				formAddress.getUprn());

		long insertId = database.insert("address", null,
				initialValues);
		Cursor cursor = database.query("address",
				addressColumns, "id = "
						+ insertId, null, null, null, null);
		cursor.moveToFirst();
		FormAddress newAddress = null;
		try {
			newAddress = dbAddress(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newAddress;
	}
	
	/**
	 * Updates the address row whose id comes from the object, using the same column shift as
	 * insertAddress.
	 */
	public void updateAddress(FormAddress newAddress) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("houseNumber", newAddress.getAddressLine1());
			initialValues.put("addressLine1", newAddress.getAddressLine2());
			initialValues.put("addressLine2", newAddress.getAddressLine3());
			initialValues.put("city", newAddress.getCity());
			initialValues.put("postcode", newAddress.getPostcode());
			initialValues.put("country", newAddress.getCountry());
			initialValues.put("propertyId", newAddress.getPropertyId());
			initialValues.put("uprn", newAddress.getUprn());
			database.update("address", initialValues,
					"id=" + newAddress.getId(), null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Returns the full address for a row id. When no row exists, reading the empty cursor throws,
	 * and null is returned.
	 */
	public FormAddress getAddress(long id) throws SQLiteException {
		Cursor cursor = database.query("address",
				addressColumns, "id = " + id,
				null, null, null, null);
		cursor.moveToFirst();
		FormAddress newAddress = null;
		try {
			newAddress = dbAddress(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newAddress;
	}

	/**
	 * Reads every address column, including the row id, country and propertyId as integers, into a
	 * FormAddress.
	 */
	private FormAddress dbAddress(Cursor cursor) {
		FormAddress newFormAddress = new FormAddress();
		newFormAddress.setId(cursor.getInt(0));
		newFormAddress.setAddressLine1(cursor.getString(1));
		newFormAddress.setAddressLine2(cursor.getString(2));
		newFormAddress.setAddressLine3(cursor.getString(3));
		newFormAddress.setCity(cursor.getString(4));
		newFormAddress.setPostcode(cursor.getString(5));
		newFormAddress.setCountry(cursor.getInt(6));
		newFormAddress.setPropertyId(cursor.getInt(7));
		newFormAddress.setUprn(cursor.getString(8));
		return newFormAddress;
	}

	/**
	 * Inserts a started form and returns it as re-read from the table, or null when the read-back
	 * finds no row.
	 */
	public StartedForm insertStartedForm(StartedForm newStartedForm) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("formId",
				newStartedForm.getFormId());
		initialValues.put("formRecordId",
				newStartedForm.getFormRecordId());
		initialValues.put("savedFormJson",
				newStartedForm.getSavedFormJson());
		// New started forms are always stored with submitted set to 0.
		initialValues.put("submitted",
				0);
		initialValues.put("onlineForm",
				newStartedForm.isOnlineFormInt());
		initialValues.put("formStatus",
				newStartedForm.getStatus());
		initialValues.put("instanceId",
				newStartedForm.getFilledFormID());
		// The filled-form id from the object goes into the instanceId column, which dbStartedForm
		// reads back at index 7.
		long insertId = database.insert("startedForms",
				null, initialValues);
		Cursor cursor = database.query("startedForms",
				startedFormsColumns, "id = "
						+ insertId, null, null, null, null);
		StartedForm formData = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			formData = dbStartedForm(cursor);
		}
		cursor.close();
		return formData;
	}
	
	/**
	 * Rewrites the started form with this row id and sets submitted to 0 again. Other failures are
	 * logged.
	 */
	public void updateStartedForm(StartedForm startedForm) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("formId", startedForm.getFormId());
			initialValues.put("formRecordId", startedForm.getFormRecordId());
			initialValues.put("savedFormJson", startedForm.getSavedFormJson());
			initialValues.put("submitted", 0);
			initialValues.put("onlineForm", startedForm.isOnlineFormInt());
			initialValues.put("formStatus", startedForm.getStatus());
			initialValues.put("instanceId", startedForm.getFilledFormID());
			database.update("startedForms", initialValues,
					"id=" + startedForm.getId(), null);
	
			database.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the started forms for one form record. A row that throws IllegalStateException during
	 * conversion is logged and left out.
	 */
	public ArrayList<StartedForm> getStartedForms(int formRecordId) {
		ArrayList<StartedForm> startedForms = new ArrayList<StartedForm>();
		Cursor cursor = database.query("startedForms",
				startedFormsColumns, "formRecordId"
						+ " = " + formRecordId, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				StartedForm formData = dbStartedForm(cursor);
				startedForms.add(formData);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		return startedForms;
	}
	
	/**
	 * Returns the row id of the first started form for this record and form pair, or 0 when none
	 * exists.
	 */
	public int startedFormRowId(int formRecordId, int formId) {
		int result = 0;
		Cursor cursor = database.query("startedForms",
				startedFormsColumns, "formRecordId"
						+ " = " + formRecordId + " AND " + "formId"
						+ " = " + formId, null, null, null, null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Reads a started form row in startedFormsColumns order. The submitted and onlineForm flags
	 * are decoded from their stored integers.
	 */
	private StartedForm dbStartedForm(Cursor cursor) {
		StartedForm newStartedForm = new StartedForm();
		newStartedForm.setId(cursor.getInt(0));
		newStartedForm.setFormId(cursor.getInt(1));
		newStartedForm.setFormRecordId(cursor.getInt(2));
		newStartedForm.setSavedFormJson(cursor.getString(3));
		newStartedForm.setSubmittedByInt(cursor.getInt(4));
		newStartedForm.setOnlineFormByInt(cursor.getInt(5));
		newStartedForm.setStatus(cursor.getInt(6));
		newStartedForm.setFilledFormID(cursor.getInt(7));
		return newStartedForm;
	}

	
	/**
	 * Replaces the user's stored form list. Each form is inserted, then read back and decoded, so
	 * the returned list holds parsed forms with their new row ids, in input order.
	 */
	public ArrayList<UserForm> insertUserForms(int userId, ArrayList<UserForm> forms) {
		ArrayList<UserForm> userForms = new ArrayList<UserForm>();
		// Deleting first means the result holds only the forms passed in now, with no leftovers
		// from an earlier list.
		deleteUserFormsByUserID(userId);
		for (UserForm uForm : forms) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("userId", userId);
			initialValues.put("formId",
					uForm.getForm_id());
			initialValues.put("formName",
					uForm.getLabel());
			initialValues.put("formParentId",
					uForm.getForm_parent_id());
			initialValues.put("wholeFormJson",
					uForm.getFormJsonString());
			long insertId = database.insert("userForms",
					null, initialValues);
			Cursor cursor = database.query("userForms",
					userFormsColumns, "id = "
							+ insertId, null, null, null, null);
			cursor.moveToFirst();
			// Each stored JSON string is decoded here, so it must contain the condition marker or
			// dbUserForm cannot split it.
			UserForm newUserForm = dbUserForm(cursor);
			userForms.add(newUserForm);
			cursor.close();
		}

		return userForms;
	}

	/**
	 * Returns all stored forms for the user, each decoded through dbUserForm. An empty list is
	 * returned when there are none.
	 */
	public ArrayList<UserForm> getUserForms(int userId) {
		ArrayList<UserForm> forms = new ArrayList<UserForm>();
		Cursor cursor = database.query("userForms",
				userFormsColumns, "userId = "
						+ userId, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			UserForm newUserForm = dbUserForm(cursor);
			forms.add(newUserForm);
			cursor.moveToNext();
		}
		cursor.close();
		return forms;
	}

	/**
	 * Returns the first form with this form id for this user, or null when none is stored.
	 */
	public UserForm getUserFormByFormID(int formID, int userID) {
		Cursor cursor = database.query("userForms",
				userFormsColumns, "formId = "
						+ formID + " AND " + "userId"
						+ " = " + userID, null, null, null, null);
		cursor.moveToFirst();
		UserForm userForm = null;
		if (cursor.getCount() > 0) {
			userForm = dbUserForm(cursor);
		}
		cursor.close();
		return userForm;
	}
	
	/**
	 * Matches on form id alone across all users and returns the label from column 3 of the first
	 * row, or null.
	 */
	public String getUserFormnameByFormId(int formID) {
		Cursor cursor = database.query("userForms",
				userFormsColumns, "formId = "
						+ formID, null, null, null, null);
		cursor.moveToFirst();
		String formName = null;
		if (cursor.getCount() > 0) {
			formName = cursor.getString(3);
		}
		cursor.close();
		return formName;
	}

	/**
	 * Rebuilds a UserForm from its row. The stored JSON is split into the form item map and the
	 * condition group list.
	 */
	private UserForm dbUserForm(Cursor cursor) {
		UserForm newUserForm = new UserForm();
		newUserForm.setId(cursor.getInt(0));
		newUserForm.setUserId(cursor.getInt(1));
		newUserForm.setForm_id(cursor.getInt(2));
		newUserForm.setLabel(cursor.getString(3));
		newUserForm.setForm_parent_id(cursor.getInt(4));
		String wholeJSON = cursor.getString(5);
		// Precondition: wholeFormJson contains "@condition". For "A@conditionB", index 0 is "A",
		// the form items, and index 1 is "B", the conditions.
		String form = wholeJSON.split("@condition")[0];
		String condition = wholeJSON.split("@condition")[1];
		// Uses formItemType so the map keys come back as Integer and the values as FormItem.
		HashMap<Integer, FormItem> formData  = gson.fromJson(form, formItemType);
		newUserForm.setForm_fields(formData);
		newUserForm.conditionGroups = gson.fromJson(condition, conditionType);
		return newUserForm;
	}

	/**
	 * Stores a user's login details for offline sign-in, then returns the row as read back, or
	 * null when reading fails.
	 */
	public OfflineUser insertOfflineUser(OfflineUser user) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("userId", user.getUserId());
		initialValues.put("userName", user.getUserName());
		initialValues.put("firstName", user.getFirstName());
		initialValues.put("lastName", user.getLastName());
		initialValues.put("companyName", user.getCompanyName());
		initialValues.put("fendefenNo", user.getFendefenNo());
		initialValues.put("hash", user.getUserHash());
		initialValues.put("salt", user.getUserSalt());
		// Every new offline user starts with media rule 0. updateSettingsByUserID changes it
		// later.
		initialValues.put("canUploadMedia3G", 0);
		
		long insertId = database.insert("offlineUsers", null, initialValues);	
		Cursor cursor = database.query("offlineUsers",
				offlineUserColumns, "id = "
						+ insertId, null, null, null, null);
		cursor.moveToFirst();
		OfflineUser newOfflineUser = null;
		try {
		newOfflineUser = dbOfflineUser(cursor);
		} catch(Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return newOfflineUser;			
	}
	
	/**
	 * Uses bound ? arguments rather than string concatenation. It returns the first user whose
	 * name and hash both match, or null.
	 */
	public OfflineUser getOfflineUser(String username, String hash) {
		Cursor cursor = database.query("offlineUsers",
				offlineUserColumns, "userName = ? AND hash = ?",
				new String[] { String.valueOf(username), String.valueOf(hash) }, null, null, null);
		cursor.moveToFirst();
		OfflineUser newOfflineUser = null;
		if(cursor.getCount() > 0) {
			try {
				newOfflineUser = dbOfflineUser(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return newOfflineUser;		
	}
	
	
	/**
	 * Removes the offline login for a user name, using a bound argument.
	 */
	public void deleteOfflineUser(String username) throws SQLiteException {
			database.delete("offlineUsers", "userName = ?", new String[] { String.valueOf(username) });
	}
	
	/**
	 * Removes all stored form definitions for the user. insertUserForms calls this before
	 * inserting.
	 */
	public void deleteUserFormsByUserID(int userID) throws SQLiteException {
		database.delete("userForms", "userId = " + userID, null);
	}
	
	/**
	 * Clears the user's whole upload queue, both the form rows and the media rows.
	 */
	public void deletePendingFormsAndMedia(int userID) throws SQLiteException {
		database.delete("pendingForms", "userId = " + userID, null);
		database.delete("pendingMedia", "userId = " + userID, null);
	}
	
	public void deletePendingMediaById(int id) {
		database.delete("pendingMedia", "id = " + id, null);
	}

	/**
	 * Deletes one pending form and the media queued with it.
	 */
	public void deletePendingForm(int id) {
		// One bound argument array serves both deletes. The form row is matched on id, and the
		// media on pendingFormID.
		String[] args = new String[] {String.valueOf(id)};
		database.delete("pendingForms", "id = ?", args);
		database.delete("pendingMedia", "pendingFormID = ?", args);
	}
	
	/**
	 * Removes every theme stored for this user.
	 */
	public void deleteTheme(Integer userid) throws SQLiteException {
		database.delete("themes", "userId = '" + userid + "'", null);
    }


	/**
	 * Reads an offline user in offlineUserColumns order. Index 9 becomes the media rule.
	 */
	private OfflineUser dbOfflineUser(Cursor cursor) {
		OfflineUser newOfflineUser = new OfflineUser();
        newOfflineUser.setId(cursor.getInt(0));
        newOfflineUser.setUserId(cursor.getInt(1));
        newOfflineUser.setUserName(cursor.getString(2));
        newOfflineUser.setFirstName(cursor.getString(3));
        newOfflineUser.setLastName(cursor.getString(4));
        newOfflineUser.setCompanyName(cursor.getString(5));
        newOfflineUser.setFendefenNo(cursor.getString(6));
        newOfflineUser.setUserHash(cursor.getString(7));
        newOfflineUser.setUserSalt(cursor.getString(8));
        newOfflineUser.setMediaRule(cursor.getInt(9));
		return newOfflineUser;
	}

	/**
	 * Returns the first form record for the job. If its date fails to parse, the fresh empty
	 * FormRecord is returned.
	 */
	public FormRecord getLocalFormByJobID(int jobID) {
		FormRecord newFormRecord = new FormRecord();
		Cursor cursor = database.query("formRecord",
                formRecordColumns, "jobId = " + jobID, null, null, null, null);		
		cursor.moveToFirst();
		try {
		newFormRecord = dbFormRecord(cursor);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		cursor.close();
		return newFormRecord;
		
	}
	
	/**
	 * Sets canUploadMedia3G for every offline user row with this user id.
	 */
	public void updateSettingsByUserID(int userID, int mediaRule) throws SQLiteException {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("canUploadMedia3G", mediaRule);
			database.update("offlineUsers", initialValues,
					"userId=" + "'" + userID + "'", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues a form for later upload and returns its new row id as an int. Media rows tie back to
	 * the form through pendingFormID.
	 */
	public int insertPendingForm(PendingForm pendingForm) throws SQLiteException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("addressJson", pendingForm.getAddressJson());
		initialValues.put("formJson", pendingForm.getFormJson());
		initialValues.put("formId", pendingForm.getFormID());
		initialValues.put("formRecordId", pendingForm.getLocalFormID());		
		initialValues.put("formParentId", pendingForm.getParentID());
		initialValues.put("userId", pendingForm.getUserID());
		
		return (int) database.insert("pendingForms", null, initialValues);
		
	}
	
	/**
	 * Returns the user's queued forms in table order, each converted by dbPendingForm.
	 */
	public ArrayList<PendingForm> getPendingFormsByUserID(int userID) {
		ArrayList<PendingForm> forms = new ArrayList<PendingForm>();
		Cursor cursor = database.query("pendingForms",
				pendingFormColumns, "userId = "
						+ userID, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PendingForm newPendingForm = dbPendingForm(cursor);
			forms.add(newPendingForm);
			cursor.moveToNext();
		}
		cursor.close();
		return forms;
	}
	
	/**
	 * Queues one media file. pendingFormID links it to a queued form, so deletePendingForm and
	 * getPendingMediaByPendingFormID can find it.
	 */
	public void insertPendingMedia(SubmissionMedia media) throws SQLiteException {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("formId", media.getFormID());
		// The media's instance id is stored in formRecordId and its local instance id in
		// instanceId. dbPendingMedia reads them back the same way.
		initialValues.put("formRecordId", media.getInstanceID());
		initialValues.put("instanceId", media.getLocalInstanceID());
		initialValues.put("fileLocation", media.getFilePath());
		initialValues.put("fileUUID", media.getFileUUID());
		initialValues.put("fileType", media.getFileType());
		initialValues.put("rowLabel", media.getRowLabel());
		initialValues.put("pendingFormID", media.getPendingFormID());
		initialValues.put("userId", media.getUserID());		
		
		database.insert("pendingMedia", null, initialValues);	
	}
	
	/**
	 * Filters on formId and the instanceId column, which holds the local instance id, not the one
	 * stored in formRecordId.
	 */
	public ArrayList<SubmissionMedia> getPendingMediaByFormID(int FormID, int instanceID) {
		ArrayList<SubmissionMedia> mediaList = new ArrayList<SubmissionMedia>();
		Cursor cursor = database.query("pendingMedia",
				pendingMediaColumns, "formId = "
						+ FormID + " AND " + "instanceId = "
						+ instanceID, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubmissionMedia newSubmissionMedia = dbPendingMedia(cursor);
			mediaList.add(newSubmissionMedia);
			cursor.moveToNext();
		}
		cursor.close();
		return mediaList;
	}
	
	/**
	 * Returns all queued media for a user, across all forms.
	 */
	public ArrayList<SubmissionMedia> getPendingMediaByUserID(int userID) {
		ArrayList<SubmissionMedia> mediaList = new ArrayList<SubmissionMedia>();
		Cursor cursor = database.query("pendingMedia",
				pendingMediaColumns, "userId = "
						+ userID, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubmissionMedia newSubmissionMedia = dbPendingMedia(cursor);
			mediaList.add(newSubmissionMedia);
			cursor.moveToNext();
		}
		cursor.close();
		return mediaList;
	}
	
	/**
	 * Returns the media queued under one pending form, which is the same set deletePendingForm
	 * removes.
	 */
	public ArrayList<SubmissionMedia> getPendingMediaByPendingFormID(int pendingFormID) {
		ArrayList<SubmissionMedia> mediaList = new ArrayList<SubmissionMedia>();
		Cursor cursor = database.query("pendingMedia",
				pendingMediaColumns, "pendingFormID = "
						+ pendingFormID, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SubmissionMedia newSubmissionMedia = dbPendingMedia(cursor);
			mediaList.add(newSubmissionMedia);
			cursor.moveToNext();
		}
		cursor.close();
		return mediaList;
	}
	
	
	/**
	 * Reads a media row in pendingMediaColumns order. Index 2 becomes the instance id and index 3
	 * the local instance id.
	 */
	private SubmissionMedia dbPendingMedia(Cursor cursor) {
		
		SubmissionMedia newSubmissionMedia = new SubmissionMedia();
		newSubmissionMedia.setId(cursor.getInt(0));
		newSubmissionMedia.setFormID(cursor.getInt(1));
		newSubmissionMedia.setInstanceID(cursor.getInt(2));
		newSubmissionMedia.setLocalInstanceID(cursor.getInt(3));
		newSubmissionMedia.setFilePath(cursor.getString(4));
		newSubmissionMedia.setFileUUID(cursor.getString(5));
		newSubmissionMedia.setFileType(cursor.getInt(6));
		newSubmissionMedia.setPendingFormID(cursor.getInt(7));
		newSubmissionMedia.setRowLabel(cursor.getString(8));
		newSubmissionMedia.setUserID(cursor.getInt(9));
	
		return newSubmissionMedia;
	}
	
	
	/**
	 * Reads a pending form row in pendingFormColumns order. Column 4 becomes the local form id.
	 */
	private PendingForm dbPendingForm(Cursor cursor) {
		
		PendingForm newPendingForm = new PendingForm();
		newPendingForm.setId(cursor.getInt(0));
		newPendingForm.setAddressJson(cursor.getString(1));
		newPendingForm.setFormJson(cursor.getString(2));
		newPendingForm.setFormID(cursor.getInt(3));
		newPendingForm.setLocalFormID(cursor.getInt(4));
		newPendingForm.setParentID(cursor.getInt(5));
		newPendingForm.setUserID(cursor.getInt(6));
	
		return newPendingForm;
	}
	
	/**
	 * Returns the first started form for this form record and form id, or an empty StartedForm
	 * when none exists.
	 */
	public StartedForm getStartedFormsByFormRecordIDAndFormID(int formRecordID, int formID) {
		
		StartedForm newStartedForm = new StartedForm();
		
		Cursor cursor = database.query("startedForms",
				startedFormsColumns, "formRecordId"
						+ " = " + formRecordID + " AND " + "formId"
						+ " = " + formID, null, null, null, null);
	    if(cursor.getCount() > 0) {
	    	cursor.moveToFirst();
	    	newStartedForm = dbStartedForm(cursor);
	    	cursor.moveToNext();
	    }
	    
	  	cursor.close();
		return newStartedForm;
	}

}
