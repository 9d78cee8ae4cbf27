// Stand-in for two outside servers that can't be had here: the file store that holds the game's
// config and the server list, and the auth server that the list names (sign-in, events, scores,
// leaderboard, house ads). A small replacement on the JDK alone, not the real servers.
// Start: java stubs/AuthStandIn.java <port> <folder>   (the folder as in stubs/sample)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthStandIn {
    private final Path root;
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final Map<String, String> omoIds = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Integer>> scores = new ConcurrentHashMap<>();

    private AuthStandIn(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("AuthStandIn on http://127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        AuthStandIn standIn = new AuthStandIn(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        String[] p = path.substring(1).split("/");
        Path file = root.resolve(path.substring(1)).normalize();
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            send(ex, HttpURLConnection.HTTP_OK, path.endsWith(".json") ? "application/json" : "text/plain", Files.readString(file));
        } else if (p.length == 3 && p[0].equals("tomoauth") && p[2].equals("login")) {
            String id = String.valueOf(nextId.incrementAndGet());
            omoIds.put(id, "omo" + id);
            signedIn(ex, host, p[1], id);
        } else if (p.length == 4 && p[0].equals("tomoauth") && p[3].equals("login") && omoIds.containsKey(p[2])) {
            signedIn(ex, host, p[1], p[2]);
        } else if (p.length == 3 && p[0].equals("tomoauth") && p[2].equals("logout")) {
            redirect(ex, host + "/tomoauth/" + p[1] + "/closeWebview");
        } else if (p.length == 3 && p[0].equals("games") && p[2].equals("events")) {
            events(ex, p[1], param(query, "filter"));
        } else if (p.length == 5 && p[0].equals("games") && p[2].equals("events") && p[4].equals("scores")) {
            scores(ex, p[1], p[3], param(query, "account"));
        } else if (p.length == 2 && p[1].equals("ad")) {
            redirect(ex, host + "/ads/" + p[0]);
        } else if (p.length == 4 && p[0].equals("tomo") && p[3].equals("ad")) {
            redirect(ex, host + "/ads/" + p[2] + "?account=" + p[1]);
        } else if (p.length == 2 && p[0].equals("ads")) {
            send(ex, HttpURLConnection.HTTP_OK, "text/html", "<html><body><a id=\"ad\">" + p[1] + "</a><script>"
                    + "function LoadAd(url) { document.getElementById('ad').href = url; }</script></body></html>");
        } else {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
        }
    }

    // a new token for the account each time, handed back in the URL that the SDK watches for
    private void signedIn(HttpExchange ex, String host, String bundle, String id) throws IOException {
        String token = UUID.randomUUID().toString();
        redirect(ex, host + "/tomoauth/" + bundle + "/done/tomoauth_" + id + "%%" + omoIds.get(id) + "%%" + token);
    }

    // events/<bundle>.tsv: id, name, bannerUri, pageUri, start, end (ISO-8601 instants), tab-separated
    private List<String[]> readEvents(String bundle) throws IOException {
        List<String[]> events = new ArrayList<>();
        Path file = root.resolve("events").resolve(bundle + ".tsv");
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file)) {
                String[] e = line.split("\t");
                if (e.length == 6 && !line.startsWith("#")) {
                    events.add(e);
                }
            }
        }
        events.sort(Comparator.comparing(e -> Instant.parse(e[4])));
        return events;
    }

    private void events(HttpExchange ex, String bundle, String filter) throws IOException {
        Instant now = Instant.now();
        StringBuilder list = new StringBuilder();
        for (String[] e : readEvents(bundle)) {
            boolean started = !Instant.parse(e[4]).isAfter(now);
            boolean ended = !Instant.parse(e[5]).isAfter(now);
            if (!ended && (started || "nearest".equals(filter))) {
                list.append(list.length() > 0 ? "," : "").append("{\"id\":").append(q(e[0]))
                        .append(",\"name\":").append(q(e[1])).append(",\"bannerUri\":").append(q(e[2]))
                        .append(",\"pageUri\":").append(q(e[3])).append("}");
            }
        }
        send(ex, HttpURLConnection.HTTP_OK, "application/json", "{\"data\":{\"type\":\"GameEvents\",\"attributes\":{\"events\":[" + list + "]}}}");
    }

    private void scores(HttpExchange ex, String bundle, String eventId, String account) throws IOException {
        if (readEvents(bundle).stream().noneMatch(e -> e[0].equals(eventId))) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Unknown event");
            return;
        }
        Map<String, Integer> board = scores.computeIfAbsent(bundle + "/" + eventId, k -> new ConcurrentHashMap<>());
        if (ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher id = Pattern.compile("\"tomoAccountId\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            Matcher score = Pattern.compile("\"score\"\\s*:\\s*(-?\\d+)").matcher(body);
            if (!id.find() || !score.find()) {
                send(ex, HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", "tomoAccountId and score wanted");
                return;
            }
            board.merge(id.group(1), Integer.parseInt(score.group(1)), Math::max);
            send(ex, HttpURLConnection.HTTP_CREATED, "application/json", "{\"data\":{\"type\":\"GameEventScore\",\"attributes\":{\"tomoAccountId\":"
                    + q(id.group(1)) + ",\"score\":" + board.get(id.group(1)) + "}}}");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><table>");
        int rank = 0;
        for (Map.Entry<String, Integer> row : board.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).toList()) {
            html.append(row.getKey().equals(account) ? "<tr class=\"me\">" : "<tr>").append("<td>").append(++rank)
                    .append("</td><td>").append(row.getKey()).append("</td><td>").append(row.getValue()).append("</td></tr>");
        }
        send(ex, HttpURLConnection.HTTP_OK, "text/html", html.append("</table></body></html>").toString());
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, HttpURLConnection.HTTP_MOVED_TEMP, "text/plain", "");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
