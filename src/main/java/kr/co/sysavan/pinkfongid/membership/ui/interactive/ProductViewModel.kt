/*
 * Loads the product page through ProductUseCase on the IO dispatcher and publishes the banner,
 * product states, notices and messages into mutable holders inherited from BaseViewModel. Each
 * loading path (refreshPage, onRetry, onError, reloadAndSelect) runs the use case call inside
 * withContext(ioDispatcher), then writes results back in viewModelScope's own context. Most paths
 * raise mutableFlag before the call and lower it afterwards, so observers see it set only while
 * the call is in progress. Selection goes through the injected Processor, whose result decides
 * which holder receives the chosen product. The deletion helpers act only when the use case also
 * implements the matching DeleteOwnedItemsSource type.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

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
import kr.co.sysavan.pinkfongid.membership.data.hasOwnedItems
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.BaseViewModel
import kr.co.sysavan.pinkfongid.membership.ui.Processor
import kr.co.sysavan.pinkfongid.membership.ui.ProductState
import kr.co.sysavan.pinkfongid.membership.usecase.DeleteOwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

/**
 * ioDispatcher defaults to Dispatchers.IO, and passing another dispatcher changes where every use
 * case call below runs.
 */
class ProductViewModel(
    private val useCase: ProductUseCase,
    private val caseHandler: Processor<Product.Interactive>,
    private val ioDispatcher:CoroutineDispatcher = Dispatchers.IO,
): BaseViewModel<Product.Interactive>(useCase){
    /**
     * 상품 목록을 다시 내려받아온다
     */
    fun refreshPage(){
        viewModelScope.launch{
            val result = withContext(ioDispatcher){
                useCase.getProducts()
            }
            if( result is Result.Success){

                // require throws IllegalArgumentException for any non-interactive page, and it
                // smart-casts result.data so banner, products and notices can be read as
                // ProductPage.Interactive members.
                require( result.data is ProductPage.Interactive )
                val productPage = result.data
                mutableBanner.value = productPage.banner
                publishBundles( productPage.products)
                publishNotices( productPage.notices ?: listOf() )

                // This reads back the list that publishBundles just wrote, so it is already sorted
                // and wrapped. The cast to Product.Interactive holds because publishBundles only
                // wraps interactive products.
                val products = productGroups.value?.map { it.product as Product.Interactive }
                if( hasOwnedItems(products) ){
                    mutableMessageRes.value = MembershipResources.DialogStrings.ownedItemsFound
                }
            }
            else if( result is Result.Error ){
                // On error the screen is cleared rather than left stale. publishBundles(null)
                // publishes an empty list, not null.
                mutableBanner.value = null
                publishBundles( null )
                publishNotices( listOf() )
            }
        }
    }

    fun deleteOwnedItems(){
        // The is check smart-casts useCase so that deleteOwnedItems can be called on it.
        if( useCase is DeleteOwnedItemsSource ){
            mutableFlag.value = true
            viewModelScope.launch {
                val result = withContext(ioDispatcher){
                    useCase.deleteOwnedItems()
                }
                // The flag is lowered before the message is set, on both success and error.
                mutableFlag.value = false
                mutableMessage.value = when(result) {
                    is Result.Success -> "성공했어용\n ${result.data}"
                    is Result.Error -> "삭제실패했어용 ${result.state}"
                }
            }
        }else{
            mutableMessage.value = "개발자 잘못이에여. 개발자에게 제보해주세여"
        }
    }

    /**
     * This makes a single retry through loadProductPage. Unlike refreshPage, a success always sets
     * a message through handleProductPage, and any non-success result shows retryFailed.
     */
    override fun onRetry() {
        viewModelScope.launch {
            mutableFlag.value = true //오류 처리후에 상품를 다시 가져오는 중이다
            val result = withContext(ioDispatcher){
                useCase.loadProductPage()
            }
            mutableFlag.value = false
            if( result is Result.Success) {
                handleProductPage(result)
            }else{ //재시도로 가져왔으나 또 에러가 발생했다. 그래서 사용자에게 알린다
                mutableMessageRes.value = MembershipResources.DialogStrings.retryFailed
            }
        }
    }

    /**
     * count is the attempt number and must be at least 1, otherwise require throws. For example,
     * if count = 2 fails, mutableResult gets (state, 3) so the caller can try again. Once count
     * reaches 5 and the call fails, mutableEvent is set to null instead.
     */
    override fun onError(count: Int) {
        require(count > 0) { "value must be greater than 1." }
        viewModelScope.launch {
            mutableFlag.value = true
            val result = withContext(ioDispatcher) {
                useCase.loadProductPage()
            }
            mutableFlag.value = false
            if (result is Result.Success) {
                handleProductPage(result)
            } else if (result is Result.Error) { //재시도로 가져왔으나 또 에러가 발생했다.
                if (count >= 5) { //재시도횟수가 5회 이상이면 에러를 표시한다
                    mutableEvent.value = null
                } else { //5회 미만이면 재시도 횟수만 올리고 그대로 둔다
                    mutableResult.value = Pair(result.state, count + 1)
                }
            }
        }
    }

    /**
     * The login call is launched without switching to ioDispatcher.
     */
    override fun startForResult(activity: Activity, requestCode: Int) {
        viewModelScope.launch {
            useCase.login(LoginRequest(activity,requestCode))
        }
    }

    /**
     * Reloads the page, then selects the product whose inApp sku equals sku. For example, with sku
     * "a" and products carrying skus "a" and "b", the first product is wrapped with the current
     * login state and passed to selectBundle.
     */
    override fun reloadAndSelect(sku: String) {
        viewModelScope.launch {
            mutableFlag.value = true
            val result = withContext(ioDispatcher){
                useCase.loadProductPage()
            }
            mutableFlag.value = false
            if( result is Result.Success){

                require( result.data is ProductPage.Interactive )
                val productPage = result.data
                mutableBanner.value = productPage.banner
                publishBundles( productPage.products)
                publishNotices( productPage.notices ?: listOf() )

                // If no groups were published or no product matches the sku, the coroutine ends
                // quietly and nothing is selected.
                val products = productGroups.value ?: return@launch
                val query = products.map { it.product }.find { it.inApp?.sku == sku } ?: return@launch
                selectBundle(ProductState.InteractiveItem(query,useCase.isLoggedIn()), products)
            }
            else if( result is Result.Error ){
                mutableBanner.value = null
                publishBundles( null )
                publishNotices( listOf() )
            }
        }

    }

    /**
     * The cast throws ClassCastException for any product that is not Product.Interactive.
     */
    override fun onProductSelected(product: Product) {
        mutableProduct.value = product as Product.Interactive
    }

    /**
     * The flag is raised synchronously before the coroutine starts, so it is already set when this
     * method returns.
     */
    override fun onPurchaseRequested(request: PurchaseRequest ) {
        mutableFlag.value = true
        viewModelScope.launch {
            val result = withContext(ioDispatcher){
                useCase.purchase(request)
            }
            mutableFlag.value = false
            if( result is Result.Success ) {
                val state = result.state
                // A Success with a null state carries a refreshed page. A Success with a non-null
                // state is published as a state, just like an Error.
                if (state == null) {
                    require(result.data is ProductPage.Interactive)
                    val isReady = useCase.isLoggedIn()
                    // Unlike publishBundles, this keeps the order of the purchase result without
                    // sorting by sequence, and a null product list is published as null.
                    mutableProductGroups.value = result.data.products?.map { ProductState.InteractiveItem(it,isReady) }
                }else{
                    mutableState.value = state
                }
            }else if(result is Result.Error){
                mutableState.value = result.state
            }
        }
    }

    /**
     * Asks caseHandler to judge the bundle against every product in the list. Success publishes
     * the product as selected, Warning publishes it as a choice, Impossible publishes it as a
     * login prompt, and Cancelled shows the selectionUnavailable message.
     */
    fun selectBundle(
        bundle: ProductState<Product.Interactive>,
        bundleList: List<ProductState<Product.Interactive>>,
    ) {
        // An empty list never reaches the processor and shows the same message as Cancelled.
        if( bundleList.isEmpty() ){
            mutableMessageRes.value = MembershipResources.DialogStrings.selectionUnavailable
            return
        }
        val products = bundleList.map { it.product }
        when( val processResult = caseHandler.process(bundle, products) ){
            is Processor.ProcessResult.Success -> {
                mutableSelectedProduct.value = bundle.product
            }
            is Processor.ProcessResult.Warning -> {
                // The status is written onto the product object itself before publishing, so any
                // other holder of that object also sees the change.
                bundle.product.purchaseStatus = processResult.status
                mutableProductChoice.value = bundle.product
            }
            is Processor.ProcessResult.Impossible -> {
                bundle.product.purchaseStatus = processResult.status
                mutableLoginPrompt.value = bundle.product
            }
            is Processor.ProcessResult.Cancelled -> {
                mutableMessageRes.value = MembershipResources.DialogStrings.selectionUnavailable
            }
        }
    }


    fun deleteOwnedItemsWithConsume(sku: String) {
        // This requires the narrower IdOwnedItemsDeleter type, because only that type offers
        // deletion by a single sku.
        if( useCase is DeleteOwnedItemsSource.IdOwnedItemsDeleter ){
            mutableFlag.value = true
            viewModelScope.launch {
                val result = withContext(ioDispatcher){
                    useCase.deleteOwnedItemsById( sku )
                }
                mutableFlag.value = false
                mutableMessage.value = when(result){
                    is Result.Success -> "성공했어용\n ${result.data}"
                    is Result.Error -> "삭제실패했어용 ${result.state}"
                }
            }
        }else{
            mutableMessage.value = "아마존은 지원안해여 ㅎㅎ"
        }
    }

    /**
     * A null or empty list publishes an empty list. Otherwise the products are sorted in ascending
     * sequence order, and every item shares one isLoggedIn() reading taken here.
     */
    private fun publishBundles(products: List<Product.Interactive>?) {
        mutableProductGroups.value = if( products == null || products.isEmpty()){
            listOf()
        }else{
            val isReady = useCase.isLoggedIn()
            products.sortedBy { it.sequence }
                .map { ProductState.InteractiveItem(it,isReady) }
        }
    }

    private fun publishNotices( notices: List<Notice> ){
        mutableNotices.value = notices
    }


    /**
     * This works like the success branch of refreshPage, except that it always sets a message:
     * ownedItemsFound when owned items exist, and noOwnedItems otherwise.
     */
    private fun handleProductPage( result: Result.Success<ProductPage>){
        require(result.data is ProductPage.Interactive)
        mutableBanner.value = result.data.banner
        publishBundles( result.data.products)
        publishNotices( result.data.notices ?: listOf() )

        val products = productGroups.value?.map { it.product as Product.Interactive }
        mutableMessageRes.value = if( hasOwnedItems(products) ){
                                 MembershipResources.DialogStrings.ownedItemsFound
                             }else{
                                 MembershipResources.DialogStrings.noOwnedItems
                            }
    }

    companion object


}
