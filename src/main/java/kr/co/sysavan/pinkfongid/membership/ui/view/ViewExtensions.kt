/*
 * Provides stateless view helpers. One opens a navigation banner either as a dialog of detail
 * images or as an external link in a custom tab, and others set click handlers that open URLs.
 * There is also a helper that enlarges a view's touch area through its parent's TouchDelegate. The
 * rest load product and banner images through Glide or the custom image views, and each helper
 * acts only on the receiver it is called on.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.app.Activity
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.common.getDimensionPx
import kr.co.sysavan.pinkfongid.membership.common.getStringRes
import kr.co.sysavan.pinkfongid.membership.data.Banner
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.ProductState
import kr.co.sysavan.pinkfongid.membership.ui.dialog.DetailImagesDialog

/**
 * Banners that are not a NavigationHeader, or whose kind matches neither Detail nor External, are
 * ignored. The dialog is shown only when the activity is a FragmentActivity, because it needs
 * supportFragmentManager.
 */
internal fun Activity.handleBannerClick(header: Banner) {
    if (header !is NavigationHeader) return
    when (header.kind) {
        NavigationHeader.Kind.Detail.value -> {
            val detailImages = header.detailImages
            if (detailImages.isNullOrEmpty())
                return

            if (this is FragmentActivity) {
                DetailImagesDialog(header.detailImages).show(supportFragmentManager, null)
            }
        }
        NavigationHeader.Kind.External.value -> {
            // A null link returns without launching anything, so callers get no feedback for a
            // banner that has no link.
            if (header.link == null) return

            val uriString = header.link
            CustomTabWebActivity.launch(this, uriString)
        }
    }
}

/**
 * Resolves the string resource, then delegates to the String overload below.
 */
internal fun View.setUrlOnClick(urlResId: Int) {
    setUrlOnClick(context.getStringRes(urlResId))
}

/**
 * Adds scale pixels on every side: a 48x48 hit rect with scale 10 becomes 68x68. The view must
 * already have a parent View for the cast to succeed, and that parent holds only one delegate, so
 * a later call on a sibling replaces this one.
 */
internal fun View.increaseTouchScale(scale: Int) {
    val parent = parent as View
    // Runs after layout so the hit rect has its final bounds
    parent.post {
        val rect = Rect()
        getHitRect(rect)
        rect.top -= scale
        rect.bottom += scale
        rect.left -= scale
        rect.right += scale
        parent.touchDelegate = TouchDelegate(rect, this)
    }
}

internal fun View.setUrlOnClick(url: String) {
    setOnClickListener {
        CustomTabWebActivity.launch(it.context, url)
    }
}

internal fun ImageView.loadImage(url: ImageUrl?) {
    // Loads the medium size and shows the placeholder while the image loads.
    Glide.with(this)
        .load(url?.medium)
        .placeholder(R.drawable.img_placeholder)
        .into(this)
}

internal fun StampView.bindBadge(item: ProductState<*>) {
    setProduct(item)
}

internal fun ProductImageView.bindProduct(item: ProductState<*>) {
    val imgUrl = item.product.thumbnail?.medium
    // The same radius dimension is passed for both corner values.
    val corner = CornerConfig.Corner(
        getDimensionPx(R.dimen.product_corner_radius),
        getDimensionPx(R.dimen.product_corner_radius)
    )
    setImage(imgUrl, corner)
}
