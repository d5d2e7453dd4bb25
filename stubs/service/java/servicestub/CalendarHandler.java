/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). The calendar of
 * jobs from calendar.json, dated relative to the day the stub starts, and what the app does to
 * them: UserCalendars, GetUnscheduledJobs, GetCalendarEntryById, AcceptJob, RejectJob,
 * AcknowledgeCalendarEntry, UpdateJobStatus, RescheduleJob, CheckIn, CheckOut.
 */
package servicestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the live state of every seeded job and of each user's check-in flag, and every public
 * method is synchronized so that concurrent requests see and change this state one at a time. Each
 * request resolves the user first, then the job, checks the job's status, changes it and replies
 * through changed.
 */
final class CalendarHandler {

    /** The start date the app takes to mean "not scheduled". */
    static final String UNSCHEDULED = "0001-01-01T00:00:00.0000000+00:00";
    /**
     * Formats to whole seconds only; stamp adds the seven-digit zero fraction after it.
     */
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Group 1 is the only part used later, so any fraction and any zone or offset that are sent
     * are accepted but dropped.
     */
    private static final Pattern DATE_TIME =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");
    /**
     * Group 1 is the milliseconds, and a negative value is allowed; an offset in group 2 is
     * matched but ignored.
     */
    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

    /**
     * Status codes stored in JobState.status and sent as "status"; the methods below move jobs
     * between them.
     */
    private static final int AWAITING = 1;
    private static final int ACCEPTED = 2;
    private static final int NOT_IN = 3;
    private static final int CANCELLED = 4;
    private static final int COMPLETED = 5;
    private static final int REJECTED = 9;
    private static final int REASSIGNED = 10;

    /**
     * Mutable per-job copy of a calendar.json seed; seed keeps the fields that never change and is
     * read again for every reply.
     */
    private static final class JobState {
        final JsonObject seed;
        final int itemId;
        final int jobId;
        final int userId;
        String startDate;
        String endDate;
        boolean scheduled;
        int status;
        String statusDescription;
        boolean acknowledged;
        String lastUpdated;
        /**
         * One line per change, written by changed and copied out by jobs().
         */
        final List<String> history = new ArrayList<>();

        JobState(JsonObject seed) {
            this.seed = seed;
            this.itemId = seed.get("itemId").getAsInt();
            this.jobId = seed.get("jobId").getAsInt();
            this.userId = seed.get("userId").getAsInt();
        }
    }

    private final DataStore data;
    /**
     * Keyed by itemId and kept in seed order, which fixes the order of listings, the calendarId
     * taken from the first listed job and which job check-in matches first.
     */
    private final Map<Integer, JobState> jobs = new LinkedHashMap<>();
    /**
     * Per user id; a user who is absent counts as not checked in.
     */
    private final Map<Integer, Boolean> checkedIn = new HashMap<>();
    private final List<Kept.CheckEvent> checkEvents = new ArrayList<>();

    CalendarHandler(DataStore data) {
        this.data = data;
        // Read once, so scheduled jobs keep the days they got at start-up even if the stub runs
        // past midnight.
        LocalDate today = LocalDate.now();
        String now = stamp(LocalDateTime.now());
        for (JsonObject seed : data.jobs) {
            JobState job = new JobState(seed);
            job.status = seed.get("status").getAsInt();
            job.statusDescription = Call.text(seed, "statusDescription");
            job.acknowledged = seed.has("isAknowledge") && seed.get("isAknowledge").getAsBoolean();
            // Every job starts with the same lastUpdated, the start-up time.
            job.lastUpdated = now;
            if (seed.has("unscheduled") && seed.get("unscheduled").getAsBoolean()) {
                job.scheduled = false;
                job.startDate = UNSCHEDULED;
                job.endDate = UNSCHEDULED;
            } else {
                // For example, on the 30th with offset 5, adding lands in the next month, so the
                // job goes 5 days back to the 25th; an offset too large for either direction puts
                // it on today.
                int offset = seed.get("dayOffset").getAsInt();
                LocalDate day = today.plusDays(offset);
                if (day.getMonth() != today.getMonth()) {
                    day = today.minusDays(offset);      // keep the job in the current month
                }
                if (day.getMonth() != today.getMonth()) {
                    day = today;
                }
                job.scheduled = true;
                // start and end are times of day parsed by LocalTime, so they must look like HH:mm
                // or HH:mm:ss.
                job.startDate = stamp(day.atTime(LocalTime.parse(Call.text(seed, "start"))));
                job.endDate = stamp(day.atTime(LocalTime.parse(Call.text(seed, "end"))));
            }
            jobs.put(job.itemId, job);
        }
    }

    private static String stamp(LocalDateTime t) {
        // The result carries no offset, unlike UNSCHEDULED.
        return t.format(SECONDS) + ".0000000";
    }

    // ---------------------------------------------------------------- who is asking

    /**
     * The user a CalUserInfo JSON speaks for: AssessorID (UserID when set), Username, Password (required);
     * JobToAssessorNo or AssessorNo, when sent, must be that user's Fendefen number.
     */
    private DataStore.User userOf(JsonObject info) {
        // A nonzero UserID wins over AssessorID, and both may be sent only when they agree; a
        // missing or zero id reaches authenticate as null.
        Integer id = Call.intOf(info, "AssessorID");
        Integer userId = Call.intOf(info, "UserID");
        if (userId != null && userId != 0) {
            if (id != null && id != 0 && !id.equals(userId)) {
                throw new Call.Refusal("UserID and AssessorID differ");
            }
            id = userId;
        }
        if (Call.text(info, "Password").isBlank()) {
            throw new Call.Refusal("Password is required");
        }
        DataStore.User user = data.authenticate(id == null || id == 0 ? null : id, Call.text(info, "Username"),
                Call.text(info, "Password"));
        // Each number that is sent must match case-insensitively; a blank or absent key is
        // skipped.
        for (String key : new String[] {"JobToAssessorNo", "AssessorNo"}) {
            String number = Call.text(info, key);
            if (!number.isBlank() && !number.equalsIgnoreCase(user.fendefenNumber)) {
                throw new Call.Refusal(key + " " + number + " is not the Fendefen number of " + user.username);
            }
        }
        return user;
    }

    /**
     * Refuses a job that belongs to another user with the same message as a job that does not
     * exist.
     */
    private JobState jobOf(DataStore.User user, JsonObject info) {
        Integer itemId = Call.intOf(info, "itemId");
        if (itemId == null || itemId == 0) {
            throw new Call.Refusal("itemId is required");
        }
        JobState job = jobs.get(itemId);
        if (job == null || job.userId != user.id) {
            throw new Call.Refusal("No job " + itemId + " for " + user.username);
        }
        return job;
    }

    // ---------------------------------------------------------------- reading the calendar

    /** UserCalendars: UserCredentials (CalUserInfo JSON with range); the user's scheduled jobs. */
    synchronized JsonElement userCalendars(Call call) {
        JsonObject info = call.requiredObject("UserCredentials");
        DataStore.User user = userOf(info);
        LocalDate from = LocalDate.MIN;
        LocalDate to = LocalDate.MAX;
        if (info.has("range") && info.get("range").isJsonObject()) {
            JsonObject range = info.getAsJsonObject("range");
            try {
                // Only the first 10 characters are parsed, so any time part is ignored; a shorter
                // string raises StringIndexOutOfBoundsException, which becomes the refusal below.
                from = Call.text(range, "StartDate").isBlank() ? from : LocalDate.parse(Call.text(range, "StartDate").substring(0, 10));
                to = Call.text(range, "EndDate").isBlank() ? to : LocalDate.parse(Call.text(range, "EndDate").substring(0, 10));
            } catch (DateTimeParseException | StringIndexOutOfBoundsException ex) {
                throw new Call.Refusal("range dates must be yyyy-MM-dd");
            }
        }
        List<JobState> picked = new ArrayList<>();
        for (JobState job : jobs.values()) {
            // Unscheduled and rejected jobs never appear; both range ends are inclusive, and a
            // missing end stays open through MIN or MAX.
            if (job.userId == user.id && job.scheduled && job.status != REJECTED) {
                LocalDate day = LocalDate.parse(job.startDate.substring(0, 10));
                if (!day.isBefore(from) && !day.isAfter(to)) {
                    picked.add(job);
                }
            }
        }
        return calendarReply(user, picked, picked.size());
    }

    /** GetUnscheduledJobs: UserCredentials, pageSize, requestedPage (from 1). */
    synchronized JsonElement unscheduledJobs(Call call) {
        DataStore.User user = userOf(call.requiredObject("UserCredentials"));
        // Absent values default to 30 per page and page 1.
        int pageSize = call.integer("pageSize") == null ? 30 : call.integer("pageSize");
        int page = call.integer("requestedPage") == null ? 1 : call.integer("requestedPage");
        if (pageSize < 1 || page < 1) {
            throw new Call.Refusal("pageSize and requestedPage must be at least 1");
        }
        List<JobState> all = new ArrayList<>();
        for (JobState job : jobs.values()) {
            if (job.userId == user.id && !job.scheduled && job.status != REJECTED) {
                all.add(job);
            }
        }
        // Pages past the end come back empty instead of failing: with 65 jobs and 30 per page,
        // page 3 gives indexes 60 to 65 and page 4 gives 65 to 65.
        int fromIndex = Math.min(all.size(), (page - 1) * pageSize);
        int toIndex = Math.min(all.size(), fromIndex + pageSize);
        // totalEntries is the count of all unscheduled jobs, not of this page.
        return calendarReply(user, all.subList(fromIndex, toIndex), all.size());
    }

    private JsonElement calendarReply(DataStore.User user, List<JobState> picked, int total) {
        JsonArray entries = new JsonArray();
        for (JobState job : picked) {
            entries.add(entryJson(job, user));
        }
        JsonObject calendar = new JsonObject();
        // Uses the first job's own seed value, or 0 when nothing is listed; the key is spelled as
        // in the seeds.
        calendar.addProperty("calendarId", picked.isEmpty() ? 0 : picked.get(0).seed.get("calandarId").getAsInt());
        calendar.addProperty("totalEntries", total);
        calendar.add("entries", entries);
        JsonArray calendars = new JsonArray();
        calendars.add(calendar);
        JsonObject holder = new JsonObject();
        holder.add("calendars", calendars);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        // The reply key is spelled "calendarEntires".
        r.add("calendarEntires", holder);
        return r;
    }

    private JsonObject entryJson(JobState job, DataStore.User user) {
        JsonObject s = job.seed;
        JsonObject e = new JsonObject();
        e.addProperty("userId", job.userId);
        // Seed flags default to active true and allDay false when absent.
        e.addProperty("active", !s.has("active") || s.get("active").getAsBoolean());
        e.addProperty("allDay", s.has("allDay") && s.get("allDay").getAsBoolean());
        for (String key : new String[] {"assessmentType", "assessmentTypeId", "calandarId", "customType", "rdSAPID", "type"}) {
            // Integer fields default to 0 and text fields to "" when the seed lacks them.
            e.addProperty(key, s.has(key) ? s.get(key).getAsInt() : 0);
        }
        for (String key : new String[] {"customerReference1", "customerReference2", "customerReference3", "itemDescription", "notes"}) {
            e.addProperty(key, Call.text(s, key));
        }
        e.addProperty("startDate", job.startDate);
        e.addProperty("endDate", job.endDate);
        e.addProperty("isAknowledge", job.acknowledged);
        e.addProperty("itemId", job.itemId);
        e.addProperty("jobId", job.jobId);
        // Filled from the asking user instead of the seed, so it always matches the check in
        // userOf.
        e.addProperty("jobToAssessorNo", user.fendefenNumber);
        e.addProperty("lastUpdated", job.lastUpdated);
        e.addProperty("status", job.status);
        e.addProperty("statusDescription", job.statusDescription);
        JsonObject dataObject = new JsonObject();
        // Deep copy, so later changes to the reply cannot reach the seed address.
        dataObject.add("address", s.getAsJsonObject("address").deepCopy());
        e.add("data", dataObject);
        return e;
    }

    /** GetCalendarEntryById: Job (CalUserInfo JSON with itemId); the entry with job types and forms. */
    synchronized JsonElement entryById(Call call) {
        JsonObject info = call.requiredObject("Job");
        DataStore.User user = userOf(info);
        JobState job = jobOf(user, info);
        JsonObject entry = entryJson(job, user);
        JsonArray types = new JsonArray();
        for (JsonElement t : job.seed.getAsJsonArray("jobTypes")) {
            JsonObject type = new JsonObject();
            type.addProperty("fendefenTypeId", t.getAsInt());
            types.add(type);
        }
        entry.add("jobTypesDetail", types);
        JsonArray forms = new JsonArray();
        for (JsonElement f : job.seed.getAsJsonArray("forms")) {
            JsonObject form = new JsonObject();
            form.addProperty("m_FormID", f.getAsInt());
            // Call.text gives "" when the object is null, so a form id with no entry in data.forms
            // gets an empty name.
            form.addProperty("m_FormName", Call.text(data.forms.get(f.getAsInt()), "label"));
            forms.add(form);
        }
        entry.add("m_CalendarForms", forms);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("calendarEntry", entry);
        return r;
    }

    // ---------------------------------------------------------------- changing jobs

    private JsonElement changed(JobState job, String method) {
        // Records the time and a history line, then builds the short reply shared by every change
        // method, so each change must set its fields before calling this.
        job.lastUpdated = stamp(LocalDateTime.now());
        job.history.add(method + ": status " + job.status + " " + job.statusDescription + ", " + job.startDate
                + " to " + job.endDate + (job.acknowledged ? ", acknowledged" : ""));
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("itemId", job.itemId);
        r.addProperty("status", job.status);
        r.addProperty("statusDescription", job.statusDescription);
        return r;
    }

    /** AcceptJob: params.AcceptJob (CalUserInfo JSON, itemId); an offered job becomes accepted. */
    synchronized JsonElement accept(Call call) {
        JsonObject info = call.requiredObject("AcceptJob");
        JobState job = jobOf(userOf(info), info);
        // Only jobs that are awaiting a response or reassigned can be accepted; accepting twice is
        // refused.
        if (job.status != AWAITING && job.status != REASSIGNED) {
            throw new Call.Refusal("Job " + job.itemId + " is not waiting for a response (" + job.statusDescription + ")");
        }
        job.status = ACCEPTED;
        job.statusDescription = "User Accepted";
        return changed(job, "AcceptJob");
    }

    /** RejectJob: params.Job; an offered job is rejected and leaves the user's calendar. */
    synchronized JsonElement reject(Call call) {
        JsonObject info = call.requiredObject("Job");
        JobState job = jobOf(userOf(info), info);
        if (job.status != AWAITING && job.status != REASSIGNED) {
            throw new Call.Refusal("Job " + job.itemId + " cannot be rejected now (" + job.statusDescription + ")");
        }
        // Rejected jobs drop out of both UserCalendars and GetUnscheduledJobs and cannot be
        // changed by UpdateJobStatus or RescheduleJob.
        job.status = REJECTED;
        job.statusDescription = "Rejected";
        return changed(job, "RejectJob");
    }

    /** AcknowledgeCalendarEntry: params.Job; marks the job as seen. */
    synchronized JsonElement acknowledge(Call call) {
        JsonObject info = call.requiredObject("Job");
        JobState job = jobOf(userOf(info), info);
        // No status check, so any job of the user can be acknowledged, again and again.
        job.acknowledged = true;
        return changed(job, "AcknowledgeCalendarEntry");
    }

    /** UpdateJobStatus: params.Job with jobProgress (InProgress, Completed, CustomerNotIn, CustomerCancelledTheAppointment). */
    synchronized JsonElement updateStatus(Call call) {
        JsonObject info = call.requiredObject("Job");
        JobState job = jobOf(userOf(info), info);
        String progress = Call.text(info, "jobProgress");
        // The status is checked before jobProgress, so an unknown jobProgress on a refused job
        // reports the status, not the bad value.
        if (job.status == AWAITING || job.status == REASSIGNED || job.status == REJECTED || job.status == COMPLETED) {
            throw new Call.Refusal("Job " + job.itemId + " is not in progress (" + job.statusDescription + ")");
        }
        switch (progress) {
            case "InProgress":
                // InProgress keeps the accepted code and only changes the description.
                job.status = ACCEPTED;
                job.statusDescription = "In Progress";
                break;
            case "Completed":
                job.status = COMPLETED;
                job.statusDescription = "Completed";
                break;
            case "CustomerNotIn":
                job.status = NOT_IN;
                job.statusDescription = "Customer Not In";
                break;
            case "CustomerCancelledTheAppointment":
                job.status = CANCELLED;
                job.statusDescription = "Customer Cancelled";
                break;
            default:
                throw new Call.Refusal("Unknown jobProgress '" + progress + "'");
        }
        return changed(job, "UpdateJobStatus " + progress);
    }

    /** RescheduleJob: params.Job with Entries{startDate, endDate} ("yyyy-MM-ddTHH:mm:ss.SSS"). */
    synchronized JsonElement reschedule(Call call) {
        JsonObject info = call.requiredObject("Job");
        DataStore.User user = userOf(info);
        JobState job = jobOf(user, info);
        // A missing permissions object counts as no permission, which also keeps the later
        // permissions read from meeting null.
        if (user.permissions == null || !user.permissions.has("canScheduleCalendarJobs")
                || !user.permissions.get("canScheduleCalendarJobs").getAsBoolean()) {
            throw new Call.Refusal(user.username + " may not schedule jobs");
        }
        if (job.status == REJECTED || job.status == COMPLETED) {
            throw new Call.Refusal("Job " + job.itemId + " cannot be rescheduled (" + job.statusDescription + ")");
        }
        JsonObject entry = info.has("Entries") && info.get("Entries").isJsonObject() ? info.getAsJsonObject("Entries") : null;
        if (entry == null) {
            throw new Call.Refusal("Entries with startDate and endDate is required");
        }
        Integer entryItem = Call.intOf(entry, "itemId");
        // Entries.itemId is optional, but when it is nonzero it must name the same job.
        if (entryItem != null && entryItem != 0 && entryItem != job.itemId) {
            throw new Call.Refusal("Entries.itemId " + entryItem + " is not job " + job.itemId);
        }
        LocalDateTime start = parseDateTime(Call.text(entry, "startDate"), "startDate");
        LocalDateTime end = parseDateTime(Call.text(entry, "endDate"), "endDate");
        // An equal start and end is allowed.
        if (end.isBefore(start)) {
            throw new Call.Refusal("endDate is before startDate");
        }
        job.startDate = stamp(start);
        job.endDate = stamp(end);
        // Moves an unscheduled job onto the calendar and off the unscheduled list.
        job.scheduled = true;
        // An accepted job stays accepted; any other status, such as customer not in or reassigned,
        // becomes accepted or awaiting depending on canAutoAcceptCalendarJobs.
        if (job.status != ACCEPTED) {
            boolean autoAccept = user.permissions.has("canAutoAcceptCalendarJobs")
                    && user.permissions.get("canAutoAcceptCalendarJobs").getAsBoolean();
            job.status = autoAccept ? ACCEPTED : AWAITING;
            job.statusDescription = autoAccept ? "User Accepted" : "Awaiting Response";
        }
        return changed(job, "RescheduleJob");
    }

    private static LocalDateTime parseDateTime(String text, String what) {
        Matcher m = DATE_TIME.matcher(text.trim());
        if (!m.matches()) {
            throw new Call.Refusal(what + " '" + text + "' is not yyyy-MM-ddTHH:mm:ss[.fff]");
        }
        LocalDateTime t = LocalDateTime.parse(m.group(1));
        // This also refuses the year-0001 form the app uses for unscheduled.
        if (t.getYear() < 1900) {
            throw new Call.Refusal(what + " is not a real date");
        }
        return t;
    }

    // ---------------------------------------------------------------- check-in

    /**
     * CheckIn / CheckOut: security {UserID, Username, Password, ...} (map or JSON text),
     * latitude, longitude, addressLine1, postcode, dateTime ('/Date(ms)/').
     */
    synchronized JsonElement check(Call call, boolean in) {
        // Unlike the calendar calls, the id comes only from UserID and no Fendefen number is
        // checked.
        JsonObject security = call.requiredObject("security");
        if (Call.text(security, "Password").isBlank()) {
            throw new Call.Refusal("security.Password is required");
        }
        DataStore.User user = data.authenticate(Call.intOf(security, "UserID"), Call.text(security, "Username"),
                Call.text(security, "Password"));
        Double latitude = call.number("latitude");
        Double longitude = call.number("longitude");
        // Positions are bounded only by range, so 0, 0 is accepted.
        if (latitude == null || longitude == null || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new Call.Refusal("latitude and longitude are required and must be a real position");
        }
        // Server time is used unless a dateTime is sent.
        long when = System.currentTimeMillis();
        String dateTime = call.str("dateTime");
        if (dateTime != null && !dateTime.isBlank()) {
            Matcher m = MS_DATE.matcher(dateTime.trim());
            if (!m.matches()) {
                throw new Call.Refusal("dateTime must look like /Date(<milliseconds>)/");
            }
            // The timestamp is taken in milliseconds as sent, and any offset in it is ignored.
            when = Long.parseLong(m.group(1));
        }
        // CheckIn and CheckOut must alternate for each user: a second CheckIn or a CheckOut with
        // no CheckIn first is refused, and nothing is recorded.
        boolean isIn = checkedIn.getOrDefault(user.id, false);
        if (in && isIn) {
            throw new Call.Refusal(user.username + " is already checked in");
        }
        if (!in && !isIn) {
            throw new Call.Refusal(user.username + " is not checked in");
        }
        String line1 = call.str("addressLine1") == null ? "" : call.str("addressLine1");
        String postcode = call.str("postcode") == null ? "" : call.str("postcode");
        int jobId = 0;
        for (JobState job : jobs.values()) {
            JsonObject a = job.seed.getAsJsonObject("address");
            if (job.userId == user.id && same(Call.text(a, "addressLine1"), line1)
                    && Call.text(a, "postcode").replaceAll("\\s+", "").equalsIgnoreCase(postcode.replaceAll("\\s+", ""))) {
                jobId = job.jobId;
                break;
            }
        }
        // The flag changes only after every check has passed.
        checkedIn.put(user.id, in);
        String kind = in ? "CheckIn" : "CheckOut";
        checkEvents.add(new Kept.CheckEvent(kind, user.id, latitude, longitude, line1, postcode, when, jobId));
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", kind + " recorded at " + Instant.ofEpochMilli(when));
        r.addProperty("jobId", jobId);
        return r;
    }

    private static boolean same(String a, String b) {
        // Collapses runs of whitespace to one space and lowercases both sides, so "12  High St"
        // equals "12 high st".
        return a.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT).equals(b.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- for tests

    synchronized List<Kept.Job> jobs() {
        // A snapshot: history is copied, so later changes do not show in lists already returned.
        List<Kept.Job> out = new ArrayList<>();
        for (JobState j : jobs.values()) {
            out.add(new Kept.Job(j.itemId, j.jobId, j.userId, Call.text(j.seed, "itemDescription"), j.startDate, j.endDate,
                    j.scheduled, j.status, j.statusDescription, j.acknowledged, List.copyOf(j.history)));
        }
        return out;
    }

    synchronized List<Kept.CheckEvent> checkEvents() {
        // Returned as an unmodifiable copy, so callers cannot change the recorded events.
        return List.copyOf(checkEvents);
    }
}
