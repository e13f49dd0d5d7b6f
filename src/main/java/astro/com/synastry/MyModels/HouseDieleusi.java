/*
 * Places a planet in a numbered house with its explanations, text fields and millis fields that
 * start at -1 for unset. describe builds a label such as the planet name, an (R) mark when
 * retrograde, and the house ordinal. getNextHouse steps the house number round the twelve houses.
 */
package astro.com.synastry.MyModels;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class HouseDieleusi implements Serializable {

    public String text = "";
    public String summary    = "";

    private final Planet planet;
    public int house;
    public final List explanations;

    public long startMillis  = -1L;
    public long peakMillis   = -1L;
    public long endMillis    = -1L;

    private boolean enabled = true;

    public HouseDieleusi(final Planet planet, int house, final List explanations){
        this.planet = planet;
        this.house = house;
        this.explanations = explanations;

    }

    public String describe(){
        return String.format(Locale.US, "%s%s in %s house",
                getPlanet().getName(),
                getPlanet().isRetrograde() ? "(R)" : "",
                ordinalOf(house));
    }

    /**
     * Wraps 12 to 1; any house above 11 also gives 1, and 0 gives 1.
     */
    public int getNextHouse(){
        int nextHouse = house + 1;
        if(nextHouse <= 12)
            return nextHouse;
        return 1;
    }

    public List getExplanations(){
        return explanations;
    }

    /**
     * Numbers outside 1..12 map to an empty string, so describe then prints a blank where the
     * ordinal would go.
     */
    private String ordinalOf(final int i) {
        switch (i) {
            case 1:     return "1st";
            case 2:     return "2nd";
            case 3:     return "3rd";
            case 4:     return "4th";
            case 5:     return "5th";
            case 6:     return "6th";
            case 7:     return "7th";
            case 8:     return "8th";
            case 9:     return "9th";
            case 10:    return "10th";
            case 11:    return "11th";
            case 12:    return "12th";
            default:    return "";
        }
    }


    public Planet getPlanet() {
        return planet;
    }

    public String getText(){
        return text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
