package kr.co.sysavan.moreapps;

/**
 * How a link chosen on the more-apps page ended: success when the gate let it leave the app.
 */
public final class MoreAppsResult {
    private final boolean success;

    public MoreAppsResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
