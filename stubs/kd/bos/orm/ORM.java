package kd.bos.orm;

import host.Store;

/**
 * Stand-in for the host platform: the ORM, for its ids, from the store's sequence.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.nextId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
