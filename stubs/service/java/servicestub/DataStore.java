/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). Reads the data
 * files once at start (users and themes, form definitions, addresses, calendar jobs, reference
 * documents, pre-loaded images), fills in the defaults the app reads, and answers look-ups.
 * Nothing here changes after loading; what the app sends is kept by the handlers.
 */
package servicestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DataStore {

    /** An account from users.json. */
    static final class User {
        int id;
        String username;
        String password;
        String fendefenNumber;
        String firstName;
        String lastName;
        String companyName;
        boolean locked;
        JsonObject permissions;
        boolean userMustUseCustomTheme;
        List<String> themes = new ArrayList<>();
        List<Integer> forms = new ArrayList<>();
    }

    /** A reference document from documents.json, with its content read from documents/. */
    static final class Document {
        final String locationId;
        final String fileName;
        final String mimeType;
        final String base64;

        Document(String locationId, String fileName, String mimeType, String base64) {
            this.locationId = locationId;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.base64 = base64;
        }
    }

    private static final Gson GSON = new Gson();

    final Map<Integer, User> usersById = new LinkedHashMap<>();
    final Map<String, JsonObject> themes = new LinkedHashMap<>();
    /** Form definitions by form_id, normalised, each with its formJsonString. */
    final Map<Integer, JsonObject> forms = new LinkedHashMap<>();
    final List<JsonObject> addresses = new ArrayList<>();
    final List<JsonObject> jobs = new ArrayList<>();
    final Map<String, Document> documents = new LinkedHashMap<>();
    final Map<String, JsonObject> images = new LinkedHashMap<>();

    private DataStore(Path dir) throws IOException {
        JsonObject users = read(dir, "users.json");
        for (JsonElement t : users.getAsJsonArray("themes")) {
            JsonObject theme = t.getAsJsonObject();
            themes.put(Call.text(theme, "id"), theme);
        }
        for (JsonElement u : users.getAsJsonArray("users")) {
            User user = GSON.fromJson(u, User.class);
            usersById.put(user.id, user);
        }

        for (JsonElement i : read(dir, "media.json").getAsJsonArray("images")) {
            images.put(Call.text(i.getAsJsonObject(), "name"), i.getAsJsonObject());
        }
        for (JsonElement d : read(dir, "documents.json").getAsJsonArray("documents")) {
            JsonObject doc = d.getAsJsonObject();
            byte[] content = Files.readAllBytes(dir.resolve("documents").resolve(Call.text(doc, "file")));
            String id = Call.text(doc, "locationID");
            documents.put(id, new Document(id, Call.text(doc, "fileName"), Call.text(doc, "mimeType"),
                    Base64.getEncoder().encodeToString(content)));
        }

        for (JsonElement f : read(dir, "forms.json").getAsJsonArray("forms")) {
            JsonObject form = f.getAsJsonObject();
            forms.put(form.get("form_id").getAsInt(), form);
        }
        for (JsonObject form : forms.values()) {
            normaliseForm(form);
        }

        for (JsonElement a : read(dir, "addresses.json").getAsJsonArray("addresses")) {
            addresses.add(a.getAsJsonObject());
        }
        for (JsonElement j : read(dir, "calendar.json").getAsJsonArray("jobs")) {
            jobs.add(j.getAsJsonObject());
        }
    }

    static DataStore load(Path dir) throws IOException {
        return new DataStore(dir);
    }

    private static JsonObject read(Path dir, String name) throws IOException {
        try {
            return JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new IOException("cannot read " + dir.resolve(name) + ": " + ex.getMessage(), ex);
        }
    }

    // ---------------------------------------------------------------- users

    User userByName(String username) {
        for (User u : usersById.values()) {
            if (u.username.equalsIgnoreCase(username.trim())) {
                return u;
            }
        }
        return null;
    }

    static String md5Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * True when the hash sent matches the MD5 of the stored password: compared as hex, ignoring
     * case and leading zeros (a BigInteger-based encoder drops them).
     */
    static boolean passwordMatches(User user, String sentHash) {
        return stripZeros(md5Hex(user.password)).equals(stripZeros(Call.unquote(sentHash).trim().toLowerCase(Locale.ROOT)));
    }

    private static String stripZeros(String hex) {
        int i = 0;
        while (i < hex.length() - 1 && hex.charAt(i) == '0') {
            i++;
        }
        return hex.substring(i);
    }

    /**
     * Finds the user a request speaks for and checks what it sent: the user id and the username
     * (either may be absent, but not both) must name the same existing account, a password hash,
     * when sent, must match, and the account must not be locked.
     */
    User authenticate(Integer userId, String username, String passwordHash) {
        User user = null;
        if (userId != null) {
            user = usersById.get(userId);
            if (user == null) {
                throw new Call.Refusal("Unknown user id " + userId);
            }
        }
        if (username != null && !username.isBlank()) {
            User byName = userByName(username);
            if (byName == null) {
                throw new Call.Refusal("Unknown user " + username);
            }
            if (user != null && user != byName) {
                throw new Call.Refusal("User id " + userId + " does not belong to " + username);
            }
            user = byName;
        }
        if (user == null) {
            throw new Call.Refusal("No user given");
        }
        if (passwordHash != null && !passwordHash.isBlank() && !passwordMatches(user, passwordHash)) {
            throw new Call.Refusal("Wrong password for " + user.username);
        }
        if (user.locked) {
            throw new Call.Refusal("Account " + user.username + " is locked");
        }
        return user;
    }

    // ---------------------------------------------------------------- forms

    /** The form and, depth first, every form below it. Empty when the id is unknown. */
    List<JsonObject> formWithDescendants(int formId) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject form = forms.get(formId);
        if (form != null) {
            out.add(form);
            for (JsonObject f : forms.values()) {
                if (f.get("form_parent_id").getAsInt() == formId && f.get("form_id").getAsInt() != formId) {
                    out.addAll(formWithDescendants(f.get("form_id").getAsInt()));
                }
            }
        }
        return out;
    }

    /** The top-level form above (or equal to) formId; -1 when unknown. */
    int rootOf(int formId) {
        int id = formId;
        for (int guard = 0; guard < 50; guard++) {
            JsonObject form = forms.get(id);
            if (form == null) {
                return -1;
            }
            int parent = form.get("form_parent_id").getAsInt();
            if (parent == 0) {
                return id;
            }
            id = parent;
        }
        return -1;
    }

    /** Leading field keys a submitted form JSON may use: the keys of the form tree's top level. */
    Set<String> topLevelFieldKeys(int rootFormId) {
        Set<String> keys = new HashSet<>();
        JsonObject form = forms.get(rootFormId);
        if (form != null) {
            keys.addAll(form.getAsJsonObject("form_fields").keySet());
        }
        return keys;
    }

    /**
     * Fills the FormItem members FormBuilder and the rows dereference without null checks and adds
     * the formJsonString the app stores in its database ("form_fields JSON@conditionGroups JSON").
     */
    private void normaliseForm(JsonObject form) {
        if (!form.has("tag")) {
            form.addProperty("tag", "");
        }
        if (!form.has("conditionGroups") || form.get("conditionGroups").isJsonNull()) {
            form.add("conditionGroups", new JsonArray());
        }
        JsonObject fields = form.getAsJsonObject("form_fields");

        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String key = e.getKey();
            JsonObject item = e.getValue().getAsJsonObject();
            putDefault(item, "label", new JsonPrimitive(""));
            putDefault(item, "ref", new JsonPrimitive(""));
            putDefault(item, "order", new JsonPrimitive(Integer.parseInt(key)));
            putDefault(item, "required", new JsonPrimitive(false));
            putDefault(item, "security", new JsonPrimitive(false));
            putDefault(item, "isReadOnly", new JsonPrimitive(false));
            putDefault(item, "sum", new JsonPrimitive(false));
            putDefault(item, "rule", new JsonPrimitive(0));
            putDefault(item, "inputValidation", new JsonPrimitive(false));
            putDefault(item, "default_value", new JsonPrimitive(""));
            putDefault(item, "defaultVisibility", new JsonPrimitive("Show"));
            putDefault(item, "currency", new JsonPrimitive(""));
            putDefault(item, "fileLocation", new JsonPrimitive(""));
            putDefault(item, "summary", new JsonPrimitive(""));
            putDefault(item, "child", new JsonArray());
            putDefault(item, "conditional", new JsonArray());
            putDefault(item, "optionValues", new JsonObject());
            JsonObject ov = item.getAsJsonObject("optionValues");
            putDefault(ov, "currency", new JsonPrimitive(""));
            putDefault(ov, "accept", new JsonPrimitive(false));
            for (JsonElement c : item.getAsJsonArray("child")) {
                putDefault(c.getAsJsonObject(), "infoValues", new JsonObject());
            }
            for (JsonElement d : item.getAsJsonArray("conditional")) {
                putDefault(d.getAsJsonObject(), "value", new JsonArray());
            }
            JsonObject option = ov.has("option") ? ov.getAsJsonObject("option") : null;
            if (Call.text(item, "type").equals("configurableGrid") && option != null) {
                putDefault(option, "grid_rows", new JsonArray());
            }
        }

        form.addProperty("formJsonString", GSON.toJson(fields) + "@condition" + GSON.toJson(form.get("conditionGroups")));
    }

    private static void putDefault(JsonObject o, String key, JsonElement value) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            o.add(key, value);
        }
    }
}
