package tv.belsario.screen.status.repackaged

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.model.DeviceListItem

/**
 * Custom view for displaying a list of devices in a modal
 */
class DeviceListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_deviceListViewStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    private val recyclerView: RecyclerView
    private val adapter: DeviceListAdapter
    private var itemSpacing: Int = 0
    private var itemViewStyleRes: Int = 0

    init {
        // The adapter is created before the RecyclerView because the apply block below hands it
        // over.
        adapter = DeviceListAdapter()

        // Load attributes from style if provided
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVDeviceListView,
            defStyleAttr,
            0
        )

        try {
            // Get item spacing from style
            itemSpacing = a.getDimensionPixelSize(
                R.styleable.VZBTVDeviceListView_vzb_tv_deviceItemSpacing,
                    resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_item_padding)
            )

            // Get item view style resource
            itemViewStyleRes = a.getResourceId(
                R.styleable.VZBTVDeviceListView_vzb_tv_deviceItemViewStyle,
                0
            )

        } finally {
            a.recycle()
        }

        // Create RecyclerView
        recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // Inside apply, a bare adapter would resolve to the RecyclerView's own property. The
            // qualifier picks this view's field.
            adapter = this@DeviceListView.adapter

            // Add spacing between items if needed
            if (itemSpacing > 0) {
                addItemDecoration(SpacingItemDecoration(itemSpacing))
            }

            // Not focusable by default
            isFocusable = false
        }

        addView(
            recyclerView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Set the list of devices to display
     */
    fun setDeviceItems(items: List<DeviceListItem>) {
        android.util.Log.d("DeviceListView", "Setting device items: ${items.size} items")
        // Post the update to the view's message queue
        post {
            adapter.setItems(items)
        }
    }

    /**
     * Adapter for the device list RecyclerView
     */
    private inner class DeviceListAdapter : RecyclerView.Adapter<DeviceItemViewHolder>() {
        private val items = mutableListOf<DeviceListItem>()

        fun setItems(newItems: List<DeviceListItem>) {
            // Clearing and then copying means the adapter never shares the caller's list after
            // this point. notifyDataSetChanged rebinds every row.
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        private fun createItemViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DeviceItemViewHolder {
            // Use custom style if provided, otherwise use default
            val contextToUse = if (itemViewStyleRes != 0) {
                // Inside this inner class, context is the DeviceListView's context, not the
                // parent's.
                ContextThemeWrapper(context, itemViewStyleRes)
            } else {
                context
            }

            val itemView = DeviceItemView(contextToUse)

            // Set layout params to match parent width
            itemView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            return DeviceItemViewHolder(itemView)
        }

        private fun bindItemViewHolder(holder: DeviceItemViewHolder, position: Int) {
            val item = items[position]
            holder.bindItem(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceItemViewHolder {
            return createItemViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: DeviceItemViewHolder, position: Int) {
            bindItemViewHolder(holder, position)
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * ViewHolder for device items
     */
    private class DeviceItemViewHolder(
        private val deviceItemView: DeviceItemView
    ) : RecyclerView.ViewHolder(deviceItemView) {

        fun bindItem(deviceItem: DeviceListItem) {
            deviceItemView.bindDevice(deviceItem.device, deviceItem.description)
        }
    }

    /**
     * Item decoration to add spacing between items
     */
    private class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Add bottom spacing to every item that has an adapter position
            val position = parent.getChildAdapterPosition(view)
            // Views with no adapter position get no offset. Every other row, including the last,
            // gets bottom spacing. For example, 3 rows with 8px spacing add 24px.
            if (position != RecyclerView.NO_POSITION) {
                outRect.bottom = spacing
            }
        }
    }
}
