package com.melnodex.child.story.thirdparty.cocos;

import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.melnodex.video.stub.VideoApiServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.javascript.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInteractionTest {
    private static final String BRIDGE = "Cocos2dxJavascriptJavaBridge";
    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        resetSpineBoy();
        game = game();
    }

    @After
    public void tearDown() throws Exception {
        MiCommplatform.setExitCode(10001);
        AppActivity.Instance = null;
        resetSpineBoy();
    }

    private static void resetSpineBoy() throws Exception {
        Field f = NativeInteraction.class.getDeclaredField("SPINE_BOY");
        f.setAccessible(true);
        f.set(null, "");
    }

    private static AppActivity game() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowApplication app() {
        return shadowOf((Application) App.getContext());
    }

    private static ViewGroup content(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void quitGameClosesOnlyOnCode10001AndEndGameFinishes() {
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

        AppActivity other = game();
        endGame();
        assertTrue(other.isFinishing());
    }

    @Test
    public void screenFacts() {
        RuntimeEnvironment.setQualifiers("w360dp-h780dp-xxhdpi");
        assertEquals("{\"width\":2340,\"height\":1080}", getScreenSize());
        assertTrue(isFullScreenDevice());
        assertFalse(isPad());
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
        assertEquals("{\"width\":1920,\"height\":1080}", getScreenSize());
        assertFalse(isFullScreenDevice());
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp-xlarge-xhdpi");
        game();
        assertTrue(isPad());
    }

    @Test
    public void networkFacts() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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

        assertTrue(OpenPraise());
        app().checkActivities(true);
        Praise();
        idle();
        assertEquals("未找到合适的应用商店", ShadowToast.getTextOfLatestToast());
        assertTrue(OpenPraise());
        app().checkActivities(false);
        Praise();
        assertEquals("market://details?id=com.melnodex.games.pushbox.mi", app().getNextStartedActivity().getDataString());
        assertFalse(OpenPraise());
    }

    @Test
    public void umengEventsDoNotCrash() {
        UmengEvent("start");
        UmengEvent("level", "3");
    }

    @Test
    public void alertDialogRunsItsCallbackOnAnyDismissal() {
        alertDialog("Tip", "Saved", "OK", "a()");
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(d).getMessage().toString());
        assertTrue(ShadowLog.getLogsForTag(BRIDGE).isEmpty());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alertDialog("t", "m", "OK", "b()");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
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
        assertEquals(200, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void savedFileReadsBackAndASecondSaveReplacesIt() {
        saveToFile("save.txt", "level 3 stars");
        assertEquals("level 3 stars", readFile("save.txt"));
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
        assertNull(chgJsog("spineboy.json", "", "a:1"));
        assertNull(chgJsog("spineboy.json", "skeleton", ""));
        assertNull(chgJsog("missing.json", "skeleton", "hash:x"));
        assertEquals("spineboy.json.out", chgJsog("spineboy.json", "skeleton", "hash:abc|spine:3.8"));
        assertEquals("spineboy.json.out", chgJsog("x", "skins|default|body|body", "width:50"));
        assertNull(chgJsog("x", "skeleton|nokey", "a:1"));
        assertNull(chgJsog("x", "bones", "a:1"));
        File out = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "spineboy.json.out");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(out.toPath())));
        assertEquals("abc", json.getJSONObject("skeleton").getString("hash"));
        assertEquals("3.8", json.getJSONObject("skeleton").getString("spine"));
        assertEquals("50", json.getJSONObject("skins").getJSONObject("default").getJSONObject("body")
                .getJSONObject("body").getString("width"));
    }

    @Test
    public void imgLocalPathFetchesOnMissThenNamesTheCachedFile() throws Exception {
        VideoApiServer server = VideoApiServer.fromFile(new File("stubs/videoapi/videos.json"));
        server.start(18090);
        try {
            String url = "http://127.0.0.1:18090/cover/101.png";
            ImageLoader.getInstance().getDiskCache().remove(url);
            assertNull(getImgLocalPath(url));
            String name = null;
            for (int i = 0; i < 50 && name == null; i++) {
                Thread.sleep(100);
                idle();
                name = getImgLocalPath(url);
            }
            assertEquals(ImageLoader.getInstance().getDiskCache().get(url).getName(), name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void policyAndAgreementOpenTheWebPage() {
        starPolicyActivity();
        assertWebPage("http://127.0.0.1:18090/policy.html", "隐私政策");
        startAgreementActivity();
        assertWebPage("http://127.0.0.1:18090/agreement.html", "用户协议");
    }

    private void assertWebPage(String url, String title) {
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
        ViewGroup root = content(Robolectric.buildActivity(WebViewActivity.class, i).setup().get());
        assertEquals(title, ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(url, shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void feedbackSendsNonEmptyTextThroughAChooser() {
        startFeedbackActivity();
        Intent i = app().getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), i.getComponent().getClassName());
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class, i).setup().get();
        ViewGroup root = content(fb);
        EditText text = (EditText) root.getChildAt(0);
        text.setText("  ");
        root.getChildAt(1).performClick();
        idle();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fb).getNextStartedActivity());
        text.setText(" too hard ");
        root.getChildAt(1).performClick();
        Intent chooser = shadowOf(fb).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("too hard", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(fb.isFinishing());
    }
}
