/*
 * Stand-in for the platform: the in-memory store behind every data service helper. Records are kept
 * per entity with references held as ids; loads and queries hand out copies. Data comes in from a
 * JSON file that maps an entity id to a list of records.
 */
package kd.bos.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Records live only in this process's memory, keyed by entity name and then by id in the order
     * they were first saved. Unlike a database, they are gone after clear() or when the process
     * ends, and each save takes effect at once with no transaction to roll it back.
     */
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    public static void loadFile(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static synchronized void loadJson(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : all.keySet()) {
            DynamicObjectType type = Meta.type(entity);
            for (Object rec : all.getJSONArray(entity)) {
                save(fromJson(type, (JSONObject) rec));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject rec) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    if (p instanceof EntryProp) {
                        DynamicObject row = fromJson(p.getItemType(), (JSONObject) r);
                        row.setParent(o);
                        rows.add(row);
                    } else {
                        rows.addNew().set("fbasedataid", r instanceof JSONObject ? ((JSONObject) r).get("id") : r);
                    }
                }
            } else {
                o.set(e.getKey(), p == null ? v : convert(p, v));
            }
        }
        return o;
    }

    /** Converts a value given for a property (an id for basedata) to the kind the property holds. */
    public static Object convert(DynamicProperty p, Object v) {
        if (v == null || p == null) {
            return v == null && p instanceof BooleanProp ? Boolean.FALSE : v;
        }
        if (p instanceof BasedataProp) {
            if (v instanceof DynamicObject) {
                return v;
            }
            if (v instanceof Map) {
                v = ((Map<?, ?>) v).get("id");
            }
            long id = DynamicObject.toLong(v);
            return id == 0 ? null : id;
        }
        if (p instanceof DecimalProp) {
            return v instanceof BigDecimal ? v : v.toString().isEmpty() ? null : new BigDecimal(v.toString());
        }
        if (p instanceof DateProp) {
            return toDate(v);
        }
        if (p instanceof BooleanProp) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (p instanceof TextProp || "combo".equals(p.getKind()) || "billstatus".equals(p.getKind())) {
            return v.toString();
        }
        if ("long".equals(p.getKind())) {
            return DynamicObject.toLong(v);
        }
        if ("integer".equals(p.getKind())) {
            return (int) DynamicObject.toLong(v);
        }
        return v;
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static long newId() {
        return SEQ.incrementAndGet();
    }

    /** A copy with references held as ids, so that a reference is read afresh from the store. */
    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                if (rows == null) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                    c.set(e.getKey(), rows);
                }
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject rc = copy(r);
                    rc.setParent(c);
                    rows.add(rc);
                }
            } else {
                c.set(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return c;
    }

    public static synchronized DynamicObject ref(String entity, Object id) {
        Map<Long, DynamicObject> recs = DATA.get(Meta.entityOf(entity));
        DynamicObject o = recs == null ? null : recs.get(DynamicObject.toLong(id));
        return o == null ? null : copy(o);
    }

    public static synchronized long save(DynamicObject o) {
        // a record not stored yet is new, also when its id was given before the save (as the import gives it)
        boolean isNew = !DATA.getOrDefault(o.getDataEntityType().getName(), new LinkedHashMap<>()).containsKey(DynamicObject.toLong(o.getPkValue()));
        assignIds(o);
        if (isNew && o.getDataEntityType().getProperty("boid") != null && o.getLong("boid") == 0) {
            // a new record of a versioned entity is its own first, current version
            o.set("boid", o.getPkValue());
            if (o.getDataEntityType().getProperty("iscurrentversion") != null) {
                o.set("iscurrentversion", true);
            }
        }
        long id = DynamicObject.toLong(o.getPkValue());
        DATA.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(id, copy(o));
        return id;
    }

    private static void assignIds(DynamicObject o) {
        if (DynamicObject.toLong(o.getPkValue()) == 0) {
            o.set("id", newId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    assignIds(r);
                    if (r.containsProperty("seq")) {
                        r.set("seq", seq++);
                    }
                }
            }
        }
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter... filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject rec : DATA.getOrDefault(Meta.entityOf(entity), new LinkedHashMap<>()).values()) {
            DynamicObject c = copy(rec);
            if (test(c, filters, null, null)) {
                list.add(c);
            }
        }
        return list;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> gone = load(entity, filters);
        gone.forEach(o -> DATA.get(entity).remove(DynamicObject.toLong(o.getPkValue())));
        return gone.size();
    }

    /**
     * Flat rows of the selected fields ("a.b" read through references, "entry.x" one row per entry
     * row, "f as alias" renamed), filtered, ordered by "f [desc], ...".
     */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        entity = Meta.entityOf(entity);
        DynamicObjectType type = Meta.type(entity);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String f : (select == null || select.trim().isEmpty() || "*".equals(select.trim()) ? allFields(type) : select).split(",")) {
            String[] pa = f.trim().split("(?i)\\s+as\\s+");
            fields.add(new String[] {pa[0].trim(), pa[pa.length - 1].trim()});
            String head = pa[0].trim().split("\\.")[0];
            if (type.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            // a selected field of a plain value keeps its kind in the row's type, under its alias
            DynamicProperty p = leaf(type, f[0]);
            if (p instanceof kd.bos.entity.property.FieldProp && !(p instanceof BasedataProp) && !(p instanceof MulBasedataProp) && rowType.getProperty(f[1]) == null) {
                try {
                    DynamicProperty c = (DynamicProperty) p.clone();
                    c.setName(f[1]);
                    rowType.addProperty(c);
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject rec : load(entity)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry == null || rec.getDynamicObjectCollection(entry).isEmpty()) {
                // a record with no entry rows gives one row with empty entry fields, as the database's outer join does
                rows.add(null);
            } else {
                rows.addAll(rec.getDynamicObjectCollection(entry));
            }
            for (DynamicObject row : rows) {
                if (!test(rec, filters, entry, row)) {
                    continue;
                }
                DynamicObject r = new DynamicObject(rowType);
                for (String[] f : fields) {
                    List<Object> vs = values(rec, f[0], entry, row);
                    Object v = vs.isEmpty() ? null : vs.get(0);
                    // dates come back as the database gives them, timestamps
                    r.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Date && !(v instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                }
                hits.add(new Object[] {r, rec, row});
            }
        }
        for (String[] f : fields) {
            // a field the metadata does not type (an entity without a file) is text when its values are text
            if (rowType.getProperty(f[1]) == null && leaf(type, f[0]) == null && !hits.isEmpty() && hits.stream().allMatch(h -> {
                Object v = ((DynamicObject) h[0]).get(f[1]);
                return v == null || v instanceof String;
            })) {
                TextProp t = new TextProp();
                t.init(f[1], "text", null, null, "");
                rowType.addProperty(t);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> cmp = null;
            for (String o : orderBy.split(",")) {
                String[] pa = o.trim().split("\\s+");
                // a field that is not selected is ordered by as well, as the database does
                String e = entry;
                java.util.function.Function<Object[], Object> key = h -> ((DynamicObject) h[0]).containsProperty(pa[0]) ? ((DynamicObject) h[0]).get(pa[0])
                    : values(h[1], pa[0], e, (DynamicObject) h[2]).stream().findFirst().orElse(null);
                Comparator<Object[]> c = (a, b) -> compare(key.apply(a), key.apply(b));
                c = pa.length > 1 && "desc".equalsIgnoreCase(pa[1]) ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            hits.sort(cmp);
        }
        // With no order-by, rows come out in the order their records were first saved, and then in
        // entry-row order. A database fixes no order in that case.
        hits.forEach(h -> out.add((DynamicObject) h[0]));
        return out;
    }

    /** The property a path of fields ends at, through references and entries; null when there is none. */
    private static DynamicProperty leaf(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.", 2);
        DynamicProperty p = type == null ? null : type.getProperty(parts[0]);
        if (parts.length == 1 || p == null) {
            return p;
        }
        return leaf(p.getItemType() != null ? p.getItemType() : p.getBaseEntityId() == null ? null : Meta.type(p.getBaseEntityId()), parts[1]);
    }

    private static String allFields(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                names.add(p.getName());
            }
        }
        return String.join(",", names);
    }

    public static boolean test(DynamicObject rec, QFilter[] filters, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> path.matches("-?\\d+") ? List.of(Long.valueOf(path)) : values(rec, path, entry, row))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values at a path; through rows of a collection there may be several. */
    public static List<Object> values(Object cur, String path, String entry, DynamicObject row) {
        List<Object> out = new ArrayList<>();
        if (entry != null && row != null && path.startsWith(entry + ".")) {
            return values(row, path.substring(entry.length() + 1), null, null);
        }
        if (cur instanceof Collection) {
            for (Object r : (Collection<?>) cur) {
                out.addAll(values(r, path, null, null));
            }
            return out;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add("id".equals(path) ? cur : null);
            return out;
        }
        DynamicObject o = (DynamicObject) cur;
        int dot = path.indexOf('.');
        if (dot < 0 || o.containsProperty(path)) {
            Object raw = o.values().get(path);
            Object v = o.getDataEntityType().getProperty(path) instanceof BasedataProp && raw != null ? raw : o.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    out.add(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r);
                }
            } else {
                out.add(v);
            }
            return out;
        }
        String head = path.substring(0, dot);
        if (o.getDataEntityType().getProperty(head) == null && o.getDataEntityType().getName() != null && !Meta.raw(head).isEmpty()) {
            // a query entity reads through the records of another entity that refer to this one (an employee's hsbs_empposorgrel.adminorg)
            for (IDataEntityProperty p : Meta.type(head).getProperties()) {
                if (o.getDataEntityType().getName().equals(((DynamicProperty) p).getBaseEntityId())) {
                    return values(load(head, new QFilter(p.getName(), "=", o.getPkValue())), path.substring(dot + 1), null, null);
                }
            }
        }
        return values(o.get(head), path.substring(dot + 1), null, null);
    }

    /** Compares two values as the database would: references by id, numbers by value, booleans as 1/0. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        // Text that is not a number is compared with String.compareTo, by UTF-16 code unit, which
        // may order differently from a database collation.
        return a.toString().compareTo(b.toString());
    }

    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }
}
