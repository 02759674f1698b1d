package kr.co.sysavan.pinkfongid.membership.data

import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * A success carries its data and, when it was served from a cache after a failed call, that
 * call's exception and the state it stands for; an error carries its state and the exception
 * behind it.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T, val exception: Exception? = null) : Result<T>() {
        val state: State? get() = exception?.let { stateOf(it) }
    }

    data class Error(val state: State, val exception: Exception? = null) : Result<Nothing>()

    companion object {
        @JvmStatic
        @JvmOverloads
        fun <T> of(data: T, exception: Exception? = null): Success<T> = Success(data, exception)

        @JvmStatic
        fun of(state: State): Result<Nothing> = Error(state)

        @JvmStatic
        fun of(exception: Exception): Result<Nothing> = Error(stateOf(exception), exception)

        /** Failed HTTP statuses are server errors; timeouts and lost connections get their states. */
        private fun stateOf(exception: Exception) = when (exception) {
            is HttpException -> if (exception.code() == 408) State.HttpRequestTimeout else State.ServerError
            is SocketTimeoutException -> State.HttpRequestTimeout
            is IOException -> State.NotConnectedToInternet
            else -> State.UnknownError
        }
    }
}
