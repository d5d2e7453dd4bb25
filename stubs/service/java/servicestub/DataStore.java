/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). Reads the data
 * files once at start (users and themes, form definitions, addresses, calendar jobs, reference
 * documents, pre-loaded images, products), checks them against what the app needs, and answers
 * look-ups. Nothing here changes after loading; what the app sends is kept by the handlers.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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

    /** Field types FormBuilder builds a row for. */
    static final Set<String> FIELD_TYPES = Set.of("image", "additionalPhoto", "textarea", "numeric", "currency",
            "address", "selectGroup", "checkGroup", "advancedDrawing", "editableImage", "sketch",
            "configurableGrid", "grid", "calculator", "subform", "summarytext", "summarynumeric", "radioGroup",
            "docusign", "password", "input", "submitButton", "formLabel", "datetime", "time", "dateGroup", "video",
            "audio", "lookupDropdown", "displaytext", "multiSelectGroup", "document", "documentupload");

    /** Types whose rows FormBuilder wires to their `conditional` dependencies. */
    private static final Set<String> CONDITION_SOURCES = Set.of("numeric", "currency", "selectGroup", "checkGroup",
            "summarytext", "summarynumeric", "radioGroup", "input", "multiSelectGroup");

    private static final Set<String> CONDITION_TYPES = Set.of("EQUALS", "NOT", "HAS", ">=", "<=", "<>", ">", "<");

    private static final Gson GSON = new Gson();

    final Map<Integer, User> usersById = new LinkedHashMap<>();
    final Map<String, JsonObject> themes = new LinkedHashMap<>();
    /** Form definitions by form_id, normalised, each with its formJsonString. */
    final Map<Integer, JsonObject> forms = new LinkedHashMap<>();
    final List<JsonObject> addresses = new ArrayList<>();
    final List<JsonObject> jobs = new ArrayList<>();
    final Map<String, Document> documents = new LinkedHashMap<>();
    final Map<String, JsonObject> images = new LinkedHashMap<>();
    final JsonArray products;

    private DataStore(Path dir) throws IOException {
        JsonObject users = read(dir, "users.json");
        for (JsonElement t : users.getAsJsonArray("themes")) {
            JsonObject theme = t.getAsJsonObject();
            themes.put(Call.text(theme, "id"), theme);
        }
        for (JsonElement u : users.getAsJsonArray("users")) {
            User user = GSON.fromJson(u, User.class);
            check(user.username != null && user.password != null, "users.json: user " + user.id + " needs username and password");
            for (String themeId : user.themes) {
                check(themes.containsKey(themeId), "users.json: user " + user.username + " has unknown theme " + themeId);
            }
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
        for (User user : usersById.values()) {
            for (int formId : user.forms) {
                JsonObject form = forms.get(formId);
                check(form != null && form.get("form_parent_id").getAsInt() == 0,
                        "users.json: user " + user.username + " is assigned " + formId + ", which is not a top-level form");
            }
        }

        for (JsonElement a : read(dir, "addresses.json").getAsJsonArray("addresses")) {
            JsonObject address = a.getAsJsonObject();
            // The app treats any reply containing "error" as a failed look-up.
            check(!address.toString().toLowerCase(Locale.ROOT).contains("error"),
                    "addresses.json: address text must not contain 'error': " + address);
            addresses.add(address);
        }
        for (JsonElement j : read(dir, "calendar.json").getAsJsonArray("jobs")) {
            JsonObject job = j.getAsJsonObject();
            check(usersById.containsKey(job.get("userId").getAsInt()), "calendar.json: job for unknown user " + job);
            for (JsonElement formId : job.getAsJsonArray("forms")) {
                check(forms.containsKey(formId.getAsInt()), "calendar.json: job uses unknown form " + formId);
            }
            jobs.add(job);
        }
        products = read(dir, "products.json").getAsJsonArray("products");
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

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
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
     * Fills the FormItem members FormBuilder and the rows dereference without null checks, checks
     * the definition (types, subform links, refs in summaries, condition numbering), and adds the
     * formJsonString the app stores in its database ("form_fields JSON@conditionGroups JSON").
     */
    private void normaliseForm(JsonObject form) {
        int formId = form.get("form_id").getAsInt();
        String where = "forms.json: form " + formId;
        check(form.has("form_parent_id") && form.has("label") && form.has("form_fields"),
                where + " needs form_parent_id, label and form_fields");
        if (!form.has("tag")) {
            form.addProperty("tag", "");
        }
        if (!form.has("conditionGroups") || form.get("conditionGroups").isJsonNull()) {
            form.add("conditionGroups", new JsonArray());
        }
        JsonObject fields = form.getAsJsonObject("form_fields");

        Map<String, JsonObject> byRef = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String key = e.getKey();
            check(key.matches("\\d+"), where + ": field key " + key + " is not a number");
            JsonObject item = e.getValue().getAsJsonObject();
            String type = Call.text(item, "type");
            check(FIELD_TYPES.contains(type), where + ": field " + key + " has unknown type '" + type + "'");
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
            String ref = Call.text(item, "ref");
            if (!ref.isEmpty()) {
                check(byRef.put(ref, item) == null, where + ": ref " + ref + " is used twice");
            }
            if (item.get("inputValidation").getAsBoolean()) {
                try {
                    Pattern.compile(Call.text(item, "inputValidationType"));
                } catch (PatternSyntaxException ex) {
                    throw new IllegalStateException(where + ": field " + key + " has a bad inputValidationType");
                }
            }
            checkItem(where + ": field " + key, formId, form, key, type, item);
        }

        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            JsonObject item = e.getValue().getAsJsonObject();
            String type = Call.text(item, "type");
            if (type.equals("summarynumeric")) {
                Matcher m = Pattern.compile("[A-Z_]+").matcher(Call.text(item, "summary"));
                while (m.find()) {
                    checkRef(where + ": summary of field " + e.getKey(), m.group(), byRef);
                }
            } else if (type.equals("summarytext")) {
                Matcher m = Pattern.compile("\\[([^\\[\\]]+)]").matcher(Call.text(item, "summary"));
                while (m.find()) {
                    checkRef(where + ": summary of field " + e.getKey(), m.group(1), byRef);
                }
            }
        }
        checkConditions(where, form);

        form.addProperty("formJsonString", GSON.toJson(fields) + "@condition" + GSON.toJson(form.get("conditionGroups")));
    }

    private void checkItem(String where, int formId, JsonObject form, String key, String type, JsonObject item) {
        JsonObject ov = item.getAsJsonObject("optionValues");
        JsonObject option = ov.has("option") ? ov.getAsJsonObject("option") : null;
        int children = item.getAsJsonArray("child").size();
        switch (type) {
            case "selectGroup":
            case "radioGroup":
            case "multiSelectGroup":
                check(children > 0, where + " needs child options");
                break;
            case "lookupDropdown":
                check(children > 0 && ov.has("info_values"), where + " needs child options and optionValues.info_values");
                for (int i = 0; i < children; i++) {
                    check(ov.getAsJsonObject("info_values").has(String.valueOf(i)),
                            where + ": info_values needs keys 0.." + (children - 1) + " in child order");
                }
                break;
            case "grid":
                check(option != null && option.has("grid_columns") && option.has("grid_rows"),
                        where + " needs optionValues.option.grid_columns and grid_rows");
                break;
            case "configurableGrid":
                check(option != null && option.has("grid_columns"), where + " needs optionValues.option.grid_columns");
                putDefault(option, "grid_rows", new JsonArray());
                break;
            case "calculator":
                check(option != null && option.has("rows")
                        && Set.of("+", "-", "*", "/").contains(Call.text(option, "operation")),
                        where + " needs optionValues.option with rows and an operation of + - * /");
                break;
            case "subform": {
                JsonObject child = forms.get(Integer.parseInt(Call.text(item, "default_value").isEmpty() ? "-1"
                        : Call.text(item, "default_value")));
                check(child != null && child.get("form_parent_id").getAsInt() == formId,
                        where + ": default_value must be the id of a form whose form_parent_id is " + formId);
                String parentTag = form.get("form_parent_id").getAsInt() == 0 ? "" : Call.text(form, "tag");
                String expected = parentTag.isEmpty() ? key : parentTag + "[" + key + "]";
                check(expected.equals(Call.text(child, "tag")),
                        where + ": subform " + Call.text(item, "default_value") + " must have tag '" + expected + "'");
                break;
            }
            case "document":
                check(documents.containsKey(Call.text(ov, "id")) && !Call.text(ov, "name").isEmpty(),
                        where + " needs optionValues.id naming a document in documents.json and optionValues.name");
                break;
            case "editableImage":
                String preloaded = Call.text(item, "default_value");
                check(preloaded.isEmpty() || images.containsKey(preloaded),
                        where + ": pre-loaded image '" + preloaded + "' is not in media.json");
                break;
            default:
                break;
        }
    }

    /** A summary ref is a field ref of the same form, or T_C: column ref C of configurable grid T. */
    private static void checkRef(String where, String ref, Map<String, JsonObject> byRef) {
        if (ref.contains("_")) {
            String[] parts = ref.split("_", 2);
            JsonObject grid = byRef.get(parts[0]);
            check(grid != null && Call.text(grid, "type").equals("configurableGrid"),
                    where + ": " + parts[0] + " is not a configurable grid ref");
            boolean found = false;
            for (JsonElement c : grid.getAsJsonObject("optionValues").getAsJsonObject("option").getAsJsonArray("grid_columns")) {
                found |= Call.text(c.getAsJsonObject(), "ref").equals(parts[1]);
            }
            check(found, where + ": grid " + parts[0] + " has no column ref " + parts[1]);
        } else {
            check(byRef.containsKey(ref), where + ": unknown ref " + ref);
        }
    }

    /**
     * Conditions are looked up by list position in the app, so within a form the dependency
     * conditionIds must be exactly 0..n-1 and the group ids exactly 0..g-1.
     */
    private static void checkConditions(String where, JsonObject form) {
        JsonObject fields = form.getAsJsonObject("form_fields");
        JsonArray groups = form.getAsJsonArray("conditionGroups");
        Set<Integer> groupIds = new HashSet<>();
        for (JsonElement g : groups) {
            JsonObject tree = g.getAsJsonObject().getAsJsonObject("conditionGroup");
            check(tree != null && tree.has("conditionGroupId") && tree.has("myConditions"),
                    where + ": each conditionGroups entry needs conditionGroup{conditionGroupId, myConditions}");
            groupIds.add(tree.get("conditionGroupId").getAsInt());
            check(fields.has(Call.text(tree, "controlId")), where + ": condition group controls unknown field " + Call.text(tree, "controlId"));
        }
        check(groupIds.size() == groups.size() && (groupIds.isEmpty() || (groupIds.contains(0) && groupIds.contains(groups.size() - 1))),
                where + ": conditionGroupIds must be 0.." + (groups.size() - 1));

        Set<Integer> conditionIds = new HashSet<>();
        int count = 0;
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            JsonObject item = e.getValue().getAsJsonObject();
            JsonArray deps = item.getAsJsonArray("conditional");
            if (deps.size() > 0) {
                check(CONDITION_SOURCES.contains(Call.text(item, "type")),
                        where + ": field " + e.getKey() + " of type " + Call.text(item, "type") + " cannot drive conditions");
            }
            for (JsonElement d : deps) {
                JsonObject dep = d.getAsJsonObject();
                JsonObject cond = dep.getAsJsonObject("condition");
                check(cond != null && CONDITION_TYPES.contains(Call.text(cond, "type")) && cond.has("state"),
                        where + ": field " + e.getKey() + " has a dependency without a valid condition{type, state}");
                int id = dep.get("conditionId").getAsInt();
                check(cond.get("conditionId").getAsInt() == id, where + ": conditionId differs inside a dependency of field " + e.getKey());
                conditionIds.add(id);
                count++;
                check(fields.has(Call.text(dep, "controlId")), where + ": dependency targets unknown field " + Call.text(dep, "controlId"));
                int groupId = dep.get("conditionGroupId").getAsInt();
                check(groupId == -1 || groupIds.contains(groupId), where + ": dependency uses unknown condition group " + groupId);
                putDefault(dep, "value", new JsonArray());
            }
        }
        check(conditionIds.size() == count && (count == 0 || (conditionIds.contains(0) && conditionIds.contains(count - 1))),
                where + ": dependency conditionIds must be 0.." + (count - 1));
        for (JsonElement g : groups) {
            checkBranch(where, g.getAsJsonObject().getAsJsonObject("conditionGroup").getAsJsonObject("myConditions"), count);
        }
    }

    private static void checkBranch(String where, JsonObject branch, int conditionCount) {
        check(branch.has("operator") && branch.has("conditions"), where + ": a condition branch needs operator and conditions");
        for (JsonElement l : branch.getAsJsonArray("conditions")) {
            JsonObject leaf = l.getAsJsonObject();
            if (leaf.has("conditionId") && !leaf.get("conditionId").isJsonNull()) {
                int id = leaf.get("conditionId").getAsInt();
                check(id >= 0 && id < conditionCount, where + ": condition group refers to unknown conditionId " + id);
            } else {
                checkBranch(where, leaf.getAsJsonObject("myConditions"), conditionCount);
            }
        }
    }

    private static void putDefault(JsonObject o, String key, JsonElement value) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            o.add(key, value);
        }
    }
}
