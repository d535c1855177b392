package host;

import java.io.Serializable;
import java.math.BigDecimal;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: a field of an entity type, read from the metadata files. Its type decides the
 * default value and how a value set on it is converted.
 */
public class Field implements IDataEntityProperty, Serializable {
    private final String name;
    final String type;
    final Object defaultValue;
    /** For a basedata field: the entity it refers to. */
    final String refEntity;
    /** For an entry: the type of its rows. */
    DynamicObjectType entryType;
    /** For a combo that takes no other value: its items ({"items": [...]}); a value that is none of them is refused. */
    java.util.List<String> items;

    Field(String name, String type, Object defaultValue, String refEntity) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The value a new object starts with: the declared default, converted, or the type's own. */
    public Object newValue() {
        return convert(defaultValue);
    }

    /** Converts a value set on this field to the field's type, as the platform does when it posts a value back. */
    public Object convert(Object value) {
        if (items != null && value != null && !"".equals(value) && !items.contains(value.toString())) {
            throw new IllegalArgumentException(name + " takes only " + String.join(", ", items) + ", not " + value);
        }
        switch (type) {
            case "boolean":
                return value == null ? Boolean.FALSE : value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "integer":
                return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "long":
                return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "date":
                return "".equals(value) ? null : TypeUtils.castToDate(value);
            case "basedata":
                return value == null || value instanceof DynamicObject ? value
                        : "".equals(value) || "0".equals(value.toString()) ? null : Store.load(refEntity, value);
            case "text":
                return value == null ? "" : value.toString();
            case "multilang":
                return value == null || value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            default:
                return value;
        }
    }
}
