package com.talvovia.cms7.targeting;

import org.hippoecm.hst.core.request.ComponentConfiguration;
import org.hippoecm.hst.core.request.ParameterConfiguration;

/**
 * Utility class to deal with Parameter names for {@link org.hippoecm.hst.core.request.ComponentConfiguration} and
 * personalisation.
 *
 */
public class TargetingParameterUtil {

    /**
     * Fully qualified parameter name for the 'hide' parameter
     */
    public static String HIDE_PARAMETER_NAME = TargetingParameterUtil.class.getName() + ".hide";


    /**
     * Fully qualified parameter name for the 'experiment' parameter
     */
    public static String EXPERIMENT_PARAMETER_NAME = TargetingParameterUtil.class.getName() + ".experiment";


    /**
     * Creates a parameter name which is prefixed by a prefix : prefix + '\uFFFF' + parameterName
     * @param prefix  the prefix
     * @param parameterName the parameter name which is prefixed with {@code prefix}
     * @return <code>prefix + '\uFFFF' + parameterName</code>
     */
    public static String createPrefixedParameterName(String prefix, final String parameterName) {
        return prefix + '\uFFFF' + parameterName;
    }

    /**
     * Return the full parameter name for possibly a personalized parameter.
     * The {@link TargetingProfile} is fetched from {@link TargetingStateProvider} and the prefix for the {@link ParameterConfiguration} is fetched from the profile.
     * A personalized parameter name is prefixed by prefix + '\uFFFF'
     * @param paramConfig parameter configuration
     * @param paramName the name of the parameter to add
     * @return the parameter name possible prefixed according the prefix of the {@code paramConfig} and the prefix
     * configured in the profile in the {@link TargetingProfile}
     */
    public static String createPrefixedParameterName(final ParameterConfiguration paramConfig, final String paramName) {
        // Without a configuration there is nothing to look the prefix up against, so the plain
        // name is used.
        if (paramConfig == null) {
            return paramName;
        }
        TargetingState state = TargetingStateProvider.get();
        // Only a ComponentConfiguration has a canonical identifier; any other configuration, or a
        // thread with no targeting state or profile, falls back to the plain name.
        if (state == null || state.getProfile() == null || !(paramConfig instanceof ComponentConfiguration)) {
            return paramName;
        }
        String paramConfigCanonicalId = ((ComponentConfiguration) paramConfig).getCanonicalIdentifier();

        final String prefix = state.getProfile().getPrefixForComponent(paramConfigCanonicalId);
        // An empty prefix, as returned by EMPTY_PROFILE, means no personalized parameter;
        // returning early avoids building a name that starts with the separator.
        if (prefix == null || prefix.length() == 0) {
            // there is no personalized parameter
            return paramName;
        }
        final String prefixedParamName = createPrefixedParameterName(prefix, paramName);

        // double check whether prefixed parameter name exists in paramConfig
        if (paramConfig.getParameterNames().contains(prefixedParamName)) {
            // A variant may not override every parameter, so the prefixed name is used only when
            // it was configured; otherwise the default value applies.
            return prefixedParamName;
        }
        return paramName;
    }

    /**
     *
     * @param prefix the variant
     * @return {@code prefix + '\uFFFF' + HIDE_PARAMETER_NAME} with {@code HIDE_PARAMETER_NAME} the full qualified prefixed parameter name for the
     * 'hide' button
     */
    public static String createHideParameterName(final String prefix) {
        // Same layout as the prefixed parameter name, with the fully qualified hide name as the
        // parameter part.
        return prefix + '\uFFFF' + HIDE_PARAMETER_NAME;
    }
}
