/*
 * Stands in for the app's music server (the one AppSettings.apiUrl names), which can't be had
 * here. It serves the endpoints of the app.task fetch tasks on 127.0.0.1 from a small catalogue
 * built below in code (4 categories, 5 singers, 8 albums, 40 songs) and computes every answer
 * from it; it also serves the song files and images the catalogue names, stores suggestions and
 * counts plays. JDK (com.sun.net.httpserver) and Gson only.
 *
 * Endpoints under apiUrl() = http://127.0.0.1:PORT/api/v3 (lists are JSON arrays, paged by
 * page (from 1) and limit (default 30), q = case-insensitive substring of the title or name):
 *   GET  /songs?page&limit[&q][&album=id][&singer=id or name][&category=id][&sort=|popular|view|request]
 *        without sort: catalogue order; sort "" newest first, popular = most downloads,
 *        view = most plays (counted plays included), request = most requested
 *   GET  /categories?page&limit&q      GET /singers?page&limit&q     GET /productions?page&limit&q
 *   GET  /albums?page&limit&q&singer   (singer "" or absent: all albums)
 *   POST /suggestions                  form body name, title, artist, description
 *   POST or GET /songs/{id}/play       counts one play
 * Media: GET /files/songs/{id}.wav and /images/{categories|singers|albums}/{id}.png.
 */
package musicserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MusicServer {

    private static final String API = "/api/v3";

    private static final String[] CATEGORY_NAMES = {"Pop", "Rock", "Jazz", "Folk"};
    private static final String[] SINGER_NAMES = {"Nora Vale", "The Lanterns", "Milo Reyes", "Ada Quinn", "Sunday Static"};
    private static final String[] ALBUM_NAMES = {"First Light", "Paper Harbour", "Lantern Songs", "Night Ferry",
            "Slow River", "Glass Orchard", "Quiet Engines", "Static Bloom"};
    /** The singer (index) of each album. */
    private static final int[] ALBUM_SINGERS = {0, 0, 1, 1, 2, 3, 3, 4};
    private static final String[] TITLE_WORDS = {"Blue", "Golden", "Silent", "Wild", "Broken", "Electric", "Summer", "Midnight"};
    private static final String[] TITLE_NOUNS = {"Road", "Heart", "Rain", "City", "Dream"};
    private static final int SONGS = 40;
    private static final int SONGS_PER_ALBUM = 5;

    private static final class Item {
        final String id, name;
        final int link;

        Item(int index, String name, int link) {
            this.id = String.valueOf(index + 1);
            this.name = name;
            this.link = link;
        }
    }

    private static final class Track {
        String id, title, duration;
        Item album, singer, category;
        int downloads, views, requests;
        byte[] file;
    }

    private final List<Item> categories = new ArrayList<>();
    private final List<Item> singers = new ArrayList<>();
    private final List<Item> albums = new ArrayList<>();
    private final List<Track> songs = new ArrayList<>();
    private final Map<String, Integer> plays = new ConcurrentHashMap<>();
    private final List<Map<String, String>> suggestions = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final byte[] png = png();
    private HttpServer server;
    private int port;

    public MusicServer() {
        for (int i = 0; i < CATEGORY_NAMES.length; i++) categories.add(new Item(i, CATEGORY_NAMES[i], -1));
        for (int i = 0; i < SINGER_NAMES.length; i++) singers.add(new Item(i, SINGER_NAMES[i], -1));
        for (int i = 0; i < ALBUM_NAMES.length; i++) albums.add(new Item(i, ALBUM_NAMES[i], ALBUM_SINGERS[i]));
        for (int i = 0; i < SONGS; i++) {
            Track t = new Track();
            t.id = String.valueOf(i + 1);
            t.title = TITLE_WORDS[i % TITLE_WORDS.length] + " " + TITLE_NOUNS[i / TITLE_WORDS.length];
            t.album = albums.get(i / SONGS_PER_ALBUM);
            t.singer = singers.get(t.album.link);
            t.category = categories.get(i % categories.size());
            int seconds = 120 + (i * 17) % 150;
            t.duration = seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
            t.downloads = 40 + (i * 37) % 101 * 13;
            t.views = 200 + (i * 53) % 97 * 11;
            t.requests = (i * 29) % 41;
            t.file = wav(220 + 20 * i, 800 * (1 + i % 3));
            songs.add(t);
        }
    }

    /** Listens on a free port of 127.0.0.1 (after a stop(), on the same port again). */
    public MusicServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public String apiUrl() {
        return base() + API;
    }

    public void stop() {
        server.stop(0);
    }

    /** Plays counted for the song since the server was made. */
    public int playCount(String songId) {
        return plays.getOrDefault(songId, 0);
    }

    public List<Map<String, String>> suggestions() {
        return new ArrayList<>(suggestions);
    }

    public List<String> songFileUrls() {
        return songs.stream().map(this::fileUrl).collect(Collectors.toList());
    }

    private String base() {
        return "http://127.0.0.1:" + port;
    }

    private String fileUrl(Track t) {
        return base() + "/files/songs/" + t.id + ".wav";
    }

    private String imageUrl(String kind, Item item) {
        return base() + "/images/" + kind + "/" + item.id + ".png";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            if (path.startsWith(API + "/songs/") && parts.length == 6 && parts[5].equals("play")) {
                Track t = find(parts[4]);
                if (t == null) {
                    send(exchange, 404, "text/plain", "no such song");
                    return;
                }
                plays.merge(t.id, 1, Integer::sum);
                json(exchange, song(t));
            } else if (path.equals(API + "/suggestions") && method.equals("POST")) {
                try (InputStream in = exchange.getRequestBody()) {
                    suggestions.add(form(new String(readAll(in), StandardCharsets.UTF_8)));
                }
                json(exchange, Collections.singletonMap("status", "1"));
            } else if (!method.equals("GET")) {
                send(exchange, 405, "text/plain", "method not allowed");
            } else if (path.equals(API + "/songs")) {
                json(exchange, page(query, songs(query), this::song));
            } else if (path.equals(API + "/categories")) {
                json(exchange, page(query, named(categories, query), this::category));
            } else if (path.equals(API + "/singers")) {
                json(exchange, page(query, named(singers, query), s -> singer(s, "total_musics")));
            } else if (path.equals(API + "/productions")) {
                json(exchange, page(query, named(singers, query), s -> singer(s, "total_albums")));
            } else if (path.equals(API + "/albums")) {
                String singer = query.getOrDefault("singer", "");
                List<Item> list = named(albums, query).stream()
                        .filter(a -> singer.isEmpty() || singers.get(a.link).id.equals(singer))
                        .collect(Collectors.toList());
                json(exchange, page(query, list, this::album));
            } else if (path.startsWith("/files/songs/") && path.endsWith(".wav")
                    && find(path.substring(13, path.length() - 4)) != null) {
                send(exchange, 200, "audio/wav", find(path.substring(13, path.length() - 4)).file);
            } else if (parts.length == 4 && parts[1].equals("images") && parts[3].endsWith(".png")
                    && image(parts[2], parts[3].substring(0, parts[3].length() - 4))) {
                send(exchange, 200, "image/png", png);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    /** Songs filtered by q, album, singer (id or name) and category, in the order sort asks. */
    private List<Track> songs(Map<String, String> query) {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<Predicate<Track>> filters = new ArrayList<>();
        filters.add(t -> t.title.toLowerCase(Locale.ROOT).contains(q));
        if (query.containsKey("album")) filters.add(t -> t.album.id.equals(query.get("album")));
        if (query.containsKey("singer"))
            filters.add(t -> t.singer.id.equals(query.get("singer")) || t.singer.name.equalsIgnoreCase(query.get("singer")));
        if (query.containsKey("category")) filters.add(t -> t.category.id.equals(query.get("category")));
        List<Track> list = songs.stream().filter(t -> filters.stream().allMatch(f -> f.test(t)))
                .collect(Collectors.toList());
        if (query.containsKey("sort")) {
            Comparator<Track> order;
            switch (query.get("sort")) {
                case "":
                    order = Comparator.comparingInt(t -> Integer.parseInt(t.id));
                    break;
                case "popular":
                    order = Comparator.comparingInt(t -> t.downloads);
                    break;
                case "view":
                    order = Comparator.comparingInt(this::views);
                    break;
                case "request":
                    order = Comparator.comparingInt(t -> t.requests);
                    break;
                default:
                    throw new IllegalArgumentException("unknown sort " + query.get("sort"));
            }
            list.sort(order.reversed());
        }
        return list;
    }

    private List<Item> named(List<Item> items, Map<String, String> query) {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        return items.stream().filter(i -> i.name.toLowerCase(Locale.ROOT).contains(q)).collect(Collectors.toList());
    }

    private <T> List<Map<String, String>> page(Map<String, String> query, List<T> list, Function<T, Map<String, String>> json) {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
        if (page < 1 || limit < 1) throw new IllegalArgumentException("page and limit start at 1");
        long from = (long) (page - 1) * limit;
        return list.stream().skip(from).limit(limit).map(json).collect(Collectors.toList());
    }

    private Track find(String id) {
        return songs.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    private boolean image(String kind, String id) {
        List<Item> items = kind.equals("categories") ? categories
                : kind.equals("singers") ? singers : kind.equals("albums") ? albums : Collections.<Item>emptyList();
        return items.stream().anyMatch(i -> i.id.equals(id));
    }

    private int views(Track t) {
        return t.views + playCount(t.id);
    }

    private Map<String, String> song(Track t) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("album_id", t.album.id);
        m.put("title", t.title);
        m.put("album", t.album.name);
        m.put("singer", t.singer.name);
        m.put("file_url", fileUrl(t));
        m.put("view", String.valueOf(views(t)));
        m.put("download", String.valueOf(t.downloads));
        m.put("duration", t.duration);
        m.put("size", String.valueOf(t.file.length));
        m.put("album_image", imageUrl("albums", t.album));
        m.put("singer_image", imageUrl("singers", t.singer));
        return m;
    }

    private Map<String, String> category(Item c) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        m.put("display_name", c.name + " Hits");
        m.put("description", "Songs filed under " + c.name + ".");
        m.put("image", imageUrl("categories", c));
        m.put("total_musics", String.valueOf(songs.stream().filter(t -> t.category == c).count()));
        return m;
    }

    /** A singer with one count: total_musics (as the artists list reads it) or total_albums. */
    private Map<String, String> singer(Item s, String countKey) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("name", s.name);
        m.put("image", imageUrl("singers", s));
        long count = countKey.equals("total_albums")
                ? albums.stream().filter(a -> singers.get(a.link) == s).count()
                : songs.stream().filter(t -> t.singer == s).count();
        m.put(countKey, String.valueOf(count));
        return m;
    }

    private Map<String, String> album(Item a) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("name", a.name);
        m.put("image", imageUrl("albums", a));
        m.put("total_musics", String.valueOf(songs.stream().filter(t -> t.album == a).count()));
        return m;
    }

    /** Decodes a query string or form body (%XX and '+'); a bad escape throws IllegalArgumentException. */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return map;
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A mono 8-bit 8 kHz PCM WAV holding a sine tone. */
    private static byte[] wav(int frequency, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + samples, 4);
        for (char c : "WAVEfmt ".toCharArray()) out.write(c);
        le(out, 16, 4);       // fmt chunk size
        le(out, 1, 2);        // PCM
        le(out, 1, 2);        // mono
        le(out, 8000, 4);     // sample rate
        le(out, 8000, 4);     // byte rate
        le(out, 1, 2);        // block align
        le(out, 8, 2);        // bits per sample
        for (char c : "data".toCharArray()) out.write(c);
        le(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / 8000.0)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >>> (8 * i) & 0xff);
    }

    /** An 8x8 PNG in one colour. */
    private static byte[] png() {
        byte[] rows = new byte[8 * (1 + 8 * 3)];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int at = y * 25 + 1 + x * 3;
                rows[at] = 0x3f;
                rows[at + 1] = 0x51;
                rows[at + 2] = (byte) 0xb5;
            }
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            deflate.write(rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        for (char c : "PNG\r\n\u001a\n".toCharArray()) out.write(c);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        be(header, 8);
        be(header, 8);
        header.write(8);        // bit depth
        header.write(2);        // RGB
        header.write(0);
        header.write(0);
        header.write(0);
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        be(out, data.length);
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(name, 0, name.length);
        crc.update(data, 0, data.length);
        out.write(name, 0, name.length);
        out.write(data, 0, data.length);
        be(out, (int) crc.getValue());
    }

    private static void be(ByteArrayOutputStream out, int value) {
        for (int i = 3; i >= 0; i--) out.write(value >>> (8 * i) & 0xff);
    }
}
