package kr.co.sysavan.sspermission;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import kr.co.sysavan.whoamianimals.R;

/**
 * The permission guide: tells what the app's permissions are for; its confirm button runs the
 * listener given.
 */
public class PermissionDialog extends Dialog {
    public PermissionDialog(Context context, View.OnClickListener onConfirm) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permission);
        findViewById(R.id.permission_confirm).setOnClickListener(onConfirm);
    }
}
