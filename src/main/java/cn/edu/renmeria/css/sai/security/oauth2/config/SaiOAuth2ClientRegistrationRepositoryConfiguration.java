/*
 * Defines one ClientRegistrationRepository bean and binds both Spring Boot's
 * OAuth2ClientProperties and SaiOAuth2ConfigProperties. proxyBeanMethods=false is enough because
 * no bean method here calls another.
 */
package cn.edu.renmeria.css.sai.security.oauth2.config;

import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientPropertiesRegistrationAdapter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;

/**
 * 由 spring.security.oauth2.client.* 配置构造 OAuth2 客户端注册仓库
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({ OAuth2ClientProperties.class, SaiOAuth2ConfigProperties.class })
public final class SaiOAuth2ClientRegistrationRepositoryConfiguration {

	// Each configured registration id becomes one ClientRegistration held in memory.
	// InMemoryClientRegistrationRepository rejects an empty set, so at least one registration must
	// be configured. A registration lacking required values, such as a token URI, fails when the
	// context starts.
	@Bean
	public ClientRegistrationRepository clientRegistrationRepository(OAuth2ClientProperties properties) {
		return new InMemoryClientRegistrationRepository(
				OAuth2ClientPropertiesRegistrationAdapter.getClientRegistrations(properties));
	}
}
