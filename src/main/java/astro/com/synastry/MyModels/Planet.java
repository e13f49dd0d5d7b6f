/*
 * Holds one planet's id, name, longitude, retrograde flag and a separate code. The three-argument
 * constructor leaves code at 0 and retrograde false.
 */
package astro.com.synastry.MyModels;

import java.io.Serializable;

public class Planet implements Serializable {
    private int code;
    private final int planetId;
    private final String name;
    private final double longitude;
    private boolean retrograde;

    public Planet(int planetId, String name, double longitude) {
        this.retrograde = false;
        this.planetId = planetId;
        this.name = name;
        this.longitude = longitude;

    }
    public Planet(int code, int planetId, String name, double longitude, boolean retrograde){
        this.code = code;
        this.planetId = planetId;
        this.name = name;
        this.longitude = longitude;
        this.retrograde = retrograde;
    }

    public int getPlanetId() {
        return planetId;
    }

    /**
     * Narrows the stored double to float; Dieleusi computes its orb from these float values.
     */
    public float getLongitude() {
        return (float)longitude;
    }

    public int getCode() {
        return code;
    }

    public boolean isRetrograde() {
        return retrograde;
    }

    public String getName() { return name; }
}
