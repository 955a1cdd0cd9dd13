/*
 * Stand-in for the app's api and media servers, which cannot be had here. One in-memory HTTP server
 * on 127.0.0.1 answers every path of WeldeviaService under /api and of MediaService under /media,
 * computed from what the app sends and from the seed data in backend/seed.json. Billing never
 * charges: prices are worked out, nothing is paid.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendStandIn {
    private static BackendStandIn instance;
    /** The lock's fixed test challenge, answered without AES as the phone's Utils does. */
    private static final String BASIC_CHALLENGE = "100f0e0d0c0b0a09080706050403020b";
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /** A JSON object of the server's state or of a request; whole numbers are held as Long. */
    @SuppressWarnings("serial")
    public static class M extends LinkedHashMap<String, Object> {
        public String s(String k) {
            Object v = get(k);
            return v == null ? null : String.valueOf(v);
        }

        public double d(String k) {
            Object v = get(k);
            return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
        }

        public long n(String k) {
            return (long) d(k);
        }

        public boolean b(String k) {
            return Boolean.TRUE.equals(get(k));
        }

        /** The list under k, created empty when missing. */
        @SuppressWarnings("unchecked")
        public <T> List<T> l(String k) {
            if (get(k) == null) put(k, new ArrayList<T>());
            return (List<T>) get(k);
        }

        M with(Object... kv) {
            for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]);
            return this;
        }
    }

    /** A refused request: HTTP status plus the {code, message} body the app reads as WeldeviaError. */
    @SuppressWarnings("serial")
    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    private final HttpServer server;
    /** Base addresses the app's RestAdapters use. */
    public final String api, media;
    private M db;
    private final Map<String, Long> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, byte[]> store = new HashMap<>();
    private final Map<String, M> uploads = new HashMap<>();
    private long nextId, clockOffset;
    private boolean mediaDown;

    private BackendStandIn() throws Exception {
        random.nextBytes(secret);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        api = base + "/api";
        media = base + "/media";
        reset();
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too and does
        // not keep the JVM alive after the tests or the launch example end.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Starts the one server of this JVM (or returns it) and points the app's endpoints at it. */
    public static synchronized BackendStandIn start() {
        if (instance == null) {
            try {
                instance = new BackendStandIn();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("weldevia.api.endpoint", instance.api);
            System.setProperty("weldevia.media.endpoint", instance.media);
        }
        return instance;
    }

    /** Back to the seed data: tokens, uploads, sessions and everything else the app made are gone. */
    public synchronized void reset() {
        try {
            db = (M) normal(gson.fromJson(new String(read(getClass().getResourceAsStream("/backend/seed.json")), "UTF-8")
                    .replace("{media}", media), Object.class));
            tokens.clear();
            refreshTokens.clear();
            store.clear();
            uploads.clear();
            nextId = 1000;
            clockOffset = 0;
            unreachable = false;
            mediaDown = false;
            for (Map.Entry<String, Object> e : ((M) db.get("media")).entrySet()) {
                store.put(e.getKey(), Base64.getDecoder().decode((String) e.getValue()));
            }
            for (M f : db.<M>l("firmware")) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                ZipOutputStream out = new ZipOutputStream(zip);
                for (String image : Arrays.asList("app", "params")) {
                    out.putNextEntry(new ZipEntry(image + ".bin"));
                    out.write(bytes(f.s(image)));
                }
                out.close();
                store.put("firmware/" + f.s("version") + ".zip", zip.toByteArray());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Accessors for tests: the live state, read it under the server's lock or after the app is idle.

    public synchronized List<M> sessions() {
        return db.l("sessions");
    }

    public synchronized List<M> reports() {
        return db.l("reports");
    }

    public synchronized List<M> logs() {
        return db.l("logs");
    }

    /** Mails the server sent: {to, kind} with kind confirm, verify, recovery or invitation. */
    public synchronized List<M> mails() {
        return db.l("mails");
    }

    public synchronized int statisticsCount() {
        return db.l("statistics").size();
    }

    /** A user with cards, friends, emails (verified), pending (unverified) and lock events. */
    public synchronized M user(String email) {
        return byEmail(email);
    }

    public synchronized List<M> locks() {
        return db.l("locks");
    }

    /** Bytes stored on the media host under name (uploads, firmware zips, pictures). */
    public synchronized byte[] stored(String name) {
        return store.get(name);
    }

    /** What following the link of a verification mail does. */
    public synchronized boolean verifyEmail(String email) {
        for (M u : db.<M>l("users")) {
            if (email.equalsIgnoreCase(u.s("email")) && !u.b("verified")) {
                u.put("verified", true);
                return true;
            }
            for (Object p : u.l("pending")) {
                if (email.equalsIgnoreCase((String) p)) {
                    u.l("pending").remove(p);
                    u.l("emails").add(p);
                    return true;
                }
            }
        }
        return false;
    }

    /** Publishes a newer app version. */
    public synchronized void releaseApp(String version, boolean critical) {
        db.l("app_versions").add(new M().with("version", version, "critical", critical,
                "url", db.<M>l("app_versions").get(0).get("url")));
    }

    /** Takes the media host off line (it refuses every request) or brings it back. */
    public synchronized void mediaDown(boolean down) {
        mediaDown = down;
    }

    /** Moves the server's clock on, e.g. to make a ride last. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** While true both hosts drop every connection unanswered, as an unreachable server does. */
    public volatile boolean unreachable;

    private void handle(HttpExchange ex) throws IOException {
        if (unreachable) {
            ex.close();
            return;
        }
        int status = 200;
        Object out;
        byte[] body = read(ex.getRequestBody());
        String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
        synchronized (this) {
            try {
                if (path.startsWith("/media/")) {
                    out = media(ex, path.substring(7), body);
                } else if (path.startsWith("/api/")) {
                    M b = body.length == 0 ? new M() : (M) normal(gson.fromJson(new String(body, "UTF-8"), Object.class));
                    out = api(path.substring(4), query, ex.getRequestHeaders().getFirst("Authorization"), b);
                } else if (path.startsWith("/graph/")) {
                    out = graph(path.substring(7), query);
                } else {
                    throw new Fail(404, "not_found", "No such path: " + path);
                }
            } catch (Fail f) {
                status = f.status;
                out = new M().with("code", f.code, "message", f.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                out = new M().with("code", "server_error", "message", e.toString());
            }
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : gson.toJson(out).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object api(String path, String query, String auth, M b) {
        switch (path) {
            case "/login/":
                return login(b);
            case "/signup/":
                return signUp(b);
            case "/facebook_login/":
                return facebookLogin(b);
            case "/request_verification/":
                return resendConfirmation(b);
            case "/send_recovery_password/":
                return recoverPassword(b);
        }
        Long id = auth != null && auth.startsWith("OAuth ") ? tokens.get(auth.substring(6)) : null;
        if (id == null) throw new Fail(401, "invalid_token", "Please sign in again.");
        M u = find("users", "id", id);
        switch (path) {
            case "/user/me/":
                return userJson(u);
            case "/user/set_password_and_phone/":
                if (b.s("password") == null || b.s("password").isEmpty()) {
                    throw new Fail(400, "invalid_password", "The password cannot be empty.");
                }
                u.with("password", b.s("password"), "phone", b.get("phone") != null ? b.get("phone") : u.get("phone"));
                return done();
            case "/user/friends/":
                return users(friends(u));
            case "/user/add_friend/":
                return addFriend(u, b);
            case "/user/remove_friend/":
                return removeFriend(u, b);
            case "/user/locks/":
                return friendLocks(u, b);
            case "/user/sign_upload/":
                return signUpload(u, b);
            case "/user/inject_logs/":
                db.l("logs").add(new M().with("user", u.get("id"), "filename", b.get("filename"),
                        "collection", b.get("collection"), "content", new String(uploaded(u, b.s("filename")), StandardCharsets.UTF_8)));
                return done();
            case "/user/usage_statistics/":
                db.l("statistics").add(b.with("user", u.get("id"), "time", iso(now())));
                return done();
            case "/user/cards/":
                return new M().with("data", u.l("cards"));
            case "/user/register_card/":
                return registerCard(u, b.s("token"));
            case "/user/remove_card/":
                return removeCard(u, b.s("card"));
            case "/user/set_default_card/":
                M card = card(u, b.s("card"));
                for (M c : u.<M>l("cards")) c.put("default", c == card);
                return done();
            case "/user/request_verification/":
                return requestVerification(u, b.s("email"));
            case "/user/verified_emails/":
                List<Object> verified = new ArrayList<>();
                if (u.b("verified")) verified.add(u.get("email"));
                verified.addAll(u.l("emails"));
                return new M().with("verified_emails", verified);
            case "/user/remove_email/":
                if (b.s("email").equalsIgnoreCase(u.s("email"))) {
                    throw new Fail(400, "cannot_remove_primary_email", "The email you sign in with cannot be removed.");
                }
                if (!removeIgnoreCase(u.l("emails"), b.s("email")) && !removeIgnoreCase(u.l("pending"), b.s("email"))) {
                    throw new Fail(404, "email_not_found", "No email " + b.s("email") + ".");
                }
                return done();
            case "/plan/query/":
                return planQuery(u, b);
            case "/plan/request_subscription/":
                return subscribe(u, b);
            case "/plan/cancel_subscription/":
                M sub = subscription(u, b.n("plan"));
                if (sub == null || sub.n("status") == 5) {
                    throw new Fail(404, "subscription_not_found", "You are not a member of this plan.");
                }
                sub.put("status", 5L);
                return done();
            case "/plan/get_invitation/":
                return invitation(u, b.s("code"));
            case "/station/query/":
                return stations(b);
            case "/lock/query/":
                return lockQuery(u, query, b);
            case "/lock/my_locks/":
                return locks(u, owned(u));
            case "/lock/connect/":
            case "/lock/disconnect/":
                M lock = ownedLock(u, b.get("lock"));
                M friend = need("users", b.get("user"), "user");
                lock.l("users").remove(friend.get("id"));
                if (path.equals("/lock/connect/")) lock.l("users").add(friend.get("id"));
                return done();
            case "/lock/users/":
                List<M> assigned = new ArrayList<>();
                for (Object f : ownedLock(u, b.get("lock")).l("users")) assigned.add(find("users", "id", f));
                return users(assigned);
            case "/lock/update_information/":
                return updateLock(u, b);
            case "/lock/unregister/":
                for (Object l : b.l("locks")) {
                    ownedLock(u, l).with("owner_id", null, "users", null, "combination", null, "title", null);
                }
                return done();
            case "/usage_session/":
                List<M> rides = new ArrayList<>();
                M ride = activeOf(u);
                if (ride != null) rides.add(sessionJson(ride, u));
                return new M().with("meta", meta(rides), "data", rides);
            case "/usage_session/checkout/":
                return checkout(u, b);
            case "/usage_session/checkin/":
                return checkin(u, b);
            case "/usage_session/rate/":
                return rate(u, b);
            case "/usage_session/set_checkin_photo/":
                M photoSession = session(u, b.get("session"));
                uploaded(u, b.s("filename"));
                photoSession.put("photo", b.s("filename"));
                return done();
            case "/usage_session/trace/":
                return trace(u, b);
            case "/usage_session/probe/":
                return probe(u, b);
            case "/usage_session/user_auth/":
                return userAuth(u, b);
            case "/usage_session/lock_auth/":
                return lockAuth(u, b);
            case "/usage_session/update_state/":
                return updateState(u, b);
            case "/usage_session/register/":
                return registerOwner(u, b);
            case "/usage_session/cache_dictionary/":
                List<M> dictionary = new ArrayList<>();
                for (M l : owned(u)) {
                    dictionary.add(new M().with("id", l.get("id"), "key", l.get("key"),
                            "serial_number", l.get("serial_number"), "title", l.get("title")));
                }
                return new M().with("data", dictionary);
            case "/ticket/report/":
                if (b.get("session") != null) session(u, b.get("session"));
                db.l("reports").add(b.with("user", u.get("id"), "time", iso(now())));
                return done();
            case "/version/check_version/":
                return checkVersion(b);
        }
        throw new Fail(404, "not_found", "No such path: " + path);
    }

    /** The media host: a PUT signed by sign_upload stores the bytes, a GET reads them back. */
    private Object media(HttpExchange ex, String name, byte[] body) {
        if (mediaDown) throw new Fail(503, "service_unavailable", "The media host is not reachable.");
        if (ex.getRequestMethod().equals("PUT")) {
            M up = uploads.get(name);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (up == null || !up.s("date").equals(ex.getRequestHeaders().getFirst("x-amz-date"))
                    || auth == null || !auth.endsWith(":" + up.s("signature"))) {
                throw new Fail(403, "signature_does_not_match", "The upload is not signed for " + name + ".");
            }
            store.put(name, body);
            return done();
        }
        byte[] bytes = store.get(name);
        if (bytes == null) throw new Fail(404, "no_such_key", "Nothing stored under " + name + ".");
        return bytes;
    }

    // Accounts

    private Object login(M b) {
        M u = byEmail(b.s("email"));
        if ("refresh_token".equals(b.s("grant_type"))) {
            Long owner = refreshTokens.get(b.s("password"));
            if (u == null || owner == null || owner != u.n("id")) {
                throw new Fail(401, "invalid_refresh_token", "The session has ended, please sign in again.");
            }
            refreshTokens.remove(b.s("password"));
            tokens.values().removeIf(owner::equals);
            return loginJson(u, false);
        }
        if (u == null || !String.valueOf(b.s("password")).equals(u.s("password"))) {
            // 400, not 401: the host JVM's HttpURLConnection drops the body of a 401 answer to a
            // POST, and the app shows this message from the body.
            throw new Fail(400, "invalid_credentials", "Wrong email or password.");
        }
        if (!u.b("verified")) {
            throw new Fail(403, "unconfirmed_email", "Please confirm " + u.s("email") + " first: follow the link we mailed you.");
        }
        return loginJson(u, false);
    }

    private Object signUp(M b) {
        String email = b.s("email");
        M u = byEmail(email);
        if (u != null && !Boolean.FALSE.equals(u.get("registered"))) {
            throw new Fail(400, "email_already_registered", email + " already has an account.");
        }
        if (email == null || !email.contains("@")) throw new Fail(400, "invalid_email", "Please enter a valid email.");
        if (b.s("password") == null || b.s("password").isEmpty()) {
            throw new Fail(400, "invalid_password", "The password cannot be empty.");
        }
        if (u == null) db.l("users").add(u = new M().with("id", nextId, "uid", String.valueOf(nextId++)));
        u.with("email", email, "password", b.s("password"), "firstname", b.get("firstname"), "lastname", b.get("lastname"),
                "phone", b.get("phone"), "verified", false, "registered", true);
        mail(email, "confirm");
        return new M().with("data", Collections.singletonList(userJson(u)));
    }

    private Object facebookLogin(M b) {
        M account = find("facebook", "token", b.get("access_token"));
        if (account == null) throw new Fail(401, "invalid_facebook_token", "Facebook did not accept the sign-in.");
        M u = find("users", "uid", account.get("uid"));
        if (u == null) u = byEmail(account.s("email"));
        boolean created = u == null || Boolean.FALSE.equals(u.get("registered"));
        if (u == null) {
            db.l("users").add(u = new M().with("id", nextId++, "firstname", account.get("firstname"),
                    "lastname", account.get("lastname"), "email", account.get("email")));
        }
        u.with("uid", account.get("uid"), "verified", true, "registered", true);
        return loginJson(u, created);
    }

    /** Facebook's Graph API (GraphStandIn routes it here): a person by uid or "me", and the token holder's friends. */
    private Object graph(String path, String query) {
        // The token is read only from the access_token query parameter; the real Graph API also
        // accepts it in an Authorization header.
        Matcher token = Pattern.compile("(?:^|&)access_token=([^&]*)").matcher(query);
        M me = token.find() ? find("facebook", "token", token.group(1)) : null;
        // Errors come back here as a top-level code and message. The real Graph API wraps them in
        // an error object with message, type and a numeric code, such as type OAuthException with
        // code 190 for a bad token.
        if (me == null) throw new Fail(400, "OAuthException", "Invalid OAuth access token.");
        Matcher m = Pattern.compile("(?:v\\d+\\.\\d+/)?(\\w+)(/friends)?").matcher(path);
        if (!m.matches()) throw new Fail(404, "GraphMethodException", "Unsupported get request.");
        String uid = "me".equals(m.group(1)) ? me.s("uid") : m.group(1);
        if (m.group(2) == null) return graphUser(uid);
        if (!uid.equals(me.s("uid"))) throw new Fail(403, "OAuthException", "Only the token holder's friends can be read.");
        List<M> data = new ArrayList<>();
        for (Object f : me.l("friends")) data.add(graphUser(String.valueOf(f)));
        // Only data is returned; the real friends edge also returns a paging object and a summary
        // with the total friend count.
        return new M().with("data", data);
    }

    private M graphUser(String uid) {
        M p = find("facebook", "uid", uid);
        if (p == null) p = need("users", uid, "user", "uid");
        // First and last name are always returned and any fields parameter is ignored. The real
        // Graph API returns only id and name unless the fields parameter asks for more.
        return new M().with("id", uid, "name", p.s("firstname") + " " + p.s("lastname"),
                "first_name", p.get("firstname"), "last_name", p.get("lastname"));
    }

    private Object resendConfirmation(M b) {
        M u = byEmail(b.s("email"));
        if (u == null) throw new Fail(404, "user_not_found", "No account uses " + b.s("email") + ".");
        if (u.b("verified")) throw new Fail(400, "email_already_verified", b.s("email") + " is already confirmed.");
        mail(u.s("email"), "confirm");
        return done();
    }

    private Object recoverPassword(M b) {
        M u = byEmail(b.s("email"));
        if (u == null) throw new Fail(404, "user_not_found", "No account uses " + b.s("email") + ".");
        mail(u.s("email"), "recovery").put("url", b.s("callback") + "token=" + token());
        return new M().with("url", b.s("callback"));
    }

    private M loginJson(M u, boolean created) {
        String access = token(), refresh = token();
        tokens.put(access, u.n("id"));
        refreshTokens.put(refresh, u.n("id"));
        M data = userJson(u).with("access_token", access, "refresh_token", refresh, "expires_in", 36000,
                "created", created, "debug_mode", u.b("debug_mode"), "scope", 0);
        return new M().with("data", Collections.singletonList(data));
    }

    private M userJson(M u) {
        M ride = activeOf(u), current = null;
        if (ride != null) {
            current = new M().with("id", ride.get("id"), "active", true, "began", iso(ride.n("began")),
                    "duration", (now() - ride.n("began")) / 1000, "lock", "/api/lock/" + ride.get("lock") + "/",
                    "lock_id", ride.get("lock"));
        }
        return new M().with("id", u.get("id"), "uid", u.get("uid"), "email", u.get("email"),
                "firstname", u.get("firstname"), "lastname", u.get("lastname"), "photo", u.get("photo"),
                "large_photo", u.get("photo"), "password", u.get("password") != null,
                "is_registered", !Boolean.FALSE.equals(u.get("registered")), "is_active", true,
                "is_enterprise", u.b("enterprise"), "account_type", u.b("enterprise") ? "enterprise" : "personal",
                "total_paid", "0.00", "current_session", current, "resource_uri", "/api/user/" + u.get("id") + "/");
    }

    private M users(List<M> list) {
        List<M> data = new ArrayList<>();
        for (M u : list) data.add(userJson(u));
        return new M().with("meta", meta(data), "data", data);
    }

    private List<M> friends(M u) {
        List<M> list = new ArrayList<>();
        for (Object f : u.l("friends")) list.add(find("users", "id", f));
        return list;
    }

    private Object addFriend(M u, M b) {
        M friend;
        if (b.get("uid") != null) {
            friend = find("users", "uid", b.get("uid"));
            if (friend == null) {
                db.l("users").add(friend = new M().with("id", nextId++, "uid", b.get("uid"), "firstname", b.get("firstname"),
                        "lastname", b.get("lastname"), "photo", b.get("photo"), "registered", false));
            }
        } else {
            String email = b.s("email");
            if (email == null || !email.contains("@")) throw new Fail(400, "invalid_email", "Please enter a valid email.");
            friend = byEmail(email);
            if (friend == null) {
                db.l("users").add(friend = new M().with("id", nextId, "uid", String.valueOf(nextId++), "email", email, "firstname", b.get("firstname"),
                        "lastname", b.get("lastname"), "registered", false));
                mail(email, "invitation");
            }
        }
        if (friend == u) throw new Fail(400, "cannot_add_yourself", "You cannot add yourself as a friend.");
        if (!u.l("friends").contains(friend.get("id"))) u.l("friends").add(friend.get("id"));
        return users(Collections.singletonList(friend));
    }

    private Object removeFriend(M u, M b) {
        M friend = find("users", "uid", b.get("uid"));
        if (friend == null || !u.l("friends").remove(friend.get("id"))) {
            throw new Fail(404, "friend_not_found", "No friend " + b.s("uid") + ".");
        }
        for (M l : owned(u)) l.l("users").remove(friend.get("id"));
        return done();
    }

    private Object friendLocks(M u, M b) {
        M friend = find("users", "uid", b.get("uid"));
        if (friend == null) throw new Fail(404, "user_not_found", "No user " + b.s("uid") + ".");
        List<M> list = new ArrayList<>();
        for (M l : owned(u)) if (l.l("users").contains(friend.get("id"))) list.add(l);
        return locks(u, list);
    }

    private Object requestVerification(M u, String email) {
        if (email == null || !email.contains("@")) throw new Fail(400, "invalid_email", "Please enter a valid email.");
        M owner = byEmail(email);
        if (owner != null && owner != u) throw new Fail(400, "email_in_use", email + " belongs to another account.");
        if (owner == u && !containsIgnoreCase(u.l("pending"), email) && (u.b("verified") || !email.equalsIgnoreCase(u.s("email")))) {
            throw new Fail(400, "email_already_verified", email + " is already verified.");
        }
        if (!email.equalsIgnoreCase(u.s("email")) && !containsIgnoreCase(u.l("pending"), email)) u.l("pending").add(email);
        mail(email, "verify");
        return done();
    }

    // Cards: a token of the billing stand-in, "tok_<type>_<last4>_<MMYYYY>_<hash>", becomes a card.

    private Object registerCard(M u, String token) {
        String[] parts = String.valueOf(token).split("_");
        if (parts.length != 5 || !parts[0].equals("tok") || parts[3].length() != 6) {
            throw new Fail(400, "invalid_card_token", "The card could not be read.");
        }
        if (db.l("used_tokens").contains(token)) throw new Fail(400, "token_already_used", "This card token was used already.");
        db.l("used_tokens").add(token);
        List<M> cards = u.l("cards");
        cards.add(new M().with("id", "card_" + nextId++, "name", u.s("firstname") + " " + u.s("lastname"), "type", parts[1],
                "last4", parts[2], "exp_month", Integer.parseInt(parts[3].substring(0, 2)),
                "exp_year", Integer.parseInt(parts[3].substring(2)), "default", cards.isEmpty()));
        return done();
    }

    private M card(M u, String id) {
        for (M c : u.<M>l("cards")) if (c.s("id").equals(id)) return c;
        throw new Fail(404, "card_not_found", "No card " + id + ".");
    }

    private Object removeCard(M u, String id) {
        M c = card(u, id);
        List<M> cards = u.l("cards");
        cards.remove(c);
        if (c.b("default") && !cards.isEmpty()) cards.get(0).put("default", true);
        return done();
    }

    // Plans

    private M subscription(M u, long plan) {
        for (M s : db.<M>l("subscriptions")) if (s.n("user") == u.n("id") && s.n("plan") == plan) return s;
        return null;
    }

    private long status(M u, M plan) {
        M s = subscription(u, plan.n("id"));
        return s == null ? 0 : s.n("status");
    }

    private M planJson(M plan, M u) {
        M j = new M();
        j.putAll(plan);
        return j.with("status", status(u, plan), "resource_uri", "/api/plan/" + plan.get("id") + "/");
    }

    private Object planQuery(M u, M b) {
        List<M> data = new ArrayList<>();
        if (b.get("status") != null) {
            for (M s : db.<M>l("subscriptions")) {
                if (s.n("user") == u.n("id") && b.l("status").contains(s.get("status"))) {
                    data.add(planJson(need("plans", s.get("plan"), "plan"), u));
                }
            }
        } else {
            data.add(planJson(need("plans", b.get("id"), "plan"), u));
        }
        return new M().with("meta", meta(data), "data", data);
    }

    private Object subscribe(M u, M b) {
        M plan = need("plans", b.get("plan"), "plan");
        if (u.l("cards").isEmpty()) {
            throw new Fail(400, "user_has_no_registered_card", "Please register a credit card before joining a plan.");
        }
        M s = subscription(u, plan.n("id"));
        if (s != null && (s.n("status") == 2 || s.n("status") == 3)) {
            throw new Fail(400, "already_subscribed", "You already joined " + plan.s("title") + ".");
        }
        if (s == null) db.l("subscriptions").add(s = new M().with("user", u.get("id"), "plan", plan.get("id")));
        // An invitation counts as the owner's approval.
        s.put("status", plan.b("auto_approve") || s.n("status") == 1 ? 3L : 2L);
        return done();
    }

    private Object invitation(M u, String code) {
        M invitation = find("invitations", "code", code);
        if (invitation == null) throw new Fail(404, "invalid_invitation_code", "This invitation code is not valid.");
        M s = subscription(u, invitation.n("plan"));
        if (s != null && s.n("status") == 3) throw new Fail(400, "already_subscribed", "You are already a member of this plan.");
        if (s == null) db.l("subscriptions").add(s = new M().with("user", u.get("id"), "plan", invitation.get("plan")));
        s.put("status", 1L);
        return done();
    }

    // Stations and locks

    private Object stations(M b) {
        List<M> data = new ArrayList<>();
        for (M st : db.<M>l("stations")) {
            if (meters(b.l("location"), st.l("location")) > b.d("distance")) continue;
            long bikes = 0;
            for (M l : db.<M>l("locks")) if (same(l.get("station"), st.get("id")) && activeOn(l) == null) bikes++;
            List<String> plans = new ArrayList<>();
            for (Object p : st.l("plans")) plans.add("/api/plan/" + p + "/");
            data.add(new M().with("id", st.get("id"), "title", st.get("title"), "description", st.get("description"),
                    "capacity", st.get("capacity"), "radius", st.get("radius"), "current_bikes", bikes,
                    "utilization", bikes / st.d("capacity"), "location", point(st.l("location")), "status", 1,
                    "plans", plans, "resource_uri", "/api/station/" + st.get("id") + "/"));
        }
        return new M().with("meta", meta(data), "data", data);
    }

    private Object lockQuery(M u, String query, M b) {
        List<M> list = new ArrayList<>();
        Matcher station = Pattern.compile("station=(\\d+)").matcher(query);
        if (station.find()) {
            for (M l : db.<M>l("locks")) {
                if (same(l.get("station"), station.group(1)) && activeOn(l) == null) list.add(l);
            }
        } else if (query.contains("station__isnull=true")) {
            for (M l : db.<M>l("locks")) {
                M ride = activeOn(l);
                if (l.get("station") == null && (mayUse(u, l) || !l.l("plans").isEmpty())
                        && (ride == null || same(ride.get("user"), u.get("id")))
                        && meters(b.l("location"), l.l("location")) <= b.d("distance")) {
                    list.add(l);
                }
            }
        } else {
            list.add(lockJson(need("locks", b.get("id"), "lock"), u, b.b("all_plans")));
            return new M().with("meta", meta(list), "data", list);
        }
        return locks(u, list);
    }

    private M locks(M u, List<M> list) {
        List<M> data = new ArrayList<>();
        for (M l : list) data.add(lockJson(l, u, false));
        return new M().with("meta", meta(data), "data", data);
    }

    private M lockJson(M l, M u, boolean allPlans) {
        M owner = find("users", "id", l.get("owner_id")), plan = null;
        List<M> plans = new ArrayList<>();
        for (Object p : l.l("plans")) {
            M j = planJson(need("plans", p, "plan"), u);
            plans.add(j);
            // The plan shown is the user's best standing: active, invited, awaiting, inactive, finished.
            if (j.n("status") != 0 && (plan == null || "31245".indexOf(j.s("status")) < "31245".indexOf(plan.s("status")))) plan = j;
        }
        M j = new M().with("id", l.get("id"), "serial_number", l.get("serial_number"), "title", l.get("title"),
                "location", point(l.l("location")), "approximation", l.get("approximation"), "enterprise", l.b("enterprise"),
                "status", l.get("status"), "object_type", "bike", "object", l.get("bike"), "plan", plan,
                "last_activity", l.get("last_activity"), "last_user", l.get("last_user"),
                "resource_uri", "/api/lock/" + l.get("id") + "/", "all_plans", allPlans ? plans : null);
        if (owner != null) {
            j.with("owner", "/api/user/" + owner.get("id") + "/", "owner_id", owner.get("id"),
                    "owner_firstname", owner.get("firstname"), "owner_lastname", owner.get("lastname"),
                    "owner_photo_url", owner.get("photo"), "owner_large_photo_url", owner.get("photo"));
        }
        if (owner == u) j.with("key", l.get("key"), "combination", l.get("combination"));
        return j;
    }

    private List<M> owned(M u) {
        List<M> list = new ArrayList<>();
        for (M l : db.<M>l("locks")) if (same(l.get("owner_id"), u.get("id"))) list.add(l);
        return list;
    }

    private M ownedLock(M u, Object id) {
        M l = need("locks", id, "lock");
        if (!same(l.get("owner_id"), u.get("id"))) throw new Fail(403, "not_lock_owner", "Only the lock's owner may do this.");
        return l;
    }

    private boolean mayUse(M u, M l) {
        M ride = activeOn(l);
        return same(l.get("owner_id"), u.get("id")) || l.l("users").contains(u.get("id"))
                || ride != null && same(ride.get("user"), u.get("id"));
    }

    private static void checkCombination(String combination) {
        if (combination == null || !combination.matches("[1-4]{4}")) {
            throw new Fail(400, "invalid_combination", "The combination must be 4 digits from 1 to 4.");
        }
    }

    private Object updateLock(M u, M b) {
        M l = need("locks", b.get("lock"), "lock");
        String combination = b.s("combination");
        if (!same(l.get("owner_id"), u.get("id"))) {
            // Whoever connected may report that the lock took the combination it was given.
            if (!mayUse(u, l) || b.get("title") != null || !String.valueOf(combination).equals(l.s("combination"))) {
                throw new Fail(403, "not_lock_owner", "Only the lock's owner may do this.");
            }
        } else if (b.get("title") != null) {
            l.put("title", b.get("title"));
        }
        checkCombination(combination);
        l.with("combination", combination, "combination_sync", b.b("combination_sync"));
        return lockJson(l, u, false);
    }

    // Rides ("checkout" starts one, "checkin" ends it)

    private M activeOf(M u) {
        for (M s : db.<M>l("sessions")) if (s.b("active") && same(s.get("user"), u.get("id"))) return s;
        return null;
    }

    private M activeOn(M l) {
        for (M s : db.<M>l("sessions")) if (s.b("active") && same(s.get("lock"), l.get("id"))) return s;
        return null;
    }

    private M session(M u, Object id) {
        M s = find("sessions", "id", id);
        if (s == null || !same(s.get("user"), u.get("id"))) throw new Fail(404, "session_not_found", "No ride " + id + ".");
        return s;
    }

    private M stationAt(List<Object> location) {
        for (M st : db.<M>l("stations")) if (meters(location, st.l("location")) <= st.d("radius")) return st;
        return null;
    }

    private Object checkout(M u, M b) {
        M l = need("locks", b.get("lock"), "lock"), plan = null;
        if (activeOf(u) != null) throw new Fail(400, "user_has_active_session", "End your current rental first.");
        if (activeOn(l) != null) throw new Fail(400, "lock_in_use", "Someone else is riding this bike.");
        for (Object p : l.l("plans")) {
            M s = subscription(u, ((Number) p).longValue());
            if (s != null && s.n("status") == 3) plan = need("plans", p, "plan");
        }
        if (plan == null) throw new Fail(403, "no_active_plan", "Join a plan of this bike to rent it.");
        List<String> messages = new ArrayList<>();
        if (plan.get("warning_message") != null) messages.add(plan.s("warning_message"));
        M s = new M().with("id", nextId++, "user", u.get("id"), "lock", l.get("id"), "plan", plan.get("id"), "active", true,
                "began", now(), "pickup", b.l("location"), "pickup_approximation", b.get("approximation"),
                "pickup_station", l.get("station"), "length", 0.0, "messages", messages);
        db.l("sessions").add(s);
        return sessionJson(s, u);
    }

    private Object checkin(M u, M b) {
        M l = need("locks", b.get("lock"), "lock"), s = activeOf(u);
        if (s == null || !same(s.get("lock"), l.get("id"))) {
            throw new Fail(400, "no_active_session", "You have no rental of this bike to end.");
        }
        M plan = need("plans", s.get("plan"), "plan"), at = stationAt(b.l("location"));
        double penalty = s.get("pickup_station") != null && at == null ? plan.d("out_of_station_return_penalty") : 0;
        double reward = s.get("pickup_station") == null && at != null ? plan.d("out_of_station_pickup_reward") : 0;
        if (penalty > 0 && !b.b("confirmed_penalty")) {
            throw new Fail(400, "penalize_warning", String.format(Locale.US,
                    "Returning the bike outside a station costs %.2f %s. End the rental here anyway?", penalty, plan.s("currency")));
        }
        long seconds = (now() - s.n("began")) / 1000;
        List<String> messages = new ArrayList<>();
        if (penalty > 0) messages.add(String.format(Locale.US, "An out of station penalty of %.2f %s was added.", penalty, plan.s("currency")));
        if (reward > 0) messages.add(String.format(Locale.US, "You earned %.2f %s for bringing the bike to a station.", reward, plan.s("currency")));
        s.with("active", false, "ended", now(), "return", b.l("location"), "return_approximation", b.get("approximation"),
                "duration", seconds, "price", String.format(Locale.US, "%.2f", tariff(plan, seconds) + penalty - reward),
                "messages", messages);
        l.with("station", at == null ? null : at.get("id"), "location", b.l("location"));
        return sessionJson(s, u);
    }

    /**
     * Price by the plan's pricing table: each row is [time with its minutes, fee]; the first row
     * covering the ride sets the price, past the last row its fee is due for every started period.
     */
    private static double tariff(M plan, long seconds) {
        List<List<Object>> rows = plan.l("pricing_table");
        double minutes = Math.ceil(seconds / 60.0);
        if (rows.isEmpty()) return 0;
        for (List<Object> row : rows) if (minutes <= num(row.get(0))) return num(row.get(1));
        List<Object> last = rows.get(rows.size() - 1);
        return num(last.get(1)) * Math.ceil(minutes / num(last.get(0)));
    }

    private M sessionJson(M s, M u) {
        boolean active = s.b("active");
        long seconds = ((active ? now() : s.n("ended")) - s.n("began")) / 1000;
        M plan = need("plans", s.get("plan"), "plan");
        return new M().with("id", s.get("id"), "active", active, "began", iso(s.n("began")),
                "ended", active ? null : iso(s.n("ended")), "duration", seconds,
                "price", active ? String.format(Locale.US, "%.2f", tariff(plan, seconds)) : s.get("price"),
                "length", s.get("length"), "lock_id", s.get("lock"), "lock", lockJson(need("locks", s.get("lock"), "lock"), u, false),
                "plan", planJson(plan, u), "pickup_location", s.get("pickup"), "return_location", s.get("return"),
                "checkout_location", point(s.l("pickup")), "checkin_location", point(s.l("return")),
                "checkout_approximation", s.get("pickup_approximation"), "checkin_approximation", s.get("return_approximation"),
                "checkin_photo", s.get("photo"), "checkin_photo_url", s.get("photo") == null ? null : media + "/" + s.get("photo"),
                "rate", s.get("rate"), "messages", s.get("messages"), "resource_uri", "/api/usage_session/" + s.get("id") + "/");
    }

    private Object rate(M u, M b) {
        M s = session(u, b.get("session"));
        if (s.b("active")) throw new Fail(400, "session_active", "End the rental before rating it.");
        if (b.n("rate") < 1 || b.n("rate") > 5) throw new Fail(400, "invalid_rate", "A rating is 1 to 5 stars.");
        s.put("rate", b.get("rate"));
        return done();
    }

    private Object trace(M u, M b) {
        M s = activeOf(u);
        if (s == null) throw new Fail(400, "no_active_session", "There is no rental to trace.");
        List<M> points = s.l("trace");
        List<Object> location = b.l("location");
        List<Object> from = points.isEmpty() ? s.<Object>l("pickup") : points.get(points.size() - 1).<Object>l("location");
        s.put("length", s.d("length") + meters(from, location));
        points.add(new M().with("location", location, "time", iso(now())));
        return done();
    }

    // The lock over BLE: probe, challenge (user_auth), lock's answer (lock_auth), state, registration

    private M event(M u, String kind, M l) {
        M e = new M().with("kind", kind, "lock", l.get("id"), "time", iso(now()));
        u.l("lock_events").add(e);
        return e;
    }

    private M lastEvent(M u, String kind, M l) {
        List<M> events = u.l("lock_events");
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).s("kind").equals(kind) && same(events.get(i).get("lock"), l.get("id"))) return events.get(i);
        }
        return null;
    }

    private Object probe(M u, M b) {
        M l = need("locks", b.get("serial_number"), "lock", "serial_number");
        event(u, "probe", l).put("rssi", b.get("rssi"));
        // Permitted: the user may connect now (a lock without an owner may be claimed). Forbidden:
        // someone else rides it. Neither: a bike with plans is offered to the user, others are not.
        if (l.get("owner_id") == null || mayUse(u, l)) return new M().with("permitted", true, "lock", lockJson(l, u, false));
        if (activeOn(l) != null) return new M().with("permitted", false);
        return new M().with("lock", l.l("plans").isEmpty() ? null : lockJson(l, u, false));
    }

    private Object userAuth(M u, M b) {
        M l = need("locks", b.get("serial_number"), "lock", "serial_number");
        if (l.get("owner_id") != null && !mayUse(u, l)) throw new Fail(403, "user_not_permitted", "You may not open this lock.");
        String token = challengeResponse(l.s("key"), b.s("challenge"));
        event(u, "user_auth", l).with("challenge", b.get("challenge"), "token", token);
        return new M().with("answer", new M().with("lock", l.get("id"), "registrable", l.get("owner_id") == null,
                "token", token, "combination", l.b("combination_sync") ? null : l.get("combination")));
    }

    /**
     * The lock proves itself by encrypting, with its key, the challenge response the phone wrote
     * to it, the same AES way the phone answers a challenge.
     */
    private Object lockAuth(M u, M b) {
        M l = need("locks", b.get("lock"), "lock"), auth = lastEvent(u, "user_auth", l);
        if (auth == null) throw new Fail(403, "user_auth_required", "The lock's challenge was not answered first.");
        if (!hex(aes(unhex(l.s("key")), unhex(auth.s("token")))).equalsIgnoreCase(b.s("challenge"))) {
            throw new Fail(403, "lock_auth_failed", "The lock could not be authenticated.");
        }
        event(u, "lock_auth", l).put("challenge", b.s("challenge"));
        if (l.get("owner_id") == null) throw new Fail(400, "lock_has_no_owner", "This lock has no owner.");
        l.with("last_user", u.get("id"), "last_activity", iso(now()));
        return done();
    }

    private Object updateState(M u, M b) {
        M l = need("locks", b.get("lock"), "lock");
        if (!mayUse(u, l)) throw new Fail(403, "user_not_permitted", "You may not use this lock.");
        event(u, "update_state", l).put("state", b.get("state"));
        // State -1 only reports a better location.
        if (b.n("state") >= 0) l.put("status", b.get("state"));
        if (!b.l("location").isEmpty()) l.with("location", b.l("location"), "approximation", b.get("approximation"));
        l.with("last_user", u.get("id"), "last_activity", iso(now()));
        return done();
    }

    private Object registerOwner(M u, M b) {
        M l = need("locks", b.get("lock"), "lock"), auth = lastEvent(u, "lock_auth", l);
        if (l.get("owner_id") != null) throw new Fail(400, "lock_has_owner", "This lock already has an owner.");
        if (auth == null || !auth.s("challenge").equalsIgnoreCase(b.s("challenge"))) {
            throw new Fail(403, "invalid_challenge", "Connect to the lock again to register it.");
        }
        checkCombination(b.s("combination"));
        l.with("owner_id", u.get("id"), "title", b.get("title"), "combination", b.get("combination"), "combination_sync", false);
        if (b.l("location").get(0) != null) l.with("location", b.l("location"), "approximation", b.get("approximation"));
        return done();
    }

    private Object checkVersion(M b) {
        boolean firmware = "Firmware".equals(b.s("platform"));
        String current = b.s("current_version");
        M latest = null;
        boolean critical = false;
        for (M v : db.<M>l(firmware ? "firmware" : "app_versions")) {
            if (latest == null || compareVersions(v.s("version"), latest.s("version")) > 0) latest = v;
            critical |= v.b("critical") && compareVersions(v.s("version"), current) > 0;
        }
        return new M().with("latest_version", latest.get("version"), "critical", critical,
                "updated", compareVersions(current, latest.s("version")) >= 0,
                "url", firmware ? media + "/firmware/" + latest.s("version") + ".zip" : latest.get("url"));
    }

    private static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\D+"), y = String.valueOf(b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    // Uploads: sign_upload signs a name and a date, the media PUT must carry both.

    private Object signUpload(M u, M b) {
        String filename = "u" + u.get("id") + "-" + nextId++ + ("application/json".equals(b.s("content-type")) ? ".json" : ".jpeg");
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneOffset.UTC));
        M up = new M().with("date", date, "filename", filename, "signature", sign("PUT\n" + date + "\n/" + filename));
        M record = new M().with("user", u.get("id"));
        record.putAll(up);
        uploads.put(filename, record);
        return up;
    }

    private byte[] uploaded(M u, String filename) {
        M up = uploads.get(filename);
        if (up == null || !same(up.get("user"), u.get("id")) || !store.containsKey(filename)) {
            throw new Fail(404, "upload_not_found", "Nothing was uploaded as " + filename + ".");
        }
        return store.get(filename);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The lock's AES, as the phone computes it: the phone's "encrypt" runs the cipher in decrypt
    // mode on the reversed bytes and reverses the result.

    static String challengeResponse(String keyHex, String challengeHex) {
        byte[] challenge = unhex(challengeHex);
        if (BASIC_CHALLENGE.equals(hex(challenge))) {
            return hex(new BigInteger(1, challenge).subtract(BigInteger.TEN).toByteArray());
        }
        return hex(aes(unhex(keyHex), challenge));
    }

    static byte[] aes(byte[] key, byte[] value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return reverse(cipher.doFinal(reverse(value)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }

    static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** 16 bytes, right-aligned like the phone's Bytes16: longer input keeps its last 16 bytes. */
    static byte[] unhex(String hex) {
        byte[] raw = bytes(hex), bytes = new byte[16];
        int n = Math.min(16, raw.length);
        System.arraycopy(raw, raw.length - n, bytes, 16 - n, n);
        return bytes;
    }

    static String hex(byte[] bytes) {
        return String.format("%032x", new BigInteger(1, bytes).mod(BigInteger.ONE.shiftLeft(128)));
    }

    // Helpers

    private static Object normal(Object o) {
        if (o instanceof Map) {
            M m = new M();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put((String) e.getKey(), normal(e.getValue()));
            return m;
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object x : (List<?>) o) list.add(normal(x));
            return list;
        }
        return o instanceof Double && (Double) o == Math.rint((Double) o) ? (Object) ((Double) o).longValue() : o;
    }

    private M find(String list, String key, Object value) {
        for (M m : db.<M>l(list)) if (value != null && String.valueOf(value).equalsIgnoreCase(m.s(key))) return m;
        return null;
    }

    private M need(String list, Object value, String what) {
        return need(list, value, what, "id");
    }

    private M need(String list, Object value, String what, String key) {
        M m = find(list, key, value);
        if (m == null) throw new Fail(404, what + "_not_found", "No " + what + " " + value + ".");
        return m;
    }

    /** A user by the email they sign in with or by one of their verified emails. */
    private M byEmail(String email) {
        for (M u : db.<M>l("users")) {
            if (String.valueOf(email).equalsIgnoreCase(u.s("email")) || containsIgnoreCase(u.l("emails"), email)) return u;
        }
        return null;
    }

    private static boolean containsIgnoreCase(List<Object> list, String value) {
        for (Object o : list) if (((String) o).equalsIgnoreCase(value)) return true;
        return false;
    }

    private static boolean removeIgnoreCase(List<Object> list, String value) {
        for (Object o : list) if (((String) o).equalsIgnoreCase(value)) return list.remove(o);
        return false;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private M mail(String to, String kind) {
        M m = new M().with("to", to, "kind", kind, "time", iso(now()));
        db.l("mails").add(m);
        return m;
    }

    private static M done() {
        return new M().with("done", "successful");
    }

    private static M meta(List<?> data) {
        return new M().with("total_count", data.size());
    }

    private static M point(List<Object> coordinates) {
        return coordinates.isEmpty() ? null : new M().with("type", "Point", "coordinates", coordinates);
    }

    /** Great-circle distance in metres of two [longitude, latitude] points. */
    private static double meters(List<Object> a, List<Object> b) {
        double lat1 = Math.toRadians(num(a.get(1))), lat2 = Math.toRadians(num(b.get(1)));
        double cos = Math.sin(lat1) * Math.sin(lat2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.cos(Math.toRadians(num(b.get(0)) - num(a.get(0))));
        return 6371000 * Math.acos(Math.min(1, cos));
    }

    /** A number, or the first number written in a text such as "Up to 30 min". */
    private static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        Matcher m = NUMBER.matcher(String.valueOf(o));
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
