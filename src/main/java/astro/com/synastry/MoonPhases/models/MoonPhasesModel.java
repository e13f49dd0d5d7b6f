/*
 * Pairs a year with its list of phase events. The constructor is package-private, so code in other
 * packages creates instances through builder(). The list is stored and returned as the same
 * reference, and equality compares the year and then the lists element by element through
 * MoonPhaseModel.equals.
 */
package astro.com.synastry.MoonPhases.models;

import java.util.List;

public class MoonPhasesModel {

    private int year;
    private List<MoonPhaseModel> moonPhases;

    MoonPhasesModel(int year, List<MoonPhaseModel> moonPhases) {
        this.year = year;
        this.moonPhases = moonPhases;
    }

    public static MoonPhasesModelBuilder builder() {
        return new MoonPhasesModelBuilder();
    }

    protected boolean canEqual(Object other) {
        return other instanceof MoonPhasesModel;
    }

    public List<MoonPhaseModel> getMoonPhases() {
        return this.moonPhases;
    }

    public int getYear() {
        return this.year;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MoonPhasesModel)) return false;
        MoonPhasesModel other = (MoonPhasesModel) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getYear() != other.getYear()) return false;
        List<MoonPhaseModel> this$moonPhases = this.getMoonPhases();
        List<MoonPhaseModel> other$moonPhases = other.getMoonPhases();
        if (this$moonPhases == null ? other$moonPhases != null : !this$moonPhases.equals(other$moonPhases))
            return false;
        return true;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getYear();
        List<MoonPhaseModel> $moonPhases = this.getMoonPhases();
        // List.hashCode is built from each element's hashCode, so the result changes if the shared
        // list is modified.
        result = result * PRIME + ($moonPhases == null ? 43 : $moonPhases.hashCode());
        return result;
    }

    public String toString() {
        return "MoonPhasesModel(year=" + this.getYear() + ", MoonPhases=" + this.getMoonPhases() + ")";
    }

    /**
     * Any field left unset builds with year 0 and a null list. Each setter returns the builder for
     * chaining and may be called in any order before build().
     */
    public static class MoonPhasesModelBuilder {
        private int year;
        private List<MoonPhaseModel> moonPhases;

        MoonPhasesModelBuilder() {
        }

        public MoonPhasesModelBuilder moonPhases(List<MoonPhaseModel> moonPhases) {
            this.moonPhases = moonPhases;
            return this;
        }

        public MoonPhasesModel build() {
            return new MoonPhasesModel(year, moonPhases);
        }

        public MoonPhasesModelBuilder year(int year) {
            this.year = year;
            return this;
        }

        public String toString() {
            return "MoonPhasesModel.MoonPhasesModelBuilder(year=" + this.year + ", MoonPhases=" + this.moonPhases + ")";
        }
    }
}
