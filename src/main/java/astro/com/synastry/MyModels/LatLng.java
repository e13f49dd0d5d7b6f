/*
 * Immutable pair of latitude and longitude doubles, not range-checked.
 */
package astro.com.synastry.MyModels;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
