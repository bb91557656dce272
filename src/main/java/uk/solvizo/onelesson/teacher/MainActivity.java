/*
 * Hosts the classroom page in a WebView and turns its bridge calls into a screen broadcast. The
 * page calls startBroadcast, which stores the config and microphone flag in fields, asks for
 * RECORD_AUDIO when sound is wanted, then asks the system for screen-capture consent.
 * onActivityResult then hands the config, the flag and the consent intent to
 * ScreenBroadcastService as a foreground service. stopBroadcast sends the service a stop action,
 * and broadcastStatus reads the service's static fields. Navigation stays inside the WebView only
 * for URLs that OriginPolicy trusts.
 */
package uk.solvizo.onelesson.teacher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** Shows the classroom page and launches the screen broadcast that the page asks for. */
public final class MainActivity extends Activity {
    /**
     * Request codes: AUDIO tags the permission request and CAPTURE tags the consent activity, so
     * each callback can tell its own result.
     */
    private static final int AUDIO = 1, CAPTURE = 2;
    /**
     * config and microphone are set in startBroadcast and read only in onActivityResult, so they
     * carry the request across the permission and consent round trips; a second start before
     * consent returns overwrites them.
     */
    private String config;
    private boolean microphone;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load a trusted URL itself; every other path
                // returns true, so the WebView never loads that URL.
                if (OriginPolicy.trusted(url)) return false;
                // Other https links go to the browser; anything else is refused.
                if (OriginPolicy.externalHttps(url)) {
                    // If no app can open the link, it is dropped without a message, and the
                    // WebView still does not load it.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) { }
                }
                return true;
            }
        });
        // The page reaches this object as TeacherApp, and only its methods marked
        // @JavascriptInterface are callable from script.
        web.addJavascriptInterface(new TeacherApp(), "TeacherApp");
        setContentView(web);
        web.loadUrl(OriginPolicy.HOME);
    }

    /** The page's bridge. Its calls arrive on the WebView's own thread, so the work moves to the UI thread. */
    public final class TeacherApp {
        @JavascriptInterface public void startBroadcast(String json, boolean mic) {
            runOnUiThread(() -> {
                config = json;
                microphone = mic;
                boolean internal = false;
                // A config that is not JSON, or that lacks internalAudio, counts as no internal
                // audio here; the service still gets the raw string either way.
                try { internal = new JSONObject(json).optBoolean("internalAudio"); } catch (Exception ignored) { }
                // Both the microphone and internal audio need RECORD_AUDIO. With neither wanted,
                // or with the permission already granted, consent is asked for at once.
                if ((mic || internal) && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, AUDIO);
                else consent();
            });
        }

        @JavascriptInterface public void stopBroadcast() {
            runOnUiThread(() -> startService(new Intent(MainActivity.this, ScreenBroadcastService.class).setAction(ScreenBroadcastService.STOP)));
        }

        @JavascriptInterface public String broadcastStatus() {
            try {
                // Reads the service's static fields without locking. If building the JSON throws,
                // the page gets an empty object.
                return new JSONObject().put("active", ScreenBroadcastService.active)
                        .put("status", ScreenBroadcastService.status).put("boardId", ScreenBroadcastService.boardId).toString();
            } catch (Exception e) {
                return "{}";
            }
        }
    }

    // A refusal goes on to the consent as well: the service then refuses the sound and says why.
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code == AUDIO) consent();
    }

    private void consent() {
        startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), CAPTURE);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // A declined consent, another request code or missing data ends here: no service starts
        // and the page is not told.
        if (code != CAPTURE || result != RESULT_OK || data == null) return;
        startForegroundService(new Intent(this, ScreenBroadcastService.class)
                .putExtra("config", config).putExtra("microphone", microphone).putExtra("projection", data));
    }
}
