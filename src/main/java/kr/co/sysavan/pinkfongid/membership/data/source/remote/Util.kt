/*
 * Runs a suspending call and wraps its value, or any thrown Exception after printing its trace, in
 * a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import kr.co.sysavan.pinkfongid.membership.data.Result

internal suspend inline fun <reified T> loadRemote(
    block: suspend () -> T
): Result<T> {
    return try {
        Result.of(block())
    } catch (e: Exception) {
        e.printStackTrace()
        Result.of(e)
    }
}
