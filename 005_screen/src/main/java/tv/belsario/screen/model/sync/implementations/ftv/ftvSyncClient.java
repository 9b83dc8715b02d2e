/*
 * Declares ftvSyncClient, a class with no fields or methods.
 */
package tv.belsario.screen.model.sync.implementations.ftv;

public class ftvSyncClient {
}
