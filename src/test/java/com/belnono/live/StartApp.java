/*
 * Runs the app once with the local Server set up as its proxy and prints, without asserting, the
 * login screen's first URL and any AppCompat alert shown. The splash screen is driven by hand:
 * real-time sleeps let background work finish, main-looper idling runs what it posted, and the
 * activity the splash started is rebuilt as LoginActivity.
 */
package com.belnono.live;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnono.live.activity.LoginActivity;
import com.belnono.live.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.server.Server;

import static org.robolectric.Shadows.shadowOf;

/** The start (not a test): the host's part. Starts the backend stand-in, launches the app and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Server server = Server.start();
        server.useAsProxy();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Forty rounds of 50 ms give about two seconds of real time, each followed by running the
        // main-thread tasks due now.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Then moves the looper clock two seconds ahead, so posts delayed by up to that long also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        WebView web = login.findViewById(R.id.login_web);
        System.out.println("LoginActivity loads: " + shadowOf(web).getLastLoadedUrl());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AppCompat AlertDialog is printed, from its title and message views.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + title.getText() + " / " + message.getText());
        }
        server.stop();
    }
}
