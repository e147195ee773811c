package com.veldavan.face.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The guide page's web view. The page talks to the loading screen through the JS bridge object
 * {@link #JS_BRIDGE}: agree() posts 905, agreeSuitable() 915, close() 906, log(msg) 907 and
 * loadError(msg) 908. The web view's clients post 920 with each URL reached and 921 with the
 * load progress.
 */
public class ToygerWebView extends WebView {

    public static final String JS_BRIDGE = "dtfGuide";

    private Handler handler;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public ToygerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new GuideBridge(), JS_BRIDGE);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                post(920, 0, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                post(921, newProgress, null);
            }
        });
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void post(int what, int arg1, Object obj) {
        if (handler != null) {
            Message msg = Message.obtain(handler, what, arg1, 0, obj);
            handler.sendMessage(msg);
        }
    }

    /**
     * What the guide page calls (JS: dtfGuide.agree() ...).
     */
    public class GuideBridge {
        @JavascriptInterface
        public void agree() {
            post(905, 0, null);
        }

        @JavascriptInterface
        public void agreeSuitable() {
            post(915, 0, null);
        }

        @JavascriptInterface
        public void close() {
            post(906, 0, null);
        }

        @JavascriptInterface
        public void log(String log) {
            post(907, 0, log);
        }

        @JavascriptInterface
        public void loadError(String msg) {
            post(908, 0, msg);
        }
    }
}
