package tv.belsario.metrics;

/**
 * Interface for logging metrics
 */
public interface IMetrics {
    boolean log(Metrics.Event eventID);
    /**
     * In Metrics, keys given here override base and super properties with the same name.
     */
    boolean log(Metrics.Event eventID, PropertyObject metricsObject);
    void init(boolean isRemote);
    void init(PropertyObject metricsObject, boolean isRemote);
    /**
     * Sets a global property object that will be appended to all Analytics events that
     * are subsequently sent out
     */
    void setSuperProperties(PropertyObject metricsObject);
    void clearSuperProperties();
}
