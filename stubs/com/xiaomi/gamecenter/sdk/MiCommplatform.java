// Stand-in for the Xiaomi game center SDK's MiCommplatform: a plain sign-in with no server; login
// and exit answer on the main looper with the codes a test set (default: success, exit confirmed).
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.UUID;

public class MiCommplatform {
    /** Answered by miLogin before onUserAgreed was called. */
    private static final int CODE_NOT_AGREED = -102;

    private static MiCommplatform instance;
    private static int loginCode = 0;
    private static int exitCode = 10001;

    private volatile boolean agreed = false;

    private MiCommplatform() {
    }

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    /** Test switch: the code every later miLogin answers (0 = success). */
    public static synchronized void setLoginCode(int code) {
        loginCode = code;
    }

    /** Test switch: the code every later miAppExit answers (10001 = exit confirmed). */
    public static synchronized void setExitCode(int code) {
        exitCode = code;
    }

    private static synchronized int currentLoginCode() {
        return loginCode;
    }

    private static synchronized int currentExitCode() {
        return exitCode;
    }

    public void onUserAgreed(Context context) {
        agreed = true;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = agreed ? currentLoginCode() : CODE_NOT_AGREED;
        final MiAccountInfo account = code == 0
                ? new MiAccountInfo(UUID.randomUUID().toString(), UUID.randomUUID().toString())
                : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(code, account);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        final int code = currentExitCode();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(code);
            }
        });
    }
}
