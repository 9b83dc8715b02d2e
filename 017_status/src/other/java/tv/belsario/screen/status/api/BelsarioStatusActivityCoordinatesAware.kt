/*
 * Shows a dimmed, code-built card placed just below the button coordinates last stored in
 * ModalController and right-aligned to them, or finishes at once when no coordinates are stored.
 * The card is first added with a fixed 280dp width and a wrapped height. A posted task then reads
 * its measured size and sets its margins to place it. The activity stays open until an
 * ACTION_CLEAR_UI local broadcast arrives. The receiver for it is registered in onCreate and
 * unregistered in onDestroy.
 */
package tv.belsario.screen.status.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.screen.status.repackaged.ButtonCoordinates
import tv.belsario.screen.status.repackaged.ModalController

/**
 * Activity that shows a cast instructions modal positioned next to the
 * continuity button's last known coordinates.
 * <p>
 *     NOTE: Internal class
 */
class BelsarioStatusActivityCoordinatesAware : AppCompatActivity() {

    companion object {
        private const val TAG = "BelsarioStatusActivity"
        private const val EXTRA_MODAL_LAYOUT_ID = "modal_layout_id"
        private const val EXTRA_MODAL_TYPE = "modal_type"
        const val MODAL_TYPE_CAST_INSTRUCTIONS = "cast_instructions"
        
        /**
         * Unlike BelsarioStatusActivity.createModalIntent, this one adds no
         * FLAG_ACTIVITY_NEW_TASK.
         */
        fun createModalIntent(context: Context, modalLayoutId: Int, modalType: String = MODAL_TYPE_CAST_INSTRUCTIONS): Intent {
            return Intent(context, BelsarioStatusActivityCoordinatesAware::class.java).apply {
                putExtra(EXTRA_MODAL_LAYOUT_ID, modalLayoutId)
                putExtra(EXTRA_MODAL_TYPE, modalType)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable background dimming
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // dimAmount runs from 0 (no dimming) to 1 (black); 0.5 darkens whatever is behind this
        // window by half.
        window.attributes.dimAmount = 0.5f

        // Get button coordinates from ModalController
        val buttonCoordinates = ModalController.instance.buttonCoordinates()
        // The coordinates are read only once, so a later update from the button does not move a
        // modal that is already open.
        if (buttonCoordinates != null) {
            createAndShowModal(buttonCoordinates)
        } else {
            // Fallback if no coordinates available
            Log.w(TAG, "No button coordinates available")
            finish()
        }

        // Register receiver for ClearUI broadcast
        Log.d(TAG, "Registering receiver for ACTION_CLEAR_UI")
        // Registration happens on both paths, including after finish(), so the unregister call in
        // onDestroy always has a matching registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("ACTION_CLEAR_UI"))
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createAndShowModal(buttonCoordinates: ButtonCoordinates) {
        // Create a RelativeLayout as root to handle positioning
        val rootLayout = RelativeLayout(this).apply {
            // Make background transparent
            setBackgroundColor(Color.TRANSPARENT)
        }

        // Create modal container with fixed width
        val modalContainer = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            
            // Set background
            val background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // Sizes given in dp are turned into pixels with the screen density; at density 2.0
                // this radius is 24px and the stroke is 2px.
                cornerRadius = 12 * resources.displayMetrics.density
                setStroke((1 * resources.displayMetrics.density).toInt(), Color.LTGRAY)
            }
            this.background = background
            
            // Set padding
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            
            elevation = 8f
            
            // Set dimensions
            val modalWidth = (280 * resources.displayMetrics.density).toInt()
            val modalHeight = ViewGroup.LayoutParams.WRAP_CONTENT // Let it wrap content initially
            
            // The width stays fixed at 280dp, which is 560px at density 2.0. The height wraps its
            // content, so the real height is only known after layout.
            layoutParams = RelativeLayout.LayoutParams(modalWidth, modalHeight)
        }

        // Add content TextViews
        val title = TextView(this).apply {
            text = "Cast from Mobile App"
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(0xFF333333.toInt())
            gravity = Gravity.CENTER
        }

        val body = TextView(this).apply {
            text = "Scan the QR code with your phone to install or launch mobile app to cast videos"
            textSize = 14f
            setTextColor(0xFF666666.toInt())
            gravity = Gravity.CENTER
        }

        // Add views to modal container
        modalContainer.addView(title)
        modalContainer.addView(body, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = (8 * resources.displayMetrics.density).toInt()
        })

        // Add modal container to root layout
        rootLayout.addView(modalContainer)

        // Position the modal after layout is complete
        modalContainer.post {
            // Posting puts this off until the container has been attached and laid out, so width
            // and height hold measured sizes rather than 0.
            val spacing = (10 * resources.displayMetrics.density).toInt()
            val x = buttonCoordinates.right // Right-align with button's right edge
            val y = buttonCoordinates.bottom + spacing // Position below button bottom
            
            val modalWidth = modalContainer.width
            val modalHeight = modalContainer.height
            
            // Keep the modal off the left edge
            val finalY = y
            // Example at density 2.0: if the button's right is 1800 and its bottom is 300, then
            // spacing is 20, y is 320, and finalX is 1800 - 560 = 1240. If right is 400, the
            // result of -160 is raised to 16. That floor is in raw pixels, not dp.
            val finalX = (x - modalWidth).coerceAtLeast(16) // 16px margin from edge
            
            // Assigning layoutParams requests a new layout, which moves the card to the new
            // margins.
            modalContainer.layoutParams = (modalContainer.layoutParams as RelativeLayout.LayoutParams).apply {
                leftMargin = finalX
                topMargin = finalY
            }
            
            Log.d(TAG, "Modal positioned at: X=$finalX, Y=$finalY (modal size: ${modalWidth}x${modalHeight}, button right: $x)")
        }

        // Set the root layout as content view
        setContentView(rootLayout)
    }
    
    /**
     * The receiver is built when the activity object is created, so it already exists when
     * onCreate registers it.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "Received broadcast: ${intent.action}")
            if (intent.action == "ACTION_CLEAR_UI") {
                Log.d(TAG, "Received clear UI broadcast")
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Unregistering receiver for ACTION_CLEAR_UI")
        // This pairs with the registration in onCreate; without it LocalBroadcastManager would
        // keep holding the receiver, and through it the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
