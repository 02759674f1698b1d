package kr.co.sysavan.moreapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.sysavan.pinkfongid.membership.R;

/**
 * Shows the more-apps page (address: the string setting more_apps_url) full screen. A link the
 * page opens goes through the gate first; once the gate passes it opens outside the app and the
 * result is a success, a failed gate gives a failed result, and closing the page gives null.
 */
public final class MoreAppsLauncher {
    public interface Gate {
        void check(MoreAppsView view, String url, Runnable onSuccess, Runnable onFail);
    }

    public interface ResultListener {
        void onResult(MoreAppsView view, MoreAppsResult result);
    }

    private MoreAppsLauncher() {
    }

    public static void launch(final Activity activity, final Gate gate, final ResultListener listener) {
        final MoreAppsView view = new MoreAppsView(activity);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnCancelListener(d -> listener.onResult(view, null));
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                gate.check(view, url, () -> {
                    dialog.dismiss();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    listener.onResult(view, new MoreAppsResult(true));
                }, () -> {
                    dialog.dismiss();
                    listener.onResult(view, new MoreAppsResult(false));
                });
                return true;
            }
        });
        view.loadUrl(activity.getString(R.string.more_apps_url));
        dialog.show();
    }
}
