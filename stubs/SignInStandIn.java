/*
 * A plain stand-in for the sign-in services (QQ, WeChat, DGUT's CAS, Gitee, DingTalk and any standard
 * OAuth 2.0 provider), used by the example and the tests; it is no provider's code. JDK only, codes and
 * tokens in memory. Start it with: java stubs/SignInStandIn.java [port]   (default 8090)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInStandIn {

    private static final String SIGN_IN_PAGE = "<!DOCTYPE html><html><body><form method=\"post\">"
            + "<label>User name <input name=\"user\" autofocus></label> <button>Sign in</button></form></body></html>";

    private final Map<String, String> users = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    /** Serves on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        final SignInStandIn standIn = new SignInStandIn();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authorize", exchange -> standIn.authorize(exchange, "code"));
        server.createContext("/cas/authorize", exchange -> standIn.authorize(exchange, "token"));
        server.createContext("/token", standIn::token);
        server.createContext("/userinfo", standIn::userInfo);
        server.createContext("/sns/getuserinfo_bycode", standIn::dingTalkUserInfo);
        server.start();
        return server;
    }

    /** The sign-in page; a posted name gets a one-time code, sent to redirect_uri as codeName. */
    private void authorize(HttpExchange exchange, String codeName) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery() + "&" + body);
        final String user = parameters.getOrDefault("user", "").trim();
        // Any non-empty name signs in without a password, and client_id, response_type and
        // redirect_uri are not checked. An OAuth 2.0 provider verifies the client and its
        // registered redirect URI.
        if (!"POST".equals(exchange.getRequestMethod()) || user.isEmpty()) {
            answer(exchange, 200, "text/html; charset=utf-8", SIGN_IN_PAGE);
            return;
        }
        final String redirectUri = parameters.get("redirect_uri");
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + codeName + "=" + issue("code:", user) + "&state=" + URLEncoder.encode(parameters.get("state"), StandardCharsets.UTF_8));
        answer(exchange, 302, "text/plain", "");
    }

    /** An issued, unused code gives a token; GET answers text/plain as QQ and WeChat do. */
    private void token(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The code is consumed on lookup, but client credentials, grant_type and redirect_uri are
        // never checked. An unknown code gets status 200 with an errcode body, whereas RFC 6749
        // authenticates the client and answers errors with 400 and an error field.
        final String user = users.remove("code:" + parameters(exchange.getRequestURI().getRawQuery() + "&" + body).get("code"));
        final String contentType = "GET".equals(exchange.getRequestMethod()) ? "text/plain" : "application/json";
        if (user == null) {
            answer(exchange, 200, contentType, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            return;
        }
        answer(exchange, 200, contentType, "{\"access_token\":\"" + issue("token:", user) + "\",\"token_type\":\"bearer\",\"expires_in\":7200,"
                + "\"refresh_token\":\"" + UUID.randomUUID() + "\",\"openid\":\"" + openid(user) + "\"}");
    }

    /** The user of an access token (query or Bearer header), without openid as QQ's get_user_info. */
    private void userInfo(HttpExchange exchange) throws IOException {
        final Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
        final String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        final String token = bearer != null ? bearer.replaceFirst("(?i)^Bearer ", "") : parameters.get("access_token");
        // Issued tokens never expire here, despite the expires_in of 7200 seconds sent with them.
        final String user = users.get("token:" + token);
        if (user == null || parameters.containsKey("openid") && !openid(user).equals(parameters.get("openid"))) {
            answer(exchange, 200, "application/json", "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
            return;
        }
        answer(exchange, 200, "application/json", "{\"ret\":0,\"nickname\":\"" + user + "\",\"login\":\"" + user + "\",\"name\":\"" + user + "\"}");
    }

    /** DingTalk's getuserinfo_bycode: tmp_auth_code from the JSON body. */
    private void dingTalkUserInfo(HttpExchange exchange) throws IOException {
        final Matcher code = Pattern.compile("\"tmp_auth_code\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final String user = code.find() ? users.remove("code:" + code.group(1)) : null;
        if (user == null) {
            answer(exchange, 200, "application/json", "{\"errcode\":40078,\"errmsg\":\"invalid tmp_auth_code\"}");
            return;
        }
        answer(exchange, 200, "application/json", "{\"errcode\":0,\"errmsg\":\"ok\",\"user_info\":{\"nick\":\"" + user
                + "\",\"unionid\":\"union-" + user + "\",\"openid\":\"" + openid(user) + "\"}}");
    }

    private String issue(String kind, String user) {
        final String value = UUID.randomUUID().toString();
        users.put(kind + value, user.replaceAll("[\"\\\\]", ""));
        return value;
    }

    private static String openid(String user) {
        return "openid-" + user;
    }

    private static Map<String, String> parameters(String form) {
        final Map<String, String> parameters = new HashMap<>();
        for (String pair : String.valueOf(form).split("&")) {
            final String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
