/*
 * Runs a JDK HttpServer whose single handler records each request's path and raw query, parses the
 * query, and answers 401 unless usr (or user) and pwd match the constructor's credentials, then
 * dispatches by path, with CGIProxy.fcgi calls going to proxy by their cmd value. The public
 * fields hold state that the server's threads change and the tests read, so the flags are volatile
 * and the lists are synchronized, with every iteration done while holding the list's lock. Entries
 * in log appear in two formats: as one text line from mjpegLog and as numbered XML elements from
 * getLog. Calling stop ends the server and its daemon threads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for an IP camera, which cannot be had here: an HTTP server on 127.0.0.1 answering the
 * CGI calls the app makes (MJPEG cams, and CGIProxy.fcgi for HD cams), refusing a wrong user or
 * password with 401 and keeping its state (motion detection, mode, infrared, presets, log). Its
 * pictures are JPEGs it renders with its name and the time. Every request is kept in requests.
 */
public class IpCamera {

    public static final String HOST = "127.0.0.1";
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final long STREAM_MAX_MS = 60000;

    public final int port;
    private final String login;
    private final String password;
    private final HttpServer server;
    private final ExecutorService executor;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> presets = Collections.synchronizedList(
            new ArrayList<String>(Arrays.asList("TopMost", "BottomMost", "LeftMost", "RightMost")));
    /** Log entries: unix seconds, kind (access, login, motion), client IP, user. */
    public final List<String[]> log = Collections.synchronizedList(new ArrayList<String[]>());
    public volatile boolean motionArmed = false;
    public volatile int mode = 1;
    public volatile boolean infraredOn = false;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Starts the camera on the port (0 takes a free one) with the given user and password. */
    public IpCamera(int port, String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ip-camera");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void log(String kind, String ip, String user) {
        log.add(new String[] { String.valueOf(System.currentTimeMillis() / 1000), kind, ip, user });
    }

    public boolean received(String part) {
        synchronized (requests) {
            for (String request : requests) {
                if (request.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(path + "?" + (query == null ? "" : query));
            Map<String, String> q = parse(query);
            String user = q.containsKey("usr") ? q.get("usr") : q.get("user");
            if (!login.equals(user) || !password.equals(q.get("pwd"))) {
                send(exchange, 401, "text/plain", "401 Unauthorized".getBytes());
                return;
            }
            String client = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (path.equals("/cgi-bin/CGIProxy.fcgi")) {
                proxy(exchange, q, client, user);
                return;
            }
            switch (path) {
            case "/get_status.cgi":
                log("access", client, user);
                text(exchange, "var id='standin';\nvar alias='IP camera " + port + "';\n");
                break;
            case "/get_params.cgi":
                text(exchange, "var alias='IP camera " + port + "';\nvar alarm_motion_armed="
                        + (motionArmed ? 1 : 0) + ";\n");
                break;
            case "/get_camera_params.cgi":
                text(exchange, "var resolution=32;\nvar mode=" + mode + ";\n");
                break;
            case "/set_alarm.cgi":
                motionArmed = "1".equals(q.get("motion_armed"));
                text(exchange, "ok.\n");
                break;
            case "/decoder_control.cgi":
                if ("95".equals(q.get("command")) || "94".equals(q.get("command"))) {
                    infraredOn = "95".equals(q.get("command"));
                }
                text(exchange, "ok.\n");
                break;
            case "/camera_control.cgi":
                if ("3".equals(q.get("param"))) {
                    mode = Integer.parseInt(q.get("value"));
                }
                text(exchange, "ok.\n");
                break;
            case "/reboot.cgi":
                text(exchange, "ok.\n");
                break;
            case "/snapshot.cgi":
                send(exchange, 200, "image/jpeg", picture());
                break;
            case "/videostream.cgi":
                log("access", client, user);
                stream(exchange);
                break;
            case "/get_log.cgi":
                text(exchange, mjpegLog());
                break;
            default:
                send(exchange, 404, "text/plain", "404 Not Found".getBytes());
            }
        } finally {
            exchange.close();
        }
    }

    private void proxy(HttpExchange exchange, Map<String, String> q, String client, String user)
            throws IOException {
        String cmd = String.valueOf(q.get("cmd"));
        StringBuilder xml = new StringBuilder("<CGI_Result>\n<result>0</result>\n");
        switch (cmd) {
        case "snapPicture2":
            send(exchange, 200, "image/jpeg", picture());
            return;
        case "logIn":
            log("login", client, user);
            break;
        case "getLog":
            synchronized (log) {
                xml.append("<totalCnt>").append(log.size()).append("</totalCnt>\n<curCnt>")
                        .append(log.size()).append("</curCnt>\n");
                for (int i = 0; i < log.size(); i++) {
                    String[] e = log.get(i);
                    int kind = e[1].equals("motion") ? 1 : 2;
                    xml.append("<log").append(i).append('>').append(e[0]).append("%2B").append(e[3])
                            .append("%2B").append(ipNumber(e[2])).append("%2B").append(kind)
                            .append("</log").append(i).append(">\n");
                }
            }
            break;
        case "getOSDSetting":
            xml.append("<isEnableTimeStamp>1</isEnableTimeStamp>\n<isEnableDevName>1</isEnableDevName>\n");
            break;
        case "getVideoStreamParam":
            xml.append("<resolution0>1</resolution0>\n<frameRate0>5</frameRate0>\n");
            break;
        case "getMotionDetectConfig":
            xml.append("<isEnable>").append(motionArmed ? 1 : 0).append("</isEnable>\n")
                    .append("<linkage>0</linkage>\n<snapInterval>1</snapInterval>\n")
                    .append("<sensitivity>1</sensitivity>\n<triggerInterval>0</triggerInterval>\n");
            break;
        case "setMotionDetectConfig":
            motionArmed = "1".equals(q.get("isEnable"));
            break;
        case "getPTZPresetPointList":
            synchronized (presets) {
                xml.append("<cnt>").append(presets.size()).append("</cnt>\n");
                for (int i = 0; i < presets.size(); i++) {
                    xml.append("<point").append(i).append('>').append(presets.get(i))
                            .append("</point").append(i).append(">\n");
                }
            }
            break;
        case "openInfraLed":
        case "closeInfraLed":
            infraredOn = cmd.equals("openInfraLed");
            break;
        default:
            break;
        }
        text(exchange, xml.append("</CGI_Result>").toString());
    }

    /**
     * The MJPEG cameras' log is one line: entries "Day, date time kind ip", each ended by a
     * literal backslash-n, then the closing quote of the answer.
     */
    private String mjpegLog() {
        StringBuilder line = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("EEE, yyyy-MM-dd HH:mm:ss", Locale.US);
        synchronized (log) {
            for (String[] e : log) {
                line.append(format.format(new Date(Long.parseLong(e[0]) * 1000))).append(' ').append(e[1]);
                if (!e[1].equals("motion")) {
                    line.append(' ').append(e[2]);
                }
                line.append("\\n");
            }
        }
        return line.append("';\n").toString();
    }

    /** The camera's number for an IP: a.b.c.d is d*2^24 + c*2^16 + b*2^8 + a. */
    private static long ipNumber(String ip) {
        String[] parts = ip.split("\\.");
        long n = 0;
        for (int i = parts.length - 1; i >= 0; i--) {
            n = n * 256 + Long.parseLong(parts[i]);
        }
        return n;
    }

    /** Sends a JPEG frame every 200 ms until the client leaves, for one minute at most. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=ipcamera");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long end = System.currentTimeMillis() + STREAM_MAX_MS;
        try {
            while (System.currentTimeMillis() < end) {
                byte[] jpeg = picture();
                out.write(("--ipcamera\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client left
        }
    }

    /** Renders the camera's picture: its name and the time on a blue background. */
    public byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        g.drawString("IP camera " + port, 40, 200);
        g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 40, 260);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> q = new HashMap<String, String>();
        if (query == null) {
            return q;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
