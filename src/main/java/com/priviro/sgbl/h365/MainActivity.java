/*
 * Hosts a web game in a full-screen WebView and connects it to the H365 SDK for login and payment
 * and to TapDB for analytics. onCreate starts two asynchronous chains side by side. One fetches
 * the CDN base URL. The other logs in, validates the token and takes the user serial number from
 * the validation response. Because either chain can finish first, sdkUrl and pendingUserId pass
 * the user id between them, so the game URL is probed and loaded only once both are known. Page
 * JavaScript calls back through the bridge registered as Android to log out, pay, open a separate
 * pay WebView, play videos and report role data.
 */
package com.priviro.sgbl.h365;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tds.tapdb.sdk.TapDB;

import games.h365.sdk.H365SDK;
import games.h365.sdk.H365SDKParameterData;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    public static MainActivity activity;
    //游戏网页
    private WebView mWebView;
    /**
     * Shown while a game page or a video is loading and while a video buffers; onPageFinished and
     * the video listeners hide it again.
     */
    private ProgressBar loadingSpinner;

    //CDN域名
    private static String sdkUrl;

    // H365 相关常量
    private static final String merchantId = "MUMU_GAMES";
    /**
     * Passed with merchantId, the language tag and the false flag into H365SDKParameterData in
     * onCreate to build the single SDK instance.
     */
    private static final String serviceId = "RTW";
    private static final String environment = "production";
    /**
     * Set by loginCallback and passed as the token of every sdk.pay call, so a payment started
     * before any successful login sends null.
     */
    private static String SDK_TOKEN;
    /**
     * Overwritten by each successful validation, even with an empty serial. The pay bridge copies
     * it into the item's imageUrl field.
     */
    private static String USERID;
    /**
     * Holds the prefixed user id when validation finishes before the CDN base is known. The
     * onSdkUrl callback uses it once on the UI thread and then clears it.
     */
    private String pendingUserId;
    /**
     * The app id handed to TapDB.init in onCreate.
     */
    private static String TAPDBID = "YOUR_TAPDB_APP_ID";

    //我的H365 方法类
    private H365SDK sdk;
    private FrameLayout videoContainer;
    /**
     * Replaced by a new instance on every playVideos call through resetVideoView, so listeners
     * must be attached after the reset, never before it.
     */
    private VideoView videoPlayer;
    /**
     * Hidden while a video prepares or buffers, so the user can close playback only once frames
     * are showing.
     */
    private ImageView btnCloseVideo;
    private ImageView placeholderImage;

    //支付游戏
    private WebView payWebView;
    /**
     * goPayUrl sets originalPayUrl to the requested URL. The pay WebView's onPageStarted fills it
     * only while it is still null, and updates currentPayUrl on every page start. Both are static,
     * so they keep their values across activity instances.
     */
    private static String originalPayUrl;
    private static String currentPayUrl;
    /**
     * Visible only while the pay WebView is open. openPayPage shows it and closePayPage hides it.
     */
    private Button btnClosePay;
    /**
     * The pay WebView is added here as the last child, so it draws above the game view until
     * closePayPage removes it.
     */
    private FrameLayout rootLayout;

    /**
     * A successful login stores the token and validates it straight away; the validation response
     * then drives game loading in httpCallback. Failures are ignored, so the game is not loaded on
     * this path.
     */
    private final LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onSuccess(String token, boolean isAutoLogin) {
            SDK_TOKEN = token;
            // 调用SDK凭证校验接口
            sdk.validate(SDK_TOKEN, httpCallback);
        }

        @Override
        public void onFailure(String message) {
        }
    };

    /**
     * Parses the validation response. Loading goes ahead only when the body is JSON, its code is 0
     * and its data object holds a non-empty userSn. For example, userSn 12345 is sent to TapDB as
     * 12345 and becomes the game id h12345. If the CDN base is not known yet, the id is stored in
     * pendingUserId instead of being probed now.
     */
    private final HttpCallback httpCallback = new HttpCallback() {
        @Override
        public void onCallback(HttpResult result) {
            System.out.println("statusCode：" + result.statusCode);
            System.out.println("data：" + result.data);
            System.out.println("exception：" + result.exception);
            String responseData = result.data;
            if (responseData != null && !responseData.isEmpty()) {
                try {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    // optInt falls back to 0, so a response with no code field is treated as
                    // success.
                    int respCode = jsonResponse.optInt("code", 0);
                    if (respCode == 0) {
                        JSONObject dataObj = jsonResponse.optJSONObject("data");
                        if (dataObj != null) {
                            String userSn = dataObj.optString("userSn", "");
                            // Assigned before the emptiness check, so a response with an empty
                            // userSn clears any earlier USERID.
                            USERID = userSn;
                            if (!userSn.isEmpty()) {
                                TapDB.setUser(userSn);
                                String fullUserId = "h" + userSn;
                                // sdkUrl is written by the CDN callback. This check decides
                                // whether this callback or that one starts the URL probe.
                                if (sdkUrl != null) {
                                    String customUrl = gameUrl(fullUserId);
                                    new ValidateUrlTask().execute(customUrl);
                                } else {
                                    pendingUserId = fullUserId; // CDN地址尚未返回, 返回后再加载
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    // 游戏页面地址
    private static String gameUrl(String fullUserId) {
        // Builds the game address from the CDN base. For base B and id h12345 it gives
        // B/sgh5/index.html?pf=h365&userid=h12345&t= followed by the current milliseconds. The
        // timestamp makes each address distinct, so LOAD_CACHE_ELSE_NETWORK finds no cached copy
        // stored under a previous address.
        return sdkUrl + "/sgh5/index.html?pf=h365&userid=" + fullUserId + "&t=" + System.currentTimeMillis();
    }

    // 异步检查URL任务
    private class ValidateUrlTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
         * the value is set before the result arrives.
         */
        private String urlToTest;

        @Override
        protected Boolean doInBackground(String... urls) {
            urlToTest = urls[0];
            return isUrlAccessible(urlToTest);
        }

        @Override
        protected void onPostExecute(Boolean isAvailable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAvailable) {
                        // URL可用，加载WebView
                        mWebView.loadUrl(urlToTest);
                    } else {
                        // URL不可用，关闭应用
                        finish();
                    }
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.root_layout);
        btnClosePay = findViewById(R.id.btn_close_pay);

        placeholderImage = findViewById(R.id.placeholderImage);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        mWebView = this.findViewById(R.id.wv_web);

        // 初始化视频播放界面
        videoContainer = findViewById(R.id.video_container);
        videoPlayer = findViewById(R.id.video_player);

        btnCloseVideo = findViewById(R.id.btn_close_video);

        // 设置关闭按钮的点击事件
        btnCloseVideo.setOnClickListener(view -> {
            closeVideo(); // 关闭视频
        });

        // Starts with only the placeholder image visible; the game view appears in onPageFinished
        // once a page has loaded.
        placeholderImage.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        btnClosePay.setVisibility(View.GONE);
        // 隐藏 ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Immersive full-screen flags. The same set is applied again in onResume and in
        // onWindowFocusChanged on gaining focus.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        btnClosePay.setOnClickListener(v -> closePayPage());

        // The CDN fetch starts before login so both requests run at once; whichever finishes
        // second starts the URL probe.
        getCdnDomain();
        //初始化 TapDB的东西
        TapDB.init(this, TAPDBID, "", "");

        H365SDKParameterData sdkInitData =
                new H365SDKParameterData(merchantId, serviceId, environment, "zh-CN", false);
        sdk = new H365SDK(MainActivity.this, sdkInitData);

        // 初始化WebView
        initWebView();
        // Login starts last, after initWebView has set the settings, client and bridge, so the
        // page it eventually loads already has them.
        sdk.login(loginCallback); // 登录成功后获取到的SDK_TOKEN用于下单Token参数
    }

    /**
     * Asks GameUrlFetcher for the CDN base. onSdkUrl stores it and, on the UI thread, starts the
     * probe for any id left in pendingUserId, then clears that id so it is probed once. onSuccess
     * does nothing and onFailure only logs, so without a CDN base a validated user gets no game
     * page.
     */
    private void getCdnDomain() {
        GameUrlFetcher.fetchGameUrl(new GameUrlFetcher.Callback() {
            @Override
            public void onSdkUrl(String sdkUrlResponse) {
                sdkUrl = sdkUrlResponse;
                runOnUiThread(() -> {
                    if (pendingUserId != null) {
                        new ValidateUrlTask().execute(gameUrl(pendingUserId));
                        pendingUserId = null;
                    }
                });
            }

            @Override
            public void onSuccess(String rtwResponse) {
            }

            @Override
            public void onFailure() {
                System.out.println("SDK初始化失败");
            }

        });
    }

    /**
     * Clears the TapDB user and logs out of the SDK. On success, logoutCallback starts a new
     * login, which repeats validation and reloads the game for whoever signs in.
     */
    public void logout() {
        TapDB.clearUser();
        sdk.logout(logoutCallback);
    }

    /**
     * Copies the order and its item key by key into the JSON that sdk.pay expects, together with
     * the current token; payCallback handles the reply. getItem must not return null, or the first
     * getter throws. A JSON error is only printed, and no payment starts.
     */
    public void goPay(PaymentData paymentData) {
        try {
            // 将 PaymentItem 对象转换为 JSONObject
            JSONObject itemObj = new JSONObject();
            PaymentItem item = paymentData.getItem();
            itemObj.put("itemId", item.getItemId());
            itemObj.put("itemName", item.getItemName());
            // Stored as a double, so 499 from the bridge arrives here as 4.99.
            itemObj.put("unitPrice", item.getUnitPrice()); // 直接传递 double 值
            itemObj.put("quantity", item.getQuantity());
            itemObj.put("imageUrl", item.getImageUrl());
            itemObj.put("description", item.getDescription());

            // 将 PaymentData 对象转换为 JSONObject
            JSONObject orderObj = new JSONObject();
            orderObj.put("orderId", paymentData.getOrderId());
            orderObj.put("callbackUrl", paymentData.getCallbackUrl());
            orderObj.put("message", paymentData.getMessage());
            orderObj.put("currency", paymentData.getCurrency());
            orderObj.put("item", itemObj);

            // 调用 SDK 支付方法
            sdk.pay(orderObj.toString(), SDK_TOKEN, payCallback);

        } catch (JSONException e) {
            // 处理 JSON 转换异常
            e.printStackTrace();
        }
    }


    /**
     * On a successful logout, a new login starts at once, which brings back the SDK login flow.
     * Logout failures are ignored.
     */
    private final LogoutCallback logoutCallback = new LogoutCallback() {
        @Override
        public void onSuccess() {
            // 重新登录
            sdk.login(loginCallback);
        }

        @Override
        public void onFailure(String message) {
        }
    };

    /**
     * Expects a body shaped like {data:{transactionUrl, paymentId}}. A null body returns early. If
     * data or transactionUrl is missing, transactionUrl stays null and nothing opens. If only
     * paymentId is missing, the URL still opens with a null paymentId, because transactionUrl was
     * read first.
     */
    private final HttpCallback payCallback = new HttpCallback() {
        @Override
        public void onCallback(HttpResult result) {

            String transactionUrl = null;
            String paymentId = null;
            if (result.data == null) {
                return; // 网络错误, 无数据
            }
            try {
                // 解析JSON
                JSONObject jsonObject = new JSONObject(result.data);
                JSONObject data = jsonObject.getJSONObject("data");

                // 获取transactionUrl和paymentId
                transactionUrl = data.getString("transactionUrl");
                paymentId = data.getString("paymentId");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (transactionUrl != null) {
                sdk.openPaymentURL(transactionUrl, paymentId);
            }
        }
    };

    // 游戏类
    public class PaymentItem {
        /**
         * Plain holder filled by the pay bridge and read by goPay. unitPrice holds the bridge's
         * money value divided by 100.
         */
        private String itemId;
        private String itemName;
        private double unitPrice;
        private int quantity;
        private String imageUrl;
        private String description;

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public double getUnitPrice() {
            return unitPrice;
        }

        public void setUnitPrice(double unitPrice) {
            this.unitPrice = unitPrice;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Order-level fields that goPay copies into the JSON order. The bridge puts its extend value
     * in message and always sets currency to USD.
     */
    public class PaymentData {
        private String orderId;
        private String callbackUrl;
        private String message;
        private PaymentItem item;
        private String currency;

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getCallbackUrl() {
            return callbackUrl;
        }

        public void setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public PaymentItem getItem() {
            return item;
        }

        public void setItem(PaymentItem item) {
            this.item = item;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }
    }

    /**
     * Back never steps through the game WebView's history; it only asks whether to finish the
     * activity, and cancel leaves everything unchanged.
     */
    @Override
    public void onBackPressed() {
        // 创建一个弹窗询问用户是否退出游戏
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 用户点击“确定”按钮，退出游戏
                        finish();  // 退出游戏
                    }
                })
                .setNegativeButton("取消", null)  // 取消操作，什么都不做
                .show();
    }

    @Override
    protected void onResume() {
        // Hides the action bar and applies the full-screen flags again each time the activity
        // returns to the foreground.
        super.onResume();

        // 每次页面遮住或切后台回来时都设置全屏
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Runs only on gaining focus, for example after the exit dialog closes; it hides the bars
     * again with the same flags as onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 隐藏 ActionBar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }


    /**
     * Reached from page JavaScript, which calls bridge methods off the UI thread, so all view work
     * is posted with runOnUiThread. With videoType 1, videoKey is a URL: a cached copy keyed by
     * its hash plays from disk, otherwise the URL streams while a background thread downloads it.
     * Any other type treats videoKey as an asset name. The game view stays hidden until the video
     * completes, fails or is closed.
     */
    @JavascriptInterface
    public void playVideos(String videoKey, int videoType) {
        runOnUiThread(() -> {
            // 重置 VideoView
            resetVideoView();
            btnCloseVideo.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.VISIBLE);
            // The newly added VideoView is the top child of its container, so the spinner is
            // brought to the front to stay visible above it.
            loadingSpinner.bringToFront();
            loadingSpinner.invalidate();

            // 无论什么情况，videoType == 1 都走在线视频逻辑
            if (videoType == 1) {
                File cachedFile = getCachedVideoFile(videoKey);
                if (cachedFile.exists()) {
                    // 使用缓存中已存在的视频文件进行播放
                    videoPlayer.setVideoURI(Uri.fromFile(cachedFile));
                } else {
                    // 网络视频直接使用URI流式播放，并在后台异步下载缓存
                    videoPlayer.setVideoURI(Uri.parse(videoKey));
                    // The download writes to the same file name that getCachedVideoFile gives, so
                    // playing this URL again reads it from disk.
                    new Thread(() -> downloadVideoFile(videoKey)).start();
                }
            } else {
                // 其他情况，走在地视频逻辑
                File assetVideoFile = copyAssetVideoToCache(videoKey + ".mp4");
                // null means the asset could not be opened or copied. The view is restored and the
                // method returns before any listener is set.
                if (assetVideoFile != null && assetVideoFile.exists()) {
                    videoPlayer.setVideoURI(Uri.fromFile(assetVideoFile));
                } else {
                    // 资源文件不存在时，提示用户
                    loadingSpinner.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "当前包版本过低，请前去官网下载新包，解锁新功能", Toast.LENGTH_SHORT).show();
                    closeVideo();
                    return;
                }
            }

            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            videoPlayer.setOnErrorListener((mp, what, extra) -> {
                loadingSpinner.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "视频加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                closeVideo();
                return true;
            });

            videoPlayer.setOnPreparedListener(mp -> {
                loadingSpinner.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                btnCloseVideo.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                // Plays from the start even if the player kept a position.
                mp.seekTo(0);  // 确保每次都从头开始播放
                videoPlayer.start();
            });

            // Shows the spinner and hides the close button while buffering, then reverses this
            // when buffering ends. Other info codes are consumed without effect.
            videoPlayer.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                    btnCloseVideo.setVisibility(View.GONE);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    loadingSpinner.setVisibility(View.GONE);
                    btnCloseVideo.setVisibility(View.VISIBLE);
                }
                return true;
            });

            // Returns to the game as soon as the video ends.
            videoPlayer.setOnCompletionListener(mp -> {
                closeVideo();
            });
        });
    }


    /**
     * Stops playback only while playing, then shows the game view again. The VideoView stays in
     * its container until the next resetVideoView replaces it. This is also called from the error
     * and completion listeners, where isPlaying is already false.
     */
    private void closeVideo() {
        if (videoPlayer != null) {
            // 停止视频播放
            if (videoPlayer.isPlaying()) {
                videoPlayer.stopPlayback();
            }
        }

        // 隐藏视频播放容器
        videoContainer.setVisibility(View.GONE);

        // 恢复WebView显示
        mWebView.setVisibility(View.VISIBLE);

        // 隐藏关闭按钮
        btnCloseVideo.setVisibility(View.GONE);
    }


    /**
     * Returns the cached copy if one already exists, so each asset is copied at most once while
     * the cache keeps it. Otherwise it streams the asset in 1 KB chunks. A missing asset throws
     * from open before the output stream is created, so no empty file is left, and the method
     * returns null.
     */
    private File copyAssetVideoToCache(String videoFileName) {
        File cacheFile = new File(getCacheDir(), videoFileName);
        // 如果文件已经存在，则直接返回
        if (cacheFile.exists()) {
            return cacheFile;
        }
        // 指定videos子目录，确保资源路径为 "videos/" + 视频文件名
        String assetPath = "videos/" + videoFileName;
        try (InputStream in = getAssets().open(assetPath);
             FileOutputStream out = new FileOutputStream(cacheFile)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop through the > 0 test.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return cacheFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes and suspends the old player before adding a full-size replacement, so the container
     * holds one player at a time. On the first call the removed view is the one found by id in
     * onCreate.
     */
    private void resetVideoView() {
        if (videoPlayer != null) {
            videoContainer.removeView(videoPlayer); // 移除旧的视频播放器
            videoPlayer.suspend(); // 停止视频并释放资源
            videoPlayer = null; // 设为null以确保垃圾回收
        }

        // 创建一个新的 VideoView 实例
        videoPlayer = new VideoView(this);
        videoPlayer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        videoContainer.addView(videoPlayer); // 将新的播放器添加到界面中
    }

    /**
     * Names the file from String.hashCode of the URL, so a URL whose hash is -42 maps to
     * online_cache_-42.mp4. URLs with equal hashes get the same file name.
     */
    private File getCachedVideoFile(String videoUrl) {
        // 以视频URL为基础生成一个唯一的缓存文件名
        String cacheFileName = "online_cache_" + videoUrl.hashCode() + ".mp4";
        return new File(getCacheDir(), cacheFileName);
    }

    /**
     * Runs on a background thread. It returns early if a cached copy exists or if the response is
     * not HTTP 200. The body goes to a temporary .part file and is renamed to the final name only
     * after being fully written, so getCachedVideoFile does not see a half-written file. On any
     * exception the temporary file is deleted.
     */
    private void downloadVideoFile(String videoUrl) {
        File cachedFile = getCachedVideoFile(videoUrl);
        if (cachedFile.exists()) {
            return; // 如果缓存文件已存在，则直接返回
        }
        File partFile = null;
        try {
            URL url = new URL(videoUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return;
            }
            // 先下载到临时文件, 下载完整后再改名为缓存文件
            partFile = File.createTempFile(cachedFile.getName(), ".part", getCacheDir());
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
            }
            connection.disconnect();
            // The rename stays within the cache directory, so the finished file appears under its
            // final name in one step.
            partFile.renameTo(cachedFile);
        } catch (Exception e) {
            e.printStackTrace();
            if (partFile != null) {
                partFile.delete();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Only the pay WebView is torn down here, and its field is cleared so later checks treat
        // it as absent.
        if (payWebView != null) {
            payWebView.removeAllViews();
            payWebView.destroy();
            payWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 退出游戏
    private void goBack() {
        finish();
    }

    private void bindEvent() {
        mWebView = this.findViewById(R.id.wv_web);
    }

    /**
     * Blocking GET with 5 s connect and read timeouts, so it must not run on the UI thread;
     * ValidateUrlTask calls it from doInBackground. It returns true only for a final status of
     * 200, and false for any other status or any exception.
     */
    private boolean isUrlAccessible(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000); // 设置超时 5 秒
            connection.setReadTimeout(5000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            return responseCode == HttpURLConnection.HTTP_OK; // HTTP 200 表示可用
        } catch (Exception e) {
            e.printStackTrace();
            return false; // 出现异常，URL 不可用
        }
    }

    // 初始化webview
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Turns on JavaScript and DOM storage and prefers cached resources over the network. It
        // uses a wide viewport fitted to the screen and allows zoom without on-screen controls. It
        // also blocks mixed content and cross access from file URLs.
        WebSettings webSettings = mWebView.getSettings();

        // 允许使用 localStorage
        webSettings.setDomStorageEnabled(true);

        //设置支持 File 协议.
        webSettings.setAllowFileAccess(true);
        // 设置是否启用 JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 设置是否允许 JavaScript 打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 设置是否支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true); // 使用宽视窗模式
        webSettings.setLoadWithOverviewMode(true); // 加载时缩放以适应内容
        webSettings.setDatabaseEnabled(true);  // 启用数据库存储
        webSettings.setAppCacheEnabled(true);

        // Appends " Fantasy" to the default user agent, so the page's JavaScript sees that suffix
        // in navigator.userAgent.
        String userAgent = webSettings.getUserAgentString();
        userAgent =  userAgent + " Fantasy";
        webSettings.setUserAgentString(userAgent);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 添加 JavaScript 桥接接口
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // Exposes WebAppInterface to the page as window.Android. Only its @JavascriptInterface
        // methods can be called from the page, so restartApp cannot be.
        mWebView.addJavascriptInterface(new WebAppInterface(this, mWebView), "Android");
        // 添加WebViewClient
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the spinner for every page start, including reloads and redirects.
                loadingSpinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Removes the placeholder for good and reveals the game view. This also runs after
                // the reload that getVersion starts.
                placeholderImage.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });

    }


    /**
     * Builds the pay WebView once and adds it to rootLayout above the game view. closePayPage
     * destroys it and clears the field, so each openPayPage after a close builds a new one. Unlike
     * the game view, it skips the cache, allows pop-up windows and always allows mixed content.
     */
    private void createPayWebView() {
        if (payWebView == null) {
            payWebView = new WebView(this);
            WebSettings settings = payWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSupportMultipleWindows(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            payWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            payWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(view.getContext(), url);  // 传递当前上下文
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    return handleUrl(view.getContext(), url);  // 传递当前上下文
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Keeps the first URL seen only if goPayUrl has not already set it;
                    // currentPayUrl always follows the latest page.
                    if (originalPayUrl == null) {
                        originalPayUrl = url;
                    }
                    currentPayUrl = url;
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }


                // Intercepts only the two app schemes checked below and hands them to an external
                // activity. Returning true stops the WebView from loading them, and false lets
                // every other URL load in place. If the target app is missing or the launch
                // throws, a toast is shown instead.
                private boolean handleUrl(Context context, String url) {
                    // 支付宝跳转链接处理
                    if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
                        if (!isAlipayInstalled(context)) {
                            Toast.makeText(context,
                                    "未安装支付宝，请安装或扫码支付",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, "跳转失败，请扫码支付", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    return false;
                }

                // getPackageInfo throws NameNotFoundException when the package is absent, and that
                // exception becomes false.
                private boolean isAlipayInstalled(Context context) {
                    PackageManager pm = context.getPackageManager();
                    try {
                        pm.getPackageInfo("com.eg.android.AlipayGphone", 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        return false;
                    }
                }

            });

            // 将支付WebView添加到根布局
            rootLayout.addView(payWebView);
        }
    }

    /**
     * Case-insensitive substring match on the brand and manufacturer, with null fields read as
     * empty. It also returns true whenever isHarmonyOS finds its class.
     */
    private boolean isHuaweiDevice() {
        // 检查是否是华为设备
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return brand.contains("huawei") || manufacturer.contains("huawei") || isHarmonyOS();
    }

    private boolean isHarmonyOS() {
        try {
            // 反射检查是否有 HarmonyOS 的系统属性
            Class.forName("ohos.system.version.SystemVersion");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Must run on the UI thread, which goPayUrl ensures by posting it. It creates the pay view if
     * needed, loads the URL, hides the game view and shows the close button.
     */
    private void openPayPage(String url) {
        createPayWebView();
        payWebView.loadUrl(url);
        payWebView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
        btnClosePay.setVisibility(View.VISIBLE);
    }

    /**
     * Destroying the pay view instead of hiding it drops its page state, so the next openPayPage
     * builds a fresh one. With no pay view, it still shows the game view and hides the button.
     */
    private void closePayPage() {
        if (payWebView != null) {
            // 移除并销毁WebView
            ((ViewGroup) payWebView.getParent()).removeView(payWebView);
            payWebView.destroy();
            payWebView = null;
        }

        // 恢复原始WebView
        mWebView.setVisibility(View.VISIBLE);
        btnClosePay.setVisibility(View.GONE);
    }


    /**
     * Bridge object registered as Android. Its annotated methods run on a WebView background
     * thread, so UI work is posted with runOnUiThread. As an inner class it uses the activity's
     * fields and methods directly, as well as its own activity and mWebView references.
     */
    public class WebAppInterface {
        private Activity activity;
        private WebView mWebView;

        public WebAppInterface(Activity activity, WebView webView) {
            this.activity = activity;
            this.mWebView = webView;
        }

        //退出登录
        @JavascriptInterface
        public void loginOut() {
            logout();
        }

        //h365 cdn域名
        @JavascriptInterface
        public String getSdkUrl() {
            // Returns null until the CDN fetch callback has stored the base URL.
            return sdkUrl;
        }


        //播放视频
        @JavascriptInterface
        public void playVideo(String videoUrl, int mode) {
            // mode is passed on as videoType, so 1 streams from a URL and any other value plays an
            // asset.
            playVideos(videoUrl, mode);
        }

        //打开支付页面
        @JavascriptInterface
        public boolean goPayUrl(String url) {
            // Recording the URL first means the pay view's onPageStarted will not replace it. The
            // method returns true at once, before the page has loaded.
            originalPayUrl = url;
            runOnUiThread(() -> {
                openPayPage(url);
            });
            return true;
        }


        //支付
        @JavascriptInterface
        public void pay(String paymentData) throws JSONException {
            // 解析 JSON 数据
            JSONObject jsonObject = new JSONObject(paymentData);
            // Expects tradeNo, serverId, money, productId, productName, extend and callback. A
            // missing key, or a money value that is not an integer, throws before any payment
            // starts. money is divided by 100, so "499" gives unitPrice 4.99. quantity is always 1
            // and currency is always USD.
            String tradeNo = jsonObject.getString("tradeNo");
            String serverId = jsonObject.getString("serverId");
            String productRealMoney = jsonObject.getString("money");
            // Integer.parseInt rejects decimals, so "4.99" throws NumberFormatException.
            int realMoney = Integer.parseInt(productRealMoney);
            String productId = jsonObject.getString("productId");
            String productName = jsonObject.getString("productName");
            String roleId = jsonObject.getString("extend");
            String NOTICE_URL = jsonObject.getString("callback");

            // 构建商品对象
            MainActivity.PaymentItem item = new MainActivity.PaymentItem();
            item.setItemId(productId);
            item.setItemName(productName);
            item.setUnitPrice(realMoney / 100.0);
            item.setQuantity(1);
            // imageUrl carries USERID, the serial from the last validation.
            item.setImageUrl(USERID);
            item.setDescription(productName);

            // 构建支付数据对象
            MainActivity.PaymentData payData = new MainActivity.PaymentData();
            payData.setOrderId(tradeNo);
            payData.setCallbackUrl(NOTICE_URL);
            // The extend value travels to goPay as the order message.
            payData.setMessage(roleId);
            payData.setItem(item);
            payData.setCurrency("USD");
            goPay(payData);
        }

        /**
         * Opens the value in an external browsable activity on the UI thread. Failures such as no
         * matching app are swallowed, and it returns false whether or not the launch succeeds.
         */
        @JavascriptInterface
        public boolean openExternalBrowser(String value) {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            });
            return false;
        }

        //更新tapdb
        @JavascriptInterface
        public void updateRoole(String data) throws JSONException {
            // Reads six role fields but passes only roleName, level and serverId to TapDB, then
            // reports a login event through the SDK's data analyst manager. level must be an
            // integer string, or parseInt throws after the name is already set.
            JSONObject jsonObject = new JSONObject(data);
            String roleName = jsonObject.getString("roleName");
            String roleId = jsonObject.getString("charId");
            String roleLevel = jsonObject.getString("level");
            String roleZhanli = jsonObject.getString("power");
            String serverId = jsonObject.getString("serverId");
            String serverName = jsonObject.getString("serverName");

            TapDB.setName(roleName);
            TapDB.setLevel(Integer.parseInt(roleLevel));
            TapDB.setServer(serverId);
            sdk.getDataAnalystManager().loginEvent();
        }

        @JavascriptInterface
        public void regRoole(String data) throws JSONException {
            // Parses the same fields as updateRoole and differs only in reporting the
            // completed-registration event.
            JSONObject jsonObject = new JSONObject(data);
            String roleName = jsonObject.getString("roleName");
            String roleId = jsonObject.getString("charId");
            String roleLevel = jsonObject.getString("level");
            String roleZhanli = jsonObject.getString("power");
            String serverId = jsonObject.getString("serverId");
            String serverName = jsonObject.getString("serverName");

            TapDB.setName(roleName);
            TapDB.setLevel(Integer.parseInt(roleLevel));
            TapDB.setServer(serverId);
            sdk.getDataAnalystManager().completedRegistrationEvent();
        }


        //获取当前包版本
        @JavascriptInterface
        public String getGameVersion(String mustVersion) {
            // Any argument other than this literal, including null, shows a toast and ends the
            // process two seconds later with System.exit. The argument is returned unchanged
            // either way.
            if (!"100".equals(mustVersion)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "当前包版本过低，请前去官网下载新包", Toast.LENGTH_SHORT).show();
                        // Delaying the exit on the main looper gives the toast time to appear
                        // before the process ends.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.exit(0);  // 强制退出整个Java虚拟机，退出应用
                            }
                        }, 2000);  // 延迟2秒
                    }
                });
            }
            return mustVersion;
        }


        //检查版本号
        @JavascriptInterface
        public String getVersion(String version) {
            // Stores the page's version under versionBer in private preferences, read with the
            // literal shown as the default. When the stored value differs, it saves the new one,
            // clears the game view's cache and history, and reloads the current URL. It returns OK
            // in every case.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String savedVersion = sharedPreferences.getString("versionBer", "100");

            if (savedVersion == null) {
                // 如果本地没有版本号，保存当前版本号
                sharedPreferences.edit().putString("versionBer", version).apply();
            } else if (!savedVersion.equals(version)) {
                // 如果版本号不同，清除缓存并重新加载游戏
                sharedPreferences.edit().putString("versionBer", version).apply();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cache is cleared before the reload because LOAD_CACHE_ELSE_NETWORK
                        // would otherwise serve the stored resources again; true also removes the
                        // disk cache.
                        mWebView.clearCache(true);
                        mWebView.clearHistory();
                        String currentUrl = mWebView.getUrl();
                        if (currentUrl != null && !currentUrl.isEmpty()) {
                            Toast.makeText(activity, "更新完成", Toast.LENGTH_SHORT).show();
                            mWebView.loadUrl(currentUrl); // 重新加载当前页面
                        }
                    }
                });
            }
            return "OK";
        }

        // 重启应用
        public void restartApp() {
            // Not annotated, so page JavaScript cannot call it. It starts the package's launch
            // intent with CLEAR_TOP and finishes this activity. If there is no launch intent,
            // nothing happens.
            PackageManager packageManager = getPackageManager();
            //noinspection ConstantConditions
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();  // 关闭当前活动
            }
        }
    }
}
