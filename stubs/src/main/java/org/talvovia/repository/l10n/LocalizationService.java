// Stand-in for the host's localization service: translation bundles by name and locale.
package org.talvovia.repository.l10n;

import java.util.Locale;

public interface LocalizationService {

    /**
     * The bundle for the locale, falling back to its language and then to English; null when none exists.
     */
    ResourceBundle getResourceBundle(String name, Locale locale);
}
