// Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge: no script engine; evalString
// only logs the script it is given.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static int evalString(String script) {
        Log.d(TAG, script);
        // Fixed 0, whatever the script.
        return 0;
    }
}
