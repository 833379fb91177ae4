package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.project.Project;

import java.util.Locale;

/**
 * Interface for a service to add localization to project fields like 'name' and 'state' that can be localized. Based on
 * the given project and locale, only localize the field that need to be localized (when they are NULL).
 */
@FunctionalInterface
public interface ProjectLocalizationService {

    /**
     * Localize a project's 'name' and/or 'state' field. A brand new instance of the project is returned that is NOT
     * issued from JCR (so it cannot be saved back (json write or save to jcr therefore does not make any sense): it is
     * just representing the localization information
     *
     * @param project project to localize
     * @param locale  locale used to localize
     * @return the decorated project
     */
    Project localize(Project project, Locale locale);
}
