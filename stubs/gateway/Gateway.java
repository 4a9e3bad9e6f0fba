/*
 * Stand-in for the SSL VPN gateway, a server that can't be had here. Written from what the app sends
 * and reads: HTTPS with its own HTTP/1.1 code (the app reads reason phrases as data) for sign-in,
 * second steps, passwords, session, resources, SA, update and log upload; UDP (1701 and 442) for the
 * tunnel: handshake, keep-alive datagram, ESP with the SAs it hands out, and behind it a small inner
 * network that answers pings to addresses inside the account's IP resources.
 * Accounts, resources, tunnel addresses and the offered update come from gateway.conf; the
 * certificates from make-certs.sh. What it does is written to its log (stdout and log()).
 * Start: bash stubs/gateway/make-certs.sh target/certs && java stubs/gateway/Gateway.java 8443
 */
package gateway;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class Gateway {
    static final String SIMPLE_RES = "/sslvpn/html/sslvpn_simple_res.xml";
    static final String SESSION_COOKIE = "Dptech_SSLID";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File conf = new File(args.length > 1 ? args[1] : "stubs/gateway/gateway.conf");
        File certs = new File(args.length > 2 ? args[2] : "target/certs");
        Gateway gateway = new Gateway(conf, certs);
        gateway.start(port);
        gateway.startUdp(1701, 442);
        Thread.currentThread().join();
    }

    static final class Account {
        String name, password, resetCode, smsCode;
        Map<String, String> options = new HashMap<>();
        long resetSentAt;

        String opt(String key, String otherwise) {
            String v = options.get(key);
            return v == null || v.isEmpty() ? otherwise : v;
        }
    }

    static final class IpRes {
        String name, net, mask;
        Map<String, String> ranges = new LinkedHashMap<>();
    }

    static final class Group {
        String name;
        List<IpRes> ips = new ArrayList<>();
        List<String[]> webs = new ArrayList<>();
        List<String[]> shortcuts = new ArrayList<>();
    }

    static final class Session {
        final String id;
        final Account account;
        final long address;
        String step;
        Sa in, out;
        DatagramSocket udp;
        SocketAddress peer;

        Session(String id, Account account, long address, String step) {
            this.id = id;
            this.account = account;
            this.address = address;
            this.step = step;
        }
    }

    static final class Request {
        String method, path, query = "", certName;
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final String reason;
        final List<String> headers = new ArrayList<>();
        byte[] body = new byte[0];

        Response(int status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        Response body(String contentType, byte[] data) {
            headers.add("Content-Type: " + contentType);
            body = data;
            return this;
        }

        Response json(String json) {
            return body("application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final File certDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Session> sessionsBySpi = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger nextAddress = new AtomicInteger();
    private String versionName, versionCode;
    private File apk;
    private long[] tunnel;
    private volatile boolean old;
    private final List<String> refused = new ArrayList<>();
    private ServerSocket server;
    private final List<DatagramSocket> udpSockets = new ArrayList<>();

    public Gateway(File conf, File certDir) throws IOException {
        this.certDir = certDir;
        Group group = null;
        for (String raw : Files.readAllLines(conf.toPath())) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\\s+");
            switch (f[0]) {
                case "version":
                    versionName = f[1];
                    versionCode = f[2];
                    apk = conf.getAbsoluteFile().getParentFile().toPath().resolve(f[3]).toFile();
                    break;
                case "tunnel":
                    tunnel = new long[5];
                    for (int i = 0; i < 5; i++) {
                        tunnel[i] = ip(f[i + 1]);
                    }
                    break;
                case "old":
                    old = "1".equals(f[1]);
                    break;
                case "refuse":
                    refused.add(f[1]);
                    break;
                case "account":
                    Account a = new Account();
                    a.name = f[1];
                    a.password = f[2];
                    for (int i = 3; i < f.length; i++) {
                        String[] kv = f[i].split("=", 2);
                        a.options.put(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    accounts.put(a.name, a);
                    break;
                case "group":
                    group = new Group();
                    group.name = f[1];
                    groups.put(group.name, group);
                    break;
                case "ip":
                    IpRes res = new IpRes();
                    res.name = f[1];
                    res.net = f[2];
                    res.mask = f[3];
                    for (int i = 4; i < f.length; i++) {
                        String[] kv = f[i].split("=", 2);
                        res.ranges.put(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    group.ips.add(res);
                    break;
                case "web":
                    group.webs.add(new String[]{f[1], f[2], f[3]});
                    break;
                case "shortcut":
                    group.shortcuts.add(new String[]{f[1], f[2], f[3]});
                    break;
                default:
                    throw new IOException("unknown setting: " + line);
            }
        }
    }

    /** Answers as an older gateway (no VPNVersion, XML, SA as text) or as a current one. */
    public void setOld(boolean old) {
        this.old = old;
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        log.add(line);
        System.out.println("[gateway] " + line);
    }

    /** Ends every session of the account, as an administrator does. */
    public void endSessions(String account) {
        for (Session s : sessions.values()) {
            if (s.account.name.equals(account)) {
                endSession(s);
            }
        }
    }

    // ---------------------------------------------------------------- HTTPS

    public int start(int port) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(certDir, "gateway.p12"))) {
            keys.load(in, pass);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(certDir, "truststore.p12"))) {
            trust.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket.setWantClientAuth(true);
        server = socket;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "gateway-https").start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "gateway-accept");
        accept.setDaemon(true);
        accept.start();
        log("HTTPS on 127.0.0.1:" + socket.getLocalPort());
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        stopUdp();
        if (server != null) {
            server.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Request r = new Request();
            String[] parts = requestLine.split(" ");
            r.method = parts[0];
            r.path = parts[1];
            int q = r.path.indexOf('?');
            if (q >= 0) {
                r.query = r.path.substring(q + 1);
                r.path = r.path.substring(0, q);
            }
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
            try {
                X509Certificate cert = (X509Certificate) ((SSLSocket) s).getSession().getPeerCertificates()[0];
                r.certName = cert.getSubjectX500Principal().getName().replaceAll(".*CN=([^,]+).*", "$1");
            } catch (IOException noCertificate) {
                r.certName = null;
            }
            Response resp = handle(r);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            StringBuilder sb = new StringBuilder("HTTP/1.1 " + resp.status + " " + resp.reason + "\r\n");
            for (String h : resp.headers) {
                sb.append(h).append("\r\n");
            }
            sb.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n\r\n");
            head.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            head.write(resp.body);
            OutputStream out = s.getOutputStream();
            out.write(head.toByteArray());
            out.flush();
        } catch (Exception e) {
            log("request failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    Response handle(Request r) throws Exception {
        String p = r.path;
        if (refused.contains(p)) {
            return new Response(500, "Internal Server Error");
        }
        switch (p) {
            case "/":
            case "/kick_other_user/":
                return login(r, p.length() > 1);
            case "/sslvpn/pub/sslvpn_client_update.json":
                return update(r);
            case "/certLogin":
                return certLogin(r);
            case "/sslvpn/validate":
                return captcha(r);
            case "/virtualRequest/GET_PASS":
                return getPass(r);
            case "/virtualRequest/SSLVPN_SMS_AUTH":
                return smsAuth(r);
            case "/virtualRequest/SSLVPN_UPLOAD_LOG":
                return uploadLog(r);
            case "/virtualRequest/SSLVPN_KEEP_ALIVE":
            case "/sslvpn/SSLVPN_IP_KEEP_ALIVE":
                return keepAlive(r);
            default:
                break;
        }
        if (p.equals("/sslvpn/pub/" + apk.getName())) {
            return new Response(200, "OK").body("application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        }
        if (old && p.startsWith("/sslvpn/action/")) {
            return new Response(404, "Not Found");
        }
        Session s = session(r);
        if (s == null) {
            return new Response(200, "login_again");
        }
        Account a = s.account;
        switch (p) {
            case "/sslvpn/action/VPNVersion":
                return new Response(200, "OK").json("{\"ServerVersion\":\"2.0\"}");
            case "/sslvpn/action/TunnelInfo":
                return new Response(200, "OK").json("{\"VirIP\":" + q(ip(s.address)) + ",\"VirMask\":" + q(ip(tunnel[1]))
                        + ",\"GateWay\":" + q(ip(tunnel[2])) + ",\"DNS\":{\"Main\":" + q(ip(tunnel[3]))
                        + ",\"Spare\":" + q(ip(tunnel[4])) + "}}");
            case "/sslvpn/action/UserInfo":
                return new Response(200, "OK").json("{\"UserName\":" + q(a.name) + ",\"GroupName\":" + q(a.opt("group", ""))
                        + ",\"EnableChangePassword\":" + a.opt("chpwd", "0") + ",\"PassWordLevel\":" + a.opt("level", "3") + "}");
            case "/sslvpn/action/UserResource":
                return new Response(200, "OK").json(resourcesJson(a));
            case "/sslvpn/action/SAInfo":
                newSas(s);
                return new Response(200, "OK").json("{\"IN\":" + s.in.json() + ",\"OUT\":" + s.out.json() + "}");
            case "/sslvpn/SSLVPN_IP_AUTHENTICATE":
                return xml("<TAP_INFO><vNet>" + s.address + "</vNet><vMask>" + tunnel[1] + "</vMask><vGW>" + tunnel[2]
                        + "</vGW><vDNS>" + tunnel[3] + "</vDNS><sDNS>" + tunnel[4] + "</sDNS></TAP_INFO>");
            case "/sslvpn/SSLVPN_USER_INFO":
                return xml("<USER_INFO><username>" + a.name + "</username><group_name>" + a.opt("group", "")
                        + "</group_name><password_level>" + a.opt("level", "3") + "</password_level><en_chpwd>"
                        + a.opt("chpwd", "0") + "</en_chpwd><phone>" + a.opt("phone", "") + "</phone></USER_INFO>");
            case "/sslvpn/SSLVPN_IP_RESOURCE_REQUEST":
            case "/sslvpn/SSLVPN_SHORTCUT_RESOURCE_REQUEST":
            case "/sslvpn/SSLVPN_WEB_RESOURCE_REQUEST":
                return xml(resourcesXml(a, p));
            case "/sslvpn/SSLVPN_IP_SA_REQUEST":
                newSas(s);
                return new Response(200, "OK").body("text/plain", ("52128 1701 33554690 " + s.in.text() + "?=1701 52128 33554690 "
                        + s.out.text()).getBytes(StandardCharsets.UTF_8));
            case "/virtualRequest/user_attr":
                String phone = a.opt("phone", "");
                return new Response(200, "OK").json(phone.isEmpty() ? "{\"type\":-3,\"value\":\"\"}"
                        : "{\"type\":0,\"value\":" + q(phone) + ",\"retryTime\":" + a.opt("retry", "60") + "}");
            case "/virtualRequest/AUTH_CODE":
                return smsCode(r, s);
            case "/update_passwd/":
            case "/flogin_chpwd/":
                return changePassword(r, s);
            case "/sslvpn/SSLVPN_IP_RES_ACCESS_LOG":
                log("access log " + a.name + ": " + r.text());
                return new Response(200, "OK");
            case "/sslvpn/SSLVPN_IP_EXIT":
                endSession(s);
                return new Response(200, "OK");
            default:
                return new Response(404, "Not Found");
        }
    }

    private Session session(Request r) {
        String cookie = r.headers.getOrDefault("cookie", "");
        int i = cookie.indexOf(SESSION_COOKIE + "=");
        if (i < 0) {
            return null;
        }
        String id = cookie.substring(i + SESSION_COOKIE.length() + 1).split(";")[0].trim();
        return sessions.get(id);
    }

    private Session newSession(Account a, String step) {
        byte[] id = new byte[16];
        random.nextBytes(id);
        Session s = new Session(hex(id), a, tunnel[0] + nextAddress.getAndIncrement(), step);
        sessions.put(s.id, s);
        log("session of " + a.name + " started" + (step.isEmpty() ? "" : ", next step " + step));
        return s;
    }

    private void endSession(Session s) {
        if (sessions.remove(s.id) != null) {
            if (s.in != null) {
                sessionsBySpi.remove(s.in.spi);
            }
            log("session of " + s.account.name + " ended");
        }
    }

    private Response redirect(String location, Session s) {
        Response r = new Response(302, "Found");
        r.headers.add("Location: " + location);
        if (s != null) {
            r.headers.add("Set-Cookie: " + SESSION_COOKIE + "=" + s.id + "; path=/");
        }
        return r;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private Response login(Request r, boolean kick) {
        Map<String, String> f = form(r.text());
        Account a = accounts.get(f.getOrDefault("u_name", ""));
        String password = new String(Base64.getMimeDecoder().decode(f.getOrDefault("pawd", "")), StandardCharsets.UTF_8);
        boolean findPassword = "umcccc".equals(f.get("code"));
        if (a == null || !password.equals(findPassword ? a.resetCode : a.password)) {
            log("login of " + f.get("u_name") + " refused: wrong user name or password");
            return new Response(200, "2");
        }
        if (findPassword) {
            return redirect("/sslvpn/html/reset_password.htm", newSession(a, "reset"));
        }
        for (Session other : sessions.values()) {
            if (other.account == a && other.step.isEmpty()) {
                if (!kick) {
                    log("login of " + a.name + ": already signed in elsewhere");
                    return new Response(200, "22");
                }
                endSession(other);
            }
        }
        String next = a.opt("next", "none");
        Session s = newSession(a, next.equals("none") ? "" : next);
        switch (next) {
            case "sms":
                return redirect("/sslvpn/html/sslvpn_message.html", s);
            case "cert":
                return redirect("/sslvpn/html/sslvpn_usbkey.html", s);
            case "chpwd":
                return redirect("/sslvpn/html/flogin_chpwd.html", s);
            default:
                return redirect(SIMPLE_RES, s);
        }
    }

    private Response update(Request r) {
        String url = "https://" + r.headers.get("host") + "/sslvpn/pub/" + apk.getName();
        return new Response(200, "OK").json("{\"Android\":{\"VersionName\":" + q(versionName) + ",\"VersionCode\":"
                + q(versionCode) + ",\"URL\":" + q(url) + ",\"Describe\":\"Version " + versionName
                + "\",\"Describe_zh\":\"Version " + versionName + "\",\"WEB_MAIN\":{\"Host\":"
                + q(r.headers.get("host")) + ",\"URL\":\"/\"}}}");
    }

    private Response certLogin(Request r) {
        Account a = r.certName == null ? null : accounts.get(r.certName);
        Session s = session(r);
        if (a == null || !"1".equals(a.options.get("cert")) || (s != null && s.account != a)) {
            log("certificate login refused: " + r.certName);
            Response refused = new Response(200, "OK");
            refused.headers.add("x-errcode: 25");
            return refused;
        }
        log("certificate login of " + a.name);
        if (s != null) {
            s.step = "";
            return redirect(SIMPLE_RES, null);
        }
        return redirect(SIMPLE_RES, newSession(a, ""));
    }

    private Response smsCode(Request r, Session s) {
        Account a = s.account;
        if ("GET".equals(r.method)) {
            a.smsCode = sendSms(a);
            return new Response(200, "success").json("{\"type\":0}");
        }
        String code = form(r.text()).getOrDefault("vCode", "");
        if (a.smsCode != null && a.smsCode.equals(code)) {
            a.smsCode = null;
            s.step = "";
            log("SMS code of " + a.name + " accepted");
            return new Response(200, "OK").json("{\"type\":0,\"value\":" + q(SIMPLE_RES) + "}");
        }
        log("SMS code of " + a.name + " refused: " + code);
        return new Response(200, "OK").json("{\"type\":-1,\"value\":\"\"}");
    }

    /** Stand-in SMS sender: no SMS service exists here, so the code goes to the log. */
    private String sendSms(Account a) {
        String code = String.format("%06d", random.nextInt(1000000));
        log("SMS to " + a.opt("phone", "") + " (" + a.name + "): " + code);
        return code;
    }

    private Response smsAuth(Request r) {
        String phone = form(r.text()).getOrDefault("telephone", "");
        for (Account a : accounts.values()) {
            if (!phone.isEmpty() && phone.equals(a.options.get("phone"))) {
                a.smsCode = sendSms(a);
                return new Response(200, "OK").json("{\"type\":0,\"value\":" + q(phone) + "}");
            }
        }
        return new Response(200, "OK").json("{\"type\":-3,\"value\":\"\"}");
    }

    private Response changePassword(Request r, Session s) {
        Map<String, String> f = form(r.text());
        Account a = s.account;
        String oldPassword = f.getOrDefault("old_passwd", "");
        String newPassword = f.getOrDefault("new_passwd", "");
        boolean reset = "reset".equals(s.step);
        int type;
        if (!reset && s.step.isEmpty() && !"1".equals(a.options.get("chpwd"))) {
            type = -2;
        } else if (!oldPassword.equals(reset ? a.resetCode : a.password) || newPassword.isEmpty()) {
            type = -1;
        } else {
            a.password = newPassword;
            a.resetCode = null;
            if ("chpwd".equals(s.step)) {
                a.options.put("next", "none");
            }
            s.step = "";
            type = 0;
        }
        log("password change of " + a.name + (type == 0 ? " done" : " refused (" + type + ")"));
        // changePassword reads the code from index 8 up to the first comma.
        return new Response(200, "vCode").json("{\"type\":" + type + ",\"msg\":\"" + (type == 0 ? "ok" : "refused") + "\"}");
    }

    private Response captcha(Request r) throws IOException {
        Map<String, String> f = form(r.query);
        if (f.containsKey("old")) {
            captchas.remove(f.get("old"));
        }
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(chars.charAt(random.nextInt(chars.length())));
        }
        captchas.put(f.getOrDefault("check", ""), text.toString());
        log("captcha " + f.get("check") + ": " + text);
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(30, 60, 140));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(text.toString(), 14, 29);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(200, "OK").body("image/png", png.toByteArray());
    }

    private Response getPass(Request r) {
        String[] parts = r.text().split("\\?", -1);
        int type;
        if (parts.length != 4) {
            type = -1;
        } else {
            String name = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String phone = new String(Base64.getMimeDecoder().decode(parts[1]), StandardCharsets.UTF_8).trim();
            String captcha = captchas.remove(parts[3]);
            Account a = accounts.get(name);
            if (captcha == null || !captcha.equalsIgnoreCase(parts[2])) {
                type = -7;
            } else if (a == null || !phone.equals(a.options.get("phone"))) {
                type = -3;
            } else if (System.currentTimeMillis() - a.resetSentAt < 60000) {
                type = -6;
            } else {
                a.resetSentAt = System.currentTimeMillis();
                a.resetCode = sendSms(a);
                type = 0;
            }
        }
        log("find password request: " + type);
        return new Response(200, "OK").json("{\"type\":" + type + "}");
    }

    private Response uploadLog(Request r) throws IOException {
        String contentType = r.headers.getOrDefault("content-type", "");
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return new Response(400, "Bad Request");
        }
        byte[] boundary = ("--" + contentType.substring(b + 9)).getBytes(StandardCharsets.UTF_8);
        File dir = new File(certDir.getParentFile(), "uploads");
        dir.mkdirs();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) {
                continue;
            }
            String fileName = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
            String content = part.substring(headEnd + 4, part.length() - 2);
            Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            log("stored upload " + fileName + " (" + content.length() + " bytes) in " + dir.getPath());
        }
        return new Response(200, "OK");
    }

    private Response keepAlive(Request r) {
        Session s = session(r);
        if (s == null) {
            log("keep-alive of an ended session");
            return new Response(200, "0");
        }
        String answer = s.account.opt("keepalive", "1");
        log("keep-alive of " + s.account.name + ": " + r.text() + " -> " + answer);
        if (answer.equals("18") || answer.equals("19")) {
            endSession(s);
        }
        return new Response(200, answer);
    }

    private String resourcesJson(Account a) {
        StringBuilder sb = new StringBuilder("{\"ResourceGroups\":[");
        String comma = "";
        for (Group g : groupsOf(a)) {
            // A group without IP resources has no IP array, as a gateway may send it.
            sb.append(comma).append("{\"Name\":").append(q(g.name)).append(g.ips.isEmpty() ? "" : ",\"IP\":[");
            comma = "";
            for (IpRes ip : g.ips) {
                sb.append(comma).append("{\"Name\":").append(q(ip.name)).append(",\"Net\":").append(q(ip.net))
                        .append(",\"Mask\":").append(q(ip.mask)).append(",\"Hide\":\"0\"");
                for (String kind : new String[]{"tcp", "udp", "protocol"}) {
                    String ranges = ip.ranges.getOrDefault(kind, "");
                    String[] list = ranges.isEmpty() ? new String[0] : ranges.split(",");
                    sb.append(",\"").append(kind.equals("protocol") ? "Protocol" : kind.toUpperCase())
                            .append("\":{\"Number\":").append(list.length).append(",\"Range\":[");
                    for (int i = 0; i < list.length; i++) {
                        String[] mm = list[i].split("-");
                        sb.append(i > 0 ? "," : "").append("{\"Min\":").append(mm[0]).append(",\"Max\":").append(mm[1]).append("}");
                    }
                    sb.append("]}");
                }
                sb.append("}");
                comma = ",";
            }
            sb.append(g.ips.isEmpty() ? "" : "]").append(",\"Web\":[");
            comma = "";
            for (String[] w : g.webs) {
                sb.append(comma).append("{\"Name\":").append(q(w[0])).append(",\"Describe\":").append(q(w[0]))
                        .append(",\"Href\":").append(q(w[1])).append(",\"Protocol\":").append(q(w[2])).append("}");
                comma = ",";
            }
            sb.append("],\"ShortCut\":[");
            comma = "";
            for (String[] c : g.shortcuts) {
                sb.append(comma).append("{\"Name\":").append(q(c[0])).append(",\"Describe\":").append(q(c[0]))
                        .append(",\"Href\":").append(q(c[1])).append(",\"Host\":").append(q(c[2])).append(",\"Hide\":\"0\"}");
                comma = ",";
            }
            sb.append("]}");
            comma = ",";
        }
        return sb.append("]}").toString();
    }

    private String resourcesXml(Account a, String path) {
        StringBuilder sb = new StringBuilder("<RESOURCES>");
        for (Group g : groupsOf(a)) {
            if (path.contains("_IP_")) {
                for (IpRes ip : g.ips) {
                    sb.append("<IP_RESES><net>").append(ip(ip.net)).append("</net><mask>").append(ip(ip.mask))
                            .append("</mask><hide>0</hide></IP_RESES>");
                }
            } else if (path.contains("SHORTCUT")) {
                for (String[] c : g.shortcuts) {
                    sb.append("<SHORTCUT_RESES><name>").append(c[0]).append("</name><describe>").append(c[0])
                            .append("</describe><shortcut>").append(c[1]).append("</shortcut><net>").append(ip(c[2]))
                            .append("</net><mask>4294967295</mask><hide>0</hide></SHORTCUT_RESES>");
                }
            } else {
                for (String[] w : g.webs) {
                    sb.append("<WEB_RESES><name>").append(w[0]).append("</name><describe>").append(w[0])
                            .append("</describe><url>").append(w[1]).append("</url></WEB_RESES>");
                }
            }
        }
        return sb.append("</RESOURCES>").toString();
    }

    private List<Group> groupsOf(Account a) {
        List<Group> list = new ArrayList<>();
        for (String name : a.opt("res", "").split(",")) {
            if (groups.containsKey(name)) {
                list.add(groups.get(name));
            }
        }
        return list;
    }

    private static Response xml(String xml) {
        return new Response(200, "OK").body("text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
                .getBytes(StandardCharsets.UTF_8));
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static long ip(String dotted) {
        long v = 0;
        for (String part : dotted.split("\\.")) {
            v = (v << 8) | Long.parseLong(part);
        }
        return v;
    }

    static String ip(long v) {
        return ((v >> 24) & 255) + "." + ((v >> 16) & 255) + "." + ((v >> 8) & 255) + "." + (v & 255);
    }

    // ---------------------------------------------------------------- UDP and ESP

    /** ESP (RFC 4303) in UDP: SPI 4, sequence 4, IV 16, AES-CBC payload, HMAC-SHA1-96. */
    static final class Sa {
        final int spi;
        final byte[] authKey, encKey;
        int sequence;

        Sa(int spi, byte[] authKey, byte[] encKey) {
            this.spi = spi;
            this.authKey = authKey;
            this.encKey = encKey;
        }

        String json() {
            return "{\"SPI\":\"" + Integer.toUnsignedString(spi) + "\",\"AuthKey\":\"" + hex(authKey)
                    + "\",\"EncKey\":\"" + hex(encKey) + "\"}";
        }

        String text() {
            return Integer.toUnsignedString(spi) + " " + hex(authKey) + " " + hex(encKey);
        }

        byte[] encode(byte[] plain) throws Exception {
            int padded = (plain.length + 2 + 15) / 16 * 16;
            byte[] payload = Arrays.copyOf(plain, padded);
            for (int i = plain.length; i < padded - 2; i++) {
                payload[i] = (byte) (i - plain.length + 1);
            }
            payload[padded - 2] = (byte) (padded - 2 - plain.length);
            payload[padded - 1] = 4;
            byte[] packet = new byte[24 + padded + 12];
            put32(packet, 0, spi);
            put32(packet, 4, ++sequence);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            System.arraycopy(iv, 0, packet, 8, 16);
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(iv));
            aes.doFinal(payload, 0, padded, packet, 24);
            System.arraycopy(icv(packet, 24 + padded), 0, packet, 24 + padded, 12);
            return packet;
        }

        /** The inner packet, or null when the SPI isn't this SA's or the integrity check fails. */
        byte[] decode(byte[] packet, int length) throws Exception {
            int cipherLength = length - 24 - 12;
            if (cipherLength <= 0 || cipherLength % 16 != 0 || get32(packet, 0) != spi
                    || !MessageDigest.isEqual(icv(packet, length - 12), Arrays.copyOfRange(packet, length - 12, length))) {
                return null;
            }
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(packet, 8, 16));
            byte[] payload = aes.doFinal(packet, 24, cipherLength);
            int plainLength = cipherLength - 2 - (payload[cipherLength - 2] & 255);
            return plainLength < 0 ? null : Arrays.copyOf(payload, plainLength);
        }

        private byte[] icv(byte[] packet, int length) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
            mac.update(packet, 0, length);
            return Arrays.copyOf(mac.doFinal(), 12);
        }
    }

    private void newSas(Session s) {
        if (s.in != null) {
            sessionsBySpi.remove(s.in.spi);
        }
        s.in = newSa();
        s.out = newSa();
        sessionsBySpi.put(s.in.spi, s);
    }

    private Sa newSa() {
        byte[] auth = new byte[20];
        byte[] enc = new byte[16];
        random.nextBytes(auth);
        random.nextBytes(enc);
        return new Sa(random.nextInt(Integer.MAX_VALUE - 256) + 256, auth, enc);
    }

    public synchronized void startUdp(int... ports) throws IOException {
        for (int port : ports) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
            udpSockets.add(socket);
            Thread t = new Thread(() -> udpLoop(socket), "gateway-udp-" + port);
            t.setDaemon(true);
            t.start();
        }
        log("UDP on " + Arrays.toString(ports));
    }

    /** Closes the UDP side, as when the gateway's tunnel goes away. */
    public synchronized void stopUdp() {
        for (DatagramSocket socket : udpSockets) {
            socket.close();
        }
        udpSockets.clear();
        log("UDP closed");
    }

    private void udpLoop(DatagramSocket socket) {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                int n = p.getLength();
                if (n == 36 && get32(buf, 0) == 0) {
                    Session s = sessions.get(new String(buf, 4, 32, StandardCharsets.US_ASCII));
                    if (s != null) {
                        s.udp = socket;
                        s.peer = p.getSocketAddress();
                        socket.send(new DatagramPacket("RECV".getBytes(StandardCharsets.US_ASCII), 4, s.peer));
                        log("handshake of " + s.account.name + " on port " + socket.getLocalPort());
                    }
                } else if (n == 7 && buf[1] == 15 && new String(buf, 4, 3, StandardCharsets.US_ASCII).equals("net")) {
                    log("keep-alive datagram on port " + socket.getLocalPort());
                } else if (n >= 8) {
                    Session s = sessionsBySpi.get(get32(buf, 0));
                    byte[] inner = s == null ? null : s.in.decode(buf, n);
                    if (inner == null) {
                        log("ESP packet refused");
                    } else {
                        s.udp = socket;
                        s.peer = p.getSocketAddress();
                        innerNetwork(s, inner);
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    log("UDP error: " + e);
                }
            }
        }
    }

    /** The network behind the gateway: answers pings to addresses inside the account's IP resources. */
    private void innerNetwork(Session s, byte[] packet) throws Exception {
        int headerLength = (packet[0] & 15) * 4;
        int protocol = packet[9] & 255;
        long source = get32(packet, 12) & 0xffffffffL;
        long destination = get32(packet, 16) & 0xffffffffL;
        log("ESP from " + s.account.name + ": protocol " + protocol + " " + ip(source) + " -> " + ip(destination));
        if (protocol != 1 || packet[headerLength] != 8 || !insideResources(s.account, destination)) {
            return;
        }
        byte[] reply = packet.clone();
        put32(reply, 12, (int) destination);
        put32(reply, 16, (int) source);
        reply[headerLength] = 0;
        checksum(reply, headerLength, reply.length - headerLength, headerLength + 2);
        checksum(reply, 0, headerLength, 10);
        byte[] esp = s.out.encode(reply);
        s.udp.send(new DatagramPacket(esp, esp.length, s.peer));
        log("echo reply to " + s.account.name + " from " + ip(destination));
    }

    private boolean insideResources(Account a, long address) {
        for (Group g : groupsOf(a)) {
            for (IpRes res : g.ips) {
                long mask = ip(res.mask);
                if ((address & mask) == (ip(res.net) & mask)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void checksum(byte[] b, int offset, int length, int at) {
        b[at] = 0;
        b[at + 1] = 0;
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((b[offset + i] & 255) << 8) | (i + 1 < length ? b[offset + i + 1] & 255 : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }

    static int get32(byte[] b, int i) {
        return ((b[i] & 255) << 24) | ((b[i + 1] & 255) << 16) | ((b[i + 2] & 255) << 8) | (b[i + 3] & 255);
    }

    static void put32(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
