/*
 * Stand-in for the servers that the app talks to and that can't be had here: the token server
 * (new keys, encrypted for the exchange), the account server (SMS codes, bindings, games, sign and
 * auth codes, the account page) and the time servers (a Date header that dateOffsetSeconds can put
 * off the true time). One small HTTP server on 127.0.0.1, the port of the app's URL settings; each
 * answer is computed from the request. It writes the Date header itself, which the JDK's own
 * HTTP server would overwrite.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each accepted connection gets its own thread that reads the request line, skips the headers,
 * routes the path through answer and writes a 200 reply with Content-Length and a Date taken from
 * now(); a HEAD request gets the head alone. The concurrent maps carry state from one request to
 * the next, so the order of calls matters. A key issued by newKey is what otpMatches checks, so
 * sign codes, binds and unbinds fail for serials it has not issued. An SMS code from /ks/sms is
 * spent by a successful bind or unbind. A sign code and an auth code must both exist before
 * accountPage accepts an ssid. start does nothing while a server is already running, and stop
 * waits for the accept thread to end so that the port can be bound again.
 */
public class StandIn {
    public static final int PORT = 18089;
    /** The secret that KingsoftHttpCaller puts into each authKey. */
    static final String SECRET = "YOUR_KINGSOFT_SECRET_KEY";
    static final BigInteger RSA_N = new BigInteger("80b9a2fa760ff6b5273c6f81842841721ed8fcf695b2971188b664236ec4b2bbc6915754f1fbdc5b0bc4fde8bd0050111d273b4417ff9c1bf62666e0f17a94ecc83f6e984c595fa6fcca32b29299f2f362417bd928ce9f8d6820246a2bea6c309bef5fef3df87216b777d086463928c6d3f994c9749caa866f32b03b706cd5d5", 16);
    static final BigInteger RSA_D = new BigInteger("16b758ff05c694f2cab04fe9ade8fc7d8cf91d94ed3da230454d5cf731aa3da8aa921e7866f035f1f304a5473069778a8cac91fcf52d1b8c76bb7b911b8e1a47a65d06add448845a5d1b6a1ed4ac84edd4c76ab452cafa2b449e0f4206b5e3e6267d5325c42cc6c0c2ec056318847c4bf33b8f478e48a4ff891be146ea0e8635", 16);
    /** Activation codes that the token server accepts, with the serial and key of each. */
    public static final Map<String, String[]> ACTIVATION_CODES = Map.of(
            "20261218", new String[] { "MX0000000001",
                    "3132333435363738393031323334353637383930313233343536373839303132" });
    public static final String[] GAMES = { "Jade Realm", "Sword Coast Online" };

    /** Seconds that the Date header is put off the true time. */
    public static volatile int dateOffsetSeconds = Integer.getInteger("standin.dateOffset", 0);
    /** false: the time servers drop each connection unanswered. */
    public static volatile boolean timeServersUp = true;

    static final SecureRandom random = new SecureRandom();
    static final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    static final Map<String, Set<String>> bindings = new ConcurrentHashMap<>();
    static final Set<String> signCodes = ConcurrentHashMap.newKeySet();
    static final Set<String> authCodes = ConcurrentHashMap.newKeySet();
    static ServerSocket server;
    static Thread acceptor;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        server = socket;
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in");
        t.setDaemon(true);
        t.start();
        acceptor = t;
    }

    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
            // the port is free only once the blocked accept() has returned
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The SMS that the stand-in "sent" to a passport last. */
    public static String lastSmsCode(String passport) {
        return smsCodes.get(passport);
    }

    public static Set<String> passportsOf(String sn) {
        return bindings.getOrDefault(sn, Set.of());
    }

    static void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String[] request = in.readLine().split(" ");
            for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
                // headers are not needed
            }
            String target = request[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            if (path.equals("/time") && !timeServersUp) {
                return;
            }
            String query = q < 0 ? "" : target.substring(q + 1);
            Map<String, String> extra = new HashMap<>();
            String body = answer(path, query, extra);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            head.append("Date: ").append(fmt.format(new Date(now()))).append("\r\n");
            head.append("Content-Type: ").append(body.startsWith("<") ? "text/html" : "text/plain")
                    .append("; charset=utf-8\r\nContent-Length: ").append(bytes.length)
                    .append("\r\nConnection: close\r\n");
            extra.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            OutputStream out = s.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            if (!"HEAD".equals(request[0])) {
                out.write(bytes);
            }
            out.flush();
        } catch (Exception e) {
            System.out.println("stand-in: " + e);
        }
    }

    static long now() {
        return System.currentTimeMillis() + dateOffsetSeconds * 1000L;
    }

    /** Query parameters; a '+' stays a '+', as Base64 and hex values need. */
    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(part.substring(0, eq), URLDecoder.decode(
                        part.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            } else if (part.startsWith("code/")) {
                p.put("code", URLDecoder.decode(part.substring(5), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static String answer(String path, String query, Map<String, String> extra) throws Exception {
        Map<String, String> p = params(query);
        switch (path) {
        case "/time":
            return "";
        case "/token/":
            return newKey(p);
        case "/web/signcode":
            return signCode(p);
        case "/web/authcode":
            String authCode = hex(randomBytes(8));
            authCodes.add(authCode);
            extra.put("Set-Cookie", "session=" + hex(randomBytes(8)) + "; Path=/");
            return "{\"retcode\":1,\"authcode\":\"" + authCode + "\"}";
        case "/web/account":
            return accountPage(p.get("ssid"));
        default:
            return accountServer(path, p);
        }
    }

    static String newKey(Map<String, String> p) throws Exception {
        if (p.get("x") == null) {
            return "ERROR INVALID_REQUEST";
        }
        byte[] c = new BigInteger(1, unhex(p.get("x"))).modPow(RSA_D, RSA_N).toByteArray();
        byte[] oneTimeKey = new byte[16];
        System.arraycopy(c, Math.max(0, c.length - 16), oneTimeKey,
                Math.max(0, 16 - c.length), Math.min(16, c.length));
        String sn;
        byte[] key;
        if (p.get("code") != null) {
            String[] known = ACTIVATION_CODES.get(p.get("code"));
            if (known == null) {
                return "ERROR INVALID_CODE";
            }
            sn = known[0];
            key = unhex(known[1]);
        } else {
            sn = String.format("MX%010d", random.nextInt(Integer.MAX_VALUE));
            key = randomBytes(32);
        }
        keys.put(sn, key);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(oneTimeKey, "AES"));
        return "OK\n" + sn + "\n" + hex(aes.doFinal(key));
    }

    static String accountServer(String path, Map<String, String> p) throws Exception {
        String time = p.getOrDefault("time", "");
        String passport = p.getOrDefault("passport", "");
        String sn = p.getOrDefault("sn", "");
        String code = p.getOrDefault("code", "");
        String otp = p.getOrDefault("otp", "");
        String signed;
        switch (path) {
        case "/ks/sms":
        case "/ks/games":
        case "/ks/queryuser":
            signed = passport + time;
            break;
        case "/ks/querysn":
            signed = sn + time;
            break;
        case "/ks/bind":
            signed = p.get("type") + passport + code + sn + otp + time;
            break;
        case "/ks/unbind":
            signed = passport + code + sn + otp + time;
            break;
        default:
            return failed("1000");
        }
        if (!md5(signed + SECRET).equals(p.get("authKey"))) {
            return failed("1002");
        }
        if (path.equals("/ks/querysn")) {
            return jsonArray(passportsOf(sn));
        }
        if (passport.isEmpty()) {
            return failed("1001");
        }
        if (path.equals("/ks/sms")) {
            String sms = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(passport, sms);
            System.out.println("stand-in SMS to " + passport + ": " + sms);
            return "{\"ok\":\"1\"}";
        }
        if (path.equals("/ks/queryuser")) {
            return jsonArray(snsOf(passport));
        }
        if (path.equals("/ks/games")) {
            return games(passport);
        }
        if (!code.equals(smsCodes.get(passport))) {
            return failed("1003");
        }
        if (!otpMatches(sn, otp)) {
            return failed("1006");
        }
        smsCodes.remove(passport);
        Set<String> passports = bindings.computeIfAbsent(sn, s -> ConcurrentHashMap.newKeySet());
        if (path.equals("/ks/bind")) {
            if (!passports.add(passport)) {
                return failed("1004");
            }
            return games(passport);
        }
        if (!passports.remove(passport)) {
            return failed("1005");
        }
        return "{\"ok\":\"1\"}";
    }

    static String games(String passport) {
        String list = snsOf(passport).isEmpty() ? "[]" : jsonArray(List.of(GAMES));
        return "{\"ok\":\"1\",\"bindgames\":\"" + list.replace("\"", "\\\"") + "\"}";
    }

    static String signCode(Map<String, String> p) throws Exception {
        if (!otpMatches(p.getOrDefault("sn", ""), p.getOrDefault("otp", ""))) {
            return "{\"retcode\":0}";
        }
        String signCode = hex(randomBytes(8));
        signCodes.add(signCode);
        return "{\"retcode\":1,\"signcode\":\"" + signCode + "\"}";
    }

    /** The page for an ssid that is "sn=SIGNCODE&acc=PASSPORT" XOR MD5(SHA1(authcode)), Base64. */
    static String accountPage(String ssid) throws Exception {
        byte[] data = Base64.getDecoder().decode(ssid == null ? "" : ssid);
        for (String authCode : authCodes) {
            byte[] sskey = md5(hex(MessageDigest.getInstance("SHA-1")
                    .digest(authCode.getBytes(StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
            byte[] param = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                param[i] = (byte) (data[i] ^ sskey[i % sskey.length]);
            }
            String text = new String(param, StandardCharsets.UTF_8);
            int acc = text.indexOf("&acc=");
            if (text.startsWith("sn=") && acc > 0 && signCodes.contains(text.substring(3, acc))) {
                String passport = text.substring(acc + 5);
                return "<html><head><title>Account " + passport + "</title></head><body>Account "
                        + passport + ", bound to " + snsOf(passport) + "</body></html>";
            }
        }
        return "<html><head><title>Denied</title></head><body>Invalid ssid</body></html>";
    }

    static Set<String> snsOf(String passport) {
        Set<String> sns = new LinkedHashSet<>();
        bindings.forEach((s, passports) -> {
            if (passports.contains(passport)) {
                sns.add(s);
            }
        });
        return sns;
    }

    /** The OTP of a key that the stand-in issued: six digits, 30 s, one slice either way. */
    static boolean otpMatches(String sn, String otp) throws Exception {
        byte[] key = keys.get(sn);
        if (key == null) {
            return false;
        }
        long slice = now() / 1000 / 30;
        for (long counter = slice - 1; counter <= slice + 1; counter++) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int o = h[h.length - 1] & 0xf;
            int v = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8)
                    | (h[o + 3] & 0xff);
            if (String.format("%06d", v % 1000000).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    static String failed(String code) {
        return "{\"failed\":\"" + code + "\"}";
    }

    static String jsonArray(Collection<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String item : items) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(item).append('"');
        }
        return sb.append(']').toString();
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
