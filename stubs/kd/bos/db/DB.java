package kd.bos.db;

import host.Store;

/**
 * Stand-in for the host platform: SQL on the store (the shapes host.Store runs).
 */
public class DB {
    public static boolean update(DBRoute route, String sql, Object[] params) {
        return Store.execute(sql, params) > 0;
    }

    /** A new id, from the store's sequence. */
    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long genLongId(String table) {
        return Store.nextId();
    }
}
