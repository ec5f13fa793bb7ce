/*
 * Wraps a matching request so that every later filter sees the DGUT token as the OAuth2 code
 * parameter. The chain then continues with either the wrapper or the original request.
 * OncePerRequestFilter keeps the rewrite to one pass per request.
 */
package cn.edu.renmeria.css.sai.security.oauth2.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 莞工 CAS 授权响应以 token 代替 code : 将 token 作为 code 交给 OAuth2LoginAuthenticationFilter
 */
public final class DgutAuthorizationResponseFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // All three conditions must hold: a path ending in /dgut, a token, and no code. For
        // example, /login/dgut?token=T&state=S is rewritten, while ?code=C&token=T passes
        // untouched, so an existing code is never replaced.
        if (request.getRequestURI().endsWith("/dgut") && request.getParameter("token") != null
                && request.getParameter(OAuth2ParameterNames.CODE) == null) {
            final String token = request.getParameter("token");
            // A copy is made because the request's own parameter map may not be modified. The copy
            // then gains code=[T] next to token=[T].
            final Map<String, String[]> parameters = new HashMap<>(request.getParameterMap());
            parameters.put(OAuth2ParameterNames.CODE, new String[] { token });
            request = new HttpServletRequestWrapper(request) {

                @Override
                public String getParameter(String name) {
                    return OAuth2ParameterNames.CODE.equals(name) ? token : super.getParameter(name);
                }

                @Override
                public Map<String, String[]> getParameterMap() {
                    return parameters;
                }
            };
        }
        filterChain.doFilter(request, response);
    }

}
