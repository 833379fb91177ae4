// Stand-in for the host's translated-string model: the value of a key in the properties bundle next to a class, for the session's locale.
package org.hippoecm.frontend.plugins.standards;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.wicket.Session;
import org.apache.wicket.model.IModel;

public class ClassResourceModel implements IModel<String> {

    private final String key;
    private final Class<?> type;

    public ClassResourceModel(final String key, final Class<?> type) {
        this.key = key;
        this.type = type;
    }

    /**
     * The translation, or the key itself when the class has no bundle or the bundle lacks it.
     */
    @Override
    public String getObject() {
        try {
            return ResourceBundle.getBundle(type.getName(), Session.get().getLocale(), type.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
