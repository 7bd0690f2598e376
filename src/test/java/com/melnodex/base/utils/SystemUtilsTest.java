/*
 * Robolectric tests for the SystemUtils helpers, plus ToastUtils and BaseListAdapter. Each test
 * calls a helper and reads the result from Robolectric shadows: started intents, toasts, soft
 * input state or list children. Intents started through the application context are read from the
 * application's shadow. Those started from an activity are read from that activity's shadow, which
 * is why openAppInMarket is checked on shadowApp while openMarket and openUri are checked on the
 * activity.
 */
package com.melnodex.base.utils;

import static com.melnodex.base.utils.SystemUtils.hideSoftInput;
import static com.melnodex.base.utils.SystemUtils.installApk;
import static com.melnodex.base.utils.SystemUtils.isAlwaysFinishActivities;
import static com.melnodex.base.utils.SystemUtils.isPackageInstalled;
import static com.melnodex.base.utils.SystemUtils.launchApp;
import static com.melnodex.base.utils.SystemUtils.openAppInMarket;
import static com.melnodex.base.utils.SystemUtils.openDevelopmentSettings;
import static com.melnodex.base.utils.SystemUtils.openMarket;
import static com.melnodex.base.utils.SystemUtils.openUri;
import static com.melnodex.base.utils.SystemUtils.toggleSoftInput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melnodex.video.ui.adapter.BaseListAdapter;

import org.cocos2dx.javascript.App;
import org.cocos2dx.javascript.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {
    /**
     * The App instance Robolectric created from the manifest; its onCreate has already set the
     * context returned here.
     */
    private final Application app = (Application) App.getContext();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final String pkg = app.getPackageName();

    /**
     * Runs work queued on the main looper, such as toasts a helper posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packagesAreFoundAndLaunched() {
        assertTrue(isPackageInstalled(pkg));
        assertFalse(isPackageInstalled("com.example.missing"));
        // An empty name counts as not installed rather than failing.
        assertFalse(isPackageInstalled(""));
        launchApp("com.example.missing");
        assertNull(shadowApp.getNextStartedActivity());
        // Launching the own package starts its launcher activity, SplashActivity, while a missing
        // package starts nothing.
        launchApp(pkg);
        Intent i = shadowApp.getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void uriAndMarketsOpenOrToastWhenNothingHandlesThem() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        openUri(a, "https://example.com/x");
        assertEquals("https://example.com/x", shadowOf(a).getNextStartedActivity().getDataString());
        openUri(a, "");
        // An empty string opens nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        openAppInMarket("com.example.game");
        assertEquals("market://details?id=com.example.game", shadowApp.getNextStartedActivity().getDataString());
        openMarket(a);
        assertEquals("market://details?id=" + pkg, shadowOf(a).getNextStartedActivity().getDataString());

        // From here on, only intents that some activity handles are started, so the link and
        // market intents fail and the helpers fall back to a toast.
        shadowApp.checkActivities(true);
        openUri(a, "https://example.com/x");
        openAppInMarket("com.example.game");
        idle();
        // Only the latest toast is read, which is the one openAppInMarket showed.
        assertEquals("未找到相关手机应用市场", ShadowToast.getTextOfLatestToast());
        // Reset so this assert can pass only on openMarket's own toast.
        ShadowToast.reset();
        openMarket(a);
        idle();
        assertEquals("未找到相关手机应用市场", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installApkHandsTheFileOutThroughTheFileProvider() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        // No file exists yet, so nothing is started.
        installApk(apk);
        assertNull(shadowApp.getNextStartedActivity());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Three bytes, which the SIZE column must report.
            out.write("APK".getBytes());
        }
        installApk(apk);
        Intent i = shadowApp.getNextStartedActivity();
        Uri uri = i.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.melnodex.child.story.cameraprovider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // Without this read grant the installer could not open the content URI.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI checks that the provider serves the file's name and size.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void developerSettings() {
        assertFalse(isAlwaysFinishActivities());
        // Setting the global flag to 1 turns the check true.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        assertTrue(isAlwaysFinishActivities());
        openDevelopmentSettings();
        Intent i = shadowApp.getNextStartedActivity();
        // The message names the cause expected when nothing was started: a start from the
        // application context without FLAG_ACTIVITY_NEW_TASK.
        assertNotNull("no NEW_TASK flag from the application context", i);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, i.getAction());
    }

    @Test
    public void softInputTogglesAndHides() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EditText edit = new EditText(a);
        a.setContentView(edit);
        ShadowInputMethodManager imm = shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE));
        // Toggling from hidden shows the keyboard; hideSoftInput then hides it.
        toggleSoftInput(a, edit);
        assertTrue(imm.isSoftInputVisible());
        hideSoftInput(a, edit);
        assertFalse(imm.isSoftInputVisible());
    }

    @Test
    public void toastsShowFromTheMainThreadAndFromOthers() throws Exception {
        ToastUtils.showShortToast("main");
        idle();
        assertEquals("main", ShadowToast.getTextOfLatestToast());
        // A toast asked for from a worker thread only shows after the main looper runs, so the
        // thread is joined first and the looper idled after.
        Thread t = new Thread(() -> ToastUtils.showLongToast("worker"));
        t.start();
        t.join();
        idle();
        assertEquals("worker", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void listAdapterFiltersAndInsertsIntoItsListView() {
        ListView list = new ListView(app);
        BaseListAdapter<Integer> adapter = new BaseListAdapter<Integer>(app) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = new TextView(parent.getContext());
                v.setText(String.valueOf(getItem(position)));
                return v;
            }
        };
        adapter.bindListView(list);
        // Only even numbers pass the filter, and it applies to every way of adding.
        adapter.setFilter(n -> n % 2 == 0);
        adapter.setItems(Arrays.asList(1, 2, 3, 4));
        adapter.addItem(5);
        adapter.insertItem(0, 0);
        adapter.insertItem(8, 9);
        adapter.insertItems(Arrays.asList(10, 11), 1);
        adapter.appendItems(Arrays.asList(12, 13));
        // Traced: setItems leaves [2, 4]; 5 is dropped; 0 goes to index 0; 8 with index 9, past
        // the end, lands last; 10 goes in at index 1 and 11 is dropped; 12 is appended.
        assertEquals(Arrays.asList(0, 10, 2, 4, 8, 12), adapter.getItems());
        // bindListView has set this adapter on the list.
        assertSame(adapter, list.getAdapter());
        // Laying the list out at 500 by 2000 pixels gives each of the six rows a child view, and
        // row 1 shows 10.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 2000);
        assertEquals(6, list.getChildCount());
        assertEquals("10", ((TextView) list.getChildAt(1)).getText().toString());
    }
}
