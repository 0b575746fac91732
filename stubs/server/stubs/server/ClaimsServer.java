/*
 * Replacement for the claims web service (stubs/, not the real service): on this machine only, it
 * checks logins against the claims in its data folder's claims.json, serves each claim's
 * questionnaire, stores submitted answers, starts calls, records locations and bookmarks, and
 * reassembles chunked uploads into files. Everything it writes goes into the data folder.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimsServer {

    // The values the app hashes and prefixes with, as its sources hold them.
    static final String SECRET_KEY = "DEFAULT_SECRET_KEY_PLACEHOLDER";
    static final String HASH_SALT = "YOUR_HASH_SALT";
    static final String PASSWORD_PREFIX = "PASSWORD_PREFIX";

    private final HttpServer mServer;
    private final File mDataDir;
    private final int mSignallingPort;
    private final JSONObject mData;
    private final Map<String, String> mAuthCodes = new ConcurrentHashMap<>();     // claim -> auth code
    private final Map<String, String> mUploadLogins = new ConcurrentHashMap<>();  // upload auth -> service user
    private final Map<String, String[]> mUploads = new ConcurrentHashMap<>();     // media code -> {claim, file name}

    public ClaimsServer(int port, File dataDir, int signallingPort) throws IOException, JSONException {
        mDataDir = dataDir;
        mSignallingPort = signallingPort;
        mData = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "claims.json").toPath()), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/B2CService.svc/ValidateLoginReturnCustomerDetails":
                json(exchange, login(query, "http://" + exchange.getRequestHeaders().getFirst("Host")));
                break;
            case "/B2CService.svc/GetQuestionnaire":
                json(exchange, questionnaire(query.get("c"), query.get("a")));
                break;
            case "/B2CService.svc/SubmitQuestionnaire":
                json(exchange, submit(new JSONObject(new String(body(exchange), StandardCharsets.UTF_8))));
                break;
            case "/LiveViewService.svc/":
                json(exchange, liveView(query, exchange.getRequestHeaders().getFirst("Host")));
                break;
            case "/LiveViewService.svc/AddBookmark":
                json(exchange, record(query, "bookmarks.log", "id", "lt", "ln", "st", "photoGUID", "touchx", "touchy"));
                break;
            case "/LogIn.ashx":
                text(exchange, uploadLogin(form(new String(body(exchange), StandardCharsets.UTF_8))));
                break;
            case "/Start.ashx":
                text(exchange, uploadStart(form(new String(body(exchange), StandardCharsets.UTF_8))));
                break;
            case "/Middle2.ashx":
                text(exchange, uploadChunk(Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body(exchange))));
                break;
            case "/End2.ashx":
                text(exchange, uploadEnd(form(new String(body(exchange), StandardCharsets.UTF_8))));
                break;
            default:
                reply(exchange, 404, "text/plain", "Not found");
        }
    }

    //<editor-fold desc="Claims">
    private JSONObject claim(String claimRef) {
        JSONArray claims = mData.optJSONArray("Claims");
        for (int i = 0; claimRef != null && i < claims.length(); i++) {
            if (claimRef.equals(claims.optJSONObject(i).optString("ClaimRef")))
                return claims.optJSONObject(i);
        }
        return null;
    }

    private JSONObject claimOfServiceUser(String user) {
        JSONArray claims = mData.optJSONArray("Claims");
        for (int i = 0; user != null && i < claims.length(); i++) {
            if (user.equals(claims.optJSONObject(i).optJSONObject("Service").optString("Username")))
                return claims.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject result(String status, String message) throws JSONException {
        return new JSONObject().put("ServiceResult", new JSONObject().put("Status", status).put("Message", message));
    }

    /**
     * h must be sha1(d + sha1(PIN) + secret key) for the claim c.
     */
    private JSONObject login(Map<String, String> query, String serverAddress) throws JSONException {
        JSONObject claim = claim(query.get("c"));
        String date = query.get("d");
        if (claim == null || date == null || !sha1(date + sha1(claim.getString("Pin")) + SECRET_KEY).equals(query.get("h")))
            return result("Failed", "Wrong claim or PIN");

        String authCode = UUID.randomUUID().toString();
        mAuthCodes.put(claim.getString("ClaimRef"), authCode);
        JSONObject customer = claim.getJSONObject("Customer");
        JSONObject service = claim.getJSONObject("Service");
        JSONObject handler = claim.getJSONObject("Handler");
        JSONObject result = result("Successful", "").getJSONObject("ServiceResult");
        result.put("AuthCode", authCode);
        result.put("ServiceData", new JSONObject()
                .put("SdkUsername", service.getString("Username"))
                .put("SdkPassword", service.getString("Password"))
                .put("Server", serverAddress)
                .put("StunServer", mData.getString("StunServer")));
        result.put("ClaimHandler", handler);
        result.put("Customer", new JSONObject().put("Elements", new JSONArray()
                .put(new JSONObject().put("Key", "Handle").put("Label", "Title").put("Value", customer.getString("Title")))
                .put(new JSONObject().put("Key", "Firstname").put("Label", "Firstname").put("Value", customer.getString("Firstname")))
                .put(new JSONObject().put("Key", "Surname").put("Label", "Surname").put("Value", customer.getString("Surname")))));
        return new JSONObject().put("ServiceResult", result);
    }

    private boolean authorised(String claimRef, String authCode) {
        return claimRef != null && authCode != null && authCode.equals(mAuthCodes.get(claimRef));
    }

    /**
     * The questionnaire of the data file, its customer fields filled from the claim's customer.
     */
    private JSONObject questionnaire(String claimRef, String authCode) throws JSONException {
        if (!authorised(claimRef, authCode))
            return result("Failed", "Not logged in");
        JSONObject quest = new JSONObject(mData.getJSONObject("Questionnaire").toString());
        JSONObject customer = claim(claimRef).getJSONObject("Customer");
        JSONArray sections = quest.getJSONArray("Sections");
        for (int s = 0; s < sections.length(); s++) {
            JSONArray elements = sections.getJSONObject(s).getJSONArray("Elements");
            for (int e = 0; e < elements.length(); e++) {
                JSONObject element = elements.getJSONObject(e);
                if (element.has("CustomerField"))
                    element.put("Value", customer.getString(element.getString("CustomerField")));
            }
        }
        JSONObject result = result("Successful", "").getJSONObject("ServiceResult").put("Questionnaire", quest);
        return new JSONObject().put("ServiceResult", result);
    }

    private JSONObject submit(JSONObject submission) throws JSONException, IOException {
        String claimRef = submission.optString("ClaimRef");
        if (!authorised(claimRef, submission.optString("AuthCode")))
            return result("Failed", "Not logged in");
        File folder = new File(mDataDir, "submissions");
        folder.mkdirs();
        Files.write(new File(folder, claimRef + "-" + submission.getString("QuestId") + ".json").toPath(),
                submission.getJSONArray("Answers").toString(2).getBytes(StandardCharsets.UTF_8));
        return result("Successful", "");
    }
    //</editor-fold>

    //<editor-fold desc="Live view">
    /**
     * h must be sha1(d + the service user's password + hash salt).
     */
    private boolean liveViewAuthorised(Map<String, String> query) {
        JSONObject claim = claimOfServiceUser(query.get("u"));
        return claim != null && query.get("d") != null
                && sha1(query.get("d") + claim.optJSONObject("Service").optString("Password") + HASH_SALT).equals(query.get("h"));
    }

    private JSONObject liveView(Map<String, String> query, String host) throws JSONException, IOException {
        if (!liveViewAuthorised(query))
            return new JSONObject().put("response", "FAIL").put("message", "Not authorised");
        switch (String.valueOf(query.get("r"))) {
            case "startrt":
                String streamId = UUID.randomUUID().toString();
                append("calls.log", query.get("p6") + " " + streamId + " " + query.get("p2"));
                String hostName = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
                return new JSONObject().put("response", "OK").put("guidid", streamId)
                        .put("message", "ws://" + hostName + ":" + mSignallingPort + "/?roomid=" + streamId + "&PeerType=app");
            case "location":
                return record(query, "locations.log", "p6", "p1", "lt", "ln", "a");
            default:
                return new JSONObject().put("response", "FAIL").put("message", "Unknown request");
        }
    }

    private JSONObject record(Map<String, String> query, String log, String... keys) throws JSONException, IOException {
        if (!liveViewAuthorised(query))
            return new JSONObject().put("response", "FAIL").put("message", "Not authorised");
        StringBuilder line = new StringBuilder();
        for (String key : keys)
            line.append(key).append('=').append(query.get(key)).append(' ');
        append(log, line.toString().trim());
        return new JSONObject().put("response", "OK");
    }

    private synchronized void append(String log, String line) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(mDataDir, log), true)) {
            out.write((new Date() + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Chunked upload">
    private String uploadLogin(Map<String, String> form) {
        JSONObject claim = claimOfServiceUser(form.get("u"));
        if (claim == null || !(PASSWORD_PREFIX + claim.optJSONObject("Service").optString("Password")).equals(form.get("p")))
            return "FAIL";
        String authCode = UUID.randomUUID().toString();
        mUploadLogins.put(authCode, form.get("u"));
        return authCode;
    }

    private String uploadStart(Map<String, String> form) {
        if (!mUploadLogins.containsKey(String.valueOf(form.get("ac"))) || form.get("fn") == null)
            return "FAIL";
        String mediaCode = UUID.randomUUID().toString();
        mUploads.put(mediaCode, new String[]{String.valueOf(form.get("c")), new File(form.get("fn")).getName()});
        chunkFolder(mediaCode).mkdirs();
        return mediaCode;
    }

    private File chunkFolder(String mediaCode) {
        return new File(mDataDir, "uploads/" + mediaCode + ".chunks");
    }

    private String uploadChunk(Map<String, byte[]> parts) throws IOException {
        String authCode = Multipart.text(parts, "ac");
        String mediaCode = Multipart.text(parts, "mc");
        String index = Multipart.text(parts, "in");
        if (!mUploadLogins.containsKey(String.valueOf(authCode)) || !mUploads.containsKey(String.valueOf(mediaCode))
                || index == null || !index.matches("\\d+") || parts.get("md") == null)
            return "FAIL";
        Files.write(new File(chunkFolder(mediaCode), index).toPath(), parts.get("md"));
        return "SUCCESS";
    }

    /**
     * Joins chunks 0, 1, 2.. into uploads/<claim>/<file name>; a gap in the numbers fails.
     */
    private String uploadEnd(Map<String, String> form) throws IOException {
        String[] upload = mUploads.get(String.valueOf(form.get("mc")));
        if (!mUploadLogins.containsKey(String.valueOf(form.get("ac"))) || upload == null)
            return "FAIL";
        File chunks = chunkFolder(form.get("mc"));
        String[] names = chunks.list();
        for (int i = 0; i < names.length; i++) {
            if (!new File(chunks, String.valueOf(i)).exists())
                return "FAIL";
        }
        File folder = new File(mDataDir, "uploads/" + upload[0]);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, upload[1]))) {
            for (int i = 0; i < names.length; i++)
                out.write(Files.readAllBytes(new File(chunks, String.valueOf(i)).toPath()));
        }
        for (String name : names)
            new File(chunks, name).delete();
        chunks.delete();
        mUploads.remove(form.get("mc"));
        return "SUCCESS";
    }
    //</editor-fold>

    //<editor-fold desc="HTTP">
    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null)
            return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, JSONObject reply) throws IOException {
        reply(exchange, 200, "application/json", reply.toString());
    }

    private static void text(HttpExchange exchange, String reply) throws IOException {
        reply(exchange, 200, "text/plain", reply);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
    //</editor-fold>
}
