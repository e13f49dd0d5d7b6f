package astro.com.synastry.MyModels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The pending queues accept concurrent producers and consumers. The list and maps are plain,
 * unsynchronized collections.
 */
public class SynastryModel implements Serializable{

    public final ConcurrentLinkedQueue<Planet> pendingTransits = new ConcurrentLinkedQueue();
    public final ConcurrentLinkedQueue<Planet> pendingSynastry = new ConcurrentLinkedQueue();
    public final List items = new ArrayList();
    public Map<Integer, Double> byName = new HashMap();
    public Map<Integer, Double> cache = new HashMap();

}
