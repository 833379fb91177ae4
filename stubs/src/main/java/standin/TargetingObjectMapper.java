// Stand-in for the host's wiring of the targeting JSON mapper: the implementations that stand behind the product's interfaces.
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.data.PersonaIdScore;
import com.talvovia.cms7.targeting.data.PersonaIdScoreImpl;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.talvovia.cms7.targeting.data.ExperimentVariants;
import com.talvovia.cms7.targeting.data.ExperimentVariantsImpl;
import com.talvovia.cms7.targeting.model.goals.AbstractGoal;
import com.talvovia.cms7.targeting.model.goals.Goal;

public final class TargetingObjectMapper {

    private TargetingObjectMapper() {
    }

    public static ObjectMapper create() {
        final SimpleModule implementations = new SimpleModule("targeting-implementations")
                .addAbstractTypeMapping(ExperimentVariants.class, ExperimentVariantsImpl.class)
                .addAbstractTypeMapping(Goal.class, AbstractGoal.class)
                .addAbstractTypeMapping(PersonaIdScore.class, PersonaIdScoreImpl.class);
        return new ObjectMapper()
                .registerModule(implementations)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
