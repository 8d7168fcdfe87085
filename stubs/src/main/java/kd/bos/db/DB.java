/* Stand-in for the platform: runs SQL on H2 over tables filled from the store. */
package kd.bos.db;

import kd.bos.standin.Sql;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler);
    }

    /** A new id for a row of the table, from the store's sequence. */
    public static long genLongId(String table) {
        return kd.bos.standin.Store.newId();
    }
}
