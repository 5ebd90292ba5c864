/*
 * Installs its own WebViewClient and DownloadListener on the WebView in the constructor, replacing
 * any set earlier. Page start, page finish, main-frame errors and downloads go to one optional
 * BrowserListener. Every callback reads the listener field when it fires, so the listener may be
 * set or swapped after construction. http and https links stay in the WebView. Other schemes
 * become ACTION_VIEW intents only after setAllowLaunchExternalApps(true), and when no app handles
 * them this is reported through onPageError.
 */
package com.miberen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 包装 WebView：页面开始、结束、出错和下载都交给 BrowserListener；
 * 允许时，非网页链接（tel:、mailto:、应用自己的 scheme）交给能处理它的应用打开。
 */
public class CustomBrowser {

    public interface BrowserListener {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onPageError(String message);

        void onDownloadTriggered(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
    }

    private final Activity activity;
    private final WebView webView;
    private BrowserListener listener;
    private boolean allowLaunchExternalApps;

    public CustomBrowser(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) listener.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are reported, so a broken image or script on a loaded
                // page raises no page error.
                if (listener != null && request.isForMainFrame()) listener.onPageError(String.valueOf(error.getDescription()));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The newer overload delegates to the string one with the request URL, so both
                // paths run the same scheme check.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = Uri.parse(url).getScheme();
                // Returning false lets the WebView load the URL itself. With external apps off,
                // non-web links also go this way. With the flag on, "tel:10086" takes the intent
                // path and returns true.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || !allowLaunchExternalApps) {
                    return false;
                }
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    if (listener != null) listener.onPageError("没有可以打开此链接的应用：" + url);
                }
                // Returns true even when no app was found, so the WebView never tries to render
                // the non-web URL.
                return true;
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (listener != null) listener.onDownloadTriggered(url, userAgent, contentDisposition, mimeType, contentLength);
        });
    }

    public void setBrowserListener(BrowserListener listener) {
        this.listener = listener;
    }

    public void setAllowLaunchExternalApps(boolean allow) {
        this.allowLaunchExternalApps = allow;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
