/*
 * Builds its view in code: a vertical column of ImageViews inside a ScrollView, each filled by
 * loadImage, so a long set of images can be scrolled.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.DialogFragment
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.ui.view.loadImage

/**
 * The banner's detail images, one under another; a tap closes it.
 */
class DetailImagesDialog(private val images: List<ImageUrl>) : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val column = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        images.forEach { image ->
            column.addView(ImageView(requireContext()).apply {
                // Lets each image keep its aspect ratio when it is sized to the column width.
                adjustViewBounds = true
                loadImage(image)
                // A tap on any image dismisses the whole dialog.
                setOnClickListener { dismiss() }
            })
        }
        return ScrollView(requireContext()).apply { addView(column) }
    }
}
