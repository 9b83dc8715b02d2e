package tv.belsario.screen.repackaged;

/**
 * Intentionally empty.
 */
public class EmptyPlaceholder {
}
