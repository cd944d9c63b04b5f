/* Stand-in for the Twitter API server (api.twitter.com), started only by tests: an HTTP server on
 * 127.0.0.1 (a free port) answering the calls twitter4j 4.0.7 makes: OAuth request token, the
 * authorize page (redirects to the callback with oauth_token and oauth_verifier, or with denied
 * when deny is set), access token (for the verifier it gave out), followers/ids (cursored),
 * users/lookup, direct_messages/events/new (JSON) and statuses/update. It keeps every request it is
 * sent for the tests to read. pointTwitter4jHere() sets twitter4j's own settings (system
 * properties, read when twitter4j builds a configuration) to this server; stop() clears them. */
package com.sylelor.twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

public final class TwitterStubServer {

    /** The signed-in user the access token belongs to. */
    public static final long USER_ID = 4242;
    private static final String CREATED_AT = "Wed Aug 29 17:12:58 +0000 2012";
    private static final String[] SETTINGS = {"restBaseURL", "oauth.requestTokenURL",
            "oauth.authorizationURL", "oauth.accessTokenURL", "oauth.authenticationURL"};

    /** One request as received; param reads the query, a form body and the OAuth header. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String authorization;
        public final String body;
        private final Map<String, String> params = new HashMap<>();

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.body = body;
            if (authorization != null && authorization.startsWith("OAuth ")) {
                for (String pair : authorization.substring(6).split(",")) {
                    String[] kv = pair.trim().split("=", 2);
                    params.put(kv[0], decode(kv[1].replace("\"", "")));
                }
            }
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String form) {
            if (form != null && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private int issued;

    /** When true, the authorize page answers as a user who refused (callback with denied). */
    public volatile boolean deny;
    /** How many followers USER_ID has (ids 1000, 1001, ...). */
    public volatile int followers = 250;
    /** The last access token and secret given out. */
    public volatile String accessToken;
    public volatile String accessTokenSecret;

    public TwitterStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void pointTwitter4jHere() {
        String[] urls = {"1.1/", "oauth/request_token", "oauth/authorize", "oauth/access_token", "oauth/authenticate"};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty("twitter4j." + SETTINGS[i], baseUrl() + urls[i]);
        }
    }

    public void stop() {
        for (String setting : SETTINGS) {
            System.clearProperty("twitter4j." + setting);
        }
        server.stop(0);
    }

    /** The requests received so far to a path ("/1.1/statuses/update.json"), oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange,
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (requests) {
                requests.add(request);
            }
            answer(exchange, request);
        } catch (JSONException e) {
            reply(exchange, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"bad JSON\"}]}");
        } finally {
            exchange.close();
        }
    }

    /**
     * Unlike api.twitter.com, nothing here checks oauth_signature, the consumer key, nonce or
     * timestamp; any request with the expected parameters is answered.
     */
    private synchronized void answer(HttpExchange exchange, Request request) throws IOException {
        String token = request.param("oauth_token");
        switch (request.path) {
            case "/oauth/request_token":
                issued++;
                callbacks.put("request-" + issued, request.param("oauth_callback"));
                verifiers.put("request-" + issued, "verifier-" + issued);
                reply(exchange, 200, "text/plain", "oauth_token=request-" + issued
                        + "&oauth_token_secret=request-secret-" + issued + "&oauth_callback_confirmed=true");
                return;
            // Where Twitter shows a page on which the user approves the app, this redirects at
            // once with a 302 to the stored callback.
            case "/oauth/authorize": {
                String callback = callbacks.get(token);
                if (callback == null) {
                    reply(exchange, 401, "text/html", "<html><body>Invalid request token.</body></html>");
                    return;
                }
                String location = callback + (callback.contains("?") ? "&" : "?")
                        + (deny ? "denied=" + token : "oauth_token=" + token + "&oauth_verifier=" + verifiers.get(token));
                String href = location.replace("&", "&amp;");
                exchange.getResponseHeaders().set("Location", location);
                reply(exchange, 302, "text/html", "<html><head><title>Authorize app</title>"
                        + "<meta http-equiv=\"refresh\" content=\"0;url=" + href + "\"></head>"
                        + "<body><a href=\"" + href + "\">Continue</a></body></html>");
                return;
            }
            case "/oauth/access_token":
                String verifier = token == null ? null : verifiers.get(token);
                if (verifier == null || !verifier.equals(request.param("oauth_verifier"))) {
                    reply(exchange, 401, "text/plain", "Invalid request token or verifier.");
                    return;
                }
                verifiers.remove(token);
                accessToken = USER_ID + "-access-" + verifier.substring("verifier-".length());
                accessTokenSecret = "access-secret-" + verifier.substring("verifier-".length());
                reply(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret="
                        + accessTokenSecret + "&user_id=" + USER_ID + "&screen_name=stub_user");
                return;
            case "/1.1/followers/ids.json": {
                // Cursors here are plain offsets into the id list, so a first page of 5000 gives
                // next_cursor 5000, whereas Twitter's cursors are opaque values.
                long cursor = Long.parseLong(request.param("cursor"));
                int start = cursor < 0 ? 0 : (int) cursor;
                int end = Math.min(followers, start + 5000);
                JSONArray ids = new JSONArray();
                for (int i = start; i < end; i++) {
                    ids.put(1000L + i);
                }
                long next = end < followers ? end : 0;
                long previous = -start;
                reply(exchange, 200, "application/json", new JSONObject().put("ids", ids)
                        .put("next_cursor", next).put("next_cursor_str", String.valueOf(next))
                        .put("previous_cursor", previous).put("previous_cursor_str", String.valueOf(previous)).toString());
                return;
            }
            // Any id yields a made-up user and the number of ids is not capped, whereas Twitter
            // takes at most 100 ids per call and leaves out unknown ones.
            case "/1.1/users/lookup.json": {
                JSONArray users = new JSONArray();
                for (String id : request.param("user_id").split(",")) {
                    users.put(user(Long.parseLong(id)));
                }
                reply(exchange, 200, "application/json", users.toString());
                return;
            }
            // The event is echoed back with a new id and timestamp; the recipient is never
            // checked, as Twitter would check it.
            case "/1.1/direct_messages/events/new.json": {
                JSONObject event = new JSONObject(request.body).getJSONObject("event");
                event.put("id", String.valueOf(System.nanoTime())).put("created_timestamp", String.valueOf(System.currentTimeMillis()));
                event.getJSONObject("message_create").put("sender_id", String.valueOf(USER_ID));
                reply(exchange, 200, "application/json", new JSONObject().put("event", event).toString());
                return;
            }
            // created_at is fixed and the same text can be posted any number of times, whereas
            // Twitter stamps the current time and refuses a duplicate status.
            case "/1.1/statuses/update.json":
                reply(exchange, 200, "application/json", new JSONObject().put("id", System.nanoTime())
                        .put("created_at", CREATED_AT).put("text", request.param("status"))
                        .put("user", user(USER_ID)).toString());
                return;
            default:
                reply(exchange, 404, "application/json",
                        "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    private static JSONObject user(long id) {
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", "User " + id)
                .put("screen_name", "user" + id).put("created_at", CREATED_AT);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
