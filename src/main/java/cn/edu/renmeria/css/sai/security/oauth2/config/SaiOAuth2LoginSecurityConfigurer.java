/*
 * Sets up OAuth2 login on an HttpSecurity builder using this module's own components. During init
 * it puts a custom filter ahead of Spring's OAuth2 login filter and reads the client registration
 * repository and the SAI properties from the application context. It then passes them to
 * oauth2Login() for the authorization endpoint base URI and resolver, the token client, the
 * redirection base URI and the user service. The two services held in fields are built once in the
 * constructor and reused by the configured chain.
 */
package cn.edu.renmeria.css.sai.security.oauth2.config;

import cn.edu.renmeria.css.sai.security.oauth2.client.endpoint.DelegateSaiOAuth2AccessTokenResponseClient;
import cn.edu.renmeria.css.sai.security.oauth2.client.userinfo.DelegateSaiOAuth2UserService;
import cn.edu.renmeria.css.sai.security.oauth2.client.web.DelegateSaiOAuth2AuthorizationRequestResolver;
import cn.edu.renmeria.css.sai.security.oauth2.filter.DgutAuthorizationResponseFilter;

import org.springframework.context.ApplicationContext;
import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.client.web.OAuth2LoginAuthenticationFilter;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.web.DefaultSecurityFilterChain;

/**
 * SAI OAUTH2 登录
 * 
 */
public final class SaiOAuth2LoginSecurityConfigurer
		extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {

	/**
	 * Handed to the token endpoint to exchange the authorization code for an access token.
	 */
	private final OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> accessTokenResponseClient;
	/*OAuth2用户服务引用*/
	private final OAuth2UserService<OAuth2UserRequest, OAuth2User> oauth2UserService;

	/**
	 * Takes no arguments, so both services are always the delegate implementations created here.
	 */
	public SaiOAuth2LoginSecurityConfigurer() {
		this.accessTokenResponseClient = new DelegateSaiOAuth2AccessTokenResponseClient();
		this.oauth2UserService = new DelegateSaiOAuth2UserService();
	}

	@Override
	public void init(HttpSecurity http) throws Exception {

		// postProcess runs the filter through the builder's ObjectPostProcessors before it is
		// added. Placing it before OAuth2LoginAuthenticationFilter lets it see the authorization
		// response first.
		http.addFilterBefore(postProcess(new DgutAuthorizationResponseFilter()), OAuth2LoginAuthenticationFilter.class);

		// Both beans below must be defined exactly once in the context; otherwise getBean throws
		// and the chain fails to build.
		ApplicationContext applicationContext = http.getSharedObject(ApplicationContext.class);
		ClientRegistrationRepository clientRegistrationRepository = applicationContext
				.getBean(ClientRegistrationRepository.class);
		// The same authorization request base URI goes to both the endpoint and the resolver, so
		// the resolver matches the request URIs the endpoint is set to.
		SaiOAuth2ConfigProperties saiOAuth2ConfigProperties = applicationContext
				.getBean(SaiOAuth2ConfigProperties.class);

		//Spring Security OAuth2登录WebSecurityConfigurer
		http.oauth2Login().authorizationEndpoint()
				//设置授权请求基础uri
				.baseUri(saiOAuth2ConfigProperties.getAuthorizationRequestBaseUri())
				//设置OAuth2授权请求解析服务
				.authorizationRequestResolver(new DelegateSaiOAuth2AuthorizationRequestResolver(
						clientRegistrationRepository, saiOAuth2ConfigProperties.getAuthorizationRequestBaseUri()))
				.and()
				.tokenEndpoint().accessTokenResponseClient(accessTokenResponseClient)
				.and()
				.redirectionEndpoint()
				//授权响应
				.baseUri(saiOAuth2ConfigProperties.getAuthorizationResponseBaseUri())
				.and()
				.userInfoEndpoint()
				//授权用户服务
				.userService(oauth2UserService);

	}
}
