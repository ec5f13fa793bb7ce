/*
 * Chooses how an authorization-code grant is exchanged for an access token by switching on the
 * client registration id. The ids qq, dgut, weixin and wxmp share one common client, and gitee has
 * its own client. For dingding no token endpoint is called at all. Any other id goes to Spring's
 * default client. A fresh delegate client is created on every call, so no state is kept between
 * token requests.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.endpoint;

import java.util.Map;

import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;

public final class DelegateSaiOAuth2AccessTokenResponseClient implements OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> {

    public DelegateSaiOAuth2AccessTokenResponseClient() {
    }

    @Override
    public OAuth2AccessTokenResponse getTokenResponse(OAuth2AuthorizationCodeGrantRequest authorizationGrantRequest) {
        OAuth2AccessTokenResponse tokenResponse;
        switch (authorizationGrantRequest.getClientRegistration().getRegistrationId()) {
            case "qq" :
            case "dgut" :
            case "weixin" :
            case "wxmp" :
                tokenResponse = new SaiCommonOAuth2AccessTokenResponseClient().getTokenResponse(authorizationGrantRequest);
                break;
            case "gitee" :
                tokenResponse = new SaiGiteeOAuth2AccessTokenResponseClient().getTokenResponse(authorizationGrantRequest);
                break;
            case "dingding" :
                // No token exchange happens for dingding: the token value is a fixed placeholder,
                // and the authorization code rides along as the "code" additional parameter.
                // Spring copies these parameters into the OAuth2UserRequest, where
                // SaiDingDingOAuth2UserService reads "code" and trades it for user info.
                tokenResponse = OAuth2AccessTokenResponse.withToken("not_need_token")
                        .tokenType(OAuth2AccessToken.TokenType.BEARER)
                        .additionalParameters(Map.of("code", authorizationGrantRequest.getAuthorizationExchange().getAuthorizationResponse().getCode()))
                        .build();
                break;
            default :
                // Unknown ids, including any registration added later without a case here, use the
                // standard token request to the registration's token URI.
                tokenResponse = new DefaultAuthorizationCodeTokenResponseClient().getTokenResponse(authorizationGrantRequest);
        }
        return tokenResponse;
    }

}
