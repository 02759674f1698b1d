/*
 * Loads a product image with Glide after setting its four corner radii, and shows the placeholder
 * drawable while the image loads.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;

import kr.co.sysavan.pinkfongid.membership.R;

/**
 * A product's picture with rounded corners.
 */
public final class ProductImageView extends ShapeableImageView {
    public ProductImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The shape is copied from the current appearance model, so only the corner families and sizes
     * change. For example, bindProduct passes the same product_corner_radius for both values.
     */
    public void setImage(String url, CornerConfig.Corner corner) {
        setShapeAppearanceModel(getShapeAppearanceModel().toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, corner.getTopLeft())
                .setTopRightCorner(CornerFamily.ROUNDED, corner.getTopRight())
                .setBottomLeftCorner(CornerFamily.ROUNDED, corner.getBottomLeft())
                .setBottomRightCorner(CornerFamily.ROUNDED, corner.getBottomRight())
                .build());
        // Glide shows the placeholder until the URL's image arrives.
        Glide.with(this).load(url).placeholder(R.drawable.img_placeholder).into(this);
    }
}
