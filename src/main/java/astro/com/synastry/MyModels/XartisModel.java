/*
 * Holds transit and natal planets in concurrent queues, plus a plain unsynchronized aspect list
 * and a map from house number to a double value. Unlike the other models it is not Serializable.
 */
package astro.com.synastry.MyModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class XartisModel {
    public final ConcurrentLinkedQueue<Planet> transitPlanets = new ConcurrentLinkedQueue();
    public final ConcurrentLinkedQueue<Planet> natalPlanets = new ConcurrentLinkedQueue();
    public final List<Dieleusi> aspects = new ArrayList();
    public Map<Integer, Double> natalHouses = new HashMap();
}
