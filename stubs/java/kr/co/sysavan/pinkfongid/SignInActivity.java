package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the sign-in SDK's sign-in, sign-up and my-info screens (the sign-in service is not
 * rebuilt): it signs in the account of the setting and returns OK with the access token. Leaving it
 * any other way returns a cancel.
 */
public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = PinkfongId.getInstance(this).signIn();
        setResult(RESULT_OK, new Intent().putExtra(SdkResult.EXTRA_DATA, token));
        finish();
    }
}
