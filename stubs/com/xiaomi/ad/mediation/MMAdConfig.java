// Stand-in for the Xiaomi ad SDK's MMAdConfig: holds the request settings; nothing reads them.
package com.xiaomi.ad.mediation;

import android.app.Activity;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageHeight;
    public int imageWidth;
    public int viewWidth;
    public int viewHeight;
    public int interstitialOrientation;
    public int rewardCount;
    public String rewardName;
    public String userId;

    private Activity insertActivity;
    private Activity rewardVideoActivity;

    public void setInsertActivity(Activity activity) {
        insertActivity = activity;
    }

    public void setRewardVideoActivity(Activity activity) {
        rewardVideoActivity = activity;
    }

    public static class Orientation {
        public static final int ORIENTATION_HORIZONTAL = 0;
    }
}
