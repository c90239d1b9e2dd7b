/*
 * Wraps one servlet request/response pair as a Bee.Resreq: parameters come from an HttpParam built
 * at construction, headers and cookies are read from the request, and writes go to the response.
 * Cookie values set through setCookie are cached in a map that getCookie checks first, so a value
 * written during this request is read back instead of the request's original cookie. getClientId
 * derives an MD5 identifier from the client IP and user agent.
 */
package bee.cloud.service.work;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.service.controller.HttpParam;
import bee.tool.Tool;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Respond implements Bee.Resreq {
    private HttpServletResponse response;
    private HttpServletRequest request;
    private HttpParam httpParam;
    /**
     * Lazily created cache of cookie values, filled both by lookups and by setCookie.
     */
    private Map<String, String> cookies;

    public Respond(HttpServletResponse response, HttpServletRequest request) {
        this.response = response;
        this.request = request;
        this.httpParam = new HttpParam(request);
    }

    @Override
    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    @Override
    public RequestParam getRequestParam() {
        return httpParam.getRParam();
    }

    @Override
    public String getCookie(String name) {
        // The cache is checked first, so a cookie set or already read earlier is returned without
        // rescanning the request.
        if (this.cookies != null && this.cookies.containsKey(name)) {
            return this.cookies.get(name);
        }
        Cookie[] requestCookies = request.getCookies();
        if (requestCookies != null) {
            for (Cookie cookie : requestCookies) {
                // The first request cookie with a matching name is returned and cached; misses are
                // not cached, so each repeated lookup of an absent cookie scans again.
                if (name.equals(cookie.getName())) {
                    if (this.cookies == null) {
                        this.cookies = new HashMap<>();
                    }
                    this.cookies.put(name, cookie.getValue());
                    return cookie.getValue();
                }
            }
        } else {
            return null;
        }
        return null;
    }

    public void setHeader(String key, String value) {
        // addHeader appends another value and does not replace an existing header of the same
        // name.
        response.addHeader(key, value);
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    public void setCookie(String name, String value) {
        Bee.Cookie cookie = new Bee.Cookie(name, value);
        setCookie(cookie);
    }

    public void setCookie(String name) {
        Bee.Cookie cookie = new Bee.Cookie(name);
        setCookie(cookie);
    }

    /**
     * Delegates to the name-only setCookie form, which also caches that cookie's value under the
     * name.
     */
    public void deleteCookie(String name) {
        setCookie(name);
    }

    @Override
    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public void setCookie(final Bee.Cookie bcookie) {
        // Each call emits its own Set-Cookie header using Bee.Cookie.toString(), then records the
        // value for later getCookie calls.
        response.addHeader("Set-Cookie", bcookie.toString());
        if (cookies == null) {
            cookies = new HashMap<>();
        }
        cookies.put(bcookie.getName(), bcookie.getValue());
    }

    public String getClientId() {
        // The IP and the user agent are concatenated before hashing, so the same pair always
        // yields the same id; a null agent is appended as the text "null".
        return MD5.encode(new StringBuilder(String.valueOf(getIpAddr())).append(getAgent()).toString());
    }

    private String getIpAddr() {
        // Headers are tried in order: x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP,
        // X-Real-IP, then the socket address. An empty value or "unknown" (any case) moves on to
        // the next source, and a multi-address forwarded list is used whole.
        String ip = request.getHeader("x-forwarded-for");
        if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }

    private String getAgent() {
        return Tool.Value.toSingle(request.getHeader("User-Agent"), request.getHeader("user-agent"));
    }
}
