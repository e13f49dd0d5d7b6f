/*
 * Holds the planet ids the user unchecked in the primary and secondary filter columns,
 * serializable so it can be saved and reloaded.
 */
package astro.com.synastry.PersonalXartis.DialogFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UncheckedPlanetsInXartis implements Serializable {
    public List uncheckedPlanetIdsPrimary = new ArrayList();
    public List uncheckedPlanetIdsSecondary = new ArrayList();
}
