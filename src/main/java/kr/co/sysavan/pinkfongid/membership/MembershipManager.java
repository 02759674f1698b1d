/*
 * Serves as the static entry point for membership features. initialize stores the config and runs
 * Initializer once, which fills the shared statics (application id, test flag, id client,
 * PinkfongId and the OwnedItemStore helper) that the other methods read. purchase, sync and logout
 * forward to the helper, so initialize must have completed first; startProductActivity likewise
 * needs the config. logoutWithConfirmation asks the user before logging out when a subscription is
 * owned. showMoreApps gates the product screen behind a number quiz dialog launched through
 * MoreAppsLauncher.
 */
package kr.co.sysavan.pinkfongid.membership;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collection;
import java.util.Iterator;

import kr.co.sysavan.moreapps.MoreAppsLauncher;
import kr.co.sysavan.moreapps.MoreAppsResult;
import kr.co.sysavan.moreapps.MoreAppsView;
import kr.co.sysavan.pinkfongid.IdClient;
import kr.co.sysavan.pinkfongid.PinkfongId;
import kr.co.sysavan.pinkfongid.ServerEnvironment;
import kr.co.sysavan.pinkfongid.membership.data.Headers;
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult;
import kr.co.sysavan.pinkfongid.membership.data.Market;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api;
import kr.co.sysavan.pinkfongid.membership.di.DataModule;
import kr.co.sysavan.pinkfongid.membership.ownedItems.MembershipHelperImpl;
import kr.co.sysavan.pinkfongid.membership.ownedItems.OwnedItemStore;
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity;
import kr.co.sysavan.pinkfongid.membership.usecase.MembershipUseCase;
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase;
import kr.co.sysavan.quiz.NumberQuizDialog;

public final class MembershipManager {
    public static final MembershipManager instance = new MembershipManager();
    public static final String version = "1.2.1";
    public static IdClient idClient;
    public static PinkfongId pinkfongId;
    /**
     * Null until Initializer finishes, so purchase, sync and logout need initialize to have run
     * first.
     */
    public static OwnedItemStore helper;

    public static String applicationId;
    public static MembershipConfig config;
    /**
     * Non-null once an Initializer has been constructed successfully; initialize uses it as its
     * run-once guard.
     */
    private static MembershipManager.Initializer initializer;
    /**
     * Copy of the server's test flag, set during initialization; it is distinct from
     * MembershipConfig.isTest, which is the builder's flag.
     */
    private static boolean test;

    /**
     * Wraps the caller's callback so that the helper's Result reaches it as a LogoutResult code.
     */
    private final void logout(Function1<? super Integer, Unit> callback) {
        this.getHelper().logout(new LogoutResultCallback(callback));
    }

    public final void setApplicationId(String applicationId) {
        MembershipManager.applicationId = applicationId;
    }

    public final String getApplicationId() {
        return applicationId;
    }

    public final OwnedItemStore getHelper() {
        return helper;
    }

    public final void setHelper(OwnedItemStore helper) {
        MembershipManager.helper = helper;
    }

    public final MembershipConfig getConfig() {
        return config;
    }

    public final void setConfig(MembershipConfig config) {
        MembershipManager.config = config;
    }

    public final boolean isTest() {
        return test;
    }

    public final void setTest(boolean test) {
        MembershipManager.test = test;
    }

    public static final void initialize(Context context, MembershipConfig config) {
        // A second call returns here and ignores its context and config, so the first config stays
        // in force.
        if(initializer != null) {
            return;
        }

        MembershipManager membershipManager = instance;
        // The config is stored before Initializer runs; if the Initializer constructor throws, the
        // guard stays null and a later call can try again.
        membershipManager.setConfig(config);

        MembershipManager.initializer = new MembershipManager.Initializer(context, config);
    }

    public static final IdClient getIdClient() {
        return idClient;
    }

    public static final void setIdClient(IdClient idClient) {
        MembershipManager.idClient = idClient;
    }

    public static final PinkfongId getPinkfongId() {
        return pinkfongId;
    }

    public static final void purchase(PurchaseParams params) {
        instance.getHelper().purchase(params);
    }

    public static final void sync(SyncParams params) {
        instance.getHelper().sync(params);
    }

    public static final void logoutWithConfirmation(Activity activity, final Function1<? super Integer, Unit> callback) {
        Iterable ownedItems = (Iterable)instance.getHelper().getOwnedItems();
        boolean hasSubscription;
        // Scans the owned items for any subscription and stops at the first one; an empty
        // collection counts as having none.
        if(ownedItems instanceof Collection && ((Collection)ownedItems).isEmpty()) {
            hasSubscription = false;
        } else {
            Iterator iterator = ownedItems.iterator();

            do {
                if(!iterator.hasNext()) {
                    hasSubscription = false;
                    break;
                }

                Object element = iterator.next();
                OwnedItem item = (OwnedItem)element;
                if(item.isSubs()) {
                    hasSubscription = true;
                    break;
                }
            } while(true);
        }

        // Without a subscription, control falls through to the immediate logout at the end.
        if(hasSubscription) {
            // A finishing activity cannot show the dialog, so the logout goes ahead unconfirmed.
            if(!activity.isFinishing()) {
                // The negative button performs the logout and the positive one cancels; each
                // listener dismisses the dialog after reporting.
                AlertDialog.Builder builder = (new AlertDialog.Builder((Context)activity)).setMessage(R.string.logout_confirm_message).setNegativeButton(R.string.logout, (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface di, int i) {
                        MembershipManager.onLogoutConfirmed(callback, di, i);
                    }
                }));

                (builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface di, int i) {
                        MembershipManager.onLogoutCancelled(callback, di, i);
                    }
                }))).create().show();
                // Returning here leaves the logout to the dialog buttons.
                return;
            }
        }

        instance.logout(callback);
    }

    public static final void showMoreApps(final Activity activity, final int requestCode, final Function0<Unit> onFallback){
        // MoreAppsLauncher receives one lambda that shows the quiz dialog and one that reacts to
        // the outcome with this activity and request code.
        MoreAppsLauncher.launch(activity,
                (body, url, onSuccess, onFail) -> MembershipManager.showMoreAppsDialog(activity, body, url, onSuccess, onFail),
                (body, result) -> MembershipManager.handleMoreAppsResult(onFallback, activity, requestCode, body, result));
    }

    // Fills in the default request code and fallback for the arguments flagged in mask.
    public static void showMoreApps(Activity activity, int requestCode, Function0 onFallback, int mask, Object marker){
        // Bit 2 selects request code 8224 and bit 4 drops the fallback; for example, mask 6 gives
        // showMoreApps(activity, 8224, null).
        int flag = mask & 2;
        requestCode = flag != 0?8224:requestCode;
        flag = mask & 4;
        showMoreApps(activity, requestCode, flag != 0?null:onFallback);
    }

    public static final void startProductActivity(Activity activity, Bundle bundle, int requestCode) {
        Class<?> clazz;
        MembershipManager instance = MembershipManager.instance;
        MembershipConfig.Server server = instance.getConfig().getServer();

        // The screen class follows the server type: Tv opens the pinkfongtv ProductActivity,
        // Interactive opens the interactive one, and any other server, such as Membership, throws
        // IllegalArgumentException.
        if(server instanceof MembershipConfig.Server.Tv) {
            clazz = ProductActivity.class;
        } else {
            if (!(server instanceof MembershipConfig.Server.Interactive)) {
                throw new IllegalArgumentException();
            }

            clazz = kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity.class;
        }

        Intent intent = new Intent((Context) activity , clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // The screen_orientation extra carries the config's test flag, not the server's.
        intent.putExtra("screen_orientation", instance.getConfig().isTest());
        activity.startActivityForResult(intent, requestCode);
    }

    // Fills in the default bundle and request code for the arguments flagged in mask.
    public static void startProductActivity(Activity activity, Bundle bundle, int requestCode, int mask, Object marker) {
        // Bit 2 clears the bundle and bit 4 selects request code 8224; for example, mask 4 with
        // request code 5 still opens the screen with code 8224.
        int flag = mask & 2;
        Bundle extras = flag != 0?null:bundle;
        flag = mask & 4;
        startProductActivity(activity, extras, flag != 0?8224:requestCode);
    }

    /**
     * A successful result opens the product screen without extras; a failed or null result runs
     * the fallback if one was given, and otherwise nothing happens.
     */
    private static final void handleMoreAppsResult(Function0<Unit> onFallback, Activity activity, int requestCode, MoreAppsView body, MoreAppsResult result) {
        if(result != null) {
            if(!result.isSuccess()) {
                if(onFallback != null) {
                    onFallback.invoke();
                }
            } else {
                startProductActivity(activity, (Bundle)null, requestCode);
            }
        }

        if(result == null) {
            if(onFallback != null) {
                onFallback.invoke();
            }
        }
    }

    /**
     * Adapts the launcher's Runnables to the Kotlin functions that NumberQuizDialog takes: passing
     * the quiz runs onSuccess, failing it runs onFail.
     */
    private static final void showMoreAppsDialog(Activity activity, MoreAppsView body, String url, final Runnable onSuccess, final Runnable onFail)  {
        Function0<Unit> success = () -> {
            onSuccess.run();
            return Unit.INSTANCE;
        };

        NumberQuizDialog dialog = new NumberQuizDialog(activity, success, () -> {
            onFail.run();
            return Unit.INSTANCE;
        });
        dialog.show();
    }

    /**
     * Shows the same quiz dialog with outcomes supplied by the caller, without going through
     * MoreAppsLauncher.
     */
    public static final void showAlertDialog(Context context, Function0<Unit> success, Function0<Unit> fail) {
        NumberQuizDialog dialog = new NumberQuizDialog(context, success, fail);
        dialog.show();
    }

    private MembershipManager() {
    }

    private static final class Initializer {
        private final PackageInfo packageInfo;

        /**
         * Setup runs in this order: application id and test flag first, then Api services, the
         * market manager and default headers, then the id client and PinkfongId, and last the
         * helper, built from the two use cases.
         */
        public Initializer(Context context, MembershipConfig config) {
            PackageInfo info;
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package entry for the app itself surfaces as the original
                // NameNotFoundException, which leaves initializer unset.
                throw Initializer.<RuntimeException>rethrow(e);
            }
            packageInfo = info;


            MembershipManager.instance.setApplicationId(packageInfo.packageName);
            MembershipManager.instance.setTest(config.getServer().isTest());
            Api.INSTANCE.initServices(config);
            Market.Companion.createMarketManager(context.getApplicationContext());
            Headers.Companion.putDefaults(packageInfo);
            Context appContext = context.getApplicationContext();
            MembershipManager.setIdClient(createIdClient(appContext, config));
            MembershipManager.pinkfongId = PinkfongId.getInstance(appContext);
            MembershipUseCase useCase = DataModule.instance.createMembershipUseCase(context.getApplicationContext());
            ProductUseCase productUseCase = DataModule.instance.createProductUseCase(context.getApplicationContext());
            // The third argument, the scope, keeps its default.
            MembershipHelperImpl helper = new MembershipHelperImpl(useCase, productUseCase);
            MembershipManager.instance.setHelper(helper);
        }

        /**
         * Points the shared IdClient at the test or production environment according to the
         * server's test flag.
         */
        private final IdClient createIdClient(Context context, MembershipConfig config) {
            IdClient client = IdClient.getInstance(context.getApplicationContext());
            boolean isTest = config.getServer().isTest();
            ServerEnvironment environment;
            if(isTest) {
                environment = ServerEnvironment.test(context.getApplicationContext());
            } else {
                environment = ServerEnvironment.production(context.getApplicationContext());
            }

            client.setServerEnvironment(environment);
            return client;
        }

        // Lets the checked package lookup failure propagate without being declared.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Cancelling reports LogoutResult.Cancel and does not log out.
     */
    private static final void onLogoutCancelled(Function1<? super Integer, Unit> callback, DialogInterface di, int i) {
        if (callback != null) {
            callback.invoke(LogoutResult.Cancel.getCode());
        }

        di.dismiss();
    }
    /**
     * Confirming runs the same logout path as the unconfirmed case, so the callback later receives
     * Ok or Failure.
     */
    private static final void onLogoutConfirmed(Function1<? super Integer, Unit> callback, DialogInterface di, int i) {
        MembershipManager.instance.logout(callback);
        di.dismiss();
    }
}
