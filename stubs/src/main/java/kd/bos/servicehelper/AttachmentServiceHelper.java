/* Stand-in for the platform: attachments of data entities, kept in the store as bos_attachment records. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";
    private static final String[] KEYS = {"uid", "name", "url", "size"};

    private static QFilter[] of(String formId, Object pkId) {
        return new QFilter[] {new QFilter("entitynum", "=", formId), new QFilter("billpkid", "=", String.valueOf(pkId))};
    }

    /**
     * Here and in upload attachKey is ignored, so every panel of a record shares one list, whereas
     * the platform keeps attachments per panel.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject a : Store.load(ENTITY, of(formId, pkId))) {
            Map<String, Object> map = new HashMap<>();
            for (String key : KEYS) {
                map.put(key, a.get(key));
            }
            map.put("entityNum", formId);
            map.put("billPkId", pkId);
            list.add(map);
        }
        return list;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> att : attachments) {
            DynamicObject a = new DynamicObject(Meta.type(ENTITY));
            for (String key : KEYS) {
                a.set(key, att.get(key));
            }
            a.set("entitynum", formId);
            a.set("billpkid", String.valueOf(pkId));
            Store.save(a);
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        QFilter[] f = of(formId, pkId);
        Store.delete(ENTITY, f[0], f[1], new QFilter("uid", "=", uid));
    }
}
