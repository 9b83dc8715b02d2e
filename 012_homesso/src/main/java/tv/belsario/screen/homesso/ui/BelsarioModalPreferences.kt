/*
 * Holds mutable presentation settings for the information, progress, success and ad modals, each
 * in its own nested class. Each class has an enable flag, a title and a description that default
 * to its companion constants. All but the ad class also carry a timeOut. SignInModalManager reads
 * the enable flags to decide whether to show a modal, and it passes the whole object to the
 * renderer.
 */
package tv.belsario.screen.homesso.ui

/**
 * Defines various presentation attributes of a SignIn Modal
 */
class BelsarioModalPreferences {
    var informationPreference: BelsarioInformationModalPreference = BelsarioInformationModalPreference()
    var progressPreference: BelsarioProgressModalPreference = BelsarioProgressModalPreference()
    var successPreference: BelsarioSuccessModalPreference = BelsarioSuccessModalPreference()
    var adPreference: BelsarioAdModalPreference = BelsarioAdModalPreference()

    class BelsarioInformationModalPreference {
        companion object {
            const val DEFAULT_TITLE_TEXT = "Mobile Sign In"
            const val DEFAULT_DESC_TEXT = "Please use your mobile app to sign in automatically."
            private const val DEFAULT_TIME_OUT = 0L
        }

        // SignInModalManager checks this flag before showing the information modal.
        var enable = true
        var title = DEFAULT_TITLE_TEXT
        var description = DEFAULT_DESC_TEXT
        var timeOut = DEFAULT_TIME_OUT
            // The private setter keeps this timeOut at its default of 0 for code outside the
            // class, and the same holds for the progress modal.
            private set
    }

    class BelsarioProgressModalPreference {
        companion object {
            const val DEFAULT_TITLE_TEXT = "Signing In"
            const val DEFAULT_DESC_TEXT = "Signing in using your mobile app ..."
            private const val DEFAULT_TIME_OUT = 0L
        }

        var enable = true
        var title = DEFAULT_TITLE_TEXT
        var description = DEFAULT_DESC_TEXT
        var timeOut = DEFAULT_TIME_OUT
            private set
    }

    class BelsarioSuccessModalPreference {
        companion object {
            const val DEFAULT_TITLE_TEXT = "Mobile Sign In Successful!"
            const val DEFAULT_DESC_TEXT = "Cast or select any video to start watching."
            private const val DEFAULT_TIME_OUT = 5000L
        }

        var enable = true
        var title = DEFAULT_TITLE_TEXT
        var description = DEFAULT_DESC_TEXT
        /**
         * Unlike the information and progress timeouts, this one can be set publicly. It defaults
         * to 5000.
         */
        var timeOut = DEFAULT_TIME_OUT
    }

    class BelsarioAdModalPreference {
        companion object {
            const val DEFAULT_TITLE_TEXT = "Explore the Ad on Mobile"
            const val DEFAULT_DESC_TEXT = "Open player controls on mobile app"
        }

        var enable = true
        var title = DEFAULT_TITLE_TEXT
        var description = DEFAULT_DESC_TEXT
    }
}
