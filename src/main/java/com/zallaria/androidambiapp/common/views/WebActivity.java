package com.zallaria.androidambiapp.common.views;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Help screen started by the main screen's help button: the help page shipped in the assets.
 */
public class WebActivity extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/help.html");
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
