package kr.co.sysavan.pinkfongid.membership.ui;

import android.os.SystemClock;

/**
 * Lets the hidden area through only after several quick taps: checkAccess is true on the fifth tap
 * in a row with less than a second between taps, then counting starts over.
 */
public final class ClickThrottle {
    private static final int TAPS = 5;
    private static final long MAX_GAP_MS = 1000L;

    private int count;
    private long lastTap;

    public boolean checkAccess() {
        long now = SystemClock.elapsedRealtime();
        count = now - lastTap < MAX_GAP_MS ? count + 1 : 1;
        lastTap = now;
        if (count < TAPS) {
            return false;
        }
        count = 0;
        return true;
    }
}
