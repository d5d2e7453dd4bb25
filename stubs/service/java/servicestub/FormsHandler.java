/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). Submitted forms
 * and their media: SaveForm, GetPropertiesForUser, GetFormsForProperty, CheckUploadedFiles,
 * SaveFormFile, GetMediaForForm, DocumentDownload. Submissions and files are kept in memory.
 */
package servicestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class FormsHandler {

    /** The service's date format "yyyy-MM-ddTHH:mm:ss.fffffff", with its seven fraction digits. */
    private static final DateTimeFormatter SERVICE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");

    private static final class Instance {
        final int id;
        final int userId;
        final int rootFormId;
        final List<Kept.FormRevision> revisions = new ArrayList<>();

        Instance(int id, int userId, int rootFormId) {
            this.id = id;
            this.userId = userId;
            this.rootFormId = rootFormId;
        }
    }

    private final DataStore data;
    private final Map<Integer, Instance> instances = new LinkedHashMap<>();
    private final List<Kept.FormRevision> revisions = new ArrayList<>();
    private final Map<String, Kept.UploadedFile> files = new LinkedHashMap<>();
    private int nextInstanceId = 5001;

    FormsHandler(DataStore data) {
        this.data = data;
    }

    /**
     * SaveForm: FormID, InstanceID (0 = new), ParentID, UserID, PropertyDetails (FormAddress JSON
     * text), JSonForm ('<form JSON with ' escaped as \'>'), optionally vstrFendefenUsername and
     * vstrFendefenPassword. Reply {success, instanceID}.
     */
    synchronized JsonElement saveForm(Call call) {
        DataStore.User user = data.authenticate(call.requiredInt("UserID"), call.str("vstrFendefenUsername"),
                call.str("vstrFendefenPassword"));
        int formId = call.requiredInt("FormID");
        int root = data.rootOf(formId);
        if (root < 0) {
            throw new Call.Refusal("No form with id " + formId);
        }
        if (!user.forms.contains(root)) {
            throw new Call.Refusal("Form " + formId + " is not assigned to " + user.username);
        }
        int parentId = call.integer("ParentID") == null ? 0 : call.integer("ParentID");
        int expectedParent = data.forms.get(formId).get("form_parent_id").getAsInt();
        if (parentId != expectedParent) {
            throw new Call.Refusal("ParentID " + parentId + " is not the parent of form " + formId + " (" + expectedParent + ")");
        }

        JsonObject property = call.requiredObject("PropertyDetails");
        String addressLine1 = Call.text(property, "addressLine1");
        String postcode = Call.text(property, "postcode");
        if (addressLine1.isBlank() || postcode.isBlank()) {
            throw new Call.Refusal("PropertyDetails needs addressLine1 and postcode");
        }

        String formText = unescapeQuotes(call.requiredStr("JSonForm"));
        JsonElement form;
        try {
            form = JsonParser.parseString(formText);
        } catch (RuntimeException ex) {
            throw new Call.Refusal("JSonForm is not valid JSON");
        }
        if (!form.isJsonObject()) {
            throw new Call.Refusal("JSonForm is not a JSON object");
        }
        Set<String> known = data.topLevelFieldKeys(root);
        known.add("-1");
        for (String tag : form.getAsJsonObject().keySet()) {
            String lead = tag.contains("[") ? tag.substring(0, tag.indexOf('[')) : tag;
            if (!known.contains(lead)) {
                throw new Call.Refusal("JSonForm has a value for unknown field " + tag + " of form " + root);
            }
        }

        Integer sentInstance = call.integer("InstanceID");
        Instance instance;
        if (sentInstance == null || sentInstance == 0) {
            instance = new Instance(nextInstanceId++, user.id, root);
            instances.put(instance.id, instance);
        } else {
            instance = instances.get(sentInstance);
            if (instance == null) {
                throw new Call.Refusal("No form instance " + sentInstance);
            }
            if (instance.userId != user.id) {
                throw new Call.Refusal("Instance " + sentInstance + " belongs to another user");
            }
            if (instance.rootFormId != root) {
                throw new Call.Refusal("Instance " + sentInstance + " is of form " + instance.rootFormId + ", not " + root);
            }
        }
        String modified = LocalDateTime.now().format(SERVICE_DATE);
        Kept.FormRevision revision = new Kept.FormRevision(instance.id, instance.revisions.size() + 1, user.id, formId,
                parentId, addressLine1, postcode, property.toString(), form.toString(), modified);
        instance.revisions.add(revision);
        revisions.add(revision);

        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("instanceID", instance.id);
        r.addProperty("revision", revision.revision());
        r.addProperty("modifiedDate", modified);
        r.addProperty("message", "Form saved");
        return r;
    }

    /** Turns the app's \' back into ' without touching escaped backslashes. */
    static String unescapeQuotes(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next != '\'') {
                    sb.append(c);
                }
                sb.append(next);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** GetPropertiesForUser: vintUserID; the addresses the user has submitted forms for. */
    synchronized JsonElement propertiesForUser(Call call) {
        DataStore.User user = data.authenticate(call.requiredInt("vintUserID"), call.str("vstrFendefenUsername"),
                call.str("vstrFendefenPassword"));
        Map<String, List<Kept.FormRevision>> byAddress = new LinkedHashMap<>();
        for (Kept.FormRevision rev : revisions) {
            if (rev.userId() == user.id) {
                byAddress.computeIfAbsent(addressKey(rev.addressLine1(), rev.postcode()), k -> new ArrayList<>()).add(rev);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (List<Kept.FormRevision> revs : byAddress.values()) {
            Kept.FormRevision latest = revs.get(revs.size() - 1);
            JsonObject details = JsonParser.parseString(latest.propertyDetails()).getAsJsonObject();
            Set<Integer> instanceIds = new HashSet<>();
            for (Kept.FormRevision r : revs) {
                instanceIds.add(r.instanceId());
            }
            String town = Call.text(details, "town").isBlank() ? Call.text(details, "city") : Call.text(details, "town");
            JsonObject p = new JsonObject();
            p.addProperty("addressLine1", latest.addressLine1());
            p.addProperty("addressLine2", Call.text(details, "addressLine2"));
            p.addProperty("town", town);
            p.addProperty("postcode", latest.postcode());
            p.addProperty("modifiedDate", latest.modifiedDate());
            p.addProperty("uPRN", Call.text(details, "uprn"));
            p.addProperty("total_FilledForms", instanceIds.size());
            list.add(0, p);
        }
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("propertyList", array);
        return r;
    }

    /** GetFormsForProperty: vintUserID, vstrAddressLine1, vstrPostcode; every saved revision there. */
    synchronized JsonElement formsForProperty(Call call) {
        DataStore.User user = data.authenticate(call.requiredInt("vintUserID"), call.str("vstrFendefenUsername"),
                call.str("vstrFendefenPassword"));
        String key = addressKey(call.requiredStr("vstrAddressLine1"), call.requiredStr("vstrPostcode"));
        JsonArray list = new JsonArray();
        for (Kept.FormRevision rev : revisions) {
            if (rev.userId() == user.id && addressKey(rev.addressLine1(), rev.postcode()).equals(key)) {
                JsonObject f = new JsonObject();
                f.addProperty("dBFormID", rev.formId());
                f.addProperty("instanceID", rev.instanceId());
                f.addProperty("jSONData", rev.formJson());
                f.addProperty("modifiedDate", rev.modifiedDate());
                list.add(f);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("propertyList", list);
        return r;
    }

    private static String addressKey(String addressLine1, String postcode) {
        return addressLine1.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ") + "|"
                + postcode.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /** CheckUploadedFiles: Filename (list of '<uuid>'); reply the names the stub has no file for. */
    synchronized JsonElement checkUploadedFiles(Call call) {
        List<String> names = call.strings("Filename");
        if (names == null) {
            throw new Call.Refusal("Filename is required");
        }
        JsonArray missing = new JsonArray();
        for (String name : names) {
            if (!name.isBlank() && !files.containsKey(name.trim())) {
                missing.add(name.trim());
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("missingFiles", missing);
        return r;
    }

    /**
     * SaveFormFile: vintFormID, vintInstanceID, vintUserID, vobjMedia (FormMedia JSON text:
     * fileUUID, fileName, fileType 1 image / 2 video / 3 audio / 4 document, data Base64,
     * formRowLabel, Extension), vstrFendefenPassword, optionally vstrFendefenUsername.
     */
    synchronized JsonElement saveFormFile(Call call) {
        DataStore.User user = data.authenticate(call.integer("vintUserID"), call.str("vstrFendefenUsername"),
                call.requiredStr("vstrFendefenPassword"));
        int instanceId = call.requiredInt("vintInstanceID");
        Instance instance = instances.get(instanceId);
        if (instance == null) {
            throw new Call.Refusal("No form instance " + instanceId);
        }
        if (instance.userId != user.id) {
            throw new Call.Refusal("Instance " + instanceId + " belongs to another user");
        }
        int formId = call.requiredInt("vintFormID");
        if (data.rootOf(formId) != instance.rootFormId) {
            throw new Call.Refusal("Form " + formId + " is not the form of instance " + instanceId);
        }
        JsonObject media = call.requiredObject("vobjMedia");
        String uuid = Call.text(media, "fileUUID").isBlank() ? Call.text(media, "fileName") : Call.text(media, "fileUUID");
        if (uuid.isBlank()) {
            throw new Call.Refusal("vobjMedia needs fileUUID");
        }
        Integer fileType = Call.intOf(media, "fileType");
        if (fileType == null || fileType < 1 || fileType > 4) {
            throw new Call.Refusal("vobjMedia.fileType must be 1 (image), 2 (video), 3 (audio) or 4 (document)");
        }
        String sent = Call.text(media, "data");
        String base64 = sent.equals("EmptyString") ? "" : sent;
        byte[] bytes;
        try {
            // Line breaks are tolerated (Android's DEFAULT flag wraps lines); anything else must be Base64.
            bytes = Base64.getDecoder().decode(base64.replaceAll("[\\r\\n]", ""));
        } catch (IllegalArgumentException ex) {
            throw new Call.Refusal("vobjMedia.data is not Base64");
        }
        String extension = Call.text(media, "Extension").isBlank() ? Call.text(media, "fileExtension") : Call.text(media, "Extension");
        Kept.UploadedFile file = new Kept.UploadedFile(uuid.trim(), instanceId, formId, user.id, fileType,
                Call.text(media, "fileName"), extension, Call.text(media, "formRowLabel"), base64, bytes.length,
                sha256Hex(sent).equalsIgnoreCase(uuid.trim()));
        files.put(file.fileUuid(), file);

        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("fileUUID", file.fileUuid());
        r.addProperty("message", "File saved");
        return r;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** GetMediaForForm: vstrFileName; an uploaded file by its uuid, or a pre-loaded image by name. */
    synchronized JsonElement mediaForForm(Call call) {
        String name = call.requiredStr("vstrFileName").trim();
        JsonObject r = new JsonObject();
        Kept.UploadedFile file = files.get(name);
        if (file != null) {
            r.addProperty("success", true);
            r.addProperty("data", file.base64Data());
            r.addProperty("fileName", file.fileName());
            r.addProperty("fileType", file.fileType());
            return r;
        }
        JsonObject image = data.images.get(name);
        if (image != null) {
            r.addProperty("success", true);
            r.addProperty("data", Base64.getEncoder().encodeToString(Png.draw(image)));
            r.addProperty("fileName", name + ".png");
            r.addProperty("fileType", 1);
            return r;
        }
        throw new Call.Refusal("No media named " + name);
    }

    /** DocumentDownload: Details {Active, MediaType (Document), LocationID}; reply media.data. */
    JsonElement documentDownload(Call call) {
        JsonObject details = call.requiredObject("Details");
        String location = Call.text(details, "LocationID");
        if (location.isBlank()) {
            throw new Call.Refusal("Details.LocationID is required");
        }
        String mediaType = Call.text(details, "MediaType");
        if (!mediaType.isEmpty() && !mediaType.equals("Document") && !mediaType.equals("3")) {
            throw new Call.Refusal("Only MediaType Document can be downloaded, not " + mediaType);
        }
        DataStore.Document doc = data.documents.get(location);
        if (doc == null) {
            throw new Call.Refusal("No document at LocationID " + location);
        }
        JsonObject media = new JsonObject();
        media.addProperty("data", doc.base64);
        media.addProperty("fileName", doc.fileName);
        media.addProperty("mimeType", doc.mimeType);
        media.addProperty("locationID", doc.locationId);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("media", media);
        return r;
    }

    synchronized List<Kept.FormRevision> revisions() {
        return List.copyOf(revisions);
    }

    synchronized List<Kept.UploadedFile> files() {
        return List.copyOf(files.values());
    }
}
