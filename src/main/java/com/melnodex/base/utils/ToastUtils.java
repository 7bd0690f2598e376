/*
 * Shows short or long toasts from any thread by creating them on the application context and
 * moving the work to the main looper when needed.
 */
package com.melnodex.base.utils;

import android.widget.Toast;

import org.cocos2dx.javascript.App;

/**
 * 消息弹出 工具类
 */

public class ToastUtils {

    public static void showLongToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    public static void showShortToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    private static void showToast(final String msg, final int length) {
        try {
            // The UI thread is recognised by its name "main"; any other thread posts the toast
            // through the app's main handler, and exceptions are only printed.
            if ("main".equals(Thread.currentThread().getName()))
                Toast.makeText(App.getContext(), msg, length).show();
            else
                App.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getContext(), msg, length).show();
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
