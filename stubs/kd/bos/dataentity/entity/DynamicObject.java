package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.Field;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: a data entity, its values held by field name. A new object takes each field's
 * default, and each entry starts as an empty collection.
 */
public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Field field : type.getFields().values()) {
            values.put(field.getName(), field.getEntryType() != null
                    ? new DynamicObjectCollection(field.getEntryType(), this) : field.newValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** A value by key; a dotted key goes through referenced objects ("creator.name"). */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object ref = values.get(key.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        return values.get(key);
    }

    /** Sets a value; a pk set on a basedata field takes the stored object of that pk, as the field does. */
    public void set(String key, Object value) {
        Field field = type.getProperty(key);
        values.put(key, value instanceof Number && field != null && field.getRefEntity() != null ? field.convert(value) : value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    /** The referenced object of the type's property at that index (0 is the id). */
    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) values.get(type.getProperties().get(index).getName());
    }

    /** A multilingual text: the value as set, or a plain text taken as one; null when empty. */
    public LocaleString getLocaleString(String key) {
        Object value = values.get(key);
        return value instanceof LocaleString ? (LocaleString) value : value == null ? null : new OrmLocaleValue(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** True for Boolean.TRUE, and for a text flag "1" or "true" (a switch stored as text). */
    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return Boolean.TRUE.equals(value) || value instanceof String && ("1".equals(value) || "true".equalsIgnoreCase((String) value));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = values.get(key);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }
}
