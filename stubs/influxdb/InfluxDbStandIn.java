// Stand-in for an InfluxDB 2 server, which no package registry here serves. It keeps points in memory and
// understands only what influxdb-client-java and the templates under template/ send; the token is not checked.
// Start: java stubs/influxdb/InfluxDbStandIn.java [port]   (default 8086, on the loopback address)
// - POST /api/v2/write?bucket=&precision=ns|us|ms|s: line protocol, "measurement[,tag=v...] field=value[,...] [time]",
//   without escapes; every field is kept as a double.
// - POST /api/v2/query: the JSON body's "query", a pipe of from(bucket: "b"), range(start: a[, stop: b]) with a
//   duration such as -1h or an RFC3339 time, filter(fn: (r) => r.K == "v" and ...) on _measurement, _field and tags,
//   and aggregateWindow(every: 10s, fn: mean). It answers annotated CSV, one table per series; a query it cannot
//   read gets a 400 with a JSON message, an unknown bucket a 404.
package influxdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfluxDbStandIn {

    private static final Pattern FROM = Pattern.compile("from\\(bucket:\\s*\"([^\"]*)\"\\)");
    private static final Pattern RANGE = Pattern.compile("range\\(start:\\s*([^,\\s]+?)(?:,\\s*stop:\\s*(\\S+?))?\\)");
    private static final Pattern FILTER = Pattern.compile("filter\\(fn:\\s*\\(r\\)\\s*=>\\s*(.+)\\)", Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile("r\\.(\\w+)\\s*==\\s*\"([^\"]*)\"");
    private static final Pattern WINDOW = Pattern.compile("aggregateWindow\\(every:\\s*(\\S+?),\\s*fn:\\s*mean\\)");
    private static final Pattern DURATION = Pattern.compile("(-?\\d+)(ns|us|ms|s|m|h|d|w)");
    private static final Map<String, Long> NANOS = Map.of("ns", 1L, "us", 1_000L, "ms", 1_000_000L,
            "s", 1_000_000_000L, "m", 60_000_000_000L, "h", 3_600_000_000_000L, "d", 86_400_000_000_000L,
            "w", 604_800_000_000_000L);

    private record Point(String measurement, TreeMap<String, String> tags, String field, long time, double value) {
    }

    private final Map<String, List<Point>> buckets = new ConcurrentHashMap<>();

    private final HttpServer server;

    public InfluxDbStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v2/write", this::write);
        server.createContext("/api/v2/query", this::query);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        InfluxDbStandIn standIn = new InfluxDbStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("InfluxDB stand-in listening on http://localhost:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void write(HttpExchange exchange) throws IOException {
        // Only bucket and precision are read here; the org parameter, which InfluxDB requires on a
        // write, is ignored.
        String query = exchange.getRequestURI().getQuery();
        String bucket = param(query, "bucket");
        String precision = param(query, "precision");
        long scale = NANOS.get(precision == null ? "ns" : precision);
        List<Point> points = new ArrayList<>();
        try {
            for (String line : body(exchange).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.trim().split(" ");
                String[] key = parts[0].split(",");
                TreeMap<String, String> tags = new TreeMap<>();
                for (int i = 1; i < key.length; i++) {
                    String[] tag = key[i].split("=", 2);
                    tags.put(tag[0], tag[1]);
                }
                // A line without a timestamp gets the current time at millisecond resolution here,
                // while InfluxDB uses the server's nanosecond clock.
                long time = parts.length > 2 ? Long.parseLong(parts[2]) * scale : System.currentTimeMillis() * 1_000_000L;
                for (String field : parts[1].split(",")) {
                    String[] pair = field.split("=", 2);
                    points.add(new Point(key[0], tags, pair[0], time, Double.parseDouble(pair[1].replaceAll("i$", ""))));
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "application/json", error("unable to parse line protocol: " + e.getMessage()));
            return;
        }
        // A bucket that does not exist is created by the first write here, whereas InfluxDB
        // answers such a write with 404.
        buckets.computeIfAbsent(bucket, b -> new ArrayList<>()).addAll(points);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    /**
     * No org is read for a query either, though InfluxDB requires one.
     */
    private void query(HttpExchange exchange) throws IOException {
        Matcher json = Pattern.compile("\"query\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body(exchange));
        String flux = json.find() ? unescape(json.group(1)) : "";
        long now = System.currentTimeMillis() * 1_000_000L;
        String bucket = null;
        Long start = null;
        long stop = now;
        long every = 0;
        List<String[]> conditions = new ArrayList<>();
        try {
            for (String stage : flux.trim().split("\\|>")) {
                Matcher m;
                if ((m = FROM.matcher(stage.trim())).matches()) {
                    bucket = m.group(1);
                } else if ((m = RANGE.matcher(stage.trim())).matches()) {
                    start = time(m.group(1), now);
                    stop = m.group(2) == null ? now : time(m.group(2), now);
                } else if ((m = FILTER.matcher(stage.trim())).matches()) {
                    for (String condition : m.group(1).trim().split("\\s+and\\s+")) {
                        Matcher c = CONDITION.matcher(condition);
                        if (!c.matches()) {
                            throw new IllegalArgumentException("cannot read the condition " + condition);
                        }
                        conditions.add(new String[]{c.group(1), c.group(2)});
                    }
                } else if ((m = WINDOW.matcher(stage.trim())).matches()) {
                    every = time(m.group(1), 0);
                } else {
                    throw new IllegalArgumentException("cannot read " + stage.trim());
                }
            }
            if (bucket == null || start == null) {
                throw new IllegalArgumentException("a query needs from(bucket: ...) and range(start: ...)");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "application/json", error("compilation failed: " + e.getMessage()));
            return;
        }
        if (!buckets.containsKey(bucket)) {
            reply(exchange, 404, "application/json", error("could not find bucket \"" + bucket + "\""));
            return;
        }
        Map<String, List<Point>> series = new TreeMap<>();
        for (Point point : buckets.get(bucket)) {
            if (point.time() >= start && point.time() < stop && conditions.stream().allMatch(c -> c[1].equals(
                    "_measurement".equals(c[0]) ? point.measurement() : "_field".equals(c[0]) ? point.field() : point.tags().get(c[0])))) {
                series.computeIfAbsent(point.measurement() + point.tags() + point.field(), k -> new ArrayList<>()).add(point);
            }
        }
        StringBuilder csv = new StringBuilder();
        int table = 0;
        for (List<Point> points : series.values()) {
            points.sort((a, b) -> Long.compare(a.time(), b.time()));
            Point first = points.get(0);
            int tags = first.tags().size();
            csv.append("#datatype,string,long,dateTime:RFC3339,dateTime:RFC3339,dateTime:RFC3339,double,string,string")
                    .append(",string".repeat(tags)).append("\n#group,false,false,true,true,false,false,true,true")
                    .append(",true".repeat(tags)).append("\n#default,_result,,,,,,,").append(",".repeat(tags))
                    .append("\n,result,table,_start,_stop,_time,_value,_field,_measurement");
            first.tags().keySet().forEach(tag -> csv.append(',').append(tag));
            String prefix = "\n,," + table++ + "," + instant(start) + "," + instant(stop) + ",";
            String suffix = "," + first.field() + "," + first.measurement()
                    + (tags == 0 ? "" : "," + String.join(",", first.tags().values()));
            if (every == 0) {
                points.forEach(p -> csv.append(prefix).append(instant(p.time())).append(',').append(p.value()).append(suffix));
            } else {
                for (long window = Math.floorDiv(start, every) * every; window < stop; window += every) {
                    long from = Math.max(window, start);
                    long to = Math.min(window + every, stop);
                    OptionalDouble mean = points.stream().filter(p -> p.time() >= from && p.time() < to)
                            .mapToDouble(Point::value).average();
                    csv.append(prefix).append(instant(to)).append(',')
                            .append(mean.isPresent() ? String.valueOf(mean.getAsDouble()) : "").append(suffix);
                }
            }
            csv.append("\n\n");
        }
        reply(exchange, 200, "text/csv; charset=utf-8", csv.toString());
    }

    private static long time(String value, long now) {
        Matcher duration = DURATION.matcher(value);
        if (duration.matches()) {
            return now + Long.parseLong(duration.group(1)) * NANOS.get(duration.group(2));
        }
        Instant instant = OffsetDateTime.parse(value).toInstant();
        return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
    }

    private static String instant(long nanos) {
        return Instant.ofEpochSecond(0, nanos).toString();
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String unescape(String json) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n' || c == 't' || c == 'r') {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : '\r';
                }
            }
            text.append(c);
        }
        return text.toString();
    }

    private static String error(String message) {
        return "{\"code\":\"invalid\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
