package com.belnono.live;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import butterknife.internal.DebouncingOnClickListener;

import stubs.server.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the job tests: the backend stand-in as this JVM's proxy, the page bridge, waiting. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35)
public abstract class AppTest {
    protected static Server server;
    protected static File bucket;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            bucket = Files.createTempDirectory("bucket").toFile();
            System.setProperty("qiniu.bucket.dir", bucket.getPath());
            server = Server.start();
            server.useAsProxy();
        }
    }

    /** ButterKnife ignores clicks until the main looper runs; a test that ends right after one leaves them off. Each test starts with an empty bucket. */
    @Before
    public void enableClicks() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        server.useAsProxy();
        for (File f : bucket.listFiles()) f.delete();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Calls myObj.callAndroid(json) as the page would, the page the WebView last loaded having started. */
    protected static void bridge(WebView web, String json) throws Exception {
        String page = lastUrl(web);
        if (page != null && page.startsWith("http")) shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        Object bridge = shadowOf(web).getJavascriptInterface("myObj");
        Method call = bridge.getClass().getMethod("callAndroid", String.class);
        call.setAccessible(true);
        call.invoke(bridge, json);
    }

    /** Points this JVM's HTTP proxy at a closed port, as when the network is down; the next test's set-up restores it. */
    protected static void networkDown() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    protected static String lastUrl(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (background answers post to it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
