/*
 * Names the protocol actions, each carrying a short code that toString returns in place of the
 * constant name.
 */
package tv.belsario.screen.protocol.action

enum class Action (private val action: String) {
    ActionConnect("CNCT"),
    ActionDisconnect("DSCT"),
    ActionReady("RDY"),
    ActionNotReady("NOT-RDY"),
    ActionSend("SEND"),
    ActionReceive("RECV"),
    ActionAddReceiver("ADDR"),
    ActionAddInternalReceiver("ADD-INT-R"),
    ;

    override fun toString(): String {
        return action
    }
}
