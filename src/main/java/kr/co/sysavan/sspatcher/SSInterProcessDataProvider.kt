package kr.co.sysavan.sspatcher

import android.content.Context

/**
 * Data shared between the app's processes goes through a content provider registered under
 * "<package>.interprocess"; it can be used only where one is registered.
 */
class SSInterProcessDataProvider {
    companion object {
        fun isAvailable(context: Context): Boolean =
            context.packageManager.resolveContentProvider(context.packageName + ".interprocess", 0) != null
    }
}
