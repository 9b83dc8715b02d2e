/*
 * Keeps smart prompt timestamps as longs in a private SharedPreferences file that is opened
 * lazily. Each public method first calls instantiate, then reads through the cached preferences or
 * writes through one shared editor, committing every write synchronously.
 */
package tv.belsario.screen.ui.smartPrompt

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting

import tv.belsario.screen.api.Belsario

object SmartPromptStorage {
    private const val SHARED_PREFERENCE_SMART_PROMPT_FILE = "belsario_smart_prompt_prefs"
    private var mSharedPref: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null

    private fun instantiate() {
        synchronized(SmartPromptStorage::class.java) {
            if (mSharedPref == null || mEditor == null) {
                val context = Belsario.getInstance().application
                // Without an application context both fields stay null, so reads return 0, writes
                // and removals are skipped, and the next call tries again.
                if (context != null) {
                    mSharedPref = context.getSharedPreferences(
                        SHARED_PREFERENCE_SMART_PROMPT_FILE,
                        Context.MODE_PRIVATE
                    )
                    mEditor = mSharedPref?.edit()
                }
            }
        }
    }

    fun putLong(key: String, value: Long) {
        instantiate()
        if (mEditor != null) {
            mEditor!!.putLong(key, value).commit()
        }
    }

    fun getLong(key: String): Long {
        instantiate()
        return if (mSharedPref != null) {
            // SmartPromptStatManager treats this 0 default for a missing key as never shown.
            mSharedPref!!.getLong(key, 0L)
        } else {
            0L
        }
    }

    fun removeKey(key: String) {
        instantiate()
        if (mEditor != null) {
            mEditor!!.remove(key).commit()
        }
    }

    @VisibleForTesting
    fun clearAll() {
        instantiate()
        if (mEditor != null) {
            mEditor!!.clear().commit()
        }
    }
}
