/*
 * Hosts the cocos2d-x game view in a fixed landscape orientation and connects many native-facing
 * proxies to this activity, its application and one shared GL-thread queue. GameActivity calls
 * initHostProxies after super.onCreate; it also registers this activity as the receiver of client
 * messages and adds a hidden progress bar over the content. onMessageFromClient handles "toast"
 * and "check_permission" keys; the permission path either replies at once or shows a dialog that
 * replies on confirm. Pause and resume are relayed to the movie and camera proxies, activity
 * results to membership and the image picker, and deep-link intents with action=purchaseopen to
 * the client.
 */
package kr.co.sysavan.whoamianimals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameImagePicker;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.anicommon.CameraProxy;
import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.anicommon.KidsLockProxy;
import kr.co.sysavan.anicommon.MembershipProxy;
import kr.co.sysavan.anicommon.MoviePlayerProxy;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspermission.PermissionDialog;
import kr.co.sysavan.sspermission.PermissionManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public abstract class BaseGameActivity extends org.cocos2dx.lib.Cocos2dxActivity
        implements HostClientProxy.OnMessageFromClientListener {
    public static final Companion       Companion       = new Companion();

    /**
     * Stays null until initHostProxies runs, which is why setProgressVisible checks for null.
     */
    private ProgressBar                 progressBar;
    //
    private PermissionDialog            permissionDialog;

    static {
        // Runs in the static initializer, so the native library is loaded once, when the class is
        // loaded and before any instance exists.
        System.loadLibrary("cocos2dcpp");
    }

    public final void initHostProxies() {
        final Activity host = this;
        final Application app = this.getApplication();

        // every proxy posts its callbacks back onto the GL thread
        final CommonGLQueueMessage queueMsgProxy = runnable -> postToGLThread(this, runnable);

        HostClientProxy.setQueueMessage(queueMsgProxy);
        HostClientProxy.setListener(this);

        // The movie player and the camera are given the same placeholder view.
        MoviePlayerProxy.setPlaceHolder(mSurfaceViewPlaceHolder);
        MoviePlayerProxy.setQueueMessage(queueMsgProxy);

        CameraProxy.setPlaceHolder(mSurfaceViewPlaceHolder);
        CameraProxy.setQueueMessage(queueMsgProxy);

        SSGameAppLaunch.setApplication(app);
        SSGameAppLaunch.setQueueMessage(queueMsgProxy);

        SSGameContentProxy.setApplication(app);
        SSGameContentProxy.setQueueMessage(queueMsgProxy);

        SSGameIServiceAPI.setActivity(host);
        SSGameIServiceAPI.setQueueMessage(queueMsgProxy);

        SSGameLocalPush.setApplication(app);

        // The content frame is looked up here, so this method needs the window content to exist
        // already.
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        SSGameMediaPlayer.setActivity(host);
        SSGameMediaPlayer.setLayoutParent(contentView);
        SSGameMediaPlayer.setQueueMessage(queueMsgProxy);

        SSGameMsgBox.setActivity(host);
        SSGameMsgBox.setQueueMessage(queueMsgProxy);

        SSGamePatcher.setActivity(host);
        SSGamePatcher.setApplication(app);
        SSGamePatcher.setQueueMessage(queueMsgProxy);

        SSGameProperty.setApplication(app);
        SSGameProperty.setEncryptMode(true);

        SSGamePush.setApplication(app);
        // The badge count is reset to zero each time the proxies are wired.
        SSGamePush.setBadgeCnt(0);

        SSGameUtils.setApplication(app);
        SSGameUtils.setActivity(host);

        // Both volumes are set to full scale, 1f.
        Cocos2dxHelper.setEffectsVolume(1f);
        Cocos2dxHelper.setBackgroundMusicVolume(1f);

        KidsLockProxy.INSTANCE.setActivity(host);
        KidsLockProxy.INSTANCE.setQueueMessage(queueMsgProxy);

        MembershipProxy.INSTANCE.setActivity(host);
        MembershipProxy.INSTANCE.setApplication(app);
        MembershipProxy.INSTANCE.setQueueMessage(queueMsgProxy);

        SSGameIAP.setApplication(app);
        SSGameIAP.setActivity(host);
        SSGameIAP.setQueueMessage(queueMsgProxy);

        SSGameBoard.INSTANCE.setActivity(host);
        SSGameBoard.INSTANCE.setQueueMessage(queueMsgProxy);

        SSGameCoupon.INSTANCE.setActivity(host);
        SSGameCoupon.INSTANCE.setQueueMessage(queueMsgProxy);

        SSGameImagePicker.INSTANCE.setActivity(host);
        SSGameImagePicker.INSTANCE.setQueueMessage(queueMsgProxy);

        // The bar starts as GONE and is centred by FrameLayout params with Gravity.CENTER, layered
        // over the game view.
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        addContentView(progressBar, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    private static final void postToGLThread(final BaseGameActivity activity, final Runnable runnable) {
        activity.runOnGLThread(runnable);
    }

    /**
     * true maps to VISIBLE and false to GONE, so a hidden bar takes no layout space.
     */
    public void setProgressVisible(final boolean enable) {
        if (progressBar != null) {
            progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected DesignedOrientation getDesignedOrientation() {
        return DesignedOrientation.Landscape;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to both handlers, with no filtering by requestCode here.
        MembershipProxy.INSTANCE.onActivityResult(requestCode, resultCode, data);
        SSGameImagePicker.INSTANCE.onSSGameImagePickerActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    public void onMessageFromClient(String key, String val) {
        // Keys are matched without regard to case, and any other key is ignored.
        if ("toast".equalsIgnoreCase(key)) {
            Toast.makeText(this, val, Toast.LENGTH_SHORT).show();
        } else if ("check_permission".equalsIgnoreCase(key)) {
            PermissionManager.getInstance().setActivity(this);
            PermissionManager.getInstance().checkPermissions();
            // The dialog appears only when the guide is enabled and some permission was denied;
            // otherwise the client gets SUCCESS_ALL at once.
            if (PermissionManager.getInstance().isGuideEnabled() && PermissionManager.getInstance().hasDeniedPermissions()) {
                this.permissionDialog = new PermissionDialog(this, new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        BaseGameActivity.onPermissionConfirm(BaseGameActivity.this, view);
                    }
                });

                // Because the dialog can't be cancelled, the confirm button is the only way out,
                // and that path sends the client its reply.
                permissionDialog.setCancelable(false);
                permissionDialog.show();
            } else {
                HostClientProxy.sendMessageToClient("check_permission", "SUCCESS_ALL");
            }
        }
    }

    private static final void onPermissionConfirm(final BaseGameActivity activity, final View view) {
        // Turning the guide off makes later checks skip the dialog and reply at once.
        PermissionManager.getInstance().setGuideEnabled(false);
        activity.permissionDialog.dismiss();

        HostClientProxy.sendMessageToClient("check_permission", "SUCCESS_ALL");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            Uri data = intent.getData();
            // The action parameter is read twice. For example, ?action=PurchaseOpen matches
            // case-insensitively and sends ("action", "purchaseopen"), while any other action
            // value is ignored.
            if ((data != null ? data.getQueryParameter("action") : null) != null) {
                Uri data2 = intent.getData();
                if ("purchaseopen".equalsIgnoreCase(data2 != null ? data2.getQueryParameter("action") : null)) {
                    HostClientProxy.sendMessageToClient("action", "purchaseopen");
                }
            }
        } catch (Exception e) {
            // Any failure while parsing the intent is logged and swallowed, so onNewIntent never
            // throws.
            Logger.error("GameActivityAction", "", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MoviePlayerProxy.relayOnPause();
        CameraProxy.relayOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MoviePlayerProxy.relayOnResume();
        CameraProxy.relayOnResume();
    }

    /**
     * Empty holder with a private constructor; its only instance is the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
