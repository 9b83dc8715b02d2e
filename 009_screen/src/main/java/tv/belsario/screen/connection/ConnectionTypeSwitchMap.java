/*
 * Turns a BelsarioXConnectionType into a case number by indexing this array with its ordinal; the
 * static block fills it once on load.
 */
package tv.belsario.screen.connection;

import tv.belsario.screen.x.api.model.options.BelsarioXConnectionType;

/* Maps connection type ordinals to switch case indices. */
public final class ConnectionTypeSwitchMap {
    public static final int[] $SwitchMap$tv$belsario$screen$x$api$model$options$BelsarioXConnectionType = new int[BelsarioXConnectionType.values().length];

    static {
        $SwitchMap$tv$belsario$screen$x$api$model$options$BelsarioXConnectionType[BelsarioXConnectionType.BICAST.ordinal()] = 1;
        // BICAST gives 1 and BROADCAST 2; any other constant keeps the default 0.
        $SwitchMap$tv$belsario$screen$x$api$model$options$BelsarioXConnectionType[BelsarioXConnectionType.BROADCAST.ordinal()] = 2;
    }
}
