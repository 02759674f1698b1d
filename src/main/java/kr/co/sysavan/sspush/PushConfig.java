package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * What PushRegistrar registers: the app, its CMS id for the FCM service and whether push is on.
 */
public final class PushConfig {
    public final Context context;
    public final String cmsId;
    public boolean enabled;

    private PushConfig(Context context, String cmsId) {
        this.context = context.getApplicationContext();
        this.cmsId = cmsId;
    }

    public static PushConfig createDefaultConfig_FCM(Context context, String cmsId) {
        return new PushConfig(context, cmsId);
    }
}
