package com.talvovia.repository.wpm.project.message;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Service to interpolate an {@code interpolant} with {@code interpolationParams}. An {@code interpolationParams} is a
 * {@link Map} with key-value pairs, for example, {@code projectName} as key and the actual name of the project as value.
 *
 * The keys in the {@code interpolationParam} must not be surrounded by any special characters. These get added by this
 * service to the found keys in the {@code interpolant} before interpolating the keys by their values.<br/>
 *
 * Example:
 *
 * <pre>
 *     <code>
 *          HashMap<String, String> map = new HashMap<>();
 *          map.put("projectName", "planetary brainstorming");
 *
 *          service.apply(map, "Project '{projectName}' cannot be initialized due to an upstream error");
 *     </code>
 * </pre>
 *
 * The method returns "Project 'planetary brainstorming' cannot be initialized due to an upstream error".
 */
public class WpmRepositoryStringInterpolator implements BiFunction<Map<String, String>, String, String> {

    @Override
    public String apply(final Map<String, String> interpolationParams, final String interpolant) {
        // An empty map returns the interpolant unchanged.
        if (interpolationParams.isEmpty()) {
            return interpolant;
        }

        // Entries are applied one after another, each to the previous result. The combiner only
        // matters for parallel streams. Because the order follows map iteration, {a={b}, b=x}
        // turns "{a}" into "x" only when a comes first; otherwise the result is "{b}".
        return interpolationParams.entrySet()
                .stream()
                .reduce(interpolant, this::interpolate, (previous, current) -> current);
    }

    private String interpolate(final String interpolant, final Map.Entry<String, String> keyVal) {
        final String interpolationKey = String.format("{%s}", keyVal.getKey());
        final String interpolationVal = keyVal.getValue();
        // This replaces every literal occurrence, without regex. A placeholder with no matching
        // key stays as it is, and a null value throws a NullPointerException.
        return interpolant.replace(interpolationKey, interpolationVal);
    }
}
