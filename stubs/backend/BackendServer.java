// Stand-in for the app's backend (not served anywhere here): a small in-memory replacement written from the app's callers.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Served over HTTPS (see {@link #tls()}). Endpoints, as the app's callers use them:
 * <pre>
 * POST /api/user/register            {Email, UserName, FirstName, LastName, Password} -> {user, token, callCenterNumber, allProfiles}
 * POST /api/authenticate?username=&amp;password=                                      -> same shape
 * POST /api/user            (bearer) user JSON                                        -> {"result":"success"}
 * POST /api/user/resetPassword?Email=                                                 -> {"result":"success"}
 * POST /api/user/manage     (bearer) {OldPassword, NewPassword}                       -> {"result":"success"}
 * GET  /api/message         (bearer)                                                  -> [{Id, Title, Text, CreatedDate, ExpirationDate}]
 * </pre>
 * Errors: 400 {"Message":"The request is invalid.","ModelState":{"":["..."]}}, 401 for a missing or stale
 * token, 404 for anything else. Products, messages and the call-centre number come from the data file.
 */
public class BackendServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SSLContext tls;

    /** One registered user; fields mirror the JSON names the app posts and reads. */
    private static final class Account {
        String id, email, userName, firstName, lastName, phone, address, zipCode;
        String representativeName, representativeNumber, password, token;
        boolean vibrateOnNewMessage, autoDeleteMessage;
        List<Integer> profiles = new ArrayList<>();
    }

    /** A status code and a JSON body. */
    private static final class Reply {
        final int status;
        final JsonNode body;
        Reply(int status, JsonNode body) { this.status = status; this.body = body; }
    }

    private final int port;
    private final File dataFile;
    private HttpServer server;
    private ExecutorService executor;

    private String callCenterNumber = "";
    private ArrayNode products = MAPPER.createArrayNode();
    private ArrayNode messages = MAPPER.createArrayNode();
    private final Map<String, Account> users = new LinkedHashMap<>();   // by server id
    private final Map<String, Account> byToken = new HashMap<>();       // current token only

    public BackendServer(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    /** Reads the data file and starts listening on the loopback address. */
    public void start() {
        try {
            loadData();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = https;
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** The port actually bound (useful when started with port 0). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /**
     * TLS for "localhost": a self-signed key that the JDK's keytool makes once per run, trusted by
     * this context too, so a client of this machine can take it as the server's certificate.
     */
    public static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                char[] password = "stand-in".toCharArray();
                File store = new File(Files.createTempDirectory("backend-stand-in").toFile(), "localhost.p12");
                store.deleteOnExit();
                store.getParentFile().deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                        "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                        "-storepass", new String(password)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0) throw new IOException("keytool could not make the stand-in's key");
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/sample-data.json");
        BackendServer backend = new BackendServer(port, data);
        backend.start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend stand-in listening on https://localhost:" + backend.getPort());
    }

    private void loadData() throws IOException {
        JsonNode root = MAPPER.readTree(dataFile);
        if (root == null || !root.isObject()) throw new IOException("Data file is not a JSON object: " + dataFile);
        callCenterNumber = root.path("callCenterNumber").asText();
        products = root.path("products").isArray() ? (ArrayNode) root.get("products") : MAPPER.createArrayNode();
        messages = root.path("messages").isArray() ? (ArrayNode) root.get("messages") : MAPPER.createArrayNode();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceAll("/+$", "");
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Reply reply;
            synchronized (this) {
                reply = route(ex.getRequestMethod().toUpperCase(Locale.ROOT), path, query, body, auth);
            }
            if (reply.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            send(ex, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, new Reply(500, message("An error has occurred.")));
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body, String auth) {
        if (method.equals("POST")) {
            switch (path) {
                case "/api/user/register":      return register(body);
                case "/api/authenticate":       return authenticate(query.get("username"), query.get("password"));
                case "/api/user":               return saveUser(auth, body);
                case "/api/user/resetpassword": return resetPassword(query.get("Email"));
                case "/api/user/manage":        return changePassword(auth, body);
                default: break;
            }
        } else if (method.equals("GET") && path.equals("/api/message")) {
            return listMessages(auth);
        }
        return new Reply(404, message("No HTTP resource was found that matches the request URI."));
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(reply.body);   // Jackson writes UTF-8
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /** Query parameters, URL-decoded as UTF-8; names match case-insensitively, as the real service binds them. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.putIfAbsent(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a malformed escape: skip this parameter
            }
        }
        return params;
    }

    /** The request body as a JSON object (read as UTF-8), or null when it is not one. */
    private static ObjectNode parseObject(byte[] body) {
        if (body.length == 0) return MAPPER.createObjectNode();
        try {
            JsonNode node = MAPPER.readTree(new String(body, "UTF-8"));
            return node != null && node.isObject() ? (ObjectNode) node : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- JSON helpers (null-safe: a JSON null reads as absent) ----

    private static String text(JsonNode obj, String field) {
        JsonNode v = obj.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static ObjectNode message(String text) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("Message", text);
        return node;
    }

    private static Reply invalid(String error) {
        ObjectNode node = message("The request is invalid.");
        node.putObject("ModelState").putArray("").add(error);
        return new Reply(400, node);
    }

    private static Reply success() {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("result", "success");
        return new Reply(200, node);
    }

    private static Reply unauthorized() {
        return new Reply(401, message("Authorization has been denied for this request."));
    }

    // ---- users and tokens ----

    private Account findBy(boolean byEmail, String value) {
        if (value == null) return null;
        for (Account a : users.values()) {
            String key = byEmail ? a.email : a.userName;
            if (key != null && key.equalsIgnoreCase(value.trim())) return a;
        }
        return null;
    }

    /** The user holding this "Bearer" token, or null when it is missing or stale. */
    private Account bearer(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return byToken.get(auth.substring(7).trim());
    }

    private String issueToken(Account a) {
        if (a.token != null) byToken.remove(a.token);
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        a.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        byToken.put(a.token, a);
        return a.token;
    }

    private static ObjectNode userJson(Account a) {
        ObjectNode u = MAPPER.createObjectNode();
        u.put("Id", a.id);
        u.put("Email", a.email);
        u.put("UserName", a.userName);
        u.put("FirstName", a.firstName);
        u.put("LastName", a.lastName);
        u.put("Phone", a.phone);
        u.put("Address", a.address);
        u.put("ZipCode", a.zipCode);
        u.put("VibrateOnNewMessage", a.vibrateOnNewMessage);
        u.put("AutoDeleteMessage", a.autoDeleteMessage);
        u.put("RepresentativeName", a.representativeName);
        u.put("RepresentativeNumber", a.representativeNumber);
        ArrayNode profiles = u.putArray("Profiles");
        for (Integer id : a.profiles) profiles.add(id);
        return u;
    }

    /** The register/authenticate reply; a fresh token makes the user's earlier one stale. */
    private Reply loggedIn(Account a) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("user", userJson(a));
        node.put("token", issueToken(a));
        node.put("callCenterNumber", callCenterNumber);
        node.put("allProfiles", products);
        return new Reply(200, node);
    }

    // ---- endpoints ----

    private Reply register(byte[] body) {
        ObjectNode in = parseObject(body);
        if (in == null) return invalid("The request body is not a JSON object.");
        for (String field : new String[]{"Email", "UserName", "FirstName", "LastName", "Password"}) {
            if (isBlank(text(in, field))) return invalid("The " + field + " field is required.");
        }
        String userName = text(in, "UserName").trim();
        String email = text(in, "Email").trim();
        if (findBy(false, userName) != null) return invalid("Name " + userName + " is already taken.");
        if (findBy(true, email) != null) return invalid("Email '" + email + "' is already taken.");
        Account a = new Account();
        a.id = UUID.randomUUID().toString();
        a.userName = userName;
        a.email = email;
        a.firstName = text(in, "FirstName");
        a.lastName = text(in, "LastName");
        a.password = text(in, "Password");
        users.put(a.id, a);
        return loggedIn(a);
    }

    private Reply authenticate(String userName, String password) {
        Account a = findBy(false, userName);
        if (a == null || password == null || !password.equals(a.password)) {
            return invalid("The user name or password is incorrect.");
        }
        return loggedIn(a);
    }

    /**
     * Stores the posted profile on the token's user. Absent fields stay as they are; a JSON null clears a field
     * (Profiles: null clears the list), except Email, which a null leaves unchanged. "Id" is ignored: the token decides.
     */
    private Reply saveUser(String auth, byte[] body) {
        Account a = bearer(auth);
        if (a == null) return unauthorized();
        ObjectNode in = parseObject(body);
        if (in == null) return invalid("The request body is not a JSON object.");
        if (in.has("Email") && !in.get("Email").isNull()) {
            String email = text(in, "Email");
            if (isBlank(email)) return invalid("The Email field is required.");
            Account other = findBy(true, email);
            if (other != null && other != a) return invalid("Email '" + email.trim() + "' is already taken.");
            a.email = email.trim();
        }
        if (in.has("FirstName")) a.firstName = text(in, "FirstName");
        if (in.has("LastName")) a.lastName = text(in, "LastName");
        if (in.has("Phone")) a.phone = text(in, "Phone");
        if (in.has("Address")) a.address = text(in, "Address");
        if (in.has("ZipCode")) a.zipCode = text(in, "ZipCode");
        if (in.has("RepresentativeName")) a.representativeName = text(in, "RepresentativeName");
        if (in.has("RepresentativeNumber")) a.representativeNumber = text(in, "RepresentativeNumber");
        if (in.has("VibrateOnNewMessage")) a.vibrateOnNewMessage = in.get("VibrateOnNewMessage").asBoolean();
        if (in.has("AutoDeleteMessage")) a.autoDeleteMessage = in.get("AutoDeleteMessage").asBoolean();
        if (in.has("Profiles")) {
            List<Integer> profiles = new ArrayList<>();
            for (JsonNode id : in.get("Profiles")) {          // a JSON null or non-array iterates as empty
                if (id.isNumber() || (id.isTextual() && id.asText().trim().matches("-?\\d+"))) {
                    int value = id.isNumber() ? id.asInt() : Integer.parseInt(id.asText().trim());
                    if (!profiles.contains(value)) profiles.add(value);
                }
            }
            a.profiles = profiles;
        }
        return success();
    }

    private Reply resetPassword(String email) {
        if (isBlank(email)) return invalid("The Email field is required.");
        if (findBy(true, email) == null) return invalid("No user is registered with the email " + email.trim() + ".");
        return success();   // nothing is mailed here
    }

    private Reply changePassword(String auth, byte[] body) {
        Account a = bearer(auth);
        if (a == null) return unauthorized();
        ObjectNode in = parseObject(body);
        if (in == null) return invalid("The request body is not a JSON object.");
        String oldPassword = text(in, "OldPassword");
        String newPassword = text(in, "NewPassword");
        if (oldPassword == null) return invalid("The OldPassword field is required.");
        if (isBlank(newPassword)) return invalid("The NewPassword field is required.");
        if (!oldPassword.equals(a.password)) return invalid("Incorrect password.");
        a.password = newPassword;
        return success();
    }

    private Reply listMessages(String auth) {
        if (bearer(auth) == null) return unauthorized();
        ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode m : messages) {
            ObjectNode msg = out.addObject();
            for (String field : new String[]{"Id", "Title", "Text", "CreatedDate", "ExpirationDate"}) {
                msg.put(field, m.get(field));
            }
        }
        return new Reply(200, out);
    }
}
