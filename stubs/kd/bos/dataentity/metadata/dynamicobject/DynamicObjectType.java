package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Field;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform: the type of a data entity or of an entry's rows, with its fields by name.
 */
public class DynamicObjectType implements Serializable {
    private final String name;
    private final Map<String, Field> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Field> getFields() {
        return properties;
    }

    public Field getProperty(String key) {
        return properties.get(key);
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }
}
