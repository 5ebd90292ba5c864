/*
 * Configures the floating window's WebView. A plain WebViewClient keeps navigation inside it, and
 * zoom and wide viewport are off. JavaScript, including window opening, and DOM storage are on.
 * main.appurl is loaded at construction.
 */
package com.miberen.pro;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 悬浮窗里的浏览器：设置与主页面相同，页面在悬浮窗内打开，并载入 main.appurl。 */
public class xfc {

    public xfc(WebView webView, Activity activity, View floatView) {
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl(main.appurl);
    }
}
