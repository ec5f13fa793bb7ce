/*
 * One static helper in a class that cannot be instantiated; it reads the requesting client's
 * address from a servlet request.
 */
package cn.edu.renmeria.css.sai.security.oauth2.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public final class IpAddressUtil {

    private IpAddressUtil() {
    }

    /**
     * 请求方 ip : X-Forwarded-For 中的第一个地址, 没有时为 remoteAddr
     */
    public static String getRequestIpAdrress(HttpServletRequest request) {
        final String forwardedFor = request.getHeader("X-Forwarded-For");
        return StringUtils.hasText(forwardedFor) ? forwardedFor.split(",")[0].trim() : request.getRemoteAddr();
    }

}
