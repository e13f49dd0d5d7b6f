/*
 * Holds a year with its solar and lunar eclipse lists; the constructor is package-private, so
 * other packages create it through the Lombok builder.
 */
package astro.com.synastry.Eclipses.models;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@EqualsAndHashCode
@ToString
public class EclipsesModel {

    private int year;
    private List solarEclipses;
    private List lunarEclipses;
}
