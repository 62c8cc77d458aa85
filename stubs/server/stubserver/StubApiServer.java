// Test replacement of the app's REST server (the real one can't be had here): a small HTTP server
// on 127.0.0.1 (JDK com.sun.net.httpserver) with in-memory state and org.json bodies. It answers
// the routes that ApiClient and the repositories call; every answer is computed from the state
// and the request. Companies and sites come from the class path resource /stubserver/stub-data.json.
// Tests seed state through the same HTTP API (POST /signup, POST /devices, POST /submissions, ...).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubApiServer {
    public static final String DATA_RESOURCE = "/stubserver/stub-data.json";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String[] USER_FIELDS = {"first_name", "last_name", "email", "telephone", "job_title"};
    private static final String[] DEVICE_FIELDS = {"name", "version", "push_token", "push_type"};
    private static final String[] SITE_REQUEST_FIELDS = {"name", "address_line_1", "address_line_2", "town", "county", "postcode"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern SUBMISSION_PATH = Pattern.compile("/submissions/(\\d{1,9})");
    private static final Pattern FILE_PATH = Pattern.compile("/attachments/(\\d{1,9})/(original|thumbnail)");
    private static final int THUMBNAIL_SIZE = 200;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final List<JSONObject> companies = new ArrayList<>();
    private final List<JSONObject> sites = new ArrayList<>();
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();      // public attributes
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();          // by authentication_token
    private final TreeMap<Integer, JSONObject> submissions = new TreeMap<>(); // without "site"
    private final Map<Integer, StoredFile> files = new HashMap<>();           // by attachment id
    private final List<JSONObject> siteRequests = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public StubApiServer() {
        try (InputStream in = StubApiServer.class.getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("missing class path resource " + DATA_RESOURCE);
            }
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray list = data.getJSONArray("companies");
            for (int i = 0; i < list.length(); i++) companies.add(list.getJSONObject(i));
            list = data.getJSONArray("sites");
            for (int i = 0; i < list.length(); i++) sites.add(list.getJSONObject(i));
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA_RESOURCE, e);
        }
    }

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubApiServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    /** An error answer, thrown from anywhere in a request's handling. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Fail(int status, String json) {
            super(json);
            reply = json(status, json);
        }
    }

    private static final class StoredFile {
        final String mimeType;
        final byte[] original;
        final byte[] thumbnail;

        StoredFile(String mimeType, byte[] original, byte[] thumbnail) {
            this.mimeType = mimeType;
            this.original = original;
            this.thumbnail = thumbnail;
        }
    }

    private static final class Part {
        String name, filename, type;
        byte[] data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            synchronized (this) {
                try {
                    reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
                } catch (Fail fail) {
                    reply = fail.reply;
                } catch (Exception e) {
                    reply = json(500, error(e.toString()));
                }
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
            if (reply.data.length > 0) exchange.getResponseBody().write(reply.data);
        } finally {
            exchange.close();
        }
    }

    private static Reply json(int status, Object json) {
        return new Reply(status, JSON_TYPE, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private Reply route(String method, String path, Headers headers, byte[] body) throws Exception {
        Matcher submissionPath = SUBMISSION_PATH.matcher(path);
        Matcher filePath = FILE_PATH.matcher(path);
        String route = submissionPath.matches() ? "/submissions/{id}" : filePath.matches() ? "/attachments/{id}/{kind}" : path;
        String allowed;
        switch (route) {
            case "/signup": case "/devices": case "/submissions": case "/request_site": case "/forgot_password":
                allowed = "POST"; break;
            case "/device": case "/profile":
                allowed = "GET PATCH"; break;
            case "/companies": case "/sites": case "/submissions/all": case "/attachments/{id}/{kind}":
                allowed = "GET"; break;
            case "/submissions/{id}":
                allowed = "PATCH"; break;
            default:
                throw new Fail(404, error("not found"));
        }
        if (!Arrays.asList(allowed.split(" ")).contains(method)) throw new Fail(405, error("method not allowed"));
        String call = method + " " + route;
        switch (call) {  // open routes
            case "POST /signup": return json(201, signup(model(body, "user")));
            case "POST /devices": return json(201, createDevice(basicAuthUser(headers), model(body, "device")));
            case "POST /forgot_password": return json(200, forgotPassword(object(body)));
            case "GET /attachments/{id}/{kind}": return file(Integer.parseInt(filePath.group(1)), filePath.group(2));
        }
        JSONObject device = tokenDevice(headers);
        JSONObject user = users.get(device.getInt("user_id"));
        switch (call) {  // token-guarded routes
            case "GET /device": return json(200, device);
            case "PATCH /device": return json(200, copyFields(model(body, "device"), device, DEVICE_FIELDS));
            case "GET /profile": return json(200, user);
            case "PATCH /profile": return json(200, updateProfile(user, model(body, "user")));
            case "GET /companies": return json(200, companyList());
            case "GET /sites": return json(200, userSites(user));
            case "GET /submissions/all": return json(200, companySubmissions(user));
            case "POST /submissions": return json(201, createSubmission(user, headers.getFirst("Content-Type"), body));
            case "PATCH /submissions/{id}": return json(200, updateSubmission(user, Integer.parseInt(submissionPath.group(1)), model(body, "submission")));
            default: return json(201, requestSite(model(body, "site_request")));  // POST /request_site
        }
    }

    // ---- request reading ----

    private static JSONObject object(byte[] body) throws Fail {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail(400, error("body is not a JSON object"));
        }
    }

    /** The model object inside a body such as {"user": {...}}. */
    private static JSONObject model(byte[] body, String name) throws Fail {
        JSONObject model = object(body).optJSONObject(name);
        if (model == null) throw new Fail(400, error("param is missing: " + name));
        return model;
    }

    /** A value as a string, or null for a missing key or a JSON null. */
    private static String str(JSONObject object, String key) {
        Object value = object.opt(key);
        return JSONObject.NULL.equals(value) ? null : value.toString();
    }

    private static Integer toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value instanceof String ? Integer.valueOf(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void addError(JSONObject errors, String field, String message) throws Exception {
        JSONArray messages = errors.optJSONArray(field);
        if (messages == null) errors.put(field, messages = new JSONArray());
        messages.put(message);
    }

    private static void failIfAny(JSONObject errors) throws Fail {
        if (errors.length() > 0) throw new Fail(422, errors.toString());
    }

    /** Copies each of the keys present in the request (JSON nulls included) into the record. */
    private static JSONObject copyFields(JSONObject from, JSONObject to, String[] keys) throws Exception {
        for (String key : keys) {
            if (from.has(key)) to.put(key, from.get(key));
        }
        return to;
    }

    // ---- users and devices ----

    private void checkEmail(JSONObject errors, String email, int selfId) throws Exception {
        if (email == null || !EMAIL.matcher(email).matches()) {
            addError(errors, "email", "is invalid");
            return;
        }
        for (JSONObject user : users.values()) {
            if (user.getInt("id") != selfId && email.equalsIgnoreCase(str(user, "email"))) {
                addError(errors, "email", "has already been taken");
            }
        }
    }

    private JSONObject signup(JSONObject in) throws Exception {
        JSONObject errors = new JSONObject();
        checkEmail(errors, str(in, "email"), 0);
        Integer code = toInt(in.opt("company_code"));
        JSONObject company = null;
        for (JSONObject candidate : companies) {
            if (code != null && candidate.getInt("code") == code) company = candidate;
        }
        if (company == null) addError(errors, "company_code", "is invalid");
        String password = str(in, "password");
        if (blank(password)) addError(errors, "password", "can't be blank");
        else if (!password.equals(str(in, "password_confirmation"))) addError(errors, "password_confirmation", "doesn't match Password");
        failIfAny(errors);
        int id = users.size() + 1;
        JSONObject user = new JSONObject().put("id", id);
        for (String key : USER_FIELDS) user.put(key, orNull(in.opt(key)));
        user.put("company_id", company.getInt("id"));
        users.put(id, user);
        passwords.put(id, password);
        return user;
    }

    private JSONObject updateProfile(JSONObject user, JSONObject in) throws Exception {
        JSONObject errors = new JSONObject();
        if (in.has("email")) checkEmail(errors, str(in, "email"), user.getInt("id"));
        failIfAny(errors);
        return copyFields(in, user, USER_FIELDS);
    }

    private JSONObject basicAuthUser(Headers headers) throws Exception {
        String header = headers.getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                pair = "";
            }
            int colon = pair.indexOf(':');
            for (JSONObject user : users.values()) {
                if (colon > 0 && pair.substring(0, colon).equalsIgnoreCase(str(user, "email"))
                        && pair.substring(colon + 1).equals(passwords.get(user.getInt("id")))) {
                    return user;
                }
            }
        }
        throw new Fail(401, error("Invalid email or password"));
    }

    private JSONObject tokenDevice(Headers headers) throws Fail {
        String header = headers.getFirst("Authorization");
        JSONObject device = null;
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) device = devices.get(header.substring(7).trim());
        if (device == null) throw new Fail(401, error("Missing or unknown authentication token"));
        return device;
    }

    private JSONObject createDevice(JSONObject user, JSONObject in) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject device = new JSONObject().put("id", devices.size() + 1).put("user_id", user.getInt("id"))
                .put("authentication_token", token);
        for (String key : DEVICE_FIELDS) device.put(key, orNull(in.opt(key)));
        devices.put(token, device);
        return device;
    }

    private JSONObject forgotPassword(JSONObject in) throws Exception {
        JSONObject wrapped = in.optJSONObject("user");
        String email = str(wrapped != null ? wrapped : in, "email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            JSONObject errors = new JSONObject();
            addError(errors, "email", "is invalid");
            failIfAny(errors);
        }
        for (JSONObject user : users.values()) {
            if (email.equalsIgnoreCase(str(user, "email"))) return new JSONObject();
        }
        throw new Fail(404, error("not found"));
    }

    // ---- companies, sites, site requests ----

    private JSONArray companyList() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject company : companies) {
            list.put(new JSONObject().put("id", company.getInt("id")).put("name", company.get("name")));
        }
        return list;
    }

    private JSONArray userSites(JSONObject user) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject site : sites) {
            if (site.getInt("company_id") == user.getInt("company_id")) list.put(site);
        }
        return list;
    }

    private JSONObject site(int id) throws Exception {
        for (JSONObject site : sites) {
            if (site.getInt("id") == id) return site;
        }
        return null;
    }

    /** The site requests received so far, oldest first (for tests). */
    public synchronized List<JSONObject> getSiteRequests() {
        return new ArrayList<>(siteRequests);
    }

    private JSONObject requestSite(JSONObject in) throws Exception {
        JSONObject errors = new JSONObject();
        if (blank(str(in, "name"))) addError(errors, "name", "can't be blank");
        failIfAny(errors);
        JSONObject request = new JSONObject().put("id", siteRequests.size() + 1);
        for (String key : SITE_REQUEST_FIELDS) request.put(key, orNull(in.opt(key)));
        siteRequests.add(request);
        return request;
    }

    // ---- submissions and their files ----

    private JSONObject render(JSONObject submission) throws Exception {
        return new JSONObject(submission.toString()).put("site", orNull(site(submission.getInt("site_id"))));
    }

    private JSONArray companySubmissions(JSONObject user) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject submission : submissions.descendingMap().values()) {  // ids grow with created_at
            JSONObject site = site(submission.getInt("site_id"));
            if (site != null && site.getInt("company_id") == user.getInt("company_id")) list.put(render(submission));
        }
        return list;
    }

    /** Checks the fields a create needs or an update carries, then writes them into the record. */
    private void applySubmission(JSONObject user, JSONObject record, JSONObject in, boolean creating) throws Exception {
        JSONObject errors = new JSONObject();
        Integer siteId = toInt(in.opt("site_id"));
        JSONObject site = siteId == null ? null : site(siteId);
        if ((creating || in.has("site_id")) && (site == null || site.getInt("company_id") != user.getInt("company_id"))) {
            addError(errors, "site_id", "is invalid");
        }
        String description = str(in, "description");
        if ((creating || in.has("description")) && blank(description)) addError(errors, "description", "can't be blank");
        failIfAny(errors);
        if (in.has("site_id")) record.put("site_id", siteId.intValue());
        if (in.has("description")) record.put("description", description);
        if (creating || in.has("has_more_details")) record.put("has_more_details", Boolean.parseBoolean(str(in, "has_more_details")));
    }

    private JSONObject createSubmission(JSONObject user, String contentType, byte[] body) throws Exception {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            throw new Fail(400, error("expected a multipart body"));
        }
        JSONObject fields = new JSONObject();
        List<Part> uploads = new ArrayList<>();
        for (Part part : parseMultipart(contentType, body)) {
            if ("attachments[]".equals(part.name)) {
                uploads.add(part);
            } else if (part.name != null && part.name.startsWith("submission[") && part.name.endsWith("]")) {
                fields.put(part.name.substring(11, part.name.length() - 1), new String(part.data, StandardCharsets.UTF_8));
            }
        }
        int id = submissions.isEmpty() ? 1 : submissions.lastKey() + 1;
        JSONObject submission = new JSONObject().put("id", id).put("user_id", user.getInt("id"));
        applySubmission(user, submission, fields, true);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        submission.put("created_at", format.format(new Date()));
        JSONArray attachments = new JSONArray();
        for (Part upload : uploads) {
            int fileId = files.size() + 1;
            String mimeType = upload.type != null ? upload.type : "application/octet-stream";
            byte[] thumbnail = mimeType.startsWith("image/") ? thumbnail(upload.data) : null;
            files.put(fileId, new StoredFile(mimeType, upload.data, thumbnail));
            attachments.put(new JSONObject().put("id", fileId).put("state", "ready").put("mime_type", mimeType)
                    .put("original_url", "/attachments/" + fileId + "/original")
                    .put("thumbnail_url", thumbnail != null ? "/attachments/" + fileId + "/thumbnail" : JSONObject.NULL));
        }
        submission.put("attachments", attachments);
        submissions.put(id, submission);
        return render(submission);
    }

    private JSONObject updateSubmission(JSONObject user, int id, JSONObject in) throws Exception {
        JSONObject submission = submissions.get(id);
        if (submission == null || submission.getInt("user_id") != user.getInt("id")) throw new Fail(404, error("not found"));
        applySubmission(user, submission, in, false);
        return render(submission);
    }

    private Reply file(int id, String kind) throws Fail {
        StoredFile file = files.get(id);
        byte[] data = file == null ? null : kind.equals("original") ? file.original : file.thumbnail;
        if (data == null) throw new Fail(404, error("not found"));
        return new Reply(200, kind.equals("original") ? file.mimeType : "image/jpeg", data);
    }

    /** The image scaled down to at most THUMBNAIL_SIZE pixels a side, as JPEG; null if it can't be decoded. */
    private static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return null;
            double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, Color.WHITE, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(scaled, "jpg", out) ? out.toByteArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The parts of a multipart body: headers read for name, filename and Content-Type. */
    private static List<Part> parseMultipart(String contentType, byte[] body) throws Fail {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundary.find()) throw new Fail(400, error("multipart body without a boundary"));
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it: prefix one so that all look alike.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') return parts;  // closing
            int headersEnd = indexOf(data, blankLine, start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            Part part = new Part();
            for (String line : new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Type")) {
                    part.type = value;
                } else if (name.equalsIgnoreCase("Content-Disposition")) {
                    part.name = headerParam(value, "name");
                    part.filename = headerParam(value, "filename");
                }
            }
            part.data = Arrays.copyOfRange(data, headersEnd + 4, next);
            parts.add(part);
            at = next;
        }
        throw new Fail(400, error("malformed multipart body"));
    }

    private static String headerParam(String header, String name) {
        Matcher matcher = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
