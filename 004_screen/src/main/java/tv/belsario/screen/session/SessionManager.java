package tv.belsario.screen.session;

import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.json.SyncController;

/**
 * Process-wide access to the screen's session with its senders.
 */
public class SessionManager {

    private static SessionManager instance = null;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Returns a chat manager over the screen's sync channel, or null while that channel is not
     * connected (before init, while connecting, after tear down). The screen controller is only
     * read here, never created.
     */
    public ChatManager getChatManager() {
        ScreenController screenController = ScreenController.instance;
        if (screenController == null) {
            return null;
        }
        SyncController syncController = screenController.syncController;
        if (syncController == null || !syncController.isConnected()) {
            return null;
        }
        return new ChatManager(syncController);
    }
}
