package kr.co.sysavan.moreapps;

import android.content.Context;
import android.webkit.WebView;

/**
 * The page listing the maker's other apps, shown over the game by MoreAppsLauncher.
 */
public class MoreAppsView extends WebView {
    public MoreAppsView(Context context) {
        super(context);
    }
}
