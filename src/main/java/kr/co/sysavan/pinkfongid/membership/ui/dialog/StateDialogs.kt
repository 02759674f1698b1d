/*
 * handle shows a non-cancelable dialog chosen by the state and passes the tapped button's Case to
 * the optional callback before dismissing.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.State

/**
 * The dialog for a failed load: Retry or Cancel, or only OK once the retries are used up
 * (RetryOver).
 */
object StateDialogs {
    enum class Case { Retry, Cancel }

    /**
     * The callback may be null; the buttons then only dismiss the dialog.
     */
    class Params(val context: Context, val state: State, val callback: ((Case) -> Unit)? = null)

    fun handle(params: Params) {
        val builder = AlertDialog.Builder(params.context).setCancelable(false)
        /**
         * RetryOver offers a single button that reports Cancel, so this dialog cannot produce
         * another Retry. Every other state gets both Cancel and Retry.
         */
        if (params.state == State.RetryOver) {
            builder.setMessage(R.string.membership_retry_over)
                .setNegativeButton(R.string.membership_confirm) { d, _ -> params.callback?.invoke(Case.Cancel); d.dismiss() }
        } else {
            builder.setMessage(R.string.membership_state_error)
                .setNegativeButton(R.string.membership_cancel) { d, _ -> params.callback?.invoke(Case.Cancel); d.dismiss() }
                .setPositiveButton(R.string.membership_retry) { d, _ -> params.callback?.invoke(Case.Retry); d.dismiss() }
        }
        DialogUtils.show(builder.create())
    }
}
