/*
 * Describes one aspect type by name, index, angle and two orb limits, one for transits and one for
 * synastry. Each find method tests whether a given planet distance lies within its window of the
 * angle and, if so, builds a Dieleusi. That Dieleusi carries an Explanation for every site the
 * user has left switched on whose stored text is usable. The sites, preferences and text lookup
 * come from the AstroApplication passed in. A null result means the distance is outside the
 * window.
 */
package astro.com.synastry.MyModels;

import astro.com.synastry.AstroApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Opsi implements Serializable {
    private final String name;
    private final int index;
    private final float orbLimit; // for transits
    private final float angle;
    private final float synastryOrbLimit;



    public Opsi(String name, int index, float orbLimit, float angle, float synastryOrbLimit) {
        this.name = name;
        this.index = index;
        this.orbLimit = orbLimit;
        this.angle = angle;
        this.synastryOrbLimit = synastryOrbLimit;

    }

    public float getOrbLimit() {
        return orbLimit;
    }

    public float getAngle() {
        return angle;
    }

    public int getIndex() {
        return index;
    }

    public String getName() { return name; }

    // Find Transits for this opsis type
    public Dieleusi findTransit(final Planet planet1, final Planet planet2, double distance, AstroApplication astroApplication){
        // Window test: angle 90, orbLimit 8 and distance 95 give 5, within 8, so a transit is
        // built; distance 99 gives 9 and null.
        if (Math.abs(distance - angle)<= orbLimit) {
            List<Explanation> explanationsTransitItems = new ArrayList<>();
            // Turning transits on/off
            for (int i = 0; i < astroApplication.transitSites.size(); i++) {
                // Preference key is the site name plus "active", defaulting to true, so a site
                // with no stored choice counts as switched on.
                boolean mySiteActive = astroApplication.prefs.getBoolean( astroApplication.transitSites.get(i).getName() + "active",true);
                if  (mySiteActive) {
                   String explanationText = astroApplication.db.getAspectExplanation(astroApplication, astroApplication.transitSites.get(i).getKey(),  planet1.getPlanetId(), planet2.getPlanetId(), getIndex());
                    if(explanationText!=null && !explanationText.startsWith("TODO"))
                        explanationsTransitItems.add(new Explanation(explanationText, astroApplication.transitSites.get(i)));
                }
            }
            // Returned even when no site supplied text, so the explanation list may be empty.
            return new Dieleusi(planet1, planet2, this, explanationsTransitItems);
        }
        return null;
    }

    // Find transits within twice the orb limit
    public Dieleusi findWideTransit(final Planet planet1, final Planet planet2, double distance, AstroApplication astroApplication){
        // Same as findTransit but with double the orb plus 0.01: orbLimit 8 accepts deviations up
        // to 16.01.
        if (Math.abs(distance - angle)<= orbLimit*2 + 0.01) {
            List<Explanation> explanationsTransitItems = new ArrayList<>();
            // Turning transits on/off
            for (int i = 0; i < astroApplication.transitSites.size(); i++) {
                boolean mySiteActive = astroApplication.prefs.getBoolean( astroApplication.transitSites.get(i).getName() + "active",true);
                if  (mySiteActive) {
                    String explanationText = astroApplication.db.getAspectExplanation(astroApplication, astroApplication.transitSites.get(i).getKey(),  planet1.getPlanetId(), planet2.getPlanetId(), getIndex());
                    if(explanationText!=null && !explanationText.startsWith("TODO"))
                        explanationsTransitItems.add(new Explanation(explanationText, astroApplication.transitSites.get(i)));
                }
            }
            return new Dieleusi(planet1, planet2, this, explanationsTransitItems);
        }
        return null;
    }

    // Find Synastries
    public Dieleusi findSynastry(final Planet planet1, final Planet planet2, double distance, AstroApplication astroApplication){
        // Uses synastryOrbLimit, not orbLimit. Sites are taken from synastrySites and read
        // under the key suffix "synastriasactive".
        if (Math.abs(distance - angle)<= synastryOrbLimit) {
            List<Explanation> explanationsSynastryItems = new ArrayList<>();
            // Turning synastries on/off
            for (int i = 0; i < astroApplication.synastrySites.size(); i++) {
                boolean mySiteActive = astroApplication.prefs.getBoolean(astroApplication.synastrySites.get(i).getName() + "synastriasactive", true);
                if (mySiteActive) {
                    String explanationText = astroApplication.db.getSynastryExplanation(astroApplication, astroApplication.synastrySites.get(i).getKey(), planet1.getPlanetId(), planet2.getPlanetId(), getIndex());
                    if (explanationText != null && !explanationText.startsWith("TODO") && !explanationText.startsWith("No Description"))
                        explanationsSynastryItems.add(new Explanation(explanationText, astroApplication.synastrySites.get(i)));
                }
            }
            Dieleusi dieleusi = new Dieleusi(planet1, planet2, this, explanationsSynastryItems);
            // Synastry results start disabled, unlike transit results, which keep the default
            // enabled flag.
            dieleusi.setEnabled(false);
            return dieleusi;
        }
        return null;
    }

    public float getSynastryOrbLimit() {
        return synastryOrbLimit;
    }
}
