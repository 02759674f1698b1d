/*
 * Loads the product page through the use case on the IO dispatcher and publishes the banner,
 * sorted product states, notices, dialog messages and purchase outcomes into holders inherited
 * from BaseViewModel. Each entry point launches in viewModelScope, switches to ioDispatcher for
 * the call, then writes results back on the calling context. Most loads set mutableFlag to true
 * before the call and false after it, so observers can show progress. Selecting a product runs
 * through the Processor, which decides whether it can be bought, needs a choice, needs login or is
 * cancelled.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.app.Activity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.MembershipResources
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.isNoProduct
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.BaseViewModel
import kr.co.sysavan.pinkfongid.membership.ui.Processor
import kr.co.sysavan.pinkfongid.membership.ui.ProductState
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

/**
 * ioDispatcher defaults to Dispatchers.IO and can be replaced, for example by a test dispatcher,
 * because every blocking use case call runs through it.
 */
class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: Processor<Product.Ptv>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<Product.Ptv>(useCase) {
        companion object;

        /**
         * Quiet refresh: it calls getProducts rather than loadProductPage, leaves mutableFlag
         * untouched and shows a dialog only when no product remains.
         */
        fun refreshPage() {
            viewModelScope.launch {
                val result = withContext(ioDispatcher) {
                    useCase.getProducts()
                }

                if (result is Result.Success) {
                    // require throws IllegalArgumentException inside the coroutine if the page is
                    // any variant other than ProductPage.Ptv; after this check the compiler
                    // smart-casts data.
                    require(result.data is ProductPage.Ptv)

                    val data = result.data

                    mutableBanner.value = data.banner

                    updateProducts(data.products)

                    updateNotices(data.notices ?: emptyList())

                    // The explicit type arguments turn the published states back into plain
                    // products for isNoProduct; a null productGroups value passes null through.
                    val mappedGroups = productGroups.value?.map<ProductState<Product.Ptv>, Product.Ptv> {
                        it.product
                    }

                    if (isNoProduct(mappedGroups)) {
                        mutableMessageRes.value = MembershipResources.DialogStrings.noProduct
                    }
                } else if (result is Result.Error) {
                    // On failure everything is cleared rather than left stale: no banner, an empty
                    // product list and no notices.
                    mutableBanner.value = null

                    updateProducts(null)

                    updateNotices(emptyList())
                }
            }
        }

        /**
         * User-triggered retry: success reports syncComplete or noProduct through
         * handlePageSuccess, and failure reports syncFailed.
         */
        override fun onRetry() {
            viewModelScope.launch {
                mutableFlag.value = true
                val result = withContext(ioDispatcher) {
                    useCase.loadProductPage()
                }
                mutableFlag.value = false

                if (result is Result.Success) {
                    handlePageSuccess(result)
                } else if (result is Result.Error) {
                    mutableMessageRes.value = MembershipResources.DialogStrings.syncFailed
                }
            }
        }

        override fun onError(retryCount: Int) {
            // retryCount must be at least 1, so the first call passes 1.
            require(retryCount > 0) { "value must be greater than 1." }

            viewModelScope.launch {
                mutableFlag.value = true
                val result = withContext(ioDispatcher) {
                    useCase.loadProductPage()
                }
                mutableFlag.value = false

                if (result is Result.Success) {
                    handlePageSuccess(result)
                } else if (result is Result.Error) {
                    // Stop retrying once the fifth attempt has failed
                    if (retryCount >= 5) {
                        mutableEvent.value = null
                    } else {
                        // Publishes the error state with the next count so the caller can retry.
                        // For example, a failure with retryCount 4 emits (state, 5), and a failure
                        // on the call with 5 sets mutableEvent to null and emits nothing more.
                        mutableResult.value = (result.state) to (retryCount + 1)
                    }
                }
            }
        }

        override fun startForResult(activity: Activity, requestCode: Int) {
            viewModelScope.launch {
                // Runs on the viewModelScope context without ioDispatcher, because LoginRequest
                // carries the Activity and requestCode for a result-based flow.
                useCase.login(LoginRequest(activity, requestCode))
            }
        }

        /**
         * Reloads the page and then acts as if the product whose in-app sku equals sku were
         * clicked; if the list is null or no sku matches, it returns without a message.
         */
        override fun reloadAndSelect(sku: String) {
            viewModelScope.launch {
                mutableFlag.value = true
                val result = withContext(ioDispatcher) {
                    useCase.loadProductPage()
                }
                mutableFlag.value = false

                if (result is Result.Success) {
                    require(result.data is ProductPage.Ptv)

                    val data = result.data

                    mutableBanner.value = data.banner

                    updateProducts(data.products)

                    updateNotices(data.notices ?: emptyList())

                    val groups = productGroups.value ?: return@launch
                    val group = groups.firstOrNull { it.product.inApp?.sku == sku } ?: return@launch

                    handleBundleClick(group, groups)
                } else if (result is Result.Error) {
                    mutableBanner.value = null

                    updateProducts(null)

                    updateNotices(emptyList())
                }
            }
        }

        override fun onProductSelected(product: Product) {
            // The unchecked cast throws ClassCastException for any Product that is not
            // Product.Ptv.
            mutableProduct.value = product as Product.Ptv
        }

        override fun onPurchaseRequested(request: PurchaseRequest) {
            // Checked before launch, so a wrong request type fails at once on the caller's thread.
            require(request is PurchaseRequest.Google.Subs)

            viewModelScope.launch {
                mutableFlag.value = true
                val result = withContext(ioDispatcher) {
                    useCase.purchase(request)
                }
                mutableFlag.value = false

                if (result is Result.Success) {
                    // A null state means the purchase returned a fresh page, and its products
                    // replace the list directly, without the sequence sort that updateProducts
                    // applies.
                    if (result.state == null) {
                        require(result.data is ProductPage.Ptv)

                        val ready = useCase.isLoggedIn()

                        mutableProductGroups.value = result.data.products?.map {
                            ProductState.PtvItem(it, ready)
                        }
                    } else {
                        mutableState.value = result.state
                    }
                } else if (result is Result.Error) {
                    mutableState.value = result.state
                }
            }
        }

        fun handleBundleClick(
            bundle: ProductState<Product.Ptv>,
            bundleList: List<ProductState<Product.Ptv>>
        ) {
            // An empty list means there is nothing to compare against, so the processor is not
            // called.
            if (bundleList.isEmpty()) {
                mutableMessageRes.value = MembershipResources.DialogStrings.purchaseUnavailable
                return
            }

            val productList = bundleList.map<ProductState<Product.Ptv>, Product.Ptv> {
                it.product
            }

            // The processor judges bundle against all listed products. Success selects it, Warning
            // asks the user to choose, Impossible prompts login, and Cancelled shows
            // purchaseUnavailable.
            when (val result = caseHandler.process(bundle, productList)) {
                is Processor.ProcessResult.Success -> mutableSelectedProduct.value = bundle.product
                is Processor.ProcessResult.Warning -> {
                    val newBundle = bundle.product

                    // newBundle is the same object as bundle.product, so the status is written
                    // onto the product held in the list as well.
                    newBundle.setPurchaseStatus(result.status)

                    mutableProductChoice.value = newBundle
                }
                is Processor.ProcessResult.Impossible -> {
                    val newBundle = bundle.product

                    newBundle.setPurchaseStatus(result.status)

                    mutableLoginPrompt.value = newBundle
                }
                is Processor.ProcessResult.Cancelled -> mutableMessageRes.value = MembershipResources.DialogStrings.purchaseUnavailable
            }
        }

        private fun handlePageSuccess(success: Result.Success<ProductPage>) {
            require(success.data is ProductPage.Ptv)

            val data = success.data

            mutableBanner.value = data.banner

            updateProducts(data.products)

            updateNotices(data.notices ?: emptyList())

            val mappedGroups = productGroups.value?.map<ProductState<Product.Ptv>, Product.Ptv> {
                it.product
            }

            // Unlike refreshPage, this always sets a message, so an explicit retry always gets
            // feedback.
            mutableMessageRes.value = if (isNoProduct(mappedGroups)) {
                MembershipResources.DialogStrings.noProduct
            } else {
                MembershipResources.DialogStrings.syncComplete
            }
        }

        private fun updateProducts(products: List<Product.Ptv>?) {
            // A null or empty input gives an empty list, not null. Otherwise isLoggedIn is read
            // once and the same flag is applied to every item.
            mutableProductGroups.value = if (products.isNullOrEmpty()) {
                emptyList()
            } else {
                val ready = useCase.isLoggedIn()

                products.sortedWith(ProductRankComparator()).map {
                    ProductState.PtvItem(it, ready)
                }
            }
        }

        private fun updateNotices(notices: List<Notice>) {
            mutableNotices.value = notices
        }

        /**
         * Orders products by ascending sequence; sortedWith is stable, so products with equal
         * sequence keep their server order.
         */
        private class ProductRankComparator : Comparator<Product.Ptv> {
            override fun compare(product1: Product.Ptv, product2: Product.Ptv): Int {
                return compareValues(product1.sequence, product2.sequence)
            }
        }
    }
