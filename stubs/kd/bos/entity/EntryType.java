package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the type of an entry's rows.
 */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
