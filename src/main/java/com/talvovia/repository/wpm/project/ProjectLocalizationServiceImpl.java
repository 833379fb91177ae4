package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.talvovia.repository.l10n.LocalizationService;

/**
 * Service that adds localization to project fields like 'name' and 'state' that can be localized. Based on
 * the given project and locale, only localize the field that need to be localized (when they are NULL).
 */
public class ProjectLocalizationServiceImpl implements ProjectLocalizationService {
    final static String PROJECT_STATE_LOCALES_RESOURCE_BUNDLE = "hippowpm:translations.project.state";

    final static String PROJECT_NAME_LOCALES_RESOURCE_BUNDLE = "hippowpm:translations.project.name";

    private final LocalizationService localizationService;

    public ProjectLocalizationServiceImpl(final LocalizationService localizationService) {
        this.localizationService = localizationService;
    }

    /**
     * Localize a project's 'name' and/or 'state' field. A brand new instance of the project is returned that is NOT
     * issued from JCR (so it cannot be saved, so write back to json or save to jcr therefore does not make any sense):
     * it is just representing the localization information for the given locale.
     *
     * @param project project to localize
     * @param locale  locale used to localize
     * @return the decorated project
     */
    @Override
    public Project localize(final Project project, final Locale locale) {
        if (requiresLocalization(project)) {
            // The copy is localized, so the caller's project, which may be backed by JCR, is never
            // changed.
            return localizeProject(makeCopy(project), locale);
        }

        return project;
    }

    private boolean requiresLocalization(final Project project) {
        // Localization is needed only when the name is missing or a state is present. A null
        // project is returned unchanged.
        return !(project == null || (!hasNoName(project) && !hasState(project)));
    }

    private boolean hasNoName(final Project project) {
        return project.getName() == null;
    }

    private boolean hasState(final Project project) {
        return project.getState() != null;
    }

    private Project localizeProject(final Project project, final Locale locale) {
        if (hasNoName(project)) {
            // The project id serves as the key into the name bundle.
            project.setName(getLocalizedName(project.getId(), locale));
        }

        if (hasState(project)) {
            project.setLocalizedState(getLocalizedState(project.getState(), locale));
        }

        return project;
    }

    private String getLocalizedName(final String projectId, final Locale locale) {
        final String localizedName = localizationService.getResourceBundle(PROJECT_NAME_LOCALES_RESOURCE_BUNDLE, locale)
                .getString(projectId);

        // Falls back to the project id when the bundle entry is blank. A missing key behaves as
        // getString of the bundle does.
        return StringUtils.isNotBlank(localizedName) ? localizedName : projectId;
    }

    private String getLocalizedState(final ProjectState projectState, final Locale locale) {
        // The state's enum constant name is the key, for example IN_REVIEW.
        return localizationService.getResourceBundle(PROJECT_STATE_LOCALES_RESOURCE_BUNDLE, locale)
                .getString(projectState.name());
    }

    /**
     * Every field must be copied by hand. A field added to Project but left out here is lost from
     * localized results.
     */
    private Project makeCopy(final Project project) {
        final Project copy = new Project();
        copy.setBusinessKey(project.getBusinessKey());
        copy.setDescription(project.getDescription());
        copy.setExternalId(project.getExternalId());
        copy.setId(project.getId());
        copy.setJsonReintegrationResult(project.getJsonReintegrationResult());
        copy.setJsonUpdateResult(project.getJsonUpdateResult());
        copy.setLastModifiedAt(project.getLastModifiedAt());
        copy.setLastModifiedBy(project.getLastModifiedBy());
        copy.setLocalizedState(project.getLocalizedState());
        copy.setName(project.getName());
        copy.setStartRunningFrom(project.getStartRunningFrom());
        copy.setState(project.getState());
        copy.setStopRunningAfter(project.getStopRunningAfter());
        return copy;
    }

}
