/*
 * Value object for one eclipse: a type label, a float position and a Calendar moment, with
 * Lombok-generated getters, equality and toString.
 */
package astro.com.synastry.Eclipses.models;

import java.util.Calendar;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class EclipseModel {

    private String type;
    private float position;
    private Calendar calendar;
}
