/* 定调薪确认取数配置：取数来源实体的字段类型、名称、引用实体，以及所选字段的行信息 */
package kd.swc.hcdm.business.domain.adjapplication.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;


import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondFieldTypeEnum;

public final class AdjConfirmFetchData {

    private AdjConfirmFetchData() {
    }

    /**
     * codeMap：字段 -> 数据类型编码；nameMap：字段 -> 名称；sourceMap：基础资料字段 -> 引用实体。
     * 分录字段以“分录标识.字段”为键，多选基础资料和分录本身没有类型
     */
    public static Map<String, Map<String, String>> getPropertyClassMap(Map<String, EntityType> entities) {
        // The three maps share the same keys, so every field in codeMap also has a display name in
        // nameMap; sourceMap holds only a subset of them, the base-data fields.
        Map<String, String> codeMap = new HashMap<>(16);
        Map<String, String> nameMap = new HashMap<>(16);
        Map<String, String> sourceMap = new HashMap<>(16);
        boolean head = true;
        for (Map.Entry<String, EntityType> entity : entities.entrySet()) {
            // Only the first entity in the map's iteration order is treated as the head and keeps
            // bare field names; every later entity prefixes its map key and a dot, so a field
            // amount in entity entry becomes entry.amount.
            String prefix = head ? "" : entity.getKey() + ".";
            head = false;
            for (IDataEntityProperty p : entity.getValue().getProperties()) {
                // Properties whose kind typeOf does not map come back null and are left out of all
                // three maps.
                String type = typeOf((DynamicProperty) p);
                if (type != null) {
                    codeMap.put(prefix + p.getName(), type);
                    nameMap.put(prefix + p.getName(), ((DynamicProperty) p).getDisplayName().getLocaleValue());
                    // Only fields mapped to TYPE_ID record their referenced base entity id.
                    if (FetchDataCondFieldTypeEnum.TYPE_ID.getCode().equals(type)) {
                        sourceMap.put(prefix + p.getName(), ((DynamicProperty) p).getBaseEntityId());
                    }
                }
            }
        }
        Map<String, Map<String, String>> map = new HashMap<>(4);
        map.put("codeMap", codeMap);
        map.put("nameMap", nameMap);
        map.put("sourceMap", sourceMap);
        return map;
    }

    /**
     * Maps a platform property kind to a fetch-condition type code; combo and billstatus both
     * become the enum type, and any other kind returns null.
     */
    private static String typeOf(DynamicProperty p) {
        switch (p.getKind()) {
            case "text": return FetchDataCondFieldTypeEnum.TYPE_TEXT.getCode();
            case "decimal": return FetchDataCondFieldTypeEnum.TYPE_NUM.getCode();
            case "date": return FetchDataCondFieldTypeEnum.TYPE_DATE.getCode();
            case "boolean": return FetchDataCondFieldTypeEnum.TYPE_BOOLEAN.getCode();
            case "combo": case "billstatus": return FetchDataCondFieldTypeEnum.TYPE_ENUM.getCode();
            case "basedata": return FetchDataCondFieldTypeEnum.TYPE_ID.getCode();
            case "long": return FetchDataCondFieldTypeEnum.TYPE_LONG.getCode();
            case "integer": return FetchDataCondFieldTypeEnum.TYPE_INTEGER.getCode();
            default: return null;
        }
    }

    /**
     * 字段树选中的字段（“根.字段”，基础资料带 .id）的别名和名称；已选过的、或排除基础资料时的基础资料字段返回 null
     */
    public static Map<String, String> getRowInfo(String fullFieldName, String queryId, List<String> fieldList, boolean isFilterBaseData) {
        // Drops the root segment before the first dot, e.g. root.org.id gives alias org.id and
        // root.entry.amount gives entry.amount; with no dot indexOf returns -1 and the whole name
        // is kept.
        String alias = fullFieldName.substring(fullFieldName.indexOf('.') + 1);
        boolean baseData = alias.endsWith(".id");
        // Base-data fields are looked up without the .id suffix, so org.id is checked as org
        // against the name map.
        String field = baseData ? alias.substring(0, alias.length() - 3) : alias;
        MainEntityType type = EntityMetadataCache.getDataEntityType(queryId);
        Map<String, String> names = getPropertyClassMap(type.getAllEntities()).get("nameMap");
        // The repeat check uses the alias with its .id, so fieldList must hold aliases in that
        // form; a field absent from the entity's name map is rejected too.
        if (!names.containsKey(field) || fieldList.contains(alias) || isFilterBaseData && baseData) {
            return null;
        }
        Map<String, String> row = new HashMap<>(4);
        row.put("fieldAlias", alias);
        row.put("displayName", names.get(field));
        return row;
    }
}
