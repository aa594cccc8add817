/*
 * Runs the app as one full-screen WebView whose pages are served from the APK's assets under a
 * fixed virtual host, and links that page to native features through the AndroidBridge JavaScript
 * interface. The page calls Bridge methods, which run on a binder thread and post most work to the
 * UI thread; native results return asynchronously through evaluateJavascript calls to window.*
 * callbacks such as onPhoto, onGoogle and __httpDone. Permission prompts and child activities use
 * distinct request codes, and onRequestPermissionsResult and onActivityResult route on those
 * codes. Values that arrive before the page has loaded (launch targets, shared text or images) are
 * parked in fields until the page takes them with the take* methods; pageReady decides whether to
 * push them at once or park them.
 */
package com.evleza.app;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Every request to this host is answered by shouldInterceptRequest from assets or memory; any
     * other host is treated as external.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String HOME = "https://" + HOST + "/index.html";

    private WebView web;
    private WebView printView;
    /**
     * Text or URL delivered by a SEND or VIEW intent, waiting for onIncomingText or takeIncoming;
     * both clear it after reading, so it is delivered once.
     */
    private String incoming = null;
    /**
     * Set by the first onPageFinished and never reset; until then pushes to the page are skipped
     * or parked.
     */
    private boolean pageReady = false;
    private String openTarget = null;   // hisaab_open extra from the launching intent
    private volatile byte[] sharedBytes = null;  // an image shared into the app, served as /__shared.jpg
    private String sharedUrl = null;    // its /__shared.jpg URL, held until the page asks for it
    /**
     * The camera writes into shotFile; prepareShot turns it into shotBytes, which a worker thread
     * sets and the WebView's request thread reads, hence volatile.
     */
    private File shotFile = null;
    private volatile byte[] shotBytes = null;
    /**
     * Time of the last onPause; 0 until the first pause, which makes onResume report 0 ms away on
     * the first start.
     */
    private long pausedAt = 0;

    /**
     * A page camera request held while the CAMERA runtime prompt is open;
     * onRequestPermissionsResult grants or denies it and clears it.
     */
    private PermissionRequest camAsk = null;
    /**
     * The page's pending file-chooser callback; it must be answered exactly once, with null on
     * cancel.
     */
    private ValueCallback<Uri[]> pickCb = null;

    /**
     * Each code routes one kind of result in onRequestPermissionsResult or onActivityResult, so
     * the values must stay distinct.
     */
    private static final int REQ_CAMERA = 7;
    private static final int REQ_PICK = 8;
    private static final int REQ_SHOT = 10;
    private static final int REQ_CAM_FOR_SHOT = 11;
    private static final int REQ_LOCK = 9;
    private static final int REQ_NOTIF = 12;
    private static final int REQ_SMS = 13;

    private boolean shotFront = true;    // false = rear (bill) camera

    /**
     * Colours the status and navigation bars and the WebView background to match the page theme;
     * in light mode the light-bar flags make the system icons dark so they stay visible.
     */
    private void bars(boolean dark) {
        int c = Color.parseColor(dark ? "#09090A" : "#F5F5F6");
        getWindow().setStatusBarColor(c);
        getWindow().setNavigationBarColor(c);
        int f = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation-bar flag exists only from API 26, so older devices keep the default
        // nav icons.
        if (!dark && Build.VERSION.SDK_INT >= 26) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(f);
        if (web != null) web.setBackgroundColor(c);
    }

    /**
     * Maps a path's extension, ignoring case, to a Content-Type; unknown extensions, including
     * .jpg and .woff, fall back to application/octet-stream.
     */
    private static String mime(String p) {
        p = p.toLowerCase();
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".wasm")) return "application/wasm";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // the WebView is the app — paint it the theme colour now so nothing flashes white while the engine boots
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0B0B0C"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // the app applies its own text size via CSS, so keep the WebView's own text zoom within 0.85×–1.3×
        float fs = Math.max(0.85f, Math.min(1.3f, getResources().getConfiguration().fontScale));
        // Example: a system font scale of 1.5 is clamped to 1.3 and gives text zoom 130; a scale
        // of 0.8 becomes 0.85, that is 85.
        s.setTextZoom(Math.round(fs * 100));

        web.setWebViewClient(new WebViewClient() {
            // This may fire more than once; it only ever sets the flag to true.
            @Override public void onPageFinished(WebView v, String url) { pageReady = true; }
            // Returning null lets WebView fetch the request itself; every request for HOST is
            // answered here, so the page never reaches a network server for its own files.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!HOST.equals(u.getHost())) return null;
                String path = u.getPath();
                // An empty path or the bare root resolves to the start page, matching HOME.
                if (path == null || path.equals("/")) path = "/index.html";
                // captured-photo URLs: serve the image from memory, no caching
                if (path.equals("/__shot.jpg") || path.equals("/__shared.jpg")) {
                    // The ?t= query on these URLs is ignored because only the path is matched, so
                    // each new timestamp is a fresh URL for the page but reads the same buffer.
                    byte[] jpg = path.equals("/__shot.jpg") ? shotBytes : sharedBytes;
                    Map<String,String> mh = new HashMap<>();
                    mh.put("Cache-Control", "no-store"); mh.put("Cross-Origin-Resource-Policy", "same-origin");
                    // No image captured or shared yet (or preparing it failed) gives a 404 rather
                    // than stale bytes.
                    if (jpg == null) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", mh, null);
                    return new WebResourceResponse("image/jpeg", null, 200, "OK", mh, new ByteArrayInputStream(jpg));
                }
                try {
                    // Asset paths are relative, so the leading slash is dropped; a missing asset
                    // throws and becomes the 404 below.
                    InputStream in = getAssets().open(path.substring(1));
                    Map<String,String> h = new HashMap<>();
                    h.put("Cache-Control", "no-cache");
                    // Together with Cross-Origin-Embedder-Policy this makes the page cross-origin
                    // isolated under the browser COOP/COEP rules, which is also why every served
                    // resource carries a same-origin resource policy.
                    h.put("Cross-Origin-Opener-Policy", "same-origin");
                    h.put("Cross-Origin-Embedder-Policy", "require-corp");
                    h.put("Cross-Origin-Resource-Policy", "same-origin");
                    String mt = mime(path);
                    // Only text types get a UTF-8 charset; binary types such as wasm, fonts and
                    // images get none.
                    return new WebResourceResponse(mt, mt.startsWith("text") ? "UTF-8" : null, 200, "OK", h, in);
                } catch (Exception e) {
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", new HashMap<>(), null);
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Navigation inside HOST stays in the WebView; any other URL is handed to
                // openExternal and cancelled here.
                if (HOST.equals(Uri.parse(url).getHost())) return false;
                openExternal(url); return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // a blank 1×1 poster instead of the default play-arrow image on <video>
            @Override public Bitmap getDefaultVideoPoster() {
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.TRANSPARENT);
                return b;
            }
            // Only camera capture is ever granted; a request with no video resource is denied, and
            // one that also asks for audio gets only the video part.
            @Override public void onPermissionRequest(PermissionRequest req) {
                runOnUiThread(new Runnable() { public void run() {
                    boolean wantCam = false;
                    for (String r : req.getResources()) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantCam = true;
                    if (!wantCam) { req.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        req.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                    } else {
                        // When the app lacks the CAMERA permission, the request is parked and
                        // answered once the runtime prompt returns with REQ_CAMERA.
                        camAsk = req;
                        requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
                    }
                }});
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A new chooser replaces any unanswered one; the old callback first receives null
                // so that pending request completes.
                if (pickCb != null) pickCb.onReceiveValue(null);
                pickCb = cb;
                // a plain picker — never a camera capture intent
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                String[] ty = p != null ? p.getAcceptTypes() : null;
                // Any accept type starting with "image" narrows the picker to images; with no
                // accept types it offers any file.
                boolean img = false; if (ty != null) for (String t : ty) if (t != null && t.startsWith("image")) img = true;
                it.setType(img ? "image/*" : "*/*");
                // If no activity can show the chooser, the callback is dropped and false tells
                // WebView the chooser was not shown.
                try { startActivityForResult(Intent.createChooser(it, img ? "Choose a photo" : "Choose a file"), REQ_PICK); }
                catch (Exception e) { pickCb = null; return false; }
                return true;
            }
        });

        // Pages reach the Bridge methods as window.AndroidBridge.
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");
        setContentView(web);
        live = new WeakReference<>(this);   // lets nudge() find this screen
        Notify.channels(this);
        // Launch extras are read before the page starts loading; since pageReady is still false
        // they stay parked until the page takes them.
        captureIntent(getIntent());
        web.loadUrl(HOME);
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        // Notification and SMS prompts both report to window.onNative as {t:'notif'|'sms', ok}; an
        // empty result array, as when the prompt is interrupted, counts as refused.
        if (code == REQ_NOTIF || code == REQ_SMS) {
            boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            String t = code == REQ_NOTIF ? "notif" : "sms";
            // count refused SMS asks; smsState uses it to tell "blocked" from "ask"
            if (!ok && code == REQ_SMS) {
                SharedPreferences pv = Catch.prefs(this);
                pv.edit().putInt("smsAsks", pv.getInt("smsAsks", 0) + 1).apply();
            }
            // t is one of two fixed literals and ok is a boolean, so the script is built by plain
            // concatenation.
            web.evaluateJavascript("window.onNative && window.onNative({t:'" + t + "',ok:" + ok + "})", null);
            return;
        }
        // The camera permission was asked by shoot(); on a grant the capture starts straight away,
        // otherwise the page hears 'denied'.
        if (code == REQ_CAM_FOR_SHOT) {
            boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
            if (ok) launchShot();
            else web.evaluateJavascript("window.onPhoto && window.onPhoto(null, 'denied')", null);
            return;
        }
        if (code != REQ_CAMERA) return;
        // camAsk is cleared before it is answered so a repeated result cannot grant or deny the
        // same request twice.
        PermissionRequest r = camAsk; if (r == null) return; camAsk = null;
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
            r.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        else r.deny();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Only the first picked Uri is passed back; a cancel or empty result sends null, which the
        // page sees as no file chosen.
        if (req == REQ_PICK && pickCb != null) {
            Uri[] out = null;
            if (res == RESULT_OK && data != null && data.getData() != null)
                out = new Uri[]{ data.getData() };
            pickCb.onReceiveValue(out); pickCb = null;
            return;
        }
        if (req == REQ_SHOT) {
            // A local copy of shotFile, because launchShot may replace the field while the worker
            // thread is still decoding.
            final File f = shotFile;
            if (res == RESULT_OK && f != null && f.isFile() && f.length() != 0) {
                // decoding a full-resolution photo is slow — do it off the UI thread, then push the URL
                new Thread(new Runnable() { public void run() {
                    // Stays the error call unless prepareShot succeeds; the camera file is deleted
                    // in both cases.
                    String js = "window.onPhoto && window.onPhoto(null, 'error')";
                    try { shotBytes = prepareShot(f); js = "window.onPhoto && window.onPhoto('/__shot.jpg?t=" + System.currentTimeMillis() + "')"; }
                    catch (Throwable ignored) {}
                    f.delete();
                    final String done = js;
                    runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(done, null); } });
                }}).start();
            } else {
                web.evaluateJavascript("window.onPhoto && window.onPhoto(null, 'cancel')", null);
            }
            return;
        }
        // REQ_LOCK returns from the device-credential screen; RESULT_OK means the user confirmed
        // it.
        if (req == REQ_LOCK) {
            boolean ok = res == RESULT_OK;
            web.evaluateJavascript("window.onUnlock && window.onUnlock(" + ok + ")", null);
            return;
        }
        // Unmatched codes, or a pick result with no callback waiting, fall through to the default
        // handling.
        super.onActivityResult(req, res, data);
    }

    /** Open a link in the user's own app. Returns false if it couldn't be opened, e.g. UPI with no payment app. */
    private boolean openExternal(String url) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A upi: link first checks that some app can handle it; with none it returns false,
            // which openUrl reports as onNoUpiApp.
            if (url.startsWith("upi:")) {
                // Other schemes are started directly; if nothing handles them, startActivity
                // throws and the method returns false.
                if (getPackageManager().queryIntentActivities(it, 0).isEmpty()) return false;
                Intent ch = Intent.createChooser(it, "Pay with");
                ch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(ch);
            } else startActivity(it);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Sorts an incoming intent into the parked fields: the open target, a shared image, shared
     * text or a viewed link.
     */
    private void captureIntent(Intent it) {
        // The open target is read from any intent, independently of its action.
        if (it != null && it.getStringExtra("hisaab_open") != null) openTarget = it.getStringExtra("hisaab_open");
        // an image shared INTO the app (e.g. from the gallery) — see readShared
        if (it != null && Intent.ACTION_SEND.equals(it.getAction()) && it.getType() != null && it.getType().startsWith("image/")) {
            Uri u = it.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) readShared(u);
            // An image share stops here, so any text sent along with it is not stored as incoming.
            return;
        }
        if (it != null && Intent.ACTION_SEND.equals(it.getAction())) {
            CharSequence t = it.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (t != null) incoming = t.toString();
        }
        if (it != null && Intent.ACTION_VIEW.equals(it.getAction()) && it.getDataString() != null) {
            String u = it.getDataString();
            incoming = u.startsWith("hisaab://join/") ? "https://x/j/" + u.substring(14) : u;
        }
    }

    /** Copy a shared image out of the provider into memory (off the UI thread), then hand it to the page. */
    private void readShared(final Uri u) {
        // Clears any earlier parked image so the page cannot take a stale URL while this one is
        // being read.
        sharedUrl = null;
        // buffer to a local file (at most 40 MB), resize, then delete it
        new Thread(new Runnable() { public void run() {
            // url starts as "error", so the page gets that literal string whenever copying or
            // preparing fails.
            File tmp = new File(getCacheDir(), "shared-in.img"); String url = "error";
            try {
                try (InputStream in = getContentResolver().openInputStream(u); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536]; long n = 0; int r;
                    // The copy aborts once more than 40,000,000 bytes have been read; for example,
                    // a 50 MB file throws "big" and the page receives "error".
                    while ((r = in.read(buf)) > 0) { n += r; if (n > 40_000_000L) throw new Exception("big"); out.write(buf, 0, r); }
                }
                sharedBytes = prepareShot(tmp); url = "/__shared.jpg?t=" + System.currentTimeMillis();
            } catch (Throwable e) { }
            tmp.delete();
            final String url2 = url;
            runOnUiThread(new Runnable() { public void run() {
                // evaluateJavascript returns the script's value JSON-encoded; when
                // window.onSharedImage is missing the expression yields 0, so the URL is parked
                // for takeSharedImage. It is also parked when the page is not loaded yet.
                if (pageReady) web.evaluateJavascript("window.onSharedImage ? window.onSharedImage(" + JSONObject.quote(url2) + ") : 0",
                    new ValueCallback<String>() { @Override public void onReceiveValue(String v) { if (v == null || v.equals("0")) sharedUrl = url2; } });
                else sharedUrl = url2;
            }});
        }}).start();
    }

    /** Tell the page that new Catch items arrived, if this screen is alive and the page has loaded. */
    private static WeakReference<MainActivity> live = null;
    static void nudge() {
        // live is a weak reference, so this static method never keeps a destroyed activity alive;
        // with no activity or no loaded page the nudge is dropped.
        MainActivity a = live != null ? live.get() : null;
        if (a == null || !a.pageReady) return;
        a.runOnUiThread(new Runnable() { public void run() {
            a.web.evaluateJavascript("window.onNative && window.onNative({t:'caught'})", null);
        }});
    }

    @Override protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        captureIntent(it);
        // hand over what arrived while the page is already up; otherwise the page takes it later
        if (pageReady && openTarget != null) {
            // Each value is cleared before it is pushed, so the page does not get it again from
            // takeOpen or takeIncoming.
            String t = openTarget; openTarget = null;
            web.evaluateJavascript("window.onOpenTarget && window.onOpenTarget(" + JSONObject.quote(t) + ")", null);
        }
        if (pageReady && incoming != null) {
            String t = incoming; incoming = null;
            web.evaluateJavascript("window.onIncomingText && window.onIncomingText(" + JSONObject.quote(t) + ")", null);
        }
    }

    // tell the page how long (ms) the app was in the background
    @Override protected void onResume() {
        super.onResume();
        // Example: paused at 10,000 ms and resumed at 25,500 ms gives away = 15,500, passed to
        // window.onAppResume.
        long away = pausedAt > 0 ? System.currentTimeMillis() - pausedAt : 0;
        if (pageReady) web.evaluateJavascript("window.onAppResume && window.onAppResume(" + away + ")", null);
    }
    /**
     * Only the pause time is recorded; onResume does the reporting.
     */
    @Override protected void onPause() { super.onPause(); pausedAt = System.currentTimeMillis(); }

    @Override public void onBackPressed() {
        // The script's string result comes back JSON-quoted, for example "\"yes\"", hence contains
        // rather than equals; a missing handleBack or a null reply closes the activity.
        web.evaluateJavascript("(window.handleBack && window.handleBack()) ? 'yes' : 'no'", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) { if (v == null || !v.contains("yes")) finish(); }
        });
    }

    /**
     * The page's whole saved state is this one file in app-private storage, read by load and
     * replaced by save.
     */
    private File dataFile() { return new File(getFilesDir(), "trip.json"); }

    /**
     * Reads until read returns 0 or less, closes the stream, and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close(); return bo.toString("UTF-8");
    }

    /**
     * Credential Manager callbacks run on this single worker thread, which is why googleDone has
     * to hop back to the UI thread.
     */
    static final Executor GOOGLE_EXEC = Executors.newSingleThreadExecutor();

    /** Sign-in's result comes back on a worker thread; the WebView must not be touched off the UI thread. */
    private void googleDone(String id, String err) {
        // A null id or err becomes a JavaScript null; other values are JSON-quoted so quotes
        // inside a token or message cannot break the script.
        final String js = "window.onGoogle && window.onGoogle("
            + (id == null ? "null" : JSONObject.quote(id)) + ","
            + (err == null ? "null" : JSONObject.quote(err)) + ")";
        runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(js, null); } });
    }

    private void startGoogle(String cid) {
        try {
            // Runs on the UI thread because the request is started against this activity.
            CredentialManager cm = CredentialManager.Companion.create(this);
            GetSignInWithGoogleOption opt = new GetSignInWithGoogleOption.Builder(cid).build();
            GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(opt).build();
            cm.getCredentialAsync(this, req, new CancellationSignal(), GOOGLE_EXEC,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse r) {
                        try {
                            Credential c = r.getCredential();
                            // Only a custom credential of the Google ID token type is accepted;
                            // any other credential type is reported as "error".
                            if (c instanceof CustomCredential
                                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
                                GoogleIdTokenCredential g = GoogleIdTokenCredential.Companion.createFrom(c.getData());
                                googleDone(g.getIdToken(), null);
                            } else googleDone(null, "error");
                        } catch (Exception e) { googleDone(null, "error"); }
                    }
                    @Override public void onError(GetCredentialException e) {
                        // cancelled, no credential on the device, or anything else — the page needs to tell them apart
                        final String err = e instanceof GetCredentialCancellationException ? "cancel"
                            : e instanceof NoCredentialException ? "none" : "error";
                        // The page receives "cancel:", "none:" or "error:" followed by the
                        // exception message, which reads "null" when there is none.
                        googleDone(null, err + ":" + e.getMessage());
                    }
                });
        } catch (Throwable t) { googleDone(null, "error:" + t); }
    }

    private void launchShot() {
        try {
            // Old captures in cache/cam are removed first, so only the current capture file
            // remains there.
            File dir = new File(getCacheDir(), "cam"); dir.mkdirs();
            File[] old = dir.listFiles(); if (old != null) for (File f : old) f.delete();
            // A timestamped name gives each capture a new file and a new content URI.
            shotFile = new File(dir, "cam-" + System.currentTimeMillis() + ".jpg");
            // The URI carries only the file name under ShareProvider.AUTHORITY; the camera app
            // writes the photo through it.
            Uri uri = Uri.parse("content://" + ShareProvider.AUTHORITY + "/" + shotFile.getName());
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // ask for the front camera for selfies; camera apps may ignore these extras
            if (shotFront) {
                it.putExtra("android.intent.extras.CAMERA_FACING", 1);
                it.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                it.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            }
            // Setting the URI as ClipData lets the read/write grant flags apply to it for the
            // receiving camera app.
            it.setClipData(ClipData.newRawUri(shotFile.getName(), uri));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, REQ_SHOT);
        } catch (Exception e) {
            // Covers a device with no camera app, where startActivityForResult throws.
            web.evaluateJavascript("window.onPhoto && window.onPhoto(null, 'nocam')", null);
        }
    }

    /** Longest edge of a prepared photo, in pixels. */
    private static final int SHOT_LONG_EDGE = 3000;

    /**
     * Decode the photo sub-sampled, correct its orientation from EXIF, cap the long edge at SHOT_LONG_EDGE and
     * re-encode it as a JPEG (quality 92).
     */
    private static byte[] prepareShot(File f) throws Exception {
        // The first pass reads only the image dimensions, without decoding any pixels.
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        // Example: a 12000×9000 photo halves while big/(sample*2) is still at least 3000, giving
        // sample 4 and a 3000×2250 decode; a 4000×3000 photo keeps sample 1.
        int sample = 1; int big = Math.max(o.outWidth, o.outHeight);
        while (big / (sample * 2) >= SHOT_LONG_EDGE) sample *= 2; // decode only as big as the cap needs
        BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        if (b == null) throw new Exception("decode");
        int deg = 0;
        try {
            // A file without readable EXIF keeps deg at 0 rather than failing the photo.
            int ori = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (ori == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (ori == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (ori == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
        } catch (Exception ignored) {}
        // Example: a 4000×3000 decode gives sc = 3000/4000 = 0.75, which becomes 3000×2250;
        // anything already within 3000 px keeps sc at 1.
        float sc = Math.min(1f, SHOT_LONG_EDGE / (float) Math.max(b.getWidth(), b.getHeight()));
        Matrix m = new Matrix();
        if (sc < 1f) m.postScale(sc, sc);
        if (deg != 0) m.postRotate(deg);
        if (sc < 1f || deg != 0) {
            // One createBitmap applies scale and then rotation with filtering; the source is
            // recycled only when a new bitmap was actually made.
            Bitmap nb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (nb != b) b.recycle();
            b = nb;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The working bitmap is recycled right after compression; only the JPEG bytes are
        // returned.
        b.compress(Bitmap.CompressFormat.JPEG, 92, bos); b.recycle();
        return bos.toByteArray();
    }

    /** Render the embedded HTML off-screen and hand it to Android's print framework → the system print dialog (Save as PDF / pick a printer). */
    private void printHtml(String html, final String job) {
        WebView pv = new WebView(this);
        // Keeps a reference to the off-screen view in a field while it loads and prints.
        printView = pv;
        // The HTML is rendered as a static document with scripts off.
        pv.getSettings().setJavaScriptEnabled(false);
        pv.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) {
                try {
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                    // The print job is started only after the page finished loading, so the
                    // adapter sees the full render; pages are A4 with no minimum margins.
                    pm.print(job, v.createPrintDocumentAdapter(job), attrs);
                } catch (Exception e) {
                    web.evaluateJavascript("window.onPrintFail && window.onPrintFail()", null);
                }
            }
        });
        // With the asset base URL, relative references inside the HTML resolve against the APK's
        // assets.
        pv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so anything touching views,
     * activities or permissions is posted with runOnUiThread; the others work directly on the
     * calling thread.
     */
    public class Bridge {
        /** print/save the given HTML via the system PrintManager → lets the user save as PDF */
        @JavascriptInterface public void printHtml(final String html, final String job) { runOnUiThread(new Runnable() { public void run() { MainActivity.this.printHtml(html, job); } }); }
        /** self-camera for a selfie: opens the system camera on the FRONT lens. Read back via /__shot.jpg. */
        @JavascriptInterface public void takePhoto() { shoot(true); }
        /** Google sign-in through Credential Manager; the result comes back via window.onGoogle. */
        @JavascriptInterface public void googleSignIn(final String clientId) {
            runOnUiThread(new Runnable() { public void run() { startGoogle(clientId); } });
        }
        /** bill photo: opens the system camera without asking for the front lens */
        @JavascriptInterface public void takeBill() { shoot(false); }

        /**
         * Records which lens to request and then either asks for CAMERA (continued in
         * onRequestPermissionsResult) or launches the capture directly.
         */
        private void shoot(final boolean front) {
            runOnUiThread(new Runnable() { public void run() {
                shotFront = front;
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAM_FOR_SHOT);
                else launchShot();
            }});
        }
        /**
         * Returns an empty string both when nothing has been saved and when reading fails.
         */
        @JavascriptInterface public String load() {
            try { File f = dataFile(); return f.exists() ? readAll(new FileInputStream(f)) : ""; }
            catch (Exception e) { return ""; }
        }
        @JavascriptInterface public boolean save(String json) {
            try {
                // Writes a temporary file, syncs it to disk, then renames it over trip.json, so a
                // crash mid-write leaves the previous file intact; false means the write or the
                // rename failed.
                File tmp = new File(getFilesDir(), "trip.json.tmp");
                FileOutputStream fo = new FileOutputStream(tmp);
                fo.write(json.getBytes("UTF-8")); fo.getFD().sync(); fo.close();
                return tmp.renameTo(dataFile());
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public void shareFile(final String b64, final String name, final String mime, final String caption) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // Example: "my bill (1).pdf" becomes "my_bill__1_.pdf", so the name is a
                    // single plain file name inside the share folder.
                    String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                    File dir = new File(getCacheDir(), "share"); dir.mkdirs();
                    // Emptying the share folder first leaves only the file being shared in it.
                    File[] old = dir.listFiles(); if (old != null) for (File f : old) f.delete();
                    File out = new File(dir, safe);
                    FileOutputStream fo = new FileOutputStream(out); fo.write(Base64.decode(b64, Base64.DEFAULT)); fo.close();
                    Uri uri = Uri.parse("content://" + ShareProvider.AUTHORITY + "/" + safe);
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType(mime);
                    it.putExtra(Intent.EXTRA_STREAM, uri);
                    // An empty caption adds no text, so only the file is sent.
                    if (caption != null && caption.length() > 0) it.putExtra(Intent.EXTRA_TEXT, caption);
                    it.setClipData(ClipData.newRawUri(safe, uri));
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(it, "Share via"));
                } catch (Exception e) {
                    // fall back so the user can still share the text instead of seeing nothing happen
                    if (caption != null && caption.length() > 0) share(caption);
                }
            }});
        }
        /**
         * Plain text goes through the system chooser.
         */
        @JavascriptInterface public void share(final String text) {
            runOnUiThread(new Runnable() { public void run() {
                Intent it = new Intent(Intent.ACTION_SEND); it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, text); startActivity(Intent.createChooser(it, "Share via"));
            }});
        }
        @JavascriptInterface public void setDark(final boolean dark) { runOnUiThread(new Runnable() { public void run() { bars(dark); } }); }
        /** Open an external link in the user's own app (https / mailto / UPI). Returns false for any other scheme. */
        @JavascriptInterface public boolean openUrl(final String url) {
            // Only upi:, https: and mailto: links are accepted; true means the link was accepted,
            // not that an app opened it.
            if (url == null || !(url.startsWith("upi:") || url.startsWith("https:") || url.startsWith("mailto:"))) return false;
            // A failed upi: link is reported to the page; a failed https: or mailto: link is
            // silent.
            runOnUiThread(new Runnable() { public void run() { if (!openExternal(url) && url.startsWith("upi:")) web.evaluateJavascript("window.onNoUpiApp && window.onNoUpiApp()", null); } });
            return true;
        }
        /** 'on', 'ask' or 'off' — only reads the state, never asks for anything */
        @JavascriptInterface public String notifState() {
            if (Notify.allowed(MainActivity.this)) return "on";
            // "ask" needs API 33+, no grant yet, and either no earlier request recorded or a
            // system rationale showing; in every other case it reports "off".
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                (!Notify.prefs(MainActivity.this).getBoolean("askedNotif", false)
                    || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) return "ask";
            return "off";
        }
        @JavascriptInterface public void askNotif() {
            runOnUiThread(new Runnable() { public void run() {
                if (Build.VERSION.SDK_INT >= 33) {
                    // The asked flag is stored before the prompt, so notifState can distinguish a
                    // first request from a refused one.
                    Notify.prefs(MainActivity.this).edit().putBoolean("askedNotif", true).apply();
                    requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
                } else {
                    // Below API 33 there is no runtime prompt, so the current state is reported at
                    // once in the same shape as a prompt result.
                    web.evaluateJavascript("window.onNative && window.onNative({t:'notif',ok:" + Notify.allowed(MainActivity.this) + "})", null);
                }
            }});
        }
        /**
         * Both calls pass the page's values straight to Notify on the bridge thread.
         */
        @JavascriptInterface public void setReminders(String listJson) { Notify.schedule(MainActivity.this, listJson); }
        @JavascriptInterface public void clearReminder(String tag) { Notify.cancelReminder(MainActivity.this, tag); }

        /** a shared image that arrived before the page was ready — the page asks once its import is open */
        @JavascriptInterface public String takeSharedImage() { String s = sharedUrl; sharedUrl = null; return s == null ? "" : s; }

        /** store the Catch configuration, expire old items and refresh the Catch notification */
        @JavascriptInterface public void catchConfig(String json) { Catch.setConfig(MainActivity.this, json); Catch.expire(MainActivity.this); Notify.showCatch(MainActivity.this); }

        // whether the manifest requests the given permission
        private boolean declares(String p) {
            try {
                // Reads the app's own requested-permission list; any lookup failure counts as not
                // declared.
                String[] req = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                if (req != null) for (String s : req) if (p.equals(s)) return true;
            } catch (Exception ignored) {}
            return false;
        }

        /** 'none' (no telephony or permission not declared) / 'ask' / 'on' / 'blocked' */
        @JavascriptInterface public String smsState() {
            // "none" wins when the device lacks telephony or the app does not request RECEIVE_SMS,
            // before any grant check.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || !declares(Manifest.permission.RECEIVE_SMS)) return "none";
            if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) return "on";
            // Example: smsAsks at 0 gives "ask"; after one refusal with no rationale shown it
            // gives "blocked", and the page should offer app settings instead.
            boolean once = Catch.prefs(MainActivity.this).getInt("smsAsks", 0) != 0;
            return (!once || shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) ? "ask" : "blocked";
        }
        @JavascriptInterface public void askSms() {
            runOnUiThread(new Runnable() { public void run() {
                // The outcome arrives in onRequestPermissionsResult under REQ_SMS, which counts
                // refusals.
                requestPermissions(new String[]{ Manifest.permission.RECEIVE_SMS }, REQ_SMS);
            }});
        }
        @JavascriptInterface public void openAppSettings() {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // Opens the system details page for this package; failures are ignored.
                    Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception ignored) {}
            }});
        }
        /**
         * Expire runs before pending is read, so the returned text excludes items that expire has
         * just removed.
         */
        @JavascriptInterface public String takeCaught() { Catch.expire(MainActivity.this); return Catch.pending(MainActivity.this).toString(); }
        /**
         * After dropping the given ids the Catch notification is refreshed to match.
         */
        @JavascriptInterface public void dropCaught(String idsJson) { Catch.drop(MainActivity.this, idsJson); Notify.showCatch(MainActivity.this); }

        @JavascriptInterface public String sdk() { return String.valueOf(Build.VERSION.SDK_INT); }
        /**
         * takeOpen and takeIncoming read and clear, so each parked value reaches the page once and
         * an empty string means nothing is waiting.
         */
        @JavascriptInterface public String takeOpen() { String s = openTarget; openTarget = null; return s == null ? "" : s; }

        @JavascriptInterface public String takeIncoming() { String s = incoming; incoming = null; return s == null ? "" : s; }

        /** whatever text is on the clipboard right now */
        @JavascriptInterface public String readClipboard() {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData cd = cm.getPrimaryClip();
                // An empty clipboard or a clip with no items gives an empty string, as do any
                // errors.
                if (cd == null || cd.getItemCount() == 0) return "";
                CharSequence s = cd.getItemAt(0).coerceToText(MainActivity.this);
                return s == null ? "" : s.toString();
            } catch (Exception e) { return ""; }
        }
        /** true when the device has a secure lock (biometric or PIN/pattern/password) */
        @JavascriptInterface public boolean canLock() {
            // Any lookup failure is reported as no secure lock.
            try { KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                  return km != null && km.isKeyguardSecure(); }
            catch (Exception e) { return false; }
        }
        /** prompt the OS credential screen; resolves true as well when no credential screen can be shown */
        @JavascriptInterface public void unlock() {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    // A null intent means the system cannot show a credential screen, which
                    // happens when the device has no secure lock.
                    Intent it = km == null ? null : km.createConfirmDeviceCredentialIntent("Hisaab", null);
                    if (it == null) { web.evaluateJavascript("window.onUnlock && window.onUnlock(true)", null); return; }
                    // The answer comes back in onActivityResult under REQ_LOCK and reaches
                    // window.onUnlock.
                    startActivityForResult(it, REQ_LOCK);
                } catch (Exception e) { web.evaluateJavascript("window.onUnlock && window.onUnlock(true)", null); }
            }});
        }

        @JavascriptInterface public void haptic() {
            runOnUiThread(new Runnable() { public void run() {
                // The vibration comes from the WebView with the standard virtual-key feedback
                // constant.
                web.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            }});
        }

        @JavascriptInterface public String appVersion() {
            // An empty string is returned if the package info cannot be read.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }
        /** share THIS installed build — the apk goes through the system share sheet */
        @JavascriptInterface public void shareApp(final String caption) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // Copies the installed APK into the share folder under a fixed name, because
                    // the provider URI below names files in that folder.
                    File src = new File(getApplicationInfo().sourceDir);
                    File dir = new File(getCacheDir(), "share"); dir.mkdirs();
                    // Clearing the folder first leaves only the APK copy in it.
                    File[] old = dir.listFiles(); if (old != null) for (File f : old) f.delete();
                    File out = new File(dir, "Hisaab.apk");
                    InputStream in = new FileInputStream(src);
                    OutputStream fo = new FileOutputStream(out);
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
                    in.close(); fo.close();
                    Uri uri = Uri.parse("content://" + ShareProvider.AUTHORITY + "/Hisaab.apk");
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("application/vnd.android.package-archive");
                    it.putExtra(Intent.EXTRA_STREAM, uri);
                    if (caption != null && caption.length() > 0) it.putExtra(Intent.EXTRA_TEXT, caption);
                    it.setClipData(ClipData.newRawUri("Hisaab.apk", uri));
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(it, "Send Hisaab"));
                } catch (Exception e) { share(caption); }
            }});
        }

        /**
         * An HTTP request made with the Android network stack; the status (0 on failure) and the response text come
         * back via window.__httpDone(id, status, text).
         */
        @JavascriptInterface public void http(final String id, final String method, final String url, final String headersJson, final String body) {
            // Each call gets its own thread, so requests run in parallel and are matched back by
            // the page's id.
            new Thread(new Runnable() { public void run() {
                int code = 0; String text = "";
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting may take up to 15 s and each read may wait up to 45 s before the
                    // exception path reports status 0.
                    c.setConnectTimeout(15000); c.setReadTimeout(45000);
                    c.setRequestMethod(method);
                    // Headers come from a flat JSON object; each value is read with getString, and
                    // invalid JSON throws into the status-0 path.
                    if (headersJson != null && headersJson.length() > 0) {
                        JSONObject hs = new JSONObject(headersJson);
                        for (Iterator<String> it = hs.keys(); it.hasNext();) {
                            String k = it.next();
                            c.setRequestProperty(k, hs.getString(k));
                        }
                    }
                    if (body != null && body.length() > 0) {
                        // A body is sent only when it is non-empty, encoded as UTF-8.
                        c.setDoOutput(true);
                        OutputStream o = c.getOutputStream();
                        o.write(body.getBytes("UTF-8"));
                        o.close();
                    }
                    code = c.getResponseCode();
                    // For a status of 400 or more the body comes from the error stream, which may
                    // be null, and then the text stays empty.
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (in != null) text = readAll(in);
                } catch (Exception e) { text = String.valueOf(e.getMessage()); code = 0; }
                // id and text are JSON-quoted so any response body can be embedded safely as a
                // JavaScript string argument.
                final String done = "window.__httpDone(" + JSONObject.quote(id) + "," + code + "," + JSONObject.quote(text) + ")";
                runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(done, null); } });
            }}).start();
        }
    }
}
