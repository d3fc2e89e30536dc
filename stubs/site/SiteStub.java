// Stand-in for the site http://www.site.example, which can't be reached here: a small HTTP server on
// the JDK's com.sun.net.httpserver that serves the site's API and its post and contact pages from
// site.json beside it. The app reaches it through the JVM's proxy settings, which start() sets.
package site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request is routed by its query. An encrypted operation is decrypted with the shared secret,
 * and rows start to end - 1 of that operation's array come back as JSON, counted after the
 * category filter. A p parameter gives the matching post's page, and page_id 4 gives the contact
 * page. An unknown operation or post, a bad number, or a failed decryption all end in a 404 "Not
 * found".
 */
public class SiteStub {
    /** The site's copy of the secret that the app's Utilities encrypts operations under. */
    private static final byte[] SECRET = "lordetec-secret!".getBytes(StandardCharsets.US_ASCII);
    private static HttpServer server;
    private final JsonObject data;

    private SiteStub(JsonObject data) {
        this.data = data;
    }

    /** Starts the site once on a free loopback port and points the JVM's HTTP proxy at it. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            String json = new String(Files.readAllBytes(Paths.get("stubs/site/site.json")), StandardCharsets.UTF_8);
            SiteStub site = new SiteStub(JsonParser.parseString(json).getAsJsonObject());
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", site::handle);
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = null;
        String type = "text/html; charset=utf-8";
        try {
            if (query.containsKey("operation")) {
                body = api(decrypt(query.get("operation")), Integer.parseInt(query.get("start")),
                        Integer.parseInt(query.get("end")), query.get("category"));
                type = "application/json; charset=utf-8";
            } else if (query.containsKey("p")) {
                JsonObject post = findPost(Integer.parseInt(query.get("p")));
                if (post != null) body = page(post.get("title").getAsString(), post.get("content").getAsString());
            } else if ("4".equals(query.get("page_id"))) {
                body = page("Contact us", "<p>Write to us at contact@site.example.</p>");
            }
        } catch (RuntimeException | java.security.GeneralSecurityException ex) {
            body = null;
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String decrypt(String operation) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(operation)), StandardCharsets.UTF_8);
    }

    /** Rows start to end - 1 of the operation's data, of the given media category where one is named. */
    private String api(String operation, int start, int end, String category) {
        JsonArray rows = data.getAsJsonArray(operation);
        if (rows == null) return null;
        JsonArray answer = new JsonArray();
        int index = 0;
        for (JsonElement row : rows) {
            JsonElement rowCategory = row.getAsJsonObject().get("categoryName");
            if (category != null && (rowCategory == null || !category.equals(rowCategory.getAsString()))) continue;
            if (index >= start && index < end) answer.add(row);
            index++;
        }
        return answer.toString();
    }

    private JsonObject findPost(int postId) {
        for (Map.Entry<String, JsonElement> operation : data.entrySet()) {
            if (!operation.getValue().isJsonArray()) continue;
            for (JsonElement row : operation.getValue().getAsJsonArray()) {
                JsonElement id = row.getAsJsonObject().get("postId");
                if (id != null && id.getAsInt() == postId) return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** A page of the site: its chrome around the content, in the first of ten col-md-12 columns. */
    private static String page(String title, String content) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body>")
                .append("<div class=\"header\">Lordetec</div><div class=\"nav\">Home</div><div class=\"nav2\">Sections</div>")
                .append("<div class=\"nav3\">Search</div><div class=\"news_play\">Latest news</div>")
                .append("<div class=\"side_in\">Follow us</div><div class=\"col-md-12\"><h1>").append(title)
                .append("</h1>").append(content).append("</div>");
        for (int i = 2; i <= 10; i++) html.append("<div class=\"col-md-12\">Related ").append(i).append("</div>");
        return html.append("<div class=\"col-md-3\">Latest posts</div><div class=\"footer_one\">Links</div>")
                .append("<div class=\"footer\">Lordetec</div></body></html>").toString();
    }
}
