/*
 * Stand-in for the FX bank web API: the payment settings service (FX_BANK_PAYMENT_SETTINGS), the
 * client service that lists locations and opens demo and real accounts (FX_BANK_ACCOUNT_OPENING),
 * the payment page the dealer's payment URLs lead to, and the advertisement banner with its promo
 * page.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.fendarel.startfx.forex.club.trading.app.Constants;

/**
 * Endpoints, all on 127.0.0.1:{port}:
 * <ul>
 * <li>GET /rest/terminal/pay_plugin_settings: the payment methods with their limits (Basic auth);</li>
 * <li>GET /rest/clients/locations: countries, regions and cities (Basic auth);</li>
 * <li>POST /rest/clients/demo: a demo account {login, password, accountNumber} (Basic auth);</li>
 * <li>POST /rest/clients/register: a new client {clientId} (Basic auth);</li>
 * <li>POST /rest/clients/{clientId}/accounts: a real account for the client (Basic auth);</li>
 * <li>GET /pay/...: the payment page, which shows its query parameters;</li>
 * <li>GET /banner.png: the banner image, with Last-Modified and If-Modified-Since (304);</li>
 * <li>GET /promo/: the page the banner leads to.</li>
 * </ul>
 * Basic auth is checked against Constants.FX_BANK_LOGIN/FX_BANK_PASS, a missing or wrong header
 * is answered with 401 and a challenge. A form with faults is answered with 400
 * {"errors":[{"field","message"}]}, where field is the name of the body key at fault.
 */
public class FxBankServer {

    /**
     * Told of each account created, on a server thread, before the answer that gives the account
     * to the app is sent.
     */
    public interface AccountListener {
        void onAccountCreated(String login, String password);
    }

    /** An account the server opened. clientId is null for a demo account. */
    public static class Account {
        public final String login;
        public final String password;
        public final String accountNumber;
        public final boolean demo;
        public final String clientId;
        public final String email;

        Account(String login, String password, String accountNumber, boolean demo, String clientId, String email) {
            this.login = login;
            this.password = password;
            this.accountNumber = accountNumber;
            this.demo = demo;
            this.clientId = clientId;
            this.email = email;
        }
    }

    /** A registered client; its fields are as the register request gave them. */
    public static class Client {
        public final String clientId;
        public final JsonObject form;

        Client(String clientId, JsonObject form) {
            this.clientId = clientId;
            this.form = form;
        }
    }

    private static final String PAYMENT_SETTINGS_PATH = "/rest/terminal";
    private static final String ACCOUNT_OPENING_PATH = "/rest/clients";
    private static final String REALM = "fxbank";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9 ()-]*$");
    private static final Pattern ISO_DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static final int MIN_AGE = 18;

    /** Payment methods: plugin, currency, min, max. */
    private static final String[][] PAYMENT_METHODS = {
            {"pay_creditcard", "USD", "10", "5000"},
            {"pay_creditcard", "EUR", "10", "4500"},
            {"pay_qiwi", "RUB", "100", "15000"},
    };

    /** Countries: ID, ISO3, then the names in en, ru, cn, pt, sp. */
    private static final Object[][] COUNTRIES = {
            {1, "RUS", "Russia", "Россия", "俄罗斯", "Rússia", "Rusia"},
            {2, "GBR", "United Kingdom", "Великобритания", "英国", "Reino Unido", "Reino Unido"},
            {3, "BRA", "Brazil", "Бразилия", "巴西", "Brasil", "Brasil"},
            {4, "CHN", "China", "Китай", "中国", "China", "China"},
    };

    /** Regions: ID, Country_ID, FXBankID, then the names in en, ru, cn, pt, sp. */
    private static final Object[][] REGIONS = {
            {10, 1, 77, "Moscow", "Москва", "莫斯科", "Moscou", "Moscú"},
            {11, 1, 78, "Saint Petersburg", "Санкт-Петербург", "圣彼得堡", "São Petersburgo", "San Petersburgo"},
            {12, 1, 54, "Novosibirsk Oblast", "Новосибирская область", "新西伯利亚州", "Oblast de Novosibirsk", "Óblast de Novosibirsk"},
            {20, 2, 201, "England", "Англия", "英格兰", "Inglaterra", "Inglaterra"},
            {21, 2, 202, "Scotland", "Шотландия", "苏格兰", "Escócia", "Escocia"},
            {30, 3, 301, "Sao Paulo State", "Сан-Паулу", "圣保罗州", "São Paulo", "São Paulo"},
            {31, 3, 302, "Rio de Janeiro State", "Рио-де-Жанейро", "里约热内卢州", "Rio de Janeiro", "Río de Janeiro"},
            {40, 4, 401, "Beijing", "Пекин", "北京市", "Pequim", "Pekín"},
            {41, 4, 402, "Guangdong", "Гуандун", "广东省", "Guangdong", "Cantón"},
    };

    /** Cities: ID, Region_ID, name. */
    private static final Object[][] CITIES = {
            {100, 10, "Moscow"}, {101, 10, "Zelenograd"}, {110, 11, "Saint Petersburg"},
            {120, 12, "Novosibirsk"}, {200, 20, "London"}, {201, 20, "Manchester"},
            {210, 21, "Edinburgh"}, {300, 30, "Sao Paulo"}, {301, 30, "Campinas"},
            {310, 31, "Rio de Janeiro"}, {400, 40, "Beijing"}, {410, 41, "Guangzhou"},
            {411, 41, "Shenzhen"},
    };

    private final int mRequestedPort;
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mBanner;
    /** Whole seconds, as HTTP dates carry. */
    private final long mBannerModified;

    private final List<Account> mAccounts = new ArrayList<Account>();
    private final Map<String, Client> mClients = new LinkedHashMap<String, Client>();
    private final List<String> mRequestLog = new ArrayList<String>();
    private int mNextDemoLogin = 7000001;
    private int mNextRealLogin = 8000001;
    private int mNextClientId = 1001;
    private volatile AccountListener mAccountListener;

    private HttpServer mServer;
    private ExecutorService mExecutor;
    /** The bound port, kept after stop so that the addresses stay what the app stored. */
    private int mPort;

    /** @param port the port to listen on, 0 for any free one. */
    public FxBankServer(int port) {
        mRequestedPort = port;
        mBanner = makeBanner();
        mBannerModified = System.currentTimeMillis() / 1000 * 1000;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mRequestedPort), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "FxBankServer");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new Handler());
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    public int getPort() {
        return mPort;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** The address to store for ServerType.FX_BANK_PAYMENT_SETTINGS. */
    public String paymentSettingsUrl() {
        return baseUrl() + PAYMENT_SETTINGS_PATH;
    }

    /** The address to store for ServerType.FX_BANK_ACCOUNT_OPENING. */
    public String accountOpeningUrl() {
        return baseUrl() + ACCOUNT_OPENING_PATH;
    }

    /** The payment page; the dealing stand-in can hand it out as the payment URL. */
    public String paymentPageUrl() {
        return baseUrl() + "/pay/";
    }

    public String bannerUrl() {
        return baseUrl() + "/banner.png";
    }

    public String promoUrl() {
        return baseUrl() + "/promo/";
    }

    /** The banner's PNG bytes, as served. */
    public byte[] getBannerImage() {
        return mBanner.clone();
    }

    public long getBannerLastModified() {
        return mBannerModified;
    }

    public void setAccountListener(AccountListener listener) {
        mAccountListener = listener;
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<Account>(mAccounts);
    }

    public synchronized Account findAccount(String login) {
        for (Account account : mAccounts) {
            if (account.login.equals(login)) {
                return account;
            }
        }
        return null;
    }

    public synchronized List<Client> getClients() {
        return new ArrayList<Client>(mClients.values());
    }

    /** Every request so far as "METHOD path status", e.g. "GET /banner.png 304". */
    public synchronized List<String> getRequestLog() {
        return Collections.unmodifiableList(new ArrayList<String>(mRequestLog));
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int status;
            try {
                status = route(exchange);
            } catch (RuntimeException e) {
                status = send(exchange, 500, "text/plain", ("Internal error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
            synchronized (FxBankServer.this) {
                mRequestLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
            }
        }
    }

    private int route(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        if (path.equals("/banner.png")) {
            return method.equals("GET") ? serveBanner(exchange) : notAllowed(exchange, "GET");
        }
        if (path.startsWith("/pay/")) {
            return method.equals("GET") ? servePaymentPage(exchange) : notAllowed(exchange, "GET");
        }
        if (path.equals("/promo/")) {
            return method.equals("GET") ? sendHtml(exchange, 200, "Promo", "<p>Open a trading account with the FX bank.</p>")
                    : notAllowed(exchange, "GET");
        }
        final boolean settings = path.startsWith(PAYMENT_SETTINGS_PATH + "/");
        final boolean clients = path.startsWith(ACCOUNT_OPENING_PATH + "/");
        if (!settings && !clients) {
            return sendError(exchange, 404, null, "No such resource: " + path);
        }
        if (!authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
            return sendError(exchange, 401, null, "Authentication required");
        }
        final String rest = path.substring((settings ? PAYMENT_SETTINGS_PATH : ACCOUNT_OPENING_PATH).length() + 1);
        if (settings) {
            if (rest.equals("pay_plugin_settings")) {
                return method.equals("GET") ? sendJson(exchange, 200, paymentSettings()) : notAllowed(exchange, "GET");
            }
            return sendError(exchange, 404, null, "No such method: " + rest);
        }
        if (rest.equals("locations")) {
            return method.equals("GET") ? sendJson(exchange, 200, locations()) : notAllowed(exchange, "GET");
        }
        if (rest.equals("demo") || rest.equals("register") || rest.matches("[^/]+/accounts")) {
            if (!method.equals("POST")) {
                return notAllowed(exchange, "POST");
            }
            final JsonObject body;
            try {
                final JsonElement parsed = new JsonParser().parse(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return sendError(exchange, 400, null, "The body is not JSON");
            }
            if (body == null) {
                return sendError(exchange, 400, null, "The body is not a JSON object");
            }
            if (rest.equals("demo")) {
                return createDemoAccount(exchange, body);
            }
            if (rest.equals("register")) {
                return registerClient(exchange, body);
            }
            return createRealAccount(exchange, URLDecoder.decode(rest.substring(0, rest.indexOf('/')), "UTF-8"));
        }
        return sendError(exchange, 404, null, "No such method: " + rest);
    }

    private boolean authorized(HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        final String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return decoded.equals(Constants.FX_BANK_LOGIN + ":" + Constants.FX_BANK_PASS);
    }

    private static JsonObject paymentSettings() {
        final JsonArray methods = new JsonArray();
        for (String[] m : PAYMENT_METHODS) {
            final JsonObject item = new JsonObject();
            item.addProperty("payPlugin", m[0]);
            item.addProperty("currency", m[1]);
            item.addProperty("minAmount", Integer.parseInt(m[2]));
            item.addProperty("maxAmount", Integer.parseInt(m[3]));
            methods.add(item);
        }
        final JsonObject root = new JsonObject();
        root.add("paymentMethod", methods);
        return root;
    }

    private static JsonObject names(Object[] row, int from) {
        final JsonObject lang = new JsonObject();
        final String[] keys = {"en", "ru", "cn", "pt", "sp"};
        for (int i = 0; i < keys.length; i++) {
            lang.addProperty(keys[i], (String) row[from + i]);
        }
        return lang;
    }

    private static JsonObject locations() {
        final JsonArray countries = new JsonArray();
        for (Object[] c : COUNTRIES) {
            final JsonObject country = new JsonObject();
            country.addProperty("ID", (Integer) c[0]);
            country.addProperty("ISO3", (String) c[1]);
            country.add("LANG", names(c, 2));
            countries.add(country);
        }
        final JsonArray regions = new JsonArray();
        for (Object[] r : REGIONS) {
            final JsonObject region = new JsonObject();
            region.addProperty("ID", (Integer) r[0]);
            region.addProperty("Country_ID", (Integer) r[1]);
            region.addProperty("FXBankID", (Integer) r[2]);
            region.add("LANG", names(r, 3));
            regions.add(region);
        }
        final JsonArray cities = new JsonArray();
        for (Object[] c : CITIES) {
            final JsonObject city = new JsonObject();
            city.addProperty("ID", (Integer) c[0]);
            city.addProperty("Region_ID", (Integer) c[1]);
            city.addProperty("City", (String) c[2]);
            cities.add(city);
        }
        final JsonObject root = new JsonObject();
        root.add("Countries", countries);
        root.add("Regions", regions);
        root.add("Cities", cities);
        return root;
    }

    // ---- account opening

    private int createDemoAccount(HttpExchange exchange, JsonObject form) throws IOException {
        final Map<String, String> errors = new LinkedHashMap<String, String>();
        checkPerson(form, "regionid", errors);
        final String age = text(form, "age");
        if (!age.isEmpty() && !age.equals("0-25") && !age.equals("25-50") && !age.equals("> 50")) {
            errors.put("age", "Unknown age span");
        }
        if (!errors.isEmpty()) {
            return sendFieldErrors(exchange, errors);
        }
        final Account account;
        synchronized (this) {
            final String login = Integer.toString(mNextDemoLogin++);
            account = new Account(login, newPassword(), "D" + login, true, null, text(form, "email"));
            mAccounts.add(account);
        }
        reportAccount(account);
        return sendJson(exchange, 200, accountJson(account));
    }

    private int registerClient(HttpExchange exchange, JsonObject form) throws IOException {
        final Map<String, String> errors = new LinkedHashMap<String, String>();
        checkPerson(form, "factRegionId", errors);
        if (text(form, "password").length() < 6) {
            errors.put("password", "At least 6 characters");
        }
        if (text(form, "docNumber").trim().isEmpty()) {
            errors.put("docNumber", "Required");
        }
        final String birthDay = text(form, "birthDay");
        final Date birthDate = parseDate(birthDay);
        if (birthDate == null) {
            errors.put("birthDay", "A date yyyy-MM-dd is required");
        } else {
            final Calendar adult = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            adult.add(Calendar.YEAR, -MIN_AGE);
            if (birthDate.after(adult.getTime())) {
                errors.put("birthDay", "You must be at least " + MIN_AGE + " years old");
            }
        }
        final Client client;
        synchronized (this) {
            for (Client other : mClients.values()) {
                if (!errors.containsKey("email") && text(other.form, "email").trim().equalsIgnoreCase(text(form, "email").trim())) {
                    errors.put("email", "This e-mail is already registered");
                }
            }
            if (!errors.isEmpty()) {
                client = null;
            } else {
                client = new Client("C" + mNextClientId++, form);
                mClients.put(client.clientId, client);
            }
        }
        if (client == null) {
            return sendFieldErrors(exchange, errors);
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("clientId", client.clientId);
        return sendJson(exchange, 200, answer);
    }

    private int createRealAccount(HttpExchange exchange, String clientId) throws IOException {
        final Account account;
        synchronized (this) {
            final Client client = mClients.get(clientId);
            if (client == null) {
                account = null;
            } else {
                final String login = Integer.toString(mNextRealLogin++);
                account = new Account(login, newPassword(), "R" + login, false, clientId, text(client.form, "email"));
                mAccounts.add(account);
            }
        }
        if (account == null) {
            return sendError(exchange, 404, null, "Unknown client " + clientId);
        }
        reportAccount(account);
        return sendJson(exchange, 200, accountJson(account));
    }

    /**
     * The fields both forms share: email, names, phone, country and the region of regionKey,
     * which must be the FXBankID of a region of that country.
     */
    private static void checkPerson(JsonObject form, String regionKey, Map<String, String> errors) {
        if (!EMAIL.matcher(text(form, "email").trim()).matches()) {
            errors.put("email", "Invalid e-mail address");
        }
        if (text(form, "firstName").trim().isEmpty()) {
            errors.put("firstName", "Required");
        }
        if (text(form, "lastName").trim().isEmpty()) {
            errors.put("lastName", "Required");
        }
        final String phone = text(form, "phone").trim();
        final int digits = phone.replaceAll("[^0-9]", "").length();
        if (!PHONE.matcher(phone).matches() || digits < 5 || digits > 15) {
            errors.put("phone", "A phone number of 5 to 15 digits");
        }
        Integer countryId = null;
        for (Object[] c : COUNTRIES) {
            if (c[1].equals(text(form, "countryiso3"))) {
                countryId = (Integer) c[0];
            }
        }
        if (countryId == null) {
            errors.put("countryiso3", "Choose a country");
            return;
        }
        final String region = text(form, regionKey);
        for (Object[] r : REGIONS) {
            if (r[1].equals(countryId) && r[2].toString().equals(region)) {
                return;
            }
        }
        errors.put(regionKey, "Choose a region of the country");
    }

    private void reportAccount(Account account) {
        final AccountListener listener = mAccountListener;
        if (listener != null) {
            listener.onAccountCreated(account.login, account.password);
        }
    }

    private static JsonObject accountJson(Account account) {
        final JsonObject answer = new JsonObject();
        answer.addProperty("login", account.login);
        answer.addProperty("password", account.password);
        answer.addProperty("accountNumber", account.accountNumber);
        return answer;
    }

    private String newPassword() {
        final String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        final StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return password.toString();
    }

    /** The member as text: "" when missing or null; numbers as they were written. */
    private static String text(JsonObject form, String key) {
        final JsonElement value = form.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static Date parseDate(String text) {
        if (!ISO_DATE.matcher(text).matches()) {
            return null;
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---- pages and the banner

    private int servePaymentPage(HttpExchange exchange) throws IOException {
        final StringBuilder rows = new StringBuilder();
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                rows.append("<tr><td>").append(escape(key)).append("</td><td>").append(escape(value)).append("</td></tr>");
            }
        }
        return sendHtml(exchange, 200, "Payment",
                "<p>Payment page " + escape(exchange.getRequestURI().getPath()) + "</p><table>" + rows + "</table>");
    }

    private int serveBanner(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Last-Modified", httpDate(mBannerModified));
        final String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (httpDateFormat().parse(since).getTime() >= mBannerModified) {
                    exchange.sendResponseHeaders(304, -1);
                    return 304;
                }
            } catch (ParseException e) {
                // An unreadable date is ignored, as HTTP says.
            }
        }
        return send(exchange, 200, "image/png", mBanner);
    }

    /** A 120x40 PNG: a blue field with a white bar and a green mark. */
    private static byte[] makeBanner() {
        final BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1f, 0x5f, 0xa8));
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.WHITE);
        g.fillRect(10, 16, 70, 8);
        g.setColor(new Color(0x3c, 0xb3, 0x4a));
        g.fillOval(88, 8, 24, 24);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static SimpleDateFormat httpDateFormat() {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long millis) {
        return httpDateFormat().format(new Date(millis));
    }

    // ---- answers

    private static int notAllowed(HttpExchange exchange, String allowed) throws IOException {
        exchange.getResponseHeaders().set("Allow", allowed);
        return sendError(exchange, 405, null, "Method not allowed");
    }

    private static int sendFieldErrors(HttpExchange exchange, Map<String, String> errors) throws IOException {
        final JsonArray list = new JsonArray();
        for (Map.Entry<String, String> error : errors.entrySet()) {
            final JsonObject item = new JsonObject();
            item.addProperty("field", error.getKey());
            item.addProperty("message", error.getValue());
            list.add(item);
        }
        final JsonObject root = new JsonObject();
        root.add("errors", list);
        return sendJson(exchange, 400, root);
    }

    /** An error with no field (field null) or one field. */
    private static int sendError(HttpExchange exchange, int status, String field, String message) throws IOException {
        final JsonArray list = new JsonArray();
        final JsonObject item = new JsonObject();
        if (field != null) {
            item.addProperty("field", field);
        }
        item.addProperty("message", message);
        list.add(item);
        final JsonObject root = new JsonObject();
        root.add("errors", list);
        return sendJson(exchange, status, root);
    }

    private static int sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        return send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int sendHtml(HttpExchange exchange, int status, String title, String body) throws IOException {
        final String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        drain(exchange.getRequestBody());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        return status;
    }

    private static void drain(InputStream in) throws IOException {
        final byte[] buffer = new byte[4096];
        while (in.read(buffer) >= 0) {
            // Discarded.
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
