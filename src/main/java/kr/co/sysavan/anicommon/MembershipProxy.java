/*
 * Bridges the game's native layer to a membership SDK for sign-in, sign-up, sign-out, account
 * info, purchases, owned-item sync and plain web pages, all through one singleton with static
 * entry points. Each entry point uses the stored activity and does nothing while it is null, so
 * setActivity (and setQueueMessage for results) must be called first. Results come back either
 * through onActivityResult, keyed by the two request codes, or through SDK callbacks. They are
 * turned into a RequestType ordinal plus a string or a list of prefixed ids and posted to native
 * methods via the GL queue. UI work is posted to a main-looper handler.
 */
package kr.co.sysavan.anicommon;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.sysavan.pinkfongid.GeoIpCallback;
import kr.co.sysavan.pinkfongid.GeoIpResult;
import kr.co.sysavan.pinkfongid.SdkResult;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.whoamianimals.GameActivity;

public final class MembershipProxy {
    /**
     * The ordinals are the type codes native code receives, so reordering constants changes the
     * protocol: UNKNOWN is 0, CHECK_GEOIP 1, CHECK_AUTHORIZED 2, and so on up to SYNC_OWNED 10.
     */
    public enum RequestType {
        UNKNOWN,
        CHECK_GEOIP,
        CHECK_AUTHORIZED,
        SIGN_UP,
        SIGN_IN,
        SIGN_OUT,
        MY_INFO,
        PURCHASE_INAPP,
        PURCHASE_SUBSCRIPTION,
        RESTORE,
        SYNC_OWNED;
    }

    /**
     * purchase matches its kind argument against these ordinals: 0 is NONCONSUMABLE, 1 is
     * CONSUMABLE, and any other value falls to SUBSCRIPTION.
     */
    public enum ItemType {
        NONCONSUMABLE,
        CONSUMABLE,
        SUBSCRIPTION;
    }

    public static final MembershipProxy INSTANCE = new MembershipProxy();

    /**
     * Sign-in, sign-up and my-info screens use this code. The product page uses
     * REQUEST_MEMBERSHIP, and onActivityResult tells them apart by it.
     */
    private static final int REQUEST_PID = 1;
    private static final int REQUEST_MEMBERSHIP = 2;
    private static final String TermsAndConditionsURL = "https://account.company.example/terms?type=terms-and-conditions";
    private static final String PrivacyKoURL = "https://www.company.example/ko/privacy/";
    private static final String PrivacyEnURL = "https://www.company.example/en/privacy/";
    private static final String ServiceURL1 = "http://link.company.example/L/9403/";
    private static final String ServiceURL2 = "http://link.company.example/L/9401/";
    private static final String ServiceURL3 = "http://link.company.example/L/9397/";
    private static final String OpenSourceLicenseURL = "https://files.company.example/notices/company.example_cocosopensourcelicenses_android_googlemarket";
    /**
     * Prepended to every item id the SDK returns before the ids reach native code.
     */
    private static final String IAP_Prefix = "kr.co.sysavan.";
    private static Application application;
    private static Activity activity;
    private static Handler handler;

    /**
     * Every native send is run through this queue. While it is null, results are silently dropped.
     */
    private static CommonGLQueueMessage queueMessage;

    static {
        // Created once on the main looper so dialogs and the progress indicator run on the UI
        // thread whatever thread the entry point was called from.
        handler = new Handler(Looper.getMainLooper());
    }

    public final void setApplication(Application app) {
        application = app;
    }
    public final void setActivity(Activity act) {
        activity = act;
    }
    public final void setQueueMessage(CommonGLQueueMessage glQueue) {
        queueMessage = glQueue;
    }

    private MembershipProxy() {}

    /**
     * Must be forwarded from the host activity. For REQUEST_PID, a success starts a non-forced
     * sync and reports the email, and a cancel shows nothing. Any other failure shows a toast only
     * when its description is non-empty. REQUEST_MEMBERSHIP always re-syncs, and other codes are
     * ignored.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PID) {
            SdkResult result = SdkResult.fromActivityResult(resultCode, data);

            if (result.success) {
                syncOwnedItem(false);
            } else if (!result.isCanceled()) {
                // Null when setApplication was never called, and that null is passed on as is.
                Context context = application == null ? null : application.getApplicationContext();
                String errorDesc = result.getErrorDescription(context);

                if (errorDesc.length() > 0) {
                    Toast.makeText(context, result.getErrorDescription(context), Toast.LENGTH_LONG).show();
                }
            }

            authenticationResult(result);
        } else if (requestCode == REQUEST_MEMBERSHIP) {
            syncOwnedItem(false);
        }
    }

    /**
     * Reports only successful results. The isAuthorized return value is discarded, so the email is
     * sent unconditionally here, unlike checkAuthorized.
     */
    private final void authenticationResult(SdkResult result) {
        if (!result.success) {
            return;
        }

        MembershipManager.getIdClient().isAuthorized();
        final String userEmail = MembershipManager.getIdClient().getUserEmail();

        sendMembershipResult(RequestType.CHECK_AUTHORIZED.ordinal(), userEmail);
    }

    private final ArrayList<String> convertOwnedItemsToInAppIds(List<String> items) {
        final ArrayList<String> inAppIds = new ArrayList<String>();

        for (final String item : items) {
            // The prefixed item is used as a format string with one argument. For example, "abc"
            // gives "kr.co.sysavan.abc" unchanged. An item with a stray '%' throws an
            // IllegalFormatException.
            final String id = String.format(IAP_Prefix + item, Arrays.copyOf(new Object[] {kotlin.jvm.internal.StringCompanionObject.INSTANCE}, 1));

            inAppIds.add(id);
        }

        return inAppIds;
    }

    /**
     * Only a Success result reaches native code, as SYNC_OWNED. A failure produces no message at
     * all.
     */
    private final void handleOwnedItem(Result<? extends List<String>> result) {
        if (result instanceof Result.Success) {
            final ArrayList<String> inAppIds = convertOwnedItemsToInAppIds((List<String>) ((Result.Success<? extends List<String>>) result).getData());

            sendOwnedItems(RequestType.SYNC_OWNED.ordinal(), inAppIds);
        }
    }

    private static final void processOwnedItems() {
    }

    /**
     * The product page's result comes back with REQUEST_MEMBERSHIP, which triggers a sync in
     * onActivityResult.
     */
    public static final void membershipPage() {
        Activity act = activity;
        if (act != null) {
            // Kotlin default-argument bridge: mask 2 leaves the second parameter at its default
            MembershipManager.startProductActivity(act, null, REQUEST_MEMBERSHIP, 2, null);
        }
    }

    /**
     * The outcome arrives later in onActivityResult under REQUEST_PID, not as a return value.
     */
    public static final void signIn() {
        final Activity act = activity;
        if (act != null) {
            MembershipManager.getIdClient().signIn(act, REQUEST_PID);
        }
    }

    /**
     * The confirmation dialog is posted to the main thread, and SignOutCallback acts on the user's
     * answer.
     */
    public static final void signOut() {
        final Activity act = activity;
        if (act != null) {
            handler.post(() -> {
                MembershipManager.logoutWithConfirmation(act, SignOutCallback.INSTANCE);
            });
        }
    }

    public static final void signUp() {
        Activity act = activity;
        if (act != null) {
            MembershipManager.getIdClient().signUp(act, REQUEST_PID);
        }
    }

    public static final void myInfo() {
        Activity act = activity;
        if (act != null) {
            MembershipManager.getIdClient().openMyInfo(act, REQUEST_PID);
        }
    }

    /**
     * Sends the email when authorized and an empty string otherwise, so an empty result means
     * signed out.
     */
    public static final void checkAuthorized() {
        boolean isAuthorized = MembershipManager.getIdClient().isAuthorized();
        final String userEmail = MembershipManager.getIdClient().getUserEmail();

        final MembershipProxy proxy = INSTANCE;
        final int type = RequestType.CHECK_AUTHORIZED.ordinal();
        final String result = isAuthorized ? userEmail : "";

        proxy.sendMembershipResult(type, result);
    }

    /**
     * Asynchronous. A success with region "kr" sends "kr", a success with a null region sends
     * "unknown", and any failure sends an empty string.
     */
    public static final void checkGeoIP() {
        MembershipManager.getIdClient().checkGeoIp((GeoIpCallback) (final GeoIpResult info) -> {
            final String region = info.region != null ? info.region : "unknown";
            final MembershipProxy proxy = INSTANCE;
            final int type = RequestType.CHECK_GEOIP.ordinal();
            final String result = info.success ? region : "";

            proxy.sendMembershipResult(type, result);
        });
    }

    /**
     * kind 1 yields CONSUMABLE and kind 5 yields SUBSCRIPTION. Nothing is sent, and no purchase
     * starts, when the activity is null.
     */
    public static final void purchase(final int kind, final String productId) {
        final ItemType type = kind == ItemType.NONCONSUMABLE.ordinal() ? ItemType.NONCONSUMABLE
                : kind == ItemType.CONSUMABLE.ordinal() ? ItemType.CONSUMABLE
                : ItemType.SUBSCRIPTION;

        final Activity activity2 = activity;

        if (activity2 != null) {
            // Reports the list from a successful purchase as PURCHASE_INAPP (7) for both in-app
            // kinds, or PURCHASE_SUBSCRIPTION (8). Failed purchases send nothing.
            final class PurchaseCallback extends Lambda<Unit> implements Function1<Result<? extends List<String>>, Unit> {
                PurchaseCallback() {
                    super(1);
                }

                @Override
                public Unit invoke(Result<? extends List<String>> result) {
                    onResult(result);
                    return Unit.INSTANCE;
                }

                public final void onResult(final Result<? extends List<String>> result) {
                    switch (type) {
                        case NONCONSUMABLE:
                        case CONSUMABLE:
                            if (result instanceof Result.Success) {
                                final ArrayList<String> inAppIds = INSTANCE.convertOwnedItemsToInAppIds((List<String>) ((Result.Success<? extends List<String>>) result).getData());
                                INSTANCE.sendOwnedItems(RequestType.PURCHASE_INAPP.ordinal(), inAppIds);
                            }
                            break;
                        case SUBSCRIPTION:
                        default:
                            if (result instanceof Result.Success) {
                                final ArrayList<String> inAppIds = INSTANCE.convertOwnedItemsToInAppIds((List<String>) ((Result.Success<? extends List<String>>) result).getData());
                                INSTANCE.sendOwnedItems(RequestType.PURCHASE_SUBSCRIPTION.ordinal(), inAppIds);
                            }
                            break;
                    }
                }
            };

            Function1<Result<? extends List<String>>, Unit> callback = (Function1) new PurchaseCallback();

            PurchaseParams params = null;

            switch (type) {
                case NONCONSUMABLE:
                case CONSUMABLE:
                    // Consumable and non-consumable items both go through the NonConsume
                    // parameters, and only subscriptions use Subs.
                    params = new PurchaseParams.Google.NonConsume.Builder(activity2).setCallback(callback).setSku(productId).build();
                    break;
                case SUBSCRIPTION:
                default:
                    params = new PurchaseParams.Google.Subs.Builder(activity2).setCallback(callback).setSku(productId).build();
                    break;
            }

            MembershipManager.purchase(params);
        }
    }

    /**
     * Posted to the main thread because the SDK shows UI.
     */
    private static final void moreApps() {
        final Activity act = activity;
        if (act != null) {
            handler.post(() -> {
               // Kotlin default-argument bridge: mask 6 leaves the second and third parameters at their defaults
               MembershipManager.showMoreApps(act, 0, null, 6, null);
            });
        }
    }

    public static final void termsAndConditions() {
        openWebPage(TermsAndConditionsURL);
    }

    public static final void privacyKo() {
        openWebPage(PrivacyKoURL);
    }

    public static final void privacyEn() {
        openWebPage(PrivacyEnURL);
    }

    public static final void openServiceAgree1() {
        openWebPage(ServiceURL1);
    }

    public static final void openServiceAgree2() {
        openWebPage(ServiceURL2);
    }

    public static final void openServiceAgree3() {
        openWebPage(ServiceURL3);
    }

    public static final void openSourceLicense() {
        openWebPage(OpenSourceLicenseURL);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. On Android, startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    private static final void openWebPage(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity act = activity;
        if (act != null) {
            act.startActivity(intent);
        }
    }

    /**
     * force only controls whether the progress indicator is shown around the sync.
     */
    private static final void restore(final boolean force) {
        syncOwnedItem(force);
    }

    /**
     * Package-private so SignOutCallback can refresh after logout. When forced, the indicator is
     * shown before sync starts and hidden before the result is handled, so it is cleared even when
     * the result is a failure.
     */
    static final void syncOwnedItem(final boolean force) {
        final class SyncCallback extends Lambda<Unit> implements Function1<Result<? extends List<String>>, Unit> {
            SyncCallback() {
                super(1);
            }

            @Override
            public Unit invoke(Result<? extends List<String>> result) {
                onResult(result);
                return Unit.INSTANCE;
            }

            public final void onResult(Result<? extends List<String>> result) {
                if (force) {
                    INSTANCE.progress(false);
                }
                INSTANCE.handleOwnedItem(result);
            }
        }

        final SyncParams params = (new SyncParams.Builder())
                .setCallback((Function1) new SyncCallback())
                .build();

        if (force) {
            INSTANCE.progress(true);
        }

        MembershipManager.sync(params);
    }

    /**
     * Requires the stored activity to be a GameActivity. The cast happens on the main thread when
     * the posted task runs.
     */
    private final void progress(final boolean on) {
        Activity act = activity;

        if (act != null) {
            handler.post(() -> {
                ((GameActivity) act).setProgressVisible(on);
            });
        }
    }

    private final native void nativeSendMembershipResult(int type, String result);

    private final native void nativeSendOwnedItems(int type, ArrayList<String> ownedItem);

    /**
     * Defers the native call onto the GL queue so native code is entered from that queue's thread.
     */
    private final void sendMembershipResult(final int type, final String result) {
        if (queueMessage != null) {
            queueMessage.run(() -> {
                nativeSendMembershipResult(type, result);
            });
        }
    }

    /**
     * Passes the same list instance to native code, so the caller must not modify it afterwards.
     */
    private final void sendOwnedItems(final int type, final ArrayList<String> data) {
        if (queueMessage != null) {
            queueMessage.run(() -> {
                nativeSendOwnedItems(type, data);
            });
        }
    }
}
