/*
 * Stand-in for OkGo (com.lzy.net:okgo), which no registry serves: written from this project's
 * calls only, on okhttp 3.14.9. It holds one OkHttpClient with a cookie jar; setOkHttpClient is
 * the setting through which tests point requests at a local server.
 */
package com.lzy.okgo;

import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.CookieStore;
import com.lzy.okgo.request.GetRequest;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo instance = new OkGo();
    private final CookieJarImpl cookieJar = new CookieJarImpl(new CookieStore());
    private OkHttpClient okHttpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();

    /**
     * No init call is needed before use here, while OkGo requires
     * OkGo.getInstance().init(application) first.
     */
    public static OkGo getInstance() {
        return instance;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public CookieJarImpl getCookieJar() {
        return cookieJar;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** Uses the given client for every later request; the client keeps this cookie jar. */
    public OkGo setOkHttpClient(OkHttpClient client) {
        okHttpClient = client.newBuilder().cookieJar(cookieJar).build();
        return this;
    }
}
