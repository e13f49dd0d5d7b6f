/*
 * Holds one saved person as a Serializable record: name, title, birth date-time text, coordinates,
 * time-zone id and a chart. getCalendar turns birthDateTime into a Calendar in the person's own
 * zone.
 */
package astro.com.synastry.Persons;

import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.tools.MyStaticCommon;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PersonModel implements Serializable {

    public int personId = 0;
    public String name = "";
    public String title = "";
    public String timeZoneId = "";
    /**
     * Must follow the "dd/MM/yyyy HH:mm" pattern that getCalendar parses.
     */
    public String birthDateTime = "01/01/1970 12:00";
    public float latitude = 0f;
    public float longitude = 0f;
    public List relatedPersons = new ArrayList();
    public Map extraData = new HashMap();
    /**
     * getCalendar never resets this flag, so while it is true every call rebuilds the calendar.
     */
    public boolean calendarStale = true;
    public OuranosModel chart = new OuranosModel();
    public Calendar calendar;

    public Calendar getCalendar() {
        if (calendar == null || calendarStale) {
            // An empty zone id is looked up from the coordinates and written back, so later calls
            // skip the lookup.
            if (timeZoneId == null || timeZoneId.isEmpty())
                timeZoneId = MyStaticCommon.fetchTimeZoneId(latitude, longitude);
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            DateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            try {
                // If parsing fails, the error is printed and the calendar keeps the current time
                // in that zone.
                calendar.setTime(simpleDateFormat.parse(birthDateTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return calendar;
    }

}
