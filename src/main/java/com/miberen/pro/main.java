/*
 * Hosts a web app in a WebView and holds it behind rewarded video ads whose rules come from a
 * server. onCreate reads appurl, api and appver from the bundled app.txt, loads appurl and wires
 * the navigation bar. It then queues two requests against api: qd.php, whose answer is ignored,
 * and api.json, whose config starts the ad SDK, may show a custom dialog, may turn off caching,
 * may force an update, and picks daily or per-open ad mode. The ad flow goes from startAdFlow to
 * loadAd, then through the SDK callbacks to onAdWatchComplete or onAdFailed. These share thisads,
 * thiserrads, adTargetCount, isAdLoading and adcode, and reschedule themselves on the main-thread
 * handler until the target count is met or errads failures unlock the app. A switch toggles a
 * floating window tagged xfc that has its own WebView, and onDestroy cancels every posted task and
 * nulls handler so late network answers are dropped.
 */
package com.miberen.pro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.hzhj.openads.HJAdsSdk;
import com.hzhj.openads.HJAdsSdkReward;
import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnPermissionResult;
import com.lzf.easyfloat.permission.PermissionUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class main extends AppCompatActivity implements CustomBrowser.BrowserListener {

    /**
     * Back-press counter for onKeyDown: 1 means the next press navigates back, and 2 or more means
     * it closes the activity.
     */
    private int endkey = 1;

    /**
     * Static so other classes can reach the floating window's WebView; it is set each time that
     * window is created.
     */
    public static WebView xfcweb;
    /**
     * Start page from app.txt, loaded by both home buttons; static so it stays readable outside
     * this activity.
     */
    public static String appurl;
    private LinearProgressIndicator lineprogress;
    private WebView webview;
    private LinearLayout syy, xyy, ref, home, end;
    /**
     * Server base that request paths are appended to directly (api + "qd.php"), so it must already
     * end with the path separator.
     */
    private String api;
    /**
     * Local version number; a larger ver from the server forces the update path in upapp.
     */
    private int appver;
    private CustomBrowser customBrowser;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Handler handler;
    private String antText;
    private String btnaname, btnbname;
    private String btnalink, btnblink;
    /**
     * showad becomes true once the server config asks for ads. adcode becomes true once the app is
     * unlocked, either because all ads were watched or because the failure cap was reached, and
     * from then on needShowAd returns false.
     */
    private boolean showad, adcode;
    /**
     * True while the floating window is open; after that it also tracks whether its content card
     * is visible. The float click handler flips it.
     */
    public static boolean showxfc;
    public static boolean isInDragArea;
    private Switch xfckg;

    /**
     * Both IDs are filled from the server reply: APPID starts the SDK and JLID names the rewarded
     * ad unit in each request.
     */
    private String APPID, JLID;
    private String dayadswitch;

    /**
     * dayads is the daily target, thisads counts ads rewarded so far, thiserrads counts failures,
     * and errads is the failure cap (at least 1) at which the app unlocks anyway.
     */
    private int dayads;
    private int thisads;
    private int thiserrads;
    private int errads;

    private String cacheswitch;
    /**
     * Marker file whose existence means today's daily ads are done; the date is part of the name,
     * so a new day yields a new name and ads are asked for again.
     */
    private String YmdFile;

    private int year, month, day;

    // 广告流程标记位
    private boolean isDayAdMode = false;
    /**
     * Number of rewarded ads needed: dayads in daily mode, 1 in per-open mode, and 0 until the
     * config arrives.
     */
    private int adTargetCount = 0;
    private String adDialogMsg = "";
    /**
     * Guards against a second SDK request while one ad is loading or playing, because loadAd is
     * reached from several delayed paths.
     */
    private boolean isAdLoading = false;
    private boolean adRewardReceived = false; // 标记是否已收到奖励回调
    private MD3AlertDialog dialog;

    // 激励广告
    private HJAdsSdkReward rewardVideoAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup and setContentView must come before the findViewById calls below, which
        // return null without a layout.
        super.onCreate(savedInstanceState);


        getWindow().setStatusBarColor(getColor(R.color.white));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);// 浅色状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置状态栏背景颜色
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
        setContentView(R.layout.main);
        xfckg = findViewById(R.id.xfckg);
        syy = findViewById(R.id.syy);
        xyy = findViewById(R.id.xyy);
        ref = findViewById(R.id.ref);
        home = findViewById(R.id.home);
        end = findViewById(R.id.end);
        handler = new Handler(Looper.getMainLooper());

        // app.txt must hold JSON with appurl, api and appver; malformed JSON ends in a
        // RuntimeException and the activity crashes on start.
        String text = AssetUtils.readFileFromAssets(this, "app.txt");
        try {
            JSONObject jsonObject = new JSONObject(text);
            appurl = jsonObject.optString("appurl");
            api = jsonObject.optString("api");
            appver = jsonObject.optInt("appver");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Build.VERSION_CODES.O (API 26) = Android 8.0 Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDate date = LocalDate.now();
            year = date.getYear();//本年
            month = date.getMonthValue();//本月
            day = date.getDayOfMonth();//本日
        }
        // The name joins year, month and day with "-". Below Android 8.0 the three fields keep
        // their default 0, so the name is always "0-0-0.txt".
        YmdFile = getExternalFilesDir(null) + "/Ymd/" + year + "-" + month + "-" + day + ".txt";
        // CustomBrowser takes the WebView and reports page and download events back to this
        // activity through the BrowserListener methods below.
        webview = findViewById(R.id.webview);
        lineprogress = findViewById(R.id.lineprogress);

        // Initialize CustomBrowser
        customBrowser = new CustomBrowser(this, webview);
        customBrowser.setBrowserListener(this);

        // Enable external app launching
        customBrowser.setAllowLaunchExternalApps(true);

        // Load the configured URL
        customBrowser.loadUrl(appurl);

        // JavaScript and DOM storage are on for the web app, and all zoom is off.
        WebSettings webSettings = webview.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        // upapp fetches the server config that drives the ads, and setwebviewJavascript installs
        // the handlers for JS alert, confirm and prompt dialogs.
        setnavTool();

        upapp();

        addqd();

        setwebviewJavascript();

        showxfc(this);

        setupLongPressImageSave();
    }

    /**
     * 设置长按保存图片/视频功能
     */
    private void setupLongPressImageSave() {
        // Returning false leaves the long press to the WebView's default handling; returning true
        // consumes it after the dialog is shown.
        webview.setOnLongClickListener(v -> {
            WebView.HitTestResult result = webview.getHitTestResult();
            if (result == null) {
                return false;
            }
            int type = result.getType();
            // For image and link hits, getExtra carries the target URL; without one there is
            // nothing to open.
            String imageUrl = result.getExtra();
            if (imageUrl == null || imageUrl.isEmpty()) {
                return false;
            }

            // An image is known from the hit type; anything else counts as video only when the URL
            // path ends in a known video extension.
            boolean isImage = (type == WebView.HitTestResult.IMAGE_TYPE ||
                    type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
            boolean isVideo = isVideoUrl(imageUrl);
            if (!isImage && !isVideo && type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                isVideo = isVideoUrl(imageUrl);
            }

            if (!isImage && !isVideo) {
                return false;
            }

            String mediaType = isImage ? "图片" : "视频";
            // Saving does not download in-app; the URL is handed to the system browser, which does
            // the viewing or downloading.
            new AlertDialog.Builder(this)
                    .setTitle("保存" + mediaType)
                    .setMessage("是否跳转浏览器查看/下载此" + mediaType + "？")
                    .setPositiveButton("保存", (dialog, which) -> {
                        BrowserUtils.openInSystemBrowser(this, imageUrl);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        });
    }

    /**
     * 判断 URL 是否为视频（忽略查询参数和锚点）
     */
    private boolean isVideoUrl(String url) {
        // Example: "clip.MP4?t=1#x" lowercases to "clip.mp4?t=1#x", with '?' at 8 and '#' at 12.
        // The '#' lies beyond the cut, so the path is "clip.mp4" and the result is true.
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        int queryIndex = lower.indexOf('?');
        int fragmentIndex = lower.indexOf('#');
        int pathEnd = lower.length();
        // The path ends at the earlier of '?' and '#', so query values such as "x.mp4" in
        // "a?f=x.mp4" are not matched.
        if (queryIndex > 0) {
            pathEnd = queryIndex;
        }
        if (fragmentIndex > 0 && fragmentIndex < pathEnd) {
            pathEnd = fragmentIndex;
        }
        String path = lower.substring(0, pathEnd);
        return path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".ogg")
                || path.endsWith(".mov") || path.endsWith(".avi") || path.endsWith(".mkv")
                || path.endsWith(".m3u8") || path.endsWith(".ts") || path.endsWith(".flv")
                || path.endsWith(".wmv") || path.endsWith(".3gp");
    }

    /**
     * 检查网络连接是否可用
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // With no active network the capabilities lookup yields null and the result is false. Only
        // a network with the INTERNET capability counts as online.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * 加载激励广告
     */
    private void loadAd() {
        // A call that arrives while an ad is in progress is dropped, not queued; the running ad's
        // own callbacks continue the flow.
        if (isAdLoading) {
            Log.d("AdManager", "广告正在加载/播放中，跳过重复请求");
            return;
        }
        // While offline, this retries every 5 seconds and shows a note in the dialog. The note
        // replaces the previous message, so it does not pile up because adDialogMsg itself is not
        // changed.
        if (!isNetworkAvailable()) {
            Log.d("AdManager", "设备未联网，等待网络恢复...");
            runOnUiThread(() -> updateAdDialogMsg(adDialogMsg + "\n未检测到网络连接，请连接网络后等待..."));
            handler.postDelayed(this::loadAd, 5000);
            return;
        }
        // Clearing adRewardReceived here lets onVideoAdClosed tell a completed view from an early
        // close for this ad only.
        isAdLoading = true;
        adRewardReceived = false;

        // Each call builds a new reward ad object and listener; SDK callbacks may run off the UI
        // thread, which is why the dialog and toast work below goes through runOnUiThread.
        rewardVideoAd = new HJAdsSdkReward(this,
                new HJRewardAdRequest(JLID, null, null),
                new HJOnAdsSdkRewardListener() {
                    @Override
                    public void onVideoAdLoadSuccess(String message) {
                        Log.d("AdManager", "广告加载成功：" + message);
                        // The ad plays as soon as loading succeeds, and isAdLoading stays true
                        // until a reward, close or error callback.
                        showAd();
                    }

                    @Override
                    public void onVideoAdPlayEnd() {
                        Log.d("AdManager", "广告播放结束");
                    }

                    @Override
                    public void onVideoAdPlayStart() {
                        Log.d("AdManager", "广告开始播放");
                    }

                    @Override
                    public void onVideoAdClicked() {
                        Log.d("AdManager", "广告被点击");
                    }

                    @Override
                    public void onVideoRewarded(String message, HJRewardVerify rewardVerify) {
                        // The reward decides success. Any failure still pending from an earlier
                        // close is cancelled so that one ad is not counted both as watched and as
                        // failed.
                        adRewardReceived = true;
                        isAdLoading = false;
                        if (pendingCloseFailure != null && handler != null) {
                            handler.removeCallbacks(pendingCloseFailure);
                            pendingCloseFailure = null;
                            Log.d("AdManager", "已取消延迟关闭判定，以 onVideoRewarded 为准");
                        }
                        Log.d("AdManager", "onVideoRewarded 回调，观看广告生效");
                        onAdWatchComplete();
                    }

                    @Override
                    public void onVideoAdClosed() {
                        Log.d("AdManager", "广告关闭");
                        // The failure is delayed one second so that a reward callback arriving
                        // after the close can still cancel it through pendingCloseFailure.
                        if (!adRewardReceived) {
                            isAdLoading = false;
                            pendingCloseFailure = () -> {
                                pendingCloseFailure = null;
                                Log.d("AdManager", "延迟判定：用户提前关闭广告，未收到奖励");
                                // 用户提前关闭：走失败重试流程（会检查是否达到 errads 上限）
                                onAdFailed("请完整观看广告以获得服务", 1500);
                            };
                            if (handler != null) handler.postDelayed(pendingCloseFailure, 1000);
                        } else {
                            Log.d("AdManager", "广告关闭，奖励已处理，无需额外操作");
                        }
                    }

                    @Override
                    public void onVideoAdLoadError(HJAdError error, String message) {
                        Log.d("AdManager", "广告加载错误：" + error.toString());
                        isAdLoading = false;
                        onAdFailed("广告加载失败", 2000);
                    }

                    @Override
                    public void onVideoAdPlayError(HJAdError error, String message) {
                        Log.d("AdManager", "广告播放错误：" + error.toString());
                        isAdLoading = false;
                        onAdFailed("广告播放失败", 2000);
                    }
                });
        rewardVideoAd.loadAd();
    }

    /**
     * 显示广告
     */
    private void showAd() {
        // A load success without a ready ad is counted as a failure, so it uses the same retry and
        // unlock cap.
        if (rewardVideoAd != null && rewardVideoAd.isReady()) {
            rewardVideoAd.show(new HashMap<>());
        } else {
            Log.w("AdManager", "广告未就绪，无法播放，走失败重试");
            isAdLoading = false;
            onAdFailed("广告未就绪", 2000);
        }
    }

    /**
     * 判断是否需要显示广告
     */
    private boolean needShowAd() {
        // After unlocking, or when the server asked for no ads, this is always false. Daily mode
        // applies only when dayad is exactly "ok", and then ads are needed while today's marker
        // file is missing.
        if (!showad || adcode) return false;
        if ("ok".equals(dayadswitch)) {
            // 每日广告模式：检查是否已写入文件
            return !FileUtils.fileExists(YmdFile);
        }
        // 逐次广告模式：每次打开都需要观看
        return true;
    }

    /**
     * 广告观看成功回调
     */
    private void onAdWatchComplete() {
        // Example with dayads = 2: the first reward gives 1/2 and loads the next ad after 1 s; the
        // second gives 2/2, writes the marker file, sets adcode and closes the dialog.
        thisads++;
        Log.d("AdManager", "广告观看完成，当前第" + thisads + "/" + adTargetCount + "次");

        if (thisads >= adTargetCount) {
            // 全部完成
            runOnUiThread(() -> {
                // Only daily mode writes the marker, so per-open mode asks again on the next
                // launch.
                if (isDayAdMode) {
                    writeDayAdFile();
                    Toasty.success(this, "今日" + dayads + "个广告已全部观看完毕，感谢支持！", Toast.LENGTH_SHORT).show();
                } else {
                    Toasty.success(this, "广告观看完毕，感谢支持！", Toast.LENGTH_SHORT).show();
                }
                adcode = true;
                dismissAdDialog();
            });
        } else {
            // 还需要继续观看下一个广告
            runOnUiThread(() -> {
                updateAdDialogMsg(adDialogMsg + "\n广告观看进度：" + thisads + "/" + adTargetCount + "\n正在加载下一个广告...");
                if (handler != null) handler.postDelayed(this::loadAd, 1000);
            });
        }
    }

    // 延迟关闭判定任务（用户提前关闭广告但未收到奖励回调）
    private Runnable pendingCloseFailure;

    /**
     * 广告失败回调（加载失败 / 播放失败 / 用户提前关闭）
     * @param reason 失败原因描述
     * @param retryDelayMs 重试延迟
     */
    private void onAdFailed(String reason, long retryDelayMs) {
        // Failures accumulate across loads and are reset only when upapp starts a mode. Example
        // with errads = 3: failures 1 and 2 retry after retryDelayMs, and failure 3 unlocks the
        // app.
        thiserrads++;
        Log.d("AdManager", "广告失败次数：" + thiserrads + "/" + errads);
        if (thiserrads >= errads) {
            // 达到最大失败次数，自动放行
            runOnUiThread(() -> {
                Toasty.warning(this, "失败" + thiserrads + "次，已自动解锁", Toast.LENGTH_LONG).show();
                adcode = true;
                dismissAdDialog();
            });
        } else {
            // 未达最大失败次数，继续重试
            runOnUiThread(() -> updateAdDialogMsg(adDialogMsg + "\n" + reason + "(" + thiserrads + "/" + errads + ")，正在重试..."));
            if (handler != null) handler.postDelayed(this::loadAd, retryDelayMs);
        }
    }

    /**
     * 写入每日广告完成文件
     */
    private void writeDayAdFile() {
        // Only the file's existence is checked elsewhere; the text just records the date, the
        // count and a timestamp.
        String content = year + "-" + month + "-" + day + " completed, ads=" + dayads + ", time=" + System.currentTimeMillis();
        boolean success = FileUtils.createFile(YmdFile, content);
        Log.d("AdManager", "写入每日广告文件：" + YmdFile + " 结果：" + success);
    }

    /**
     * 更新广告弹窗消息（实时显示进度）
     */
    private void updateAdDialogMsg(String msg) {
        // The dialog is created later on the UI thread and may already be closed, so updates
        // without a visible dialog are dropped.
        if (dialog != null && dialog.isShowing()) {
            dialog.updateMessage(msg);
        }
    }

    /**
     * 安全关闭广告弹窗
     */
    private void dismissAdDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showxfc(Context context) {
        // Each tap either asks for overlay permission or toggles the floating window, and the
        // switch is set by hand to match the result.
        findViewById(R.id.xfckg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without overlay permission the switch is reset and a permission request is made.
                // The result callback only reports a refusal and does not open the window, so
                // another tap is needed after permission is granted.
                if (!PermissionUtils.checkPermission(context)) {
                    xfckg.setChecked(false);
                    Toast.makeText(context, "请开启悬浮窗权限", Toast.LENGTH_SHORT).show();
                    PermissionUtils.requestPermission(main.this, new OnPermissionResult() {
                        @Override
                        public void permissionResult(boolean isOpen) {
                            if (!isOpen) Toast.makeText(context, "未开启悬浮窗权限", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    // The tag "xfc" is the key that every isShow and dismiss call in this class
                    // uses for this window.
                    if (EasyFloat.isShow("xfc")) {
                        EasyFloat.dismiss("xfc", false);
                        showxfc = false;
                        xfckg.setChecked(false);
                    } else {
                        // showxfc is set true before the window shows, so the first click on the
                        // float hides the content card.
                        xfckg.setChecked(true);
                        showxfc = true;
                        EasyFloat.with(context)
                                .setLayout(R.layout.xfc)
                                .setGravity(Gravity.CENTER)
                                .setDragEnable(false)
                                .setShowPattern(ShowPattern.ALL_TIME)
                                .hasEditText(true)//修复软键盘遮挡
                                .setTag("xfc")
                                .registerCallbacks(new OnFloatCallbacks() {
                                    @Override
                                    public void createdResult(boolean b, @Nullable String s, @Nullable View view) {
                                        // 设置WindowManager标志
                                        try {
                                            // Clearing FLAG_NOT_FOCUSABLE lets the float take
                                            // keyboard focus for its web inputs, and
                                            // FLAG_NOT_TOUCH_MODAL passes touches outside it to
                                            // the windows below; the changed params take effect
                                            // only after updateViewLayout.
                                            if (view != null && view.getLayoutParams() instanceof WindowManager.LayoutParams) {
                                                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();

                                                // 移除阻止获取焦点的标志
                                                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                                                // 窗口外的触摸事件交给下层窗口
                                                layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

                                                // 应用更新后的布局参数
                                                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                                if (wm != null) {
                                                    wm.updateViewLayout(view, layoutParams);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e("AdManager", "悬浮窗标志设置失败", e);
                                        }
                                        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) View drag = view.findViewById(R.id.drag);
                                        
                                        // 使用 FloatDragHelper 统一处理拖动和点击事件
                                        FloatDragHelper dragHelper = new FloatDragHelper("xfc", main.this);
                                        // FloatDragHelper uses the drag handle both to move the
                                        // float and to report taps, and those taps go to the click
                                        // listener set below.
                                        drag.setOnTouchListener(dragHelper.getDragTouchListener());

                                        // Assigning the static here replaces any earlier floating
                                        // WebView, and the buttons below act on this field.
                                        xfcweb = view.findViewById(R.id.xfcwebview);

                                        view.findViewById(R.id.xfc_syy).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // These buttons work like the main navigation bar,
                                                // but on the floating WebView.
                                                xfcweb.goBack();
                                            }
                                        });
                                        view.findViewById(R.id.xfc_xyy).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                xfcweb.goForward();
                                            }
                                        });

                                        view.findViewById(R.id.xfc_ref).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                xfcweb.loadUrl(xfcweb.getUrl());
                                            }
                                        });
                                        view.findViewById(R.id.xfc_home).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                xfcweb.loadUrl(appurl);
                                            }
                                        });

                                        view.findViewById(R.id.xfc_end).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                EasyFloat.dismiss("xfc");
                                                xfckg.setChecked(false);
                                            }
                                        });


                                        CardView showcard = view.findViewById(R.id.showcard);
                                        
                                        // 点击悬浮按钮时切换内容卡片的显示
                                        dragHelper.setOnFloatClickListener(v -> {
                                            // The card's visibility follows showxfc, so each tap
                                            // on the float flips both together.
                                            if (showxfc) {
                                                showcard.setVisibility(View.GONE);
                                                showxfc = false;
                                            } else {
                                                showcard.setVisibility(View.VISIBLE);
                                                showxfc = true;
                                            }
                                        });

                                        CardView closexfc = view.findViewById(R.id.closexfc);
                                        closexfc.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                EasyFloat.dismiss("xfc", false);
                                            }
                                        });

                                        new xfc(xfcweb, main.this, view);


                                    }

                                    @Override
                                    public void show(@Nullable View view) {

                                    }

                                    @Override
                                    public void hide(@Nullable View view) {

                                    }

                                    @Override
                                    public void dismiss() {

                                    }

                                    @Override
                                    public void touchEvent(@Nullable View view, @Nullable MotionEvent motionEvent) {

                                    }

                                    @Override
                                    public void drag(@Nullable View view, @Nullable MotionEvent motionEvent) {

                                    }

                                    @Override
                                    public void dragEnd(@Nullable View view) {

                                    }
                                }).show();
                    }
                }

            }
        });

    }

    private void setwebviewJavascript() {


        // Returning true from each handler means the app shows its own dialog and must complete
        // result through confirm or cancel; otherwise the page's script stays blocked.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // 自定义的JS输入提示框
                AlertDialog.Builder builder = new AlertDialog.Builder(main.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                final EditText input = new EditText(main.this);
                if (defaultValue != null) {
                    input.setText(defaultValue);
                }
                builder.setView(input);
                // The prompt answers with whatever text is in the field, which starts as
                // defaultValue when one is given.
                builder.setPositiveButton("确定", (dialog, which) -> {
                    String value = input.getText().toString();
                    result.confirm(value);
                });
                builder.setNegativeButton("取消", (dialog, which) -> result.cancel());
                builder.show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(main.this)
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(main.this)
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .show();
                return true;
            }
        });

    }


    private void addqd() {
        // Posting to the main looper from onCreate delays the request until onCreate has returned.
        handler.post(() -> {
            // This request is sent without waiting for the answer: its response is closed unread
            // and its failure is ignored.
            final Request request = new Request.Builder()
                    .get()
                    .url(api + "qd.php")//请求接口。如果需要传参拼接到接口后面。
                    .build();//创建Request 对象
            final Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                }
            });

        });


    }

    private void upapp() {
        // OkHttp runs the callbacks on a background thread, so UI work goes through runOnUiThread
        // or handler.
        handler.post(() -> {
            final Request request = new Request.Builder()
                    .get()
                    .url(api + "api.json")//请求接口。如果需要传参拼接到接口后面。
                    .build();//创建Request 对象
            final Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Without the config there is no ad ID and no ad flow, so the only choice
                    // offered is to close the app. After onDestroy there is no screen to ask on.
                    if (handler == null) return;
                    runOnUiThread(() -> new MaterialDialog(main.this).setMessage("无法连接到服务器！清退出软件重试！").setButton1("确认", view -> finish()).show());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 此处是回调结果
                    try {
                        // getString throws when adid, jlid or ad is missing; the catch below then
                        // shows an error toast and no ad flow starts. Fields set before the
                        // missing key keep their values.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // 服务器获取广告ID
                        APPID = jsonObject.getString("adid").trim();
                        errads = jsonObject.optInt("errads", 3);//广告失败跳过次数
                        // 防止服务器未配置 errads 或配置为 0 导致广告逻辑死循环
                        if (errads <= 0) {
                            errads = 3;
                            Log.w("AdManager", "errads 配置无效，已兜底为 3");
                        }
                        // An answer that arrives after onDestroy is dropped.
                        if (handler == null) return;
                        // 初始化 HJAdsSdk
                        handler.post(() -> {
                            // SDK start is posted to the main thread; loadAd runs only after the
                            // 1.5 s delay on that same handler, so the SDK is started first.
                            HJAdsSdk mHJAdsSdk = HJAdsSdk.sharedAds();
                            mHJAdsSdk.setPersonalizedAdvertisingOn(true);
                            mHJAdsSdk.startWithAppId(getApplication(), APPID);
                        });

                        JLID = jsonObject.getString("jlid").trim();

                        Log.d("mainkeydown", String.valueOf(jsonObject));
                        // 自定义弹窗开关
                        JSONObject dlags = new JSONObject(jsonObject.optString("dlags", "{}"));
                        // These switches use contains, so any value that includes "ok" turns the
                        // feature on.
                        if (dlags.optString("kg").contains("ok")) {
                            antText = dlags.optString("text");
                            btnaname = dlags.optString("btnaname");
                            btnbname = dlags.optString("btnbname");
                            btnalink = dlags.optString("btna");
                            btnblink = dlags.optString("btnb");
                            runOnUiThread(() -> CustomDialog.show(main.this,antText,btnaname,btnalink,btnbname,btnblink));
                        }
                        // 广告开关
                        String adswitch = jsonObject.getString("ad").trim();
                        dayadswitch = jsonObject.optString("dayad");
                        dayads = jsonObject.optInt("dayads");
                        // 缓存开关
                        cacheswitch = jsonObject.optString("cache");
                        // LOAD_NO_CACHE makes the WebView skip its cache and always load from the
                        // network.
                        if (cacheswitch.contains("ok")){
                            runOnUiThread(() -> webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE));
                        }


                        // 每日广告：存在配置文件则不弹窗；不存在则弹窗并要求看 dayads 个广告
                        // 逐次广告：每次打开都弹窗并要求看 1 个广告
                        if (dayadswitch.contains("ok")) {
                            // thisads and thiserrads are reset before the mode starts, so progress
                            // and the failure cap begin at 0 for this launch.
                            if (!FileUtils.fileExists(YmdFile)) {
                                // 今日未观看过每日广告，需要启动看广告流程
                                showad = true;
                                isDayAdMode = true;
                                adTargetCount = dayads;
                                thisads = 0;
                                thiserrads = 0; // 广告失败计数从 0 开始
                                adDialogMsg = jsonObject.optString("daytext");
                                runOnUiThread(() -> {
                                    dialog = new MD3AlertDialog(main.this, adDialogMsg + "\n请稍等...正在请求广告(0/" + dayads + ")");
                                    dialog.show();
                                });
                                // The 1.5 s delay lets the dialog posted above appear before
                                // startAdFlow tries to update it.
                                handler.postDelayed(() -> startAdFlow(), 1500);
                            }
                            // 若文件存在 => 今日已看完，自动放行
                        } else if (adswitch.contains("ok")) {
                            // 逐次广告 - 每次打开都需要看 1 个广告
                            showad = true;
                            isDayAdMode = false;
                            adTargetCount = 1;
                            thisads = 0;
                            thiserrads = 0; // 广告失败计数从 0 开始
                            adDialogMsg = jsonObject.optString("adtext");
                            // A missing adtext falls back to a fixed thank-you message, because
                            // the dialog text is built from adDialogMsg.
                            if (adDialogMsg.isEmpty()) adDialogMsg = "请观看广告，感谢支持！";
                            runOnUiThread(() -> {
                                dialog = new MD3AlertDialog(main.this, adDialogMsg + "\n请稍等...正在请求广告...");
                                dialog.show();
                            });
                            handler.postDelayed(() -> startAdFlow(), 1500);
                        }


                        // A missing ver reads as 0, so an update is forced only when the server's
                        // number is larger than appver. The update opens link in the system
                        // browser and closes this activity.
                        int ver = jsonObject.optInt("ver");
                        Log.d("mainkeydown", "onResponse: " + ver);
                        if (ver > appver) {
                            runOnUiThread(() -> {
                                Toasty.warning(main.this, jsonObject.optString("text"), Toast.LENGTH_LONG, true).show();
                                BrowserUtils.openInSystemBrowser(main.this, jsonObject.optString("link"));
                                finish();
                            });
                        }
                    } catch (JSONException e) {
                        Log.e("AdManager", "API 返回数据解析失败", e);
                        runOnUiThread(() -> Toasty.error(main.this, "配置加载失败，请检查网络后重试", Toast.LENGTH_LONG).show());
                    }
                }
            });

        });


    }

    /**
     * 启动广告流程
     * 检查广告条件、检查网络、加载广告
     */
    private void startAdFlow() {
        // Checks again when the delayed task runs, because the app may have been unlocked in the
        // meantime.
        if (!needShowAd()) {
            dismissAdDialog();
            return;
        }
        if (!isNetworkAvailable()) {
            Log.d("AdManager", "设备未联网，等待网络恢复后开始广告流程");
            updateAdDialogMsg(adDialogMsg + "\n未检测到网络连接，请连接网络...");
            // While offline, the whole flow is retried every 5 seconds until a network appears.
            handler.postDelayed(this::startAdFlow, 5000);
            return;
        }
        Log.d("AdManager", "开始广告流程，目标：" + adTargetCount + "次，模式：" + (isDayAdMode ? "每日广告" : "每次广告"));
        loadAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start showad is still false, so this returns at once; it acts only when
        // returning to the foreground with ads still owed and none in progress.
        if (!needShowAd() || isAdLoading || adcode || thisads >= adTargetCount) return;
        // 页面切回前台时，如果广告未完成，继续下一个要看的广告
        handler.postDelayed(() -> {
            // State is checked again after 500 ms, since a callback may have finished or started
            // an ad meanwhile. A new dialog is made only if none is showing.
            if (!needShowAd() || isAdLoading || adcode || thisads >= adTargetCount) return;
            if (dialog == null || !dialog.isShowing()) {
                runOnUiThread(() -> {
                    dialog = new MD3AlertDialog(main.this, adDialogMsg + "\n正在加载广告(" + thisads + "/" + adTargetCount + ")...");
                    dialog.show();
                });
            }
            handler.postDelayed(() -> startAdFlow(), 1500);
        }, 500);
    }

    private void setnavTool() {
        syy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.goBack();
            }
        });
        xyy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.goForward();
            }
        });
        ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload loads the current URL again through loadUrl.
                webview.loadUrl(webview.getUrl());
            }
        });
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.loadUrl(appurl);
            }
        });
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating window is shown independently of this activity, so it is dismissed
                // before finishing.
                if (EasyFloat.isShow("xfc")) EasyFloat.dismiss("xfc");
                finish();
            }
        });
    }

    @Override
    public void onPageStarted(String url) {
        lineprogress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        // INVISIBLE hides the bar but keeps its layout space, so the page does not shift when
        // loading starts again.
        lineprogress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageError(String message) {
    }

    @Override
    public void onDownloadTriggered(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // 下载文件时返回系统浏览器下载
        BrowserUtils.openInSystemBrowser(this, url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("mainkeydown", String.valueOf(keyCode));

        // Example: a press at 0 ms goes back and sets endkey to 2; a second press before the reset
        // at 500 ms finishes the activity. A press after 500 ms goes back again. The reset is
        // timed from each press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (endkey >= 2) {
                finish();
            } else {
                webview.goBack();
            }
            endkey++;
            handler.postDelayed(() -> endkey = 1, 500);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 页面销毁时清理所有引用，避免内存泄漏
     */
    @Override
    protected void onDestroy() {
        // 清理延迟广告失败任务
        if (pendingCloseFailure != null && handler != null) {
            // This is removed by reference first; removeCallbacksAndMessages(null) below also
            // clears every other posted task, such as ad retries and back-key resets.
            handler.removeCallbacks(pendingCloseFailure);
            pendingCloseFailure = null;
        }
        // 清理 Handler 回调
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // 关闭进行中的广告弹窗
        dismissAdDialog();
        // 关闭悬浮窗
        if (EasyFloat.isShow("xfc")) {
            EasyFloat.dismiss("xfc");
        }
        // 销毁WebView，防止内存泄漏
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
        // Nulling handler is the signal the OkHttp callbacks check so that late answers do
        // nothing.
        handler = null;
        // 释放激励广告引用
        rewardVideoAd = null;
        super.onDestroy();
    }

}
