/*
 * Stand-in for the app's own HTTP backend, which can't be reached here: a small in-memory server
 * on a loopback port. It answers the endpoints the app calls (form-encoded POSTs and the plain
 * GETs, replies in the Status / Message / ErrorCode envelope), serves the bill pages of its
 * Billplz stand-in and placeholder images, and keeps the Firebase Realtime Database stand-in in
 * step. Its data is seeded from seed.json beside this class. The app is pointed at it with
 * System.setProperty(Url.BASE_URL_PROPERTY, server.baseUrl()).
 * It speaks plain HTTP/1.1 itself, one request per connection: the JDK's com.sun.net.httpserver
 * can't take the app's "//name" paths (it reads "//name" as a host and answers 404).
 */
package backend;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    /**
     * A failed call: the reply carries Status "Fail", this message and the error code.
     */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The form fields of one request, decoded as a servlet container decodes them ("+" is a
     * space). A field may repeat; get returns its first value.
     */
    static final class Form {
        private final Map<String, List<String>> fields = new HashMap<>();

        void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                return text;
            }
        }

        String get(String key) {
            List<String> values = fields.get(key);
            return values == null ? null : values.get(0);
        }

        List<String> all(String key) {
            List<String> values = fields.get(key);
            return values == null ? Collections.<String>emptyList() : values;
        }

        /** The field's first value, which must be there and not blank. */
        String need(String key) {
            String value = get(key);
            if (value == null || value.trim().isEmpty())
                throw new Fail("Missing " + key + ".", "e1");
            return value.trim();
        }
    }

    final JsonObject seed;
    final Accounts accounts;
    final Parking parking;
    final Payments payments;
    private final ServerSocket serverSocket;
    private final ExecutorService executor;
    /** Makes the database writes one at a time, in the order the calls made them. */
    private final ExecutorService writer;
    private Future<?> lastWrite;
    private final String baseUrl;
    private final Map<String, byte[]> images = new HashMap<>();
    private int minAppVersion, currentAppVersion;

    /**
     * Starts a server on a free loopback port with fresh state from the seed data.
     */
    public static BackendServer start() {
        try {
            return new BackendServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("backend/seed.json is not on the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        minAppVersion = Integer.parseInt(seed.get("Android_MinAppVersion").getAsString());
        currentAppVersion = Integer.parseInt(seed.get("Android_CurrentAppVersion").getAsString());

        executor = Executors.newCachedThreadPool(BackendServer::daemon);
        writer = Executors.newSingleThreadExecutor(BackendServer::daemon);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        baseUrl = "http://localhost:" + serverSocket.getLocalPort() + "/";
        accounts = new Accounts(this);
        parking = new Parking(this);
        payments = new Payments(this);
        synchronized (this) {
            parking.publishAll();
        }
        awaitWrites();

        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        });
    }

    /** "http://localhost:<port>/", ending in "/". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignore) {
            // already closed
        }
        executor.shutdownNow();
        writer.shutdown();
    }

    /**
     * The versions forceUpdateJSON answers: the app (build 179) is blocked below min and offered
     * an update below current.
     */
    public synchronized void setAppVersions(int min, int current) {
        minAppVersion = min;
        currentAppVersion = current;
    }

    /** How long an unclaimed reservation waits for its parker before it expires (the seed's ArriveWithinMs). */
    public synchronized void setArriveWithin(long millis) {
        seed.addProperty("ArriveWithinMs", String.valueOf(millis));
    }

    /** The feedback received so far, oldest first; each entry holds the fields as sent. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(accounts.feedback);
    }

    /** The notification token last sent for the user with this phone number, or null. */
    public synchronized String fcmId(String phone) {
        Accounts.User user = accounts.byPhone(phone);
        return user == null ? null : user.fcmId;
    }

    //region routing

    /** One request on one connection: request line, headers, a Content-Length body. */
    private void serve(Socket socket) {
        try (Socket connection = socket) {
            connection.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.split(" ").length < 2) return;
            int length = 0;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? line : line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                if (name.equals("expect") && value.equalsIgnoreCase("100-continue"))
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String[] request = requestLine.split(" ");
            String target = request[1];
            int query = target.indexOf('?');

            String[] reply = new String[3];
            byte[] content = respond(request[0], query < 0 ? target : target.substring(0, query),
                    query < 0 ? null : target.substring(query + 1), body, reply);
            String head = "HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + content.length
                    + (reply[2] == null ? "" : "\r\nLocation: " + reply[2]) + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (IOException | RuntimeException e) {
            if (!serverSocket.isClosed()) e.printStackTrace();
        }
    }

    /**
     * The body of the reply to one request; reply gets its status line, content type and
     * redirect location (or null).
     */
    private byte[] respond(String method, String rawPath, String rawQuery, String body, String[] reply) {
        reply[0] = "200 OK";
        String path = rawPath.replaceFirst("^/+", "");
        Form form = new Form();
        form.parse(rawQuery);
        if ("POST".equalsIgnoreCase(method)) form.parse(body);

        if (path.startsWith("images/")) {
            byte[] png;
            synchronized (this) {
                png = images.get(path.substring("images/".length()));
            }
            reply[1] = png == null ? "text/plain" : "image/png";
            if (png == null) reply[0] = "404 Not Found";
            return png == null ? "No such image".getBytes(StandardCharsets.UTF_8) : png;
        }
        if (path.startsWith("billplz/")) {
            String[] page;
            synchronized (this) {
                page = payments.billplz(path.substring("billplz/".length()));
            }
            reply[1] = "text/html; charset=utf-8";
            reply[2] = page[0];
            if (page[0] != null) reply[0] = "302 Found";
            else if (page[1] == null) reply[0] = "404 Not Found";
            return (page[0] != null ? "" : page[1] == null ? "<p>No such bill</p>" : page[1]).getBytes(StandardCharsets.UTF_8);
        }

        JsonObject json;
        synchronized (this) {
            try {
                json = route(path, form);
            } catch (Fail fail) {
                json = new JsonObject();
                json.addProperty("Status", "Fail");
                json.addProperty("Message", fail.getMessage());
                json.addProperty("ErrorCode", fail.code);
                if ("404".equals(fail.code)) reply[0] = "404 Not Found";
            } catch (RuntimeException e) {
                e.printStackTrace();
                json = new JsonObject();
                json.addProperty("Status", "Fail");
                json.addProperty("Message", "Server error: " + e);
                json.addProperty("ErrorCode", "500");
                reply[0] = "500 Internal Server Error";
            }
        }
        awaitWrites();
        reply[1] = "application/json; charset=utf-8";
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject route(String name, Form form) {
        switch (name) {
            case "forceUpdateJSON": return versions();
            case "retrieveLocationList":
            case "retrieveCustomLocationList": return parking.locationList(name.contains("Custom") ? form : null);
            // accounts
            case "signInJSON": return accounts.signIn(form);
            case "signUpJSON": return accounts.signUp(form);
            case "signOutJSON": return accounts.signOut(form);
            case "updateUserProfile": return accounts.updateProfile(form);
            case "deleteUserAccount": return accounts.deleteAccount(form);
            case "GSMCallPermissionJSON": return accounts.gsmPermission(form);
            case "updateFcmIdJSON": return accounts.fcmId(form);
            case "userCreditBalanceJSON2": return accounts.creditBalance(form);
            case "requestPromoCodeJSON2": return accounts.promoCode(form);
            case "claimPromoCodeJSON2": return accounts.claimPromoCode(form);
            case "feedbackJSON2": return accounts.feedback(form, false);
            case "feedbackCancelReservation": return accounts.feedback(form, true);
            case "retrieveMembershipInfo": return accounts.memberships(form);
            // reservations
            case "makeReservationJSON": return parking.makeReservation(form);
            case "reservationSyncJSON": return parking.sync(form);
            case "reservationActivateJSON": return parking.activate(form);
            case "reservationSuccessJSON": return parking.claim(form);
            case "cancelReservation": return parking.cancel(form);
            case "manualEndSessionJSON": return parking.endSession(form);
            case "changeEVChargingStateJSON": return parking.changeChargingState(form);
            case "notificationSubscribeJSON": return parking.subscribe(form);
            // payments
            case "purchaseCredits": return payments.purchase(form);
            case "verifyPaymentIntentResult": return payments.verifyPaymentIntent(form);
            case "requestEphemeralKey": return payments.ephemeralKey(form);
            case "saveCard": return payments.saveCard(form);
            case "deleteCard": return payments.deleteCard(form);
            case "retrievePaymentMethods": return payments.paymentMethods(form);
            default: throw new Fail("Unknown service: " + name, "404");
        }
    }

    private JsonObject versions() {
        JsonObject reply = ok("Success");
        reply.addProperty("Android_MinAppVersion", String.valueOf(minAppVersion));
        reply.addProperty("Android_CurrentAppVersion", String.valueOf(currentAppVersion));
        reply.addProperty("Location_Version", seed.get("DatabaseVersionNo").getAsString());
        return reply;
    }

    //endregion

    //region helpers shared by the parts

    static JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", "Success");
        reply.addProperty("Message", message);
        return reply;
    }

    /** A seed text, or "" when the key is absent. */
    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim().replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            throw new Fail("Invalid number: " + text, "e2");
        }
    }

    /** An amount as the app shows it: at most two decimals, no trailing zeros ("30", "7.5"). */
    static String amount(BigDecimal value) {
        BigDecimal rounded = value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return rounded.signum() == 0 ? "0" : rounded.toPlainString();
    }

    /**
     * The absolute URL of a placeholder image of the given name, which the server then serves as
     * a solid-colour PNG. base is the server's own URL, or another host for the app's bundled list.
     */
    String imageUrl(String base, String name) {
        if (!images.containsKey(name + ".png"))
            images.put(name + ".png", png(96, 64, PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)]));
        return base + "images/" + name + ".png";
    }

    String url(String path) {
        return baseUrl + path;
    }

    /** Writes to the Realtime Database stand-in, after the writes queued before. */
    void firebase(String path, Object value) {
        lastWrite = writer.submit(() -> FirebaseDatabase.getInstance().getReference(path).setValue(value));
    }

    /** Waits (a while at most) until the queued writes are made; a reply goes out after them. */
    private void awaitWrites() {
        Future<?> write;
        synchronized (this) {
            write = lastWrite;
        }
        try {
            if (write != null) write.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "backend-server");
        thread.setDaemon(true);
        return thread;
    }

    /** A Map copy of a flat seed object, each value a String, for the database stand-in. */
    static Map<String, Object> strings(JsonObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet())
            map.put(entry.getKey(), entry.getValue().getAsString());
        return map;
    }

    static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) array.add(object);
        return array;
    }

    /** A header line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') line.write(b);
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    //endregion

    //region placeholder images

    /** Distinct, mid-light colours, so neighbouring images tell apart and overlaid text stays readable. */
    private static final int[] PALETTE = {0x4F7CAC, 0x5DA271, 0xE0A458, 0xB5838D, 0x6D597A, 0x3FA7A3, 0xC8553D, 0x8A9A5B};

    /** A w x h PNG of one colour: RGB, 8 bits, no interlace. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) {
                    deflater.write(0);
                    for (int x = 0; x < w; x++) {
                        deflater.write(rgb >> 16);
                        deflater.write(rgb >> 8);
                        deflater.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(w);
            ihdr.writeInt(h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});

            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(file, "IHDR", header.toByteArray());
            chunk(file, "IDAT", pixels.toByteArray());
            chunk(file, "IEND", new byte[0]);
            return file.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(file);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    //endregion
}
