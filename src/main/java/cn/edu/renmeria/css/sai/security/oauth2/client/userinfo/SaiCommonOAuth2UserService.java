/*
 * Loads the user from a user-info endpoint that takes the token, the openid and the client id as
 * query parameters. The openid is whatever the token response left among the additional
 * parameters, as SaiCommonOAuth2AccessTokenResponseClient does. The body is parsed by Jackson and
 * checked for the errcode and ret error markers. It then receives the openid and is wrapped as a
 * DefaultOAuth2User named by the registration's user-name attribute.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.userinfo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * QQ, 微信, 微信公众号, 莞工 : GET 用户信息端点, 以文本读取 JSON 应答, 并加入令牌应答中的 openid
 */
final class SaiCommonOAuth2UserService implements OAuth2UserService<OAuth2UserRequest, OAuth2User> {

    @Override
    public OAuth2User loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        final ClientRegistration registration = userRequest.getClientRegistration();
        final Object openid = userRequest.getAdditionalParameters().get("openid");
        // oauth_consumer_key 为 QQ 所需的 appid
        final URI uri = UriComponentsBuilder.fromUriString(registration.getProviderDetails().getUserInfoEndpoint().getUri())
                .queryParam(OAuth2ParameterNames.ACCESS_TOKEN, userRequest.getAccessToken().getTokenValue())
                .queryParam("openid", openid)
                .queryParam("oauth_consumer_key", registration.getClientId())
                .encode().build().toUri();
        final Map<String, Object> userAttributes;
        try {
            // A body that is not JSON becomes an OAuth2AuthenticationException carrying Jackson's
            // message, which Spring Security treats as a failed login.
            userAttributes = new ObjectMapper().readValue(new RestTemplate().getForObject(uri, byte[].class), new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException ex) {
            throw new OAuth2AuthenticationException(invalidUserInfoResponse(ex.getMessage()), ex);
        }
        // 微信 以 errcode, QQ 以 ret 表示错误
        if (!Objects.equals(userAttributes.getOrDefault("errcode", 0), 0) || !Objects.equals(userAttributes.getOrDefault("ret", 0), 0)) {
            throw new OAuth2AuthenticationException(invalidUserInfoResponse(userAttributes.toString()));
        }
        // This runs after the check, so an error message shows the body exactly as received. It
        // overwrites any openid in the body, which lets a registration use openid as its user-name
        // attribute.
        userAttributes.put("openid", openid);
        final Set<GrantedAuthority> authorities = new LinkedHashSet<>();

        authorities.add(new OAuth2UserAuthority(userAttributes));
        // DefaultOAuth2User throws IllegalArgumentException when the attributes lack the user-name
        // attribute, so that key must be in the body or be openid.
        return new DefaultOAuth2User(authorities, userAttributes, registration.getProviderDetails().getUserInfoEndpoint().getUserNameAttributeName());
    }

    private OAuth2Error invalidUserInfoResponse(String description) {
        return new OAuth2Error(
                "invalid_userinfo_response",
                "获取用户信息 Response 异常 : " + description,
                null);
    }

}
