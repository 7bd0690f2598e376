// Stand-in for the Xiaomi game center SDK's OnExitListner (the SDK's spelling): the exit result callback.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
