/*
 * Stand-in for the SDK vendor's servers, which cannot be reached here: the API host (api/gettoken/,
 * api/ppbeaconauth, api/getuserinfo), the S3-style bucket with the app's list files, the push host
 * (asns/user/input) and the log host (/log/). One HTTP server on one local port, routing by path;
 * the SDK is pointed at it with the JVM system property jp.evvetro.android.server. Every answer
 * comes from the request and the data folder given at start (layout in README.md).
 */
package jp.evvetro.android.stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public final class VendorServer {

    private static final String S3_PREFIX = "/manager-v2-s3/manager_v2/app_key/";

    private final File dataDir;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Headers> requestHeaders = Collections.synchronizedList(new ArrayList<Headers>());
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> userInputs = Collections.synchronizedList(new ArrayList<String>());

    private VendorServer(File dataDir, HttpServer server) {
        this.dataDir = dataDir;
        this.server = server;
    }

    /**
     * Starts the server on the loopback address. Port 0 picks a free port; read it back with
     * {@link #getUrl()} or {@link #getPort()}.
     */
    public static VendorServer start(File dataDir, int port) throws IOException {
        if (!dataDir.isDirectory()) {
            throw new IOException("no data folder: " + dataDir);
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final VendorServer vendorServer = new VendorServer(dataDir, httpServer);
        httpServer.createContext("/", vendorServer::handle);
        httpServer.start();
        return vendorServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the system property jp.evvetro.android.server, e.g. http://127.0.0.1:PORT. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** Every request received, as "METHOD path[?query]", in arrival order. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The headers of every request, in the order of {@link #getRequests()}. */
    public List<Headers> getRequestHeaders() {
        return new ArrayList<>(requestHeaders);
    }

    /** Every line POSTed to /log/, as sent, in arrival order. */
    public List<String> getLogLines() {
        return new ArrayList<>(logLines);
    }

    /** Every JSON body POSTed to asns/user/input, in arrival order. */
    public List<String> getUserInputs() {
        return new ArrayList<>(userInputs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        requestHeaders.add(exchange.getRequestHeaders());
        try {
            if (path.startsWith(S3_PREFIX)) {
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    sendText(exchange, 405, "method not allowed");
                } else {
                    serveObject(exchange, path.substring(S3_PREFIX.length()));
                }
                return;
            }
            if (!"POST".equals(method)) {
                sendText(exchange, "GET".equals(method) || "HEAD".equals(method) ? 404 : 405, "not found: " + path);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String route = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            switch (route) {
                case "/log":
                    for (String line : body.split("\n")) {
                        if (!line.isEmpty()) {
                            logLines.add(line);
                        }
                    }
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                    break;
                case "/asns/user/input":
                    new JSONObject(body);
                    userInputs.add(body);
                    sendJson(exchange, new JSONObject().put("status_code", 2000));
                    break;
                case "/api/gettoken":
                    answerApi(exchange, "gettoken", getToken(new JSONObject(body), readApiData(exchange, "gettoken")));
                    break;
                case "/api/getuserinfo":
                    new JSONObject(body);
                    answerApi(exchange, "getuserinfo", readApiData(exchange, "getuserinfo"));
                    break;
                case "/api/ppbeaconauth":
                    answerApi(exchange, "ppbeaconauth", beaconAuth(new JSONObject(body)));
                    break;
                default:
                    sendText(exchange, 404, "not found: " + path);
            }
        } catch (JSONException e) {
            sendText(exchange, 400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            sendText(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * S3 object app_key/{k}/{object}.gz: the file {data}/s3/{object} gzipped on the fly, without a
     * Content-Encoding header, with the file's time as Last-Modified on HEAD and GET.
     */
    private void serveObject(HttpExchange exchange, String keyAndObject) throws IOException {
        int slash = keyAndObject.indexOf('/');
        String object = slash > 0 ? keyAndObject.substring(slash + 1) : "";
        File file = new File(new File(dataDir, "s3"), object.replaceFirst("\\.gz$", ""));
        if (!object.endsWith(".gz") || object.contains("..") || !file.isFile()) {
            // A missing key gets a plain-text 404 body here, whereas S3 answers NoSuchKey with an
            // XML error document.
            sendText(exchange, 404, "NoSuchKey: " + keyAndObject);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-gzip");
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC)));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        send(exchange, 200, gz.toByteArray());
    }

    /** {data}/api/{name}.json, or null after answering 404 when the data set has none. */
    private JSONObject readApiData(HttpExchange exchange, String name) throws IOException, JSONException {
        File file = new File(new File(dataDir, "api"), name + ".json");
        if (!file.isFile()) {
            sendText(exchange, 404, "no data for " + name);
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Sends an API answer: the data's http_status (with its message as text) when it is not 200,
     * else the answer as JSON with status_code 2000 unless it names another.
     */
    private void answerApi(HttpExchange exchange, String name, JSONObject answer) throws IOException, JSONException {
        if (answer == null) {
            return; // already answered
        }
        int httpStatus = answer.optInt("http_status", 200);
        if (httpStatus != 200) {
            sendText(exchange, httpStatus, answer.optString("message", name + " failed"));
            return;
        }
        answer.remove("http_status");
        if (!answer.has("status_code")) {
            answer.put("status_code", 2000);
        }
        sendJson(exchange, answer);
    }

    /**
     * gettoken: with status_code 2000 (the default) in api/gettoken.json, new credentials for the
     * requesting app, valid for lifetime_seconds (default one day), and the data's remote_stop;
     * any other status_code (e.g. 9999) is answered as it stands.
     */
    private static JSONObject getToken(JSONObject request, JSONObject data) throws JSONException {
        if (data == null || data.optInt("status_code", 2000) != 2000 || data.optInt("http_status", 200) != 200) {
            return data;
        }
        if (request.optString("app_key", "").isEmpty() || request.optString("uuid", "").isEmpty()) {
            return new JSONObject().put("status_code", 4000).put("message", "app_key and uuid are required");
        }
        JSONObject answer = new JSONObject().put("status_code", 2000);
        answer.put("access_key_id", "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18).toUpperCase());
        answer.put("secret_access_key", UUID.randomUUID().toString().replace("-", ""));
        answer.put("session_token", UUID.randomUUID().toString());
        answer.put("expiration", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").format(
                ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(data.optLong("lifetime_seconds", 86400))));
        if (data.has("remote_stop")) {
            answer.put("remote_stop", data.get("remote_stop"));
        }
        if (data.has("message")) {
            answer.put("message", data.get("message"));
        }
        return answer;
    }

    /**
     * ppbeaconauth: the keys and dates of the PP beacon that the packet names, looked up among the
     * data folder's PP beacon entries (s3/beacon/ppbeacon_list.json) by {@link PpBeaconAuth};
     * status_code 4000 when no entry matches.
     */
    private JSONObject beaconAuth(JSONObject request) throws IOException, JSONException {
        File list = new File(dataDir, "s3/beacon/ppbeacon_list.json");
        byte[] encryptedId = Base64.getDecoder().decode(request.getString("encrypted_packet"));
        JSONObject beacon = null;
        if (list.isFile()) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
            beacon = PpBeaconAuth.authenticate(encryptedId, json.getJSONArray("data"));
        }
        if (beacon == null) {
            return new JSONObject().put("status_code", 4000).put("message", "no PP beacon matches the packet");
        }
        return beacon;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** By hand: java -cp <android-all jar>:target/classes jp.evvetro.android.stubs.server.VendorServer DATA_DIR PORT */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: VendorServer <data folder> <port>");
            System.exit(2);
        }
        VendorServer vendorServer = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("vendor stand-in serving " + args[0] + " on " + vendorServer.getUrl()
                + "; point the SDK at it with -Djp.evvetro.android.server=" + vendorServer.getUrl());
    }
}
