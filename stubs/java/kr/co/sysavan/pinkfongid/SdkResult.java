package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the sign-in SDK's SdkResult (the sign-in service is not rebuilt): success, its data
 * (an access token), or a cancel or an error with its description.
 */
public final class SdkResult {
    static final String EXTRA_DATA = "pinkfongid.data";
    static final String EXTRA_ERROR = "pinkfongid.error";

    public final boolean success;
    public final String data;
    private final boolean canceled;
    private final String error;

    SdkResult(boolean success, String data, boolean canceled, String error) {
        this.success = success;
        this.data = data;
        this.canceled = canceled;
        this.error = error;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getErrorDescription(Context context) {
        return error == null ? "" : error;
    }

    /** Reads what the sign-in screen sent back: OK with a token, cancelled, or an error. */
    public static SdkResult fromActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            return new SdkResult(true, data == null ? null : data.getStringExtra(EXTRA_DATA), false, null);
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        return new SdkResult(false, null, error == null, error);
    }
}
