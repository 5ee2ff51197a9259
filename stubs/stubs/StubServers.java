// Stand-in for the servers the SDK talks to (wallet server, payment gateway, partner bank page and the
// merchant's own server), not the real services: one HTTPS listener on 127.0.0.1:443 that dispatches
// by path to WalletServer, Gateway and MerchantServer, with data from stubs/data.json. Tests read the
// stand-ins' state (OTPs sent, balances, saved cards, cancelled orders, last payment form) from here.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {

    static class Merchant { String name, sdksign, options; List<String> banks; }
    static class GatewayMerchant { String id, secret; BigDecimal maxAmount; }
    static class Account { String email, cell, semiClosed; BigDecimal balance; }
    static class Card { String email, cardId, pan, month, year, name; }

    /** The data file plus what the stand-ins learn while running. */
    static class Data {
        Map<String, Merchant> merchants;
        List<GatewayMerchant> gatewayMerchants;
        Map<String, List<String>> mapping;
        List<String> banksDown, declinedCards;
        List<Account> accounts;
        List<Card> vault;
        transient Map<String, String> tokens = new HashMap<>(), otps = new HashMap<>();
        transient Map<String, Integer> otpMisses = new HashMap<>();
        transient List<String> cancelled = new ArrayList<>();
        transient Map<String, String> lastPost;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** System property holding a close action for the running server, shared by every class loader. */
    private static final String RUNNING = "stub.server";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static AutoCloseable running;
    private static String[] pageUrls;
    static Data data;
    static KeyPair keys;

    /**
     * Starts the listener once; a call from another class loader (Robolectric sandboxes) closes the
     * server an earlier loader started and serves this loader's state instead.
     */
    public static synchronized void start() throws Exception {
        if (running != null && running == System.getProperties().get(RUNNING)) {
            return;
        }
        Object other = System.getProperties().remove(RUNNING);
        if (other instanceof AutoCloseable) {
            ((AutoCloseable) other).close();
        }
        if (data == null) {
            reset();
        }
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", StubServers::handle);
        server.start();
        running = () -> {
            server.stop(0);
            pool.shutdownNow();
        };
        System.getProperties().put(RUNNING, running);
    }

    private static HttpsServer bind() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Reloads stubs/data.json: accounts, vault, tokens, OTPs and records start afresh. */
    public static synchronized void reset() throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/data.json"), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(in, Data.class);
        }
    }

    /** The last OTP "sent by SMS" to this cell, or null. */
    public static synchronized String lastOtp(String cell) {
        return data.otps.get(cell);
    }

    /** The wallet balance of the account with this email (e.g. "500", "4.5"), or null when there is no such account. */
    public static synchronized String walletBalance(String email) {
        Account a = WalletServer.account(email);
        return a == null ? null : plain(a.balance);
    }

    /** Order ids of the wallet payments cancelled with cancelTxn, oldest first. */
    public static synchronized List<String> cancelledOrders() {
        return new ArrayList<>(data.cancelled);
    }

    /** Number of cards in the vault for this email. */
    public static synchronized int savedCards(String email) {
        return Gateway.vault(email).size();
    }

    /**
     * The last form the gateway's (or the partner bank's) payment page received, values as posted
     * (returnUrl / Redirect_Url decoded), or null.
     */
    public static synchronized Map<String, String> lastPaymentPost() {
        return data.lastPost == null ? null : new LinkedHashMap<>(data.lastPost);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean handled;
            synchronized (StubServers.class) {
                handled = MerchantServer.handle(ex, path) || Gateway.handle(ex, path, body) || WalletServer.handle(ex, path, body);
            }
            if (!handled) {
                reply(ex, 404, "text/plain", "No such page: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Path of the wallet's test base ("/<word>/"); the production base is "/". */
    static String walletPrefix() throws Exception {
        Class<?> constants = Class.forName("com.calrador.android.Constants");
        Object mode = constants.getField("MODE_TEST").get(null);
        return URI.create((String) constants.getMethod("getServerUrl", String.class).invoke(null, mode)).getPath();
    }

    /**
     * The gateway's payment page url and the partner bank's page url: the SDK's two "_API_URL"
     * constants, the gateway's being the one on its "_SERVER_ADDRESS" host.
     */
    static String[] pages() throws Exception {
        if (pageUrls == null) {
            String gateway = null;
            List<String> urls = new ArrayList<>();
            for (Field f : Class.forName("com.calrador.android.Constants").getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getName().endsWith("_SERVER_ADDRESS")) {
                    gateway = (String) f.get(null);
                } else if (f.getName().endsWith("_API_URL")) {
                    urls.add((String) f.get(null));
                }
            }
            if (!urls.get(0).startsWith(gateway)) {
                urls.add(urls.remove(0));
            }
            pageUrls = urls.toArray(new String[0]);
        }
        return pageUrls;
    }

    static Map<String, String> query(HttpExchange ex) {
        return pairs(ex.getRequestURI().getRawQuery(), true);
    }

    /** name=value pairs; a name without '=' has a null value; the first non-null value of a name wins. */
    static Map<String, String> pairs(String text, boolean decode) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? null : pair.substring(eq + 1);
                if (!name.isEmpty()) {
                    map.putIfAbsent(decode ? decode(name) : name, decode ? decode(value) : value);
                }
            }
        }
        return map;
    }

    static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** An ordered JSON object from name, value, name, value... */
    static Map<String, Object> obj(Object... nameValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    /** Rupees as whole paise, or null when not a positive amount. */
    static Long paise(String rupees) {
        BigDecimal n = number(rupees);
        long p = n == null ? 0 : n.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
        return p > 0 ? p : null;
    }

    static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String plain(BigDecimal amount) {
        return amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString();
    }

    static String hmac(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    static void json(HttpExchange ex, Object value) throws IOException {
        reply(ex, 200, "application/json", GSON.toJson(value));
    }

    /** 303 See Other to url with the given parameters appended, url-encoded. */
    static void redirect(HttpExchange ex, String url, Map<String, Object> params) throws IOException {
        StringBuilder location = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> p : params.entrySet()) {
            location.append(sep).append(encode(p.getKey())).append('=').append(encode(String.valueOf(p.getValue())));
            sep = '&';
        }
        ex.getResponseHeaders().set("Location", location.toString());
        ex.sendResponseHeaders(303, -1);
    }
}
