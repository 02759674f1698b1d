package kr.co.sysavan.pinkfongid.membership.ownedItems

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.OwnedItemKt
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.usecase.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

/**
 * Runs the membership use case on the main thread's scope. Every sync, purchase and logout result
 * goes to the observer; the caller's callback gets the ids of the owned items, included ids
 * first.
 */
class MembershipHelperImpl @JvmOverloads constructor(
    private val useCase: MembershipUseCase,
    private val productUseCase: ProductUseCase,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : OwnedItemStore {
    private var listener: ((Result<List<OwnedItem>>) -> Unit)? = null

    override fun observeOwnedItems(listener: (Result<List<OwnedItem>>) -> Unit) {
        this.listener = listener
    }

    override fun getOwnedItems(): List<OwnedItem> = useCase.ownedItems

    override fun sync(param: SyncParams) {
        scope.launch { publish(useCase.sync(), param.callback) }
    }

    override fun purchase(param: PurchaseParams) {
        scope.launch { publish(useCase.purchase(param), param.callback) }
    }

    /** Logs out, forgets the owned items and the product page, then syncs as nobody. */
    override fun logout(callback: (Result<List<OwnedItem>>) -> Unit) {
        scope.launch {
            useCase.logout()
            useCase.clearOwnedItems()
            productUseCase.reset()
            val result = useCase.sync()
            listener?.invoke(result)
            callback(result)
        }
    }

    private fun publish(result: Result<List<OwnedItem>>, callback: ((Result<List<String>>) -> Unit)?) {
        listener?.invoke(result)
        callback?.invoke(
            when (result) {
                is Result.Success -> Result.of(OwnedItemKt.flattenIncludedIds(result.data), result.exception)
                is Result.Error -> result
            }
        )
    }
}
