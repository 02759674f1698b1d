/*
 * Holds one image in three sizes plus an image id, as read through Gson, and is one of the Banner
 * types. Only the medium size has a getter; the id and the other sizes are used only by equals,
 * hashCode and toString. @Expose marks every field, which matters when Gson is set to serialize
 * only exposed fields.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * There is no explicit constructor and no setters, so the fields are set only reflectively and
 * stay null where the JSON leaves them out.
 */
public final class ImageUrl implements Banner {

    @Expose
    @SerializedName("image_id")
    private String imageId;

    @Expose
    @SerializedName("small")
    private String small;

    @Expose
    @SerializedName("medium")
    private String medium;

    @Expose
    @SerializedName("large")
    private String large;

    public final String getMedium() {
        return medium;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageUrl)) return false;
        ImageUrl imageUrl = (ImageUrl) other;
        if (!Objects.equals(this.imageId, imageUrl.imageId)) return false;
        if (!Objects.equals(this.small, imageUrl.small)) return false;
        if (!Objects.equals(this.medium, imageUrl.medium)) return false;
        if (!Objects.equals(this.large, imageUrl.large)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = imageId.hashCode();
        result = result * 31 + small.hashCode();
        result = result * 31 + medium.hashCode();
        result = result * 31 + large.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ImageUrl(imageId=" + imageId
                + ", small=" + small
                + ", medium=" + medium
                + ", large=" + large + ")";
    }
}
