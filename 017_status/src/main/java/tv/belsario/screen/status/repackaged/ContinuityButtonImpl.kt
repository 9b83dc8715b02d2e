/*
 * Runs a continuity button inside a caller-supplied FrameLayout. start() inflates the button
 * layout into that container the first time, reads the XML style and applies icon size, tint and
 * background, then subscribes to the shared status manager. Each status that arrives is stored,
 * with a terminal one replaced by its reset status, and in simple icon mode it sets the icon
 * drawable. onClick() launches the status activity only after a status has been stored, finding an
 * Activity in the container's context chain. release() ends the subscription through the function
 * subscribe returned, cancels the coroutine scope and detaches parentView if one is set.
 */
package tv.belsario.screen.status.repackaged

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import tv.belsario.screen.status.R
import tv.belsario.screen.status.api.BelsarioContinuityStatus
import tv.belsario.screen.status.api.BelsarioContinuityStatusManager
import tv.belsario.screen.status.api.types.BelsarioIconMode
import tv.belsario.screen.status.api.ui.BelsarioStatusActivity

/**
 * Continuity button implementation: shows the icon for the current continuity status and opens
 * the status activity on click.
 */
class ContinuityButtonImpl(
        private val context: Context,
        private val attrs: AttributeSet?,
        private val defStyleAttr: Int,
        private val containerView: FrameLayout
) {

    private val statusManager = BelsarioContinuityStatusManager.instance
    /**
     * Holds the function returned by subscribe, which release() invokes. Call release() between
     * two start() calls, because each subscription overwrites this field.
     */
    private var singleStatusChange: (() -> Unit)? = null
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var iconView: ImageView
    /**
     * The last status applied to the icon. It stays null until the first update, and onClick()
     * does nothing while it is null.
     */
    private var currentStatus: BelsarioContinuityStatus? = null
    private var parentView: ViewGroup? = null

    private var verbose: Boolean = true

    // Style properties read from XML
    private var backgroundColor: Int = 0
    /**
     * This field and backgroundColor hold resource ids, of a color state list and of a background,
     * not color values. A value of 0 means the style set none, and applyStyle() then leaves that
     * property alone.
     */
    private var iconColor: Int = 0
    /**
     * Icon width and height in pixels, falling back to continuity_button_icon_size_default when
     * the style sets no size.
     */
    private var iconSize: Int = 0

    fun start() {
        // A start after release() only subscribes again; the views are already inflated.
        if (!::iconView.isInitialized) inflateButton()
        startMonitoring()
    }

    private fun inflateButton() {
        val inflater = LayoutInflater.from(context)
        val continuityButtonWrapper =
                inflater.inflate(R.layout.belsario_continuity_button, containerView, true)
        // With attachToRoot set to true, inflate returns containerView itself, so the icon is
        // looked up inside the container. The !! throws if the layout has no
        // belsario_continuity_icon.
        iconView = continuityButtonWrapper.findViewById<ImageView>(R.id.belsario_continuity_icon)!!
        // Without attrs (a button made in code) the default style gives the values.
        readStyle(attrs, defStyleAttr)
        applyStyle()
    }

    private fun readStyle(attrs: AttributeSet?, defStyleAttr: Int) {
        // Values resolve from the XML attrs first, then from the style the theme names in
        // defStyleAttr, then from Widget_BelsarioTV_Status_ContinuityButton.
        val ta: TypedArray =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.ContinuityButton,
                        defStyleAttr,
                        R.style.Widget_BelsarioTV_Status_ContinuityButton
                )
        try {
            // getResourceId yields 0 when the attribute is absent or is not a resource reference,
            // and applyStyle() treats 0 as unset.
            backgroundColor =
                    ta.getResourceId(
                            R.styleable.ContinuityButton_vzb_continuityButtonBackgroundSelector,
                            0
                    )
            iconColor =
                    ta.getResourceId(
                            R.styleable.ContinuityButton_vzb_continuityButtonIconTintSelector,
                            0
                    )
            iconSize =
                    ta.getDimensionPixelSize(
                            R.styleable.ContinuityButton_vzb_continuityButtonIconSize,
                            context.resources.getDimensionPixelSize(
                                    R.dimen.continuity_button_icon_size_default
                            )
                    )
            log.debug(
                    "ContinuityButtonImpl",
                    "STYLE_READ",
                    "Icon color res: $iconColor, BG color res: $backgroundColor",
                    verbose
            )
        } finally {
            // Recycling happens in finally so the TypedArray is returned even if a read throws.
            ta.recycle()
        }
    }

    private fun applyStyle() {
        // Apply icon size
        iconView.layoutParams =
                iconView.layoutParams.apply {
                    width = iconSize
                    height = iconSize
                }

        // Apply icon color
        if (iconColor != 0) {
            // Tinting happens only when a selector was resolved; otherwise the drawable keeps its
            // own colors.
            ImageViewCompat.setImageTintList(
                    iconView,
                    ContextCompat.getColorStateList(context, iconColor)
            )
        }
        if (backgroundColor != 0) {
            containerView.setBackgroundResource(backgroundColor)
        }
        log.debug("ContinuityButtonImpl", "STYLE_APPLY", "Applied styles to views", verbose)
    }

    private fun startMonitoring() {
        log.debug("ContinuityButtonImpl", "SUBSCRIBE", "Subscribing to status updates", verbose)
        singleStatusChange =
                statusManager.subscribe { status: BelsarioContinuityStatus ->
                    log.debug("ContinuityButtonImpl", "RECV", status.toString(), verbose)

                    // A terminal status is swapped for its resetStatus before it is stored, so the
                    // icon and the click check use resetStatus rather than the terminal status
                    // itself.
                    currentStatus =
                            if (status.isTerminal) status.resetStatus else status
                    currentStatus?.let { updateIcon(it) }
                }
    }

    private fun updateIcon(status: BelsarioContinuityStatus) {
        // Only the simple icon mode is supported
        val buttonAppearance = status.buttonAppearance

        // Any other mode logs a warning and leaves the previous icon in place.
        if (buttonAppearance.mode == BelsarioIconMode.Simple) {
            // Set simple icon resource
            setIconResource(buttonAppearance.iconResId)
            log.debug(
                    "ContinuityButtonImpl",
                    "UI_UPD",
                    "Icon set to resource ID: ${buttonAppearance.iconResId}",
                    verbose
            )
        } else {
            log.warning(
                    "ContinuityButtonImpl",
                    "UI_UPD",
                    "Animated icon mode not supported yet, use simple icon",
                    verbose
            )
        }
    }

    private fun setIconResource(resId: Int) {
        // An id of 0 sets no drawable. The current icon is kept and a warning is logged.
        if (resId != 0) {
            try {
                iconView.setImageResource(resId)
            } catch (e: Exception) {
                log.error(
                        "ContinuityButtonImpl",
                        "ICON_ERR",
                        "Failed to set icon resource: $resId",
                        e,
                        verbose
                )
            }
        } else {
            log.warning(
                    "ContinuityButtonImpl",
                    "ICON_NULL",
                    "Icon resource ID is 0, no icon set",
                    verbose
            )
        }
    }

    private fun launchModal() {
        log.debug("ContinuityButtonImpl", "MODAL_SHOW", "Launching status activity", verbose)

        // Find an activity context from our container view
        var context: Context? = null
        // The view's context may be a ContextWrapper around the Activity. The loop unwraps
        // baseContext until it reaches an Activity or a context that wraps nothing.
        var currentContext = containerView.context
        while (currentContext != null) {
            if (currentContext is Activity) {
                context = currentContext
                log.debug(
                        "ContinuityButtonImpl",
                        "ACTIVITY_FOUND",
                        "Found activity context: ${currentContext.javaClass.simpleName}",
                        verbose
                )
                break
            } else if (currentContext is ContextWrapper) {
                currentContext = currentContext.baseContext
            } else {
                // A context that is neither an Activity nor a wrapper ends the search with no
                // Activity found.
                break
            }
        }
        if (context == null) {
            log.warning(
                    "ContinuityButtonImpl",
                    "ACTIVITY_NOT_FOUND",
                    "Could not find activity context",
                    verbose
            )
        }

        // Without an Activity nothing is launched; only the warning above and an error are logged.
        if (context != null) {
            // Create modal intent with the click source
            val statusActivityIntent =
                    BelsarioStatusActivity.createModalIntent(
                            context,
                            entryPoint = "CAST_ICON"
                    )

            // Launch the modal
            context.startActivity(statusActivityIntent)
            log.debug(
                    "ContinuityButtonImpl",
                    "MODAL_LAUNCHED",
                    "Status activity launched successfully",
                    verbose
            )
        } else {
            log.error(
                    "ContinuityButtonImpl",
                    "MODAL_ERR",
                    "Could not find activity context to launch modal",
                    null,
                    verbose
            )
        }
    }

    fun onClick() {
        log.debug(
                "ContinuityButtonImpl",
                "CLICK",
                "${containerView.hashCode()} button coordinates = ${ContinuityButtonHolder.getCallback()}",
                verbose
        )
        // Clicks before the first status arrives are ignored.
        if (currentStatus != null) {
            launchModal()
        }
    }

    fun release() {
        // The subscription is ended first, before the scope is cancelled and the parent view is
        // detached.
        singleStatusChange?.invoke()
        scope.cancel()
        // parentView is removed only when it has been set and its own parent is a ViewGroup.
        parentView?.let { parent -> (parent.parent as? ViewGroup)?.removeView(parent) }
    }

    companion object {}
}
