package com.veldavan.face.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The sign-in page the service asks for instead of the face result (Z5146): the page at the
 * "alipay_auth_url" extra, in a WebView. The page ends through its JS bridge {@link #JS_BRIDGE}:
 * finish(errCode, responseData) returns them as RESULT_OK; back returns RESULT_CANCELED.
 */
public class AuthDegradeActivity extends Activity {

    public static final String JS_BRIDGE = "dtfAuth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AuthBridge(), JS_BRIDGE);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("alipay_auth_url"));
    }

    public class AuthBridge {
        @JavascriptInterface
        public void finish(final String errCode, final String responseData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent();
                    data.putExtra("errCode", errCode);
                    data.putExtra("responseData", responseData);
                    setResult(RESULT_OK, data);
                    AuthDegradeActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
