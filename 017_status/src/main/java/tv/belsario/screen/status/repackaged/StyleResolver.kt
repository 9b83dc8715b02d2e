/*
 * Reads one resource id from styled attributes, using the given default style attribute and no
 * default style resource. It returns 0 when the attribute resolves to nothing and recycles the
 * TypedArray on every path.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

object StyleResolver {
    val instance: StyleResolver get() = this

    fun getResourceIdFromAttrs(
            index: Int,
            context: Context,
            attrs: AttributeSet?,
            styleable: IntArray,
            defStyleAttr: Int
    ): Int {
        val ta: TypedArray = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0)
        try {
            return ta.getResourceId(index, 0)
        } finally {
            ta.recycle()
        }
    }
}
