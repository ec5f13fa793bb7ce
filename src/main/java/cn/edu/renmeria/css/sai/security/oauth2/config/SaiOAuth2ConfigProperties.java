/*
 * Holds the two base URIs bound under sai.oauth2. Their defaults equal Spring Security's own
 * OAuth2 login endpoints.
 */
package cn.edu.renmeria.css.sai.security.oauth2.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * SAI OAUTH2 配置 : 授权请求与授权响应的基础uri
 */
@ConfigurationProperties(prefix = "sai.oauth2")
public final class SaiOAuth2ConfigProperties {

	/**
	 * The registration id follows after a slash, e.g. /oauth2/authorization/qq.
	 */
	private String authorizationRequestBaseUri = "/oauth2/authorization";

	/**
	 * The trailing * stands for a single path segment, the registration id, e.g. matching
	 * /login/oauth2/code/qq.
	 */
	private String authorizationResponseBaseUri = "/login/oauth2/code/*";

	public String getAuthorizationRequestBaseUri() {
		return authorizationRequestBaseUri;
	}

	public void setAuthorizationRequestBaseUri(String authorizationRequestBaseUri) {
		this.authorizationRequestBaseUri = authorizationRequestBaseUri;
	}

	public String getAuthorizationResponseBaseUri() {
		return authorizationResponseBaseUri;
	}

	public void setAuthorizationResponseBaseUri(String authorizationResponseBaseUri) {
		this.authorizationResponseBaseUri = authorizationResponseBaseUri;
	}
}
