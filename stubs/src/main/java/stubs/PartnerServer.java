/*
 * Stand-in for the rewards partner's service (its OAuth login and its activity and points API),
 * which can't be had here. HTTP on 127.0.0.1 only.
 *
 *   GET  /oauth/authorize?redirect_uri=R  the login page: redirects at once to R?code=C, a new
 *                                         one-time code for a new account
 *   POST /oauth/token        {grant_type: authorization_code, code} or {grant_type: refresh_token,
 *                            refresh_token}: a new random access token (valid expires_in s) and
 *                            refresh token (valid refresh_token_expires_in s); a used refresh
 *                            token ends
 *   POST /oauth/deactivate   ends the bearer access token and its refresh token
 *   POST /activities         {activity: {id, distance, steps, ...}} kept for the bearer's account,
 *                            an upload with a known id replacing the earlier one
 *   POST /points/total       {total_rewards_points: "N"}
 * Points rule: each kept activity earns one point per full 100 steps plus one per full 100 m.
 * Unknown, expired or ended tokens and unknown codes are answered with 401 or 400.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.PartnerServer [-Dexec.args=PORT]
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PartnerServer {

    private static final long ACCESS_SECONDS = 3600;
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;

    private static class Token {
        String account;
        long expires;
    }

    private final HttpServer server;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> activities = new HashMap<>();

    public PartnerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/oauth/authorize")) {
            String redirect = query(exchange).get("redirect_uri");
            if (redirect == null) {
                reply(exchange, 400, error("invalid_request"));
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, UUID.randomUUID().toString());
            // Any state parameter in the query is dropped, so the redirect carries only the code,
            // unlike an OAuth 2.0 authorization server, which must send state back whenever the
            // request had one.
            exchange.getResponseHeaders().add("Location", redirect + "?code=" + code);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        JsonObject body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).getAsJsonObject();
        if (path.equals("/oauth/token")) {
            String account = null;
            if ("authorization_code".equals(string(body, "grant_type"))) {
                account = codes.remove(string(body, "code"));
            } else if ("refresh_token".equals(string(body, "grant_type"))) {
                Token refresh = valid(refreshTokens.remove(string(body, "refresh_token")));
                account = refresh == null ? null : refresh.account;
            }
            if (account == null) {
                reply(exchange, 400, error("invalid_grant"));
                return;
            }
            JsonObject tokens = new JsonObject();
            tokens.addProperty("access_token", issue(accessTokens, account, ACCESS_SECONDS));
            tokens.addProperty("refresh_token", issue(refreshTokens, account, REFRESH_SECONDS));
            tokens.addProperty("expires_in", ACCESS_SECONDS);
            tokens.addProperty("refresh_token_expires_in", REFRESH_SECONDS);
            reply(exchange, 200, tokens);
            return;
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String accessToken = bearer == null ? "" : bearer.replaceFirst("^Bearer ", "");
        Token token = valid(accessTokens.get(accessToken));
        if (token == null) {
            reply(exchange, 401, error("invalid_token"));
            return;
        }
        JsonObject answer = new JsonObject();
        if (path.equals("/oauth/deactivate")) {
            accessTokens.remove(accessToken);
            refreshTokens.values().removeIf(refresh -> refresh.account.equals(token.account));
            answer.addProperty("success", true);
        } else if (path.equals("/activities") && body.has("activity")) {
            JsonObject activity = body.getAsJsonObject("activity");
            activities.computeIfAbsent(token.account, a -> new LinkedHashMap<>()).put(string(activity, "id"), activity);
            answer.addProperty("success", true);
        } else if (path.equals("/points/total")) {
            long points = 0;
            for (JsonObject activity : activities.getOrDefault(token.account, new HashMap<>()).values()) {
                points += activity.get("steps").getAsLong() / 100 + (long) (activity.get("distance").getAsDouble() / 100);
            }
            answer.addProperty("total_rewards_points", String.valueOf(points));
        } else {
            reply(exchange, 404, error("not_found"));
            return;
        }
        reply(exchange, 200, answer);
    }

    private static String issue(Map<String, Token> tokens, String account, long seconds) {
        Token token = new Token();
        token.account = account;
        token.expires = System.currentTimeMillis() + seconds * 1000;
        String value = UUID.randomUUID().toString();
        tokens.put(value, token);
        return value;
    }

    private static Token valid(Token token) {
        return token != null && token.expires > System.currentTimeMillis() ? token : null;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        PartnerServer server = new PartnerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Partner service stand-in on " + server.getBaseUrl());
    }
}
