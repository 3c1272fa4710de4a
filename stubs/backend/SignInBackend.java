/*
 * SignInBackend: a stand-in of the organisation's sign-in backend, and of the public-IP lookup, for
 * running and testing the app on this machine (Robolectric tests, or started alone from the README).
 * It is NOT the real service: it keeps everything in memory, checks only what the app's calls need
 * (issued codes, known employees, presence of the auth headers; the Pidtoken is not verified), and
 * computes every answer from the requests it received and what it holds.
 *
 * One HTTPS server on 127.0.0.1:<port> (443 by default) answers for all the app's host names
 * (registration.example, live.vendor.example, backend.example, api.backend.example, api.service.example,
 * login.example, live.login-service.example, ip-lookup.example), which the client reaches through a JVM
 * hosts file; requests are dispatched on method and path alone. TLS key: the PKCS12 keystore named by
 * the system property backend.keystore (default target/stub-tls/backend.p12), password "changeit",
 * alias "backend", made at build time by keytool.
 *
 * 2xx answers carry their fields under "data", except list-available-osm ("osm_list") and the IP lookup
 * ("public-ip"); errors are non-2xx with {"user_error": "..."}, as the app reads them.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignInBackend {

    private static final String V1 = "/api/v1/organizations/employees/";
    private static final Pattern OSM_CODES = Pattern.compile(V1 + "auto_osm/([^/]+)/codes");
    private static final Pattern SWIFT_ROLES = Pattern.compile("/api/v1/swift/([^/]+)/roles");
    private static final Pattern OSM_LIST = Pattern.compile("/api/v2/employees/list-available-osm/([^/]+)");
    private static final String[] PRIMARY_FIELDS = {"Full Name", "Corporate Email", "Personal Email", "Phone Number"};
    /** secp256k1 group order: role private keys are scalars in [1, N-1]. */
    private static final BigInteger SECP256K1_N =
            new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private static SignInBackend running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Employee> employees = new HashMap<>();          // by emp_id
    private final Map<String, Organization> organizations = new HashMap<>();  // by organization_id
    private final Map<String, List<String>> allowedRoles = new HashMap<>();   // by authentication id
    private final Map<String, List<JSONObject>> received = new HashMap<>();   // by request path

    private static final class Employee {
        String organizationId, onscreenCode, smsCode, mailCode, ukId, publicKey;
        boolean verified;
        JSONArray datasets;
        final List<String> fingerprints = new ArrayList<>();
        final List<JSONObject> desktopProfiles = new ArrayList<>();
    }

    private static final class Organization {
        String publicKey;                                  // base64 X.509, made on first verify
        final List<String[]> roles = new ArrayList<>();    // {name, publicId, privateKeyHex}
    }

    /** A refusal: HTTP status and the user_error text. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private SignInBackend() { }

    // ---------------------------------------------------------------- start

    /** Starts the stand-in once per JVM (class loader) on 127.0.0.1:port; later calls return that instance. */
    public static synchronized SignInBackend start(int port) {
        if (running != null) return running;
        SignInBackend backend = new SignInBackend();
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "sign-in-backend");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", backend::handle);
            server.start();
        } catch (BindException e) {
            throw new IllegalStateException("SignInBackend cannot listen on 127.0.0.1:" + port + " (" + e.getMessage()
                    + "): the port is taken (another process, or a SignInBackend loaded by another class loader"
                    + " in this JVM) or, below 1024, needs root", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("SignInBackend TLS set-up failed: " + e, e);
        }
        running = backend;
        return backend;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.err.println("SignInBackend: listening on https://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("backend.keystore", "target/stub-tls/backend.p12");
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        if (!store.isKeyEntry("backend")) throw new IllegalStateException("no key 'backend' in " + path);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        // SunJSSE builds its table of named groups once per JVM, from the first provider of EC parameters.
        // Under Robolectric that is Conscrypt, which refuses the binary curves in it (ExceptionInInitializerError
        // on the first handshake), so the table is built here with Conscrypt set aside for that moment.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, position);
        }
        return context;
    }

    // ---------------------------------------------------------------- accessors for tests

    /** {smsCode, mailCode} issued to empId at registration (what the user reads from SMS and e-mail), or null. */
    public synchronized String[] osmCodes(String empId) {
        Employee e = employees.get(empId);
        return e == null ? null : new String[] {e.smsCode, e.mailCode};
    }

    public synchronized String onscreenCode(String empId) {
        Employee e = employees.get(empId);
        return e == null ? null : e.onscreenCode;
    }

    /** The last profile public key uploaded for empId (base64 X.509), or null. */
    public synchronized String publicKey(String empId) {
        Employee e = employees.get(empId);
        return e == null ? null : e.publicKey;
    }

    /** Creates a role of the organisation with a new public id and a random secp256k1 private scalar (hex). */
    public synchronized void addRole(String organizationId, String roleName) {
        byte[] scalar = new byte[32];
        do random.nextBytes(scalar);
        while (new BigInteger(1, scalar).signum() == 0 || new BigInteger(1, scalar).compareTo(SECP256K1_N) >= 0);
        organization(organizationId).roles.add(new String[] {roleName, randomHex(8), HexFormat.of().formatHex(scalar)});
    }

    /** The organisation's roles, each {name, publicId, privateKeyHex}. */
    public synchronized List<String[]> roles(String organizationId) {
        List<String[]> copy = new ArrayList<>();
        for (String[] role : organization(organizationId).roles) copy.add(role.clone());
        return copy;
    }

    /** What GET /api/v1/swift/{authenticationId}/roles answers for that id. */
    public synchronized void allowRoles(String authenticationId, String... rolePublicIds) {
        allowedRoles.put(authenticationId, List.of(rolePublicIds));
    }

    /** Every request received on path (as sent, e.g. "/api/v1/swift/complete"), in order: its JSON body plus "headers". */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject o : received.getOrDefault(path, List.of())) copy.add(copyOf(o));
        return copy;
    }

    /** The signing-key fingerprints empId has uploaded and not removed. */
    public synchronized List<String> signingKeyFingerprints(String empId) {
        Employee e = employees.get(empId);
        return e == null ? List.of() : new ArrayList<>(e.fingerprints);
    }

    /** The desktop profiles made for empId by authvr5/relay, as list-available-osm lists them. */
    public synchronized List<JSONObject> desktopProfiles(String empId) {
        List<JSONObject> copy = new ArrayList<>();
        Employee e = employees.get(empId);
        if (e != null) for (JSONObject o : e.desktopProfiles) copy.add(copyOf(o));
        return copy;
    }

    /** Adds a desktop profile for empId with the given times, as a backend that writes whole seconds without a fraction may list it. */
    public synchronized void addDesktopProfile(String empId, String hostname, String createdAt, String deactivatedAt) throws JSONException {
        employees.get(empId).desktopProfiles.add(new JSONObject().put("hostname", hostname).put("public_id", randomHex(8))
                .put("is_temporary", "true").put("created_at", createdAt).put("deactivated_at", deactivatedAt).put("is_active", true));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                JSONObject body = parse(new String(raw, StandardCharsets.UTF_8));
                record(path, body, exchange.getRequestHeaders());
                answer = route(method, path, body, exchange).toString();
            }
        } catch (Fail f) {
            status = f.status;
            answer = error(f.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = error("Stand-in failure: " + e);
        }
        System.err.println("SignInBackend: " + method + " " + path + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, JSONObject body, HttpExchange exchange) throws JSONException {
        Headers h = exchange.getRequestHeaders();
        switch (method + " " + path) {
            case "POST " + V1 + "profile": return register(body, h);
            case "POST " + V1 + "verify-osm": return verify(body);
            // Only checks the caller and the two fields, and keeps nothing. No token is stored,
            // and no notification is ever sent.
            case "POST " + V1 + "push-notification-register":
                caller(h);
                need(body, "corporate_email");
                need(body, "token");
                return data(new JSONObject());
            case "GET " + V1 + "auto_osm/token/disable":
                caller(h);
                return data(new JSONObject());
            case "GET " + V1 + "roles": return organizationRoles(caller(h));
            case "POST " + V1 + "publickey": {
                Employee e = caller(h);
                String key = need(body, "public_key");
                need(body, "data");
                need(body, "signature");
                // Only checks that public_key decodes as base64. The data and signature fields
                // must be present, but the signature is never checked against the key.
                try {
                    Base64.getDecoder().decode(key);
                } catch (IllegalArgumentException x) {
                    throw new Fail(400, "public_key is not base64");
                }
                e.publicKey = key;
                return data(new JSONObject());
            }
            case "POST " + V1 + "signingkey": {
                Employee e = caller(h);
                need(body, "public_key");
                String fingerprint = need(body, "fingerprint");
                if (!e.fingerprints.contains(fingerprint)) e.fingerprints.add(fingerprint);
                return data(new JSONObject());
            }
            case "POST " + V1 + "remove-signingkey": {
                Employee e = caller(h);
                if (!e.fingerprints.remove(need(body, "fingerprint"))) throw new Fail(404, "Signing key not found");
                return data(new JSONObject());
            }
            // The relay signature, and the completions below, are checked for presence and then
            // dropped. The only trace left is the copy that received(path) returns.
            case "POST " + V1 + "relay_signature":
                caller(h);
                need(body, "signature");
                need(body, "socket_id");
                return data(new JSONObject());
            case "POST /api/v1/swift/complete":
                caller(h);
                need(body, "qr_id");
                needArray(body, "datasets");
                return data(new JSONObject());
            case "POST /api/v1/swift/windows-complete":
                caller(h);
                need(body, "request_id");
                needArray(body, "datasets");
                return data(new JSONObject());
            case "POST /api/v2/employees/authvr5/relay": return relay(caller(h), body);
            case "POST /api/v2/employees/activate-osm": return setActive(caller(h), body, true);
            case "POST /api/v2/employees/deactivate-osm": return setActive(caller(h), body, false);
            case "GET /ping/get-ip":
                return new JSONObject().put("public-ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        Matcher m;
        if (method.equals("GET") && (m = OSM_CODES.matcher(path)).matches()) return autoOsmCodes(m.group(1), h);
        if (method.equals("GET") && (m = SWIFT_ROLES.matcher(path)).matches()) {
            // Answers from the ids set by allowRoles, not from the organisation's roles. An id
            // that was never allowed gets an empty list rather than an error.
            return data(new JSONObject().put("roles", new JSONArray(allowedRoles.getOrDefault(m.group(1), List.of()))));
        }
        if (method.equals("GET") && (m = OSM_LIST.matcher(path)).matches()) return desktopProfileList(m.group(1), h);
        throw new Fail(404, "Not found");
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject register(JSONObject body, Headers h) throws JSONException {
        if (blank(h.getFirst("Country-Code"))) throw new Fail(400, "Missing Country-Code");
        String organizationId = need(body, "organization_id");
        if (!(body.opt("primary_dataset") instanceof JSONObject)) throw new Fail(400, "Missing primary_dataset");
        JSONObject primary = body.getJSONObject("primary_dataset");
        for (String field : PRIMARY_FIELDS) {
            if (!primary.has(field) || primary.isNull(field)) throw new Fail(400, "Missing " + field);
        }
        String email = need(primary, "Corporate Email").trim().toLowerCase(Locale.ROOT);
        String empId = sha256Hex("corp:email:" + organizationId + ":" + email);
        Employee e = employees.computeIfAbsent(empId, k -> new Employee());
        e.organizationId = organizationId;
        e.onscreenCode = digits(6);
        e.smsCode = digits(6);
        e.mailCode = digits(6);
        e.verified = false;
        return data(new JSONObject().put("emp_id", empId).put("onscreen_code", e.onscreenCode));
    }

    private JSONObject autoOsmCodes(String empId, Headers h) throws JSONException {
        if (blank(h.getFirst("auto-osm-profile-token")) || blank(h.getFirst("device-type"))) {
            throw new Fail(401, "Missing auto-osm-profile-token or device-type");
        }
        Employee e = employees.get(empId);
        if (e == null || !e.onscreenCode.equals(h.getFirst("onscreen-code"))) throw new Fail(401, "Incorrect onscreen code");
        return data(new JSONObject().put("mail_code", e.mailCode).put("sms_code", e.smsCode));
    }

    private JSONObject verify(JSONObject body) throws JSONException {
        Employee e = employees.get(need(body, "emp_id"));
        String organizationId = need(body, "organization_id");
        if (e == null || !e.organizationId.equals(organizationId)) throw new Fail(401, "Unknown employee");
        if (!e.onscreenCode.equals(need(body, "onscreen_code")) || !e.smsCode.equals(need(body, "sms_code"))
                || !e.mailCode.equals(need(body, "email_code"))) {
            throw new Fail(401, "Incorrect verification code");
        }
        String empId = body.getString("emp_id");
        if (e.ukId == null) e.ukId = Base64.getEncoder().encodeToString(randomBytes(32));
        if (e.datasets == null) {
            e.datasets = new JSONArray()
                    .put(dataset(empId, 0, "Primary", "primary", new JSONArray(List.of(PRIMARY_FIELDS))))
                    .put(dataset(empId, 1, "Employee Number", "Text", new JSONArray().put("Employee Number")));
        }
        e.verified = true;
        Organization org = organization(organizationId);
        if (org.publicKey == null) org.publicKey = newOrganizationKey();
        return data(new JSONObject()
                .put("org_name", "Organisation " + organizationId)
                .put("org_publickey", org.publicKey)
                .put("uk_id", e.ukId)
                .put("datasets", new JSONArray(e.datasets.toString())));
    }

    private static JSONObject dataset(String empId, int index, String name, String type, JSONArray attributes) throws JSONException {
        // The dataset signature is a SHA-256 hex of the public id, not a signature made with the
        // organisation key. newOrganizationKey keeps only the public half, so no such signature
        // could be made. The value serves only to be sent back as Primary-Signature.
        String publicId = sha256Hex("dataset:" + empId + ":" + index).substring(0, 16);
        return new JSONObject().put("name", name).put("type", type).put("public_id", publicId)
                .put("attributes", attributes).put("signature", sha256Hex("signature:" + publicId));
    }

    private JSONObject organizationRoles(Employee e) throws JSONException {
        JSONArray roles = new JSONArray();
        for (String[] role : organization(e.organizationId).roles) {
            roles.put(new JSONObject().put("role_name", role[0]).put("role_public_id", role[1]).put("role_private_key", role[2]));
        }
        return data(new JSONObject().put("roles", roles));
    }

    private JSONObject relay(Employee e, JSONObject body) throws JSONException {
        needArray(body, "datasets");
        need(body, "socket_id");
        String hostname = need(body, "device_hostname");
        Instant now = Instant.now();
        JSONObject profile = new JSONObject()
                .put("hostname", hostname)
                .put("public_id", randomHex(8))
                .put("is_temporary", "true")
                .put("created_at", TIME.format(now))
                .put("deactivated_at", TIME.format(now.plus(Duration.ofDays(1))))
                .put("is_active", true);
        e.desktopProfiles.add(profile);
        return data(copyOf(profile));
    }

    private JSONObject setActive(Employee e, JSONObject body, boolean active) throws JSONException {
        String publicId = need(body, "public_id");
        for (JSONObject profile : e.desktopProfiles) {
            if (profile.getString("public_id").equals(publicId)) {
                profile.put("is_active", active);
                return data(copyOf(profile));
            }
        }
        throw new Fail(404, "Desktop profile not found");
    }

    private JSONObject desktopProfileList(String empId, Headers h) throws JSONException {
        Employee e = employees.get(empId);
        if (e == null || !e.verified) throw new Fail(401, "Unknown employee");
        String primarySignature = e.datasets.getJSONObject(0).getString("signature");
        if (!primarySignature.equals(h.getFirst("Primary-Signature"))) throw new Fail(401, "Incorrect Primary-Signature");
        JSONArray list = new JSONArray();
        for (JSONObject profile : e.desktopProfiles) list.put(copyOf(profile));
        return new JSONObject().put("osm_list", list);
    }

    // ---------------------------------------------------------------- helpers

    /** The employee a protected call is made for: Organization-Id, Emp-Id and Pidtoken present, Emp-Id verified in that organisation. */
    private Employee caller(Headers h) {
        String organizationId = h.getFirst("Organization-Id");
        if (blank(organizationId) || blank(h.getFirst("Emp-Id")) || blank(h.getFirst("Pidtoken"))) {
            throw new Fail(401, "Missing Organization-Id, Emp-Id or Pidtoken");
        }
        Employee e = employees.get(h.getFirst("Emp-Id"));
        if (e == null || !e.verified || !e.organizationId.equals(organizationId)) throw new Fail(401, "Unknown employee");
        return e;
    }

    private Organization organization(String organizationId) {
        return organizations.computeIfAbsent(organizationId, k -> new Organization());
    }

    private void record(String path, JSONObject body, Headers h) throws JSONException {
        JSONObject entry = copyOf(body);
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> header : h.entrySet()) {
            if (!header.getValue().isEmpty()) headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        }
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(entry.put("headers", headers));
    }

    private static JSONObject parse(String text) {
        if (text.isBlank()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, "Malformed JSON body");
        }
    }

    private static String need(JSONObject o, String key) {
        String value = o.isNull(key) ? null : o.optString(key, null);
        if (blank(value)) throw new Fail(400, "Missing " + key);
        return value;
    }

    private static void needArray(JSONObject o, String key) {
        if (o.optJSONArray(key) == null) throw new Fail(400, "Missing " + key);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static JSONObject data(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private static String error(String message) {
        return "{\"user_error\":" + JSONObject.quote(message) + "}";
    }

    private static JSONObject copyOf(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomHex(int bytes) {
        return HexFormat.of().formatHex(randomBytes(bytes));
    }

    private static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newOrganizationKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            // Only the public half of the new key pair is returned; the private key is not kept
            // anywhere.
            return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
