package com.talvovia.cms7.targeting.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public abstract class AbstractDataStoreFactory implements DataStoreFactory {

    private String cacheKey;
    private Map<String, Object> properties;

    public void initialize(final Map<String, Object> properties) throws DataStoreCreationException {
        cacheKey = mapToCacheKey(getClass(), properties);
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    public String getStoreCacheKey() {
        return cacheKey;
    }

    public final Optional<String> getProperty(final String name) {
        return Optional.ofNullable(properties.get(name)).map(Object::toString);
    }

    public final Long getProperty(final String name, final Long defaultValue) {
        return getProperty(name).map(Long::valueOf).orElse(defaultValue);
    }

    static String mapToCacheKey(final Class<? extends DataStoreFactory> factoryClass, final Map<String, Object> map) {
        final StringBuilder cacheKey = new StringBuilder();
        // we want a stable key no matter how the properties are ordered
        cacheKey.append(factoryClass.getName()).append('\u0001');
        for (Map.Entry<String, Object> entry: new TreeMap<>(map).entrySet()) {
            cacheKey.append(entry.getKey()).append('=').append(entry.getValue()).append('\u0001');
        }
        return cacheKey.toString();
    }

}
