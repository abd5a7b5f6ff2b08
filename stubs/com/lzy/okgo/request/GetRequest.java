/* Stand-in for OkGo's GetRequest (see OkGo): a GET run on OkHttp, answered on the main thread. */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class GetRequest<T> {
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Call newCall(Request.Builder builder) {
        return OkGo.getInstance().getOkHttpClient().newCall(builder.url(url).build());
    }

    /** onSuccess for a 2xx answer with its body, onError for any other answer or a failure. */
    public void execute(final StringCallback callback) {
        // Calls onSuccess or onError only, where OkGo also calls onStart first and onFinish last.
        final Handler main = new Handler(Looper.getMainLooper());
        newCall(new Request.Builder()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(new Response<String>(null)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        main.post(() -> callback.onSuccess(new Response<>(body)));
                    } else {
                        main.post(() -> callback.onError(new Response<>(body)));
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
