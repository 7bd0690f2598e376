/*
 * Wraps the Xiaomi game-center SDK for account login and exit, and initializes the MiMo ad SDK.
 * initSdk records the user's consent with the game center, then starts the ad SDK with debug and
 * staging flags both taken from BuildConfig.DEBUG. login runs the SDK login flow and, on failure,
 * shows a blocking dialog that either retries login or ends the process.
 */
package com.melnodex.child.story.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Process;

import com.melnodex.child.story.BuildConfig;
import com.melnodex.child.story.R;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public class MiSdkHelper {

    /**
     * This and isTestMode both return BuildConfig.DEBUG, so debug mode and the staging environment
     * are switched on and off together.
     */
    public static boolean isDebugMode() {
        return BuildConfig.DEBUG;
    }

    public static boolean isTestMode() {
        return BuildConfig.DEBUG;
    }

    public static void login(final Activity activity) {
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int errorcode, MiAccountInfo account) {
                // Error code -18006 is ignored, 0 is success, and any other code shows the
                // login-required dialog, whose login button calls this method again.
                if (errorcode != -18006) {
                    if (errorcode != 0) {
                        // 登录失败，提示重新登录
                        showLoginRequiredDialog(activity);
                    } else {
                        account.getUid(); //获取用户的登陆后的UID（即用户唯一标识）
                        account.getSessionId(); //小米通行证的session
                    }
                }
            }
        });
    }

    public static void initSdk(Application application) {
        // Consent is passed to the game center before the ad SDK is initialized, and the app title
        // given to the ad SDK comes from the app_name string resource.
        MiCommplatform.getInstance().onUserAgreed(application);
        String appTitle = application.getResources().getString(R.string.app_name);
        String appId = "YOUR_MIMO_APP_ID";
        MiMoNewSdk.init(application, appId, appTitle, new MIMOAdSdkConfig.Builder()
                        .setDebug(isDebugMode())
                        .setStaging(isTestMode())
                        .build(),
                new IMediationConfigInitListener() {
                    @Override
                    public void onFailed(int code) {

                    }

                    @Override
                    public void onSuccess(){

                    }
                });
    }

    public static void exit(final Activity activity) {
        // Only exit code 10001 finishes the activity and kills the process; any other code leaves
        // the game running.
        MiCommplatform.getInstance().miAppExit(activity,  new OnExitListner() {
            @Override
            public void onExit(int code) {
                if (code == 10001) {
                    activity.finish();
                    Process.killProcess(Process.myPid());
                }
            }
        });
    }

    public static void onDestroy() {
    }


    private static void showLoginRequiredDialog(final Activity activity){
        // Posting to the decor view moves dialog creation onto the activity's UI thread, whatever
        // thread the login callback runs on.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled, so the player must either log in again, which
                // restarts login, or quit, which finishes the activity and kills the process.
                new AlertDialog.Builder(activity)
                    .setTitle("提示")
                    .setMessage("登录后才能继续游玩。")
                    .setCancelable(false)
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            login(activity);
                        }
                    })
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        activity.finish();
                        Process.killProcess(Process.myPid());
                    }
                })
                .create()
                .show();
            }
        });
    }
}
