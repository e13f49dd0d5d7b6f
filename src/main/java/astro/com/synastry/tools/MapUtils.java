/*
 * Builds a four-entry Map from eight alternating key and value arguments. Each pair is wrapped in
 * an AbstractMap.SimpleEntry, and the array goes to EntryMapUtils.ofEntries. The abstract class
 * holds only this static helper.
 */
package astro.com.synastry.tools;

import astro.com.synastry.Purchase.EntryMapUtils;

import java.util.AbstractMap;
import java.util.Map;

public abstract class MapUtils
{
  public static Map mapOfPairs(Object key1, Object value1, Object key2, Object value2,
                               Object key3, Object value3, Object key4, Object value4)
  {
    return EntryMapUtils.ofEntries(new Map.Entry[] {
            new AbstractMap.SimpleEntry<Object, Object>(key1, value1),
            new AbstractMap.SimpleEntry<Object, Object>(key2, value2),
            new AbstractMap.SimpleEntry<Object, Object>(key3, value3),
            new AbstractMap.SimpleEntry<Object, Object>(key4, value4)
            });
  }
}
