package co.weldevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.weldevia.fragments.dialog.WeldeviaCameraFragment;

/**
 * Hosts WeldeviaCameraFragment, which saves the picture, sets the result (the file name in the
 * "image" extra) and finishes this activity.
 */
public class CameraActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, CameraActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, WeldeviaCameraFragment.newInstance()).commit();
        }
    }
}
