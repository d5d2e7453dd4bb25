/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). Account and form
 * download methods: Logon, GetAssignedForms, GetAllFormsForFormID, SubmitErrorLog.
 */
package servicestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class UserHandler {

    private final DataStore data;
    /** Copy of the reports on disk, in a temp directory made on the first report. */
    private Path errorLogFile;
    private final List<Kept.ErrorReport> errorReports = new ArrayList<>();

    UserHandler(DataStore data) {
        this.data = data;
    }

    /** Logon: vstrUsername, vstrPassword ('<md5 hex>'); reply as LogonFragment.ServiceLogon reads it. */
    JsonElement logon(Call call) {
        String username = call.requiredStr("vstrUsername");
        String password = call.requiredStr("vstrPassword");
        DataStore.User user = data.userByName(username);
        if (user == null || !DataStore.passwordMatches(user, password)) {
            throw new Call.Refusal("The username or password is incorrect");
        }
        JsonObject r = new JsonObject();
        r.add("permissions", user.permissions == null ? new JsonObject() : user.permissions.deepCopy());
        if (user.locked) {
            r.addProperty("success", false);
            r.addProperty("accountLocked", true);
            r.addProperty("errorMessage", "This account is locked. Contact your administrator.");
            r.add("themes", new JsonArray());
            return r;
        }
        r.addProperty("success", true);
        r.addProperty("accountLocked", false);
        r.addProperty("errorMessage", "");
        r.addProperty("iD", user.id);
        r.addProperty("fendefenNumber", user.fendefenNumber);
        r.addProperty("firstname", user.firstName);
        r.addProperty("lastname", user.lastName);
        r.addProperty("companyname", user.companyName);
        r.addProperty("userMustUseCustomTheme", user.userMustUseCustomTheme);
        JsonArray themes = new JsonArray();
        for (String themeId : user.themes) {
            JsonObject t = data.themes.get(themeId);
            JsonObject theme = new JsonObject();
            theme.addProperty("themeName", Call.text(t, "themeName"));
            // The app downloads these with a plain GET and decodes them as bitmaps.
            String base = "http://" + call.host + "/images/theme/" + themeId;
            theme.addProperty("logoNormal", base + "/logo.png");
            theme.addProperty("loginScreen", base + "/backdrop.png");
            theme.add("tooltipBackgroundColour", t.get("tooltipBackgroundColour").deepCopy());
            theme.add("mainColour", t.get("mainColour").deepCopy());
            theme.add("defaultViewBackgroundColour", t.get("defaultViewBackgroundColour").deepCopy());
            themes.add(theme);
        }
        r.add("themes", themes);
        return r;
    }

    /** GetAssignedForms: UserID; reply assignedForms as JSON integers (the app casts to Integer). */
    JsonElement assignedForms(Call call) {
        DataStore.User user = data.authenticate(call.requiredInt("UserID"), null, null);
        JsonArray ids = new JsonArray();
        for (int formId : user.forms) {
            ids.add(formId);
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "");
        r.add("assignedForms", ids);
        return r;
    }

    /** GetAllFormsForFormID: FormID; reply the form and all its subforms as UserForm objects. */
    JsonElement allFormsForFormId(Call call) {
        int formId = call.requiredInt("FormID");
        List<JsonObject> forms = data.formWithDescendants(formId);
        if (forms.isEmpty()) {
            throw new Call.Refusal("No form with id " + formId);
        }
        JsonArray list = new JsonArray();
        for (JsonObject f : forms) {
            list.add(f.deepCopy());
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "");
        r.add("formList", list);
        return r;
    }

    /** SubmitErrorLog: keeps the report; the reply's result is the bare value true. */
    synchronized JsonElement errorLog(Call call) {
        String log = call.requiredStr("vstrLog");
        String userId = call.str("vintUserID");
        if (userId != null && !userId.isBlank() && !userId.trim().matches("-?\\d+")) {
            throw new Call.Refusal("vintUserID is not a number: " + userId);
        }
        Kept.ErrorReport report = new Kept.ErrorReport(userId, call.str("vstrUserName"), call.str("vstrDevice"),
                call.str("vstrDeviceOSVersion"), call.str("vstrSoftwareType"), call.str("vstrVersionNumber"), log,
                LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        errorReports.add(report);
        try {
            if (errorLogFile == null) {
                errorLogFile = Files.createTempDirectory("servicestub-state").resolve("error-logs.txt");
            }
            Files.writeString(errorLogFile, report + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The copy on disk is optional; the report is kept in memory.
        }
        return new JsonPrimitive(true);
    }

    synchronized List<Kept.ErrorReport> errorReports() {
        return List.copyOf(errorReports);
    }
}
