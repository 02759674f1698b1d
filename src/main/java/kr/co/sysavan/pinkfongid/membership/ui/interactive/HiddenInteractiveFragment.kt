/*
 * Shows a screen for inspecting and resetting membership state through a `ProductViewModel` shared
 * with the host activity. `onCreate` fetches that view model, builds the list adapter and starts
 * observing product groups. `onCreateView` then looks up the widgets, and `onViewCreated` wires
 * them up. The widgets toggle the view model's pre-live flag, copy the user id or a freshly
 * refreshed access token to the clipboard, and delete owned items. Tapping a listed item asks for
 * confirmation before the single-item delete.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.common.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.common.showToast
import kr.co.sysavan.pinkfongid.membership.data.Product

class HiddenInteractiveFragment : Fragment() {

    private lateinit var viewModel: ProductViewModel

    private lateinit var listAdapter: ItemAdapter
    private lateinit var ncItemListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button
    private lateinit var ownedItemDeleteAllBtnView: Button

    /**
     * Each tap builds a new dialog whose delete button passes the tapped item's SKU to the view
     * model. Cancelling only closes the dialog.
     */
    private val onItemClick: (ItemAdapter.Item) -> Unit = {
        AlertDialog.Builder(requireContext())
            .setMessage("${it.sku}를 삭제하시겠습니까??")
            .setNegativeButton("취소") { dialog, which -> dialog.dismiss() }
            .setPositiveButton("삭제") { dialog, which ->
                // "???" marks an item that has no in-app SKU
                if (it.sku == "???") {
                    showToast(requireContext(), "SKU IS NULL!!!!")
                } else {
                    viewModel.deleteOwnedItemsWithConsume(it.sku)
                }
                dialog.dismiss()
            }
            .create()
            .show()
    }
    /**
     * Created lazily on first copy, because `requireContext` throws before the fragment is
     * attached.
     */
    private val clipboardManager by lazy {
        requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hidden_for_interactive, container, false)
            .also { rootView ->
                ncItemListView = rootView.findViewById(R.id.nc_item_list)
                preLiveSwitchView = rootView.findViewById(R.id.pre_live_switch)
                rgTokenBtnView = rootView.findViewById(R.id.rg_token)
                accessTokenBtnView = rootView.findViewById(R.id.access_token)
                ownedItemDeleteAllBtnView = rootView.findViewById(R.id.delete_owned_item_all)
            }
    }

    /**
     * Relies on `onCreate` having already assigned `viewModel` and `listAdapter`, since `onCreate`
     * runs before the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ncItemListView.adapter = listAdapter
        ncItemListView.layoutManager = LinearLayoutManager(requireContext())
        // The initial state is set before the listener is attached, so restoring it neither writes
        // back to the view model nor shows a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLive
        preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.isPreLive = isChecked

            context?.also { context ->
                showToast(context, "pre live : ${if (isChecked) "ON" else "OFF"}")
            }
        }
        rgTokenBtnView.setOnClickListener {
            // A null user id only shows a toast. Otherwise the id goes to the clipboard under the
            // label "rg_token" and also appears in the toast.
            viewModel.userId.let { userId ->
                showToast(requireContext(),
                    if (userId == null) {
                        "RgToken NULL!"
                    } else {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", userId))
                        "Rg Token 클립보드에 저장!! $userId"
                    }
                )
            }
        }
        accessTokenBtnView.setOnClickListener {
            // The callback can arrive after the view is gone, which is why it reads the nullable
            // `context` instead of calling `requireContext`.
            MembershipManager.pinkfongId.refreshAccessToken {
                // Login is checked inside the callback, after the token request returns. A
                // fragment detached by then shows no toast.
                if (MembershipManager.pinkfongId.isLoggedIn()) {
                    context?.also { context ->
                        showToast(context,
                            if (it.success) {
                                // A successful result with null data still shows a toast, but
                                // nothing is copied.
                                it.data?.let { accessToken ->
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", accessToken))
                                    "Access Token 클립보드에 저장!! $accessToken"
                                } ?: "Access Token NULL!!"
                            } else {
                                "PID ERROR!!"
                            }
                        )
                    }
                } else {
                    context?.also { showToast(it, "로그인이 안되어있어용") }
                }
            }
        }
        ownedItemDeleteAllBtnView.setOnClickListener {
            viewModel.deleteOwnedItems()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so every fragment in that activity shares this instance and its
        // state survives recreation of this fragment.
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModel::class.java)
        listAdapter = ItemAdapter(onItemClick)

        // The observer is bound to the fragment's lifecycle rather than the view's. This works
        // because the adapter lives as long as the fragment, and rows are re-bound whenever a view
        // is recreated.
        viewModel.productGroups.observe(this) {
            it ?: return@observe
            // Every group's product must be `Product.Interactive`, otherwise the cast throws. The
            // list keeps only items that are NC items and have a non-null `inApp`. For example, a
            // subscribed item bound to the current id becomes an `Item` with both flags true.
            listAdapter.setItems(it.map { it.product as Product.Interactive }.filter { it.isNcItem }.filter { it.inApp != null }.map {
                ItemAdapter.Item(it.inApp?.sku ?: "???", it.type, it.ownedItem?.originPurchaseToken, it.isSubscribed, it.isBindingCurrentId)
            })
        }
    }

    class ItemAdapter(private val onClick: (Item) -> Unit) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        data class Item(val sku: String, val type: String, val purchaseToken: String?, val isSubscribed: Boolean, val isBindingCurrentId: Boolean)

        class ItemViewHolder(private val rootView: View, private val onClick: (Item) -> Unit) : RecyclerView.ViewHolder(rootView) {

            private val titleView: TextView = rootView.findViewById(R.id.item_title)
            private val statusView: TextView = rootView.findViewById(R.id.item_status)

            fun bind(item: Item) {
                titleView.text = item.sku
                // The status has three cases. Not subscribed gives one label whatever the binding
                // is. Subscribed and bound to the current id gives the owned label. Subscribed but
                // bound elsewhere gives the remaining label.
                statusView.text = (if (item.isSubscribed) {
                    if (item.isBindingCurrentId) {
                        "소유됨"
                    } else {
                        "타PID에 바인딩됨"
                    }
                } else {
                    "구매안됨"
                })
                // The listener is set again on every bind, so a recycled holder reports the item
                // it currently shows, not the one it was first bound to.
                rootView.setOnClickListener { onClick.invoke(item) }
            }

        }

        /**
         * Owned by the adapter. `setItems` copies entries into it, so later changes to the
         * caller's list do not reach the adapter.
         */
        private val items = mutableListOf<Item>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_interactive, parent, false), onClick)

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            // Redraws every row, because replacing the whole list gives no per-row change
            // information.
            notifyDataSetChanged()
        }

    }

    companion object Factory {
        /**
         * Takes no arguments and sets no fragment arguments, because the fragment reads all its
         * state from the shared view model.
         */
        fun create() = HiddenInteractiveFragment()
    }

}
