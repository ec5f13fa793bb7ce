/*
 * Builds an OAuth2User from DingTalk server APIs in three dependent steps. The unionid from the
 * user request's additional parameters is first turned into a DingTalk userid through a fixed
 * endpoint. That userid is then looked up at the registration's user-info endpoint, and the JSON
 * body of that reply becomes the user's attributes. Both remote calls are signed with the access
 * token value. A failing call, or a body that cannot be turned into a user, ends as
 * OAuth2AuthenticationException.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.userinfo;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiUserGetRequest;
import com.dingtalk.api.request.OapiUserGetUseridByUnionidRequest;
import com.dingtalk.api.response.OapiUserGetResponse;
import com.dingtalk.api.response.OapiUserGetUseridByUnionidResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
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
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;

final class SaiDDH5OAuth2UserService implements OAuth2UserService<OAuth2UserRequest, OAuth2User> {

    @Override
    public OAuth2User loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        // The userid must be fetched first because the user-info request below is keyed by userid,
        // not by unionid.
        String userId = getDDUserId(userRequest);
        final OapiUserGetResponse response = getDDUserInfo(userRequest, userId);
        return createDDOAuth2User(response);
    }

    private OAuth2User createDDOAuth2User(final OapiUserGetResponse response) {
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The raw response body is parsed as generic JSON, so every field DingTalk returns
            // becomes an attribute, with nested objects as maps.
            final Map<String, Object> DDUserAttributes = objectMapper.readValue(response.getBody(), new TypeReference<Map<String, Object>>() {
            });
            final Set<GrantedAuthority> authorities = new LinkedHashSet<>();

            authorities.add(new OAuth2UserAuthority(DDUserAttributes));
            // "unionid" is the name attribute; DefaultOAuth2User rejects attributes lacking that
            // key with IllegalArgumentException, which the catch below turns into an
            // authentication error.
            return new DefaultOAuth2User(authorities, DDUserAttributes, "unionid");
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            OAuth2Error oauth2Error = new OAuth2Error(
                    "invalid_OAuth2User_response",
                    "构造 OAuth2User 异常 : " + ex.getMessage(),
                    null);
            throw new OAuth2AuthenticationException(oauth2Error, ex);
        }
    }

    private OapiUserGetResponse getDDUserInfo(OAuth2UserRequest userRequest, String userId) {
        // Unlike the userid lookup, this endpoint comes from the registration's provider details,
        // so configuration decides where user info is read.
        final DingTalkClient client = new DefaultDingTalkClient(userRequest.getClientRegistration()
                .getProviderDetails().getUserInfoEndpoint().getUri());
        final OapiUserGetRequest request = new OapiUserGetRequest();
        request.setUserid(userId);
        request.setHttpMethod("GET");
        try {
            return client.execute(request, userRequest.getAccessToken().getTokenValue());
        } catch (ApiException ex) {
            OAuth2Error oauth2Error = new OAuth2Error(
                "invalid_userId_response",
                "获取钉钉开放平台 getUseridByUnionid Response 异常 : " + ex.getMessage(),
                null);
            throw new OAuth2AuthenticationException(oauth2Error, ex);
        }
    }

    private String getDDUserId(OAuth2UserRequest userRequest) {
        // This lookup URL is fixed in code and does not follow the client registration.
        final DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/user/getUseridByUnionid");

        final OapiUserGetUseridByUnionidRequest request = new OapiUserGetUseridByUnionidRequest();
        // If "unionid" is absent, get returns null and toString throws NullPointerException, which
        // is not caught by the ApiException handler below.
        request.setUnionid(userRequest.getAdditionalParameters().get("unionid").toString());
        request.setHttpMethod("GET");
        try {
            final OapiUserGetUseridByUnionidResponse response = client.execute(request, userRequest.getAccessToken().getTokenValue());
            return response.getUserid();
        } catch (ApiException ex) {
            OAuth2Error oauth2Error = new OAuth2Error(
                "invalid_userId_response",
                "获取钉钉开放平台 getUseridByUnionid Response 异常 : " + ex.getMessage(),
                null);
            throw new OAuth2AuthenticationException(oauth2Error, ex);
        }
    }

}
