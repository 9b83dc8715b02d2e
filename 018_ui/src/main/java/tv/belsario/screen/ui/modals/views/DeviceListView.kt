package tv.belsario.screen.ui.modals.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.belsario.screen.ui.R
import tv.belsario.screen.ui.api.model.DeviceListItem

/**
 * An opinionated implementation of a modal view that renders
 * a list of devices for a modal consumer
 */
class DeviceListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_tv_deviceListViewStyle
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "DeviceListView"
    }

    private val recyclerView: RecyclerView
    private val deviceAdapter = DeviceAdapter()
    private var itemSpacingPx = 0
    /**
     * A value of 0 means no style override, and rows then use the plain list context.
     */
    private var itemViewStyleRes = 0

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.VZBTVDeviceListView,
            defStyleAttr,
            0
        )

        try {
            itemSpacingPx = typedArray.getDimensionPixelSize(
                R.styleable.VZBTVDeviceListView_vzb_tv_deviceItemSpacing,
                resources.getDimensionPixelSize(R.dimen.vzb_tv_device_list_item_padding)
            )
            // Get the device item view style resource ID
            itemViewStyleRes = typedArray.getResourceId(
                R.styleable.VZBTVDeviceListView_vzb_tv_deviceItemViewStyle,
                0
            )
        } finally {
            typedArray.recycle()
        }

        recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = deviceAdapter

        // Add item decoration for spacing between items
        if (itemSpacingPx > 0) {
            recyclerView.addItemDecoration(
                DeviceSpacingDecoration(itemSpacingPx)
            )
        }

        recyclerView.isFocusable = false;

        addView(
            recyclerView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Sets the list of device items to display in the RecyclerView.
     *
     * @param items A list of DeviceListItem to be displayed.
     */
    fun setDeviceItems(items: List<DeviceListItem>) {
        Log.d(TAG, "Setting device items: ${items.size} items")
        // The adapter update runs later on the UI thread. Changes made to `items` before then will
        // appear, because the adapter copies its elements only when this runs.
        post {
            deviceAdapter.setDeviceItems(items)
        }
    }

    private inner class DeviceAdapter : RecyclerView.Adapter<DeviceViewHolder>() {
        private val deviceItems = mutableListOf<DeviceListItem>()

        /**
         * The whole contents are replaced. notifyDataSetChanged rebinds every row, with no
         * per-item animations.
         */
        fun setDeviceItems(newItems: List<DeviceListItem>) {
            deviceItems.clear()
            deviceItems.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            // Check if a custom style is specified in the theme
            val contextToUse = if (itemViewStyleRes != 0) {
                // Create a wrapped context with the specified style
                ContextThemeWrapper(context, itemViewStyleRes)
            } else {
                // Use the default context if no style is specified
                context
            }
            // Use the appropriate context when creating the view
            val view = DeviceItemView(contextToUse)
            // Set explicitly so that every row spans the full list width.
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return DeviceViewHolder(view)
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val deviceItem = deviceItems[position]
            holder.bind(deviceItem)
        }

        override fun getItemCount(): Int = deviceItems.size
    }

    private class DeviceViewHolder(private val view: DeviceItemView) :
        RecyclerView.ViewHolder(view) {

        fun bind(deviceItem: DeviceListItem) {
            view.setDevice(deviceItem.device, deviceItem.description)
        }
    }

    /**
     * Custom ItemDecoration that provides consistent spacing between items.
     */
    private class DeviceSpacingDecoration(private val spacing: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // A view with no adapter position, such as one being removed, gets no spacing.
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return

            // Add bottom spacing of the configured size
            outRect.bottom = spacing
        }
    }
}
