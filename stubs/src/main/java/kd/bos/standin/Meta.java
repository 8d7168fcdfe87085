/*
 * Stand-in for the platform: reads entity and form metadata from resources metadata/<id>.json.
 * "fields" maps a field key to "kind [referenced entity]" or to an object with type, table, column,
 * default and, for entries, its own fields; "form" and "list" give the plug-ins in order, the
 * controls, the operations and the list columns. An id with no file is a plain property bag.
 */
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;

public final class Meta {
    private static final Map<String, JSONObject> RAW = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static JSONObject raw(String id) {
        return RAW.computeIfAbsent(id, k -> {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + k + ".json")) {
                return in == null ? new JSONObject()
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The form part ("form" or "list") of a form id's metadata. */
    public static JSONObject form(String id, String part) {
        JSONObject f = raw(id).getJSONObject(part);
        return f == null ? new JSONObject() : f;
    }

    public static List<String> plugins(String id, String part) {
        JSONArray a = form(id, part).getJSONArray("plugins");
        return a == null ? Collections.emptyList() : a.toJavaList(String.class);
    }

    /** New instances of the plug-in classes a part of a form's metadata names, in order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> instances(String id, String part) {
        List<T> list = new ArrayList<>();
        for (String name : plugins(id, part)) {
            try {
                list.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        return list;
    }

    /** The entity a form edits: its own id unless the metadata names another. */
    public static String entityOf(String formId) {
        String e = raw(formId).getString("entity");
        return e == null ? formId : e;
    }

    public static MainEntityType type(String entityId) {
        return TYPES.computeIfAbsent(entityId, k -> {
            MainEntityType t = new BasedataEntityType(k);
            // a form whose file names another entity and holds no fields of its own has that entity's fields
            fill(t, raw(raw(k).containsKey("fields") ? k : entityOf(k)));
            return t;
        });
    }

    private static void fill(DynamicObjectType t, JSONObject def) {
        t.setAlias(def.getString("table"));
        t.addProperty(prop("id", "long", null, null));
        JSONObject fields = def.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
            String[] kind = (f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type")).split(" ");
            DynamicProperty p = prop(f.getKey(), kind[0], kind.length > 1 ? kind[1] : null, spec);
            if ("entry".equals(kind[0]) || "mulbasedata".equals(kind[0])) {
                DynamicObjectType rowType = "entry".equals(kind[0]) ? new kd.bos.entity.EntryType(f.getKey()) : new DynamicObjectType(f.getKey());
                if ("entry".equals(kind[0])) {
                    fill(rowType, spec);
                    rowType.addProperty(prop("seq", "integer", null, null));
                } else {
                    rowType.setAlias(spec.getString("table"));
                    rowType.addProperty(prop("id", "long", null, null));
                    rowType.addProperty(prop("fbasedataid", "basedata", kind[1], new JSONObject().fluentPut("column", "FBASEDATAID")));
                }
                p.setItemType(rowType);
            }
            t.addProperty(p);
        }
    }

    private static DynamicProperty prop(String name, String kind, String ref, JSONObject spec) {
        DynamicProperty p;
        Object def = null;
        switch (kind) {
            case "text": p = new TextProp(); def = ""; break;
            case "decimal": p = new DecimalProp(); def = BigDecimal.ZERO; break;
            case "amount": p = new AmountProp(); def = BigDecimal.ZERO; break;
            case "currency": p = new CurrencyProp(); break;
            case "date": p = new DateProp(); break;
            case "boolean": p = new BooleanProp(); def = Boolean.FALSE; break;
            case "combo": p = new ComboProp(); break;
            case "billstatus": p = new BillStatusProp(); def = "A"; break;
            case "basedata": p = new BasedataProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            case "entry": p = new EntryProp(); break;
            case "integer": p = new FieldProp(); def = 0; break;
            case "itemclass": p = new ItemClassProp(); break;
            case "itemclasstype":
                ItemClassTypeProp types = new ItemClassTypeProp();
                spec.getJSONArray("items").forEach(i -> types.addItemType((String) i));
                p = types;
                break;
            default: p = new FieldProp(); def = 0L; break;
        }
        if (spec != null && spec.containsKey("default")) {
            def = Store.convert(p, spec.get("default"));
        }
        p.init(name, kind, ref, spec == null ? null : spec.getString("column"), def);
        p.setSpec(spec);
        return p;
    }

    /** Every metadata id shipped, for the SQL tables. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        URL dir = Meta.class.getResource("/metadata");
        File[] files = dir == null ? null : new File(dir.getPath()).listFiles();
        if (files != null) {
            for (File f : files) {
                ids.add(f.getName().replace(".json", ""));
            }
        }
        return ids;
    }
}
