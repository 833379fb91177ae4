// Stand-in for the host's wiring of the targeting JSON mapper: the implementations that stand behind the product's interfaces.
package standin;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvovia.cms7.targeting.Collector;
import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.data.TargetingData;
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

    /**
     * As {@link #create()}, reading targeting data by the collector that its "collectorId" names.
     */
    public static ObjectMapper create(final ConfigurationService configurationService) {
        return create().registerModule(new SimpleModule("targeting-data").addDeserializer(TargetingData.class,
                new JsonDeserializer<TargetingData>() {
                    public TargetingData deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
                        final ObjectNode json = parser.getCodec().readTree(parser);
                        final Collector<TargetingData, Object> collector = configurationService.getConfiguration()
                                .getCollector(json.path("collectorId").asText());
                        if (collector == null) {
                            throw JsonMappingException.from(parser, "Unknown collector " + json.path("collectorId"));
                        }
                        return collector.convertJsonToTargetingData(json, (ObjectMapper) parser.getCodec());
                    }
                }));
    }

    public static ObjectMapper create() {
        final SimpleModule implementations = new SimpleModule("targeting-implementations")
                .addAbstractTypeMapping(ExperimentVariants.class, ExperimentVariantsImpl.class)
                .addAbstractTypeMapping(Goal.class, AbstractGoal.class)
                .addAbstractTypeMapping(PersonaIdScore.class, PersonaIdScoreImpl.class);
        // Unknown JSON properties are skipped here, while a plain Jackson ObjectMapper fails on
        // them by default.
        return new ObjectMapper()
                .registerModule(implementations)
                .addMixIn(Goal.class, AbstractGoal.class)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
