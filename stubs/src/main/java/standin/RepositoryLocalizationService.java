// Stand-in for the host's localization service: a bundle "a.b.c" for locale "en" is the string properties of the
// node /hippo:configuration/hippo:translations/a/b/c/en.
package standin;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.repository.l10n.LocalizationService;
import org.talvovia.repository.l10n.ResourceBundle;

public class RepositoryLocalizationService implements LocalizationService {

    public static final String TRANSLATIONS = "/hippo:configuration/hippo:translations";

    private final Session session;

    public RepositoryLocalizationService(final Session systemSession) {
        this.session = systemSession;
    }

    @Override
    public synchronized ResourceBundle getResourceBundle(final String name, final Locale locale) {
        final String bundlePath = TRANSLATIONS + "/" + name.replace('.', '/');
        try {
            session.refresh(false);
            for (String candidate : new String[]{locale == null ? "en" : locale.toString(),
                    locale == null ? "en" : locale.getLanguage(), "en"}) {
                final String path = bundlePath + "/" + candidate;
                if (!candidate.isEmpty() && session.nodeExists(path)) {
                    return bundle(session.getNode(path));
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot read bundle " + name, e);
        }
        return null;
    }

    private static ResourceBundle bundle(final Node node) throws RepositoryException {
        final Map<String, String> strings = new HashMap<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            if (!property.isMultiple() && property.getType() == PropertyType.STRING && !property.getName().startsWith("jcr:")) {
                strings.put(property.getName(), property.getString());
            }
        }
        return new ResourceBundle() {
            public String getString(final String key) {
                return strings.get(key);
            }

            public java.util.ResourceBundle toJavaResourceBundle() {
                return new java.util.ResourceBundle() {
                    protected Object handleGetObject(final String key) {
                        return strings.get(key);
                    }

                    public Enumeration<String> getKeys() {
                        return Collections.enumeration(strings.keySet());
                    }
                };
            }
        };
    }
}
