/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). One decoded request:
 * its method, id and params, with helpers that read params the way the app's callers send them.
 */
package servicestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** One decoded request envelope {"method", "params", "id"}. */
final class Call {

    /** Thrown by a handler to refuse a request; the reply gets success false and the message. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    final String method;
    final String id;
    final JsonObject params;
    /** Host header of the request ("127.0.0.1:8765"), used to build URLs the app fetches back. */
    final String host;

    Call(String method, String id, JsonObject params, String host) {
        this.method = method;
        this.id = id;
        this.params = params;
        this.host = host;
    }

    /** Removes one wrapping pair of ' or " that the app's callers put round values. */
    static String unquote(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.length() >= 2) {
            char first = t.charAt(0);
            char last = t.charAt(t.length() - 1);
            if ((first == '\'' || first == '"') && first == last) {
                return t.substring(1, t.length() - 1);
            }
        }
        return t;
    }

    boolean has(String key) {
        JsonElement e = params.get(key);
        return e != null && !e.isJsonNull();
    }

    /** The value as text with one pair of wrapping quotes removed, or null when absent. */
    String str(String key) {
        JsonElement e = params.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return unquote(e.getAsString());
        }
        return e.toString();
    }

    /** Like str, but refuses the request when the value is absent or blank. */
    String requiredStr(String key) {
        String s = str(key);
        if (s == null || s.isBlank()) {
            throw new Refusal(key + " is required");
        }
        return s;
    }

    /** An integer sent as a JSON number or as (quoted) digits; null when absent. */
    Integer integer(String key) {
        String s = str(key);
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            try {
                double d = Double.parseDouble(s.trim());
                if (d == Math.rint(d)) {
                    return (int) d;
                }
            } catch (NumberFormatException ignored) {
                // falls through to the refusal
            }
            throw new Refusal(key + " is not a whole number: " + s);
        }
    }

    int requiredInt(String key) {
        Integer i = integer(key);
        if (i == null) {
            throw new Refusal(key + " is required");
        }
        return i;
    }

    /** A decimal number sent as a number or (quoted) text; null when absent. */
    Double number(String key) {
        String s = str(key);
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            throw new Refusal(key + " is not a number: " + s);
        }
    }

    /** A JSON object sent either as an object or as JSON text inside a string; null when absent. */
    JsonObject object(String key) {
        JsonElement e = params.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            return e.getAsJsonObject();
        }
        JsonElement parsed = parseText(unquote(e.getAsString()), key);
        if (!parsed.isJsonObject()) {
            throw new Refusal(key + " is not a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    JsonObject requiredObject(String key) {
        JsonObject o = object(key);
        if (o == null) {
            throw new Refusal(key + " is required");
        }
        return o;
    }

    /** A list of strings sent as a JSON array, as JSON text of an array, or as one string. */
    List<String> strings(String key) {
        JsonElement e = params.get(key);
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            String text = unquote(e.getAsString());
            if (text.startsWith("[")) {
                e = parseText(text, key);
            } else {
                out.add(text);
                return out;
            }
        }
        if (!e.isJsonArray()) {
            throw new Refusal(key + " is not a list");
        }
        for (JsonElement item : (JsonArray) e) {
            if (!item.isJsonNull()) {
                out.add(item.isJsonPrimitive() ? unquote(item.getAsString()) : item.toString());
            }
        }
        return out;
    }

    /** Parses JSON text, refusing the request when it is not JSON. */
    static JsonElement parseText(String text, String what) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException ex) {
            throw new Refusal(what + " is not valid JSON");
        }
    }

    /** Text member of an object with wrapping quotes removed; "" when absent or null. */
    static String text(JsonObject o, String key) {
        if (o == null) {
            return "";
        }
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? unquote(e.getAsString()) : e.toString();
    }

    /** Integer member of an object (number or digits); null when absent or not a whole number. */
    static Integer intOf(JsonObject o, String key) {
        String s = text(o, key);
        if (s.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
