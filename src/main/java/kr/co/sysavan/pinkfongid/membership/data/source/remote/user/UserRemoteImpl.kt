/*
 * Adapts PinkfongId to the UserRemote interface by delegating each operation to the SDK or to the
 * suspending extensions in the common package. Only login inspects its request argument.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.PinkfongId
import kr.co.sysavan.pinkfongid.membership.common.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.common.logout
import kr.co.sysavan.pinkfongid.membership.common.refreshAccessToken
import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request

class UserRemoteImpl(private val pinkfongID: PinkfongId) : UserRemote {

    override suspend fun <T : Request> login(request: T): Boolean {
        // require throws IllegalArgumentException for any request type other than LoginRequest.
        // true comes back as soon as pinkfongID.login returns, and the sign-in outcome is not
        // checked here.
        require(request is LoginRequest)
        pinkfongID.login(request.activity, request.requestCode)
        return true
    }

    override fun isLoggedIn(): Boolean {
        return pinkfongID.isLoggedIn()
    }

    override suspend fun <T : Request> logout(request: T): Boolean {
        return pinkfongID.logout().success
    }

    /**
     * When not logged in, this gives Result.of(null) without calling the SDK. Otherwise a
     * successful refresh wraps result.data and a failed one yields the PidAccessTokenFreshFail
     * state.
     */
    override suspend fun <T : Request> refreshToken(request: T): Result<String?> {
        return if (isLoggedIn()) {
            val result = pinkfongID.refreshAccessToken()
            if (result.success) Result.of(result.data)
            else Result.of(State.PidAccessTokenFreshFail)
        } else {
            Result.of(null)
        }
    }

    /**
     * Reads pid and email straight from the SDK with no login check.
     */
    override suspend fun <T : Request> getUserInfo(request: T): UserInfo {
        val pidId = pinkfongID.pid
        val userEmail = pinkfongID.userEmail
        return PidUserInfo(pidId, userEmail)
    }
}
