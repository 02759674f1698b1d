package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * Decides what selecting a product leads to, given the whole product list.
 */
interface Processor<T : Product> {
    fun process(bundle: ProductState<T>, products: List<T>): ProcessResult

    sealed class ProcessResult {
        /** The purchase can start. */
        object Success : ProcessResult()

        /** Nothing can be done with this product. */
        object Cancelled : ProcessResult()

        /** The purchase can go on after the message for status. */
        class Warning(val status: String) : ProcessResult()

        /** The purchase is blocked; the message for status says why. */
        class Impossible(val status: String) : ProcessResult()
    }
}
