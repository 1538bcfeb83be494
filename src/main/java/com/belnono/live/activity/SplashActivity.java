package com.belnono.live.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnono.live.R;
import com.belnono.live.base.BaseActivity;

/**
 * Launcher: shows the splash image while BaseActivity's update check runs, then opens LoginActivity.
 */
public class SplashActivity extends BaseActivity {

    @BindView(R.id.splash_img)
    ImageView splashImg;

    private Handler handler = new Handler();
    private Runnable openLogin = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setUnbinder(ButterKnife.bind(this));
        handler.postDelayed(openLogin, 2000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openLogin);
        super.onDestroy();
    }
}
