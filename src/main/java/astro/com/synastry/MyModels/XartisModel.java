package astro.com.synastry.MyModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Same layout as SynastryModel but not Serializable. Only the two queues are concurrent
 * collections.
 */
public class XartisModel {
    public final ConcurrentLinkedQueue firstQueue = new ConcurrentLinkedQueue();
    public final ConcurrentLinkedQueue secondQueue = new ConcurrentLinkedQueue();
    public final List items = new ArrayList();
    public Map lookup = new HashMap();
}
