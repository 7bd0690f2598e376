// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: an Activity with no renderer; one
// background thread stands for the GL thread and runs posted tasks in order.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends Activity {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GLThread (stand-in)");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Cocos2d-x queues this onto its GLSurfaceView; here, a daemon executor runs it.
     */
    public void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }
}
