/*
 * Builds a BelsarioNotification from a Context; as a fun interface, it accepts a lambda.
 */
package tv.belsario.screen.router.api.model.factory

import android.content.Context
import tv.belsario.screen.router.api.model.BelsarioNotification

fun interface BelsarioNotificationFactory {
    fun createNotification(context: Context): BelsarioNotification
}
