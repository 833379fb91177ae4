// Stand-in for the Ext bridge's observable: a Wicket behaviour that renders the JavaScript instantiating its Ext class with its properties.
package org.wicketstuff.js.ext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;
import org.json.JSONException;
import org.json.JSONObject;
import org.wicketstuff.js.ext.util.ExtClass;
import org.wicketstuff.js.ext.util.ExtProperty;

/**
 * The Ext class is the {@link ExtClass} of the runtime class; the properties are its
 * {@link ExtProperty} fields and what {@link #onRenderProperties(JSONObject)} adds. The object is
 * kept in the JavaScript variable {@link #getJsObjectId()}; observables added to it render first.
 */
public class ExtObservable extends Behavior {

    private static final AtomicLong IDS = new AtomicLong();

    private final String jsObjectId = "ext" + IDS.incrementAndGet();
    private final List<ExtObservable> children = new ArrayList<>();

    public String getJsObjectId() {
        return jsObjectId;
    }

    public void add(final ExtObservable child) {
        children.add(child);
    }

    @Override
    public void renderHead(final Component component, final IHeaderResponse response) {
        for (ExtObservable child : children) {
            child.renderHead(component, response);
        }
        final ExtClass extClass = getClass().getAnnotation(ExtClass.class);
        if (extClass != null) {
            response.render(OnDomReadyHeaderItem.forScript(instantiationJs(this, extClass.value())));
        }
    }

    protected void onRenderProperties(final JSONObject properties) throws JSONException {
        putExtProperties(this, properties);
    }

    public void buildInstantiationJs(final StringBuilder js, final String extClass, final JSONObject properties) {
        buildInstantiationJs(js, jsObjectId, extClass, properties);
    }

    static String instantiationJs(final ExtObservable observable, final String extClass) {
        final JSONObject properties = new JSONObject();
        try {
            observable.onRenderProperties(properties);
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot render the properties of " + extClass, e);
        }
        final StringBuilder js = new StringBuilder();
        observable.buildInstantiationJs(js, extClass, properties);
        return js.toString();
    }

    static void buildInstantiationJs(final StringBuilder js, final String jsObjectId, final String extClass, final JSONObject properties) {
        js.append("window['").append(jsObjectId).append("'] = new ").append(extClass).append('(').append(properties).append(");");
    }

    /**
     * Puts every {@link ExtProperty} field of the object, from its class and superclasses.
     */
    static void putExtProperties(final Object object, final JSONObject properties) throws JSONException {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(ExtProperty.class)) {
                    try {
                        field.setAccessible(true);
                        properties.put(field.getName(), field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new JSONException(e);
                    }
                }
            }
        }
    }
}
