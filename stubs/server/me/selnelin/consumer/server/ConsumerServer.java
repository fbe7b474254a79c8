/*
 * Stand-in for the app's own backend server, which cannot be had here: accounts with passwords
 * and bearer tokens, guest and Facebook sign-in, mobile verification, GCM registrations, extra
 * options, quotations, orders and bills, cancel reasons, partner positions, reviews, location
 * events, the terms page, partner photos and the places search. It runs on the JDK's
 * com.sun.net.httpserver at the host and port of src/main/assets/serverconfig.properties, keeps
 * its state in memory, prints the SMS and mails it would send to System.out, and queues the GCM
 * pushes it would send (see takePushes) for the test code to deliver. Partner stands in for the
 * partner app.
 */
package me.selnelin.consumer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static me.selnelin.consumer.server.Json.obj;

/**
 * An in-memory HTTP server. handle takes each exchange and hands it to dispatch. dispatch picks
 * the first Route whose regex matches the whole path and whose method matches, then fills a Req
 * from the query and body and resolves the bearer token. It runs the route's Action, and handle
 * turns the Reply, a Fail or any other exception into the response. Route regexes are built from
 * endpoint keys in the loaded properties, so config must be read before addRoutes. All account,
 * order and push state sits in plain maps guarded by this object's monitor: dispatch and the
 * public accessors are synchronized.
 */
public class ConsumerServer {

    /**
     * Body text of the 401 that dispatch sends when an auth route gets no usable bearer token.
     */
    static final String ACCESS_DENIED = "The resource owner or authorization server denied the request.";
    /**
     * Formats the Date response header in GMT. Locale.ENGLISH keeps day and month names English
     * whatever the JVM's default locale.
     */
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).withZone(ZoneId.of("GMT"));
    /**
     * Used both to format times (utcIn, location timestamps) and to parse service_date in
     * isDateTime. A value without the seconds part does not parse.
     */
    static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final String JSON_TYPE = "application/json; charset=UTF-8";

    /**
     * An account. Guest accounts get only an id, an imei, status "active" and empty profile
     * strings. code is the verification code still waiting to be entered and is cleared on
     * success, while lastCode keeps the last code sent. fbTokens holds every Facebook token that
     * signs in to this account.
     */
    static final class User {
        int id;
        boolean guest;
        String email, password, firstName, lastName, mobile, countryCode, status, imei;
        String code, lastCode;
        final List<String> fbTokens = new ArrayList<>();
    }

    /**
     * A push registration, stored in devices under type + "/" + imei. userId is overwritten by
     * whichever user registers it last, and value is the registration id that queuePush prints.
     */
    static final class Device {
        int id, userId;
        String type, imei, value;
    }

    /**
     * type is "number", "checkbox" or "select". childs is set only for select, and minQty, maxQty
     * and qtyIncrement only for number; for other types they stay 0 or null.
     */
    static final class Option {
        int id;
        String name, type;
        double unitPrice;
        int minQty, maxQty, qtyIncrement;
        List<Option> childs;
    }

    static final class Spot {
        String name, address, detail;
        double lat, lng;
    }

    /**
     * orderId stays 0 until createOrder uses the quotation. After that createQuotation makes a
     * fresh quotation instead of editing it, and createOrder refuses it.
     */
    static final class Quotation {
        int id, userId, serviceId, orderId;
        String serviceDate;
        Spot from, to;
        double fare;
    }

    /**
     * details maps option ids, as strings, to bill lines built in createOrder. partnerPosition is
     * a lat, lng pair that stays null until something sets it, and partnerLocation answers 404
     * while it is null.
     */
    static final class Order {
        int id, userId;
        Quotation quotation;
        String status = "pending", etd, eta;
        double tips, optionsTotal;
        Map<String, Object> details, partnerUser, comment, review;
        double[] partnerPosition;
    }

    /** One request: the path's groups, the query and form fields (bracket names in dot notation). */
    static final class Req {
        /**
         * The capture groups of the route regex, in order. For example, a template with one %d
         * puts the order id in args[0].
         */
        String[] args;
        /**
         * The query is parsed into this first and the POST/PUT body second, so a body field
         * overwrites a query field of the same name.
         */
        final Map<String, String> form = new LinkedHashMap<>();
        /**
         * Set only on routes marked auth, and null elsewhere.
         */
        User user;

        String get(String name) {
            return form.get(name);
        }
    }

    /**
     * A null type sends no Content-Type. A null or empty body is sent with no body at all (length
     * -1), which a 204 needs.
     */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown to answer with an error status and body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        /**
         * Serialized again by json in handle to form the response body; the exception message
         * holds the same JSON for stack traces.
         */
        final Object body;

        Fail(int status, Object body) {
            super(Json.write(body));
            this.status = status;
            this.body = body;
        }
    }

    interface Action {
        Reply run(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        /**
         * When true, dispatch requires a known bearer token and sets Req.user before running the
         * action.
         */
        final boolean auth;
        final Action action;

        Route(String method, String regex, boolean auth, Action action) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.action = action;
        }
    }

    /**
     * Supplies the endpoint templates (urlEP* keys), client credentials, urlHostApi, urlScheme,
     * productID and urlPlaceApi.
     */
    private final Properties config = new Properties();
    private final Places places;
    /**
     * Field initializers run before the constructor body, so Partner's constructor receives this
     * server before config is loaded and while places is still null.
     */
    private final Partner partner = new Partner(this);
    private final List<Route> routes = new ArrayList<>();
    /**
     * Source of tokens, verification codes and reset passwords.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Null until start and again after stop. getPort and baseUrl need it to be started.
     */
    private HttpServer http;

    /**
     * Keyed by id in creation order, so userByEmail and userByMobile return the earliest matching
     * account.
     */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /**
     * Bearer token to account. Entries are only ever added, so several live tokens can point to
     * one user.
     */
    private final Map<String, User> tokens = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Quotation> quotations = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, Object>> locations = new ArrayList<>();
    /**
     * Pushes wait here until takePushes removes them.
     */
    private final List<Map<String, String>> pushes = new ArrayList<>();
    /**
     * Service id to its options. Its keys also decide which service ids exist (see service).
     */
    private final Map<Integer, List<Option>> options = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> cancelReasons = new LinkedHashMap<>();
    /**
     * All ids are pre-incremented, so the first user is 1, the first quotation 101 and the first
     * order 1001. lastOrderId relies on orderSeq starting at 1000.
     */
    private int userSeq, deviceSeq, quotationSeq = 100, orderSeq = 1000, reviewSeq, locationSeq;
    /**
     * PNG bytes drawn on the first photo request and reused for every partner number.
     */
    private byte[] photo;

    /** Reads src/main/assets/serverconfig.properties and stubs/server/places.tsv (relative to the working directory). */
    public ConsumerServer() throws IOException {
        // The system properties serverconfig and server.places override both paths.
        this(Paths.get(System.getProperty("serverconfig", "src/main/assets/serverconfig.properties")),
                Paths.get(System.getProperty("server.places", "stubs/server/places.tsv")));
    }

    public ConsumerServer(Path configFile, Path placesFile) throws IOException {
        // Loading through a UTF-8 Reader lets the properties hold non-Latin-1 text, which
        // load(InputStream) would read as ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        places = new Places(placesFile);
        // Service 1's catalogue. Option ids are unique across all services, so createOrder can
        // tell a foreign option id from one of this service. The select options list child choices
        // whose ids (14, 15 here) are what a client orders.
        options.put(1, Arrays.asList(
                number(11, "No of Passengers", 5000, 1, 4),
                checkbox(12, "Porterage", 10000),
                select(13, "Speaking Language", checkbox(14, "Indonesian", 0), checkbox(15, "English", 20000))));
        options.put(2, Arrays.asList(
                number(21, "No of Packages", 3000, 1, 5),
                checkbox(22, "Porterage", 10000),
                checkbox(23, "Insurance", 15000)));
        options.put(3, Arrays.asList(
                number(31, "No of Shops", 10000, 1, 3),
                checkbox(32, "Porterage", 10000),
                select(33, "Speaking Language", checkbox(34, "Indonesian", 0), checkbox(35, "English", 20000))));
        // Each group marks only its last reason ("Other", ids 4, 8 and 12) as needing a comment;
        // see reasons.
        cancelReasons.put(1, reasons(1, 2, "Partner No-show", 3, "Waited too long", 4, "Other"));
        cancelReasons.put(2, reasons(5, 6, "Partner No-show", 7, "Package is not ready", 8, "Other"));
        cancelReasons.put(3, reasons(9, 10, "Partner No-show", 11, "Shop is closed", 12, "Other"));
        // Must come after config.load, because ep reads the endpoint keys while building the
        // regexes.
        addRoutes();
    }

    public static void main(String[] args) throws IOException {
        ConsumerServer server = new ConsumerServer();
        // An optional first argument gives the port; otherwise the port part of urlHostApi is
        // used.
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : server.configuredPort());
        System.out.println("Server replacement listening on " + server.baseUrl());
    }

    // ---------------------------------------------------------------- API for runs and tests

    /** Starts on the port that urlHostApi names. */
    public ConsumerServer start() throws IOException {
        return start(configuredPort());
    }

    /** Starts on the given port (0 picks a free one). */
    public ConsumerServer start(int port) throws IOException {
        // Binds to the host part of urlHostApi; a backlog of 0 leaves the queue length to the
        // system. The single context "/" sends every path to handle, where dispatch does all
        // routing.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(configuredHost()), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            // Stops without waiting for open exchanges. Resetting http allows a later start.
            http.stop(0);
            http = null;
        }
    }

    public int getPort() {
        // The port actually bound, which is how callers learn it after start(0).
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return config.getProperty("urlScheme", "http://") + configuredHost() + ":" + getPort();
    }

    /** The partner app's stand-in. */
    public Partner partner() {
        return partner;
    }

    /** The account's password, as the reset mail gives it. */
    public synchronized String getPassword(String email) {
        // Looks the account up by email, case-insensitively and skipping guests.
        return userByEmail(email).password;
    }

    /** The last verification code sent to the account with this email, or null. */
    public synchronized String getVerificationCode(String email) {
        User user = userByEmail(email);
        // Reads lastCode, which survives a successful verification, unlike code.
        return user == null ? null : user.lastCode;
    }

    /** The id of the newest order, or 0. */
    public synchronized int lastOrderId() {
        // Because ids are pre-incremented, orderSeq is the newest order's id once it has passed
        // its starting value of 1000.
        return orderSeq > 1000 ? orderSeq : 0;
    }

    /** The status of an order, or null. */
    public synchronized String orderStatus(int orderId) {
        Order order = orders.get(orderId);
        return order == null ? null : order.status;
    }

    /** The types of the location events received so far, oldest first. */
    public synchronized List<Object> locationTypes() {
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> location : locations) {
            types.add(location.get("type"));
        }
        return types;
    }

    /** Takes every queued push: each is the extras map GCM would deliver to one registration id. */
    public synchronized List<Map<String, String>> takePushes() {
        // The copy and the clear happen under the same lock, so a push queued during the call is
        // neither lost nor returned twice.
        List<Map<String, String>> taken = new ArrayList<>(pushes);
        pushes.clear();
        return taken;
    }

    // ---------------------------------------------------------------- package API for Partner

    synchronized Order order(int orderId) {
        // Throws IllegalArgumentException rather than Fail; if this is reached inside dispatch,
        // handle answers 500.
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("No order " + orderId);
        }
        return order;
    }

    synchronized void queuePush(Order order, Map<String, String> extras) {
        // Adds from and collapse_key to the caller's map itself. One copy is queued for each
        // device whose last registrant owns the order; with no such device, nothing is queued.
        extras.put("from", config.getProperty("productID", ""));
        extras.put("collapse_key", "do_not_collapse");
        for (Device device : devices.values()) {
            if (device.userId == order.userId) {
                // A separate copy per device keeps queued pushes from changing if the caller
                // reuses extras.
                pushes.add(new LinkedHashMap<>(extras));
                System.out.println("GCM push to " + device.value + ": " + extras);
            }
        }
    }

    String photoUrl(int partnerNo) {
        // Built from baseUrl, so it needs a started server.
        return baseUrl() + "/partner-photos/" + partnerNo + ".png";
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        // Haversine distance on a sphere of radius 6371 km. Two points 0.01 degrees of latitude
        // apart give a of about 7.6e-9, an angle of about 8.73e-5 radians on each side of the
        // atan2, and about 1.11 km in all.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String utcIn(int minutes) {
        // The UTC time that many minutes from now in UTC_TIME format; a negative count gives a
        // past time.
        return UTC_TIME.format(Instant.now().plusSeconds(60L * minutes));
    }

    static Reply json(int status, Object body) {
        return new Reply(status, JSON_TYPE, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static Fail error(int status, String error, String description) {
        // The OAuth-style error/error_description body that handle sends with the given status
        // once thrown.
        return new Fail(status, obj("error", error, "error_description", description));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void addRoutes() {
        // Order matters: dispatch runs the first route whose pattern matches and whose method is
        // the same. A path that matches only routes of other methods gets 405. Sign-up, sign-in,
        // password reset, terms, the place endpoints and photos need no token.
        route("POST", ep("urlEPRegister"), false, this::register);
        route("POST", ep("urlEPSignIn"), false, this::signIn);
        route("POST", ep("urlEPResetPassword"), false, this::resetPassword);
        route("GET", ep("urlEPProfile"), true, r -> json(200, profileJson(r.user)));
        route("PUT", ep("urlEPProfile"), true, this::changeProfile);
        route("PUT", ep("urlEPChangePassword"), true, this::changePassword);
        route("POST", ep("urlEPGcmRegID"), true, this::saveDevice);
        // deleteDevice reads args[0] as the type and args[1] as the IMEI, so this template needs
        // two placeholders.
        route("DELETE", ep("urlEPGcmDelID"), true, this::deleteDevice);
        route("POST", ep("urlEPVerifyMobile"), true, this::resendCode);
        // verifyMobile reads the code as args[0], so the urlEPVerifyMobile template must hold no
        // %d or %s of its own.
        route("PUT", ep("urlEPVerifyMobile") + "/([^/]+)", true, this::verifyMobile);
        // options and cancelReasons read args[0] as the service id.
        route("GET", ep("urlEPLoadingExtra"), true, this::options);
        route("POST", ep("urlEPCreateQuotation"), true, this::createQuotation);
        route("POST", ep("urlEPCreateOrder"), true, this::createOrder);
        // The bill and status routes read the order id from args[0], the first placeholder of
        // urlEPBill.
        route("GET", ep("urlEPBill"), true, r -> json(200, orderJson(ownOrder(r, r.args[0]))));
        route("PUT", ep("urlEPBill") + "/status", true, this::changeStatus);
        route("GET", ep("urlEPCancelReason"), true, this::cancelReasons);
        route("GET", ep("urlEPPartnerLocation"), true, this::partnerLocation);
        route("POST", ep("urlEPReview"), true, this::review);
        route("POST", ep("urlEPLocations"), true, this::location);
        route("GET", ep("urlEPTerms"), false, r -> new Reply(200, "text/html; charset=UTF-8", TERMS.getBytes(StandardCharsets.UTF_8)));
        // Only the path of urlPlaceApi is matched, and its host is ignored. It is quoted so
        // characters such as '.' match literally.
        String placeApi = Pattern.quote(URI.create(config.getProperty("urlPlaceApi", "http://127.0.0.1/maps/api/place")).getPath());
        route("GET", placeApi + "/autocomplete/json", false, r -> json(200, places.autocomplete(r.form)));
        route("GET", placeApi + "/details/json", false, r -> json(200, places.details(r.form)));
        route("GET", placeApi + "/textsearch/json", false, r -> json(200, places.textSearch(r.form)));
        // Photo paths come from photoUrl, not from the endpoint keys.
        route("GET", "/partner-photos/(\\d+)\\.png", false, this::photo);
    }

    private void route(String method, String regex, boolean auth, Action action) {
        routes.add(new Route(method, regex, auth, action));
    }

    /** An endpoint key as a regex; its %d and %s parts become path-segment groups. */
    private String ep(String key) {
        String template = config.getProperty(key);
        String[] parts = template.split("%[ds]", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append("([^/]+)").append(Pattern.quote(parts[i]));
        }
        return regex.toString();
    }

    private String configuredHost() {
        String host = config.getProperty("urlHostApi", "127.0.0.1");
        return host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
    }

    private int configuredPort() {
        // The part after the colon must be an integer; without a colon the port is 80.
        String host = config.getProperty("urlHostApi", "127.0.0.1:80");
        return host.contains(":") ? Integer.parseInt(host.substring(host.indexOf(':') + 1)) : 80;
    }

    /**
     * A Fail answers with its own status and body. Any other exception is printed and answered
     * with 500 and the exception's text. Every request is logged with its final status.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Fail fail) {
            reply = json(fail.status, fail.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, obj("error", "server_error", "error_description", String.valueOf(e)));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        if (reply.body == null || reply.body.length == 0) {
            // Length -1 tells the JDK server that no body follows.
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        // Ends the exchange in both branches, including the bodiless one where no response stream
        // was opened.
        exchange.close();
    }

    /**
     * Synchronized, so requests are handled one at a time and actions can touch the state maps
     * without further locking. pathKnown separates 405 (the path exists under another method) from
     * 404.
     */
    private synchronized Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(exchange.getRequestMethod())) {
                continue;
            }
            Req req = new Req();
            req.args = new String[matcher.groupCount()];
            for (int i = 0; i < req.args.length; i++) {
                req.args[i] = matcher.group(i + 1);
            }
            parseForm(exchange.getRequestURI().getRawQuery(), req.form);
            // Only POST and PUT bodies are read as forms; a GET or DELETE body is left unread.
            if ("POST".equals(route.method) || "PUT".equals(route.method)) {
                try (InputStream in = exchange.getRequestBody()) {
                    parseForm(new String(readAll(in), StandardCharsets.UTF_8), req.form);
                }
            }
            if (route.auth) {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                // The scheme must be exactly "Bearer " with that case; the rest is trimmed and
                // looked up in tokens.
                req.user = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
                if (req.user == null) {
                    // Raised after the form is parsed, so a request without a valid token still
                    // has its body read before the 401.
                    throw error(401, "access_denied", ACCESS_DENIED);
                }
            }
            return route.action.run(req);
        }
        throw pathKnown ? error(405, "method_not_allowed", "The method is not allowed for this resource.")
                : error(404, "not_found", "The resource does not exist.");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4 KB at a time until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** a=1&b&c[d]=2 gives a=1, b=null, c.d=2; a repeated name keeps its last value. */
    static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // "][" is replaced first, so nested brackets turn into single dots rather than doubled
            // ones.
            into.put(name.replace("][", ".").replace("[", ".").replace("]", ""), value);
        }
    }

    /** Validation: the first failing rule of each field becomes "field|rule[:param]": message. */
    static final class Fields {
        private final Map<String, String> form;
        private final Map<String, Object> errors = new LinkedHashMap<>();
        private String name;
        private boolean failed;

        Fields(Map<String, String> form) {
            this.form = form;
        }

        /**
         * Resets failed, so each field gets its own first failure.
         */
        Fields on(String field) {
            name = field;
            failed = false;
            return this;
        }

        String value() {
            return form.get(name);
        }

        boolean blank() {
            return value() == null || value().trim().isEmpty();
        }

        Fields test(boolean ok, String rule, String message) {
            if (!failed && !ok) {
                // For example, field first_name failing required stores key "first_name|required"
                // with "The first name field is required."; dots become spaces too, so
                // comment.comment reads "comment comment".
                errors.put(name + "|" + rule, message.replace(":attribute", name.replace('_', ' ').replace('.', ' ')));
                failed = true;
            }
            return this;
        }

        Fields required() {
            return test(!blank(), "required", "The :attribute field is required.");
        }

        Fields max(int n) {
            return test(blank() || value().length() <= n, "max:" + n, "The :attribute may not be greater than " + n + " characters.");
        }

        Fields min(int n) {
            return test(blank() || value().length() >= n, "min:" + n, "The :attribute must be at least " + n + " characters.");
        }

        Fields email() {
            return test(blank() || value().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "email", "The :attribute must be a valid email address.");
        }

        Fields alphaSpace() {
            return test(blank() || value().matches("[\\p{L} ]+"), "alpha_space", "The :attribute may only contain letters and spaces.");
        }

        Fields phone() {
            // the app formats the number as it is typed, e.g. "(812) 345-6789"
            return test(blank() || value().replaceAll("[ ()-]", "").matches("\\+?[0-9]{6,15}"), "phone", "The :attribute must be a valid phone number.");
        }

        Fields numeric() {
            return test(blank() || isNumber(value()), "numeric", "The :attribute must be a number.");
        }

        Fields atLeast(double n) {
            // A non-number passes here so that numeric, run earlier in the chain, is the error
            // reported.
            return test(blank() || !isNumber(value()) || Double.parseDouble(value()) >= n, "min:" + Json.write(n), "The :attribute must be at least " + Json.write(n) + ".");
        }

        Fields atMost(double n) {
            return test(blank() || !isNumber(value()) || Double.parseDouble(value()) <= n, "max:" + Json.write(n), "The :attribute may not be greater than " + Json.write(n) + ".");
        }

        Fields in(List<String> allowed) {
            // An exact, case-sensitive match against the allowed strings.
            return test(blank() || allowed.contains(value()), "in", "The selected :attribute is invalid.");
        }

        void check() {
            if (!errors.isEmpty()) {
                // Callers run this before reading any field, so code after it can rely on required
                // fields being present and numeric fields parsing.
                throw new Fail(422, obj("fields", errors));
            }
        }
    }

    static boolean isNumber(String s) {
        // Accepts e.g. " -12.5e3 " once trimmed, but not ".5", "1." or "+3".
        return s != null && s.trim().matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?");
    }

    // ---------------------------------------------------------------- accounts

    private User userByEmail(String email) {
        // A null email matches nothing, because equalsIgnoreCase(null) is false.
        for (User user : users.values()) {
            if (!user.guest && user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String mobileKey(String countryCode, String mobile) {
        // Only digits are kept and the national number loses leading zeros, so ("+62", "0812-345")
        // and ("62", "812345") both give "62/812345" and count as one mobile.
        return digits(countryCode) + "/" + digits(mobile).replaceFirst("^0+", "");
    }

    private User userByMobile(String countryCode, String mobile) {
        for (User user : users.values()) {
            if (!user.guest && mobileKey(user.countryCode, user.mobile).equals(mobileKey(countryCode, mobile))) {
                return user;
            }
        }
        return null;
    }

    /** The profile fields of register, Facebook sign-up and profile change; self is the account being changed. */
    private Fields profileRules(Req r, User self) {
        Fields f = new Fields(r.form);
        f.on("first_name").required().max(50).alphaSpace();
        f.on("last_name").required().max(50).alphaSpace();
        User byEmail = userByEmail(r.get("email"));
        f.on("email").required().max(100).email().test(byEmail == null || byEmail == self, "unique", "The email has already been taken.");
        // Non-digits are stripped before the test, so "+62" passes as 1 to 4 digits.
        f.on("country_code").required().test(digits(r.get("country_code")).matches("[0-9]{1,4}"), "numeric", "The country code must be a number.");
        User byMobile = userByMobile(r.get("country_code"), r.get("mobile"));
        f.on("mobile").required().phone().test(byMobile == null || byMobile == self, "unique", "The mobile has already been taken.");
        return f;
    }

    private void fillProfile(User user, Req r) {
        // Assumes profileRules passed, since the fields are dereferenced without null checks. The
        // mobile and country code are stored as digits only.
        user.firstName = r.get("first_name").trim();
        user.lastName = r.get("last_name").trim();
        user.email = r.get("email").trim();
        user.countryCode = digits(r.get("country_code"));
        user.mobile = digits(r.get("mobile"));
    }

    private User newUser() {
        User user = new User();
        user.id = ++userSeq;
        users.put(user.id, user);
        return user;
    }

    /** The SMS stand-in: a new code, printed to the log. */
    private void sendCode(User user) {
        // Six digits, zero-padded, so a draw of 4217 gives "004217".
        user.code = String.format("%06d", random.nextInt(1000000));
        user.lastCode = user.code;
        // The printed number drops the mobile's leading zeros after the country code.
        System.out.println("SMS to +" + user.countryCode + user.mobile.replaceFirst("^0+", "") + ": verification code " + user.code);
    }

    private static Map<String, Object> profileJson(User user) {
        return obj("first_name", user.firstName, "last_name", user.lastName, "mobile", user.mobile,
                "email", user.email, "country_code", user.countryCode, "status", user.status);
    }

    private String newToken() {
        // 20 random bytes written as 40 lowercase hex characters.
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private Reply register(Req r) {
        Fields f = profileRules(r, null);
        // The confirmation test passes on a null password, so a missing password reports only
        // required.
        f.on("password").required().min(6).test(r.get("password") == null || r.get("password").equals(r.get("password_confirmation")),
                "confirmed", "The password confirmation does not match.");
        f.check();
        User user = newUser();
        fillProfile(user, r);
        user.password = r.get("password");
        user.status = "pending";
        sendCode(user);
        // Registration issues no token; the client signs in afterwards with the password grant,
        // and the account stays pending until verifyMobile.
        return json(201, obj("user_id", user.id, "status", user.status));
    }

    private Reply signIn(Req r) {
        // Client credentials are checked before the grant type, so a bad client gets 401 even with
        // an unknown grant.
        if (!config.getProperty("clientId").equals(r.get("client_id")) || !config.getProperty("clientSecret").equals(r.get("client_secret"))) {
            throw error(401, "invalid_client", "Client authentication failed.");
        }
        String grant = r.get("grant_type");
        User user;
        if ("password".equals(grant)) {
            requireParameters(r, "username", "password");
            // The username is matched as an email; guest accounts never match here.
            user = userByEmail(r.get("username"));
            if (user == null || user.password == null || !user.password.equals(r.get("password"))) {
                throw error(401, "invalid_credentials", "The user credentials were incorrect.");
            }
        } else if ("imei_number".equals(grant)) {
            requireParameters(r, "imei_number");
            user = null;
            // If several guests share the IMEI the last one wins; a new guest is created only when
            // none matches.
            for (User each : users.values()) {
                if (each.guest && r.get("imei_number").equals(each.imei)) {
                    user = each;
                }
            }
            if (user == null) {
                user = newUser();
                user.guest = true;
                user.imei = r.get("imei_number");
                // Guests are active at once and have no mobile to verify.
                user.status = "active";
                user.firstName = "";
                user.lastName = "";
                user.email = "";
                user.mobile = "";
                user.countryCode = "";
            }
        } else if ("fb_access_token".equals(grant)) {
            requireParameters(r, "fb_access_token");
            user = facebookUser(r);
        } else {
            throw error(400, "unsupported_grant_type", "The authorization grant type is not supported by the authorization server.");
        }
        // Every successful sign-in issues a new token, and earlier tokens stay valid.
        String token = newToken();
        tokens.put(token, user);
        return json(200, obj("access_token", token, "token_type", "Bearer", "expires_in", 31536000));
    }

    /**
     * A token already linked wins. Otherwise the profile fields must come with the request: with
     * no mobile the answer is 400, and with a bad profile 422.
     */
    private User facebookUser(Req r) {
        String fbToken = r.get("fb_access_token");
        for (User user : users.values()) {
            if (user.fbTokens.contains(fbToken)) {
                return user;
            }
        }
        if (r.get("mobile") == null || r.get("mobile").trim().isEmpty()) {
            throw error(400, "unknown_facebook_user", "This Facebook account has no profile here yet; first name, last name, email and mobile are needed.");
        }
        // A Facebook account seen before under another token is found by its email.
        User known = userByEmail(r.get("email"));
        // Only an account already linked to Facebook is adopted by email. A password account with
        // the same email goes on to profileRules and fails its email uniqueness test.
        if (known != null && !known.fbTokens.isEmpty()) {
            known.fbTokens.add(fbToken);
            return known;
        }
        profileRules(r, null).check();
        User user = newUser();
        fillProfile(user, r);
        user.status = "pending";
        user.fbTokens.add(fbToken);
        sendCode(user);
        return user;
    }

    private static void requireParameters(Req r, String... names) {
        for (String name : names) {
            // Null or empty counts as missing; a value of only spaces passes.
            if (r.get(name) == null || r.get(name).isEmpty()) {
                throw error(400, "invalid_request", "The request is missing a required parameter, includes an invalid parameter value, "
                        + "includes a parameter more than once, or is otherwise malformed. Check the \"" + name + "\" parameter.");
            }
        }
    }

    private Reply resetPassword(Req r) {
        Fields f = new Fields(r.form);
        User user = userByEmail(r.get("email"));
        f.on("email").required().email().test(user != null, "exists", "We can't find a user with that e-mail address.");
        f.check();
        // A new eight-digit, zero-padded password replaces the old one at once. Tokens already
        // issued keep working.
        user.password = String.format("%08d", random.nextInt(100000000));
        System.out.println("Mail to " + user.email + ": your new password is " + user.password + "; sign in with it and change it in the app");
        return json(201, obj("message", "We have e-mailed you a new password!"));
    }

    private Reply changeProfile(Req r) {
        profileRules(r, r.user).check();
        User user = r.user;
        // Compared through mobileKey, so rewriting "0812..." as "812..." under the same country
        // code does not count as a change and sends no code.
        String oldMobile = mobileKey(user.countryCode, user.mobile);
        fillProfile(user, r);
        if (!oldMobile.equals(mobileKey(user.countryCode, user.mobile))) {
            user.status = "pending";
            sendCode(user);
        }
        return json(200, profileJson(user));
    }

    private Reply changePassword(Req r) {
        Fields f = new Fields(r.form);
        // A guest has no password, so this test fails for guests whatever is sent.
        f.on("current_password").required().test(r.user.password != null && r.user.password.equals(r.get("current_password")),
                "password", "The current password is incorrect.");
        f.on("password").required().min(6).test(r.get("password") == null || r.get("password").equals(r.get("password_confirmation")),
                "confirmed", "The password confirmation does not match.");
        f.check();
        r.user.password = r.get("password");
        return json(200, obj("message", "The password has been changed."));
    }

    private Reply saveDevice(Req r) {
        Fields f = new Fields(r.form);
        f.on("type").required().in(Arrays.asList("gcm-registration-id"));
        f.on("value").required().max(4096);
        f.check();
        // One registration per device (type and IMEI); the device belongs to whoever registered it last.
        String key = r.get("type") + "/" + r.get("imei");
        Device device = devices.get(key);
        if (device == null) {
            device = new Device();
            device.id = ++deviceSeq;
            device.type = r.get("type");
            device.imei = r.get("imei");
            devices.put(key, device);
        }
        device.userId = r.user.id;
        device.value = r.get("value");
        return json(201, obj("user_device_id", device.id));
    }

    private Reply deleteDevice(Req r) {
        Device device = devices.get(r.args[0] + "/" + r.args[1]);
        // Another user's registration also gives 404.
        if (device == null || device.userId != r.user.id) {
            throw error(404, "not_found", "No such device registration.");
        }
        devices.remove(r.args[0] + "/" + r.args[1]);
        return new Reply(204, null, null);
    }

    private Reply resendCode(Req r) {
        // Guests have no mobile, so no code can be sent.
        if (r.user.guest) {
            throw error(422, "no_mobile", "A guest account has no mobile number.");
        }
        sendCode(r.user);
        return json(201, obj("message", "A new verification code has been sent."));
    }

    private Reply verifyMobile(Req r) {
        // The map is empty because the code comes from the path; Fields is used only for the
        // uniform 422 body "code|in".
        Fields f = new Fields(new LinkedHashMap<>());
        f.on("code").test(r.user.code != null && r.user.code.equals(r.args[0]), "in", "The verification code is invalid.");
        f.check();
        // Clearing code stops the same code from verifying twice; lastCode is kept.
        r.user.code = null;
        r.user.status = "active";
        return json(200, profileJson(r.user));
    }

    // ---------------------------------------------------------------- booking

    private static Option number(int id, String name, double price, int min, int max) {
        // Starts from a checkbox and widens it to a quantity between min and max in steps of 1.
        Option option = checkbox(id, name, price);
        option.type = "number";
        option.minQty = min;
        option.maxQty = max;
        option.qtyIncrement = 1;
        return option;
    }

    private static Option checkbox(int id, String name, double price) {
        Option option = new Option();
        option.id = id;
        option.name = name;
        option.type = "checkbox";
        option.unitPrice = price;
        return option;
    }

    private static Option select(int id, String name, Option... childs) {
        // The select itself costs 0; the chosen child's unit price is billed.
        Option option = checkbox(id, name, 0);
        option.type = "select";
        option.childs = Arrays.asList(childs);
        return option;
    }

    /**
     * A select lists its children with their prices in place of unit_price, and a number also
     * reports its quantity bounds.
     */
    private static Map<String, Object> optionJson(Option option) {
        Map<String, Object> json = obj("service_option_id", option.id, "name", option.name, "type", option.type);
        if ("select".equals(option.type)) {
            List<Object> childs = new ArrayList<>();
            for (Option child : option.childs) {
                childs.add(obj("service_option_id", child.id, "name", child.name, "unit_price", child.unitPrice));
            }
            json.put("childs", childs);
        } else {
            json.put("unit_price", option.unitPrice);
        }
        if ("number".equals(option.type)) {
            json.put("min_qty", option.minQty);
            json.put("max_qty", option.maxQty);
            json.put("qty_increment", option.qtyIncrement);
        }
        return json;
    }

    /**
     * childs alternate id and name. Only the last pair gets is_comment_required 1: for reasons(1,
     * 2, "Partner No-show", 3, "Waited too long", 4, "Other") the array has 6 entries, and only i
     * = 4 gives i + 2 == 6.
     */
    private static Map<String, Object> reasons(int groupId, Object... childs) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < childs.length; i += 2) {
            list.add(obj("comment_purpose_id", childs[i], "name", childs[i + 1], "is_comment_required", i + 2 == childs.length ? 1 : 0));
        }
        return obj("comment_purpose_id", groupId, "name", "Consumer Canceled Reason Group", "childs", list);
    }

    /**
     * Only ids that are keys of options count; "4" or "x" gives 404.
     */
    private int service(String arg) {
        try {
            int service = Integer.parseInt(arg);
            if (options.containsKey(service)) {
                return service;
            }
        } catch (NumberFormatException e) {
            // falls through to not found
        }
        throw error(404, "not_found", "There is no service " + arg + ".");
    }

    private Reply options(Req r) {
        List<Object> list = new ArrayList<>();
        for (Option option : options.get(service(r.args[0]))) {
            list.add(optionJson(option));
        }
        return json(200, list);
    }

    private Reply cancelReasons(Req r) {
        return json(200, cancelReasons.get(service(r.args[0])));
    }

    /**
     * Passing the id of one's own quotation that has no order yet edits it in place and keeps its
     * id. One that already has an order leads to a new quotation. An unknown id or one of another
     * user gives 422.
     */
    private Reply createQuotation(Req r) {
        Fields f = new Fields(r.form);
        f.on("service_id").required().in(Arrays.asList("1", "2", "3"));
        Quotation previous = null;
        if (r.get("quotation_id") != null && !r.get("quotation_id").trim().isEmpty()) {
            // Parsed as a double and truncated, so "101.0" finds quotation 101.
            previous = isNumber(r.get("quotation_id")) ? quotations.get((int) Double.parseDouble(r.get("quotation_id"))) : null;
            f.on("quotation_id").test(previous != null && previous.userId == r.user.id, "in", "The selected quotation id is invalid.");
        }
        // service_date is optional; when present it must be "yyyy-MM-dd HH:mm:ss".
        f.on("service_date").test(r.get("service_date") == null || isDateTime(r.get("service_date")),
                "date_format:Y-m-d H:i:s", "The service date does not match the format Y-m-d H:i:s.");
        for (String side : new String[]{"from", "to"}) {
            f.on(side + "_location_name").required().max(255);
            f.on(side + "_location_address").required().max(255);
            f.on(side + "_location_detail").max(255);
            f.on(side + "_location_lat").required().numeric().atLeast(-90).atMost(90);
            f.on(side + "_location_lng").required().numeric().atLeast(-180).atMost(180);
        }
        f.check();
        // A new Quotation has id 0, which is what triggers numbering and storing below.
        Quotation quotation = previous != null && previous.orderId == 0 ? previous : new Quotation();
        if (quotation.id == 0) {
            quotation.id = ++quotationSeq;
            quotation.userId = r.user.id;
            quotations.put(quotation.id, quotation);
        }
        quotation.serviceId = Integer.parseInt(r.get("service_id"));
        quotation.serviceDate = r.get("service_date");
        quotation.from = spot(r, "from");
        quotation.to = spot(r, "to");
        // The fare uses the straight-line distance between the two points, not a road route.
        quotation.fare = fare(quotation.serviceId, distanceKm(quotation.from.lat, quotation.from.lng, quotation.to.lat, quotation.to.lng));
        return json(201, obj("quotation_id", quotation.id, "fare", quotation.fare));
    }

    private static boolean isDateTime(String s) {
        try {
            LocalDateTime.parse(s, UTC_TIME);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Spot spot(Req r, String side) {
        Spot spot = new Spot();
        spot.name = r.get(side + "_location_name");
        spot.address = r.get(side + "_location_address");
        spot.detail = r.get(side + "_location_detail");
        spot.lat = Double.parseDouble(r.get(side + "_location_lat"));
        spot.lng = Double.parseDouble(r.get(side + "_location_lng"));
        return spot;
    }

    /** A base fare plus a rate per km by service (rupiah), rounded to 500. */
    static double fare(int service, double km) {
        double base = service == 1 ? 10000 : service == 2 ? 12000 : 15000;
        double perKm = service == 1 ? 3000 : service == 2 ? 2500 : 3500;
        return Math.round((base + perKm * km) / 500.0) * 500.0;
    }

    private Reply createOrder(Req r) {
        Fields f = new Fields(r.form);
        // Looked up before validation so that the detail check below can use the quotation's
        // service.
        Quotation quotation = isNumber(r.get("quotation_id")) ? quotations.get((int) Double.parseDouble(r.get("quotation_id"))) : null;
        f.on("quotation_id").required().test(quotation != null && quotation.userId == r.user.id && quotation.orderId == 0,
                "in", "The selected quotation id is invalid.");
        f.on("tips").required().numeric().atLeast(0);
        Map<Integer, Integer> chosen = new LinkedHashMap<>();
        boolean detailsOk = true;
        for (Map.Entry<String, String> field : r.form.entrySet()) {
            // Collects every details.<option id>.order_qty field into chosen.
            Matcher m = Pattern.compile("details\\.([0-9]+)\\.order_qty").matcher(field.getKey());
            if (m.matches()) {
                // Once one value is not a plain non-negative integer, detailsOk stays false, and
                // that and later values are stored as 0.
                detailsOk &= field.getValue() != null && field.getValue().trim().matches("[0-9]+");
                chosen.put(Integer.parseInt(m.group(1)), detailsOk ? Integer.parseInt(field.getValue().trim()) : 0);
            }
        }
        Map<String, Object> lines = new LinkedHashMap<>();
        double total = 0;
        // Without a valid quotation the details are not checked against any catalogue; the
        // quotation_id error already makes check fail.
        if (quotation != null) {
            List<Option> serviceOptions = options.get(quotation.serviceId);
            int known = 0;
            for (Option option : serviceOptions) {
                if ("number".equals(option.type)) {
                    Integer qty = chosen.get(option.id);
                    known += qty == null ? 0 : 1;
                    // A number option left out defaults to its minimum and is billed anyway. For
                    // example, 3 passengers give 3 * 5000 = 15000 on line "11".
                    int q = qty == null ? option.minQty : qty;
                    detailsOk &= q >= option.minQty && q <= option.maxQty && (q - option.minQty) % option.qtyIncrement == 0;
                    lines.put(String.valueOf(option.id), obj("name", option.name, "type", option.type, "order_qty", q, "line_total", q * option.unitPrice));
                    total += q * option.unitPrice;
                } else if ("checkbox".equals(option.type)) {
                    Integer qty = chosen.get(option.id);
                    known += qty == null ? 0 : 1;
                    // A checkbox takes 0 or 1, and only 1 adds a line.
                    detailsOk &= qty == null || qty <= 1;
                    if (qty != null && qty == 1) {
                        lines.put(String.valueOf(option.id), obj("name", option.name, "type", option.type, "order_qty", 1, "line_total", option.unitPrice));
                        total += option.unitPrice;
                    }
                } else {
                    int picked = 0;
                    for (Option child : option.childs) {
                        Integer qty = chosen.get(child.id);
                        known += qty == null ? 0 : 1;
                        detailsOk &= qty == null || qty <= 1;
                        // The first child ordered with 1 becomes the select's line. A second one
                        // raises picked to 2 and fails the check below.
                        if (qty != null && qty == 1 && ++picked == 1) {
                            lines.put(String.valueOf(option.id), obj("name", option.name, "type", option.type, "line_total", child.unitPrice,
                                    "childs", obj(String.valueOf(child.id), obj("name", child.name, "line_total", child.unitPrice))));
                            total += child.unitPrice;
                        }
                    }
                    detailsOk &= picked <= 1;
                }
            }
            // known counts the ids that belong to this service's options. Any other id, e.g. 22 on
            // a service-1 quotation, leaves it below chosen.size() and rejects the details.
            detailsOk &= known == chosen.size();
        }
        f.on("details").test(detailsOk, "in", "The selected details are invalid.");
        f.check();
        Order order = new Order();
        order.id = ++orderSeq;
        order.userId = r.user.id;
        order.quotation = quotation;
        order.tips = Double.parseDouble(r.get("tips"));
        order.details = lines;
        order.optionsTotal = total;
        // Marks the quotation as used, so it cannot back a second order. check has already ensured
        // quotation is not null.
        quotation.orderId = order.id;
        orders.put(order.id, order);
        return json(201, obj("sales_order_id", order.id));
    }

    private Order ownOrder(Req r, String id) {
        // At most nine digits, so parseInt cannot overflow; anything else is answered like an
        // unknown order.
        Order order = id.matches("[0-9]{1,9}") ? orders.get(Integer.parseInt(id)) : null;
        if (order == null) {
            throw error(404, "not_found", "There is no order " + id + ".");
        }
        // A missing order gives 404 before ownership is checked with 403.
        if (order.userId != r.user.id) {
            throw error(403, "forbidden", "This order belongs to another user.");
        }
        return order;
    }

    static Map<String, Object> orderJson(Order order) {
        Quotation q = order.quotation;
        Map<String, Object> json = obj("sales_order_id", order.id, "service_id", q.serviceId, "status", order.status,
                "service_date", q.serviceDate);
        for (String side : new String[]{"from", "to"}) {
            Spot spot = "from".equals(side) ? q.from : q.to;
            json.put(side + "_location_name", spot.name);
            json.put(side + "_location_address", spot.address);
            json.put(side + "_location_detail", spot.detail);
            json.put(side + "_location_lat", spot.lat);
            json.put(side + "_location_lng", spot.lng);
        }
        json.put("etd", order.etd);
        json.put("eta", order.eta);
        json.put("fare", q.fare);
        json.put("sales_order_details", order.details);
        json.put("tips", order.tips);
        // E.g. a fare of 25000, options of 15000 and tips of 5000 give 45000.
        json.put("total_due", q.fare + order.optionsTotal + order.tips);
        json.put("partner_user", order.partnerUser);
        if (order.comment != null) {
            json.put("comment", order.comment);
        }
        return json;
    }

    /**
     * A client may only ask for "pending" or "consumer-canceled". Field errors (422) are reported
     * before status conflicts (409).
     */
    private Reply changeStatus(Req r) {
        Order order = ownOrder(r, r.args[0]);
        Fields f = new Fields(r.form);
        f.on("status").required().in(Arrays.asList("pending", "consumer-canceled"));
        Map<?, ?> reason = null;
        String reasonId = r.get("comment.comment_purpose_id");
        if (reasonId != null && !reasonId.trim().isEmpty()) {
            // The reason must be one of the reasons of this order's service group.
            for (Object child : (List<?>) cancelReasons.get(order.quotation.serviceId).get("childs")) {
                if (String.valueOf(((Map<?, ?>) child).get("comment_purpose_id")).equals(reasonId.trim())) {
                    reason = (Map<?, ?>) child;
                }
            }
            f.on("comment.comment_purpose_id").test(reason != null, "in", "The selected reason is invalid.");
        }
        // Only reasons flagged 1, the group's last ("Other"), need comment text.
        boolean commentNeeded = reason != null && Integer.valueOf(1).equals(reason.get("is_comment_required"));
        f.on("comment.comment").max(500).test(!commentNeeded || !f.blank(), "required_if:comment.comment_purpose_id," + reasonId,
                "The comment field is required for this reason.");
        f.check();
        if ("pending".equals(r.get("status"))) {
            // Going back to pending is allowed only from draft or pending.
            if (!"draft".equals(order.status) && !"pending".equals(order.status)) {
                throw error(409, "invalid_status", "The order is " + order.status + " and cannot go back to pending.");
            }
            order.status = "pending";
        } else {
            // Canceling is allowed up to and including too-late; any other status gives 409.
            if (!Arrays.asList("draft", "pending", "accepted", "arriving", "arrived", "too-late").contains(order.status)) {
                throw error(409, "invalid_status", "The order is " + order.status + " and can no longer be canceled.");
            }
            order.status = "consumer-canceled";
            // A comment is stored only on cancel, and only when a reason or comment text was sent.
            if (reason != null || r.get("comment.comment") != null) {
                order.comment = obj("comment_purpose_id", reason == null ? null : reason.get("comment_purpose_id"),
                        "comment", r.get("comment.comment"));
            }
        }
        return json(200, obj("sales_order_id", order.id, "status", order.status));
    }

    private Reply partnerLocation(Req r) {
        Order order = ownOrder(r, r.args[0]);
        if (order.partnerPosition == null) {
            throw error(404, "not_found", "No partner is on this order.");
        }
        return json(200, obj("lat", order.partnerPosition[0], "lng", order.partnerPosition[1]));
    }

    private Reply review(Req r) {
        Fields f = new Fields(r.form);
        // Same lookup as createOrder: a numeric id is truncated to int.
        Order order = isNumber(r.get("sales_order_id")) ? orders.get((int) Double.parseDouble(r.get("sales_order_id"))) : null;
        f.on("sales_order_id").required().test(order != null && order.userId == r.user.id, "in", "The selected sales order id is invalid.")
                .test(order == null || order.review == null, "unique", "This order has already been reviewed.");
        // Any number from 0 to 5 is accepted, fractions included.
        f.on("rating").required().numeric().atLeast(0).atMost(5);
        f.on("comment").required().max(500);
        f.check();
        order.review = obj("review_id", ++reviewSeq, "rating", Double.parseDouble(r.get("rating")), "comment", r.get("comment"));
        return json(201, obj("review_id", reviewSeq));
    }

    private Reply location(Req r) {
        Fields f = new Fields(r.form);
        f.on("type").required().in(Arrays.asList("general", "service-confirmed", "service-started", "service-completed"));
        f.on("name").max(255);
        f.on("address").max(255);
        f.on("lat").required().numeric().atLeast(-90).atMost(90);
        f.on("lng").required().numeric().atLeast(-180).atMost(180);
        f.check();
        // Stamped with the server's current UTC time; locationTypes reads these entries.
        locations.add(obj("location_id", ++locationSeq, "user_id", r.user.id, "type", r.get("type"), "name", r.get("name"),
                "address", r.get("address"), "lat", Double.parseDouble(r.get("lat")), "lng", Double.parseDouble(r.get("lng")),
                "created_at", UTC_TIME.format(Instant.now())));
        return json(201, obj("location_id", locationSeq));
    }

    private Reply photo(Req r) throws IOException {
        // The number must lie between 1 and partner.partnerCount().
        if (Integer.parseInt(r.args[0]) < 1 || Integer.parseInt(r.args[0]) > partner.partnerCount()) {
            throw error(404, "not_found", "There is no such photo.");
        }
        if (photo == null) {
            // A plain portrait: a grey head and shoulders on a light background.
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xDDE6EE));
            g.fillRect(0, 0, 96, 96);
            g.setColor(new Color(0x7A8896));
            g.fillOval(30, 14, 36, 36);
            g.fillOval(14, 56, 68, 60);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Drawn and encoded once; later requests reuse the cached bytes.
            ImageIO.write(image, "png", out);
            photo = out.toByteArray();
        }
        return new Reply(200, "image/png", photo);
    }

    /**
     * Served as the terms page on urlEPTerms without a token.
     */
    private static final String TERMS = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Terms of Service</title></head>\n"
            + "<body><h1>Terms of Service</h1>\n"
            + "<p>These terms govern the use of the booking service for rides, courier trips and shopping trips.</p>\n"
            + "<p>Fares are quoted before an order is placed. Extra options and tips are added to the bill.</p>\n"
            + "<p>An order may be canceled until the trip has started. Partners are independent drivers.</p>\n"
            + "</body></html>\n";
}
