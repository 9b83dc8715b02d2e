package tv.belsario.screen.status.api.types

/**
 * Action to perform when button is clicked.
 *
 * @property None No action
 * @property ShowNotification Show a notification
 * @property ShowModal Show a modal
 */
enum class ClickAction {
    None,
    ShowNotification,
    ShowModal
}
