/*
 * Wraps Spring's default authorization-request resolver and adjusts the request it builds for some
 * providers. Both resolve methods delegate first and then pass the result to
 * rebuildOAuth2AuthorizationRequest with the registration id. The no-id method takes that id from
 * the request path. For qq, dingding, wxmp, weixin and dgut the caller's IP is added as an "ip"
 * parameter. All of these except qq also get the client id as "appid", and dgut additionally has
 * dashes in its state replaced by dots. Any other registration gets the default request back
 * untouched, and a null default result stays null.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.web;

import cn.edu.renmeria.css.sai.security.oauth2.util.IpAddressUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

public final class DelegateSaiOAuth2AuthorizationRequestResolver implements OAuth2AuthorizationRequestResolver {

    /**
     * Shared by the path pattern and the variable lookup, so both must use the same name.
     */
    private final String REGISTRATION_ID_URI_VARIABLE_NAME = "registrationId";
    private final OAuth2AuthorizationRequestResolver defaultOAuth2AuthorizationRequestResolver;
    private final AntPathRequestMatcher authorizationRequestMatcher;


    public DelegateSaiOAuth2AuthorizationRequestResolver(ClientRegistrationRepository clientRegistrationRepository,
            String authorizationRequestBaseUri) {
        defaultOAuth2AuthorizationRequestResolver = new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository, authorizationRequestBaseUri);
        // For a base URI of "/oauth2/authorization" the pattern is
        // "/oauth2/authorization/{registrationId}", and a request to "/oauth2/authorization/dgut"
        // yields "dgut".
        authorizationRequestMatcher = new AntPathRequestMatcher(authorizationRequestBaseUri + "/{" + REGISTRATION_ID_URI_VARIABLE_NAME + "}");
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        // When the path does not match, the registration id here is null, but the default resolver
        // then also returns null, so the rebuild returns before the null check on the id is
        // reached.
        return rebuildOAuth2AuthorizationRequest(defaultOAuth2AuthorizationRequestResolver.resolve(request), request, resolveRegistrationId(request));
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        return rebuildOAuth2AuthorizationRequest(defaultOAuth2AuthorizationRequestResolver.resolve(request, clientRegistrationId), request, clientRegistrationId);
    }

    private OAuth2AuthorizationRequest rebuildOAuth2AuthorizationRequest(OAuth2AuthorizationRequest oauth2AuthorizationRequest, HttpServletRequest request, String registrationId) {
        if (oauth2AuthorizationRequest == null) {
            return null;
        }
        final OAuth2AuthorizationRequest.Builder builder = OAuth2AuthorizationRequest.from(oauth2AuthorizationRequest);

        final Map<String, Object> additionalParameters = new HashMap<> ();
        // A null id with a non-null request throws NullPointerException here instead of falling to
        // the default case.
        switch (Objects.requireNonNull(registrationId)) {
            case "qq" :
                break;
            case "dingding" :
            case "wxmp" :
            case "weixin" :
                // 以下 渠道需要 将 appid 放到 附加参数中
                additionalParameters.put("appid", oauth2AuthorizationRequest.getClientId());
                break;
            case "dgut" :
                additionalParameters.put("appid", oauth2AuthorizationRequest.getClientId());
                // 将 state 中的 - 替换为 .
                builder.state(oauth2AuthorizationRequest.getState().replace("-", "."));
                break;
            default :
                return oauth2AuthorizationRequest;
        }
        // 将请求方 ip 放到 附加参数中
        additionalParameters.put("ip", IpAddressUtil.getRequestIpAdrress(request));

        // 保留原授权请求中的附加参数
        additionalParameters.putAll(oauth2AuthorizationRequest.getAdditionalParameters());
        return builder.additionalParameters(additionalParameters).build();
    }

    /**
     * Returns null for any path outside the authorization base URI pattern.
     */
    private String resolveRegistrationId(HttpServletRequest request) {
        if (this.authorizationRequestMatcher.matches(request)) {
            return authorizationRequestMatcher.matcher(request).getVariables().get(REGISTRATION_ID_URI_VARIABLE_NAME);
        }
        return null;
    }

}
