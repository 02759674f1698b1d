/*
 * Small helpers that turn string resource ids into text, show text as a short toast, and read a
 * dimension resource from a view's resources.
 */
package kr.co.sysavan.pinkfongid.membership.common

import android.content.Context
import android.view.View
import android.widget.Toast

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * The id is resolved through the context before the toast is built.
 */
fun showToastRes(context: Context, resId: Int) {
    showToast(context, context.getString(resId))
}

fun Context.getStringRes(resId: Int): String = getString(resId)

fun getString(context: Context, resId: Int): String = context.getString(resId)

fun View.getDimensionPx(resId: Int): Float = resources.getDimension(resId)
