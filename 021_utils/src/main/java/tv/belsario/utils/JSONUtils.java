package tv.belsario.utils;

import java.util.Collection;

import org.json.JSONArray;

public class JSONUtils {

    /**
     * Puts each value of the collection, in order, into a new JSONArray. A null collection gives
     * an empty array.
     */
    public static JSONArray toJSONArray(Collection<?> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (Object value : values) {
                array.put(value);
            }
        }
        return array;
    }
}
