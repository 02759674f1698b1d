package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the permissions the manifest asks for against what the app holds and asks the user for
 * the missing ones, and keeps whether the permission guide is still to be shown (on until the user
 * confirms it once).
 */
public final class PermissionManager {
    private static final PermissionManager instance = new PermissionManager();
    private static final String PREFS = "sspermission";
    private static final String KEY_GUIDE = "guide";
    private static final int REQUEST_CODE = 0x5350;

    private Activity activity;
    private final List<String> denied = new ArrayList<>();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void checkPermissions() {
        denied.clear();
        try {
            String[] requested = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested == null) return;
            for (String permission : requested) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
            }
            if (!denied.isEmpty()) ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), REQUEST_CODE);
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always found
        }
    }

    public boolean hasDeniedPermissions() {
        return !denied.isEmpty();
    }

    public boolean isGuideEnabled() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_GUIDE, true);
    }

    public void setGuideEnabled(boolean enabled) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_GUIDE, enabled).apply();
    }
}
