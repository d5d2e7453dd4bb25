/*
 * ServiceStub: a small working stand-in for the web service the CaptureIt Android app
 * (com.fendefen.captureit) talks to, which is not available. It is written only from what the
 * app's callers send and read. Requests are POSTed as {"method", "params", "id"} to
 * /address, /calendar, /checkin, /forms or /user (the path is ignored; dispatch is on
 * "method"); every reply is exactly {"id": "<request id>", "result": <value>}, id first and nothing
 * after result. Data comes from JSON files read once at start (stubs/service/data); what the app
 * sends is kept in memory. Theme images are served by GET /images/theme/<id>/{logo,backdrop}.png.
 *
 * Run: java -cp <classes>:<gson.jar> servicestub.ServiceStub [port (8765)] [data dir (stubs/service/data)]
 * Tests: ServiceStub s = ServiceStub.start(0, dataDir); ... s.port(); s.submittedForms(); s.stop();
 */
package servicestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class ServiceStub {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final HttpServer server;
    private final ExecutorService pool;
    private final DataStore data;
    private final UserHandler users;
    private final FormsHandler forms;
    private final CalendarHandler calendar;
    private final Map<String, Function<Call, JsonElement>> methods = new HashMap<>();

    private ServiceStub(int port, Path dataDir) throws IOException {
        data = DataStore.load(dataDir);
        users = new UserHandler(data);
        forms = new FormsHandler(data);
        calendar = new CalendarHandler(data);
        AddressHandler addresses = new AddressHandler(data);

        methods.put("Logon", users::logon);
        methods.put("GetAssignedForms", users::assignedForms);
        methods.put("GetAllFormsForFormID", users::allFormsForFormId);
        methods.put("SubmitErrorLog", users::errorLog);
        methods.put("SaveForm", forms::saveForm);
        methods.put("GetPropertiesForUser", forms::propertiesForUser);
        methods.put("GetFormsForProperty", forms::formsForProperty);
        methods.put("CheckUploadedFiles", forms::checkUploadedFiles);
        methods.put("SaveFormFile", forms::saveFormFile);
        methods.put("GetMediaForForm", forms::mediaForForm);
        methods.put("DocumentDownload", forms::documentDownload);
        methods.put("LongAddressSearch", addresses::longAddressSearch);
        methods.put("SearchByTempId", addresses::searchByTempId);
        methods.put("UserCalendars", calendar::userCalendars);
        methods.put("GetUnscheduledJobs", calendar::unscheduledJobs);
        methods.put("GetCalendarEntryById", calendar::entryById);
        methods.put("AcceptJob", calendar::accept);
        methods.put("RejectJob", calendar::reject);
        methods.put("AcknowledgeCalendarEntry", calendar::acknowledge);
        methods.put("UpdateJobStatus", calendar::updateStatus);
        methods.put("RescheduleJob", calendar::reschedule);
        methods.put("CheckIn", c -> calendar.check(c, true));
        methods.put("CheckOut", c -> calendar.check(c, false));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "servicestub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts the stub on 127.0.0.1:port (0 picks a free port) with the data files in dataDir. */
    public static ServiceStub start(int port, Path dataDir) throws IOException {
        return new ServiceStub(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The port actually listened on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Every SaveForm accepted, oldest first (one entry per revision). */
    public List<Kept.FormRevision> submittedForms() {
        return forms.revisions();
    }

    /** Every file accepted by SaveFormFile (latest upload per uuid). */
    public List<Kept.UploadedFile> uploadedFiles() {
        return forms.files();
    }

    /** Every SubmitErrorLog report, oldest first. */
    public List<Kept.ErrorReport> errorLogs() {
        return users.errorReports();
    }

    /** The current state of every calendar job. */
    public List<Kept.Job> jobs() {
        return calendar.jobs();
    }

    /** Every CheckIn / CheckOut accepted, oldest first. */
    public List<Kept.CheckEvent> checkEvents() {
        return calendar.checkEvents();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/service/data");
        ServiceStub stub = start(port, dataDir);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.stop();
            stopped.countDown();
        }));
        System.out.println("service stub listening on " + stub.port());
        stopped.await();
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                serveImage(ex);
            } else if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String host = ex.getRequestHeaders().getFirst("Host");
                byte[] reply = answer(body, host == null ? "127.0.0.1:" + port() : host).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, reply.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            } else {
                ex.sendResponseHeaders(405, -1);
            }
        } finally {
            ex.close();
        }
    }

    /** GET /images/theme/<themeId>/logo.png or backdrop.png: the theme's images, drawn as PNG. */
    private void serveImage(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JsonObject theme = parts.length == 5 && parts[1].equals("images") && parts[2].equals("theme")
                ? data.themes.get(parts[3]) : null;
        String which = parts.length == 5 ? parts[4] : "";
        if (theme == null || !(which.equals("logo.png") || which.equals("backdrop.png"))) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] png = Png.draw(theme.getAsJsonObject(which.equals("logo.png") ? "logo" : "backdrop"));
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    /** Decodes the envelope, runs the method and builds {"id": ..., "result": ...}. */
    String answer(String body, String host) {
        String id = "";
        String method = "";
        JsonElement result;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                throw new Call.Refusal("The request is not a JSON object");
            }
            JsonObject request = parsed.getAsJsonObject();
            JsonElement idElement = request.get("id");
            if (idElement != null && idElement.isJsonPrimitive()) {
                id = idElement.getAsString();
            }
            JsonElement methodElement = request.get("method");
            method = methodElement != null && methodElement.isJsonPrimitive() ? methodElement.getAsString() : "";
            JsonElement paramsElement = request.get("params");
            JsonObject params;
            if (paramsElement == null || paramsElement.isJsonNull()) {
                params = new JsonObject();
            } else if (paramsElement.isJsonObject()) {
                params = paramsElement.getAsJsonObject();
            } else {
                JsonElement inner = Call.parseText(Call.unquote(paramsElement.getAsString()), "params");
                if (!inner.isJsonObject()) {
                    throw new Call.Refusal("params is not a JSON object");
                }
                params = inner.getAsJsonObject();
            }
            Function<Call, JsonElement> handler = methods.get(method);
            if (handler == null) {
                throw new Call.Refusal("Unknown method '" + method + "'");
            }
            result = handler.apply(new Call(method, id, params, host));
        } catch (Call.Refusal refusal) {
            result = failure(method, refusal.getMessage());
        } catch (com.google.gson.JsonParseException | IllegalStateException | UnsupportedOperationException bad) {
            result = failure(method, "The request could not be read: " + bad.getMessage());
        } catch (RuntimeException bug) {
            result = failure(method, "The service failed: " + bug);
        }
        // Written by hand so that "id" comes first and nothing follows "result".
        return "{\"id\":" + GSON.toJson(new JsonPrimitive(id)) + ",\"result\":" + GSON.toJson(result) + "}";
    }

    /** The failure reply for a method: success false and the message, in the shape its caller reads. */
    private static JsonElement failure(String method, String message) {
        if (method.equals("SubmitErrorLog")) {
            return new JsonPrimitive(false);
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("message", message);
        switch (method) {
            case "Logon":
                r.addProperty("accountLocked", false);
                r.addProperty("errorMessage", message);
                JsonObject permissions = new JsonObject();
                permissions.addProperty("canAutoAcceptCalendarJobs", false);
                permissions.addProperty("canScheduleCalendarJobs", false);
                r.add("permissions", permissions);
                r.add("themes", new JsonArray());
                break;
            case "GetAssignedForms":
                r.add("assignedForms", new JsonArray());
                break;
            case "GetAllFormsForFormID":
                r.add("formList", new JsonArray());
                break;
            case "GetPropertiesForUser":
            case "GetFormsForProperty":
                r.add("propertyList", new JsonArray());
                break;
            case "CheckUploadedFiles":
                r.add("missingFiles", new JsonArray());
                break;
            case "LongAddressSearch":
                r.addProperty("errorMessage", message);
                r.add("address", new JsonArray());
                break;
            case "SearchByTempId":
                r.add("addresses", new JsonArray());
                break;
            case "UserCalendars":
            case "GetUnscheduledJobs": {
                JsonObject calendar = new JsonObject();
                calendar.add("entries", new JsonArray());
                JsonArray calendars = new JsonArray();
                calendars.add(calendar);
                JsonObject holder = new JsonObject();
                holder.add("calendars", calendars);
                r.add("calendarEntires", holder);
                break;
            }
            default:
                break;
        }
        return r;
    }
}
