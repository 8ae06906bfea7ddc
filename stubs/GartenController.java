// Stand-in for the garden controller, the small server on the garden's network that switches the lamp, the
// tree light, the water and the vulcan and reads the sensors; it can't be had here. It serves the app's API
// (see README) on 127.0.0.1 only, keeps each device's state and the automation rules in memory, and reads the
// sensor readings (temperature, humidity, pressure, light) from a properties file at each request; a missing
// key gives null. Port 0 picks a free port; the first line printed names the address.
//
//     java stubs/GartenController.java [port, default 8000] [sensor properties file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GartenController {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-\\d.eE+]+|null)");

    private final Map<String, Boolean> on = new LinkedHashMap<>();
    /** Device name to the time (System.currentTimeMillis) at which its timer ends. */
    private final Map<String, Long> timerEnds = new LinkedHashMap<>();
    /** "device/type" to the rule's fields. */
    private final Map<String, Map<String, String>> rules = new LinkedHashMap<>();
    private final Path sensorFile;

    GartenController(Path sensorFile) {
        this.sensorFile = sensorFile;
        for (String device : new String[] {"lamp", "tree", "water", "vulcan"}) on.put(device, false);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        GartenController controller = new GartenController(args.length > 1 ? Path.of(args[1]) : null);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", controller::handle);
        server.start();
        System.out.println("Garden controller stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer = "{\"success\": true}";
        try {
            String route = method + " " + String.join("/", path);
            if (route.equals("GET api/health")) {
                answer = "{\"status\": \"ok\"}";
            } else if (route.equals("GET api/status")) {
                answer = status();
            } else if (route.equals("GET api/sensors")) {
                answer = sensors();
            } else if (route.equals("POST api/all-off")) {
                on.replaceAll((device, isOn) -> false);
                timerEnds.clear();
            } else if (method.equals("POST") && path.length == 4 && path[0].equals("api") && path[1].equals("device")) {
                code = device(path[2], path[3], fields(body));
            } else if (route.equals("GET api/automation")) {
                StringBuilder list = new StringBuilder();
                for (Map<String, String> rule : rules.values()) list.append(list.length() > 0 ? ", " : "").append(json(rule));
                answer = "[" + list + "]";
            } else if (route.equals("POST api/automation")) {
                Map<String, String> rule = fields(body);
                String device = text(rule.get("device")), type = text(rule.get("type"));
                code = !on.containsKey(device) ? 404 : type == null || !isNumber(rule.get("duration")) ? 400 : 200;
                if (code == 200) rules.put(device + "/" + type, rule);
            } else if (method.equals("DELETE") && path.length == 4 && path[0].equals("api") && path[1].equals("automation")) {
                code = rules.remove(path[2] + "/" + path[3]) != null ? 200 : 404;
            } else {
                code = 404;
            }
        } catch (RuntimeException e) {
            code = 400;
        }
        if (code != 200) answer = "{\"error\": " + code + "}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** on, off and timer for one device; "off" and "on" stop its timer. */
    private int device(String device, String action, Map<String, String> fields) {
        if (!on.containsKey(device)) return 404;
        switch (action) {
            case "on", "off" -> {
                on.put(device, action.equals("on"));
                timerEnds.remove(device);
            }
            case "timer" -> {
                int seconds = Integer.parseInt(fields.get("duration"));
                if (seconds <= 0) return 400;
                on.put(device, false);
                timerEnds.put(device, System.currentTimeMillis() + seconds * 1000L);
            }
            default -> { return 404; }
        }
        return 200;
    }

    private String status() {
        StringBuilder devices = new StringBuilder();
        long now = System.currentTimeMillis();
        for (String device : on.keySet()) {
            Long end = timerEnds.get(device);
            if (end != null && end <= now) timerEnds.remove(device); // the timer has run out: off
            String state = timerEnds.containsKey(device) ? "timed" : on.get(device) ? "on" : "off";
            String remaining = timerEnds.containsKey(device) ? String.valueOf((end - now + 999) / 1000) : "null";
            devices.append(devices.length() > 0 ? ", " : "").append(String.format(
                    "\"%s\": {\"name\": \"%s\", \"status\": \"%s\", \"remaining_time\": %s}", device, device, state, remaining));
        }
        return "{\"devices\": {" + devices + "}}";
    }

    private String sensors() throws IOException {
        Properties readings = new Properties();
        if (sensorFile != null && Files.exists(sensorFile)) {
            try (Reader reader = Files.newBufferedReader(sensorFile)) {
                readings.load(reader);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String key : new String[] {"temperature", "humidity", "pressure", "light"}) {
            String value = readings.getProperty(key);
            out.append(out.length() > 0 ? ", " : "").append(String.format("\"%s\": %s", key,
                    value == null ? "null" : String.valueOf(Double.parseDouble(value.trim()))));
        }
        return "{" + out + "}";
    }

    /** The fields of a flat JSON object, each value as written (strings quoted); null fields are left out. */
    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (!m.group(2).equals("null")) fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    /** A JSON string's text, or null when the value is no string. */
    private static String text(String value) {
        return value != null && value.startsWith("\"") ? value.substring(1, value.length() - 1) : null;
    }

    private static String json(Map<String, String> rule) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> field : rule.entrySet()) {
            out.append(out.length() > 0 ? ", " : "").append("\"").append(field.getKey()).append("\": ").append(field.getValue());
        }
        return "{" + out + "}";
    }

    private static boolean isNumber(String value) {
        return value != null && value.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
    }
}
