/*
 * Lombok builder type that pairs two integer planet identifiers with that planet's list of
 * retrograde periods; its final fields get getters but no setters.
 */
package astro.com.synastry.Retrograde.models;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class RetrogradePlanetModel {

    private final int planetId;
    private final int planetSwissId;
    private final List<RetrogradeDateModel> listOfRetrogradeDateModels;

    public List<RetrogradeDateModel> getListOfRetrogradeDateModels() {
        return listOfRetrogradeDateModels;
    }
}
