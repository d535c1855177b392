package kd.bos.entity.datamodel;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform: a selected list row, by its pk; as text, "[pk]" with the pk as JSON.
 */
public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return "[" + JSON.toJSONString(String.valueOf(primaryKeyValue)) + "]";
    }
}
