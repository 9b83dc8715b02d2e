/*
 * Reads one resource-ID attribute from a styled attribute set, returning 0 when it is unset, and
 * recycles the TypedArray even if the read throws.
 */
package tv.belsario.screen.ui.modals.utils

import android.content.Context
import android.util.AttributeSet

object StyleResHelper {
    fun getStyleResource(styleableAttr: Int, context: Context, attrs: AttributeSet?, styleable: IntArray, defStyleAttr: Int): Int {
        val typedArray = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0)
        try {
            return typedArray.getResourceId(styleableAttr, 0)
        } finally {
            typedArray.recycle()
        }
    }
}
