/*
 * Static methods called from the Cocos2d-x JavaScript side to reach Android features such as
 * screens, analytics events, ads, dialogs, device and network queries, file storage and image
 * caching. Most of them go through the static AppActivity.Instance, so they expect the game
 * activity to exist; only some check it for null. alertDialog reports back to JavaScript by
 * evaluating a callback string through Cocos2dxJavascriptJavaBridge. Two pieces of state are
 * shared: the praised flag in preferences, keyed per version code, and the cached skeleton JSON
 * text that chgJsog reads once and rewrites on each edit.
 */
package com.melnodex.child.story.thirdparty.cocos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.melnodex.base.utils.PrefUtils;
import com.melnodex.base.utils.MarketUtils;
import com.melnodex.base.utils.SystemUtils;
import com.melnodex.base.utils.ToastUtils;
import com.melnodex.child.story.parent.LockActivity;
import com.melnodex.child.story.b.AdManager;
import com.melnodex.child.story.b.MiSdkHelper;
import com.melnodex.child.story.utils.GlobalConfig;
import com.melnodex.child.story.utils.UrlUtils;
import com.melnodex.video.DuoVideoLib;
import com.melnodex.video.config.AppConfig;
import com.melnodex.video.storage.DirManager;
import com.melnodex.video.ui.activity.VideoListActivity;
import com.melnodex.video.ui.activity.VideoPlayActivity;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import app.common.io.file.FileUtils;
import app.common.io.file.PathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.cocos2dx.javascript.App;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.FeedbackActivity;
import org.cocos2dx.javascript.WebViewActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class NativeInteraction {
    /**
     * The key includes VERSION_CODE, so the praised flag starts unset for each new version and
     * OpenPraise offers praise again.
     */
    private static String KEY_PRAISED = "key_has_praised" + DuoVideoLib.VERSION_CODE;
    /**
     * Cached JSON text for chgJsog, where empty means not yet loaded. Once filled, later calls use
     * it whatever jsonName they pass, and each edit builds on the earlier ones.
     */
    private static String SPINE_BOY = "";

    /**
     * Options for background preloading in getImgLocalPath: disk cache only, so that a later call
     * can find the file in the disk cache.
     */
    private static DisplayImageOptions mDefaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(true).build();

    /**
     * Returns true for any package when the channel equals hht; otherwise it asks SystemUtils
     * using the game activity.
     */
    public static boolean IsAppInstalled(String uri) {
        boolean result = SystemUtils.isPackageInstalled(AppActivity.Instance, uri);
        if("hht".equals(DuoVideoLib.UMENG_CHANNEL))
        {
            result = true;
        }
        return result;
    }

    public static void OpenMarket(String uri) {
        SystemUtils.openAppInMarket(uri);
    }

    /**
     * True only while praise is enabled in AppConfig and Praise has not yet recorded success under
     * the current version's key.
     */
    public static boolean OpenPraise() {
        if (!AppConfig.PRAISE_ENABLE) {
            return false;
        }
        return !PrefUtils.getBoolean(KEY_PRAISED, false);
    }

    public static void PlayVideo() {
        // FLAG_ACTIVITY_SINGLE_TOP reuses the list screen if it is already on top instead of
        // stacking another copy.
        Intent intent = new Intent(AppActivity.Instance, VideoListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        AppActivity.Instance.startActivity(intent);
    }

    public static void PlayVideoById(int cartoonId) {
        Intent intent = new Intent(AppActivity.Instance, VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id reaches VideoPlayActivity as the cid extra.
        intent.putExtra("cid", cartoonId);
        AppActivity.Instance.startActivity(intent);
    }

    /**
     * The flag is stored only after goToMarket returns without throwing; any exception leaves it
     * unset and shows a toast instead.
     */
    public static void Praise() {
        try {
            MarketUtils.goToMarket(DuoVideoLib.PACKAGE_NAME);
            PrefUtils.putBoolean(KEY_PRAISED, true);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShortToast("未找到合适的应用商店");
        }
    }

    public static void UmengEvent(String event) {
        MobclickAgent.onEvent(AppActivity.Instance, event);
    }

    public static boolean adEnable() {
        return AppConfig.AD_ENABLE;
    }

    /**
     * The dialog is built and shown on the main looper. callback is JavaScript source run on
     * dismissal, whether by the OK button, which has no click listener and just dismisses, or by
     * any other route; an empty callback is skipped.
     */
    public static void alertDialog(final String title, final String message, final String ok, final String callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(AppActivity.Instance)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, null)
                .show()
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!TextUtils.isEmpty(callback)) {
                            Cocos2dxJavascriptJavaBridge.evalString(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Edits one nested object of the skeleton JSON and writes the whole result to the image disk
     * cache directory. attrs is a pipe-separated path of object keys; values is a pipe-separated
     * list of key:value pairs, stored as strings. For example, attrs skins|default with values
     * a:1|b:2 sets skins.default.a to "1" and skins.default.b to "2". Returns the output file
     * name, or null on empty input, an unreadable asset or any JSON error.
     */
    public static String chgJsog(String jsonName, String attrs, String values) {
        if (TextUtils.isEmpty(attrs) || TextUtils.isEmpty(values)) {
            return null;
        }

        if (TextUtils.isEmpty(SPINE_BOY)) {
            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators. A read failure leaves SPINE_BOY empty, and the
            // next check then returns null.
            try (InputStream stream = App.getContext().getAssets().open(jsonName);
                 BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                String line = null;
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
                SPINE_BOY = builder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(SPINE_BOY)) {
            return null;
        }

        try {
            JSONObject skeleton = new JSONObject(SPINE_BOY);

            String[] attrNames = attrs.split("\\|");

            String[] attrsValues = values.split("\\|");

            // getJSONObject throws when a key is absent or is not an object, which ends in the
            // outer catch and returns null.
            JSONObject object = skeleton;
            for (String attr : attrNames) {
                object = object.getJSONObject(attr);
            }

            for (String pair : attrsValues) {
                if (TextUtils.isEmpty(pair)) {
                    continue;
                }

                // Pairs without a colon are skipped; with extra colons only the first two pieces
                // count, so a:b:c sets a to b.
                String[] keyValue = pair.split(":");
                if (keyValue.length >= 2) {
                    object.put(keyValue[0], keyValue[1]);
                }
            }

            File file = ImageLoader.getInstance().getDiskCache().getDirectory();

            String name = "spineboy.json.out";
            String toFilePath = PathUtils.combine(file.getAbsolutePath(), name);
            // The cache is updated before the write, so the in-memory edit persists even if
            // writing the file fails.
            SPINE_BOY = skeleton.toString();

            File toFile = new File(toFilePath);
            try {
                toFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(toFile);
                try {
                    fos.write(SPINE_BOY.getBytes());
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                FileUtils.deleteFile(toFilePath);
            }
            return name;
        } catch (Exception e) {
        }
        return null;
    }

    public static void endGame() {
        AppActivity activity = AppActivity.Instance;
        if (activity != null) {
            activity.endGame();
        }
    }

    public static String getAdId() {
        return GlobalConfig.parse(DuoVideoLib.PACKAGE_NAME).getAdId();
    }

    public static String getChannel() {
        return DuoVideoLib.UMENG_CHANNEL;
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or -1 when there is no
     * active network or it reports itself unavailable.
     */
    public static int getConnectedType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppActivity.Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetInfo && activeNetInfo.isAvailable()) {
            return activeNetInfo.getType();
        }

        return -1;
    }

    /**
     * Returns only the cached file's name, not its full path. On a miss it starts an asynchronous
     * load with no listener and returns null, so a later call for the same URL can find the file.
     */
    public static String getImgLocalPath(String imgUrl) {
        DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        if (diskCache != null) {
            File file = diskCache.get(imgUrl);

            if (file != null && file.exists()) {
                return file.getName();
            }
        }

        ImageLoader.getInstance().loadImage(imgUrl, mDefaultOptions, null);
        return null;
    }

    /**
     * Uses the real size, including system bars, on API 19 and up, and the app area below that.
     * The result is JSON with width always the longer side: a 1080x2340 portrait screen gives
     * width 2340 and height 1080.
     */
    public static String getScreenSize() {
        WindowManager wm = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        String width = null;
        String height = null;

        if (size.x >= size.y) {
            width = "" +  size.x;
            height = "" + size.y;
        } else {
            width = "" + size.y;
            height = "" + size.x;
        }

        return "{\"width\":" + width +",\"height\":" + height + "}";
    }

    /**
     * Any failure reading the package info returns 0.
     */
    public static int getVersionCode() {
        try {
            PackageInfo info = AppActivity.Instance.getPackageManager().getPackageInfo(AppActivity.Instance.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static void initAD() {
        AdManager.getInstance().init();
    }

    public static int installType() {
        return AppConfig.INSTALL_TYPE;
    }

    /**
     * Fixed answer; isErge and isAboard likewise always return false.
     */
    public static boolean isAbroad() {
        return false;
    }

    public static boolean isErge() {
        return false;
    }


    /**
     * Counts as full screen when the long side over the short side is at least 1.97, using the
     * real size. For example, 1080x2160 gives 2.0 (true), while 1080x1920 gives about 1.78
     * (false). Below API 21 it returns false without measuring.
     */
    public static boolean isFullScreenDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        WindowManager wm = (WindowManager) AppActivity.Instance.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            int width = size.x;
            int height = size.y;
            float shortSide;
            float longSide;
            if (width < height) {
                shortSide = width;
                longSide = height;
            } else {
                longSide = width;
                shortSide = height;
            }
            if (longSide / shortSide >= 1.97f) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when an active network exists and reports itself available.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppActivity.Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        }

        return false;
    }

    /**
     * Only large or xlarge screen layouts are measured. Any one of three tests then marks a pad:
     * an aspect ratio under 1.5, a physical diagonal over 10 inches, or a model name containing
     * pad in any case. For example, 1536x2048 gives 1.33, which counts as a pad.
     */
    public static boolean isPad() {
        if (AppActivity.Instance == null) {
            return false;
        }

        boolean isPad = false;
        boolean isXLargeScreen = ((AppActivity.Instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean isLargeScreen = ((AppActivity.Instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (isLargeScreen || isXLargeScreen) {
            WindowManager wm = (WindowManager) AppActivity.Instance.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(size);
                } else {
                    display.getSize(size);
                }
                int width = size.x;
                int height = size.y;
                float shortSide;
                float longSide;
                if (width < height) {
                    shortSide = width;
                    longSide = height;
                } else {
                    longSide = width;
                    shortSide = height;
                }

                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                if (longSide / shortSide < 1.5) {
                    isPad = true;
                }

                // 计算尺寸是否大于10
                double wInches = size.x / metrics.xdpi;
                double hInches = size.y / metrics.ydpi;
                double diagonalInches = Math.sqrt(wInches*wInches + hInches*hInches);
                if (diagonalInches > 10.0) {
                    isPad = true;
                }

                String model = Build.MODEL;
                if (model != null) {
                    model = model.toLowerCase();
                    if (model.contains("pad")) {
                        isPad = true;
                    }
                }
            }
        }

        return isPad;
    }

    public static boolean isSupportLeisureSubject() {
        return MiSdkHelper.isDebugMode();
    }

    public static boolean isSupportSelfQuitDialog() {
        return MiSdkHelper.isTestMode();
    }

    public static boolean isSupportVideo() {
        return AppConfig.VENABLE;
    }

    public static void jumpLeisureSubject() {
        MiSdkHelper.onDestroy();
    }

    public static void quitGame() {
        AppActivity.Instance.quitGame();
    }

    public static void requestPermission() {
    }

    /**
     * Reads from the same DirManager.getDir(11) directory that saveToFile writes to, so the two
     * pair up by file name.
     */
    public static String readFile(String name) {
        String filePath = PathUtils.combine(DirManager.getDir(11), name);
        return FileUtils.readFileToString(filePath);
    }

    /**
     * Inserts the image into the media store under its file name, the text after the last slash
     * (/a/b/cat.png gives cat.png). It then asks the media scanner to index the path. A missing
     * file is only logged, and the scan broadcast is still sent.
     */
    public static void saveImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        int start = path.lastIndexOf("/");
        String name = path.substring(start + 1);

        try {
            MediaStore.Images.Media.insertImage(App.getContext().getContentResolver(), path, name, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        App.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
    }

    /**
     * Replaces any existing file of that name with the content, encoded in the platform default
     * charset. On any IOException the file is deleted.
     */
    public static void saveToFile(String name, String content) {
        String toFilePath = PathUtils.combine(DirManager.getDir(11), name);
        String filePath = new File(toFilePath).getPath();
        if(FileUtils.isFileExists(filePath)) {
            FileUtils.deleteFile(toFilePath);
        }

        File toFile = new File(toFilePath);
        try {
            toFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(toFile);
            try {
                fos.write(content.getBytes());
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            FileUtils.deleteFile(toFilePath);
        }
    }

    /**
     * x and y are fractions of the display size: x 0.5 on a 1080-pixel-wide screen gives 540. The
     * int overload below passes pixel values through unchanged.
     */
    public static void showADBanner(boolean show, float x, float y) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppActivity.Instance.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int xx = (int)(metrics.widthPixels * x);
        int yy = (int)(metrics.heightPixels * y);

        AppActivity.Instance.showBanner(show, xx, yy);
    }

    public static void showInterAD() {
        AdManager.getInstance().showInterstitial();
    }

    /**
     * Opens the lock screen on the UI thread; nothing happens when the game activity is absent.
     */
    public static void showParentControl() {
        AppActivity activity = AppActivity.Instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(AppActivity.Instance, LockActivity.class);
                    AppActivity.Instance.startActivity(intent);
                }
            });
        }
    }

    public static void showVideoAD() {
        AdManager.getInstance().showRewardVideo();
    }

    /**
     * With channel bbk, the policy URL goes to any app that handles ACTION_VIEW, in a new cleared
     * task. Otherwise it loads in WebViewActivity with a fixed title. startAgreementActivity
     * follows the same split for the agreement URL.
     */
    public static void starPolicyActivity() {
        AppActivity activity = AppActivity.Instance;
        if (activity != null) {
            String url =  UrlUtils.getPolicyUrl(activity);
            if("bbk".equals(DuoVideoLib.UMENG_CHANNEL))
            {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AppActivity.Instance.startActivity(intent);
            }else {
                Intent intent = new Intent(AppActivity.Instance, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "隐私政策");
                AppActivity.Instance.startActivity(intent);
            }
        }
    }

    public static void startAgreementActivity() {
        AppActivity activity = AppActivity.Instance;
        if (activity != null) {
            String url = UrlUtils.getAgreementUrl(activity);
            if("bbk".equals(DuoVideoLib.UMENG_CHANNEL)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AppActivity.Instance.startActivity(intent);
            } else {
                Intent intent = new Intent(AppActivity.Instance, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "用户协议");
                AppActivity.Instance.startActivity(intent);

            }
        }
    }

    /**
     * Started from the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
     * required.
     */
    public static void startFeedbackActivity() {
        Intent intent = new Intent(App.getContext(), FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }

    public static void startShortVideoActivity() {
    }

    public static void toast(final String message) {
        AppActivity.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShortToast(message);
            }
        });
    }

    /**
     * Vibrates for 200 milliseconds.
     */
    public static void vibrateShort() {
        Vibrator vibrator = (Vibrator) AppActivity.Instance.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    public static void firebaseEvent(String eventId) {
    }

    public static void UmengEvent(String eventId, String data) {
        MobclickAgent.onEvent(AppActivity.Instance, eventId, data);
    }

    public static void showADBanner(boolean show, int xx, int yy) {
        AppActivity.Instance.showBanner(show, xx, yy);
    }

    public static boolean isAboard() {
        return false;
    }
}
