/*
 * Holds one aspect between two planets: both planets, the Opsi aspect type, its explanations and a
 * signed orb computed once in the constructor. Callers fill the public text and millis fields,
 * which start at -1 for unset; getText picks activeText only once exactMillis is positive.
 */
package astro.com.synastry.MyModels;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class Dieleusi implements Serializable {

    public String activeText = "";
    public String summary    = "";
    public String inactiveText = "";
    public String details = "";
    private boolean enabled = true;


    private final Planet firstPlanet;
    private final Planet secondPlanet;
    private final Opsi aspectType;
    public final List<Explanation> explanations;

    public long exactMillis  = -1L;
    public long startMillis  = -1L;
    public long peakMillis   = -1L;
    public long endMillis    = -1L;


    private double orb;

    public Dieleusi(final Planet firstPlanet, final Planet secondPlanet, final Opsi aspectType, final List explanations){
        this.firstPlanet = firstPlanet;
        this.secondPlanet = secondPlanet;
        this.aspectType = aspectType;
        this.explanations = explanations;
        // Unsigned orb is the shortest arc between the longitudes minus the aspect angle: first at
        // 10, second at 95 and angle 90 give 85, so the orb is 5.
        orb = Math.abs(angularDistance(firstPlanet.getLongitude(), secondPlanet.getLongitude()) - aspectType.getAngle());

        // Sign step: difference is the forward arc from first to second, folded into 0..180. In
        // the example it is 85, under 90, so the orb stays +5; second at 105 gives 95 and -5. A
        // forward arc over 180 flips the sign before that test.
        float difference = secondPlanet.getLongitude() - firstPlanet.getLongitude();
        if(difference < 0)
            difference += 360;
        if(difference > 180){
            difference = 360 - difference;
            orb = -orb;
        }
        if(difference - aspectType.getAngle() > 0)
            orb = -orb;
    }


    public String describe(){
        return String.format(Locale.US, "%s%s %s %s",
                getFirstPlanet().getName(),
                getFirstPlanet().isRetrograde() ? "(R)" : "",
                getAspectType().getName(),
                getSecondPlanet().getName());
    }

    public boolean isPeaking() {
        return peakMillis > 0;
    }

    /**
     * Shortest arc between two longitudes, in 0..180: 350 and 10 give 340, folded to 20.
     */
    private double angularDistance(double a, double b) {
        double diff = Math.abs(b - a) % 360;
        return diff > 180 ? 360 - diff : diff;
    }

    public double getOrb(){
        return orb;
    }

    public List<Explanation> getExplanations(){
        return explanations;
    }


    public Planet getSecondPlanet() {
        return secondPlanet;
    }

    public Opsi getAspectType() {
        return aspectType;
    }

    public Planet getFirstPlanet() {
        return firstPlanet;
    }

    public String getText(){
        return  exactMillis > 0
                ? activeText
                : inactiveText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


}
