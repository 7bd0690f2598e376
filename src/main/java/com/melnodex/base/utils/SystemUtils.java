/*
 * Static helpers that wrap Android system calls: reading a global developer setting, opening
 * settings, the app market, URIs and other apps, installing an APK, checking whether a package is
 * installed, and showing or hiding the soft keyboard. Most methods that start an activity do so
 * from the application context returned by App.getContext(), which is why they add
 * FLAG_ACTIVITY_NEW_TASK; the methods that take an Activity start from it instead. Several methods
 * catch and ignore every exception, while the two market methods fall back to a short toast
 * through ToastUtils.
 */
package com.melnodex.base.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.melnodex.base.log.AppLog;

import org.cocos2dx.javascript.App;

import java.io.File;

/**
 * 系统级别操作工具类
 */

public class SystemUtils {

    private static final String TAG = "SysUtils";

    public SystemUtils() {
    }

    /**
     * 安全的是否将页面清空
     */
    @SuppressLint("NewApi")
    public static boolean isAlwaysFinishActivities() {
        // Defaults to false, so API levels below 17 and any exception thrown while reading the
        // setting both report the option as off.
        boolean ret = false;
        try {
            // Settings.Global only exists from API 17; the value is 1 when the developer option is
            // on, and a missing key falls back to 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // check for the key - Settings.Global.ALWAYS_FINISH_ACTIVITIES
                ret = Settings.Global.getInt(App.getContext().getContentResolver(),
                        Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
            }
        } catch (Throwable e) {
        }

        return ret;
    }

    /**
     * 跳转系统开发设置界面
     */
    public static void openDevelopmentSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            // The start happens from the application context rather than an activity, so Android
            // requires the new task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * 带包名打开应用商店(市场必须上架)
     */
    public static void openAppInMarket(String packageName) {
        try {
            String url = "market://details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShortToast("未找到相关手机应用市场");
        }
    }

    /**
     * 安装apk应用<br>
     */
    public static void installApk(File apkFile) {

        // A missing file returns silently; past this check nothing is caught, so a failed
        // FileProvider lookup or activity start reaches the caller.
        if (!apkFile.exists()) {
            return;
        }

        AppLog.d(TAG, "install::" + apkFile.getAbsolutePath());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri fileUri;
        // Before API 24 a plain file URI is passed; from API 24 a content URI from FileProvider is
        // used, and its authority must match a provider declared in the manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(apkFile);
        } else {
            fileUri = FileProvider.getUriForFile(App.getContext(), "com.melnodex.child.story.cameraprovider", apkFile);
        }

        // Lets the package installer read the content URI; without it the installer cannot open
        // the file on API 24 and later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        App.getContext().startActivity(intent);
    }

    /**
     * 切换软键盘的显示状态
     */
    public static void toggleSoftInput(FragmentActivity activity, View view) {
        // Flips the keyboard state: it is shown implicitly if hidden and hidden if shown, except
        // that HIDE_NOT_ALWAYS leaves a force-shown keyboard open.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 启动第3方APP
     *
     * @param packageName 包名
     */
    public static void launchApp(String packageName) {
        // An empty name returns early; for a package with no launch intent
        // getLaunchIntentForPackage returns null, and the resulting exception is swallowed by the
        // catch.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        try {
            PackageManager pm = App.getContext().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * 根据URI打开应用或浏览器
     *
     * @param uriString 打开的URI
     */
    public static void openUri(Activity activity, String uriString) {
        // Starts from the given activity, so no new-task flag is needed; a URI that no app can
        // open is ignored by the catch.
        if (null == activity || TextUtils.isEmpty(uriString)) {
            return;
        }
        try {
            Uri uri = Uri.parse(uriString);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable e) {
        }
    }

    /**
     * 主动隐藏软键盘
     */
    public static void hideSoftInput(FragmentActivity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the window token of the given view; HIDE_NOT_ALWAYS leaves a
        // keyboard that was force-shown open.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 打开应用商店(市场必须上架)
     */
    public static void openMarket(Activity activity) {
        try {
            // Uses this app's own package name, so the market page opened is the one for the
            // running app.
            String url = "market://details?id=" + activity.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShortToast("未找到相关手机应用市场");
        }
    }

    /**
     * 判断应用是否安装
     */
    @Deprecated
    public static boolean isPackageInstalled(Context context, String packageName) {
        // The context argument is ignored; the lookup always goes through the application context.
        return isPackageInstalled(packageName);
    }

    /**
     * 判断应用是否安装
     */
    public static boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws when the package is absent, which leaves packageInfo null and
            // yields false; an empty name returns false before any lookup.
            packageInfo = App.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
        }

        return packageInfo != null;
    }
}
