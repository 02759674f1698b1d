/*
 * Opens a web-based coupon registration dialog and passes each registration result back to native
 * code. A show call builds a CouponParams request on the calling thread. It identifies the user by
 * player key or device id, attaches fixed flags and a JSON condition built from key/value
 * arguments, then posts the dialog to the shared handler. The shared listener sends success or
 * failure to onSSGameCouponRegister through the queue set by setQueueMessage. setActivity and
 * setQueueMessage must run before a show call; without them the dialog or its result is silently
 * skipped.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Objects;

import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponParams;
import kr.co.sysavan.sscoupon.RegisterResultListener;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.DeviceIdProvider;
import kr.co.sysavan.sspatcher.PatcherConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon wrapper class
 */

public final class SSGameCoupon {
    /**
     * Adds no members of its own; it only gives the coupon bridge a distinct queue type name.
     */
    public interface SSGameCouponQueueMessage extends CommonGLQueueMessage {
    }
    /**
     * Carries register results back to native code; while it is null, both listener callbacks drop
     * their result.
     */
    private static CommonGLQueueMessage queueMessage;
    public static final SSGameCoupon INSTANCE = new SSGameCoupon();
    /**
     * Defaults to the main looper. A replacement via setHandler only affects dialogs posted after
     * the change.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single listener is shared by every request built here, so results from any open dialog go
     * through the same path.
     */
    private static final RegisterResultListener mCouponListener = new RegisterResultListener() {
        @Override
        public void onClose() {
        }

        @Override
        public boolean onRegisterResultFailed(SSCouponWebView webView, String e, String nextUrl) {
            CommonGLQueueMessage message = queueMessage;
            if (message != null) {
                message.run(() -> onSSGameCouponRegister(false, ""));
            }
            return false;
        }

        @Override
        public boolean onRegisterResultSuccess(SSCouponWebView webView, CouponManager.Coupon cpn, String nextUrl) {
            // The item id is read before queuing, so the queued lambda holds only the string and
            // not the coupon object.
            String itemId = cpn.itemId;
            CommonGLQueueMessage message = queueMessage;
            if (message != null) {
                message.run(() -> onSSGameCouponRegister(true, itemId));
            }
            return false;
        }
    };
    /**
     * Hosts the dialog and supplies the device id. When it is unset, no device id is added and the
     * posted dialog is not shown.
     */
    private static Activity activity;


    private SSGameCoupon() {
    }

    public final Handler getHandler() {
        return handler;
    }

    public final void setActivity(Activity act) {
        Objects.requireNonNull(act, "act");
        activity = act;
    }

    public final void setHandler(Handler handler) {
        Objects.requireNonNull(handler, "handler");
        SSGameCoupon.handler = handler;
    }

    public final void setQueueMessage(CommonGLQueueMessage q) {
        Objects.requireNonNull(q, "q");
        queueMessage = q;
    }

    public final void showRegisterPage(String receivedUrl, String... args) {
        Objects.requireNonNull(receivedUrl, "receivedUrl");
        Objects.requireNonNull(args, "args");

            // A non-empty player key becomes the identity. An empty one falls back to the device
            // id, and only if an activity is set, so the request may carry neither.
            String playerKey = PatcherConfig.INSTANCE.getInstance().getPlayerKey();
            CouponParams config = new CouponParams();

            config.setUrl("https://coupon.service.example/webview/v1/")
                    .setPartner("examplepartner");
            if ((playerKey.length() == 0)) {
                Activity currentActivity = activity;
                if (currentActivity != null) {
                    config.setDeviceId(DeviceIdProvider.INSTANCE.getDeviceId(currentActivity));
                }
            } else {
                config.setPlayerKey(playerKey);
            }

            // CouponParams is itself a Map<String, String>, so extra request fields are put into
            // it directly.
            Map<String, String> params = config;
            params.put("auto", "auto");
            params.put("overview", "true");
            params.put("overwriteuseragent", "false");
            config.setResultListener(mCouponListener);
            JSONObject condMap = new JSONObject();
            try {
                // Arguments are read as key/value pairs, and a trailing odd key is dropped; e.g.
                // ("level","5","vip") becomes {"level":"5"}. A repeated key keeps its last value.
                int i = 0;
                int limit = args.length;
                while (true) {
                    if (i >= limit) {
                        break;
                    }
                    int valueIndex = i + 1;
                    if (valueIndex >= args.length) {
                        break;
                    }
                    condMap.put(args[i], args[valueIndex]);
                    i += 2;
                }
            } catch (JSONException e1) {
            }
            // With no arguments this yields "{}", which is still sent as the condition.
            String condition = condMap.toString();
            params.put("condition", condition);
            // The activity is read when the post runs, not when it is queued. So an activity set
            // in between is used, and a null one skips both init and the dialog.
            handler.post(() -> {
                Activity currentActivity = activity;
                if (currentActivity != null) {
                    // CouponManager is initialised again on every show, right before the dialog
                    // that needs it.
                    CouponManager.init(currentActivity, SSGamePatcher.INSTANCE.getCmsId(), currentActivity.getPackageName());
                    CouponManager.showCouponDialog(currentActivity, config);
                }
            });
        }

    /**
     * Builds the same request as showRegisterPage and adds a tz_offset field holding the given
     * offset string unchanged.
     */
    public final void showRegisterPageWithTimeZone(String receivedUrl, String timezoneOffset, String... args) {
        Objects.requireNonNull(receivedUrl, "receivedUrl");
        Objects.requireNonNull(timezoneOffset, "timezoneOffset");
        Objects.requireNonNull(args, "args");
            String playerKey = PatcherConfig.INSTANCE.getInstance().getPlayerKey();
            CouponParams config = new CouponParams();

            config.setUrl("https://coupon.service.example/webview/v1/")
                    .setPartner("examplepartner");
            if ((playerKey.length() == 0)) {
                Activity currentActivity = activity;
                if (currentActivity != null) {
                    config.setDeviceId(DeviceIdProvider.INSTANCE.getDeviceId(currentActivity));
                }
            } else {
                config.setPlayerKey(playerKey);
            }

            Map<String, String> params = config;
            params.put("auto", "auto");
            params.put("overview", "true");
            params.put("overwriteuseragent", "false");
            config.setResultListener(mCouponListener);
            JSONObject condMap = new JSONObject();
            try {
                int i = 0;
                int limit = args.length;
                while (true) {
                    if (i >= limit) {
                        break;
                    }
                    int valueIndex = i + 1;
                    if (valueIndex >= args.length) {
                        break;
                    }
                    condMap.put(args[i], args[valueIndex]);
                    i += 2;
                }
            } catch (JSONException e) {
            }
            String condition = condMap.toString();
            params.put("condition", condition);
            params.put("tz_offset", timezoneOffset);
            handler.post(() -> {
                Activity currentActivity = activity;
                if (currentActivity != null) {
                    CouponManager.init(currentActivity, SSGamePatcher.INSTANCE.getCmsId(), currentActivity.getPackageName());
                    CouponManager.showCouponDialog(currentActivity, config);
                }
            });
        }

    /**
     * Java bridge for onSSGameCouponRegister
     */
    public static final native void onSSGameCouponRegister(boolean result, String iapID);


}
