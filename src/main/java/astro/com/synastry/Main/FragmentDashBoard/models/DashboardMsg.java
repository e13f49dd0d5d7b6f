/*
 * Holds one dashboard message: its text, a time value and the Dieleusi it refers to, plus a seen
 * flag that starts false and is the only field that can change after construction.
 */
package astro.com.synastry.Main.FragmentDashBoard.models;

import astro.com.synastry.MyModels.Dieleusi;

import java.io.Serializable;

public class DashboardMsg implements Serializable {
    public final String text;
    public final long time;
    public final Dieleusi aspect;
    public boolean seen=false;
    public DashboardMsg(String text,long time,Dieleusi aspect) {
        this.text=text;
        this.time=time;
        this.aspect=aspect;
    }
}
