/*
 * The constructor reads "api" from the app's own app.txt asset and starts a ConfigServer on that
 * URL's port with the given JSON. It then launches main through the package's launcher intent,
 * runs setup, and waits for the app's HTTP calls. awaitRequests finds outstanding calls by reading
 * main's private okHttpClient, and run advances the main looper's clock. close tears down both the
 * activity and the server.
 */
package com.miberen.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.ConfigServer;

/** Launches main as Android does, against the config server replacement, and runs its looper. */
class AppRun {

    final ConfigServer server;
    final ActivityController<main> controller;
    final main activity;

    /** apiJson null: no config server is running. */
    AppRun(String apiJson) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each run starts on a connected network, whatever setNetwork was last given.
        setNetwork(true);
        String api = new JSONObject(AssetUtils.readFileFromAssets(app, "app.txt")).getString("api");
        // The port comes from the api URL, so the app's calls reach this server unchanged. Null
        // JSON leaves nothing listening, so the launch meets a connection failure.
        server = apiJson == null ? null : new ConfigServer(URI.create(api).getPort(), apiJson);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(main.class, launch).setup();
        activity = controller.get();
        awaitRequests();
    }

    /** The device's network, with or without internet. */
    static void setNetwork(boolean internet) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the app's HTTP calls are answered and handled. */
    void awaitRequests() throws Exception {
        Field field = main.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(activity);
        // Loops for at most ten seconds. Each pass runs posted main-thread work, then sleeps so
        // OkHttp's background threads can progress, and it stops when the dispatcher has no
        // running calls.
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end);
        // A final idle handles callbacks posted by calls that ended during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of app time pass on the main looper, in steps, so that delayed chains run. */
    void run(long ms) {
        // 100 ms steps let work posted during one step run within the total. run(1600) takes 16
        // steps, and a remainder rounds up, so 250 advances 300.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    void close() {
        // Skips teardown when the test already destroyed the activity.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }
}
