/* Stand-in for the host platform: database ids. */
package kd.bos.db;

import kd.bos.standin.Store;

/**
 * New ids come from the in-memory store's sequence, past every id it holds.
 */
public class DB {
    private DB() {
    }

    public static long genLongId(String tableName) {
        return Store.get().genId();
    }
}
