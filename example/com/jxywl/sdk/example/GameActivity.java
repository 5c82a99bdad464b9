package com.jxywl.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.jxywl.sdk.AwSDK;

/**
 * The example game: one Activity that starts the SDK, forwards what it asks for and logs what it
 * tells. After a login the game shows its main screen.
 */
public class GameActivity extends Activity {
    private static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AwSDK.mPrivacyListener = agree -> Log.i(TAG, "privacy agreed: " + agree);
        AwSDK.mUserInfoListener = (user, status) -> {
            Log.i(TAG, user == null ? "logged out, status " + status : "logged in: " + user.show_account);
            if (user != null) {
                AwSDK.enterGameMain();
            }
        };
        AwSDK.mPayListener = orderNum -> Log.i(TAG, "pay cancelled: " + orderNum);
        AwSDK.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AwSDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AwSDK.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AwSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
