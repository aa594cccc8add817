/*
 * Launches the activity and checks that it opens HOME and serves that page from its own host
 * through request interception, as UTF-8 HTML with a require-corp embedder policy. A missing asset
 * on the app host gets 404. A request to any other host is not intercepted (null), so the WebView
 * loads it itself.
 */
package com.evleza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test public void launchLoadsHomeAndServesItsAssets() throws Exception {
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.HOME, shadowOf(Start.web(a)).getLastLoadedUrl());
        WebResourceResponse page = Start.serve(a, "https://" + MainActivity.HOST + "/");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals("require-corp", page.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<title>Hisaab</title>"));

        assertEquals(404, Start.serve(a, "https://" + MainActivity.HOST + "/app.js").getStatusCode());
        assertNull(Start.serve(a, "https://example.com/index.html"));
    }
}
