/* Stand-in for the platform: runs SQL on H2 over tables filled from the store. */
package kd.bos.db;

import kd.bos.standin.Sql;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler);
    }
}
