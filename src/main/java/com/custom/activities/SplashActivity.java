/*
 * Shows the splash layout, then fetches a remote config from a fixed URL with this activity as the
 * callback. On success the config is applied to the default shared preferences and the fetcher is
 * disposed. On success or failure the activity opens RomsActivity and finishes itself. isRunning
 * tracks whether the activity is between onResume and onPause.
 */
package com.custom.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.custom.model.Config;
import com.custom.service.FetchConfig;
import com.emu.gba1x.R;
import com.dormevex.common.RomsActivity;

public class SplashActivity extends AppCompatActivity implements FetchConfig.FetchConfigAction {

    private FetchConfig fetchConfig;
    private Boolean isRunning = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        String source = getIntent().getStringExtra("source");
        if (source == null) source = "";
        Bundle bundle = new Bundle();
        bundle.putString("source", source);

        fetchConfig(this);
    }

    private void fetchConfig(FetchConfig.FetchConfigAction fetchConfigAction) {
        String url = "https://apps-config.example/gba_release.json";
        // The fetcher is kept in a field so onSuccess can dispose of it once the config has been
        // applied.
        fetchConfig = new FetchConfig(url, fetchConfigAction);
        fetchConfig.requestData(fetchConfigAction);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    public void onSuccess(Config config) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        config.applyConfig(this, sharedPreferences);
        fetchConfig.safelyDispose();
        // Disposal and applying the config happen before navigation, so RomsActivity starts with
        // the fetched preferences already stored.
        startActivity();
    }

    public void onFailed() {
        startActivity();
    }

    /**
     * Both callbacks end here; finish removes the splash from the back stack, so pressing back in
     * RomsActivity does not return to it.
     */
    private void startActivity() {
        startActivity(new Intent(this, RomsActivity.class));
        finish();
    }
}
