package co.weldevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.weldevia.R;
import co.weldevia.data.SharedData;

/**
 * Says the app is offline: no connection, or offline mode chosen in the settings. In offline mode
 * a button turns it off and starts the app again.
 */
public class OfflineActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        View goOnline = findViewById(R.id.offlineActivity_goOnline);
        if (SharedData.getOfflineMode()) {
            goOnline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedData.setOfflineMode(false);
                    startActivity(new Intent(OfflineActivity.this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            });
        } else {
            goOnline.setVisibility(View.GONE);
        }
    }
}
