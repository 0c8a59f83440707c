// Stand-in for the YouTube Data API v3 (search.list, videos.list, videoCategories.list) and the
// LiveLeak RSS feed (/rss/browse and /rss?featured=1), for the app's runs and tests on this machine,
// where neither server can be reached.
//
// Start: java stubs/server/StandInServer.java <port>    (JDK 17, no libraries; port 0 takes a free
// port). It binds 127.0.0.1 and prints "StandInServer listening on http://127.0.0.1:<port>/".
// Data comes from the files beside this one: youtube-categories.tsv, youtube-channels.tsv,
// youtube-videos.tsv and liveleak-items.tsv (tab separated, '#' lines are comments).
//
//   GET /youtube/v3/search           q, videoCategoryId, relatedToVideoId, channelId, safeSearch, maxResults, part
//   GET /youtube/v3/videos           id (comma list) or chart=mostPopular (+ videoCategoryId, maxResults), part
//   GET /youtube/v3/videoCategories  part
//   GET /rss/browse, GET /rss        selection, rank_by, upcoming, featured, safe_mode, q, page
//   GET /thumb/<id>.png              a small generated thumbnail of a video or feed item
//   GET /e/<id>                      the player page of a feed item
// Any other path is a 404. Thumbnail and player URLs use the Host the request came to.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * All state lives in static fields that main fills from the data files before the server starts;
 * after that, request threads only read them.
 */
public class StandInServer {

    static final int PAGE_SIZE = 10;
    static final String YOUTUBE_CHANNEL = "UCBR8-60-B28hp2BmDPdntcQ";
    /**
     * Feed item dates are counted back from this moment, so pubDate values stay fixed within one
     * run but move forward with each restart.
     */
    static final long START = System.currentTimeMillis();

    record Category(String id, boolean assignable, String title) {}

    record Video(String id, String categoryId, String channelId, String publishedAt, String duration,
                 String views, String likes, String dislikes, String comments, boolean unsafe,
                 String title, String description) {}

    record Item(String id, long ageHours, String creator, long views, String flags, String title,
                String description) {
        /**
         * flags is a string of one-letter markers; rss reads 's' (hidden by safe mode), 'f'
         * (featured), 'p' (popular) and 'u' (upcoming).
         */
        boolean has(char flag) { return flags.indexOf(flag) >= 0; }
        /**
         * The item's age is taken from server start, not from the request time; for example
         * ageHours 3 gives START minus 10,800,000 ms.
         */
        Instant date() { return Instant.ofEpochMilli(START - ageHours * 3600_000L); }
    }

    /**
     * The LinkedHashMaps keep rows in file order, and search lists matching videos in that order
     * because it never sorts them.
     */
    static final List<Category> categories = new ArrayList<>();
    static final Map<String, String> channels = new LinkedHashMap<>();
    static final Map<String, Video> videos = new LinkedHashMap<>();
    static final Map<String, Item> items = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        // Headless mode lets BufferedImage and ImageIO draw thumbnails on a machine without a
        // display.
        System.setProperty("java.awt.headless", "true");
        Path dir = dataDir();
        // Each data row must have at least as many tab-separated fields as the indexes read here;
        // a short row throws and stops startup before the server binds.
        for (String[] r : rows(dir.resolve("youtube-categories.tsv")))
            categories.add(new Category(r[0], Boolean.parseBoolean(r[1]), r[2]));
        for (String[] r : rows(dir.resolve("youtube-channels.tsv")))
            channels.put(r[0], r[1]);
        for (String[] r : rows(dir.resolve("youtube-videos.tsv")))
            videos.put(r[0], new Video(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9].contains("s"), r[10], r[11]));
        for (String[] r : rows(dir.resolve("liveleak-items.tsv")))
            items.put(r[0], new Item(r[0], Long.parseLong(r[1]), r[2], Long.parseLong(r[3]), r[4], r[5], r[6]));

        // args[0] must be given; a backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Up to eight requests run at once, and they share only the maps filled above.
        server.setExecutor(Executors.newFixedThreadPool(8));
        // Every path goes to this one handler, which turns any exception into a plain 500 and
        // always closes the exchange.
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=UTF-8", "Internal error".getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("StandInServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // The directory of this source file, taken from the command line that started it.
    static Path dataDir() {
        // When started as "java StandInServer.java", the source path is among the JVM's arguments,
        // so the data files are found next to it whatever the working directory. Otherwise the
        // path falls back to stubs/server under the working directory.
        for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
            if (a.endsWith("StandInServer.java"))
                return Path.of(a).toAbsolutePath().getParent();
        return Path.of("stubs", "server").toAbsolutePath();
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.split("\t", -1));
        return rows;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        switch (path) {
            case "/youtube/v3/search":
                sendJson(ex, 200, search(p, host));
                return;
            case "/youtube/v3/videos":
                // A request with neither id nor chart gets a 400 body shaped like the API's own
                // error, with the same text in both message fields.
                if (p.get("id") == null && p.get("chart") == null) {
                    String message = "No filter selected. Expected one of: myRating, id, chart";
                    sendJson(ex, 400, map("error", map(
                            "errors", List.of(map("domain", "youtube.parameter", "reason", "missingRequiredParameter",
                                    "message", message, "locationType", "parameter", "location", "")),
                            "code", 400, "message", message)));
                } else {
                    sendJson(ex, 200, videoList(p, host));
                }
                return;
            case "/youtube/v3/videoCategories":
                sendJson(ex, 200, categoryList(p));
                return;
            case "/rss/browse":
            case "/rss":
                send(ex, 200, "application/rss+xml; charset=UTF-8", rss(p, host).getBytes(StandardCharsets.UTF_8));
                return;
        }
        // For "/thumb/abc.png", substring(7, length - 4) gives "abc"; an id that is neither a
        // video nor a feed item falls through to the 404.
        if (path.startsWith("/thumb/") && path.endsWith(".png")) {
            String id = path.substring(7, path.length() - 4);
            if (videos.containsKey(id) || items.containsKey(id)) {
                send(ex, 200, "image/png", thumbnail(id));
                return;
            }
        } else if (path.startsWith("/e/") && items.containsKey(path.substring(3))) {
            Item it = items.get(path.substring(3));
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + xml(it.title())
                    + "</title></head>\n<body><h1>" + xml(it.title()) + "</h1>\n<p>" + xml(it.description())
                    + "</p>\n<p>by " + xml(it.creator()) + "</p></body></html>\n";
            send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- YouTube Data API v3 ----

    static Map<String, Object> search(Map<String, String> p, String host) {
        String q = p.get("q"), category = p.get("videoCategoryId"), related = p.get("relatedToVideoId"), channel = p.get("channelId");
        // An unknown relatedToVideoId leaves rel null, and the check below then rejects every
        // video, giving an empty result.
        Video rel = empty(related) ? null : videos.get(related);
        boolean strict = "strict".equals(p.get("safeSearch"));
        List<Object> found = new ArrayList<>();
        for (Video v : videos.values()) {
            if (!matches(q, v.title(), v.description(), channels.get(v.channelId()))) continue;
            if (!empty(category) && !category.equals(v.categoryId())) continue;
            if (!empty(channel) && !channel.equals(v.channelId())) continue;
            // Related videos are those that share the given video's category or channel, excluding
            // that video itself.
            if (!empty(related) && (rel == null || rel == v
                    || !(rel.categoryId().equals(v.categoryId()) || rel.channelId().equals(v.channelId())))) continue;
            if (strict && v.unsafe()) continue;
            Map<String, Object> r = map("kind", "youtube#searchResult", "id", map("kind", "youtube#video", "videoId", v.id()));
            if (parts(p).contains("snippet"))
                r.put("snippet", map("publishedAt", v.publishedAt(), "channelId", v.channelId(), "title", v.title(),
                        "description", v.description(), "thumbnails", thumbnails(v.id(), host),
                        "channelTitle", channels.get(v.channelId()), "liveBroadcastContent", live(v)));
            found.add(r);
        }
        // totalResults counts every match, while items holds only the first maxResults of them in
        // file order (5 when absent or not a number).
        int max = intParam(p, "maxResults", 5);
        // regionCode echoes the request's value and defaults to US.
        return map("kind", "youtube#searchListResponse", "regionCode", p.getOrDefault("regionCode", "US"),
                "pageInfo", map("totalResults", found.size(), "resultsPerPage", max),
                "items", found.subList(0, Math.min(max, found.size())));
    }

    static Map<String, Object> videoList(Map<String, String> p, String host) {
        List<Video> chosen = new ArrayList<>();
        int perPage;
        if (p.get("id") != null) {
            for (String id : p.get("id").split(","))
                if (videos.containsKey(id.trim())) chosen.add(videos.get(id.trim()));
            // In id mode, every known id is returned in the order requested; unknown ids are
            // dropped and repeated ids appear again. maxResults is ignored here.
            perPage = chosen.size();
        } else {
            String category = p.get("videoCategoryId");
            for (Video v : videos.values())
                if (empty(category) || category.equals(v.categoryId())) chosen.add(v);
            // The chart orders by views, highest first, so the views column must hold a plain
            // integer.
            chosen.sort(Comparator.comparingLong((Video v) -> Long.parseLong(v.views())).reversed());
            perPage = intParam(p, "maxResults", 5);
        }
        int total = chosen.size();
        List<String> parts = parts(p);
        List<Object> out = new ArrayList<>();
        // With 12 videos in a category and maxResults 5, totalResults is 12 and items holds the 5
        // most viewed.
        for (Video v : chosen.subList(0, Math.min(perPage, total))) {
            Map<String, Object> r = map("kind", "youtube#video", "id", v.id());
            if (parts.contains("snippet"))
                r.put("snippet", map("publishedAt", v.publishedAt(), "channelId", v.channelId(), "title", v.title(),
                        "description", v.description(), "thumbnails", thumbnails(v.id(), host),
                        "channelTitle", channels.get(v.channelId()), "categoryId", v.categoryId(), "liveBroadcastContent", live(v)));
            if (parts.contains("contentDetails"))
                r.put("contentDetails", map("duration", v.duration(), "licensedContent", true));
            if (parts.contains("statistics"))
                r.put("statistics", map("viewCount", v.views(), "likeCount", v.likes(), "dislikeCount", v.dislikes(),
                        "favoriteCount", "0", "commentCount", v.comments()));
            out.add(r);
        }
        return map("kind", "youtube#videoListResponse", "pageInfo", map("totalResults", total, "resultsPerPage", perPage), "items", out);
    }

    static Map<String, Object> categoryList(Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        for (Category c : categories) {
            Map<String, Object> r = map("kind", "youtube#videoCategory", "id", c.id());
            if (parts(p).contains("snippet"))
                r.put("snippet", map("channelId", YOUTUBE_CHANNEL, "title", c.title(), "assignable", c.assignable()));
            out.add(r);
        }
        return map("kind", "youtube#videoCategoryListResponse", "items", out);
    }

    static Map<String, Object> thumbnails(String id, String host) {
        String url = host + "/thumb/" + id + ".png";
        // All three thumbnail sizes share one URL, and thumbnail() always draws that image at
        // 160×90.
        return map("default", map("url", url), "medium", map("url", url), "high", map("url", url));
    }

    static String live(Video v) {
        // A duration of exactly "PT0S" marks a video as live; any other value gives "none".
        return "PT0S".equals(v.duration()) ? "live" : "none";
    }

    static List<String> parts(Map<String, String> p) {
        // "snippet, statistics" becomes ["snippet", "statistics"]. With no part, the list is [""],
        // so only the bare id fields are sent.
        return Arrays.asList(p.getOrDefault("part", "").replace(" ", "").split(","));
    }

    // ---- LiveLeak RSS ----

    static String rss(Map<String, String> p, String host) {
        String rank = p.get("rank_by");
        // rank_by=day gives 24 hours, week 168 and month 720; any other value, or none, puts no
        // limit on age.
        long maxAge = "day".equals(rank) ? 24 : "week".equals(rank) ? 24 * 7 : "month".equals(rank) ? 24 * 30 : Long.MAX_VALUE;
        // Safe mode is on only for "on" or "1".
        boolean safe = "on".equals(p.get("safe_mode")) || "1".equals(p.get("safe_mode"));
        List<Item> found = new ArrayList<>();
        for (Item it : items.values()) {
            if (safe && it.has('s')) continue;
            if ("1".equals(p.get("featured")) && !it.has('f')) continue;
            if ("popular".equals(p.get("selection")) && !it.has('p')) continue;
            if ("1".equals(p.get("upcoming")) && !it.has('u')) continue;
            // Under rank_by=day, an item 24 hours old is kept and one 25 hours old is dropped.
            if (it.ageHours() > maxAge) continue;
            if (!matches(p.get("q"), it.title(), it.description(), it.creator())) continue;
            found.add(it);
        }
        // Newest first, or most viewed first when ranked.
        found.sort(rank != null ? Comparator.comparingLong(Item::views).reversed() : Comparator.comparingLong(Item::ageHours));
        // A page below 1, or one that is not a number, is treated as page 1. Page 3 starts at item
        // 20 and takes items 20 to 29; a page past the end yields a channel with no items.
        int page = Math.max(1, intParam(p, "page", 1));
        int from = Math.min(found.size(), (page - 1) * PAGE_SIZE);
        // RFC 1123 in UTC with a US locale gives English day and month names, as RSS pubDate
        // expects.
        DateTimeFormatter rfc822 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC).withLocale(Locale.US);

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "<channel>\n<title>LiveLeak.com Items</title>\n<link>" + host + "/</link>\n"
                + "<description>Items from the LiveLeak stand-in</description>\n");
        for (Item it : found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) {
            sb.append("<item>\n<title>").append(xml(it.title())).append("</title>\n")
                    .append("<link>").append(host).append("/view?i=").append(it.id()).append("</link>\n")
                    .append("<description>").append(xml(it.description())).append("</description>\n")
                    .append("<pubDate>").append(rfc822.format(it.date())).append("</pubDate>\n")
                    .append("<dc:creator>").append(xml(it.creator())).append("</dc:creator>\n")
                    .append("<media:thumbnail url=\"").append(host).append("/thumb/").append(it.id()).append(".png\"/>\n")
                    .append("<media:player url=\"").append(host).append("/e/").append(it.id()).append("\"/>\n")
                    .append("</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    // ---- helpers ----

    // Every word of the query must appear (case-insensitively) in one of the texts; no query matches all.
    static boolean matches(String q, String... texts) {
        // A null or empty query matches every text.
        if (empty(q)) return true;
        // Joining with a newline keeps a word from matching across the end of one text and the
        // start of the next, since split words never contain whitespace.
        String all = String.join("\n", texts).toLowerCase(Locale.ROOT);
        // A query of only spaces trims to "", splits to [""], and "" is found in any text, so it
        // also matches everything.
        for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!all.contains(word)) return false;
        return true;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static int intParam(Map<String, String> p, String name, int def) {
        try {
            // A value that is present but empty or not a number falls back to def, just as a
            // missing one does.
            return p.containsKey(name) ? Integer.parseInt(p.get(name).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            // A key without "=" maps to "". When a key is repeated, the last value wins.
            // URLDecoder also turns "+" into a space.
            p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return p;
    }

    static String decode(String s) {
        try {
            // A malformed percent escape such as "%zz" makes URLDecoder throw, so the raw text is
            // kept.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate between a key and its value. The LinkedHashMap keeps them in the
        // order given, which is the field order in the JSON; for example map("a", 1, "b", true)
        // gives {"a": 1, "b": true}.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Each nesting level adds two spaces of indent. Keys go through the String branch, and an
     * empty map or list prints as {} or [].
     */
    static void json(StringBuilder sb, Object o, String indent) {
        if (o instanceof Map<?, ?> m) {
            sb.append("{");
            String sep = "\n";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep).append(indent).append("  ");
                json(sb, e.getKey(), "");
                sb.append(": ");
                json(sb, e.getValue(), indent + "  ");
                sep = ",\n";
            }
            sb.append(m.isEmpty() ? "}" : "\n" + indent + "}");
        } else if (o instanceof List<?> l) {
            sb.append("[");
            String sep = "\n";
            for (Object e : l) {
                sb.append(sep).append(indent).append("  ");
                json(sb, e, indent + "  ");
                sep = ",\n";
            }
            sb.append(l.isEmpty() ? "]" : "\n" + indent + "]");
        } else if (o instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            // A null value, such as the channelTitle of a channel missing from the channels file,
            // is appended as null, which is valid JSON.
            sb.append(o); // numbers and booleans
        }
    }

    static String xml(String s) {
        // "&" is replaced first so that the ampersands of the later entities are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] thumbnail(String id) throws IOException {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = id.hashCode();
        // Masking with 0xbfbfbf clears bit 6 of each byte and the OR sets it again, so each colour
        // channel falls between 0x40 and 0xFF. The background is never black, and the same id
        // always gets the same colour.
        g.setColor(new Color(0x404040 | (hash & 0xbfbfbf)));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        // A white play triangle with corners at (66,29), (66,61) and (98,45) sits near the middle
        // of the 160×90 image.
        g.fillPolygon(new int[]{66, 66, 98}, new int[]{29, 61, 45}, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        StringBuilder sb = new StringBuilder();
        json(sb, body, "");
        send(ex, status, "application/json; charset=UTF-8", sb.append("\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The whole body is built in memory first, so its exact length can be sent as the
        // Content-Length before any bytes are written.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
