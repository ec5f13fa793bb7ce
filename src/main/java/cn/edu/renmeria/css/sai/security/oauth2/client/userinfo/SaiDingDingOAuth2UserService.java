/*
 * Loads a DingTalk user straight from the temporary authorization code, with no access token
 * involved. loadUser hands off to createDDOAuth2User, which first calls getDDUserInfoByCode. That
 * call reads the "code" additional parameter and signs the request with the client id and secret.
 * Any failure along the way, including the authorization error thrown by that call, is caught and
 * rethrown as OAuth2AuthenticationException.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.userinfo;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiSnsGetuserinfoBycodeRequest;
import com.dingtalk.api.response.OapiSnsGetuserinfoBycodeResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taobao.api.ApiException;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;

final class SaiDingDingOAuth2UserService implements OAuth2UserService<OAuth2UserRequest, OAuth2User> {

    @Override
    public OAuth2User loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        return createDDOAuth2User(userRequest);
    }

    private OAuth2User createDDOAuth2User(final OAuth2UserRequest userRequest) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            // The SDK's user-info object is written to JSON bytes and read back as a Map, which
            // turns its bean properties into plain attributes without mapping each field by hand.
            final Map<String, Object> DDUserAttributes = mapper.readValue(mapper.writeValueAsBytes(getDDUserInfoByCode(userRequest).getUserInfo()), new TypeReference<Map<String, Object>>() {
            });
            final Set<GrantedAuthority> authorities = new LinkedHashSet<>();

            authorities.add(new OAuth2UserAuthority(DDUserAttributes));
            // The user's name is taken from the "unionid" attribute; attributes missing it make
            // the constructor fail, and that failure is caught below.
            return new DefaultOAuth2User(authorities, DDUserAttributes, "unionid");
        } catch (Exception ex) {
            OAuth2Error oauth2Error = new OAuth2Error(
                    "invalid_OAuth2User_response",
                    "构造 钉钉 OAuth2User 异常 : " + ex.getMessage(),
                    null);
            throw new OAuth2AuthenticationException(oauth2Error, ex);
        }
    }

    private OapiSnsGetuserinfoBycodeResponse getDDUserInfoByCode(OAuth2UserRequest userRequest) {
        final DingTalkClient client = new DefaultDingTalkClient( userRequest.getClientRegistration().getProviderDetails().getUserInfoEndpoint().getUri());

        final OapiSnsGetuserinfoBycodeRequest req = new OapiSnsGetuserinfoBycodeRequest();
        // The code is the one placed in additional parameters by the token step; the request is
        // then authenticated with the app's client id and secret rather than a token.
        req.setTmpAuthCode(userRequest.getAdditionalParameters().get("code").toString());
        try {
            return client.execute(req, userRequest.getClientRegistration().getClientId(), userRequest.getClientRegistration().getClientSecret());
        } catch (ApiException ex) {
            OAuth2Error oauth2Error = new OAuth2Error(
                "invalid_userinfo_response",
                "获取钉钉开放平台 getuserinfo_bycode Response 异常 : " + ex.getMessage(),
                null);
            throw new OAuth2AuthorizationException(oauth2Error, ex);
        }
    }

}
