/*
 * Drives browser-like logins against ExampleApplication. A JDK HttpClient with a cookie store and
 * automatic redirects starts at the app's authorization URI and lands on the SignInStandIn sign-in
 * page. It then posts a user name and follows the redirects back to /, whose JSON body holds the
 * signed-in user's attributes. The sign-in server starts once per class, before the Spring
 * context, and its base URL is published as the property stub. One test skips the sign-in page and
 * sends a code that was never issued, to check the failure path.
 */
package cn.edu.renmeria.css.sai.security.oauth2.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.SignInStandIn;

/**
 * Each login through the example app, against the stand-in in stubs/.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SaiOAuth2LoginTest {

    private static HttpServer standIn;

    @LocalServerPort
    private int port;

    /**
     * The cookie store keeps the app's session cookie between requests, so the callback returns to
     * the session in which the login started. Redirects are followed, so each send returns the
     * last page reached.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();

    @DynamicPropertySource
    static void standInProperties(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS pick a free port. The server is running before the context is built,
        // so the property supplier can read its port.
        standIn = SignInStandIn.start(0);
        registry.add("stub", () -> "http://127.0.0.1:" + standIn.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
    }

    /** Starts at the app's authorization URI; answers the stand-in's sign-in page, whose URI is the redirect. */
    private HttpResponse<String> authorize(String registrationId, String... headers) throws Exception {
        // Because redirects are followed, the returned response's uri() is the last URI reached:
        // the sign-in page, with the app's authorization request parameters in its query.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/sai/authorize/" + registrationId));
        return client.send((headers.length > 0 ? request.headers(headers) : request).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the user's name to the stand-in's page and follows the redirects back through the app. */
    private HttpResponse<String> signIn(HttpResponse<String> signInPage, String user) throws Exception {
        // Posting to the page's full URI keeps redirect_uri and state in the query, while the user
        // name travels in the form body; the server reads both.
        return client.send(HttpRequest.newBuilder(signInPage.uri())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("user=" + user)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void weixinSendsAppidAndForwardedIpAndSignsInWithOpenid() throws Exception {
        final HttpResponse<String> page = authorize("weixin", "X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        assertTrue(page.uri().getQuery().contains("appid=example-app"), page.uri().toString());
        assertTrue(page.uri().getQuery().contains("ip=203.0.113.7"), page.uri().toString());

        final HttpResponse<String> end = signIn(page, "wei");
        assertEquals("/", end.uri().getPath());
        assertTrue(end.body().contains("\"nickname\":\"wei\"") && end.body().contains("\"openid\":\"openid-wei\""), end.body());
    }

    @Test
    void dgutStateHasNoDashAndTokenSignsIn() throws Exception {
        final HttpResponse<String> page = authorize("dgut");
        assertEquals("/cas/authorize", page.uri().getPath());
        // The regex keeps only the state value, so "a=1&state=abc&b=2" becomes "abc".
        assertFalse(page.uri().getQuery().replaceAll(".*state=([^&]*).*", "$1").contains("-"), page.uri().toString());

        final HttpResponse<String> end = signIn(page, "guan");
        assertEquals("/", end.uri().getPath());
        assertTrue(end.body().contains("\"openid\":\"openid-guan\""), end.body());
    }

    @Test
    void refusedCodeEndsAtLoginError() throws Exception {
        // qq fails at the token step, dingding at the user-info step
        for (String registrationId : new String[] {"qq", "dingding"}) {
            // The state comes from a real authorization redirect, so the app accepts the callback
            // and reaches the provider calls; only the code is bogus.
            final String state = authorize(registrationId).uri().getQuery().replaceAll(".*state=([^&]*).*", "$1");
            // code=refused was never issued, so the server's users map has no "code:refused" entry
            // and answers with an errcode body instead of a token or user.
            final HttpResponse<String> end = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/sai/login/"
                    + registrationId + "?code=refused&state=" + state)).build(), HttpResponse.BodyHandlers.ofString());
            // getQuery() is null when there is no query, which would turn the string into
            // "/login?null" and fail the assertion.
            assertEquals("/login?error", end.uri().getPath() + "?" + end.uri().getQuery(), registrationId);
        }
    }

    @Test
    void giteeSignsInByLogin() throws Exception {
        // Only the final attributes are checked here; the login value is the name posted on the
        // sign-in page.
        final HttpResponse<String> end = signIn(authorize("gitee"), "gitter");
        assertEquals("/", end.uri().getPath());
        assertTrue(end.body().contains("\"login\":\"gitter\""), end.body());
    }

    @Test
    void dingdingSignsInWithNickAndUnionid() throws Exception {
        // The unionid is derived from the posted name, so "ding" must come back as "union-ding".
        final HttpResponse<String> end = signIn(authorize("dingding"), "ding");
        assertEquals("/", end.uri().getPath());
        assertTrue(end.body().contains("\"nick\":\"ding\"") && end.body().contains("\"unionid\":\"union-ding\""), end.body());
    }

    @Test
    void standardProviderSignsInByLogin() throws Exception {
        final HttpResponse<String> end = signIn(authorize("other"), "plain");
        assertEquals("/", end.uri().getPath());
        assertTrue(end.body().contains("\"login\":\"plain\""), end.body());
    }

}
