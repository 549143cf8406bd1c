/*
 * Checks how a started MainActivity answers its WebView's requests under Robolectric. load takes
 * the WebView out of the activity's content view and calls its WebViewClient directly with a
 * request built by request. read drains a response body so it can be compared with the bundled
 * asset, and UpdateTest and SignedContentTest reuse load and read.
 */
package com.dormedex.glassrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MainActivity serves its WebView's requests from the bundled signed content. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Asks a started MainActivity's WebViewClient for a URL, as the WebView would. */
    static WebResourceResponse load(MainActivity activity, String method, String url) {
        // setContentView makes the WebView the only child of the android.R.id.content frame, so
        // child 0 is that WebView.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow keeps the client given to setWebViewClient, so this reaches the same
        // shouldInterceptRequest the WebView would call.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(method, url));
    }

    /**
     * A main-frame request with no headers, gesture or redirect; only the method and URL vary.
     */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The stream is closed even when reading throws.
     */
    static byte[] read(InputStream in) throws Exception {
        try (InputStream src = in) { return src.readAllBytes(); }
    }

    @Test
    public void startServesBundledContent() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebResourceResponse root = load(activity, "GET", "https://localhost/");
        assertEquals(200, root.getStatusCode());
        assertEquals("text/html", root.getMimeType());
        // Build 1 is the content bundled with the app, before any update.
        assertEquals("1", root.getResponseHeaders().get("X-DormeDex-Content-Build"));
        assertArrayEquals(read(RuntimeEnvironment.getApplication().getAssets().open("web/index.html")),
                read(root.getData()));

        // A path on the host that the manifest does not list gets a 404 rather than null.
        assertEquals(404, load(activity, "GET", "https://localhost/unlisted.html").getStatusCode());
        // Null from shouldInterceptRequest leaves the WebView to load the request itself, which is
        // what other hosts and non-GET methods get.
        assertNull(load(activity, "GET", "https://elsewhere.example/"));
        assertNull(load(activity, "POST", "https://localhost/"));
    }
}
