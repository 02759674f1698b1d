/*
 * Builds a screen that lists three fixed subscription SKUs, where tapping one starts a Google
 * subscription purchase through an activity-scoped view model. It also has a switch bound to the
 * view model's isPreLive flag, and two buttons that copy either the view model's userId or a
 * freshly refreshed access token to the clipboard. onCreate fetches the view model first, then
 * onCreateView looks up the views, and onViewCreated reads isPreLive, wires the listeners and
 * fills the adapter, so the lateinit fields are set in that order. Every outcome is reported
 * through a toast.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.common.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.common.showToast
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

/**
 * Hidden screen that lists fixed subscription SKUs for purchase, toggles the view model's
 * pre-live flag and copies tokens to the clipboard.
 */
class HiddenPtvFragment: Fragment() {
    /**
     * The adapter keeps its own list and passes the click callback to each holder, so a tap on a
     * row reports that row's SkuItem.
     */
    class SkuAdapter(private val onClick: (SkuItem) -> Unit)
            : RecyclerView.Adapter<SkuAdapter.ItemViewHolder>() {
        /**
         * Two items are equal only when both sku and type match, and hashCode mixes the same two
         * fields so equal items hash alike: with sku hash a and type hash b the result is a*31+b.
         */
        class SkuItem(val sku: String, private val type: String) {
            override fun equals(other: Any?): Boolean {
                if (this === other)
                    return true
                if (other !is SkuItem)
                    return false
                if (this.sku != other.sku)
                    return false
                if (this.type != other.type)
                    return false
                return true
            }

            override fun hashCode(): Int {
                return sku.hashCode() * 31 + type.hashCode()
            }

            override fun toString(): String {
                return "Item(sku=$sku, type=$type)"
            }
        }
        /**
         * Only submitItems changes this list, so getItemCount and onBindViewHolder always see the
         * same contents.
         */
        private val items = mutableListOf<SkuItem>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sku, parent, false)
            return ItemViewHolder(view, onClick)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        class ItemViewHolder(private val view: View, private val onClick: (SkuItem) -> Unit)
            : RecyclerView.ViewHolder(view) {
            private val titleView: TextView = view.findViewById(R.id.sku_title)

            fun bind(item: SkuItem) {
                titleView.text = item.sku
                // The listener is set again on every bind because holders are recycled, so a
                // reused row reports its current item and not the one it showed before.
                itemView.setOnClickListener { onClick(item) }
            }
        }

        /**
         * Clears and then copies the given elements, so later changes to the caller's list do not
         * reach the adapter. notifyDataSetChanged redraws every row because no diff is computed.
         */
        fun submitItems(items: List<SkuItem>) {
            this.items.clear()
            this.items.addAll(items)

            notifyDataSetChanged()
        }
    }

    /**
     * Set in onCreate and read in onViewCreated and in click handlers, so it must be assigned
     * before any of those run.
     */
    private lateinit var viewModel: ProductViewModelImpl

    private lateinit var legacyListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button

    /**
     * Every entry has type "subs", but the purchase request built by the adapter callback uses
     * only the item's sku.
     */
    private val skus = listOf(
        SkuAdapter.SkuItem("pinkfongtv.ko.1month_sspromo", "subs"),
        SkuAdapter.SkuItem("pinkfongtv.ko.1year_subscription", "subs"),
        SkuAdapter.SkuItem("pinkfongtv.ko.1month.pinkfong", "subs"),
    )

    /**
     * Lazy because requireContext throws until the fragment is attached; the first use happens
     * inside a button click, after attachment.
     */
    private val clipboard by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * The lambda is created during construction, but it reads viewModel and requireActivity only
     * when a row is tapped, which is after onCreate has set the view model.
     */
    private val adapter = SkuAdapter {
        viewModel.onPurchaseRequested(
            PurchaseRequest.Google.Subs(
                requireActivity(),
                it.sku,
                null,
                InApp.GoogleType.Subs.value,
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_hidden_for_ptv, container, false)
        legacyListView = view.findViewById(R.id.legacy_list)
        preLiveSwitchView = view.findViewById(R.id.pre_live_switch)
        rgTokenBtnView = view.findViewById(R.id.rg_token)
        accessTokenBtnView = view.findViewById(R.id.access_token)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        legacyListView.adapter = adapter
        legacyListView.layoutManager = LinearLayoutManager(requireContext())

        // The switch is given the stored value before its listener is attached, so setting the
        // initial state neither writes back to the view model nor shows a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLive
        preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.isPreLive = isChecked
            showToast(requireContext(), "pre live : ${if (isChecked) "ON" else "OFF"}")
        }

        rgTokenBtnView.setOnClickListener {
            // When userId is null the clipboard is left unchanged and only the null message is
            // shown.
            val clipData = viewModel.userId?.let {
                clipboard.setPrimaryClip(ClipData.newPlainText("rg_token", it))
                "Rg Token 클립보드에 저장!! $it"
            } ?: "RgToken NULL!"
            showToast(requireContext(), clipData)
        }

        accessTokenBtnView.setOnClickListener {
            // The login check runs only inside the callback, so a refresh request is sent even
            // when no user is logged in.
            MembershipManager.pinkfongId.refreshAccessToken {
                // A fragment detached before the token request returns shows nothing.
                val context = context ?: return@refreshAccessToken
                if (!MembershipManager.pinkfongId.isLoggedIn()) {
                    showToast(context, "로그인이 안되어있어용")
                    return@refreshAccessToken
                }
                // There are three outcomes: success with data copies the token, success with null
                // data reports null, and failure shows an error without touching the clipboard.
                val clipData = if (it.success) {
                    it.data?.let {
                        clipboard.setPrimaryClip(ClipData.newPlainText("access_token", it))
                        "Access Token 클립보드에 저장!! $it"
                    } ?: "Access Token NULL!!"
                } else {
                    "PID ERROR!!"
                }
                showToast(context, clipData)
            }
        }

        // The list is filled last, after the RecyclerView has its adapter and layout manager, and
        // it is submitted again each time the view is recreated.
        adapter.submitItems(skus)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to requireActivity returns the same instance to every caller using this
        // activity, so the isPreLive flag set here is seen by them too.
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModelImpl::class.java)
    }

    companion object Factory {
        fun create(): HiddenPtvFragment {
            return HiddenPtvFragment()
        }
    }
}
