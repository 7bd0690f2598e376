// Stand-in for the Xiaomi ad SDK's IMediationConfigInitListener: the init result callback.
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int code);
}
