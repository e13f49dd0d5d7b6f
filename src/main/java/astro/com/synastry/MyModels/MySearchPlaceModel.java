package astro.com.synastry.MyModels;

/**
 * One place found by the geocoder. region holds the state given to the constructor, "" when the
 * place has none, so callers can test it with isEmpty().
 */
public class MySearchPlaceModel {
    public String name;
    public String country;
    public String region;
    public double latitude;
    public double longitude;

    public MySearchPlaceModel(String name, String country, String state, double latitude, double longitude) {
        this.name = name;
        this.country = country;
        this.region = state;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
