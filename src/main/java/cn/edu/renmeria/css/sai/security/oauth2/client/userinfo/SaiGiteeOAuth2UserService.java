/*
 * Keeps Spring Security's default user loading and response handling but replaces the request. It
 * sends a plain GET to the user-info URI with the token as the access_token query parameter,
 * instead of in an Authorization header.
 */
package cn.edu.renmeria.css.sai.security.oauth2.client.userinfo;

import org.springframework.http.RequestEntity;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.web.util.UriComponentsBuilder;

final class SaiGiteeOAuth2UserService extends DefaultOAuth2UserService {

    SaiGiteeOAuth2UserService() {
        // 码云 API v5 从查询参数 access_token 读取令牌
        setRequestEntityConverter(userRequest -> RequestEntity.get(UriComponentsBuilder
                .fromUriString(userRequest.getClientRegistration().getProviderDetails().getUserInfoEndpoint().getUri())
                .queryParam(OAuth2ParameterNames.ACCESS_TOKEN, userRequest.getAccessToken().getTokenValue())
                .encode().build().toUri()).build());
    }

}
