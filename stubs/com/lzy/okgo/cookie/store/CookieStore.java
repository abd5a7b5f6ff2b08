/* Stand-in for OkGo's CookieStore (see OkGo): the cookies that the client's answers set, in memory. */
package com.lzy.okgo.cookie.store;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Concrete and in memory here, unlike OkGo, where CookieStore is an interface whose saveCookie
 * also takes the url.
 */
public class CookieStore {
    private final List<Cookie> cookies = new ArrayList<>();

    public synchronized void saveCookie(List<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.removeIf(old -> old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                    && old.path().equals(cookie.path()));
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                cookies.add(cookie);
            }
        }
    }

    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : getAllCookie()) {
            if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    public synchronized List<Cookie> getAllCookie() {
        cookies.removeIf(cookie -> cookie.expiresAt() <= System.currentTimeMillis());
        return new ArrayList<>(cookies);
    }
}
