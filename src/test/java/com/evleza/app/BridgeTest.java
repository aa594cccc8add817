/*
 * Robolectric tests drive MainActivity through its JavaScript bridge and check what reaches the
 * page, the system and other apps. Each test launches the activity with an intent, usually marks
 * the page ready, and calls Bridge methods as the page would. It then reads back the started
 * intent, a shadowed system service, or the last script the activity evaluated. Data that arrives
 * before the page is ready is held for the page's take calls; after Start.ready it is pushed as
 * script instead. The Printer shadow replaces PrintManager.print so a test can make printing
 * succeed or throw.
 */
package com.evleza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launches and then marks the page ready, for tests that only exercise calls made after the
     * page has loaded.
     */
    static MainActivity page(Intent it) { MainActivity a = Start.launch(it); Start.ready(a); return a; }

    @Test public void textAndJoinLinksAndOpenTargetsAreHandedIn() {
        // A share intent carrying both plain text and a hisaab_open target, launched before the
        // page is ready, so both are held for the take calls.
        MainActivity a = Start.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Dinner 1200")
            .putExtra("hisaab_open", "{\"t\":\"catch\"}"));
        assertEquals("Dinner 1200", Start.bridge(a).takeIncoming());
        // Each take call hands its value over once: the second call gets the empty string, not the
        // same text again.
        assertEquals("", Start.bridge(a).takeIncoming());
        assertEquals("{\"t\":\"catch\"}", Start.bridge(a).takeOpen());
        assertEquals("", Start.bridge(a).takeOpen());
        a = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("hisaab://join/AB12")));
        assertEquals("https://x/j/AB12", Start.bridge(a).takeIncoming());
        // Once the page is ready, a new intent is no longer queued: onNewIntent evaluates a
        // guarded call to window.onIncomingText with the text as a quoted string.
        Start.ready(a);
        a.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Taxi"));
        assertEquals("window.onIncomingText && window.onIncomingText(\"Taxi\")", Start.js(a));
    }

    @Test public void dataFileSurvivesARestart() {
        // Each launch creates a fresh activity, so reading the data back from a second one shows
        // it is kept outside the activity.
        MainActivity.Bridge br = Start.bridge(Start.launch(new Intent()));
        // Before any save, load gives the empty string, not null.
        assertEquals("", br.load());
        assertTrue(br.save("{\"trips\":[1]}"));
        // A second save replaces the first rather than appending, so load sees only [1,2].
        assertTrue(br.save("{\"trips\":[1,2]}"));
        assertEquals("{\"trips\":[1,2]}", Start.bridge(Start.launch(new Intent())).load());
    }

    /** The print service: takes the job, or refuses it. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static so the test can set the refusal before printing and read the attributes after;
         * both keep their values from one test to the next.
         */
        static PrintAttributes got;
        static RuntimeException refuse;
        @Implementation protected PrintJob print(String job, PrintDocumentAdapter doc, PrintAttributes attrs) {
            // With refuse set, print throws, and the activity must report that to the page as
            // onPrintFail.
            if (refuse != null) throw refuse;
            got = attrs;
            return null;
        }
    }

    @Test @Config(shadows = Printer.class) public void printRendersOffScreenThenPrints() throws Exception {
        MainActivity a = page(new Intent());
        // printView is private, so reflection reads the off-screen WebView the bridge renders
        // into.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("printView");
        f.setAccessible(true);
        // Two passes: the first with print accepted, the second with print throwing
        // IllegalStateException.
        for (RuntimeException refuse : new RuntimeException[]{ null, new IllegalStateException() }) {
            Printer.refuse = refuse;
            Start.bridge(a).printHtml("<h1>Goa</h1>", "Goa trip");
            WebView pv = (WebView) f.get(a);
            // printHtml does not print at once; it first loads the HTML into the off-screen view
            // with a base URL.
            assertEquals("<h1>Goa</h1>", shadowOf(pv).getLastLoadDataWithBaseURL().data);
            // Printing only starts when that view's client sees the page finish, so the test calls
            // onPageFinished itself.
            shadowOf(pv).getWebViewClient().onPageFinished(pv, "file:///android_asset/");
        }
        // got still holds the attributes from the first pass, because the throwing pass never
        // reaches the assignment; the job is laid out on A4.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, Printer.got.getMediaSize());
        assertEquals("window.onPrintFail && window.onPrintFail()", Start.js(a));
    }

    @Test public void openUrlTakesHttpsMailtoAndUpiOnly() {
        MainActivity a = page(new Intent());
        MainActivity.Bridge br = Start.bridge(a);
        // javascript: URLs and plain http URLs are refused with false and start nothing.
        assertFalse(br.openUrl("javascript:alert(1)"));
        assertFalse(br.openUrl("http://example.com"));
        assertTrue(br.openUrl("https://example.com/a"));
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(a).getNextStartedActivity().getData());
        assertTrue(br.openUrl("mailto:a@example.com"));
        assertEquals("mailto", shadowOf(a).getNextStartedActivity().getData().getScheme());
        // With no app that handles upi:, openUrl still returns true but tells the page through
        // onNoUpiApp instead of starting anything.
        assertTrue(br.openUrl("upi://pay?pa=asha@okaxis"));
        assertEquals("window.onNoUpiApp && window.onNoUpiApp()", Start.js(a));
        ResolveInfo upiApp = new ResolveInfo(); upiApp.activityInfo = new ActivityInfo();
        upiApp.activityInfo.packageName = upiApp.activityInfo.name = "pay.app";
        // Registering a resolver for this exact UPI intent makes the next call go through a
        // chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pa=asha@okaxis")), upiApp);
        assertTrue(br.openUrl("upi://pay?pa=asha@okaxis"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        WebView w = Start.web(a);
        // Navigation to HOME stays in the WebView (false), while any other https page is taken out
        // of it and opened as a VIEW intent.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, MainActivity.HOME));
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://example.com/b"));
        assertEquals(Uri.parse("https://example.com/b"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test public void httpAnswersThroughHttpDone() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // base URL.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // The handler echoes the method, the X-Trip header and the body, so the reply shows
            // exactly what the bridge sent.
            byte[] b = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Trip") + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
            // Requests to /gone get 404, showing that non-2xx statuses reach the page as statuses
            // and not as failures.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/gone") ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        MainActivity a = page(new Intent());
        // Headers go in as a JSON object string; the reply comes back asynchronously, so
        // Start.await waits for the script that starts with this request's id.
        Start.bridge(a).http("1", "POST", base + "/trips", "{\"X-Trip\":\"goa\"}", "{\"n\":1}");
        // The response body arrives as a JSON-escaped string, hence the backslashed quotes around
        // the echoed body.
        assertEquals("window.__httpDone(\"1\",200,\"POST goa {\\\"n\\\":1}\")", Start.await(a, "window.__httpDone(\"1\""));
        Start.bridge(a).http("2", "GET", base + "/gone", "", "");
        // Empty headers mean no X-Trip is sent, so getFirst yields null and the echo reads "GET
        // null " with an empty body.
        assertEquals("window.__httpDone(\"2\",404,\"GET null \")", Start.await(a, "window.__httpDone(\"2\""));
        s.stop(0);
        // With the server stopped the connection fails, which is reported as status 0; null
        // headers and body are accepted.
        Start.bridge(a).http("3", "GET", base + "/trips", null, null);
        assertTrue(Start.await(a, "window.__httpDone(\"3\"").startsWith("window.__httpDone(\"3\",0,"));
    }

    @Test public void lockAsksTheCredentialScreen() {
        MainActivity a = page(new Intent());
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure keyguard, canLock is false and unlock answers true at once without
        // showing any screen.
        assertFalse(Start.bridge(a).canLock());
        Start.bridge(a).unlock();
        assertEquals("window.onUnlock && window.onUnlock(true)", Start.js(a));
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        assertTrue(Start.bridge(a).canLock());
        Start.bridge(a).unlock();
        // With a secure device, unlock starts the confirm-credential screen and waits for its
        // result.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, it.getAction());
        // A cancelled result reaches the page as onUnlock(false).
        shadowOf(a).receiveResult(it, Activity.RESULT_CANCELED, null);
        assertEquals("window.onUnlock && window.onUnlock(false)", Start.js(a));
    }

    @Test public void googleSignInGoesThroughTheCredentialManager() throws Exception {
        MainActivity a = page(new Intent());
        Start.bridge(a).googleSignIn("client-1");
        // With no credential available, the page gets a null token and an error string prefixed
        // none:.
        assertEquals("window.onGoogle && window.onGoogle(null,\"none:no account on this device\")", Start.await(a, "window.onGoogle"));
        Bundle data = new Bundle(); data.putString("id_token", "tok-1");
        try {
            // signInForTest sets the credential the next request returns; the finally block clears
            // it so later tests again see no account.
            CredentialManager.signInForTest(new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
            Start.bridge(a).googleSignIn("client-1");
            assertEquals("window.onGoogle && window.onGoogle(\"tok-1\",null)", Start.await(a, "window.onGoogle"));
            // A custom credential of any other type is not read as a Google ID token and reaches
            // the page as a plain error.
            CredentialManager.signInForTest(new CustomCredential("password", data));
            Start.bridge(a).googleSignIn("client-1");
            assertEquals("window.onGoogle && window.onGoogle(null,\"error\")", Start.await(a, "window.onGoogle"));
        } finally { CredentialManager.signInForTest(null); }
    }

    @Test public void smallCallsBackAndResume() throws Exception {
        // setup takes the activity through create, start and resume; the controller is kept so the
        // test can pause and resume it later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Start.ready(a);
        MainActivity.Bridge br = Start.bridge(a);
        br.setDark(true);
        // setDark(true) and setDark(false) set different system bar colours; the test checks one
        // bar for each.
        assertEquals(0xFF09090A, a.getWindow().getStatusBarColor());
        br.setDark(false);
        assertEquals(0xFFF5F5F6, a.getWindow().getNavigationBarColor());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "UPI 512345678901"));
        assertEquals("UPI 512345678901", br.readClipboard());
        br.haptic();
        assertEquals(android.view.HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(Start.web(a)).lastHapticFeedbackPerformed());
        br.openAppSettings();
        assertEquals(Uri.parse("package:com.evleza.app"), shadowOf(a).getNextStartedActivity().getData());
        assertEquals("1.0", br.appVersion());
        assertEquals("35", br.sdk());

        c.pause();
        // The 30 ms pause is the least time away that onAppResume should report.
        Thread.sleep(30);
        c.resume();
        // The regex accepts 30 to 99 or any number of three or more digits, so a resume after at
        // least 30 ms passes however slow the run.
        assertTrue(Start.js(a).matches("window.onAppResume && window.onAppResume\\((\\d{3,}|[3-9]\\d)\\)"));
        // Back is first offered to the page, whose answer arrives as a JSON string, so "yes" comes
        // quoted and keeps the activity open.
        a.onBackPressed();
        shadowOf(Start.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        assertFalse(a.isFinishing());
        // When the page answers no, the activity finishes.
        a.onBackPressed();
        shadowOf(Start.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        assertTrue(a.isFinishing());
    }
}
