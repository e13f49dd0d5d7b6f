package astro.com.synastry.Retrograde.models;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RetrogradePlanetModel {

    private final int planetid;
    private final int planetSwissid;
    private final List listOfRetrogradeDateModels;

    public List getListOfRetrogradeDateModels() {
        return listOfRetrogradeDateModels;
    }
}
