/* Stand-in for the platform: a filter condition, chained with and/or, evaluated in memory by the store. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Store;

public class QFilter implements Serializable {
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Evaluates the chain from left to right, reading each property's values through resolve. */
    public boolean test(Function<String, List<Object>> resolve) {
        // a number as the property is a constant, as in "1 = 1"
        boolean result = own(property.matches("-?\\d+") ? Collections.singletonList((Object) Long.valueOf(property)) : resolve.apply(property));
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && (f == null || f.test(resolve)) : result || (f != null && f.test(resolve));
        }
        return result;
    }

    private boolean own(List<Object> vs) {
        switch (cp) {
            case "=":
                return value == null ? isNull(vs) : vs.stream().anyMatch(v -> eq(v, value));
            case "!=":
            case "<>":
                return value == null ? !isNull(vs) : vs.stream().anyMatch(v -> !eq(v, value));
            case ">":
                return vs.stream().anyMatch(v -> Store.plain(v) != null && Store.compare(v, value) > 0);
            case ">=":
                return vs.stream().anyMatch(v -> Store.plain(v) != null && Store.compare(v, value) >= 0);
            case "<":
                return vs.stream().anyMatch(v -> Store.plain(v) != null && Store.compare(v, value) < 0);
            case "<=":
                return vs.stream().anyMatch(v -> Store.plain(v) != null && Store.compare(v, value) <= 0);
            case "in":
                return vs.stream().anyMatch(v -> list(value).stream().anyMatch(x -> eq(v, x)));
            case "not in":
                return vs.stream().noneMatch(v -> Store.plain(v) == null || list(value).stream().anyMatch(x -> eq(v, x)));
            case "like":
                return vs.stream().anyMatch(this::like);
            case "not like":
                return vs.stream().noneMatch(this::like);
            case "is null":
                return isNull(vs);
            case "is not null":
                return !isNull(vs);
            // Other compare types, such as ftlike, throw here, whereas the platform turns them
            // into SQL.
            default:
                throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    /** An empty reference or number reads as 0, as the database stores it. */
    private static boolean eq(Object v, Object x) {
        if (Store.plain(v) == null && x instanceof Number) {
            return ((Number) x).doubleValue() == 0;
        }
        return Store.plain(v) != null && Store.plain(x) != null && Store.compare(v, x) == 0;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return String.valueOf(Store.plain(v)).matches("(?s)" + re);
    }

    private static boolean isNull(List<Object> vs) {
        return vs.stream().allMatch(v -> Store.plain(v) == null || Store.plain(v).toString().trim().isEmpty());
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
            return l;
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filters chained to this one (with and/or), each with its operator. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> out = new ArrayList<>();
        for (Object[] n : nests) {
            out.add(new QFilterNest((String) n[0], (QFilter) n[1]));
            if (deep && n[1] != null) {
                out.addAll(((QFilter) n[1]).getNests(true));
            }
        }
        return out;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String s) {
        return (QFilter) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(s);
    }

    /** A filter chained to another, with its operator (and / or). */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** A new filter of the same condition and nested conditions. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        nests.forEach(n -> c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()}));
        return c;
    }
}
