package tv.belsario.metrics;

import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;

/**
 * Supplies attributes for metrics events, registered through
 * {@link IMetrics#addProvider(BelsarioAttributesProvider, String)}.
 */
public interface BelsarioAttributesProvider {
    /**
     * Delivers the attributes, possibly later and on another thread. The event waits until
     * the callback is called; on failure it is sent without them.
     */
    void getAttributes(ICommandCallback<JSONObject> callback);
}
