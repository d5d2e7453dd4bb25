package com.fendefen.captureit.helpers;

import android.util.Log;

import com.fendefen.captureit.R;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the web services. A request is a map {"method": name, "params": {...}, "id": tag}; it is
 * sent as a JSON object in the body of an HTTP POST to the service's address, and the reply is a
 * JSON object {"id": tag, "result": ...}.
 *
 * The service id picks the address: the base address (R.string.service_url) followed by
 * 101 "address", 102 "calendar", 103 "checkin", 104 "products", 105 "forms" or 106 "user".
 *
 * The int method argument is the request style the callers choose (1 or 2, as in GET/POST).
 * Every running caller passes 2, and a request with a JSON body can only go as a POST, so both
 * values are sent as POST.
 */
public class NetworkClient
{
	private static final String TAG = "NetworkClient";

	private static final int TIMEOUT = 30 * 1000;

	public static final int SERVICE_ADDRESS = 101;
	public static final int SERVICE_CALENDAR = 102;
	public static final int SERVICE_CHECK_IN = 103;
	public static final int SERVICE_PRODUCTS = 104;
	public static final int SERVICE_FORMS = 105;
	public static final int SERVICE_USER = 106;

	/**
	 * The app's version name, sent with the calendar credentials.
	 */
	public static String VERSION_NUMBER = readVersionNumber();

	/**
	 * The security token sent beside the fixed transaction id; the same value as
	 * EncryptionClass.encryptTransactionId().
	 */
	public static String ENCRYPT = EncryptionClass.encryptTransactionId();

	public NetworkClient()
	{

	}

	private static String readVersionNumber() {
		try {
			return MyApplication.VersionNumber(MyApplication.getContext());
		} catch (Exception e) {
			// No package information yet (no application context).
			return "not available";
		}
	}

	/**
	 * A new, empty map for the caller's parameters, kept in insertion order. It goes under
	 * "params" in the request.
	 */
	public Map<String, Object> getServiceParams() {
		return new LinkedHashMap<String, Object>();
	}

	/**
	 * Sends the request to the service and returns the whole reply object. Blocking: call it from a
	 * background thread. Null on any failure (no connection, HTTP error, reply not a JSON object).
	 */
	public JSONObject callWebService(int method, Map<String, Object> request, int serviceId) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(method, request, serviceId);
			if (connection == null)
				return null;
			InputStream in = connection.getInputStream();
			String reply = readAll(in);
			in.close();
			return new JSONObject(reply);
		} catch (Exception e) {
			Log.e(TAG, "Service " + serviceId + " call failed: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Sends the request to the forms service and returns the reply body unread, for callers that
	 * parse a large reply as a stream. Closing the stream ends the connection. Null on any failure.
	 */
	public InputStream callWebServiceStream(int method, Map<String, Object> request) {
		try {
			final HttpURLConnection connection = openConnection(method, request, SERVICE_FORMS);
			if (connection == null)
				return null;
			return new FilterInputStream(connection.getInputStream()) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						connection.disconnect();
					}
				}
			};
		} catch (Exception e) {
			Log.e(TAG, "Forms service stream call failed: " + e);
			return null;
		}
	}

	/**
	 * Posts the request and returns the connection once the reply status is known; null (and the
	 * connection closed) when the status is not 2xx.
	 */
	private HttpURLConnection openConnection(int method, Map<String, Object> request, int serviceId)
			throws IOException, JSONException {
		String path = getServicePath(serviceId);
		if (path == null) {
			Log.e(TAG, "Unknown service id " + serviceId);
			return null;
		}
		URL url = new URL(MyApplication.getContext().getString(R.string.service_url) + path);
		byte[] body = toJson(request).toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Method 1 and 2 both POST: see the class comment.
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		connection.setRequestProperty("Accept", "application/json");
		connection.setFixedLengthStreamingMode(body.length);

		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();

		int status = connection.getResponseCode();
		if (status < 200 || status > 299) {
			Log.e(TAG, "Service " + serviceId + " replied HTTP " + status);
			connection.disconnect();
			return null;
		}
		return connection;
	}

	private static String getServicePath(int serviceId) {
		switch (serviceId) {
			case SERVICE_ADDRESS:
				return "address";
			case SERVICE_CALENDAR:
				return "calendar";
			case SERVICE_CHECK_IN:
				return "checkin";
			case SERVICE_PRODUCTS:
				return "products";
			case SERVICE_FORMS:
				return "forms";
			case SERVICE_USER:
				return "user";
			default:
				return null;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 8];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * The request map as a JSON object. Strings are written as given (quotes the caller put
	 * around a value stay part of it).
	 */
	private static JSONObject toJson(Map<?, ?> map) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			jsonObject.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
		}
		return jsonObject;
	}

	/**
	 * One value as org.json holds it: maps and JSONObjects as JSONObject, lists, arrays of objects
	 * and JSONArrays as JSONArray, enums by name, numbers, booleans and strings as they are, null
	 * as JSON null; anything else by its toString().
	 */
	private static Object toJsonValue(Object value) throws JSONException {
		if (value == null || value == JSONObject.NULL) {
			return JSONObject.NULL;
		} else if (value instanceof String || value instanceof Boolean) {
			return value;
		} else if (value instanceof Number) {
			return value;
		} else if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		} else if (value instanceof Map) {
			return toJson((Map<?, ?>) value);
		} else if (value instanceof JSONObject) {
			JSONObject source = (JSONObject) value;
			JSONObject copy = new JSONObject();
			Iterator<String> keys = source.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				copy.put(key, toJsonValue(source.opt(key)));
			}
			return copy;
		} else if (value instanceof JSONArray) {
			JSONArray source = (JSONArray) value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				copy.put(toJsonValue(source.opt(i)));
			}
			return copy;
		} else if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJsonValue(item));
			}
			return array;
		} else if (value instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object item : (Object[]) value) {
				array.put(toJsonValue(item));
			}
			return array;
		} else {
			return value.toString();
		}
	}
}
