/*
 * Runs the app from its splash screen with live-2.0.0.apk in the bucket. The splash stores the
 * server's update answer under app_i and app_j, then after two seconds starts LoginActivity and
 * finishes, and the login WebView opens the home page.
 */
package com.belnono.live;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.util.PrefUtil;

import com.belnono.live.activity.LoginActivity;
import com.belnono.live.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    @Test
    public void splashHandsOnToTheHomePageAndStoresTheUpdateAnswer() throws Exception {
        new File(bucket, "live-2.0.0.apk").createNewFile();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // "0" is the default passed to getString, so the wait ends once the update answer has been
        // stored.
        await(() -> !"0".equals(PrefUtil.getString("app_j", "0", splash)));
        assertEquals("200", PrefUtil.getString("app_i", "0", splash));
        assertEquals("10", PrefUtil.getString("app_j", "0", splash));

        // Advances the main looper's clock by two seconds so the splash's delayed hand-off runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        WebView web = login.findViewById(R.id.login_web);
        assertEquals("http://stream.example/", lastUrl(web));
    }
}
