package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Field;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the type of a form's or entity's data, with its entries.
 */
public class MainEntityType extends DynamicObjectType {
    private String bizAppNumber;

    public MainEntityType(String name) {
        super(name);
    }

    /** The number of the app the entity belongs to (the metadata's "app"), or null. */
    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** The entries' row types by entry key. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
        for (Field field : getFields().values()) {
            if (field.getEntryType() != null) {
                entries.put(field.getName(), field.getEntryType());
            }
        }
        return entries;
    }
}
