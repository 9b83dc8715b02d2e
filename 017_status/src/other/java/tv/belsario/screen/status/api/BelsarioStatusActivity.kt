/*
 * Puts a layout id and a modal type into an intent, reads them back when the activity is created
 * or gets a new intent, and shows a SmartPromptFragment built from that id in the fragment
 * container. When the id is missing, the activity finishes instead. A back press goes to the
 * fragment's handleBack when the container holds a SmartPromptFragment, and otherwise closes the
 * activity.
 */
package tv.belsario.screen.status.api

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.belsario.screen.status.R
import tv.belsario.screen.status.repackaged.SmartPromptFragment

/**
 * Activity that hosts a modal fragment built from the layout id passed in its intent.
 */
class BelsarioStatusActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MODAL_LAYOUT_ID = "modal_layout_id"
        private const val EXTRA_MODAL_TYPE = "modal_type"
        const val MODAL_TYPE_CAST_INSTRUCTIONS = "cast_instructions"
        
        /**
         * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an
         * activity, such as the application context.
         */
        fun createModalIntent(context: Context, modalLayoutId: Int, modalType: String = MODAL_TYPE_CAST_INSTRUCTIONS): Intent {
            return Intent(context, BelsarioStatusActivity::class.java).apply {
                putExtra(EXTRA_MODAL_LAYOUT_ID, modalLayoutId)
                putExtra(EXTRA_MODAL_TYPE, modalType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_belsario_status)
        
        // On recreation the fragment manager restores the fragment it committed before, so
        // handling the intent again would replace it with a fresh one.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored and the current fragment stays in place.
        intent?.let { handleIntent(it) }
    }

    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        
        // Only handle back if it's the smart prompt fragment
        if (currentFragment is SmartPromptFragment) {
            currentFragment.handleBack()
        } else {
            finish()
        }
    }

    private fun handleIntent(intent: Intent) {
        // 0 is the default when the extra is absent and is never a valid resource id, so it marks
        // "nothing to show" and leads to finish() below.
        val modalLayoutId = intent.getIntExtra(EXTRA_MODAL_LAYOUT_ID, 0)
        val modalType = intent.getStringExtra(EXTRA_MODAL_TYPE) ?: MODAL_TYPE_CAST_INSTRUCTIONS
        
        if (modalLayoutId != 0) {
            showModalFragment(modalLayoutId, modalType)
        } else {
            finish()
        }
    }

    private fun showModalFragment(modalLayoutId: Int, modalType: String) {
        // Both branches build the same fragment, so any modalType value, known or not, shows a
        // SmartPromptFragment.
        val fragment = when (modalType) {
            MODAL_TYPE_CAST_INSTRUCTIONS -> {
                SmartPromptFragment.create(modalLayoutId)
            }
            else -> {
                SmartPromptFragment.create(modalLayoutId) // Default fallback
            }
        }
        
        // replace removes whatever fragment the container already holds, so a second intent swaps
        // the modal instead of stacking a new one on top.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
