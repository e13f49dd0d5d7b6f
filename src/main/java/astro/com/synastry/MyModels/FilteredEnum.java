/*
 * Holds one nested enum with three constants, reached as FilteredEnum.FILTEREDTYPE.
 */
package astro.com.synastry.MyModels;

public class FilteredEnum {
    public enum  FILTEREDTYPE {
        DAILY_TRANSITS,
        IMPACTFUL_TRANSITS,
        HOUSE_TRANSITS
    }
}
