/* Stand-in for the platform: the object-relational query service, handing on to the in-memory store. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The rows start .. start + limit - 1 of the query. */
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> all = Store.query(entity, select, filters, orderBy);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()))) {
            rows.add(o::get);
        }
        return new DataSet() {
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            public void close() {
            }
        };
    }
}
