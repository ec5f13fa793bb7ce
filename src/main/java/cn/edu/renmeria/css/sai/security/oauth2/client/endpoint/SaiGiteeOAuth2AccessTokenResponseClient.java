/*
 * Exchanges the code through Spring Security's default authorization-code token client and changes
 * only the request it sends. The constructor installs a converter that adds client_id and
 * client_secret to the form body, and getTokenResponse hands every call to that configured client.
 * Response parsing stays the default one, so the endpoint must answer JSON that Spring's converter
 * accepts.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.endpoint;

import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequestEntityConverter;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

final class SaiGiteeOAuth2AccessTokenResponseClient implements OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> {

    /**
     * This client is owned by the instance and configured once, in the constructor, before any
     * getTokenResponse call can reach it.
     */
    private final DefaultAuthorizationCodeTokenResponseClient tokenResponseClient = new DefaultAuthorizationCodeTokenResponseClient();

    SaiGiteeOAuth2AccessTokenResponseClient() {
        final OAuth2AuthorizationCodeGrantRequestEntityConverter requestEntityConverter = new OAuth2AuthorizationCodeGrantRequestEntityConverter();
        // 码云 从表单中读取 client_id 与 client_secret
        requestEntityConverter.addParametersConverter(grantRequest -> {
            // A fresh map is built per grant request, so registrations with different credentials
            // never share values. Its entries join the parameters the default converter already
            // sends, such as grant_type, code and redirect_uri.
            final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
            parameters.add(OAuth2ParameterNames.CLIENT_ID, grantRequest.getClientRegistration().getClientId());
            parameters.add(OAuth2ParameterNames.CLIENT_SECRET, grantRequest.getClientRegistration().getClientSecret());
            return parameters;
        });
        tokenResponseClient.setRequestEntityConverter(requestEntityConverter);
    }

    @Override
    public OAuth2AccessTokenResponse getTokenResponse(OAuth2AuthorizationCodeGrantRequest authorizationGrantRequest) {
        return tokenResponseClient.getTokenResponse(authorizationGrantRequest);
    }

}
