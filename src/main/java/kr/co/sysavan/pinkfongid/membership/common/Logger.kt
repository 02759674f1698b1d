package kr.co.sysavan.pinkfongid.membership.common

import android.util.Log

/**
 * The membership library's log, under the tag "Membership".
 */
object Logger {
    @JvmField
    val instance = this

    @JvmStatic
    fun log(message: String) {
        Log.d("Membership", message)
    }
}
