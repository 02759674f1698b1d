/*
 * Describes a banner entry read through Gson: a kind string, a link, a top banner image and a list
 * of detail images. All four are nullable because no constructor enforces them. kind is kept as a
 * raw String, so matching it against Kind means comparing strings from getValue. That comparison
 * is case-sensitive: DETAIL matches Detail, but detail does not. Equality and hashing cover all
 * four fields and treat null as a value.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class NavigationHeader implements Banner {

    @Expose
    @SerializedName("kind")
    private String kind;

    @Expose
    @SerializedName("link")
    private String link;

    @Expose
    @SerializedName("detail_images")
    private List<ImageUrl> detailImages;

    @Expose
    @SerializedName("top_banner_image")
    private ImageUrl imageUrl;

    public final ImageUrl getImageUrl() {
        return imageUrl;
    }

    public final String getKind() {
        return kind;
    }

    public final String getLink() {
        return link;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller alter this header.
     */
    public final List<ImageUrl> getDetailImages() {
        return detailImages;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NavigationHeader)) return false;
        NavigationHeader header = (NavigationHeader) other;
        if (!Objects.equals(this.imageUrl, header.imageUrl)) return false;
        if (!Objects.equals(this.kind, header.kind)) return false;
        if (!Objects.equals(this.link, header.link)) return false;
        if (!Objects.equals(this.detailImages, header.detailImages)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = imageUrl == null ? 0 : imageUrl.hashCode();
        result = result * 31 + (kind == null ? 0 : kind.hashCode());
        result = result * 31 + (link == null ? 0 : link.hashCode());
        result = result * 31 + (detailImages == null ? 0 : detailImages.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "NavigationHeader(imageUrl=" + imageUrl
                + ", kind=" + kind
                + ", link=" + link
                + ", detailImages=" + detailImages + ")";
    }

    public enum Kind {
        /**
         * None maps to the mixed-case string None while the other two are upper case, so
         * comparisons must use getValue and not name(). For example, Detail.name() is Detail, but
         * its getValue is DETAIL.
         */
        Detail("DETAIL"), External("EXTERNAL"), None("None");

        private final String value;

        Kind(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

}
