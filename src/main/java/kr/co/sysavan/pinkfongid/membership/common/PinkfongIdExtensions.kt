/*
 * Wraps callback-based PinkfongId calls as suspending functions and adds a stricter login check.
 * Each wrapper passes a one-shot PinkfongIdCallback whose execute resumes the waiting coroutine
 * with the SdkResult.
 */
package kr.co.sysavan.pinkfongid.membership.common

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kr.co.sysavan.pinkfongid.PinkfongId
import kr.co.sysavan.pinkfongid.PinkfongIdCallback
import kr.co.sysavan.pinkfongid.SdkResult

/**
 * Counts as logged in only when the signed-in flag is set, the email is non-empty and pid is
 * non-zero.
 */
internal fun PinkfongId.isLoggedIn(): Boolean {
    return this.isSignedIn
        && this.userEmail.isNotEmpty()
        && this.pid != 0L
}

internal suspend fun PinkfongId.refreshAccessToken(): SdkResult = suspendCoroutine { cont ->
    this.refreshAccessToken(object : PinkfongIdCallback {
        override fun execute(result: SdkResult) {
            cont.resume(result)
        }
    })
}

// When the first logout attempt fails, a second attempt is made with the flag set to false.
internal suspend fun PinkfongId.logout(): SdkResult = suspendCoroutine { cont ->
    this.logout(object : PinkfongIdCallback {
        override fun execute(result: SdkResult) {
            cont.resume(result)
        }
    })
}.run {
    // A successful first result is returned as is. Otherwise the retry's result replaces it,
    // whether or not the retry succeeds.
    if (success) this
    else suspendCoroutine { cont2 ->
        this@logout.logoutWithOption(object : PinkfongIdCallback {
            override fun execute(result: SdkResult) {
                cont2.resume(result)
            }
        }, false)
    }
}
