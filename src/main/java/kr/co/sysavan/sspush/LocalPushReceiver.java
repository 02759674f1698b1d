/*
 * Shows a scheduled local notification when its alarm's broadcast arrives. It reads the push
 * stored under the broadcast's request code, removes it from the pending list, then builds a
 * notification whose tap opens the launcher activity with the push's json. The request code serves
 * as both notification id and PendingIntent request code.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import kr.co.sysavan.whoamianimals.R;

/**
 * Fired by the alarm SSLocalPush sets: shows the notification (tapping it opens the app with the
 * push's data as extra "json") and drops it from the pending list.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    static final String CHANNEL = "local_push";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0; a push already removed, or never stored, comes back null and
        // nothing is shown.
        int reqCode = intent.getIntExtra(SSLocalPush.EXTRA_REQ_CODE, 0);
        LocalPushInfo info = SSLocalPush.get(context, reqCode);
        if (info == null) return;
        // Removing first cancels the alarm and its PendingIntent and drops the saved entry, so
        // getLocalPushes stops listing it.
        SSLocalPush.removeLocalPush(context, reqCode);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26; creating one with an existing id makes no
            // duplicate.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.local_push_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(context, CHANNEL);
        } else {
            b = new Notification.Builder(context);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            open.putExtra("json", info.json);
            // Using reqCode as the request code keeps each push's tap intent separate, and
            // FLAG_UPDATE_CURRENT puts this push's json into an existing one.
            b.setContentIntent(PendingIntent.getActivity(context, reqCode, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        b.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(info.msg)
                .setAutoCancel(true);
        // DEFAULT_ALL adds the default sound, vibration and lights; silent pushes skip it.
        if (!info.silent) b.setDefaults(Notification.DEFAULT_ALL);
        // A push stored without a picture comes back with an empty path, because a null path
        // leaves "picture" out of the saved JSON; an unreadable file decodes to null and the plain
        // style stays.
        Bitmap picture = info.picturePath == null || info.picturePath.isEmpty() ? null : BitmapFactory.decodeFile(info.picturePath);
        if (picture != null) b.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        // Showing under an id that is already showing replaces that notification.
        nm.notify(reqCode, b.build());
    }
}
