package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.ProductPage

/** register_iapreceipts: the owned items the receipts make, and the rg token (userId) they got. */
data class RegisterResponse(
    @SerializedName("owned_items") val ownedItems: List<OwnedItem>,
    @SerializedName("is_receipt_registered") val isReceiptRegistered: Boolean,
    @SerializedName("rg_token") val userId: String?,
    @SerializedName("receipt_hash") val receiptHash: String?
)

/** owned_items: the owned items of a user or rg token. */
data class OwnedItemResponse(
    @SerializedName("owned_items") val ownedItems: List<OwnedItem>,
    @SerializedName("receipt_hash") val receiptHash: String?
)

/** delete_iapreceipts: how many receipts were removed. */
data class DeleteOwnedItemsResponse(
    @SerializedName("deleted") val deleted: Int
)

/** A product page, as the product server wraps it. */
sealed class ProductPageResponse {
    data class Ptv(@SerializedName("page") val page: ProductPage.Ptv) : ProductPageResponse()

    data class Interactive(@SerializedName("page") val page: ProductPage.Interactive) : ProductPageResponse()
}
