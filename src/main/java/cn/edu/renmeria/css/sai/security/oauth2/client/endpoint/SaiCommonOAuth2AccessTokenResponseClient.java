/*
 * Exchanges an authorization code for an access token with one GET. The query string carries the
 * client id and secret under both the QQ names and the WeChat names, so every provider of this
 * shape can share the class. The body is taken as raw bytes and parsed by Jackson into a map.
 * access_token, expires_in and refresh_token are removed from that map. Everything left, such as
 * openid, becomes the response's additional parameters, which Spring Security passes to the user
 * service as the user request's additional parameters.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.endpoint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationExchange;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * QQ, 微信, 微信公众号, 莞工 : GET 令牌端点, 以文本读取 JSON 应答
 */
final class SaiCommonOAuth2AccessTokenResponseClient implements OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> {

    @Override
    public OAuth2AccessTokenResponse getTokenResponse(OAuth2AuthorizationCodeGrantRequest authorizationGrantRequest) {
        final ClientRegistration registration = authorizationGrantRequest.getClientRegistration();
        final OAuth2AuthorizationExchange exchange = authorizationGrantRequest.getAuthorizationExchange();
        // client_id, client_secret 为 QQ 的参数名, appid, secret 为 微信 的参数名; QQ 仅在 fmt=json, need_openid=1 时以 JSON 返回 openid
        final URI uri = UriComponentsBuilder.fromUriString(registration.getProviderDetails().getTokenUri())
                .queryParam(OAuth2ParameterNames.GRANT_TYPE, AuthorizationGrantType.AUTHORIZATION_CODE.getValue())
                .queryParam(OAuth2ParameterNames.CODE, exchange.getAuthorizationResponse().getCode())
                .queryParam(OAuth2ParameterNames.REDIRECT_URI, exchange.getAuthorizationRequest().getRedirectUri())
                .queryParam(OAuth2ParameterNames.CLIENT_ID, registration.getClientId())
                .queryParam(OAuth2ParameterNames.CLIENT_SECRET, registration.getClientSecret())
                .queryParam("appid", registration.getClientId())
                .queryParam("secret", registration.getClientSecret())
                .queryParam("fmt", "json")
                .queryParam("need_openid", 1)
                .encode().build().toUri();
        // A new RestTemplate is made on each call. Asking for byte[] goes through the byte-array
        // converter, which accepts any media type, so a JSON body labelled text/plain still
        // reaches Jackson unchanged.
        final byte[] answer = new RestTemplate().getForObject(uri, byte[].class);
        final Map<String, Object> parameters;
        try {
            parameters = new ObjectMapper().readValue(answer, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException ex) {
            throw new OAuth2AuthorizationException(invalidTokenResponse(answer), ex);
        }
        // The value is removed rather than read so that it stays out of additionalParameters. A
        // provider error such as {"errcode":40029,"errmsg":"invalid code"} parses fine but has no
        // access_token, so it fails here with the body in the description.
        final Object accessToken = parameters.remove(OAuth2ParameterNames.ACCESS_TOKEN);
        if (accessToken == null) {
            throw new OAuth2AuthorizationException(invalidTokenResponse(answer));
        }
        // The token type is fixed to Bearer whatever the body says. token_type is never removed,
        // so it stays among the additional parameters. expires_in goes through String.valueOf, so
        // a JSON number and a numeric string both parse: 7200 gives a 7200-second lifetime.
        return OAuth2AccessTokenResponse.withToken(accessToken.toString())
                .tokenType(OAuth2AccessToken.TokenType.BEARER)
                .expiresIn(Long.parseLong(String.valueOf(parameters.remove(OAuth2ParameterNames.EXPIRES_IN))))
                .refreshToken((String) parameters.remove(OAuth2ParameterNames.REFRESH_TOKEN))
                .additionalParameters(parameters)
                .build();
    }

    /**
     * The body is decoded as UTF-8 into the description, so the provider's own error text shows in
     * the login failure; the error URI is left null.
     */
    private OAuth2Error invalidTokenResponse(byte[] answer) {
        return new OAuth2Error(
                "invalid_token_response",
                "获取 access_token Response 异常 : " + new String(answer, StandardCharsets.UTF_8),
                null);
    }

}
