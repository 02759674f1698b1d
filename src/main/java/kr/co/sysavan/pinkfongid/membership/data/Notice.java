/*
 * Holds one notice with a title, description, latest update date, sequence number and status,
 * filled from JSON through the Gson key annotations. Equality, hash and text form cover all five
 * fields. The nested Companion builds a fallback list of one notice from Android string resources,
 * so callers need a Context to get it.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kr.co.sysavan.pinkfongid.membership.R;

public final class Notice {
    /**
     * Single shared instance, so callers reach the factory as
     * Notice.Companion.createDefaultNotices(context).
     */
    public static final Companion Companion = new Companion();
    @Expose
    @SerializedName("title")
    private final String title;
    @Expose
    @SerializedName("description")
    private final String description;
    @Expose
    @SerializedName("latest_update_date")
    private final String latestUpdate;
    @Expose
    @SerializedName("seq")
    private final int sequence;
    @Expose
    @SerializedName("status")
    private final String status;

    public Notice(String title, String description, String latestUpdate, int sequence, String status) {
        this.title = title;
        this.description = description;
        this.latestUpdate = latestUpdate;
        this.sequence = sequence;
        this.status = status;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Notice)) {
            return false;
        }
        Notice notice = (Notice) o;
        if (!Objects.equals(title, notice.title)) {
            return false;
        }
        if (!Objects.equals(description, notice.description)) {
            return false;
        }
        if (!Objects.equals(latestUpdate, notice.latestUpdate)) {
            return false;
        }
        if (sequence != notice.sequence) {
            return false;
        }
        if (!Objects.equals(status, notice.status)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the five fields in declaration order with multiplier 31, matching the fields
        // equals compares; a null string adds 0 through Objects.hashCode.
        return (((Objects.hashCode(title) * 31 + Objects.hashCode(description)) * 31 + Objects.hashCode(latestUpdate)) * 31 + sequence) * 31
                + Objects.hashCode(status);
    }

    @Override
    public String toString() {
        return "Notice(title=" + title + ", description=" + description + ", latestUpdate=" + latestUpdate
                + ", sequence=" + sequence + ", status=" + status + ")";
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Both strings come from the app's resources, so their text follows the device locale.
         */
        public final List<Notice> createDefaultNotices(Context context) {
            String title = context.getString(R.string.default_notice_title_1_for_interactive);
            String description = context.getString(R.string.default_notice_desc_1_for_interactive);
            // The default notice has an empty update date, sequence 0 and status "live"; the
            // returned singleton list cannot be modified, so callers must copy it before adding
            // notices.
            return Collections.singletonList(new Notice(title, description, "", 0, "live"));
        }
    }
}
