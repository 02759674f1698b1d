/*
 * Shows the notices as a vertical list and rebuilds its child views from scratch on each
 * setNotices call, with two TextViews for every notice.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.Notice;

/**
 * The notices under the product list, each a title over its description.
 */
public final class NoticeArea extends LinearLayout {
    public NoticeArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setNotices(List<Notice> notices) {
        // Clearing first keeps repeated calls from stacking old notices; an empty list leaves the
        // area blank.
        removeAllViews();
        for (Notice notice : notices) {
            TextView title = new TextView(getContext());
            title.setText(notice.getTitle());
            title.setTypeface(Typeface.DEFAULT_BOLD);
            addView(title);
            TextView description = new TextView(getContext());
            description.setText(notice.getDescription());
            addView(description);
        }
    }
}
