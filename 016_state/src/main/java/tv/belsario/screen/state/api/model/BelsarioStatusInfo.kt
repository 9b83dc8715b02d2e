/*
 * Open, empty base type for the continuity state's optional status info.
 */
package tv.belsario.screen.state.api.model

open class BelsarioStatusInfo
