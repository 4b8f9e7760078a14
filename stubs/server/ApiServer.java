// Stand-in for the app's HTTP API server, not the real service: a small program that serves, on localhost, the
// POST endpoint /api (dispatching on the form field "action"), the images, the directory zips and the privacy
// page, all computed from the data files beside it (data/). JDK 17 only, no dependencies.
// Run: java stubs/server/ApiServer.java [port (8080)] [data folder (data/ next to this file)]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final int PAGE_SIZE = 4;
    private static Path data;
    private static String base;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        data = args.length > 1 ? Path.of(args[1])
                : Path.of(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("data");
        base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::serve);
        server.start();
        System.out.println("listening on " + port);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] body;
            Path file;
            if (path.equals("/api") && exchange.getRequestMethod().equals("POST")) {
                body = api(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8))).getBytes(UTF_8);
            } else if (path.startsWith("/files/") && Files.isRegularFile(file = data.resolve(path.substring(1)))) {
                body = Files.readAllBytes(file);
                type = Files.probeContentType(file);
            } else if (path.startsWith("/zip/") && path.endsWith(".zip")
                    && Files.isDirectory(folder(path.substring(5, path.length() - 4)))) {
                body = zip(path.substring(5, path.length() - 4));
                type = "application/zip";
            } else if (path.equals("/privacy_policy.html")) {
                body = Files.readAllBytes(data.resolve("privacy_policy.html"));
                type = "text/html; charset=utf-8";
            } else {
                status = 404;
                body = "not found".getBytes(UTF_8);
                type = "text/plain; charset=utf-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static String api(Map<String, String> fields) throws IOException {
        switch (fields.getOrDefault("action", "")) {
            case "app_data":
                Map<String, Object> app = (Map<String, Object>) read("app.json");
                app.put("meta_data", write(read("meta.json")));
                return write(app);
            case "directory":
                return write(fileNames(fields.get("dir")).stream().map(name -> fileUrl(fields.get("dir"), name)).collect(Collectors.toList()));
            case "status_categories":
                String parent = fields.get("parent_id");
                return list(select("status_categories.json",
                        category -> parent.equals(category.get("parent_id")) && !parent.equals(category.get("id")), null));
            case "statuses":
                return list(select("statuses.json", status -> fields.get("category_id").equals(status.get("category_id")), "category_id"));
            case "dashboard_categories":
                return list(select("dashboard_categories.json",
                        category -> fields.get("parent_id").equals(category.get("parent_category_id")), "parent_category_id"));
            case "images":
                return imagePage(fields.get("category_id"), Integer.parseInt(fields.getOrDefault("start", "0")));
            default:
                return "{\"statuscode\":0,\"msg\":\"unknown action\"}";
        }
    }

    /** One page of the dashboard images of a category: the files of its folder files/ideas/<category_id>/. */
    private static String imagePage(String categoryId, int start) throws IOException {
        String dir = "ideas/" + categoryId;
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!Files.isDirectory(folder(dir))) {
            answer.put("statuscode", 0);
            answer.put("msg", "no such category");
            return write(answer);
        }
        List<String> names = fileNames(dir);
        List<Object> page = new ArrayList<>();
        for (int i = start; i < Math.min(start + PAGE_SIZE, names.size()); i++) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("id", categoryId + "-" + (i + 1));
            image.put("name", names.get(i).replaceFirst("\\.[^.]*$", ""));
            image.put("image_url", fileUrl(dir, names.get(i)));
            page.add(image);
        }
        answer.put("statuscode", 1);
        answer.put("msg", "ok");
        answer.put("total_count", String.valueOf(names.size()));
        answer.put("data", page);
        return write(answer);
    }

    /** The sorted file names in files/<dir>, none when the folder is missing. */
    private static List<String> fileNames(String dir) throws IOException {
        Path folder = folder(dir);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static Path folder(String dir) {
        return data.resolve("files").resolve(dir);
    }

    private static String fileUrl(String dir, String name) {
        return base + "/files/" + (dir.endsWith("/") ? dir : dir + "/") + name;
    }

    private static byte[] zip(String dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : fileNames(dir)) {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(folder(dir).resolve(name), zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The objects of a data file's list that match, without the key that only links them to their parent. */
    @SuppressWarnings("unchecked")
    private static List<Object> select(String file, java.util.function.Predicate<Map<String, Object>> match, String linkKey)
            throws IOException {
        List<Object> selected = new ArrayList<>();
        for (Object item : (List<Object>) read(file)) {
            Map<String, Object> object = (Map<String, Object>) item;
            if (match.test(object)) {
                object.remove(linkKey);
                selected.add(object);
            }
        }
        return selected;
    }

    private static String list(List<Object> items) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("statuscode", items.isEmpty() ? 0 : 1);
        answer.put("msg", items.isEmpty() ? "no data" : "ok");
        answer.put("data", items);
        return write(answer);
    }

    /** Reads a JSON data file, its "{base}" placeholders replaced by this server's address. */
    private static Object read(String file) throws IOException {
        return new JsonReader(Files.readString(data.resolve(file)).replace("{base}", base)).value();
    }

    private static String write(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(entry -> write(entry.getKey()) + ":" + write(entry.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(ApiServer::write).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof String) {
            StringBuilder text = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                text.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return text.append('"').toString();
        }
        return String.valueOf(value); // numbers, true, false, null
    }

    /** A minimal JSON reader: objects keep their key order, numbers stay as written. */
    private static class JsonReader {
        private final String text;
        private int at;

        JsonReader(String text) {
            this.text = text;
        }

        Object value() {
            char c = skip();
            if (c == '{' || c == '[') {
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                at++;
                boolean more = skip() != (c == '{' ? '}' : ']');
                if (!more) {
                    at++;
                }
                while (more) {
                    if (c == '{') {
                        String key = (String) value();
                        skip();
                        at++; // the ':'
                        object.put(key, value());
                    } else {
                        array.add(value());
                    }
                    skip();
                    more = text.charAt(at++) == ',';
                }
                return c == '{' ? object : array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                while ((c = text.charAt(++at)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(++at);
                        int escape = "bfnrt".indexOf(c);
                        if (escape >= 0) {
                            c = "\b\f\n\r\t".charAt(escape);
                        } else if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        }
                    }
                    string.append(c);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",:]} \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String token = text.substring(start, at);
            return token.equals("true") || token.equals("false") ? Boolean.valueOf(token)
                    : token.equals("null") ? null : new BigDecimal(token);
        }

        /** Skips blanks and answers the character that follows them. */
        private char skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }
    }
}
