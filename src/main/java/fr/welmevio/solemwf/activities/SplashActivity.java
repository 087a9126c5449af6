package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the home screen (MainActivity) and closes.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
