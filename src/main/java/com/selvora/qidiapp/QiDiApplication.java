/*
 * Initializes the toast library with the application context once per process, before any screen
 * can show a toast.
 */
package com.selvora.qidiapp;

import android.app.Application;

import com.hjq.toast.ToastUtils;

public class QiDiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);
    }
}
