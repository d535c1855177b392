package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: loads whole stored entities (all their fields, whatever is selected).
 */
public class BusinessDataServiceHelper {
    /** The first stored object that meets the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored object with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    /** The stored object with that pk, or null (there is no cache in between here). */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /** The stored objects that meet the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        Store.find(entity, filters).forEach(object -> objects.put(object.getPkValue(), object));
        return objects;
    }

    /** The stored objects that meet the filters, sorted by the order. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The stored objects that meet the filters. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /** The stored objects of the type with these pks, in the order they were first stored; a pk none has is skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.find(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}).toArray(new DynamicObject[0]);
    }

    /** A new object of the entity, with its defaults. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.type(entity));
    }
}
