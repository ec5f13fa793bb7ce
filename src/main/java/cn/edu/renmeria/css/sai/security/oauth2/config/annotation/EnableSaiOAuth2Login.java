package cn.edu.renmeria.css.sai.security.oauth2.config.annotation;

import cn.edu.renmeria.css.sai.security.oauth2.config.SaiOAuth2ClientRegistrationRepositoryConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用SAI OAuth2客户端登录的注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(SaiOAuth2ClientRegistrationRepositoryConfiguration.class)
public @interface EnableSaiOAuth2Login {
}
