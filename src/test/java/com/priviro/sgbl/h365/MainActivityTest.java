/*
 * Checks MainActivity against a local HttpServer that serves the config, the game page and a
 * video, driving the app through an AppLauncher and the TapDB and H365SDK classes. serve starts
 * one server per test class on a free port. reset points game.config.url at its rtw.json and sets
 * MainActivity's static sdkUrl, SDK_TOKEN and USERID to null before each test. Requests for /held
 * paths send four bytes and then block until the held semaphore gives a permit, so a test can look
 * at the app while a download is still under way. until polls settle(20) up to 250 times and then
 * asserts.
 */
package com.priviro.sgbl.h365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.tds.tapdb.sdk.TapDB;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order JSON as the game page would pass it to pay. The test expects money "600" to appear as
     * amount=6.0 in the transaction URL.
     */
    private static final String PAY = "{\"tradeNo\":\"T1\",\"serverId\":\"1\",\"money\":\"600\",\"productId\":\"p6\","
            + "\"productName\":\"Gems\",\"extend\":\"r9\",\"callback\":\"http://localhost/notify\"}";
    private static final String ROLE = "{\"roleName\":\"Hero\",\"charId\":\"c1\",\"level\":\"12\",\"power\":\"9\",\"serverId\":\"s1\",\"serverName\":\"One\"}";
    /**
     * Eight bytes: a held request sends four of them and the rest after a permit. The video test
     * waits for a cache file of exactly this length.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
    /**
     * Starts with no permits, so each /held request blocks its server thread until a test releases
     * one.
     */
    private static final Semaphore held = new Semaphore(0);
    private static HttpServer server;
    private static String base;
    /**
     * A fresh instance for each test, used only for its helpers and fields, not run as a test
     * itself.
     */
    private final AppLauncher app = new AppLauncher();

    // 游戏CDN: 配置, 游戏页面, 视频; 其余地址 404; /held 地址发出前4字节后等 held
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port. base carries the chosen port into every config
        // body and expected URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        byte[] config = ("{\"sdkUrl\":\"" + base + "\"}").getBytes(StandardCharsets.UTF_8);
        // held.json serves the same config as rtw.json but stalls. gone.json names an sdkUrl under
        // /gone, which has no page, so the game page request gets 404. bad.json is not JSON, and
        // nourl.json has no sdkUrl. none.json is not in the map at all, so it gets 404.
        Map<String, byte[]> files = Map.of("/rtw.json", config, "/held.json", config,
                "/gone.json", ("{\"sdkUrl\":\"" + base + "/gone\"}").getBytes(StandardCharsets.UTF_8),
                "/bad.json", "not json".getBytes(StandardCharsets.UTF_8), "/nourl.json", "{}".getBytes(StandardCharsets.UTF_8),
                "/sgh5/index.html", "<html></html>".getBytes(StandardCharsets.UTF_8), "/held/clip.mp4", CLIP);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // A path that is not in the map gets 404 with length -1, meaning no body. A known path
            // gets its exact Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (path.startsWith("/held")) {
                exchange.getResponseBody().write(body, 0, 4);
                exchange.getResponseBody().flush();
                // Blocks only this server thread. The cached thread pool set below keeps serving
                // other requests in the meantime.
                held.acquireUninterruptibly();
                body = Arrays.copyOfRange(body, 4, body.length);
            }
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void reset() {
        System.setProperty("game.config.url", base + "/rtw.json");
        for (String field : new String[]{"sdkUrl", "SDK_TOKEN", "USERID"}) {
            ReflectionHelpers.setStaticField(MainActivity.class, field, null);
        }
    }

    private WebView game() {
        return app.activity.findViewById(R.id.wv_web);
    }

    private int visibility(int id) {
        return app.activity.findViewById(id).getVisibility();
    }

    private void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 250 passes of at least 20 ms each bound the wait to roughly five seconds before the
        // assertion.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            app.settle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void signIn(String name) throws Exception {
        app.start();
        // Waits for the config fetch to give the bridge an sdkUrl before signing in, then waits
        // for the game page URL, so callers begin with the page loaded.
        until(() -> app.bridge.getSdkUrl() != null);
        app.step("signin " + name);
        until(() -> game().getUrl() != null);
    }

    private Intent nextIntent() {
        // Consumes the intent. Each call returns the next started activity's intent, or null when
        // none is left.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void launchHidesAllButThePlaceholderAndStaysFullScreen() throws Exception {
        app.start();
        // After startup only the placeholder is visible, the action bar is hidden, TapDB has the
        // app id from init, the user agent ends in " Fantasy", and the sign-in dialog is open.
        assertEquals(View.VISIBLE, visibility(R.id.placeholderImage));
        for (int id : new int[]{R.id.loadingSpinner, R.id.wv_web, R.id.btn_close_pay}) {
            assertEquals(View.GONE, visibility(id));
        }
        assertFalse(app.activity.getSupportActionBar().isShowing());
        assertEquals("YOUR_TAPDB_APP_ID", TapDB.appId);
        assertTrue(game().getSettings().getUserAgentString().endsWith(" Fantasy"));
        assertTrue(game().getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, game().getSettings().getMixedContentMode());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View decor = app.activity.getWindow().getDecorView();
        // The flags are cleared first, so the assertions prove that resume and regained window
        // focus each set SYSTEM_UI_FLAG_FULLSCREEN again.
        decor.setSystemUiVisibility(0);
        app.controller.pause().resume();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        decor.setSystemUiVisibility(0);
        app.activity.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void signInLoadsTheGamePageForTheUser() throws Exception {
        // This config stalls after four bytes, so the sign-in below finishes before sdkUrl is
        // known. The page URL must stay null until the permit lets the config arrive.
        System.setProperty("game.config.url", base + "/held.json");
        app.start();
        app.step("signin alice");
        assertNull(game().getUrl());
        held.release();
        until(() -> game().getUrl() != null);
        // For user alice the expected URL is base/sgh5/index.html?pf=h365&userid=halice&t=
        // followed by digits.
        assertTrue(game().getUrl().matches(base + "/sgh5/index.html\\?pf=h365&userid=halice&t=\\d+"));
        assertEquals("alice", TapDB.user);
        assertEquals(View.GONE, visibility(R.id.placeholderImage));
        assertEquals(View.GONE, visibility(R.id.loadingSpinner));
        assertEquals(View.VISIBLE, visibility(R.id.wv_web));
        assertEquals(base, app.bridge.getSdkUrl());
    }

    @Test
    public void signInThatFailsOrIsRejectedLoadsNothing() throws Exception {
        app.start();
        until(() -> app.bridge.getSdkUrl() != null);
        // With no argument the name field stays empty, and that sign-in fails.
        app.step("signin");
        app.settle(300);
        assertNull(game().getUrl());
        H365SDK sdk = ReflectionHelpers.getField(app.activity, "sdk");
        // A token that was never issued makes validate answer with code 401. The page must still
        // not load, and the activity must stay open.
        sdk.validate("not-a-token", (HttpCallback) ReflectionHelpers.getField(app.activity, "httpCallback"));
        app.settle(300);
        assertNull(game().getUrl());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void unreachableGamePageClosesTheApp() throws Exception {
        // The sdkUrl from gone.json leads to a game page that returns 404, and the test expects
        // the activity to finish with no page URL set.
        System.setProperty("game.config.url", base + "/gone.json");
        app.start();
        until(() -> app.bridge.getSdkUrl() != null);
        app.step("signin alice");
        until(() -> app.activity.isFinishing());
        assertNull(game().getUrl());
    }

    @Test
    public void sdkUrlIsNullWhenTheConfigFetchFails() throws Exception {
        // none.json is not served, so the fetch gets 404 and sdkUrl stays null.
        System.setProperty("game.config.url", base + "/none.json");
        app.start();
        app.settle(500);
        assertNull(app.bridge.getSdkUrl());
    }

    @Test
    public void fetcherReportsEachBadConfigAsFailure() throws Exception {
        // Only rtw.json succeeds, giving onSdkUrl and then onSuccess in that order. none.json
        // (404), bad.json (not JSON) and nourl.json (no sdkUrl) each give exactly one onFailure.
        for (String config : new String[]{"/none.json", "/bad.json", "/nourl.json", "/rtw.json"}) {
            System.setProperty("game.config.url", base + config);
            // A thread-safe list, because the callbacks arrive on the fetcher's worker thread. The
            // latch waits up to five seconds for the final call.
            List<String> calls = new CopyOnWriteArrayList<>();
            CountDownLatch done = new CountDownLatch(1);
            GameUrlFetcher.fetchGameUrl(new GameUrlFetcher.Callback() {
                public void onSdkUrl(String sdkUrl) {
                    calls.add(sdkUrl);
                }

                public void onSuccess(String rtwResponse) {
                    calls.add(rtwResponse);
                    done.countDown();
                }

                public void onFailure() {
                    calls.add("failure");
                    done.countDown();
                }
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(config.equals("/rtw.json") ? List.of(base, "{\"sdkUrl\":\"" + base + "\"}") : List.of("failure"), calls);
        }
    }

    @Test
    public void loginOutSignsInAgain() throws Exception {
        signIn("alice");
        // Called directly rather than through step, so settle(0) runs the posted work. Afterwards
        // TapDB has no user and the sign-in dialog is open again.
        app.bridge.loginOut();
        app.settle(0);
        assertNull(TapDB.user);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        app.step("signin bob");
        // The trailing & checks the whole user id, so a URL with userid=halice cannot match.
        until(() -> game().getUrl().contains("userid=hbob&"));
    }

    @Test
    public void payOpensTheTransactionUrl() throws Exception {
        signIn("alice");
        app.bridge.pay(PAY);
        app.settle(0);
        // The transaction URL reaches a started activity as the intent's data. It must show
        // orderId T1, amount 6.0 from money 600, and USD.
        String url = nextIntent().getDataString();
        assertTrue(url, url.contains("orderId=T1&amount=6.0&currency=USD"));
        // An order missing fields, or text that is not JSON, makes pay throw JSONException
        // straight back to the caller.
        assertThrows(JSONException.class, () -> app.bridge.pay("{\"tradeNo\":\"T1\"}"));
        assertThrows(JSONException.class, () -> app.bridge.pay("not json"));
        HttpCallback payCallback = ReflectionHelpers.getField(app.activity, "payCallback");
        // Passes a result with code 0 and null data to the pay callback directly. The test only
        // requires that this does not throw.
        payCallback.onCallback(ReflectionHelpers.callConstructor(HttpResult.class, from(int.class, 0), from(String.class, null)));
        // After logout no token is valid, so pay must start no activity.
        app.bridge.loginOut();
        app.bridge.pay(PAY);
        app.settle(0);
        assertNull(nextIntent());
    }

    @Test
    public void payPageShowsOverTheGameAndHandlesAlipay() throws Exception {
        app.start();
        // goPayUrl returns true and attaches a second WebView, which payWebView finds, while the
        // game view is hidden and the close button shown.
        assertTrue(app.bridge.goPayUrl(base + "/pay"));
        app.settle(0);
        WebView pay = app.payWebView();
        assertEquals(base + "/pay", pay.getUrl());
        assertEquals(View.GONE, visibility(R.id.wv_web));
        assertEquals(View.VISIBLE, visibility(R.id.btn_close_pay));
        // While the Alipay package is not installed, an alipays link shows the install toast and
        // starts nothing. Once com.eg.android.AlipayGphone is installed, an alipay link starts an
        // activity with that URI.
        app.step("link alipays://platformapi/startapp");
        assertEquals("未安装支付宝，请安装或扫码支付", ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent());
        app.step("installed com.eg.android.AlipayGphone");
        app.step("link alipay://platformapi/startapp");
        assertEquals("alipay://platformapi/startapp", nextIntent().getDataString());
        // Closing detaches and destroys the pay WebView, shows the game view again and hides the
        // close button.
        app.step("click btn_close_pay");
        assertNull(app.payWebView());
        assertTrue(shadowOf(pay).wasDestroyCalled());
        assertEquals(View.VISIBLE, visibility(R.id.wv_web));
        assertEquals(View.GONE, visibility(R.id.btn_close_pay));
        app.bridge.goPayUrl(base + "/pay");
        app.settle(0);
        pay = app.payWebView();
        // A pay page that is still open when the activity is destroyed must be destroyed with it.
        app.controller.pause().stop().destroy();
        assertTrue(shadowOf(pay).wasDestroyCalled());
    }

    @Test
    public void openExternalBrowserSendsABrowsableViewIntent() throws Exception {
        app.start();
        app.bridge.openExternalBrowser("http://localhost/x");
        Intent intent = nextIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/x", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void roleLoginIsReported() throws Exception {
        app.start();
        // The method names keep the bridge's spelling. In ROLE the level is the string "12", and
        // it must reach TapDB as the int 12.
        app.bridge.updateRoole(ROLE);
        assertEquals("Hero", TapDB.name);
        assertEquals(12, TapDB.level);
        assertEquals("s1", TapDB.server);
    }

    @Test
    public void roleCreationIsReported() throws Exception {
        app.start();
        app.bridge.regRoole(ROLE.replace("Hero", "Mage"));
        assertEquals("Mage", TapDB.name);
        assertEquals("s1", TapDB.server);
        // An empty object has none of the fields, so regRoole throws JSONException.
        assertThrows(JSONException.class, () -> app.bridge.regRoole("{}"));
    }

    @Test
    public void onlineVideoStreamsThenPlaysFromTheCache() throws Exception {
        app.start();
        String url = base + "/held/clip.mp4";
        // Argument 1 marks an online URL. The server stalls after four bytes, so while the
        // download is pending the player gets the URL itself.
        app.bridge.playVideo(url, 1);
        app.settle(300);
        assertEquals(url, video());
        app.bridge.playVideo(url, 1);
        app.settle(0);
        assertEquals(url, video());
        // Two permits free up to two stalled /held requests.
        held.release(2);
        File cached = new File(app.activity.getCacheDir(), "online_cache_" + url.hashCode() + ".mp4");
        until(() -> cached.length() == CLIP.length);
        // prepared shows the close button and hides the spinner. completed hides the video
        // container and shows the game view again.
        app.step("video prepared");
        assertEquals(View.VISIBLE, visibility(R.id.btn_close_video));
        assertEquals(View.GONE, visibility(R.id.loadingSpinner));
        app.step("video completed");
        assertEquals(View.GONE, visibility(R.id.video_container));
        assertEquals(View.VISIBLE, visibility(R.id.wv_web));
        app.bridge.playVideo(url, 1);
        app.settle(0);
        assertEquals("file://" + cached.getPath(), video());
        // An error while playing the cached file shows the load-failure toast and hides the
        // container.
        app.step("video error");
        assertEquals("视频加载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.video_container));
    }

    @Test
    public void bundledVideoPlaysFromTheAssets() throws Exception {
        app.start();
        // Argument 0 names a bundled asset. intro is copied to intro.mp4 in the cache dir and
        // played from there. A name with no asset, such as nothing, gives the old-package toast
        // and returns to the game.
        app.bridge.playVideo("intro", 0);
        app.settle(0);
        File copy = new File(app.activity.getCacheDir(), "intro.mp4");
        assertEquals("file://" + copy.getPath(), video());
        assertTrue(copy.length() > 0);
        app.step("video prepared");
        app.step("click btn_close_video");
        assertEquals(View.GONE, visibility(R.id.video_container));
        app.bridge.playVideo("nothing", 0);
        app.settle(0);
        assertEquals("当前包版本过低，请前去官网下载新包，解锁新功能", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.wv_web));
        assertEquals(View.GONE, visibility(R.id.loadingSpinner));
    }

    private String video() {
        return shadowOf(AppLauncher.find(app.activity.findViewById(R.id.video_container), VideoView.class)).getVideoURIString();
    }

    @Test
    public void oldGameVersionShowsAToastAndSchedulesTheExit() throws Exception {
        app.start();
        // Version 100 comes back unchanged and schedules nothing, so the next task time is zero.
        // 101 shows the old-package toast and posts a task 2000 ms ahead of the looper clock.
        assertEquals("100", app.bridge.getGameVersion("100"));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals("101", app.bridge.getGameVersion("101"));
        assertEquals("当前包版本过低，请前去官网下载新包", ShadowToast.getTextOfLatestToast());
        assertEquals(SystemClock.uptimeMillis() + 2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void newVersionClearsTheCacheAndReloads() throws Exception {
        signIn("alice");
        String page = game().getUrl();
        // Version 100 leaves the cache alone and shows no toast. 101 clears the cache and history,
        // toasts 更新完成, reloads the same page and stores "101" as versionBer in AppPrefs.
        assertEquals("OK", app.bridge.getVersion("100"));
        assertFalse(shadowOf(game()).wasClearCacheCalled() || ShadowToast.shownToastCount() > 0);
        assertEquals("OK", app.bridge.getVersion("101"));
        assertTrue(shadowOf(game()).wasClearCacheCalled() && shadowOf(game()).wasClearHistoryCalled());
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
        assertEquals(page, shadowOf(game()).getLastLoadedUrl());
        assertEquals("101", app.activity.getSharedPreferences("AppPrefs", 0).getString("versionBer", null));
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        app.start();
        // back opens the 温馨提示 dialog. 取消 closes it and keeps the activity, and 确定 finishes the
        // activity.
        app.step("back");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle());
        app.step("tap 取消");
        assertFalse(dialog.isShowing() || app.activity.isFinishing());
        app.step("back");
        app.step("tap 确定");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void restartAppStartsTheLauncherIntent() throws Exception {
        app.start();
        // Expects a launcher intent with FLAG_ACTIVITY_CLEAR_TOP, and the current activity
        // finishing.
        app.bridge.restartApp();
        Intent intent = nextIntent();
        assertNotNull(intent);
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(app.activity.isFinishing());
    }
}
