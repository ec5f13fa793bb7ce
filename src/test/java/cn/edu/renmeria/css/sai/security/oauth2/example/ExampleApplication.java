/*
 * Boots an application that places @EnableSaiOAuth2Login on the main class and applies
 * SaiOAuth2LoginSecurityConfigurer to a chain that demands authentication everywhere. Any first
 * request therefore goes through a provider login. SaiOAuth2LoginTest runs this class on a random
 * port and reads the JSON returned from / to check each login.
 */
package cn.edu.renmeria.css.sai.security.oauth2.example;

import cn.edu.renmeria.css.sai.security.oauth2.config.SaiOAuth2LoginSecurityConfigurer;
import cn.edu.renmeria.css.sai.security.oauth2.config.annotation.EnableSaiOAuth2Login;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例 : 启用 SAI OAuth2 登录, 所有请求需登录, / 返回登录用户的属性
 */
@SpringBootApplication
@EnableSaiOAuth2Login
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // authorizeRequests is set before apply, so the configurer joins a chain whose rules
        // already require authentication; http.build() then assembles both.
        http.authorizeRequests().anyRequest().authenticated()
                .and()
                .apply(new SaiOAuth2LoginSecurityConfigurer());
        return http.build();
    }

    @GetMapping("/")
    Map<String, Object> user(@AuthenticationPrincipal OAuth2User user) {
        // The attributes are serialized as JSON; after the WeChat login in the tests this gives
        // {"nickname":"wei",...,"openid":"openid-wei"}.
        return user.getAttributes();
    }

}
