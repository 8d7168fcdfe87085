/*
 * Fills a map of person attributes from an HR business bill so the attributes can be matched
 * against salary standards. A static table, built once, maps each known source bill entity to its
 * field-to-attribute pairs. fetchAndFillPersonAttrs merges the table entry for the bill with the
 * caller's extra pairs and copies each field that the bill's entity type actually has.
 */
package kd.swc.hcdm.business.domain.decadjtemp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 定调薪模板从人事业务单据取人员属性（用于匹配薪酬标准）
 */
public final class DecAdjTempFetchDataHelper {
    /** 人事业务单据的任职字段 → 人员属性，按来源单据 */
    private static final Map<String, Map<String, String>> SOURCE_FIELDS = new HashMap<>(4);

    static {
        // Position-related fields shared by all three source bills.
        Map<String, String> position = new HashMap<>(8);
        position.put("ba_po_adminorgbo", "adminorg");
        position.put("ba_po_companybo", "company");
        position.put("ba_po_positionbo", "position");
        position.put("ba_po_jobbo", "job");
        position.put("ba_po_joblevelbo", "joblevel");
        position.put("ba_po_jobgradebo", "jobgrade");
        // The onboarding mapping adds the entry date on a copy, so the other two bills do not get
        // it.
        Map<String, String> onbrd = new HashMap<>(position);
        onbrd.put("ba_e_entrydate", "entrydate");
        SOURCE_FIELDS.put("hom_onbrdinfo", onbrd);
        SOURCE_FIELDS.put("hdm_regbasebill", position);
        SOURCE_FIELDS.put("hdm_transferapply", position);
    }

    private DecAdjTempFetchDataHelper() {
    }

    /**
     * 按来源单据的字段对照（加上 extFieldMap）从单据数据取人员属性填入 personAttrs：基础资料取 id
     */
    public static Map<String, Object> fetchAndFillPersonAttrs(String curEntity, String sourceEntity, DynamicObject sourceData,
        Map<String, Object> personAttrs, Map<String, String> extFieldMap) {
        if (sourceData == null) {
            return personAttrs;
        }
        // The mapping is copied so the putAll below never alters the static table; an unknown
        // sourceEntity starts empty and uses only extFieldMap.
        Map<String, String> fields = new HashMap<>(SOURCE_FIELDS.getOrDefault(sourceEntity, new HashMap<>(0)));
        // Extra pairs override table pairs for the same field.
        fields.putAll(extFieldMap);
        fields.forEach((field, attr) -> {
            // Fields missing from the bill's entity type are skipped instead of failing.
            DynamicProperty property = sourceData.getDataEntityType().getProperty(field);
            if (property != null) {
                // Base-data fields store their id read through "field.id", while other fields
                // store their raw value; existing entries in personAttrs with the same attribute
                // are overwritten.
                personAttrs.put(attr, property instanceof BasedataProp ? (Object) sourceData.getLong(field + ".id") : sourceData.get(field));
            }
        });
        return personAttrs;
    }
}
