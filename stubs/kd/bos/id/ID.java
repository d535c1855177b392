package kd.bos.id;

import host.Store;

/**
 * Stand-in for the host platform: ids for new data, from the store's one sequence.
 */
public class ID {
    public static long genLongId() {
        return Store.nextId();
    }
}
