package astro.com.synastry.MyModels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The planet queues accept concurrent producers and consumers. The list and maps are plain,
 * unsynchronized collections.
 */
public class SynastryModel implements Serializable{

    public final ConcurrentLinkedQueue<Planet> userPlanets = new ConcurrentLinkedQueue();
    public final ConcurrentLinkedQueue<Planet> askerPlanets = new ConcurrentLinkedQueue();
    public final List aspects = new ArrayList();
    public Map<Integer, Double> userHouses = new HashMap();
    public Map<Integer, Double> askerHouses = new HashMap();

}
