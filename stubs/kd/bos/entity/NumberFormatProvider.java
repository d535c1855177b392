package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform: how a list formats the numbers of its rows; here they are sent as they are.
 */
public class NumberFormatProvider {
    public NumberFormatProvider(List<Object> fields, DynamicObjectCollection rows) {
    }
}
