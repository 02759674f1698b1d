package kr.co.sysavan.whoamianimals;

import android.app.Application;

import kr.co.sysavan.pinkfongid.membership.MembershipConfig;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership_google.GoogleMembership;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.ProcessCheck;
import kr.co.sysavan.sspush.PushConfig;
import kr.co.sysavan.sspush.PushRegistrar;

public final class AppSetup {
    public static final AppSetup INSTANCE = new AppSetup();
    static final String  CMSID = "YOUR_CMS_ID";
    private static final String  BASE64RSA = "YOUR_BASE64_RSA_PUBLIC_KEY";

	/**
	 * Stays null until init runs from MainApplication.onCreate, so getPackageName returns null
	 * before that.
	 */
	private static       String  packageName;

    private AppSetup() {
    }

    public final String getPackageName() {
        return packageName;
    }

    /**
     * Expects to be called once per process. A second call registers push and initializes
     * membership again.
     */
    public final void init(final Application app) {
        //  Disable logging.
        Logger.enabled = false;

        packageName = app.getPackageName();

        //  setup fcm. [ see PushRegistrar ]
        final PushConfig conf = PushConfig.createDefaultConfig_FCM(app, CMSID);
        // Push is enabled explicitly before the config is registered.
        conf.enabled = true;
        PushRegistrar.register(conf);

        //  Every coupon screen of the process finds the coupon manager set up.
        CouponManager.init(app, CMSID, app.getPackageName());

        //  Set Cooldown.
        Patcher.Companion.getInstance().setCooldownEnabled(true);

        final MembershipConfig.Builder confBl = MembershipConfig.Companion.createBuilder().setMarket(MembershipConfig.Market.DefaultMarket.INSTANCE);
        // The result decides the first Interactive argument.
        final boolean interProcess = ProcessCheck.isInterProcessAvailable(app.getApplicationContext());
        // mask 6 with a null marker: the last two arguments take their defaults
        final MembershipConfig.Server.Interactive server = new MembershipConfig.Server.Interactive(interProcess, 0, 0, 6, null);
        // The server must be set on the builder first. build yields the MembershipConfig that
        // initialize takes.
        final MembershipConfig membershipConfig = confBl.setServer(server).build();
        MembershipManager.initialize(app.getApplicationContext(), membershipConfig);
        GoogleMembership.Companion.setBase64PublicKey(BASE64RSA);
    }
}
