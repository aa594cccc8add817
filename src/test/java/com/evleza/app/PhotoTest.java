/*
 * Robolectric tests for camera capture, shared images, file choosing, WebView media permissions
 * and file sharing through the app's content provider. The test writes plain JPEGs to the URI the
 * capture intent names, as the camera app would. It then fetches them back through the page's own
 * host with Start.serve to check their served size. Results arrive through simulated activity
 * results and permission answers, and reach the page as onPhoto, onSharedImage or value callbacks.
 */
package com.evleza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();

    /**
     * Writes a blank w by h JPEG and closes the stream, so the file is complete before anything
     * reads it.
     */
    static void jpeg(OutputStream out, int w, int h) throws Exception {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }
    /**
     * Decodes only the bounds of the served image, giving its width and height without loading
     * pixels.
     */
    BitmapFactory.Options size(MainActivity a, String url) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(Start.serve(a, "https://" + MainActivity.HOST + url).getData(), null, o);
        return o;
    }

    @Test public void billPhotoIsCapturedThroughTheProviderAndServedScaled() throws Exception {
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        Start.bridge(a).takeBill();
        // Without CAMERA the bridge asks with request code 11; refusing it makes the page hear
        // onPhoto with null and denied.
        assertEquals(Manifest.permission.CAMERA, Start.refuse(a, 11));
        assertEquals("window.onPhoto && window.onPhoto(null, 'denied')", Start.js(a));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Start.bridge(a).takeBill();
        Intent cam = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // A bill photo uses the default lens, so no front-camera extra is set.
        assertFalse(cam.hasExtra("android.intent.extra.USE_FRONT_CAMERA"));
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(cr.openOutputStream(out), 4000, 2000);                    // the camera app
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        // The URL carries a t query after /__shot.jpg; the substring below keeps that query and
        // drops the closing quote.
        String js = Start.await(a, "window.onPhoto && window.onPhoto('/__shot.jpg?t=");
        BitmapFactory.Options o = size(a, js.substring(js.indexOf("/__shot"), js.lastIndexOf("'")));
        // A 4000 by 2000 capture is served at 3000 by 1500: scaled down with its 2:1 shape kept.
        assertEquals(3000 + "x" + 1500, o.outWidth + "x" + o.outHeight);

        Start.bridge(a).takePhoto();                                   // selfie: front lens, rotated by EXIF
        cam = shadowOf(a).getNextStartedActivity();
        assertTrue(cam.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        jpeg(cr.openOutputStream(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 1200, 800);
        // The capture file lives under cache/cam, named by the URI's last segment, so the test can
        // set its EXIF orientation before reporting success.
        File shot = new File(new File(app.getCacheDir(), "cam"), ((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        Start.await(a, "window.onPhoto && window.onPhoto('/");
        // The 1200 by 800 selfie comes back as 800 by 1200 because its rotate-90 orientation is
        // applied, with neither side scaled.
        assertEquals(800 + "x" + 1200, size(a, "/__shot.jpg").outWidth + "x" + size(a, "/__shot.jpg").outHeight);

        Start.bridge(a).takePhoto();
        // A cancelled capture reports cancel.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("window.onPhoto && window.onPhoto(null, 'cancel')", Start.js(a));
        // checkActivities(true) makes starting an intent that nothing resolves fail, which the
        // bridge reports as nocam.
        shadowOf(app).checkActivities(true);                           // no camera app
        Start.bridge(a).takeBill();
        assertEquals("window.onPhoto && window.onPhoto(null, 'nocam')", Start.js(a));
    }

    @Test public void sharedImageArrivesAtLaunchAndWhileRunning() throws Exception {
        File img = new File(app.getCacheDir(), "gallery.jpg");
        jpeg(new FileOutputStream(img), 600, 400);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(img));
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        // Before anything is shared, /__shared.jpg is not served.
        assertEquals(404, Start.serve(a, "https://" + MainActivity.HOST + "/__shared.jpg").getStatusCode());
        a = Start.launch(send);
        String url = "";
        // The shared image is not ready at once, so the test idles for up to 200 rounds until
        // takeSharedImage returns its URL.
        for (int i = 0; i < 200 && url.isEmpty(); i++) { Start.idle(); url = Start.bridge(a).takeSharedImage(); }
        assertEquals(600, size(a, url).outWidth);
        // The URL is handed over once.
        assertEquals("", Start.bridge(a).takeSharedImage());
        Start.ready(a);
        a.onNewIntent(send);
        // After ready, a new share is pushed to onSharedImage with the URL as a JSON string, whose
        // slash arrives escaped.
        assertTrue(Start.await(a, "window.onSharedImage").startsWith("window.onSharedImage ? window.onSharedImage(\"\\/__shared.jpg?t="));
    }

    @Test public void pagePicksFilesAndGetsTheCameraForVideoOnly() {
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        WebChromeClient wc = shadowOf(Start.web(a)).getWebChromeClient();
        final Uri[][] got = { null };
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        assertTrue(wc.onShowFileChooser(Start.web(a), cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("image/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), got[0][0]);
        // With no params the picker accepts any type, and a cancelled pick calls back with null so
        // the page is not left waiting.
        wc.onShowFileChooser(Start.web(a), cb, null);
        pick = shadowOf(a).getNextStartedActivity();
        assertEquals("*/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);

        final String[] said = { "" };
        PermissionRequest video = new PermissionRequest() {
            public Uri getOrigin() { return null; }
            // getResources answers video until something is granted and audio after that, so one
            // object serves both requests.
            public String[] getResources() { return new String[]{ said[0].isEmpty() ? RESOURCE_VIDEO_CAPTURE : RESOURCE_AUDIO_CAPTURE }; }
            public void grant(String[] r) { said[0] += "grant "; }
            public void deny() { said[0] += "deny "; }
        };
        wc.onPermissionRequest(video);
        // A video request asks for CAMERA with request code 7 and is granted only when that answer
        // comes back.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(7, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("grant ", said[0]);
        wc.onPermissionRequest(video);                                 // now asks for audio only
        // An audio request is denied without asking.
        assertEquals("grant deny ", said[0]);
    }

    @Test public void fileIsSharedThroughTheProvider() throws Exception {
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        // The bytes arrive base64-encoded; the space in the name becomes an underscore in the
        // provider URI, and the last argument is sent as EXTRA_TEXT.
        Start.bridge(a).shareFile(Base64.encodeToString("a,b\n1,2".getBytes(), 0), "trip 1.csv", "text/csv", "Goa");
        Intent it = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = it.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.evleza.app.share/trip_1.csv", u.toString());
        assertEquals("Goa", it.getStringExtra(Intent.EXTRA_TEXT));
        // The shared file reads back byte for byte with the type it was given.
        assertEquals("a,b\n1,2", new String(cr.openInputStream(u).readAllBytes()));
        assertEquals("text/csv", cr.getType(u));
        Cursor c = cr.query(u, null, null, null, null);
        c.moveToFirst();
        // query gives the display name, then the size: "a,b", a newline and "1,2" make 7 bytes.
        assertEquals("trip_1.csv 7", c.getString(0) + " " + c.getLong(1));
        Start.bridge(a).share("hello");
        assertEquals("hello", ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // shareApp sends the installed APK itself, the same length as the file at sourceDir.
        Start.bridge(a).shareApp("Try it");
        u = ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(app.getApplicationInfo().sourceDir).length(), cr.openInputStream(u).readAllBytes().length);
    }

    @Test public void providerRefusesWhatItDoesNotServe() throws Exception {
        // Each name is refused: a file that does not exist, an escaped name that climbs out of the
        // shared folder, and a cam- name containing "..".
        for (String bad : new String[]{ "gone.csv", "..%2Fshared_prefs%2Fx.xml", "cam-..x.jpg" })
            try { cr.openInputStream(Uri.parse("content://com.evleza.app.share/" + bad)); fail(bad); }
            catch (FileNotFoundException expected) {}
        Uri cam = Uri.parse("content://com.evleza.app.share/cam-1.jpg");
        // A cam- name that is not on disk cannot be opened, yet getType still gives image/jpeg
        // from the name; query on a missing file gives null.
        try { cr.openInputStream(cam); fail(); } catch (FileNotFoundException expected) {}
        assertEquals("image/jpeg", cr.getType(cam));
        assertNull(cr.query(Uri.parse("content://com.evleza.app.share/gone.csv"), null, null, null, null));
    }
}
