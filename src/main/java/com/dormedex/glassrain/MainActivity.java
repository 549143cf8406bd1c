package com.dormedex.glassrain;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/** Shows the signed content in a WebView; a staged build is applied when the app is reopened. */
public final class MainActivity extends Activity {
    /** The content server. "localhost" points it at this machine; a release sets its own. */
    static final String HOST = "localhost";
    /** Development Ed25519 public key; its private half is DEV_KEY_SEED in UpdateTest. */
    static final String PUBLIC_KEY = "FvvGWUE9lC/E/ML9fnNjvBXSwCYnKtX+Zvc80/W0UcA=";

    private SignedContent content;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new SignedContent(this, HOST, PUBLIC_KEY, new HashMap<>());
        web = new WebView(this);
        // The served content is a web app with scripts and a service worker.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return content.intercept(request);
            }
        });
        setContentView(web);
        web.loadUrl("https://" + HOST + "/");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (content.applyPending()) web.reload();
        content.checkForUpdate();
    }
}
