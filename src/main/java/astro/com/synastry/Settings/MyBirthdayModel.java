/*
 * Mutable holder of a birth place, a birth date as text, and float coordinates.
 */
package astro.com.synastry.Settings;

public class MyBirthdayModel {


    public String birthPlace = "";
    public String birthDate = "";

    public float longitude;
    public float latitude;


}
