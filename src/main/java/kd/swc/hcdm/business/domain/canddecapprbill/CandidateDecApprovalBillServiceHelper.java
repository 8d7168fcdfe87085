/*
 * Builds the inputs for standard matching and calculation on candidate salary apply bills, and
 * reads onboarding data for them. Person fields come from hom_onbrdinfo records through
 * ONBRD_FIELDS. Match parameters are keyed by bill id, pay-system source version id and item id
 * through getUnionKey. Each parameter map holds the HEAD_FIELDS values and the pay-system version,
 * plus either an entry row's fields or a newly chosen item. matchStdInfo keeps only items of the
 * bill's salary structure before calling PersonAdjHelper, and calculate passes the same parameter
 * maps on for calculation.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 候选人定薪申请单服务：取入职人员信息、组装匹配与计算参数
 */
public final class CandidateDecApprovalBillServiceHelper {

    /** 申请单人员字段 -> 名称；取自入职信息的同名（或对应）字段 */
    public static final Map<String, String> PERSON_FIELD_NAMES = ImmutableMap.<String, String>builder()
        .put("candidate", "候选人").put("empname", "姓名").put("empnumber", "工号").put("employee", "员工")
        .put("adminorg", "行政组织").put("manageadminorg", "管理行政组织").put("empgroup", "用工关系类型").build();
    /** 申请单人员字段 -> 入职信息字段 */
    private static final Map<String, String> ONBRD_FIELDS = ImmutableMap.<String, String>builder()
        .put("candidate", "candidate").put("empname", "name").put("empnumber", "number").put("employee", "employee")
        .put("adminorg", "ba_po_adminorg").put("manageadminorg", "ba_po_adminorg").put("empgroup", "empgroup").build();

    private CandidateDecApprovalBillServiceHelper() {
    }

    /**
     * 入职信息的人员字段：{"issuccess": "true", "data": {入职信息id: {申请单字段: 值（基础资料为id）}}}
     */
    public static Map<String, Object> getOnbrdInfoProperty(Collection<Long> onBrdInfoIds) {
        // Onboarding ids with no record get no entry in data.
        Map<String, Map<String, Object>> data = new HashMap<>(onBrdInfoIds.size());
        for (DynamicObject onBrd : new SWCDataServiceHelper("hom_onbrdinfo").loadDynamicObjectArray(new QFilter("id", "in", onBrdInfoIds).toArray())) {
            Map<String, Object> person = new LinkedHashMap<>();
            ONBRD_FIELDS.forEach((field, onBrdField) -> {
                Object v = onBrd.get(onBrdField);
                // Base-data values are replaced by their primary key, so adminorg and
                // manageadminorg both receive the ba_po_adminorg id. The LinkedHashMap keeps
                // ONBRD_FIELDS order.
                person.put(field, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            });
            // The id is stored as a string key, so 1001 becomes "1001". Lookups must use
            // String.valueOf.
            data.put(String.valueOf(onBrd.getLong("id")), person);
        }
        Map<String, Object> result = new HashMap<>(2);
        // issuccess is set to the string true, not a Boolean.
        result.put("issuccess", "true");
        result.put("data", data);
        return result;
    }

    /**
     * 已入职候选人的任职：入职信息id -> {"assignment": id, "empposorgrel": id}
     */
    public static Map<Long, Map<String, Long>> getAssignmentAndEmpPosOrgRelIdIdByOnBrdBillId(Set<Long> onBrdBillIds) {
        Map<Long, Map<String, Long>> map = new HashMap<>(onBrdBillIds.size());
        for (DynamicObject onBrd : new SWCDataServiceHelper("hom_onbrdinfo").loadDynamicObjectArray(new QFilter("id", "in", onBrdBillIds).toArray())) {
            Map<String, Long> ids = new HashMap<>(2);
            ids.put("assignment", onBrd.getLong("assignment"));
            ids.put("empposorgrel", onBrd.getLong("empposorgrel"));
            // Keyed by the Long onboarding id, unlike getOnbrdInfoProperty, which uses string
            // keys.
            map.put(onBrd.getLong("id"), ids);
        }
        return map;
    }

    /** 表头中与匹配有关的字段 */
    private static final String[] HEAD_FIELDS = {"org", "country", "salarystructure", "stdscm", "deceffectdate", "salaryadjrsn"};

    public static Date getMaxBsled() {
        // Delegates so callers of this class get the same end date as CandidateSetSalApplyHelper.
        return CandidateSetSalApplyHelper.getMaxBsled();
    }

    public static String getUnionKey(long billId, long stdScmId, long itemId) {
        // Example: bill 1, source version 2 and item 3 give "1_2_3".
        return billId + "_" + stdScmId + "_" + itemId;
    }

    /** 是否已有定薪明细 */
    public static boolean isHasDecInfo(DynamicObject bill, boolean isStdScm) {
        // Only whether the entry has any row decides the result.
        return !bill.getDynamicObjectCollection("entryentity").isEmpty();
    }

    /** 组织、属地、薪酬结构和薪酬体系都已填写才能按体系添加项目 */
    public static boolean isCanAddItem(DynamicObject bill) {
        return bill.get("org") != null && bill.get("country") != null && bill.get("salarystructure") != null && bill.get("stdscm") != null;
    }

    public static Set<Long> getSalStructureIdsFromStdScmDy(DynamicObject stdScmDy) {
        return CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
    }

    /** 有权限组织可用的已审核、可用薪酬结构 */
    public static DynamicObject[] queryHasPermSalStructures(Set<Long> ids, String appId) {
        // Limited to the given ids with status C and enable 1. When the user lacks permission on
        // every org, createorg must also be one of the permitted orgs.
        QFilter filter = new QFilter("id", "in", ids).and("status", "=", "C").and("enable", "=", "1");
        HasPermOrgResult perm = SWCPermissionServiceHelper.getPermOrgs(appId, "hcdm_canddecapprbill", "47156aff000000ac");
        if (!perm.hasAllOrgPerm()) {
            filter.and(new QFilter("createorg", "in", perm.getHasPermOrgs()));
        }
        return new SWCDataServiceHelper("hcdm_salaystructure").loadDynamicObjectArray(filter.toArray());
    }

    /** 申请单id -> 所用薪酬体系版本（体系的当前版本，无版本时为体系本身） */
    public static Map<Long, DynamicObject> getStdScmVersionInfo(List<DynamicObject> bills) {
        Map<Long, DynamicObject> map = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject scm = bill.getDynamicObject("stdscm");
            if (scm != null) {
                long vid = scm.getLong("sourcevid");
                // A sourcevid of 0 means the bill's own pay system is used. Otherwise the record
                // with that id is loaded, with one query per bill. Bills without a pay system get
                // no entry, so get returns null for them.
                map.put(bill.getLong("id"), vid == 0 ? scm : new SWCDataServiceHelper("hcdm_stdscm").loadSingle(vid));
            }
        }
        return map;
    }

    /**
     * 所选行的匹配参数：行的全部字段加表头匹配字段；没有行时为薪酬体系版本中该薪酬结构适用于候选人定薪、可用的全部项目
     */
    public static Map<String, Map<String, Object>> getMatchParams(List<DynamicObject> bills, int[] rows, Set<String> fields) {
        Map<String, Map<String, Object>> params = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // An empty rows array switches from existing rows to parameters for every allowed item
            // of each bill.
            if (rows.length == 0) {
                params.putAll(getMatchParams(java.util.Collections.singletonList(bill), allowedItems(bill)));
                continue;
            }
            List<DynamicObject> entry = bill.getDynamicObjectCollection("entryentity");
            // The same row indexes are applied to every bill, so each index must be valid for each
            // bill's entry.
            for (int index : rows) {
                DynamicObject row = entry.get(index);
                Map<String, Object> map = head(bill);
                // Row properties are copied after the header fields, so a row property with a
                // header field's name overwrites it.
                for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                    map.put(p.getName(), row.get(p.getName()));
                }
                // The key depends on the item, so when two rows on one bill share an item, the
                // later row's map replaces the earlier one.
                params.put(key(bill, row.getLong("standarditem.id")), map);
            }
        }
        return params;
    }

    /** 新选项目的匹配参数 */
    public static Map<String, Map<String, Object>> getMatchParams(List<DynamicObject> bills, Map<Long, ListSelectedRow> items) {
        Map<String, Map<String, Object>> params = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // Only the item ids are used. Each becomes a freshly loaded standard item, with one
            // load per item and bill.
            for (Long itemId : items.keySet()) {
                Map<String, Object> map = head(bill);
                map.put("standarditem", new SWCDataServiceHelper("hsbs_standarditem").loadSingle(itemId));
                params.put(key(bill, itemId), map);
            }
        }
        return params;
    }

    private static Map<Long, ListSelectedRow> allowedItems(DynamicObject bill) {
        Map<Long, ListSelectedRow> items = new LinkedHashMap<>();
        DynamicObject version = getStdScmVersionInfo(java.util.Collections.singletonList(bill)).get(bill.getLong("id"));
        if (version != null) {
            for (DynamicObject e : version.getDynamicObjectCollection("entryentity")) {
                String scope = e.getString("appscope");
                // A row with a null application scope is excluded. The structure id comparison
                // uses the bill's current salarystructure.
                if (scope != null && scope.contains(StdScmItemApplicationScopeEnum.APP_SCOPE_CANDDECAPPR_BILL.getCode())
                    && "1".equals(e.getString("standarditem.enable")) && e.getLong("salstructurent.id") == bill.getLong("salarystructure.id")) {
                    items.put(e.getLong("standarditem.id"), new ListSelectedRow(e.getLong("standarditem.id")));
                }
            }
        }
        return items;
    }

    private static Map<String, Object> head(DynamicObject bill) {
        Map<String, Object> map = new HashMap<>(32);
        for (String f : HEAD_FIELDS) {
            map.put(f, bill.get(f));
        }
        // Puts the pay-system version under PersonAdjHelper.STD_SCM_V. This runs
        // getStdScmVersionInfo again for each parameter map built.
        map.put(PersonAdjHelper.STD_SCM_V, getStdScmVersionInfo(java.util.Collections.singletonList(bill)).get(bill.getLong("id")));
        return map;
    }

    private static String key(DynamicObject bill, long itemId) {
        // Uses the pay system's sourcevid as the middle part of the key.
        return getUnionKey(bill.getLong("id"), bill.getLong("stdscm.sourcevid"), itemId);
    }

    /**
     * Shared settings passed with the parameters to matching and calculation, with baseEntityId
     * fixed to the candidate bill entity.
     */
    public static Map<String, Object> getCommonParams(String opName, Set<String> userFilledFields) {
        Map<String, Object> common = new HashMap<>(4);
        common.put("opName", opName);
        common.put("userFilledFields", userFilledFields);
        common.put("baseEntityId", "hcdm_canddecapprbill");
        return common;
    }

    /** 匹配薪酬标准；项目不在申请单的薪酬结构中时报 ERROR_005 */
    public static void matchStdInfo(List<DynamicObject> bills, Map<String, Map<String, Object>> params, Map<String, Object> commonParams) {
        Map<String, Map<String, Object>> toMatch = new LinkedHashMap<>();
        params.forEach((key, row) -> {
            // The salary structure's item ids are collected for each parameter map. Without a
            // structure the set stays empty, so the row is reported.
            DynamicObject structure = (DynamicObject) row.get("salarystructure");
            Set<Long> items = new HashSet<>();
            if (structure != null) {
                structure.getDynamicObjectCollection("entryentity").forEach(e -> items.add(e.getLong("standarditem.id")));
            }
            // The row's standarditem is converted to an id before it is checked against the
            // structure's items.
            if (items.contains(DynamicObject.toLong(row.get("standarditem")))) {
                toMatch.put(key, row);
            } else {
                // Rows that fail are left out of matching. The message carries the structure name,
                // or an empty string when there is no structure.
                PersonAdjHelper.addMsg(row, PersonAdjBizMsg.ERROR_005, structure == null ? "" : structure.getString("name"));
            }
        });
        // Only rows that passed are matched. toMatch holds the same map objects as params.
        PersonAdjHelper.matchStdTable(toMatch, commonParams);
    }

    public static Map<String, Map<String, Object>> calculate(List<DynamicObject> bills, Map<String, Map<String, Object>> params,
        Map<String, Object> commonParams) {
        // Returns the params object it was given, after PersonAdjHelper.calculate has run on it.
        PersonAdjHelper.calculate(params, commonParams);
        return params;
    }

    public static Map<String, Object> getDynamicObjectDataMap(DynamicObject row, Set<String> fields, DataEntityPropertyCollection properties) {
        Map<String, Object> map = new HashMap<>(fields.size());
        fields.forEach(f -> map.put(f, row.get(f)));
        return map;
    }
}
