package astro.com.synastry.Purchase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Map.ofEntries, which needs Android API 30. The map keeps the entries in argument
 * order; a repeated key keeps its last value.
 */
abstract public class EntryMapUtils {

    public static Map ofEntries(Map.Entry... entries) {
        Map map = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
