/*
 * Holds mutable display settings for the in-progress and success modals, each enabled by default
 * with its own default message and delay.
 */
package tv.belsario.screen.homesso.ui

class BelsarioModalPreferences {

  /**
   * Preferences for sign in in-progress modal
   */
  var informationalPreference: InformationalPreference = InformationalPreference()

  /**
   * Preferences for sign in success modal
   */
  var successPreference: SuccessPreference = SuccessPreference()

  class InformationalPreference {
    var isEnabled: Boolean = true
    var message: String = DEFAULT_MESSAGE
    // Declared val, so the in-progress delay stays at 0 ms and only the success delay can be set.
    val delayMs: Long = DEFAULT_DELAY_MS

    companion object {
      const val DEFAULT_MESSAGE = "Please complete the sign in process on your mobile to authenticate this TV"
      private const val DEFAULT_DELAY_MS = 0L
    }
  }

  class SuccessPreference {
    var isEnabled: Boolean = true
    var message: String = DEFAULT_MESSAGE
    var delayMs: Long = DEFAULT_DELAY_MS

    companion object {
      const val DEFAULT_MESSAGE = "Hey welcome! you are signed in. You can watch premium content"
      private const val DEFAULT_DELAY_MS = 5000L
    }
  }

}
