/*
 * Exercises the static bridge calls on NativeInteraction against a real AppActivity built under
 * Robolectric, checking what each call leaves behind: started intents, broadcasts, toasts,
 * dialogs, log lines, files and shadow system-service state. setUp resets the private SPINE_BOY
 * field and then builds a fresh activity for each test. tearDown clears AppActivity.Instance,
 * restores the exit code and resets SPINE_BOY again, so no test sees another test's activity or
 * chgJsog state. Calls that post work to the main thread are followed by idle() before their
 * effects are read.
 */
package com.melnodex.child.story.thirdparty.cocos;

import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.IsAppInstalled;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.OpenMarket;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.OpenPraise;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.Praise;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.UmengEvent;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.alertDialog;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.chgJsog;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.endGame;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.getAdId;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.getChannel;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.getConnectedType;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.getImgLocalPath;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.getScreenSize;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.getVersionCode;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.isFullScreenDevice;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.isNetworkConnected;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.isPad;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.quitGame;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.readFile;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.saveImage;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.saveToFile;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.starPolicyActivity;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.startAgreementActivity;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.startFeedbackActivity;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.toast;
import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.vibrateShort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melnodex.child.story.R;
import com.melnodex.video.stub.VideoApiServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.javascript.App;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.FeedbackActivity;
import org.cocos2dx.javascript.WebViewActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInteractionTest {
    /**
     * The alert dialog's callback script shows up in the log under this tag, so the dialog test
     * reads these entries to learn which callbacks ran and in what order.
     */
    private static final String BRIDGE = "Cocos2dxJavascriptJavaBridge";
    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        // SPINE_BOY is reset before the activity is built, so a chgJsog edit from an earlier test
        // cannot carry over.
        resetSpineBoy();
        game = game();
    }

    @After
    public void tearDown() throws Exception {
        // The quit test lowers the exit code to -1; putting 10001 back keeps later tests on the
        // code that lets quitGame close the game.
        MiCommplatform.setExitCode(10001);
        AppActivity.Instance = null;
        resetSpineBoy();
    }

    private static void resetSpineBoy() throws Exception {
        // Writes the private static field by reflection, returning it to its starting value; the
        // chgJsog test relies on starting from there.
        Field f = NativeInteraction.class.getDeclaredField("SPINE_BOY");
        f.setAccessible(true);
        f.set(null, "");
    }

    private static AppActivity game() {
        // setup() drives the activity through create, start and resume; idling the main looper
        // afterwards runs whatever those steps posted before the test begins.
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowApplication app() {
        // Shadow of the application context, which records the activities started and the
        // broadcasts sent through the application.
        return shadowOf((Application) App.getContext());
    }

    private static ViewGroup content(Activity a) {
        // Returns the first child of the content frame, which is the root view the activity set;
        // tests then pick widgets by child position, so reordering the layout breaks them.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void quitGameClosesOnlyOnCode10001AndEndGameFinishes() {
        // With any code other than 10001, here -1, quitGame must leave the activity running and
        // the process alive.
        MiCommplatform.setExitCode(-1);
        quitGame();
        idle();
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        MiCommplatform.setExitCode(10001);
        quitGame();
        idle();
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // endGame needs no exit code and finishes this newly built activity, so it acts on the
        // latest AppActivity rather than the one from setUp.
        AppActivity other = game();
        endGame();
        assertTrue(other.isFinishing());
    }

    @Test
    public void screenFacts() {
        // At xxhdpi one dp is three pixels, so 360 dp by 780 dp is 1080 by 2340 px; getScreenSize
        // reports the longer side as width, giving 2340 by 1080.
        RuntimeEnvironment.setQualifiers("w360dp-h780dp-xxhdpi");
        assertEquals("{\"width\":2340,\"height\":1080}", getScreenSize());
        // A 2340 by 1080 screen (ratio about 2.17) counts as full screen, while the 1920 by 1080
        // one below (about 1.78) does not.
        assertTrue(isFullScreenDevice());
        assertFalse(isPad());
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
        assertEquals("{\"width\":1920,\"height\":1080}", getScreenSize());
        assertFalse(isFullScreenDevice());
        // A new activity is built under the xlarge tablet qualifiers before isPad is checked, so
        // the check sees that configuration.
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp-xlarge-xhdpi");
        game();
        assertTrue(isPad());
    }

    @Test
    public void networkFacts() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only an active network in the CONNECTED state counts; a disconnected network and no
        // network at all both give type -1 and false.
        assertEquals(ConnectivityManager.TYPE_WIFI, getConnectedType());
        assertTrue(isNetworkConnected());
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals(-1, getConnectedType());
        assertFalse(isNetworkConnected());
        cm.setActiveNetworkInfo(null);
        assertEquals(-1, getConnectedType());
        assertFalse(isNetworkConnected());
    }

    @Test
    public void appFacts() {
        // Version code, channel and ad id must match the app's configured values, and
        // IsAppInstalled answers true only for a package the package manager knows.
        assertEquals(1002, getVersionCode());
        assertEquals("xiaomi", getChannel());
        assertEquals("YOUR_MIMO_AD_ID", getAdId());
        assertTrue(IsAppInstalled(game.getPackageName()));
        assertFalse(IsAppInstalled("com.example.missing"));
    }

    @Test
    public void openMarketAndPraiseCountsOnlyWhenAStoreOpened() {
        OpenMarket("com.example.game");
        Intent i = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.example.game", i.getDataString());

        // OpenPraise stays true until a praise attempt has actually reached a store.
        assertTrue(OpenPraise());
        // With activity checking on, Robolectric fails any start that no activity can handle, so
        // Praise falls back to the no-store toast and the praise is not counted.
        app().checkActivities(true);
        Praise();
        idle();
        assertEquals("未找到合适的应用商店", ShadowToast.getTextOfLatestToast());
        assertTrue(OpenPraise());
        // With checking off the start succeeds and the market page opens for a fixed package,
        // after which OpenPraise turns false.
        app().checkActivities(false);
        Praise();
        assertEquals("market://details?id=com.melnodex.games.pushbox.mi", app().getNextStartedActivity().getDataString());
        assertFalse(OpenPraise());
    }

    /**
     * Replaces the analytics class so events are recorded in a list instead of being sent; a plain
     * event is stored as its name and a valued one as "name=value", for example "level=3".
     */
    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String event) {
            events.add(event);
        }

        @Implementation
        protected static void onEvent(Context context, String event, String value) {
            events.add(event + "=" + value);
        }
    }

    @Test
    @Config(shadows = ShadowMobclickAgent.class, instrumentedPackages = "com.umeng.analytics")
    public void umengEventsHandTheEventAndItsValueToTheAnalytics() {
        UmengEvent("start");
        UmengEvent("level", "3");
        assertEquals(Arrays.asList("start", "level=3"), ShadowMobclickAgent.events);
    }

    @Test
    public void alertDialogRunsItsCallbackOnAnyDismissal() {
        // The callback runs once the dialog goes away, whether by a positive click, cancel or
        // dismiss.
        alertDialog("Tip", "Saved", "OK", "a()");
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(d).getMessage().toString());
        // Merely showing the dialog must not run its callback.
        assertTrue(ShadowLog.getLogsForTag(BRIDGE).isEmpty());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alertDialog("t", "m", "OK", "b()");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // This third dialog has an empty callback, so only a() and b() reach the log.
        alertDialog("t", "m", "OK", "");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(BRIDGE);
        assertEquals(2, logs.size());
        assertEquals("a()", logs.get(0).msg);
        assertEquals("b()", logs.get(1).msg);
    }

    @Test
    public void toastAndVibrate() {
        toast("hi");
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        vibrateShort();
        // vibrateShort asks the vibrator for 200 ms.
        assertEquals(200, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void savedFileReadsBackAndASecondSaveReplacesIt() {
        saveToFile("save.txt", "level 3 stars");
        assertEquals("level 3 stars", readFile("save.txt"));
        // A second save replaces the content rather than appending, so "x" reads back alone; a
        // file that was never saved reads as null.
        saveToFile("save.txt", "x");
        assertEquals("x", readFile("save.txt"));
        assertNull(readFile("none.txt"));
    }

    @Test
    public void saveImageAsksTheMediaScannerEvenIfTheImageIsUnreadable() {
        String path = new File(game.getFilesDir(), "shot.png").getPath();
        saveImage("");
        saveImage(path);
        List<Intent> sent = app().getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals("file://" + path, sent.get(0).getDataString());
    }

    @Test
    public void chgJsogEditsBuildOnEachOtherInTheImageCache() throws Exception {
        // An empty key path, empty edits or a missing source file all return null.
        assertNull(chgJsog("spineboy.json", "", "a:1"));
        assertNull(chgJsog("spineboy.json", "skeleton", ""));
        assertNull(chgJsog("missing.json", "skeleton", "hash:x"));
        // Key paths put "|" between nested keys, and edits are "key:value" pairs joined by "|"; a
        // successful edit writes the result under the source name plus ".out" in the image
        // loader's disk cache directory.
        assertEquals("spineboy.json.out", chgJsog("spineboy.json", "skeleton", "hash:abc|spine:3.8"));
        // Once an edit has succeeded, later calls keep editing spineboy.json.out even under
        // another name such as "x", so edits pile up in one file.
        assertEquals("spineboy.json.out", chgJsog("x", "skins|default|body|body", "width:50"));
        // A path through a missing key, or one ending at the bones entry, returns null; the file
        // still holds the earlier edits checked below.
        assertNull(chgJsog("x", "skeleton|nokey", "a:1"));
        assertNull(chgJsog("x", "bones", "a:1"));
        // The output holds both skeleton edits and the nested skins edit, and the values read back
        // as strings.
        File out = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "spineboy.json.out");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(out.toPath())));
        assertEquals("abc", json.getJSONObject("skeleton").getString("hash"));
        assertEquals("3.8", json.getJSONObject("skeleton").getString("spine"));
        assertEquals("50", json.getJSONObject("skins").getJSONObject("default").getJSONObject("body")
                .getJSONObject("body").getString("width"));
    }

    @Test
    public void imgLocalPathFetchesOnMissThenNamesTheCachedFile() throws Exception {
        // A local stub API server serves the cover image on port 18090, which the URL built from
        // video_api_url is expected to reach.
        VideoApiServer server = VideoApiServer.fromFile(new File("stubs/videoapi/videos.json"));
        server.start(18090);
        try {
            String url = game.getString(R.string.video_api_url) + "cover/101.png";
            // Removing the URL from the disk cache forces a miss, so the first call returns null
            // and starts a fetch.
            ImageLoader.getInstance().getDiskCache().remove(url);
            assertNull(getImgLocalPath(url));
            String name = null;
            // Polls up to 50 times at 100 ms, about five seconds, idling the looper so the
            // finished download is stored before asking again.
            for (int i = 0; i < 50 && name == null; i++) {
                Thread.sleep(100);
                idle();
                name = getImgLocalPath(url);
            }
            // On a hit the call returns the cached file's name, not its full path.
            assertEquals(ImageLoader.getInstance().getDiskCache().get(url).getName(), name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void policyAndAgreementOpenTheWebPage() {
        // Each call opens WebViewActivity on a page under video_api_url with a fixed title.
        starPolicyActivity();
        assertWebPage(game.getString(R.string.video_api_url) + "policy.html", "隐私政策");
        startAgreementActivity();
        assertWebPage(game.getString(R.string.video_api_url) + "agreement.html", "用户协议");
    }

    private void assertWebPage(String url, String title) {
        // These starts go through the game activity, so they are read from its shadow rather than
        // from the application's.
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
        // Building the web activity from the captured intent checks that it shows the title as its
        // first child and loads the URL in the WebView that follows.
        ViewGroup root = content(Robolectric.buildActivity(WebViewActivity.class, i).setup().get());
        assertEquals(title, ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(url, shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void feedbackSendsTheTextThroughAChooser() {
        startFeedbackActivity();
        Intent i = app().getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), i.getComponent().getClassName());
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class, i).setup().get();
        ViewGroup root = content(fb);
        EditText text = (EditText) root.getChildAt(0);
        // Surrounding spaces are trimmed before sending, so " too hard " goes out as "too hard".
        text.setText(" too hard ");
        // Tapping the second child sends the text through a chooser wrapped around an ACTION_SEND
        // intent, then finishes the feedback activity.
        root.getChildAt(1).performClick();
        Intent chooser = shadowOf(fb).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("too hard", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(fb.isFinishing());
    }
}
