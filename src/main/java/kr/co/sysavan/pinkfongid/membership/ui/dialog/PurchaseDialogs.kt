/*
 * handle reads the product's purchase status and builds a non-cancelable two-button dialog. A
 * button reports the chosen Case, with the same product, through the callback before the dialog is
 * dismissed.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * The dialog for a product that can be bought after a warning (the status the resolver set on
 * it). A status that asks for a login offers to log in first; the others ask to confirm.
 */
object PurchaseDialogs {
    enum class Case { Purchase, LoginWhenPurchase, Cancel }

    class ReturnData(val case: Case, val product: Product)

    class Params(val context: Context, val product: Product, val callback: (ReturnData) -> Unit)

    /**
     * Holds status values, not enum entries, because handle compares the product's status value. A
     * status outside this set gets the confirm dialog.
     */
    private val loginStatuses = setOf(
        Product.Ptv.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value,
        Product.Interactive.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value,
        Product.Interactive.PurchasableStatus.UnSubscribedSubsRequireLogin.value,
    )

    fun handle(params: Params) {
        /**
         * A product that is neither Ptv nor Interactive gives a null status, which is not in the
         * set, so it gets the confirm dialog.
         */
        val status = when (val product = params.product) {
            is Product.Ptv -> product.purchaseStatus
            is Product.Interactive -> product.purchaseStatus
            else -> null
        }
        val reply = { case: Case -> params.callback(ReturnData(case, params.product)) }
        /**
         * Not cancelable, so back presses and outside taps cannot close it; it closes only through
         * a button, and the callback always runs.
         */
        val builder = AlertDialog.Builder(params.context).setCancelable(false)
        /**
         * Here, buying without login is the negative button and login-then-buy the positive. This
         * branch has no cancel, so Case.Cancel can come only from the other branch.
         */
        if (status in loginStatuses) {
            builder.setMessage(R.string.purchase_warning_login)
                .setNegativeButton(R.string.membership_purchase) { d, _ -> reply(Case.Purchase); d.dismiss() }
                .setPositiveButton(R.string.membership_login_and_purchase) { d, _ -> reply(Case.LoginWhenPurchase); d.dismiss() }
        } else {
            builder.setMessage(R.string.purchase_warning)
                .setNegativeButton(R.string.membership_cancel) { d, _ -> reply(Case.Cancel); d.dismiss() }
                .setPositiveButton(R.string.membership_purchase) { d, _ -> reply(Case.Purchase); d.dismiss() }
        }
        DialogUtils.show(builder.create())
    }
}
