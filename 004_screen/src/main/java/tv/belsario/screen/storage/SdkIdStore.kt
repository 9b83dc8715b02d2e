/*
 * Persists one SDK id string in private shared preferences. init must run first; until then saves
 * do nothing and reads return null.
 */
package tv.belsario.screen.storage

import android.content.Context
import android.content.SharedPreferences

internal object SdkIdStore {

  private const val PREFS_NAME = "clasp_local_preferences"
  private const val KEY_SDK_ID = "key_screen_sdk_id"

  private var preferences: SharedPreferences? = null
  /**
   * One editor, created in init, is reused for every save.
   */
  private var editor: SharedPreferences.Editor? = null

  fun init(context: Context) {
    preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    preferences?.let {
      editor = it.edit()
    }
  }

  @JvmStatic
  fun saveSdkId(sdkId: String) {
    // commit writes synchronously, and each call overwrites the previously stored id.
    editor?.putString(KEY_SDK_ID, sdkId)?.commit()
  }

  @JvmStatic
  fun getSdkId(): String? {
    // Returns null when no id has been saved or init has not run.
    return preferences?.getString(KEY_SDK_ID, null)
  }
}
