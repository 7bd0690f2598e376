// Stands in for the video API server that RequestFactory's requests reach: album and video lists from a
// data file (stubs/videoapi/videos.json), paged, plus placeholder video files and cover images, on 127.0.0.1.
package com.melnodex.video.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoApiServer {

    private static class Data {
        int albumPid;
        int defaultAlbum;
        List<Album> albums;
    }

    private static class Album {
        int id;
        String name;
        List<Category> categories;
    }

    private static class Category {
        int id;
        String name;
        List<Video> videos;
    }

    private static class Video {
        int id;
        String title;
        long duration;
        long filesize;
        String source;
    }

    private final Data data;
    private final Map<Integer, Album> albumsById = new HashMap<>();
    private final Map<Integer, Album> albumByCategoryId = new HashMap<>();
    private final Map<Integer, Category> categoriesById = new HashMap<>();
    private final Map<Integer, Video> videosById = new HashMap<>();
    private File coverFile = new File("stubs/videoapi/cover.png");
    private HttpServer server;
    private ExecutorService executor;

    public VideoApiServer(String dataJson) {
        data = new Gson().fromJson(dataJson, Data.class);
        if (data.albums == null) {
            data.albums = new ArrayList<>();
        }
        for (Album album : data.albums) {
            albumsById.put(album.id, album);
            if (album.categories == null) {
                album.categories = new ArrayList<>();
            }
            for (Category category : album.categories) {
                categoriesById.put(category.id, category);
                albumByCategoryId.put(category.id, album);
                if (category.videos == null) {
                    category.videos = new ArrayList<>();
                }
                for (Video video : category.videos) {
                    videosById.put(video.id, video);
                }
            }
        }
    }

    /** Reads the data file; the cover image is read from cover.png next to it. */
    public static VideoApiServer fromFile(File dataFile) {
        try {
            String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
            VideoApiServer apiServer = new VideoApiServer(json);
            apiServer.coverFile = new File(dataFile.getAbsoluteFile().getParentFile(), "cover.png");
            return apiServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts serving on 127.0.0.1; port 0 picks a free port. Returns the port. */
    public synchronized int start(int port) {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            String base = "http://" + host;
            int page = Math.max(intParam(query, "page", 0), 0);
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendNotFound(exchange);
            } else if (path.equals("/album/list")) {
                sendJson(exchange, albumList(base, intParam(query, "pid", -1), page, pageSize(query, 30)));
            } else if (path.equals("/video/list")) {
                int pid = intParam(query, "pid", -1);
                sendJson(exchange, videoList(base, pid == 0 ? data.defaultAlbum : pid, page, pageSize(query, 30)));
            } else if (path.equals("/album/default") || path.equals("/video/default")) {
                sendJson(exchange, videoList(base, data.defaultAlbum, page, pageSize(query, 100)));
            } else if (path.startsWith("/video/") && path.endsWith(".mp4")) {
                Video video = videosById.get(parseInt(path.substring(7, path.length() - 4), -1));
                if (video == null) {
                    sendNotFound(exchange);
                } else {
                    sendVideo(exchange, video.filesize);
                }
            } else if (path.startsWith("/cover/") && path.endsWith(".png")
                    && albumsById.containsKey(parseInt(path.substring(7, path.length() - 4), -1))
                    && coverFile.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(coverFile.toPath()));
            } else {
                sendNotFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject albumList(String base, int pid, int page, int pageSize) {
        List<Album> albums = pid == data.albumPid ? data.albums : new ArrayList<Album>();
        JsonArray list = new JsonArray();
        int[] range = pageRange(albums.size(), page, pageSize);
        for (Album album : albums.subList(range[0], range[1])) {
            JsonObject item = new JsonObject();
            item.addProperty("id", album.id);
            item.addProperty("name", album.name);
            item.addProperty("pic", base + "/cover/" + album.id + ".png");
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        result.addProperty("hasmore", range[1] < albums.size() ? 1 : 0);
        return result;
    }

    private JsonObject videoList(String base, int pid, int page, int pageSize) {
        Album album = albumsById.get(pid);
        Category category;
        if (album != null) {
            category = album.categories.isEmpty() ? null : album.categories.get(0);
        } else {
            category = categoriesById.get(pid);
            album = albumByCategoryId.get(pid);
        }
        JsonObject result = new JsonObject();
        if (category == null) {
            result.add("list", new JsonArray());
            result.addProperty("hasmore", 0);
            return result;
        }
        JsonArray nav = new JsonArray();
        for (Category each : album.categories) {
            JsonObject item = new JsonObject();
            item.addProperty("id", each.id);
            item.addProperty("title", each.name);
            nav.add(item);
        }
        JsonArray list = new JsonArray();
        int[] range = pageRange(category.videos.size(), page, pageSize);
        for (Video video : category.videos.subList(range[0], range[1])) {
            JsonObject item = new JsonObject();
            item.addProperty("id", video.id);
            item.addProperty("title", video.title);
            item.addProperty("url", base + "/video/" + video.id + ".mp4");
            item.addProperty("duration", video.duration);
            item.addProperty("filesize", video.filesize);
            item.addProperty("source", video.source);
            list.add(item);
        }
        result.addProperty("curpid", category.id);
        result.add("nav", nav);
        result.add("list", list);
        result.addProperty("hasmore", range[1] < category.videos.size() ? 1 : 0);
        return result;
    }

    /** Items [page * pageSize, page * pageSize + pageSize) clipped to the list. */
    private static int[] pageRange(int size, int page, int pageSize) {
        long from = Math.min((long) page * pageSize, size);
        long to = Math.min(from + pageSize, size);
        return new int[] {(int) from, (int) to};
    }

    /** Placeholder bytes (offset % 251); honours "Range: bytes=START-" and "bytes=START-END". */
    private void sendVideo(HttpExchange exchange, long size) throws IOException {
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            int dash = range.indexOf('-');
            long rangeStart = parseLong(range.substring(6, dash), -1);
            String endText = range.substring(dash + 1);
            long rangeEnd = endText.isEmpty() ? Long.MAX_VALUE : parseLong(endText, -1);
            if (rangeStart >= 0 && rangeEnd >= rangeStart) {
                if (rangeStart >= size) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                start = rangeStart;
                end = Math.min(rangeEnd, size - 1);
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[8192];
        long offset = start;
        while (offset <= end) {
            int count = (int) Math.min(buffer.length, end - offset + 1);
            for (int i = 0; i < count; i++) {
                buffer[i] = (byte) ((offset + i) % 251);
            }
            out.write(buffer, 0, count);
            offset += count;
        }
    }

    private static void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        return value == null ? fallback : parseInt(value, fallback);
    }

    private static int pageSize(Map<String, String> query, int fallback) {
        int size = intParam(query, "pagesize", fallback);
        return size > 0 ? size : fallback;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Args: [port] [data file]; defaults 18090 and stubs/videoapi/videos.json. Runs until killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/videoapi/videos.json");
        int bound = fromFile(dataFile).start(port);
        System.out.println("VideoApiServer listening on http://127.0.0.1:" + bound + "/");
    }
}
