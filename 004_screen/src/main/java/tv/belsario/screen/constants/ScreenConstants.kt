/*
 * Holds one shared string constant, named for a native OS version.
 */
package tv.belsario.screen.constants

internal class ScreenConstants {

  companion object {
    const val NATIVE_OS_VERSION_KEY = "SCREEN_NATIVE_OS_VERSION"
  }
}
