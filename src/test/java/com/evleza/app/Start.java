/*
 * Drives MainActivity under Robolectric and reads back what it did through its WebView's shadow:
 * the last loaded URL, the AndroidBridge interface, the last evaluated script and the
 * WebViewClient. The start test launches from the launcher intent, feeds the loaded URL back to
 * the client's shouldInterceptRequest as a GET, and prints the status, MIME type and page title.
 * Every helper needs an activity already set up by launch.
 */
package com.evleza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays Android and launches MainActivity from the launcher, then plays the web
 * engine for the page's first request through MainActivity's own WebViewClient and prints what came back.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String url = shadowOf(web(a)).getLastLoadedUrl();
        WebResourceResponse r = serve(a, url);
        // The lazy group stops at the first closing tag, so only the first title is taken, and the
        // bytes are decoded as UTF-8 whatever encoding the response names.
        Matcher t = Pattern.compile("<title>(.*?)</title>").matcher(new String(r.getData().readAllBytes(), "UTF-8"));
        System.out.println(url + " -> " + r.getStatusCode() + " " + r.getMimeType() + ", title: " + (t.find() ? t.group(1) : ""));
    }

    static MainActivity launch(Intent it) {
        // setClass gives the launcher intent, which names only an action and a category, its
        // component; setup() then runs create, start, resume and makes the views visible.
        return Robolectric.buildActivity(MainActivity.class, it.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /**
     * Expects the WebView to be the first child of android.R.id.content; any other first child
     * makes the cast throw ClassCastException.
     */
    static WebView web(Activity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    static MainActivity.Bridge bridge(Activity a) { return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("AndroidBridge"); }
    static String js(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }
    /** Lets other threads work, then runs what they posted to the main looper. */
    static void idle() throws InterruptedException {
        // The sleep gives background executors time to post; await allows 200 rounds, so about
        // five seconds of sleeping.
        Thread.sleep(25);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    /** Runs the main looper until the page is called anew with the given start. */
    static String await(Activity a, String start) throws InterruptedException {
        String before = js(a);
        // Compares by reference, so a re-evaluation counts as new only if it passes a different
        // String object; after 200 rounds it returns whatever was last evaluated.
        for (int i = 0; i < 200 && (js(a) == null || js(a) == before || !js(a).startsWith(start)); i++) idle();
        return js(a);
    }
    /** Plays the system's permission dialog: what was asked for last is refused. Gives the permission asked for. */
    static String refuse(MainActivity a, int code) {
        // Must follow a permission request, since the shadow records only the last one asked.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        a.onRequestPermissionsResult(code, asked, new int[]{ android.content.pm.PackageManager.PERMISSION_DENIED });
        return asked[0];
    }
    /** Plays the web engine: the page has loaded. */
    static void ready(Activity a) { shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), MainActivity.HOME); }

    /** The web engine's request for a URL, as MainActivity's WebViewClient answers it. */
    static WebResourceResponse serve(Activity a, String url) {
        final Uri u = Uri.parse(url);
        // Sends a main-frame GET with no headers, gesture or redirect; a null answer means the
        // client leaves the load to the engine.
        return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
    }
}
