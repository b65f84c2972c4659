/*
 * Stand-in for the sensor host, the server behind network/NetworkHelper (OVOLANE_HOST): the
 * endpoints the app posts its forms to, served on this machine's loopback address only. It knows
 * the sensors listed in sensors.txt beside it and keeps the sessions, day reports, log lines and
 * log flags it is given while it runs. Every reply is URL-encoded, as the app url-decodes it.
 *
 *   java -cp target/classes sensorhost.SensorHost [port] [sensors file]
 *
 * The app reaches it with -Dovolane.host=http://127.0.0.1:PORT/bin/sensor/
 */
package sensorhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SensorHost {

    /** The fields of a session, in the order Session.getAsString writes them. */
    private static final String[] SESSION_FIELDS = {"uuid", "zone", "delivered", "rssi", "powered",
            "time", "voltage", "firmware", "flags", "delay", "idle", "gap", "threshold", "attempts",
            "min_count", "max_count", "count", "stype", "data"};

    /** One line of the sensors file: uuid sn pin passkey mac type vr v0 owner lg. */
    private static class Sensor {
        String uuid, sn, pin, passkey, mac, type, vr, v0, owner;
    }

    private final List<Sensor> sensors = new ArrayList<>();
    private final Map<String, Map<String, String>> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, String>>> tables = new HashMap<>();
    private final Map<String, String> reports = new HashMap<>();
    private final Map<String, List<String>> logs = new HashMap<>();
    private final Map<String, Integer> logFlags = new HashMap<>();
    private final HttpServer server;

    public SensorHost(Path sensorsFile, int port) throws IOException {
        for (String line : Files.readAllLines(sensorsFile, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().startsWith("#") || f.length < 10) continue;
            Sensor s = new Sensor();
            s.uuid = f[0]; s.sn = f[1]; s.pin = f[2]; s.passkey = f[3]; s.mac = f[4];
            s.type = f[5]; s.vr = f[6]; s.v0 = f[7]; s.owner = f[8];
            sensors.add(s);
            logFlags.put(s.owner, Integer.parseInt(f[9]));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bin/sensor/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        synchronized (this) {
            answer = answer(endpoint, p);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = encode(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "jsonSensor4uuid.php": {
                Sensor s = find(p.get("uuid"), null);
                if (s == null) return "ERROR: SENSOR DOES NOT EXIST";
                String pin = p.getOrDefault("pin", "");
                if (pin.endsWith("#")) pin = pin.substring(0, pin.length() - 1);
                return pin.equals(s.pin) ? json(s) : s.uuid;
            }
            case "jsonSensor4OvolaneSN.php": {
                Sensor s = find(null, p.get("sn"));
                return s == null ? "ERROR: SENSOR DOES NOT EXIST" : json(s);
            }
            case "addSession.php": {
                String uuid = p.get("uuid");
                if (uuid == null) return "ERROR: session without uuid";
                if (sessions.containsKey(uuid)) return "ERROR: session already exists: " + uuid;
                sessions.put(uuid, p);
                return "OK: session " + uuid + " added for user " + p.get("user_id");
            }
            case "checkSession.php": {
                String uuid = p.get("uuid"), table = p.get("table");
                tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(uuid, p);
                // Only a session the host already holds may leave the app's unsubmitted table.
                return (sessions.containsKey(uuid) ? "session already exists: " : "ERROR: session not added yet: ")
                        + uuid + ", copy stored in " + table;
            }
            case "sessionsOfUser.php": {
                int latest = number(p.get("latestSession"));
                List<String> out = new ArrayList<>();
                for (Map<String, String> session : sessions.values()) {
                    if (session.getOrDefault("user_id", "").equals(p.getOrDefault("user_id", ""))
                            && number(session.get("delivered")) > latest) {
                        out.add(sessionString(session));
                    }
                }
                return out.size() + "[" + String.join(",", out) + "]";
            }
            case "updateDayReports.php": {
                Sensor s = null;
                for (Sensor each : sensors) if (each.owner.equals(p.get("uuid"))) s = each;
                if (s == null) return "ERROR: USER DOES NOT EXIST";
                // The app sends the user's PIN or, without one, its pass key from the 7th character on.
                String pin = p.getOrDefault("pin", "");
                if (!pin.equals(s.pin) && !pin.equals(s.passkey.substring(6))) return "ERROR: WRONG PIN";
                String recs = p.getOrDefault("reports", "");
                reports.put(s.owner, recs);
                return "OK: " + recs.length() + " characters of day reports stored for " + s.owner;
            }
            case "log4user.php":
                return "lg=" + logFlags.getOrDefault(p.getOrDefault("uuid", ""), 0);
            case "log.php": {
                List<String> lines = logs.computeIfAbsent(p.getOrDefault("sn", ""), k -> new ArrayList<>());
                lines.add(p.get("app_device") + " " + p.get("log"));
                System.out.print("[sensorhost " + p.get("sn") + "] " + p.get("log"));
                return "OK: line " + lines.size() + " logged for " + p.get("sn") + ": " + p.getOrDefault("log", "").trim();
            }
            default:
                return null;
        }
    }

    private Sensor find(String uuid, String sn) {
        for (Sensor s : sensors) {
            if (s.uuid.equals(uuid) || s.sn.equals(sn)) return s;
        }
        return null;
    }

    private String json(Sensor s) {
        return "{\"type\":" + s.type + ",\"vr\":" + s.vr + ",\"v0\":" + s.v0
                + ",\"sn\":\"" + s.sn + "\",\"passkey\":\"" + s.passkey + "\",\"mac\":\"" + s.mac
                + "\",\"owner\":\"" + s.owner + "\",\"reports\":\"" + reports.getOrDefault(s.owner, "") + "\"}";
    }

    private static String sessionString(Map<String, String> session) {
        StringBuilder b = new StringBuilder();
        for (String field : SESSION_FIELDS) {
            String value = session.getOrDefault(field, "");
            b.append(b.length() > 0 ? "&" : "").append(field).append('=')
                    .append(field.equals("data") ? encode(value) : value);
        }
        return b.toString();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/sensorhost/sensors.txt");
        SensorHost host = new SensorHost(file, port);
        System.out.println("Sensor host: http://127.0.0.1:" + host.port() + "/bin/sensor/ with the sensors of " + file);
    }
}
