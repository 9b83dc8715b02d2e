package tv.belsario.screen.homesso.ui.snackbarmodal

import android.content.Context
import tv.belsario.utils.Logger

/**
 * Width limit of a modal's description text, shared by the sign-in modal layouts and the snackbar
 * layouts.
 */
object SnackbarSizing {
    private const val TAG = SignInModalLayout.TAG

    /**
     * Example: widthPixels 1920 gives 633 (1920 * 0.33 = 633.6, truncated). With padding 24, image
     * 48 and space 16 the result is 633 - 112 = 521. No lower bound is applied.
     */
    fun maxWidth(context: Context, horizontalPadding: Int, imageWidth: Int = 0, iconToTextSpace: Int = 0): Int {
        // the snackbar spans at most a third of the screen width
        val snackbarMaxWidth = (context.resources.displayMetrics.widthPixels * 0.33).toInt()
        val textMaxWidth = snackbarMaxWidth - (2 * horizontalPadding + imageWidth + iconToTextSpace)
        Logger.v(TAG, "Snackbar max width: $snackbarMaxWidth\n " +
                "Image width: $imageWidth \n " +
                "Icon to text space: $iconToTextSpace" +
                "\n Text max width: $textMaxWidth")
        return textMaxWidth
    }
}
