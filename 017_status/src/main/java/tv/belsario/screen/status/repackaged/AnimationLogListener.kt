/*
 * Logs when an animator starts, ends or is cancelled, under the DismissButton tag, and ignores
 * repeats.
 */
package tv.belsario.screen.status.repackaged

import android.animation.Animator
import android.util.Log

internal class AnimationLogListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        Log.d("DismissButton", "Animation started")
    }
    
    override fun onAnimationRepeat(animation: Animator) {
        // Not used
    }
    
    override fun onAnimationEnd(animation: Animator) {
        Log.d("DismissButton", "Animation ended")
    }
    
    /**
     * Cancelling an animator calls this and then onAnimationEnd, so a cancel logs both lines.
     */
    override fun onAnimationCancel(animation: Animator) {
        Log.d("DismissButton", "Animation cancelled")
    }
}
