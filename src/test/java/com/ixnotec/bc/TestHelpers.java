/*
 * Helpers the tests share: starting MainActivity until its page loads, finding Cordova's
 * WebView, calling the plugin as the page does, and letting background tasks and the main looper
 * run until a condition holds.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class TestHelpers {
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static MainActivity startMainActivity() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> loadedUrl(activity) != null);
        return activity;
    }

    public static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Calls exec on the Cordova web view's plugin manager, as cordova.exec does from the page, and
     * waits for the answer: "OK <text>", "ERROR <text>" or "INVALID_ACTION ...".
     */
    public static String exec(CordovaActivity activity, String action, String args) throws Exception {
        return answer(activity, send(activity, action, args));
    }

    /** Calls exec and returns the callback id without waiting. */
    public static String send(CordovaActivity activity, String action, String args) throws Exception {
        String callbackId = "NativePlugin" + (++calls);
        queue(activity).setBridgeMode(0);
        appView(activity).getPluginManager().exec("NativePlugin", action, callbackId, args);
        return callbackId;
    }

    public static String answer(CordovaActivity activity, String callbackId) throws Exception {
        NativeToJsMessageQueue queue = queue(activity);
        waitFor(() -> {
            read(queue.popAndEncode(false));
            return answers.containsKey(callbackId);
        });
        return answers.remove(callbackId);
    }

    /** The queue of answers for the page; without a bridge mode it drops them. */
    private static NativeToJsMessageQueue queue(CordovaActivity activity) throws Exception {
        Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        return (NativeToJsMessageQueue) field.get(appView(activity));
    }

    private static CordovaWebView appView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    private static int calls;

    private static final Map<String, String> answers = new HashMap<>();

    /** Keeps each callback's answer from the queue's "<length> <message>" encoding. */
    private static void read(String encoded) {
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            String[] parts = encoded.substring(space + 1, end).split(" ", 3);
            encoded = encoded.substring(end);
            int status = Integer.parseInt(parts[0].substring(2));
            String text = parts.length > 2 && parts[2].startsWith("s") ? parts[2].substring(1) : "";
            answers.put(parts[1], org.apache.cordova.PluginResult.Status.values()[status].name() + " " + text);
        }
    }
}
