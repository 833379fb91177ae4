// Stand-in for the host's document type chooser: the types ordered by their display name (the name without its namespace prefix).
package org.hippoecm.frontend.i18n.types;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SortedTypeChoiceRenderer {

    private final List<String> types;

    public SortedTypeChoiceRenderer(final List<String> types, final Locale locale) {
        this.types = new ArrayList<>(types);
        this.types.sort(Comparator.comparing(type -> getDisplayValue(type).toString().toLowerCase(locale)));
    }

    public int size() {
        return types.size();
    }

    public String get(final int index) {
        return types.get(index);
    }

    public Object getDisplayValue(final String type) {
        return type.substring(type.indexOf(':') + 1);
    }
}
