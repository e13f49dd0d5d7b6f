/*
 * Serializable holder for two lists of unchecked planet ids, one for each checkbox side of the
 * daily filter.
 */
package astro.com.synastry.Main.DialogFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UncheckedPlanets implements Serializable {
    public List<Integer> uncheckedMainPlanets = new ArrayList();
    public List<Integer> uncheckedSecondaryPlanets = new ArrayList();
}
