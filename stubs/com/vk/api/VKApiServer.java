// Stand-in for VK's API server api.vk.com (not reachable here): a plain HTTP server on 127.0.0.1 with a free port.
// VK SDK 1.6.9 has no setting for its host, so start() installs, once per JVM, a URL handler for "https" that opens
// api.vk.com's URLs as plain http on this server's port; every other URL keeps Java's own https handler.
// It answers wall.post (VK's error 100 when it has neither message nor attachments), photos.getWallUploadServer,
// the photo upload and photos.saveWallPhoto in VK's envelopes; any other method gets VK's error 3. It prints each
// call that it answers.
package com.vk.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiServer {
    private static final int WALL_ALBUM_ID = -7;
    private static VKApiServer sInstance;

    /** Each post's parameters (owner_id, message, attachments): post_id n is posts.get(n - 1). */
    public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
    /** Each uploaded photo's bytes: photo n is uploads.get(n - 1). */
    public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public static synchronized VKApiServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new VKApiServer();
            final int port = sInstance.server.getAddress().getPort();
            final URL https = new URL("https://127.0.0.1/"); // made before the factory: holds Java's own handler
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return "api.vk.com".equals(url.getHost()) ? new URL("http", "127.0.0.1", port, url.getFile()).openConnection()
                            : new URL(https, url.toExternalForm()).openConnection();
                }
            });
        }
        return sInstance;
    }

    private VKApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/method/", exchange -> {
            String method = exchange.getRequestURI().getPath().substring("/method/".length());
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
            }
            try {
                answer(exchange, method + " " + params, method(method, params));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.ISO_8859_1); // one byte a char: indexes stay the bytes'
            // Reads only one part, ignoring its name, unlike a full multipart parser.
            int start = text.indexOf("\r\n\r\n") + 4;
            byte[] photo = Arrays.copyOfRange(body, start, text.lastIndexOf("\r\n--"));
            uploads.add(photo);
            try {
                answer(exchange, "upload of " + photo.length + " bytes", new JSONObject().put("server", server.getAddress().getPort())
                        .put("photo", String.valueOf(uploads.size())).put("hash", hash(photo)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    private JSONObject method(String method, Map<String, String> params) throws JSONException {
        if (method.equals("wall.post")) {
            if ((params.getOrDefault("message", "") + params.getOrDefault("attachments", "")).isEmpty()) {
                return error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
            }
            Map<String, String> post = new HashMap<>();
            for (String key : new String[]{"owner_id", "message", "attachments"}) {
                post.put(key, params.get(key));
            }
            posts.add(post);
            return new JSONObject().put("response", new JSONObject().put("post_id", posts.size()));
        }
        if (method.equals("photos.getWallUploadServer")) {
            String uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            // It keeps no accounts, so the user that the token stands for is not known: user_id 0.
            return new JSONObject().put("response", new JSONObject().put("upload_url", uploadUrl)
                    .put("album_id", WALL_ALBUM_ID).put("user_id", 0));
        }
        if (method.equals("photos.saveWallPhoto")) {
            int number = parseInt(params.get("photo"));
            if (number < 1 || number > uploads.size()
                    || !hash(uploads.get(number - 1)).equals(params.get("hash"))) {
                return error(100, "One of the parameters specified was missing or invalid: photo");
            }
            JSONObject photo = new JSONObject().put("id", number).put("owner_id", parseInt(params.get("user_id")))
                    .put("album_id", WALL_ALBUM_ID).put("date", System.currentTimeMillis() / 1000);
            return new JSONObject().put("response", new JSONArray().put(photo));
        }
        // Methods VK does serve, such as users.get, also get error 3 here.
        return error(3, "Unknown method passed");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
                .put("request_params", new JSONArray()));
    }

    private static String hash(byte[] photo) {
        return Integer.toHexString(Arrays.hashCode(photo));
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void answer(HttpExchange exchange, String call, JSONObject answer) throws IOException {
        System.out.println("VK API " + call + " -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
