/*
 * Lombok builder type that holds a start-of-year calendar and an untyped list of planet models,
 * and derives the calendar one year on.
 */
package astro.com.synastry.Retrograde.models;

import java.util.Calendar;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class RetrogradeModel {

    private Calendar calendarFirstJanuary;
    private List listOfRetrogradePlanetModels;


    public Calendar getCalendarFirstJanuary() {
        return calendarFirstJanuary;
    }

    public Calendar getNextYearCalendar() {
        // Cloned so that add leaves the stored calendar as it is; without the clone, each call
        // would move calendarFirstJanuary a further year ahead.
        Calendar nextYearCalendar = (Calendar) calendarFirstJanuary.clone();
        nextYearCalendar.add(Calendar.YEAR, 1);
        return nextYearCalendar;
    }

    public List getListOfRetrogradePlanetModels() {
        return listOfRetrogradePlanetModels;
    }

}
