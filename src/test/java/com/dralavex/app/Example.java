/*
 * Replays billing calls against the real MainActivity under Robolectric. run reads the JSON file
 * named by the calls property, fills PlayBillingService's catalog from its subscriptions, starts
 * the activity, and prints each call with its reply. call posts one message to the WebView's
 * androidBridge interface. It then pumps the main looper until the last evaluated script carries
 * the same callbackId. The other tests reuse start and call.
 */
package com.dralavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import com.android.vending.billing.PlayBillingService;
import com.getcapacitor.MessageHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, with Robolectric standing in for Android: starts the real MainActivity and plays the
 * page's JavaScript, posting each call of the file named by -Dcalls as native-bridge.js does.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Static, so ids keep rising across every call in the JVM; a reply is matched by this id
     * alone.
     */
    private static int callbackId;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        // Without -Dcalls the test is skipped, not failed.
        Assume.assumeNotNull(file);
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(file))));
        PlayBillingService play = PlayBillingService.install(RuntimeEnvironment.getApplication());
        JSONArray subscriptions = input.optJSONArray("subscriptions");
        // A missing subscriptions array leaves the catalog empty, so every product is unknown to
        // the service.
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject s = subscriptions.getJSONObject(i);
            // A missing introPrice gives null, so only the base offer is listed.
            play.addSubscription(s.getString("id"), s.getString("title"), s.getString("price"), s.optString("introPrice", null));
        }
        MainActivity activity = start();
        JSONArray calls = input.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            System.out.println(call.getString("methodName") + " " + call.optJSONObject("options") + " -> " + call(activity, play, call));
        }
    }

    /** Launches MainActivity on a WebView that Capacitor accepts. */
    public static MainActivity start() {
        // Capacitor reads the current WebView package at startup, so one is registered before the
        // activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posts one call to the androidBridge interface and returns what came back through
     * window.Capacitor.fromNative, letting Play's stand-in, if any, play a purchase sheet meanwhile.
     */
    public static JSONObject call(MainActivity activity, PlayBillingService play, JSONObject call) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Parsing a copy keeps the caller's JSONObject free of the added callbackId.
        bridge.postMessage(new JSONObject(call.toString()).put("callbackId", id).toString());
        // 2000 rounds of 10 ms give a reply about 20 seconds before the AssertionError.
        for (int wait = 0; wait < 2000; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Runs every round because the library starts ProxyBillingActivity only after earlier
            // looper work.
            if (play != null) play.playSheet();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // A reply such as fromNative({"callbackId":"3",...}) yields the object between the
                // first '(' and the last ')'.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError("No reply to " + call);
    }

    /**
     * org.json accepts the lenient options the tests pass, such as {productIds: ['pro']} with
     * unquoted keys and single quotes.
     */
    public static JSONObject call(MainActivity activity, PlayBillingService play, String method, String options) throws Exception {
        return call(activity, play, new JSONObject().put("pluginId", "MDRBilling").put("methodName", method).put("options", new JSONObject(options)));
    }

    /** Robolectric has no WebView provider: a service worker controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        /**
         * Each call returns a new controller; its settings getter gives null and any client passed
         * in is dropped.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
