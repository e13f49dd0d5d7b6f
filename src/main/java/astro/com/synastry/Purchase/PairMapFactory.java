/*
 * Builds a raw Map from four key and value pairs: each pair becomes an AbstractMap.SimpleEntry,
 * and the array of four, in argument order, is passed to EntryMapUtils.ofEntries, whose result is
 * returned.
 */
package astro.com.synastry.Purchase;

import java.util.AbstractMap;
import java.util.Map;

abstract public class PairMapFactory {

    public static Map mapOf(Object key1, Object key1Val, Object key2, Object key2Val, Object key3, Object key3Val, Object key4, Object key4Val) {
        return EntryMapUtils.ofEntries(
                new Map.Entry[]{
                        new AbstractMap.SimpleEntry(key1, key1Val),
                        new AbstractMap.SimpleEntry(key2, key2Val),
                        new AbstractMap.SimpleEntry(key3, key3Val),
                        new AbstractMap.SimpleEntry(key4, key4Val)
                }
        );
    }
}
