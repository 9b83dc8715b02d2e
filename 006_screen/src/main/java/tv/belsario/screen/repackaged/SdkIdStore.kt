/*
 * Persists a single SDK id string in private shared preferences. initPreferences must run first;
 * before it does, saveSdkId does nothing and getSdkId returns null.
 */
package tv.belsario.screen.repackaged

import android.content.Context
import android.content.SharedPreferences

object SdkIdStore {
    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    private const val preferencesName = "clasp_local_preferences"
    private const val sdkIdKey = "key_screen_sdk_id"

    fun initPreferences(context: Context) {
        // Initialize Preferences
        preferences = context.getSharedPreferences(
            preferencesName, Context.MODE_PRIVATE
        )
        preferences?.let {
            editor = it.edit()
        }
    }

    fun saveSdkId(sdkId: String) {
        // One editor is reused across saves, and commit writes synchronously.
        editor?.putString(sdkIdKey, sdkId)?.commit()
    }

    fun getSdkId(): String? {
        return preferences?.getString(sdkIdKey, null)
    }
}
