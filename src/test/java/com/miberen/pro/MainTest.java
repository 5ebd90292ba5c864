/*
 * Runs main end to end under Robolectric. Each launch starts an AppRun with JSON from config(),
 * where ads, announcement and update stay off unless pairs override them, and tearDown closes the
 * run. Tests act through clicks, key events, touches and the WebView shadow's clients. They check
 * dialogs, toasts, started intents and WebView state. click idles the main looper afterwards, so
 * effects of a click are visible to the next assertion.
 */
package com.miberen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lzf.easyfloat.EasyFloat;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Holds the current run so tearDown closes it even after a failed assertion; tests that launch
     * twice close the first run themselves.
     */
    private AppRun app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /** A config with no ads, no announcement and no update; pairs override its keys. */
    private static String config(String... pairs) throws Exception {
        JSONObject json = new JSONObject().put("adid", "app-1").put("jlid", "reward-1").put("ad", "no");
        // Pairs alternate key and value, and a later duplicate overwrites an earlier one. An odd
        // count throws an index exception. ("ad", "ok") turns ads on.
        for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]);
        return json.toString();
    }

    private AppRun launch(String... pairs) throws Exception {
        return app = new AppRun(config(pairs));
    }

    private WebView webview() {
        return app.activity.findViewById(R.id.webview);
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view that AlertDialog fills from setMessage.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent nextStarted() {
        // Takes the oldest started intent not yet taken, or null when none is left, so each check
        // consumes one launch.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertOpened(String url) {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void launchLoadsAppurlAndShowsProgressWhileLoading() throws Exception {
        launch();
        assertEquals("http://127.0.0.1:8765/", shadowOf(webview()).getLastLoadedUrl());
        View progress = app.activity.findViewById(R.id.lineprogress);
        // Client callbacks are called directly, since the shadow WebView loads nothing. The
        // progress bar is VISIBLE between start and finish, and INVISIBLE rather than GONE
        // afterwards.
        shadowOf(webview()).getWebViewClient().onPageStarted(webview(), main.appurl, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webview()).getWebViewClient().onPageFinished(webview(), main.appurl);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void toolbarNavigatesAndExits() throws Exception {
        launch();
        ShadowWebView web = shadowOf(webview());
        // Two entries give back and forward something to do. After back then forward the current
        // entry is "other" again, which ref reloads.
        web.pushEntryToHistory(main.appurl);
        web.pushEntryToHistory("http://127.0.0.1:8765/other");
        click(app.activity.findViewById(R.id.syy));
        click(app.activity.findViewById(R.id.xyy));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        click(app.activity.findViewById(R.id.ref));
        assertEquals("http://127.0.0.1:8765/other", web.getLastLoadedUrl());
        click(app.activity.findViewById(R.id.home));
        assertEquals(main.appurl, web.getLastLoadedUrl());
        click(app.activity.findViewById(R.id.end));
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void backGoesBackAndTwoQuickPressesClose() throws Exception {
        launch();
        shadowOf(webview()).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webview()).getGoBackInvocations());
        // Presses 600 ms apart do not close, while two presses with no app time between them do.
        app.run(600);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(app.activity.isFinishing());
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void remoteConfigTurnsCacheOff() throws Exception {
        launch("cache", "ok");
        // The request log proves the config came from the server, and cache "ok" yields
        // LOAD_NO_CACHE.
        assertTrue(app.server.requests.contains("/api.json"));
        assertEquals(WebSettings.LOAD_NO_CACHE, webview().getSettings().getCacheMode());
    }

    @Test
    public void configErrors() throws Exception {
        // With no server, the failure dialog's button finishes the activity. A server answering
        // non-JSON gives a toast instead.
        app = new AppRun(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("无法连接到服务器！清退出软件重试！", message(dialog));
        click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(app.activity.isFinishing());
        app.close();

        app = new AppRun("not json");
        assertEquals("配置加载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void announcementButtonsOpenTheirLinks() throws Exception {
        // dlags is itself a JSON object serialized into a string value of the config.
        launch("dlags", new JSONObject().put("kg", "ok").put("text", "公告").put("btnaname", "官网")
                .put("btna", "https://a.example/").put("btnbname", "帮助").put("btnb", "https://b.example/").toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("公告", message(dialog));
        assertEquals("官网", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("帮助", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Clicking the negative button opens btnb, which checks that the two links are not
        // swapped.
        assertOpened("https://b.example/");
    }

    @Test
    public void newerVersionOpensLinkAndCloses() throws Exception {
        launch("ver", "2", "text", "请更新", "link", "https://dl.example/app.apk");
        assertEquals("请更新", ShadowToast.getTextOfLatestToast());
        assertOpened("https://dl.example/app.apk");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void perOpenAdIsWatchedThenDialogCloses() throws Exception {
        launch("ad", "ok", "adtext", "看广告");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("看广告\n请稍等...正在请求广告...", message(dialog));
        app.run(2000);
        assertEquals("广告观看完毕，感谢支持！", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        app.close();

        // Closed while the ad loads: the ad's late answer finds no screen and is dropped.
        launch("ad", "ok");
        shadowOf(Looper.getMainLooper()).runOneTask();
        app.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adFailuresRetryWithCountThenUnlock() throws Exception {
        launch("ad", "ok", "adtext", "看广告", "jlid", "", "errads", "2");
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.run(1600);
        assertEquals("看广告\n广告加载失败(1/2)，正在重试...", message(dialog));
        app.run(2100);
        assertEquals("失败2次，已自动解锁", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noNetworkWaitsThenResumesOnReturn() throws Exception {
        launch("ad", "ok", "adtext", "看广告");
        // The network drops after launch, so the flow waits. Stopping, restoring the network and
        // restarting lets it finish.
        AppRun.setNetwork(false);
        app.run(1600);
        assertEquals("看广告\n未检测到网络连接，请连接网络...", message(ShadowDialog.getLatestDialog()));
        app.controller.pause().stop();
        AppRun.setNetwork(true);
        app.controller.restart().resume();
        app.run(2100);
        assertEquals("广告观看完毕，感谢支持！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyAdsWriteMarkerAndSkipLaterThatDay() throws Exception {
        launch("dayad", "ok", "dayads", "2", "daytext", "每日");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With dayads 2 the dialog counts 0/2, then 1/2 after the first ad, then toasts completion
        // and writes a marker.
        assertEquals("每日\n请稍等...正在请求广告(0/2)", message(dialog));
        app.run(1600);
        assertTrue(message(dialog).contains("广告观看进度：1/2"));
        app.run(1100);
        assertEquals("今日2个广告已全部观看完毕，感谢支持！", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        LocalDate today = LocalDate.now();
        File marker = new File(app.activity.getExternalFilesDir(null),
                "Ymd/" + today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth() + ".txt");
        assertTrue(marker.isFile());
        app.close();

        // A second launch the same day must show no new dialog, so the count of shown dialogs
        // stays unchanged.
        int shown = ShadowDialog.getShownDialogs().size();
        launch("dayad", "ok", "dayads", "2");
        app.run(2000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void checkInIsSentOnce() throws Exception {
        launch();
        // Exactly one check-in request appears in the server's log after launch.
        assertEquals(1, app.server.requests.stream().filter("/qd.php"::equals).count());
    }

    @Test
    public void longPressOffersToSaveImagesAndVideosOnly() throws Exception {
        launch();
        // Each case gives hit type, URL, and expected title or null for no offer. An anchor counts
        // as video when its path ends in .mp4 in any letter case, whether query or fragment comes
        // first. .mp4 found only in the query does not count.
        String[][] cases = {
                {"" + WebView.HitTestResult.IMAGE_TYPE, "https://s.example/a.png", "保存图片"},
                {"" + WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://s.example/v.MP4?t=1#x", "保存视频"},
                {"" + WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://s.example/v.mp4#t?x", "保存视频"},
                {"" + WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://s.example/page.html?v=a.mp4", null},
        };
        for (String[] c : cases) {
            ShadowDialog.reset();
            shadowOf(webview()).setHitTestResult(ShadowWebView.createHitTestResult(Integer.parseInt(c[0]), c[1]));
            // The long-click return must match whether an offer was made; the URL serves as the
            // assertion message.
            assertEquals(c[1], c[2] != null, shadowOf(webview()).getOnLongClickListener().onLongClick(webview()));
            if (c[2] == null) {
                assertNull(ShadowDialog.getLatestDialog());
                continue;
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(c[2], ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // Clicking the positive button opens the media URL in the browser.
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertOpened(c[1]);
        }
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(webview()).getWebChromeClient();
        JsResult[] done = new JsResult[1];

        chrome.onJsAlert(webview(), main.appurl, "你好", new JsResult(r -> done[0] = r));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("你好", message(alert));
        click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(done[0].getResult());

        JsResult confirm = new JsResult(r -> done[0] = r);
        chrome.onJsConfirm(webview(), main.appurl, "确定吗", confirm);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(shadowOf(confirm).wasCancelled());

        // With nothing typed, confirming the prompt returns its default value.
        chrome.onJsPrompt(webview(), main.appurl, "名字", "小明", new JsPromptResult(r -> done[0] = r));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("小明", ((JsPromptResult) done[0]).getStringResult());
    }

    @Test
    public void downloadsOpenInSystemBrowser() throws Exception {
        launch();
        // Downloads bypass the WebView and open the URL with ACTION_VIEW.
        shadowOf(webview()).getDownloadListener().onDownloadStart("https://f.example/a.zip", "ua", "", "application/zip", 10);
        assertOpened("https://f.example/a.zip");
    }

    @Test
    public void nonWebLinksOpenTheirApp() throws Exception {
        launch();
        // tel: is intercepted and launched, while https is left to the WebView with nothing
        // started.
        assertTrue(shadowOf(webview()).getWebViewClient().shouldOverrideUrlLoading(webview(), "tel:10086"));
        assertEquals("tel:10086", nextStarted().getDataString());
        assertFalse(shadowOf(webview()).getWebViewClient().shouldOverrideUrlLoading(webview(), "https://x.example/"));
        assertNull(nextStarted());
    }

    @Test
    public void floatingWindowWithoutPermissionAsksForIt() throws Exception {
        launch();
        // Without overlay permission the switch stays off and the permission screen starts.
        // Returning, simulated by pause and resume, toasts that permission is still missing.
        ShadowSettings.setCanDrawOverlays(false);
        View xfckg = app.activity.findViewById(R.id.xfckg);
        click(xfckg);
        assertFalse(((Switch) xfckg).isChecked());
        assertFalse(EasyFloat.isShow("xfc"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        app.controller.pause().resume();
        assertEquals("未开启悬浮窗权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatingWindowOpensDragsTogglesAndCloses() throws Exception {
        launch();
        ShadowSettings.setCanDrawOverlays(true);
        click(app.activity.findViewById(R.id.xfckg));
        assertTrue(EasyFloat.isShow("xfc"));
        assertEquals(main.appurl, shadowOf(main.xfcweb).getLastLoadedUrl());
        View window = main.xfcweb.getRootView();
        View drag = window.findViewById(R.id.drag);

        // A drag from 0,0 to 120,80 passes the slop, so the window moves by exactly the travel.
        // The up is not a click, so showcard stays VISIBLE.
        touch(drag, MotionEvent.ACTION_DOWN, 0, 0);
        touch(drag, MotionEvent.ACTION_MOVE, 120, 80);
        touch(drag, MotionEvent.ACTION_UP, 120, 80);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(120, params.x);
        assertEquals(80, params.y);
        assertEquals(View.VISIBLE, window.findViewById(R.id.showcard).getVisibility());

        // A press and release at one point is a click, which hides showcard.
        touch(drag, MotionEvent.ACTION_DOWN, 5, 5);
        touch(drag, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.GONE, window.findViewById(R.id.showcard).getVisibility());

        // closexfc closes the window. The switch then reopens and closes it, ending unchecked.
        click(window.findViewById(R.id.closexfc));
        assertFalse(EasyFloat.isShow("xfc"));
        click(app.activity.findViewById(R.id.xfckg));
        assertTrue(EasyFloat.isShow("xfc"));
        click(app.activity.findViewById(R.id.xfckg));
        assertFalse(EasyFloat.isShow("xfc"));
        assertFalse(((Switch) app.activity.findViewById(R.id.xfckg)).isChecked());
    }

    private static void click(View view) {
        // Idling after performClick runs work the click posted before the next assertion.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
