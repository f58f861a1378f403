// A stand-in for the laundromat's backend server. The real backend commands the washing machines
// and is not rebuilt here. This is a plain in-memory HTTP server (JDK only) answering every call the
// app's WebService makes under /api (config_api_url) and /oauth (config_auth_url), so the app's code
// can run: from tests in the same JVM (shared(), reset() and the test hooks at the end) or alone:
//   java com.drasalia.android.londris.stubs.LaundromatStandIn [port]      (default 8089)
// Card payments are a billing stand-in: a payment stays pending until a test marks it paid or failed.
package com.drasalia.android.londris.stubs;

import static com.drasalia.android.londris.stubs.Json.arr;
import static com.drasalia.android.londris.stubs.Json.money;
import static com.drasalia.android.londris.stubs.Json.obj;

import com.drasalia.android.londris.stubs.Catalog.CoinPackage;
import com.drasalia.android.londris.stubs.Catalog.Location;
import com.drasalia.android.londris.stubs.Catalog.Machine;
import com.drasalia.android.londris.stubs.Catalog.Program;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public final class LaundromatStandIn {
    public static final int DEFAULT_PORT = 8089;
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String[] HOURS = {"08:00", "10:00", "12:00", "14:00", "16:00", "18:00", "20:00"};
    private static final long TOKEN_LIFETIME_MS = 3600_000L;
    private static final long HOLD_MS = 900_000L; // a simple booking holds its machine 15 minutes
    private static LaundromatStandIn shared;

    // ---- state ------------------------------------------------------------------------------

    private static final class User {
        final Map<String, Object> profile = new LinkedHashMap<>(); // as GET /api/profile shows it
        String password, pushToken = "";
        BigDecimal wallet = BigDecimal.ZERO;
        Session lastSession;
        final List<String> tickets = new ArrayList<>();

        String email() { return (String) profile.get("email"); }
    }

    private record Token(User user, long expiresAt) {}

    private static final class Session {
        String id, coupon;
        User user;
        long locationId;
        boolean paid;
        Map<String, String> invoice;
        CoinPackage coinPackage; // the one picked for this session
        final List<Item> items = new ArrayList<>();
    }

    private static final class Item {
        String type, name;
        long id;
        int amount = 1;
        BigDecimal price = BigDecimal.ZERO;
        Program program; // machines only
    }

    private static final class Payment {
        long id;
        User user;
        Session session;   // a cart payment, or
        CoinPackage coins; // a washcoin package
        BigDecimal amount;
        String status = "pending";
    }

    private static final class Booking {
        User user;
        Machine machine;
        boolean extended;
        String date = "", hour = "";
        long heldUntil; // simple bookings only
    }

    private static final class Order {
        long id;
        User user;
        Location location;
        BigDecimal price;
        String date;
        final Map<Long, Long> runningUntil = new LinkedHashMap<>(); // machine id -> end (ms)
    }

    private final Map<String, User> users = new LinkedHashMap<>(); // key: lower-case email
    private final Map<String, Token> accessTokens = new LinkedHashMap<>();
    private final Map<String, User> refreshTokens = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<Long, Payment> payments = new LinkedHashMap<>();
    private final List<Booking> bookings = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private Map<String, String> lastForm = Map.of(), lastHeaders = Map.of();
    private String replacementApp;
    private boolean startMachinesFails;
    private long lastPaymentId;
    private long seq; // ids of sessions, payments, orders, tokens; never reset, so ids stay unique
    private volatile boolean down;

    // ---- server -----------------------------------------------------------------------------

    private enum Auth { NONE, TOKEN, SESSION }

    private interface Handler { Reply handle(Call c); }

    private record Route(String method, String[] parts, Auth auth, Handler handler) {}

    private record Reply(int status, String type, String body) {}

    private static final class Call {
        String method, path, rawQuery;
        Map<String, String> query, form, headers;
        final List<String> args = new ArrayList<>();
        User user;
        Session session;

        String f(String key) { return form.getOrDefault(key, ""); }
        String q(String key) { return query.getOrDefault(key, ""); }
        String h(String key) { return headers.getOrDefault(key, ""); }
        long arg(int i) { return Long.parseLong(args.get(i)); }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final List<Route> routes = new ArrayList<>();

    private LaundromatStandIn(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "laundromat-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        defineRoutes();
        reset();
        // started from a daemon thread, so the server's dispatcher thread is a daemon too and never
        // keeps a test JVM alive; main() keeps its own thread waiting instead
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts a stand-in on 127.0.0.1:port. */
    public static LaundromatStandIn start(int port) {
        try {
            return new LaundromatStandIn(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the laundromat stand-in on port " + port, e);
        }
    }

    /** The one stand-in for the tests of this JVM, started on 127.0.0.1:8089 at the first call. */
    public static synchronized LaundromatStandIn shared() {
        if (shared == null) shared = start(DEFAULT_PORT);
        return shared;
    }

    public static void main(String[] args) throws InterruptedException {
        LaundromatStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Laundromat stand-in on " + standIn.baseUrl() + " (API /api, auth /oauth)");
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (LaundromatStandIn.class) {
            if (shared == this) shared = null;
        }
    }

    public int port() { return port; }

    public String baseUrl() { return "http://127.0.0.1:" + port; }

    private void serve(HttpExchange ex) {
        try {
            if (down) return; // closed below without an answer: the client sees a network error
            Call c = new Call();
            c.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            c.path = ex.getRequestURI().getPath();
            c.rawQuery = ex.getRequestURI().getRawQuery();
            c.query = Json.parseForm(c.rawQuery);
            c.form = Json.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            c.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> c.headers.put(k, v.isEmpty() ? "" : v.get(0)));
            Reply reply;
            try {
                reply = dispatch(c);
            } catch (RuntimeException e) {
                reply = status(500, obj("errors", arr(String.valueOf(e))));
            }
            byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private synchronized Reply dispatch(Call c) {
        requestLog.add(c.method + " " + c.path);
        lastHeaders = c.headers;
        if (!c.form.isEmpty()) lastForm = c.form;
        long now = System.currentTimeMillis();
        bookings.removeIf(b -> !b.extended && b.heldUntil < now);
        String[] parts = c.path.split("/", -1);
        for (Route r : routes) {
            if (!r.method.equals(c.method) || !matches(r.parts, parts, c.args)) continue;
            Reply refused = r.auth == Auth.NONE ? null : authorize(c, r.auth == Auth.SESSION);
            if (refused != null) return refused;
            try {
                return r.handler.handle(c);
            } catch (NumberFormatException e) {
                return status(400, obj("errors", arr("Bad request")));
            }
        }
        return status(404, obj("errors", arr("Not found")));
    }

    private static boolean matches(String[] pattern, String[] parts, List<String> args) {
        args.clear();
        if (pattern.length != parts.length) return false;
        for (int i = 0; i < parts.length; i++) {
            if (pattern[i].equals("{}") && !parts[i].isEmpty()) args.add(parts[i]);
            else if (!pattern[i].equals(parts[i])) return false;
        }
        return true;
    }

    private Reply authorize(Call c, boolean needsSession) {
        String auth = c.h("Authorization");
        Token token = accessTokens.get(auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
        String problem = token == null ? "invalid" : token.expiresAt <= System.currentTimeMillis() ? "expired" : null;
        if (problem != null) return status(401, obj("error", "invalid_token",
                "error_description", "The access token provided " + (problem.equals("invalid") ? "is invalid" : "has expired")));
        c.user = token.user;
        if (!needsSession) return null;
        c.session = sessions.get(c.h("X-Session-Id"));
        return c.session != null && c.session.user == c.user ? null : status(400, obj("errors", arr("Session not found")));
    }

    private static Reply ok(Object json) { return status(200, json); }

    private static Reply status(int code, Object json) { return new Reply(code, JSON, Json.write(json)); }

    private static Reply success(boolean success) { return ok(obj("success", success)); }

    private static Reply text(int code, String type, String body) { return new Reply(code, type + "; charset=UTF-8", body); }

    private void on(String method, String pattern, Auth auth, Handler handler) {
        routes.add(new Route(method, pattern.replaceAll("\\{\\w*}", "{}").split("/", -1), auth, handler));
    }

    private void defineRoutes() {
        // no authorization
        on("POST", "/oauth/token", Auth.NONE, this::token);
        on("POST", "/api/user/register", Auth.NONE, this::register);
        on("GET", "/api/user/terms", Auth.NONE, c -> ok(obj("text", arr("<p>Terms and conditions</p>",
                "<p>Machines start only after payment. A booking holds a machine for 15 minutes.</p>"))));
        on("GET", "/api/info/faq", Auth.NONE, c -> ok(arr(
                obj("id", 1, "question", "How do I start a machine?", "answer", "Pick a machine and a program, then pay."),
                obj("id", 2, "question", "What are washcoins?", "answer", "Prepaid credit kept in your wallet."))));
        on("GET", "/api/check-update", Auth.NONE, c -> ok(replacementApp == null ? obj() : obj("new_app", replacementApp)));
        on("GET", "/api/catalog/locations", Auth.NONE, c -> ok(Catalog.LOCATIONS.stream().map(l -> obj("id", l.id(),
                "name", l.name(), "onlyPreferred", l.onlyPreferred(), "coordinates", obj("lat", l.lat(), "lng", l.lng()))).toList()));
        on("POST", "/api/user/forgot-password", Auth.NONE, c -> users.containsKey(key(c.f("form[email]")))
                ? success(true) : status(400, obj("errors", obj("email", "Unknown email"))));
        on("POST", "/api/user/sms-confirmation", Auth.NONE, c -> success("1234".equals(c.f("form[code]"))));
        on("GET", "/api/assets/active-languages", Auth.NONE,
                c -> ok(arr(obj("code", "en", "name", "English"), obj("code", "lv", "name", "Latviešu"))));
        on("GET", "/pay/{id}", Auth.NONE, this::payPage);
        on("GET", "/invoices/{file}", Auth.NONE, this::invoiceFile);

        // access token only
        on("GET", "/api/profile", Auth.TOKEN, c -> ok(profileJson(c.user)));
        on("POST", "/api/profile/edit", Auth.TOKEN, this::editProfile);
        on("DELETE", "/api/profile", Auth.TOKEN, this::deleteProfile);
        on("GET", "/api/profile/wallet-balance", Auth.TOKEN, c -> ok(obj("wallet_balance", money(c.user.wallet))));
        on("POST", "/api/profile/support", Auth.TOKEN, c -> success(!c.f("form[text]").isBlank() && c.user.tickets.add(c.f("form[text]"))));
        on("POST", "/api/profile/register-push", Auth.TOKEN, c -> {
            c.user.pushToken = c.f("token");
            return success(true);
        });
        on("GET", "/api/profile/has-stored-card", Auth.TOKEN, c -> success(false));
        on("GET", "/api/profile/last-order-location", Auth.TOKEN, c -> ok(obj("locationId",
                userOrders(c.user).stream().reduce((a, b) -> b).map(o -> o.location.id()).orElse(0L))));
        on("GET", "/api/profile/current-bookings", Auth.TOKEN, this::currentBookings);
        on("GET", "/api/profile/current-orders", Auth.TOKEN, this::currentOrders);
        on("GET", "/api/profile/order-history", Auth.TOKEN, c -> ok(userOrders(c.user).stream()
                .sorted(Comparator.comparingLong((Order o) -> o.id).reversed()).map(o -> obj("id", o.id,
                        "price_total", money(o.price), "date", o.date, "location", o.location.name())).toList()));
        on("POST", "/api/checkout/extend-lock", Auth.TOKEN, c -> {
            long until = System.currentTimeMillis() + HOLD_MS;
            bookings.stream().filter(b -> b.user == c.user && !b.extended).forEach(b -> b.heldUntil = until);
            return success(true);
        });
        on("POST", "/api/external-lockers/init", Auth.TOKEN, this::initLocker);
        // sent with the session headers, but it is what starts a session: only the token is checked
        on("POST", "/api/checkout/start-session", Auth.TOKEN, this::startSession);

        // access token and a session of that user
        on("GET", "/api/catalog/menu", Auth.SESSION, this::menu);
        on("GET", "/api/catalog/machines/{type}", Auth.SESSION, this::machines);
        on("GET", "/api/catalog/programs/{machineId}", Auth.SESSION, this::programs);
        on("GET", "/api/catalog/detergents", Auth.SESSION, c -> ok(Catalog.DETERGENTS.stream().map(d -> obj("id", d.id(),
                "name", d.name(), "price", d.price(), "description", d.description())).toList()));
        on("GET", "/api/catalog/coin-packages", Auth.SESSION, c -> ok(Catalog.COIN_PACKAGES.stream().map(p -> obj("id", p.id(),
                "name", p.name(), "description", p.description(), "price", p.price(), "creditCount", p.creditCount())).toList()));
        on("GET", "/api/news/list", Auth.TOKEN, c -> ok("1".equals(c.q("location_id"))
                ? arr(obj("name", "Opening hours", "text", "Open every day 7:00-23:00")) : arr()));
        on("POST", "/api/checkout/select-machine", Auth.SESSION, this::selectMachine);
        on("POST", "/api/checkout/select-program", Auth.SESSION, this::selectProgram);
        on("POST", "/api/checkout/select-detergent", Auth.SESSION, this::selectDetergent);
        on("GET", "/api/checkout/cart", Auth.SESSION, c -> ok(cartJson(c.session)));
        on("POST", "/api/checkout/apply-coupon", Auth.SESSION, this::applyCoupon);
        on("POST", "/api/checkout/machines/remove/{id}", Auth.SESSION, c -> removeItem(c, "machine"));
        on("POST", "/api/checkout/detergents/remove/{id}", Auth.SESSION, c -> removeItem(c, "detergent"));
        on("GET", "/api/checkout/confirm-cart", Auth.SESSION, c -> success(!c.session.items.isEmpty()));
        on("POST", "/api/checkout/need-invoice", Auth.SESSION, c -> {
            if (c.f("form[invoice_company_name]").isBlank()) return ok(obj("success", false,
                    "errors", obj("invoice_company_name", "Company name is required")));
            c.session.invoice = c.form;
            return success(true);
        });
        on("GET", "/api/checkout/payment-types", Auth.SESSION,
                c -> ok(arr(obj("id", "card", "name", "Card"), obj("id", "banklink", "name", "Bank link"))));
        on("GET", "/api/checkout/coin-package-payment-types", Auth.SESSION, c -> ok(arr(obj("id", "card", "name", "Card"))));
        on("POST", "/api/checkout/start-cc-transaction", Auth.SESSION, this::startTransaction);
        on("GET", "/api/checkout/check-payment/{id}", Auth.SESSION, c -> {
            Payment p = payments.get(c.arg(0));
            return p == null || p.user != c.user ? status(404, obj("errors", arr("Payment not found"))) : ok(obj("status", p.status));
        });
        on("POST", "/api/checkout/select-coin-package", Auth.SESSION, c -> {
            c.session.coinPackage = Catalog.coinPackage(Long.parseLong(c.f("form[package_id]")));
            return success(c.session.coinPackage != null);
        });
        on("POST", "/api/checkout/checkout-coin-package", Auth.SESSION, c -> {
            CoinPackage pkg = Catalog.coinPackage(Long.parseLong(c.f("form[package_id]")));
            if (pkg == null) return status(400, obj("errors", obj("package_id", "Unknown package")));
            return redirect(newPayment(c.user, null, pkg, new BigDecimal(pkg.price())));
        });
        on("POST", "/api/checkout/start", Auth.SESSION, this::startMachines);
        on("GET", "/api/checkout/users-bookings", Auth.SESSION, this::usersBookings);
        on("POST", "/api/checkout/make-booking/{machineId}", Auth.SESSION, this::makeBooking);
        on("GET", "/api/checkout/machines-status-by-hour", Auth.SESSION, this::statusByHour);
        on("POST", "/api/checkout/make-extended-booking", Auth.SESSION, this::makeExtendedBooking);
        on("GET", "/api/checkout/extended-bookings-for-location", Auth.SESSION, this::extendedBookings);
        on("GET", "/api/profile/invoice/{orderId}", Auth.SESSION, c -> {
            Order o = userOrders(c.user).stream().filter(x -> x.id == c.arg(0)).findFirst().orElse(null);
            return o == null ? success(false) : ok(obj("success", true, "download_url", baseUrl() + "/invoices/" + o.id + ".pdf"));
        });
    }

    // ---- accounts ---------------------------------------------------------------------------

    private static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    private static String randomToken(String prefix, long n) {
        return prefix + n + "-" + Long.toHexString(ThreadLocalRandom.current().nextLong());
    }

    private Map<String, Object> issueTokens(User u) {
        String access = randomToken("at", ++seq), refresh = randomToken("rt", ++seq);
        accessTokens.put(access, new Token(u, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        refreshTokens.put(refresh, u);
        return obj("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in", 3600);
    }

    private Reply token(Call c) {
        User u;
        switch (c.f("grant_type")) {
            case "password" -> {
                u = users.get(key(c.f("username")));
                if (u == null || !u.password.equals(c.f("password"))) return status(400, obj("error", "invalid_grant",
                        "error_description", "Invalid username and password combination"));
            }
            case "refresh_token" -> {
                u = refreshTokens.remove(c.f("refresh_token")); // a refresh token is good for one grant
                if (u == null) return status(400, obj("error", "invalid_grant", "error_description", "Invalid refresh token"));
            }
            default -> {
                return status(400, obj("error", "unsupported_grant_type", "error_description", "Unsupported grant type"));
            }
        }
        return ok(issueTokens(u));
    }

    private static User newUser(String email, String password, long locationId) {
        User u = new User();
        u.password = password;
        for (String field : List.of("email", "first_name", "last_name", "phone", "is_company", "company_name",
                "company_code", "address", "company_vat", "newsletter", "send_notifications")) u.profile.put(field, "");
        u.profile.putAll(obj("email", email, "is_company", false, "newsletter", false, "send_notifications", false,
                "default_location_id", locationId));
        return u;
    }

    private Reply register(Call c) {
        Map<String, Object> errors = new LinkedHashMap<>();
        String email = c.f("form[email]").trim(), password = c.f("form[password]");
        if (email.isEmpty()) errors.put("email", "Email is required");
        else if (users.containsKey(key(email))) errors.put("email", "This email is already registered");
        if (password.isEmpty()) errors.put("password", "Password is required");
        else if (!password.equals(c.f("form[password2]"))) errors.put("password", "Passwords do not match");
        if (!"1".equals(c.f("form[terms]"))) errors.put("terms", "The terms must be accepted");
        if (!errors.isEmpty()) return status(400, obj("errors", errors));
        User u = newUser(email, password, locationOr(c.f("form[default_location_id]"), Catalog.firstOpenLocationId()));
        fillProfile(u, c.form, "form[vat_code]");
        users.put(key(email), u);
        return success(true);
    }

    /** Copies the profile fields present in the form; absent ones keep their value. */
    private static void fillProfile(User u, Map<String, String> form, String vatKey) {
        for (String field : List.of("first_name", "last_name", "phone", "company_name", "company_code", "address")) {
            if (form.containsKey("form[" + field + "]")) u.profile.put(field, form.get("form[" + field + "]"));
        }
        if (form.containsKey(vatKey)) u.profile.put("company_vat", form.get(vatKey));
        for (String flag : List.of("is_company", "newsletter", "send_notifications")) {
            if (form.containsKey("form[" + flag + "]")) u.profile.put(flag, "1".equals(form.get("form[" + flag + "]")));
        }
    }

    /** The id of a known location, else the fallback ("null", "", "0" or an unknown id). */
    private static long locationOr(String raw, long fallback) {
        try {
            long id = Long.parseLong(raw.trim());
            return Catalog.location(id) != null ? id : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, Object> profileJson(User u) {
        Map<String, Object> json = new LinkedHashMap<>(u.profile);
        json.put("wallet_balance", money(u.wallet));
        return json;
    }

    private Reply editProfile(Call c) {
        User u = c.user;
        String password = c.f("form[password]"), email = c.f("form[email]").trim();
        if (!password.isEmpty() && !password.equals(c.f("form[password2]"))) {
            return ok(obj("success", false, "errors", obj("password", "Passwords do not match")));
        }
        if (!email.isEmpty() && !key(email).equals(key(u.email()))) {
            if (users.containsKey(key(email))) return ok(obj("success", false, "errors", obj("email", "This email is already registered")));
            users.remove(key(u.email()));
            u.profile.put("email", email);
            users.put(key(email), u);
        }
        fillProfile(u, c.form, "form[company_vat]");
        String location = c.f("form[default_location_id]"); // "0" means: keep
        u.profile.put("default_location_id", locationOr(location, (Long) u.profile.get("default_location_id")));
        if (!password.isEmpty()) u.password = password;
        return success(true);
    }

    private Reply deleteProfile(Call c) {
        User u = c.user;
        users.remove(key(u.email()));
        accessTokens.values().removeIf(t -> t.user == u);
        refreshTokens.values().removeIf(x -> x == u);
        sessions.values().removeIf(s -> s.user == u);
        bookings.removeIf(b -> b.user == u);
        return success(true);
    }

    // ---- catalog and cart -------------------------------------------------------------------

    private Reply startSession(Call c) {
        Location l = Catalog.location(locationOr(c.h("X-Location-Id"), 0));
        if (l == null) return status(400, obj("errors", arr("Location not found")));
        Session s = new Session();
        s.id = "s" + (++seq);
        s.user = c.user;
        s.locationId = l.id();
        sessions.put(s.id, s);
        c.user.lastSession = s;
        return ok(obj("sessionId", s.id));
    }

    private Reply menu(Call c) {
        Location l = Catalog.location(c.session.locationId);
        return ok(obj("hasDetergents", true, "hasWashers", true, "hasDryers", true, "hasBasicReservation", l.basicReservation(),
                "hasExtendedReservation", l.extendedReservation(), "hasExternalLockers", true, "hasWashCoins", l.washCoins()));
    }

    private Reply machines(Call c) {
        String type = c.args.get(0);
        int t = type.startsWith("washer") ? Catalog.WASHER : type.startsWith("dryer") ? Catalog.DRYER : 0;
        if (t == 0) return status(404, obj("errors", arr("Not found")));
        return ok(Catalog.MACHINES.stream().filter(m -> m.locationId() == c.session.locationId && m.type() == t)
                .map(m -> machineJson(m, c.user)).toList());
    }

    private Reply programs(Call c) {
        Machine m = Catalog.machine(c.arg(0));
        return ok(m == null ? arr() : Catalog.programs(m).stream().map(p -> obj("id", p.id(), "price", p.price(),
                "temperature", p.temperature(), "duration", p.duration(), "name", p.name(), "description", p.description())).toList());
    }

    private Map<String, Object> machineJson(Machine m, User me) {
        Booking held = bookings.stream().filter(b -> !b.extended && b.machine == m).findFirst().orElse(null);
        Booking extra = bookings.stream().filter(b -> b.extended && b.machine == m)
                .min(Comparator.comparing(b -> b.date + " " + b.hour)).orElse(null);
        long secLeft = Math.max(0, (runningUntil(m) - System.currentTimeMillis()) / 1000);
        boolean busy = secLeft > 0;
        return obj("id", m.id(), "name", m.name(), "size", m.size(), "isBroken", false, "isAvailable", !busy, "isBusy", busy,
                "isReserved", held != null, "isReservedForMe", held != null && held.user == me,
                "statusName", busy ? "Busy" : held != null ? "Reserved" : "Free", "secLeft", secLeft, "type", m.type(),
                "showLeftTime", busy, "manufacturerCode", "", "hasExtraReservation", extra != null,
                "hasExtraReservationForMe", extra != null && extra.user == me,
                "extraReservationTime", extra == null ? "" : extra.date + " " + extra.hour);
    }

    private long runningUntil(Machine m) {
        return orders.stream().mapToLong(o -> o.runningUntil.getOrDefault(m.id(), 0L)).max().orElse(0L);
    }

    /** A machine of the session's location, or null. */
    private static Machine machineAt(Session s, long id) {
        Machine m = Catalog.machine(id);
        return m != null && m.locationId() == s.locationId ? m : null;
    }

    /** The cart's item of that type and id, added (price 0) when missing. */
    private static Item item(Session s, String type, long id, String name) {
        for (Item i : s.items) if (i.type.equals(type) && i.id == id) return i;
        Item i = new Item();
        i.type = type;
        i.id = id;
        i.name = name;
        s.items.add(i);
        return i;
    }

    private Reply selectMachine(Call c) {
        Machine m = machineAt(c.session, Long.parseLong(c.f("form[machine_id]")));
        if (m != null) item(c.session, "machine", m.id(), m.name());
        return success(m != null);
    }

    private Reply selectProgram(Call c) {
        Machine m = machineAt(c.session, Long.parseLong(c.f("form[machine_id]")));
        Program p = m == null ? null : Catalog.program(m, Long.parseLong(c.f("form[program_id]")));
        if (p == null) return success(false);
        Item i = item(c.session, "machine", m.id(), m.name());
        i.program = p;
        i.name = m.name() + " · " + p.name();
        i.price = new BigDecimal(p.price());
        return success(true);
    }

    private Reply selectDetergent(Call c) {
        Catalog.Detergent d = Catalog.detergent(Long.parseLong(c.f("form[detergent_id]")));
        int amount = Integer.parseInt(c.f("form[amount]"));
        if (d == null || amount <= 0) return success(false);
        Item i = item(c.session, "detergent", d.id(), d.name());
        i.amount = i.price.signum() == 0 ? amount : i.amount + amount; // the same detergent again adds up
        i.price = new BigDecimal(d.price()).multiply(BigDecimal.valueOf(i.amount));
        return success(true);
    }

    private Reply removeItem(Call c, String type) {
        long id = c.arg(0);
        return success(c.session.items.removeIf(i -> i.type.equals(type) && i.id == id));
    }

    private Reply applyCoupon(Call c) {
        String code = c.f("form[coupon]").trim().toUpperCase(Locale.ROOT);
        if (!code.equals("SAVE1") && !code.equals("FREEWASH")) return status(400, obj("errors", obj("coupon", "Unknown coupon code")));
        c.session.coupon = code;
        return success(true);
    }

    private Reply initLocker(Call c) {
        Session s = c.user.lastSession;
        if (s != null) item(s, "locker", 1, "Locker").price = new BigDecimal("1.50");
        return success(s != null);
    }

    private static BigDecimal subtotal(Session s) {
        return s.items.stream().map(i -> i.price).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static BigDecimal discount(Session s) {
        if ("FREEWASH".equals(s.coupon)) return subtotal(s);
        return "SAVE1".equals(s.coupon) ? subtotal(s).min(BigDecimal.ONE) : BigDecimal.ZERO;
    }

    private static BigDecimal total(Session s) { return subtotal(s).subtract(discount(s)); }

    private static Map<String, Object> cartJson(Session s) {
        BigDecimal total = total(s); // VAT is 21 %, included in the price
        BigDecimal vat = total.multiply(BigDecimal.valueOf(21)).divide(BigDecimal.valueOf(121), 2, RoundingMode.HALF_UP);
        return obj("items", s.items.stream().map(i -> obj("id", i.id, "type", i.type, "name", i.name, "amount", i.amount,
                "price", money(i.price))).toList(), "discount", money(discount(s)), "vat", money(vat), "price", money(total));
    }

    // ---- payments and orders ----------------------------------------------------------------

    private Payment newPayment(User u, Session s, CoinPackage coins, BigDecimal amount) {
        Payment p = new Payment();
        p.id = lastPaymentId = ++seq;
        p.user = u;
        p.session = s;
        p.coins = coins;
        p.amount = amount;
        payments.put(p.id, p);
        return p;
    }

    private Reply redirect(Payment p) {
        return ok(obj("status", "redirect", "redirectUrl", baseUrl() + "/pay/" + p.id, "paymentId", p.id));
    }

    private Reply startTransaction(Call c) {
        Session s = c.session;
        BigDecimal price = total(s);
        boolean washcoins = "washcoin".equals(c.f("form[payment_type]"));
        if (!s.paid && washcoins && c.user.wallet.compareTo(price) < 0) {
            return ok(obj("status", "error", "message", "Not enough washcoins"));
        }
        if (!s.paid && !washcoins && price.signum() > 0) return redirect(newPayment(c.user, s, null, price));
        if (!s.paid) c.user.wallet = c.user.wallet.subtract(washcoins ? price : BigDecimal.ZERO);
        s.paid = true;
        return ok(obj("status", "success"));
    }

    private Reply startMachines(Call c) {
        Session s = c.session;
        if (startMachinesFails || s.items.isEmpty() || !(s.paid || total(s).signum() == 0)) return success(false);
        Order o = new Order();
        o.id = ++seq;
        o.user = c.user;
        o.location = Catalog.location(s.locationId);
        o.price = total(s);
        o.date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        long now = System.currentTimeMillis();
        for (Item i : s.items) {
            if (i.program == null) continue;
            o.runningUntil.put(i.id, now + i.program.duration() * 60_000L);
            bookings.removeIf(b -> b.user == c.user && !b.extended && b.machine.id() == i.id);
        }
        orders.add(o);
        s.items.clear(); // the session's cart starts over
        s.coupon = null;
        s.paid = false;
        s.invoice = null;
        return success(true);
    }

    private List<Order> userOrders(User u) { return orders.stream().filter(o -> o.user == u).toList(); }

    private Reply currentOrders(Call c) {
        long now = System.currentTimeMillis();
        return ok(userOrders(c.user).stream().flatMap(o -> o.runningUntil.entrySet().stream()).filter(e -> e.getValue() > now)
                .map(Map.Entry::getKey).distinct().map(id -> machineJson(Catalog.machine(id), c.user)).toList());
    }

    private Reply payPage(Call c) {
        Payment p = payments.get(c.arg(0));
        if (p == null) return text(404, "text/html", "<html><body>Unknown payment</body></html>");
        return text(200, "text/html", "<html><body><h1>Card payment " + p.id + "</h1><p>Amount: " + money(p.amount)
                + " EUR</p><p>Status: " + p.status + "</p></body></html>");
    }

    private Reply invoiceFile(Call c) {
        long id = Long.parseLong(c.args.get(0).replaceFirst("\\.pdf$", ""));
        Order o = orders.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (o == null) return text(404, "text/plain", "No such invoice");
        return text(200, "text/plain", "Invoice " + o.id + "\n" + o.location.name() + ", " + o.date + "\nTotal: " + money(o.price) + " EUR\n");
    }

    // ---- bookings ---------------------------------------------------------------------------

    private Reply usersBookings(Call c) {
        long locationId = Long.parseLong(c.q("locationId")), now = System.currentTimeMillis();
        List<Object> simple = new ArrayList<>(), extended = new ArrayList<>();
        for (Booking b : bookings) {
            if (b.user != c.user || b.machine.locationId() != locationId) continue;
            (b.extended ? extended : simple).add(obj("machineId", b.machine.id(), "machineName", b.machine.name(),
                    "machineSize", b.machine.size(), "secLeft", b.extended ? 0 : Math.max(0, (b.heldUntil - now) / 1000),
                    "reservationTime", b.extended ? b.date + " " + b.hour : ""));
        }
        return ok(obj("simple", simple, "extended", extended));
    }

    private Reply makeBooking(Call c) {
        Machine m = machineAt(c.session, c.arg(0));
        if (m == null || runningUntil(m) > System.currentTimeMillis()) return success(false);
        Booking held = bookings.stream().filter(b -> !b.extended && b.machine == m).findFirst().orElse(null);
        if (held != null && held.user != c.user) return success(false);
        if (held == null) bookings.add(held = booking(c.user, m, false, "", ""));
        held.heldUntil = System.currentTimeMillis() + HOLD_MS;
        return success(true);
    }

    private static Booking booking(User u, Machine m, boolean extended, String date, String hour) {
        Booking b = new Booking();
        b.user = u;
        b.machine = m;
        b.extended = extended;
        b.date = date;
        b.hour = hour;
        return b;
    }

    private boolean extendedTaken(long machineId, String date, String hour) {
        return bookings.stream().anyMatch(b -> b.extended && b.machine.id() == machineId && b.date.equals(date) && b.hour.equals(hour));
    }

    private Reply statusByHour(Call c) {
        long locationId = locationOr(c.q("locationId"), c.session.locationId);
        List<Long> ids = new ArrayList<>();
        for (String[] pair : Json.pairs(c.rawQuery)) if (pair[0].equals("machineIds[]")) ids.add(Long.parseLong(pair[1]));
        if (ids.isEmpty()) {
            Catalog.MACHINES.stream().filter(m -> m.locationId() == locationId && m.type() == Catalog.WASHER).forEach(m -> ids.add(m.id()));
        }
        List<Object> hours = new ArrayList<>();
        for (String hour : HOURS) {
            long count = ids.stream().filter(id -> extendedTaken(id, c.q("date"), hour)).count();
            hours.add(obj("bookingCount", count, "reservationTime", hour, "isAvailable", count < ids.size()));
        }
        return ok(hours);
    }

    private Reply makeExtendedBooking(Call c) {
        Machine m = Catalog.machine(Long.parseLong(c.f("form[machineId]")));
        String date = c.f("form[date]").trim(), hour = c.f("form[hour]").trim();
        if (m == null || m.locationId() != Long.parseLong(c.f("form[locationId]")) || date.isEmpty() || hour.isEmpty()
                || extendedTaken(m.id(), date, hour)) return success(false);
        bookings.add(booking(c.user, m, true, date, hour));
        return success(true);
    }

    private Reply extendedBookings(Call c) {
        long locationId = Long.parseLong(c.q("locationId"));
        String from = c.q("dateFrom"), to = c.q("dateTo");
        return ok(bookings.stream().filter(b -> b.extended && b.machine.locationId() == locationId
                        && (from.isEmpty() || b.date.compareTo(from) >= 0) && (to.isEmpty() || b.date.compareTo(to) <= 0))
                .sorted(Comparator.comparing(b -> b.date + " " + b.hour))
                .map(b -> obj("machineId", b.machine.id(), "machineName", b.machine.name(), "date", b.date, "hour", b.hour)).toList());
    }

    private Reply currentBookings(Call c) {
        return ok(bookings.stream().filter(b -> b.user == c.user).map(b -> b.machine).distinct().map(m -> {
            Map<String, Object> json = machineJson(m, c.user);
            json.putAll(obj("isReserved", true, "isReservedForMe", true));
            return json;
        }).toList());
    }

    // ---- test hooks -------------------------------------------------------------------------

    /** Back to the initial state: only the seeded user demo@example.com / secret1 (wallet 20.00). */
    public synchronized void reset() {
        users.clear();
        accessTokens.clear();
        refreshTokens.clear();
        sessions.clear();
        payments.clear();
        bookings.clear();
        orders.clear();
        requestLog.clear();
        lastForm = Map.of();
        lastHeaders = Map.of();
        replacementApp = null;
        startMachinesFails = false;
        lastPaymentId = 0;
        down = false;
        User demo = newUser("demo@example.com", "secret1", 1);
        demo.profile.putAll(obj("first_name", "Demo", "last_name", "User"));
        demo.wallet = new BigDecimal("20.00");
        users.put(key(demo.email()), demo);
    }

    private Payment pending(long paymentId) {
        Payment p = payments.get(paymentId);
        if (p == null) throw new IllegalArgumentException("No payment " + paymentId);
        return p.status.equals("pending") ? p : null;
    }

    /** The card was charged: a cart payment makes its cart paid, a washcoin package is credited. */
    public synchronized void markPaymentPaid(long paymentId) {
        Payment p = pending(paymentId);
        if (p == null) return;
        p.status = "paid";
        if (p.session != null) p.session.paid = true;
        if (p.coins != null) p.user.wallet = p.user.wallet.add(new BigDecimal(p.coins.creditCount()));
    }

    public synchronized void markPaymentFailed(long paymentId) {
        Payment p = pending(paymentId);
        if (p != null) p.status = "failed";
    }

    /** The id of the last payment started, 0 when none. */
    public synchronized long lastPaymentId() { return lastPaymentId; }

    /** Every access token issued so far is expired: token calls get 401 until the app refreshes. */
    public synchronized void expireAccessTokens() { accessTokens.replaceAll((k, t) -> new Token(t.user, 0)); }

    /** Every refresh token issued so far is refused. */
    public synchronized void revokeRefreshTokens() { refreshTokens.clear(); }

    /** A package id makes check-update answer {"new_app": id}; null answers {}. */
    public synchronized void setReplacementApp(String packageIdOrNull) { replacementApp = packageIdOrNull; }

    public synchronized void setStartMachinesFails(boolean fails) { startMachinesFails = fails; }

    /** When down, every connection is closed without an HTTP answer (and the request is not logged). */
    public void setDown(boolean isDown) { down = isDown; }

    public synchronized void setWalletBalance(String email, String balance) {
        User u = users.get(key(email));
        if (u == null) throw new IllegalArgumentException("No user " + email);
        u.wallet = new BigDecimal(balance);
    }

    /** The user's wallet balance with two decimals, or null for an unknown user. */
    public synchronized String walletBalance(String email) {
        User u = users.get(key(email));
        return u == null ? null : money(u.wallet);
    }

    /** "METHOD /path" (without the query) of every request since the last reset. */
    public synchronized List<String> requests() { return List.copyOf(requestLog); }

    /** The last non-empty form body received, decoded. */
    public synchronized Map<String, String> lastForm() { return new LinkedHashMap<>(lastForm); }

    /** The headers of the last request (first value each), looked up case-insensitively. */
    public synchronized Map<String, String> lastHeaders() {
        Map<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(lastHeaders);
        return copy;
    }
}
