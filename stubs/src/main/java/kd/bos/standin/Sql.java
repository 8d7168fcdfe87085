/*
 * Stand-in for the platform's database: each query runs on a fresh H2 database whose tables are
 * made from the metadata that names a table and filled from the store. A header table holds FID and
 * its fields, an entry table FID, FENTRYID, FSEQ and its fields, a multi-basedata table FID, FPKID
 * and FBASEDATAID; a column is F + the field key in capitals unless the metadata names it.
 */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Each call rebuilds the whole database from the store and drops it when the connection closes,
 * unlike a real database, so every query reads the store as it is at that moment and nothing a
 * statement writes is kept. Metadata files that name an "entity" get no table, and a failure of
 * any step is rethrown as an IllegalStateException carrying the SQL text.
 */
public final class Sql {
    private Sql() {
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (String id : Meta.ids()) {
                if (!Meta.raw(id).containsKey("entity")) {
                    fill(c, Meta.type(id), Store.load(id));
                }
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                return handler.handle(ps.executeQuery());
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static void fill(Connection c, DynamicObjectType type, List<DynamicObject> recs) throws SQLException {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                List<DynamicObject> rows = new ArrayList<>();
                recs.forEach(r -> rows.addAll((DynamicObjectCollection) r.get(p.getName())));
                if (p.getItemType().getAlias() != null) {
                    table(c, p.getItemType(), rows, p instanceof EntryProp ? "FENTRYID" : "FPKID");
                }
            }
        }
        if (type.getAlias() != null) {
            table(c, type, recs, null);
        }
    }

    private static void table(Connection c, DynamicObjectType type, List<DynamicObject> rows, String rowId) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        cols.add("FID BIGINT");
        keys.add(rowId == null ? "id" : "@parent");
        if (rowId != null) {
            cols.add(rowId + " BIGINT");
            keys.add("id");
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("id".equals(p.getName()) || p instanceof EntryProp || p instanceof MulBasedataProp) {
                continue;
            }
            String col = p.getColumn() != null ? p.getColumn() : "F" + p.getName().toUpperCase();
            cols.add(col + " " + sqlType(p));
            keys.add(p.getName());
        }
        String name = type.getAlias();
        try (PreparedStatement ddl = c.prepareStatement("CREATE TABLE IF NOT EXISTS " + name + " (" + String.join(",", cols) + ")")) {
            ddl.execute();
        }
        String marks = String.join(",", java.util.Collections.nCopies(keys.size(), "?"));
        try (PreparedStatement ins = c.prepareStatement("INSERT INTO " + name + " VALUES (" + marks + ")")) {
            for (DynamicObject r : rows) {
                for (int i = 0; i < keys.size(); i++) {
                    String k = keys.get(i);
                    Object v = "@parent".equals(k) ? ((DynamicObject) r.getParent()).getPkValue() : r.values().get(k);
                    DynamicProperty p = type.getProperty(k);
                    if (p instanceof BasedataProp || v instanceof DynamicObject) {
                        v = v == null ? null : DynamicObject.toLong(v);
                    } else if (v instanceof Boolean) {
                        v = (Boolean) v ? "1" : "0";
                    } else if (v instanceof Date) {
                        v = new Timestamp(((Date) v).getTime());
                    }
                    ins.setObject(i + 1, v);
                }
                ins.addBatch();
            }
            ins.executeBatch();
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "decimal": return "DECIMAL(23,10)";
            case "date": return "TIMESTAMP";
            case "integer": return "INT";
            case "long":
            case "basedata": return "BIGINT";
            default: return "VARCHAR(2000)";
        }
    }
}
