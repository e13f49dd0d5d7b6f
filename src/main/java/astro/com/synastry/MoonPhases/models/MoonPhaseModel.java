/*
 * Holds one moon phase event: its time, the moon's and sun's positions, and whether it is a full
 * or new moon, all fixed at construction. equals, hashCode and toString cover all four fields.
 * canEqual lets both sides of an equality check agree that the other object is a MoonPhaseModel.
 */
package astro.com.synastry.MoonPhases.models;

import java.util.Calendar;

public class MoonPhaseModel {
    private final Calendar calendar;
    private final float moonPosition;
    private final float sunPosition;
    private final Phase phase;

    public MoonPhaseModel(Calendar calendar, float moonPosition, float sunPosition, Phase phase) {
        this.calendar = calendar;
        this.moonPosition = moonPosition;
        this.sunPosition = sunPosition;
        this.phase = phase;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MoonPhaseModel;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public float getMoonPosition() {
        return moonPosition;
    }

    public Phase getPhase() {
        return phase;
    }

    /**
     * Both labels end with a space. A null phase makes the switch throw NullPointerException
     * instead of reaching the default branch.
     */
    public String getPhaseLabel() {
        switch (phase) {
            case FULL:
                return "Full Moon ";
            case NEW:
                return "New Moon ";
            default:
                return "";
        }
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MoonPhaseModel)) return false;
        MoonPhaseModel other = (MoonPhaseModel) o;
        if (!other.canEqual((Object) this)) return false;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, in line with the
        // floatToIntBits values that hashCode uses.
        if (Float.compare(this.getMoonPosition(), other.getMoonPosition()) != 0) return false;
        if (Float.compare(this.getSunPosition(), other.getSunPosition()) != 0) return false;
        Calendar this$calendar = this.getCalendar();
        Calendar other$calendar = other.getCalendar();
        // Calendar.equals compares the instant together with settings such as the time zone, so
        // the same moment held in two zones is unequal.
        if (this$calendar == null ? other$calendar != null : !this$calendar.equals(other$calendar)) return false;
        Phase this$phase = this.getPhase();
        Phase other$phase = other.getPhase();
        if (this$phase == null ? other$phase != null : !this$phase.equals(other$phase)) return false;
        return true;
    }

    public float getSunPosition() {
        return sunPosition;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + Float.floatToIntBits(this.getMoonPosition());
        result = result * PRIME + Float.floatToIntBits(this.getSunPosition());
        Calendar $calendar = this.getCalendar();
        // Null fields contribute the constant 43 to the hash.
        result = result * PRIME + ($calendar == null ? 43 : $calendar.hashCode());
        Phase $phase = this.getPhase();
        result = result * PRIME + ($phase == null ? 43 : $phase.hashCode());
        return result;
    }

    public String toString() {
        return "MoonPhaseModel(calendar=" + this.getCalendar() + ", moonPosition=" + this.getMoonPosition() + ", sunPosition=" + this.getSunPosition() + ", phase=" + this.getPhase() + ")";
    }

    /**
     * With only these two constants, the default branch of getPhaseLabel is reached by no non-null
     * phase.
     */
    public static enum Phase {
        FULL, NEW;

        private Phase() {
        }
    }
}
