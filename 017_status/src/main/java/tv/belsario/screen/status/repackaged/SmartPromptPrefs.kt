/*
 * Opens one private SharedPreferences file and a single shared Editor on first use, under a class
 * lock. It then reads and writes Long timestamps by key.
 */
package tv.belsario.screen.status.repackaged

import android.content.Context
import android.content.SharedPreferences
import tv.belsario.screen.api.Belsario

/**
 * Simple wrapper around SharedPreferences for persisting timestamps (in millis) associated with
 * smart-prompt events.
 */
object SmartPromptPrefs {

    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    private fun ensureInitialized() {
        synchronized(SmartPromptPrefs::class.java) {
            if (prefs == null || editor == null) {
                // With no application available, nothing is initialized. A put is skipped, a get
                // returns 0, and the next call tries again.
                val context = Belsario.getInstance().application ?: return
                prefs = context.getSharedPreferences("belsario_smart_prompt_prefs", Context.MODE_PRIVATE)
                editor = prefs?.edit()
            }
        }
    }

    fun putTimestamp(key: String, value: Long) {
        ensureInitialized()
        // commit writes the value to disk before returning.
        editor?.putLong(key, value)?.commit()
    }

    fun getTimestamp(key: String): Long {
        ensureInitialized()
        return prefs?.getLong(key, 0L) ?: 0L
    }
}
