/*
 * Checks the launch path from SplashActivity into AppActivity, and how AppActivity reacts to the
 * login code set on MiCommplatform before launch. Every test goes through launch(), and tearDown
 * puts the code back to 0 so one test's code does not leak into the next.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.melnodex.video.DuoVideoLib;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() {
        MiCommplatform.setLoginCode(0);
    }

    /**
     * Asserts that the splash forwarded to AppActivity and finished itself. It then builds
     * AppActivity from that same Intent and idles the main looper, so work posted during start-up,
     * such as a login dialog, has run before the caller checks.
     */
    private AppActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void splashOpensTheGameAfterStartUp() {
        AppActivity activity = launch();
        assertEquals(activity, AppActivity.Instance);
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(DuoVideoLib.mDaoSession.getVideoAlbumDao());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ignoredLoginCodePlaysOn() {
        MiCommplatform.setLoginCode(-18006);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedLoginAsksAgainUntilThePlayerQuits() {
        MiCommplatform.setLoginCode(-1);
        AppActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so back or a tap outside cannot dismiss it; only its buttons end it.
        assertTrue(!shadowOf(dialog).isCancelable());

        // The positive button must raise a fresh dialog, a different instance that is showing,
        // rather than leave the old one up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());

        // The negative button quits, so the activity must be finishing once the looper has run the
        // click.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
