/*
 * Keeps its own copy of the product states, which updateItems replaces as a whole. Each row is
 * bound by passing the whole state to the custom views, and those views choose the image, badge
 * and price themselves.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.view.ProductImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.SalePriceTextView
import kr.co.sysavan.pinkfongid.membership.ui.view.StampView
import kr.co.sysavan.pinkfongid.membership.ui.view.bindBadge
import kr.co.sysavan.pinkfongid.membership.ui.view.bindProduct

/**
 * The product list: picture, stamp, title and price of each product; a tap hands the product's
 * state to onClick.
 */
class ProductAdapter<T : Product>(private val onClick: (ProductState<T>) -> Unit) :
    RecyclerView.Adapter<ProductAdapter.ViewHolder>() {

    private val items = mutableListOf<ProductState<T>>()

    /**
     * A null list empties the adapter. The elements are copied into the adapter's own list, so
     * later changes to the caller's list do not show until the next call.
     */
    fun updateItems(items: List<ProductState<T>>?) {
        this.items.clear()
        items?.let { this.items.addAll(it) }
        // Every row is redrawn because the whole list was replaced and no diff is computed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.product.title
        holder.image.bindProduct(item)
        holder.stamp.bindBadge(item)
        holder.price.setProduct(item)
        // The listener is set again on every bind, so a recycled row's click reports the state it
        // now shows, not the one it held before.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Views are looked up once per holder. The ids must exist in item_product with these view
     * types, or building the holder fails.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ProductImageView = view.findViewById(R.id.product_image)
        val stamp: StampView = view.findViewById(R.id.product_stamp)
        val title: TextView = view.findViewById(R.id.product_title)
        val price: SalePriceTextView = view.findViewById(R.id.product_price)
    }
}
