/*
 * Exposes static entry points that check for other apps, launch them, or open a store page for
 * them, all delegated to AppLaunchUtils. setApplication must run first so that the initializer
 * runs and AppLaunchUtils is enabled. A queue must also be set through setQueueMessage or
 * setCommonQueueMessage, or runApp and installApp do nothing. Both of those methods only enqueue
 * their work on the shared queue, so they return before the launch or store opening happens.
 */
package kr.co.sysavan;

import android.app.Application;
import android.text.TextUtils;

import kr.co.sysavan.common.AppInitializer;
import kr.co.sysavan.applaunch.AppLaunchUtils;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.MarketLauncher;

/**
 * Common에서 다른게임(런처) 실행 및 스토어 열기 기능.
 */
public final class SSGameAppLaunch {
    public static final SSGameAppLaunch INSTANCE = new SSGameAppLaunch();

    private SSGameAppLaunch() {
    }

    /**
     * Shared by every caller; the static setter and the instance setter both write this one field.
     */
    private static CommonGLQueueMessage commonQueueMessage;

    public interface SSGameAppLaunchQueueMessage extends CommonGLQueueMessage {
    }

    public static final void setQueueMessage(CommonGLQueueMessage q) {
        commonQueueMessage = q;
    }

    public final CommonGLQueueMessage getCommonQueueMessage() {
        return commonQueueMessage;
    }

    public final void setCommonQueueMessage(CommonGLQueueMessage commonQueueMessage) {
        SSGameAppLaunch.commonQueueMessage = commonQueueMessage;
    }

    public static final void setApplication(Application app) {
        AppInitializer.init(app);
        AppLaunchUtils.setEnabled(true);
    }

    /**################################
     *
     * App Launch
     *
     ################################*/

    /**
     * 다른 앱이 설치되어 있는지 체크.
     */
    public static final boolean isInstalled(String pkgName, String urlScheme) {
        return AppLaunchUtils.isInstalled(pkgName, urlScheme);
    }

    public static final String getProperPkgName(String pkgName, String urlScheme) {
        return AppLaunchUtils.getProperPkgName(pkgName, urlScheme);
    }

    /**
     * 다른 앱 실행.
     */
    public static final boolean runApp(String pkgName, String urlScheme) {
        // Read once into a local so the null check and the run call see the same queue; with no
        // queue nothing is launched, yet true is still returned.
        final CommonGLQueueMessage q = commonQueueMessage;
        if (q != null) {
            q.run(() -> {
                boolean bIsShown = false;
                // 실행여부 확인.
                if (!TextUtils.isEmpty(urlScheme) && !TextUtils.isEmpty(pkgName)) {
                    bIsShown = AppLaunchUtils.canRunApp(urlScheme, pkgName);
                }
                // url 실행.
                if (!bIsShown && !TextUtils.isEmpty(urlScheme)) {
                    bIsShown = AppLaunchUtils.launchByUrl(urlScheme);
                }
                // pkgName 실행.
                if (!bIsShown && !TextUtils.isEmpty(pkgName)) {
                    AppLaunchUtils.launchApp(pkgName);
                }
            });
        }
        return true;
    }

    /**
     * 다른 앱 Store 오픈.
     */
    public static final boolean installApp(String market, String appId, String utmMedium, String utmCampaign) {
        final CommonGLQueueMessage q = commonQueueMessage;
        if (q != null) {
            q.run(() -> {
                // The referrer carries the UTM medium and campaign into the market install request
                // and is built only when the queue runs this task.
                MarketLauncher.Referrer referrer = new MarketLauncher.Referrer();
                referrer.setMedium(utmMedium);
                referrer.setCampaign(utmCampaign);
                AppLaunchUtils.installByMarket(market, appId, referrer);
            });
        }
        return true;
    }
}
