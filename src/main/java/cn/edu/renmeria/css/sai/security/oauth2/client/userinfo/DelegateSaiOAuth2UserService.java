/*
 * Loads the logged-in user after the token step by choosing a user-info loader from the client
 * registration id. The id groups mirror DelegateSaiOAuth2AccessTokenResponseClient, except that
 * dingding has its own loader here. A new loader is built per call, and the result is returned
 * unchanged.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.userinfo;

import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.user.OAuth2User;

public final class DelegateSaiOAuth2UserService implements OAuth2UserService<OAuth2UserRequest, OAuth2User> {

    public DelegateSaiOAuth2UserService() {
    }

    public OAuth2User loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        OAuth2User user;
        switch (userRequest.getClientRegistration().getRegistrationId()) {
            case "qq" :
            case "dgut" :
            case "weixin" :
            case "wxmp" :
                user = new SaiCommonOAuth2UserService().loadUser(userRequest);
                break;
            // The dingding loader expects the authorization code in the request's additional
            // parameters, not a usable access token, matching the placeholder token issued for
            // dingding at the token step.
            case "dingding" :
                user = new SaiDingDingOAuth2UserService().loadUser(userRequest);
                break;
            case "gitee" :
                user = new SaiGiteeOAuth2UserService().loadUser(userRequest);
                break;
            default :
                user = new DefaultOAuth2UserService().loadUser(userRequest);
        }
        return user;

    }
    
}
