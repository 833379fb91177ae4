// Stand-in for the host's translation bundle: the translated strings of one bundle for one locale.
package org.talvovia.repository.l10n;

public interface ResourceBundle {

    /**
     * The translation of the key, or null when the bundle has none.
     */
    String getString(String key);

    java.util.ResourceBundle toJavaResourceBundle();
}
