/*
 * Lombok data holder for one retrograde period: a calendar and a float position for the retrograde
 * point and for the direct point, all set through the constructor.
 */
package astro.com.synastry.Retrograde.models;

import java.util.Calendar;

import lombok.Data;

@Data
public class RetrogradeDateModel {


    private Calendar DateRetrograde;
    private Calendar DateDirect;
    private float positionRetrograde;
    private float positionDirect;

    public RetrogradeDateModel(Calendar dateRetrograde, Calendar dateDirect, float positionRetrograde, float positionDirect) {
        DateRetrograde = dateRetrograde;
        DateDirect = dateDirect;
        this.positionRetrograde = positionRetrograde;
        this.positionDirect = positionDirect;
    }
}
