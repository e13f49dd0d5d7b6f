/*
 * Wraps a single Dieleusi in a Serializable holder whose aspect field can be reassigned after
 * construction.
 */
package astro.com.synastry.Main.FragmentDashBoard.models;

import astro.com.synastry.MyModels.Dieleusi;

import java.io.Serializable;

public class MonitoredDieleusi implements Serializable {
    public Dieleusi aspect;

    public MonitoredDieleusi(Dieleusi aspect) {
        this.aspect = aspect;
    }
}
