/*
 * Account operations take a generic Request. Login and logout report success as a boolean,
 * isLoggedIn answers without suspending, and refreshToken wraps a possibly null token in a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/**
 * The signed-in account: login, logout, its access token and info.
 */
interface UserRemote {
    suspend fun <T : Request> login(request: T): Boolean

    fun isLoggedIn(): Boolean

    suspend fun <T : Request> logout(request: T): Boolean

    suspend fun <T : Request> refreshToken(request: T): Result<String?>

    suspend fun <T : Request> getUserInfo(request: T): UserInfo
}
