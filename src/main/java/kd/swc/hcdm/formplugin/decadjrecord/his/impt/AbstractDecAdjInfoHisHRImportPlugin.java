/*
 * Validates and completes imported salary-adjustment history rows before they are saved, by
 * looking up each person's data and reconciling it with what the spreadsheet supplied.
 * validateAndFillPersonData is the entry point: it keys every row with genMatchKey, builds per-row
 * fetch parameters with getRowInfoMap and shared ones with getCommonParam, and passes both to
 * PersonAdjHelper.queryPersonData. For rows without an adjustment file, the result is then patched
 * from the position-relation record. fileDataToDynamicObject copies looked-up values into fields
 * the user left empty and collects mismatches. compareAndShowTips writes one row-log message per
 * mismatch and drops the conflicting rows from the event arguments, so only consistent rows reach
 * the save operation.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.enums.FetchDataPersonBillParamsEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 定调薪调整历史档案导入插件基类
 */
public class AbstractDecAdjInfoHisHRImportPlugin {

    /**
     * Shared logger, used only to record ids that cannot be parsed as numbers while the mismatch
     * lookups are built.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractDecAdjInfoHisHRImportPlugin.class);

    /**
     * 校验并填充人员相关字段
     *
     * @param args
     * @param useQueryPerson 是否使用档案
     */
    protected void validateAndFillPersonData(final BeforeCallOperationEventArgs args, final ImportLog hrImportLog, final Boolean useQueryPerson) {
        // Rows are read from args here and replaced on args at the end of compareAndShowTips, so
        // this method has to run before the save operation consumes them.
        DynamicObject[] dynamicObjects = args.getDynamicObjects();
        // 导入操作名称
        String opName = ResManager.loadKDString("导入", "AbstractDecAdjInfoHisHRImportPlugin_0",
                "swc-hcdm-opplugin");
        // Key-匹配KEY,Value-导入行数据DTO
        Map<String, DynamicObject> rowDynamictMap = Arrays.
                stream(dynamicObjects).collect(
                        Collectors.toMap(this::genMatchKey, dataEntity -> dataEntity, (a, b) -> b, () -> new HashMap<>(16))
                );
        // Reading the property set from the first row requires at least one row, and every row is
        // expected to share that type; an empty array would throw here.
        DataEntityPropertyCollection dataEntityProp = dynamicObjects[0].getDynamicObjectType().getProperties();
        // Key-匹配KEY,Value-取数参数Map
        Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);
        // Rows that share a match key were collapsed above, with the last one winning. Only that
        // row gets parameters, a lookup and filling. Earlier duplicates stay in args unfilled and
        // are never put in the removed set.
        rowDynamictMap.forEach((key, dataEntity) -> {
            Map<String, Object> temMap = getRowInfoMap(dataEntity, dataEntityProp, opName);
            matchParam.put(key, temMap);
        });
        //需要导入的模板字段
        Set<String> userFilledFields = getUserFilledFields(args, useQueryPerson);
        //公共参数
        Map<String, Object> commonParams = getCommonParam(opName, userFilledFields);
        // 取数
        // Key-匹配KEY,Value-取数结果
        Map<String, Map<String, Object>> personDataMap = PersonAdjHelper.queryPersonData(matchParam, commonParams);
        // 无档案时根据任职经历补充组织、公司、岗位、职位
        queryPersonDataWhenNoAdjFile(personDataMap, commonParams);
        // By this point personDataMap already holds the position-relation values for rows that
        // have no adjustment file.
        fileDataToDynamicObject(rowDynamictMap, personDataMap, userFilledFields, args, hrImportLog);
        // 操作参数设置
        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        // The operation options must contain an entry under this key; without it the calls below
        // throw NullPointerException.
        OperateOption save = operateOptions.get("hcdm_decadjrecord_his");
        // Operation variables take strings, so the boolean is passed as its text form.
        save.setVariableValue("isUseFile", String.valueOf(useQueryPerson));
        // The field set is serialized as a JSON array string for the save operation to read back.
        save.setVariableValue("userFilledFields", JSON.toJSONString(userFilledFields));
        // 标记人员数据已填充
        save.setVariableValue("isFillPersonData", "false");
    }

    /**
     * Returns the fixed set of fields the import template lets users fill. The same set decides
     * which imported values fileDataToDynamicObject keeps instead of overwriting, and it is also
     * sent to the save operation.
     */
    private Set<String> getUserFilledFields(BeforeCallOperationEventArgs args, Boolean useQueryPerson) {
        //需要导入的模板字段
        Set<String> userFilledFields = new HashSet<>(16);
        userFilledFields.add("employee");
        userFilledFields.add("assignment");
        userFilledFields.add("adminorg");
        userFilledFields.add("empposorgrel");
        userFilledFields.add("adjfile");
        userFilledFields.add("adjfilev");
        userFilledFields.add("standarditem");
        userFilledFields.add("startdate");
        userFilledFields.add("enddate");
        return userFilledFields;
    }

    /**
     * Builds the parameters shared by every row in one query. It sets the assignment-based
     * _personPropParamType, while each per-row map from getRowInfoMap carries its own value for
     * that key. A null field set is replaced by an empty set, so this map never holds null for
     * userFilledFields.
     */
    protected Map<String, Object> getCommonParam(String opName, Set<String> userFilledFields) {
        Map<String, Object> commonParam = new HashMap<>(16);
        //基础实体id
        commonParam.put("baseEntityId", "hcdm_decadjrecord");
        //用户填写的字段
        commonParam.put("userFilledFields", userFilledFields == null ? new HashSet<>(16) : userFilledFields);
        //适用表
        commonParam.put("excTableId", null);
        //业务日期
        commonParam.put("rateDate", null);
        //操作名称
        commonParam.put("opName", opName);
        //适用表名称
        commonParam.put("excTableName", null);
        commonParam.put("isIgnorePermValidate", true);
        // 归属类型
        commonParam.put("attributionType", AdjAttributionTypeEnum.ADJATTRTYPE.getCode());
        //人员属性获取类型：依据分配
        commonParam.put("_personPropParamType", FetchDataPersonBillParamsEnum.PARAM_ASSIGN.getCode());
        //定调薪获取数据类型
        commonParam.put("_decAdjFetchDataType", FetchDataTypeEnum.DECADJ_FETCHDATA_TYPE.getCode());
        return commonParam;
    }

    /**
     * 无档案时根据任职经历补充组织、公司、岗位、职位
     *
     * @param matchParam     定调薪DTO集合
     */
    private void queryPersonDataWhenNoAdjFile(Map<String, Map<String, Object>> matchParam, Map<String, Object> commonParams) {
        // key:rowKey, value:empPosOrgRelId
        Map<String, Long> matchKeyEmpPosMap = new HashMap<>(16);
        // Collects only results that have no adjustment file (id null or 0) but do have a position
        // relation. Example: adjfile 0 with empposorgrel 501 is collected; adjfile 300 is skipped
        // whatever its relation is.
        for (Map.Entry<String, Map<String, Object>> matchParamMapEntry : matchParam.entrySet()) {
            Map<String, Object> dataMap = matchParamMapEntry.getValue();
            Long adjFileBoId = MapUtils.getLong(dataMap, "adjfile");
            Long empPosOrgRelId = MapUtils.getLong(dataMap, "empposorgrel");
            if ((adjFileBoId != null && adjFileBoId != 0) || empPosOrgRelId == null || empPosOrgRelId == 0) {
                continue;
            }
            matchKeyEmpPosMap.put(matchParamMapEntry.getKey(), empPosOrgRelId);
        }
        if (!matchKeyEmpPosMap.isEmpty()) {
            // All collected relation ids go into one batched query instead of one query per row.
            SWCDataServiceHelper conService = new SWCDataServiceHelper("hsbs_empposorgrel");
            QFilter filter = new QFilter("id", "in", matchKeyEmpPosMap.values());
            DynamicObject[] empPosOrgRelDys = conService.queryOriginalArray("id, adminorg, position, job, company"
                    , filter.toArray());
            // Results are keyed by their id so each row can find its relation; duplicate ids keep
            // the later record.
            Map<Long, DynamicObject> empPosOrgRelDyMap = Arrays.stream(empPosOrgRelDys).collect(
                    Collectors.toMap(empPosOrgRelDy -> empPosOrgRelDy.getLong("id"),
                            empPosOrgRelDy -> empPosOrgRelDy,
                            (a, b) -> b, () -> new HashMap<>(16))
            );
            // The second pass writes organization, company, position and job into the same result
            // maps in place, overwriting any values the helper returned for those keys. Rows whose
            // relation id matched no record are left unchanged.
            for (Map.Entry<String, Map<String, Object>> matchParamMapEntry : matchParam.entrySet()) {
                Long empPosOrgRelId = matchKeyEmpPosMap.get(matchParamMapEntry.getKey());
                if (empPosOrgRelId == null) {
                    continue;
                }
                DynamicObject empPosOrgRelDy = empPosOrgRelDyMap.get(empPosOrgRelId);
                if (empPosOrgRelDy == null) {
                    continue;
                }
                Map<String, Object> dataMap = matchParamMapEntry.getValue();
                // Values are stored as Long, which fileDataToDynamicObject handles in its Long
                // branch for base-data fields.
                dataMap.put("adminorg", empPosOrgRelDy.getLong("adminorg"));
                dataMap.put("company", empPosOrgRelDy.getLong("company"));
                dataMap.put("position", empPosOrgRelDy.getLong("position"));
                dataMap.put("job", empPosOrgRelDy.getLong("job"));
            }
        }
    }

    /**
     * 数据填充
     *
     * @param rowDynamictMap 匹配KEY和行对象Map
     * @param personDataMap  定调薪DTO集合
     * @param userFilledFields 用户填写的字段
     */
    private void fileDataToDynamicObject(Map<String, DynamicObject> rowDynamictMap,
                                         Map<String, Map<String, Object>> personDataMap,
                                         Set<String> userFilledFields,
                                         BeforeCallOperationEventArgs args,
                                         ImportLog hrImportLog) {
        // Field metadata comes from the history entity, so result keys that are not properties of
        // it are ignored below.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcdm_decadjrecord_his");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<ImportBillData> importBillDatas = args.getImportBillDatas();
        // Without the raw import data nothing is filled, no mismatch is collected and
        // compareAndShowTips never runs, so args keeps every row.
        if (importBillDatas == null) {
            return;
        }

        // 将导入错误数据与原始数据关联
        Map<Long, ImportBillData> importBillDataMap = new HashMap<>(16);

        // 导入前需要被剔除的数据
        Set<DynamicObject> removed = new HashSet<>(16);

        // Indexed by primary key so each row object can find its raw record by id. The key must be
        // a Long, or the cast throws ClassCastException.
        for (ImportBillData importBillData : importBillDatas) {
            importBillDataMap.put((Long) importBillData.getPkId(), importBillData);
        }

        // Key-原始导入数据，Value-字段标识与不符信息
        Map<ImportBillData, Map<String, Map<String, Object>>> importBillDataPersonInfoMap =
                new HashMap<>(16);

        rowDynamictMap.forEach((key, dataEntity) -> {
            // Recomputes the key the map was built with, so it equals key unless the row changed
            // since the map was built.
            String matchKey = genMatchKey(dataEntity);

            // 选中档案VO
            Map<String, Object> personInfoMap = personDataMap.get(matchKey);
            // Rows for which the helper returned nothing are neither filled nor validated, and
            // they stay in the import.
            if (personInfoMap == null) {
                return;
            }

            // The row id is the link to the raw import record. Rows with no raw record or no raw
            // data are skipped as well.
            long id = dataEntity.getLong("id");

            ImportBillData importBillData = importBillDataMap.get(id);
            if (importBillData == null) {
                return;
            }
            JSONObject data = importBillData.getData();
            if (data == null) {
                return;
            }
            // Holds the values as they appear in the spreadsheet JSON under the history entity;
            // the looked-up values are compared against these below.
            JSONObject hisObject = data.getJSONObject("hcdm_decadjrecord_his");

            // One field-to-mismatch map per import record. An empty inner map is created for every
            // processed field, and compareAndShowTips skips the empty ones.
            Map<String, Map<String, Object>> baseDataErrorMap = importBillDataPersonInfoMap.
                    computeIfAbsent(importBillData, item -> new HashMap<>(16));

            for (Map.Entry<String, Object> entry : personInfoMap.entrySet()) {
                String fieldKey = entry.getKey();
                DynamicProperty property = (DynamicProperty) properties.get(fieldKey);
                // 定调薪中不存在的字段
                if (property == null) {
                    continue;
                }
                // 只填充业务人员未主动填写的字段
                if (userFilledFields.contains(fieldKey) && null != dataEntity.get(fieldKey)) {
                    continue;
                }

                LocaleString displayName = property.getDisplayName();
                // Falls back to the property's internal name when no display name is defined, so
                // messages still carry a label.
                String fieldName = displayName == null ? property.getName() : displayName.getLocaleValue();

                // 查询到的值，字段类型基础资料，则该类型为Long或者String
                Object queryDataValue = personInfoMap.get(fieldKey);

                // Created before the type check so the base-data branch can record into it; for
                // other types the map stays empty.
                Map<String, Object> fieldErrorMap = baseDataErrorMap.computeIfAbsent(fieldKey, item -> new HashMap<>(16));

                // For base-data fields the imported value is a JSON object carrying an id and a
                // $imptattr entry that names which of its keys holds the text the user typed.
                if (property instanceof BasedataProp) {
                    // 导入数据中已存在的值
                    JSONObject existFieldValue = hisObject.getJSONObject(fieldKey);

                    // A mismatch needs both sides to have an id and the imported id to differ from
                    // the looked-up one as text, ignoring case. Example: imported "100" with
                    // looked-up 200L compares "100" against "200", so the row is removed and the
                    // details are kept. Imported "200", or no imported id, sets the looked-up
                    // value instead.
                    if (existFieldValue != null && queryDataValue != null
                            && SWCStringUtils.isNotEmpty(existFieldValue.getString("id"))
                            && !existFieldValue.getString("id").equalsIgnoreCase(String.valueOf(queryDataValue))) {
                        // No message is written here. The details go into fieldErrorMap, and
                        // compareAndShowTips later fetches the looked-up record's display text
                        // with one query per entity.
                        removed.add(dataEntity);
                        String importText = existFieldValue.getString(existFieldValue.getString("$imptattr"));

                        fieldErrorMap.put("impAttr", existFieldValue.getString("$imptattr"));
                        fieldErrorMap.put("importText", importText);
                        fieldErrorMap.put("entityId", ((BasedataProp)property).getBaseEntityId());
                        fieldErrorMap.put("queryDataId", queryDataValue);
                        fieldErrorMap.put("fieldName", fieldName);
                    } else {
                        // Normalizes the looked-up id to Long whether it arrived as a String, Long
                        // or Integer. It sets both the reference and the companion _id property.
                        // Any other type, including null, leaves the field as imported. An id of 0
                        // gives a null reference through getDynamicObjectById, and a non-numeric
                        // String throws NumberFormatException.
                        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                        if (queryDataValue instanceof String) {
                            Long id1 = Long.valueOf((String) queryDataValue);
                            dataEntity.set(fieldKey, getDynamicObjectById(baseEntityId, id1));
                            dataEntity.set(fieldKey + "_id", id1);
                        } else if (queryDataValue instanceof Long) {
                            dataEntity.set(fieldKey, getDynamicObjectById(baseEntityId, (Long) queryDataValue));
                            dataEntity.set(fieldKey + "_id", queryDataValue);
                        } else if (queryDataValue instanceof Integer) {
                            Long id1 = Long.valueOf(String.valueOf(queryDataValue));
                            dataEntity.set(fieldKey, getDynamicObjectById(baseEntityId, id1));
                            dataEntity.set(fieldKey + "_id", id1);
                        }
                    }
                } else if (property instanceof MulBasedataProp) {
                    // A null result clears the field; otherwise the value is treated as a List of
                    // Long ids.
                    if (queryDataValue == null) {
                        dataEntity.set(fieldKey, null);
                    } else {
                        List<Long> mulBaseDataEditIds = (List<Long>) queryDataValue;

                        String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();

                        // New entries are appended to the collection already on the row, and each
                        // entry wraps one referenced object under fbasedataid.
                        DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(fieldKey);
                        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();

                        for (Long mulBaseDataEditId : mulBaseDataEditIds) {
                            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);

                            DynamicObject baseDataDy = getDynamicObjectById(baseEntityId, mulBaseDataEditId);

                            mulBasedataDy.set("fbasedataid", baseDataDy);

                            dyColl.add(mulBasedataDy);
                        }

                        dataEntity.set(fieldKey, dyColl);
                    }
                } else if (property instanceof DateProp) {
                    // Timestamp values are turned into a plain Date first; a result that is not a
                    // date leaves the field as imported. The comparison is by day only, so a time
                    // part on either side does not cause a mismatch.
                    Date existFieldValue = hisObject.getDate(fieldKey);
                    Date queryDate = null;
                    if (queryDataValue instanceof java.sql.Timestamp) {
                        queryDate = new Date(((Timestamp) queryDataValue).getTime());
                    } else if (queryDataValue instanceof Date) {
                        queryDate = (Date) queryDataValue;
                    }

                    if (queryDate == null) {
                        continue;
                    }

                    // A day difference removes the row and logs the message at once, showing both
                    // dates. Otherwise the looked-up value is stored in its original type.
                    if (existFieldValue != null && !SWCDateTimeUtils.dayEquals(existFieldValue, queryDate)) {
                        removed.add(dataEntity);
                        writeErrorMsg(importBillData, hrImportLog, ResManager.loadKDString(
                                "{0}：{1}与档案内{2}：{3}不符。",
                                "AbstractDecAdjInfoHisHRImportPlugin_1", "swc-hcdm-formplugin",
                                fieldName, SWCDateTimeUtils.formatDate(existFieldValue),
                                fieldName, SWCDateTimeUtils.formatDate(queryDate)));
                    } else {
                        dataEntity.set(fieldKey, queryDataValue);
                    }
                } else if (property instanceof DateTimeProp) {
                    // Date-time fields use the same conversion as date fields, but the comparison
                    // covers the full value rather than only the day.
                    Date existFieldValue = hisObject.getDate(fieldKey);
                    Date queryDate = null;
                    if (queryDataValue instanceof java.sql.Timestamp) {
                        queryDate = new Date(((Timestamp) queryDataValue).getTime());
                    } else if (queryDataValue instanceof Date) {
                        queryDate = (Date) queryDataValue;
                    }

                    if (queryDate == null) {
                        continue;
                    }

                    if (existFieldValue != null && !existFieldValue.equals(queryDataValue)) {
                        removed.add(dataEntity);
                        writeErrorMsg(importBillData, hrImportLog, ResManager.loadKDString(
                                "{0}：{1}与档案内{2}：{3}不符。",
                                "AbstractDecAdjInfoHisHRImportPlugin_1", "swc-hcdm-formplugin",
                                fieldName, SWCDateTimeUtils.format(existFieldValue),
                                fieldName, SWCDateTimeUtils.format(queryDate)));
                    } else {
                        dataEntity.set(fieldKey, queryDataValue);
                    }
                } else {
                    String existFieldValue = hisObject.getString(fieldKey);
                    if (existFieldValue != null && !existFieldValue.equals(queryDataValue)) {
                        removed.add(dataEntity);
                        writeErrorMsg(importBillData, hrImportLog, ResManager.loadKDString(
                                "{0}：{1}与档案内{2}：{3}不符。",
                                "AbstractDecAdjInfoHisHRImportPlugin_1", "swc-hcdm-formplugin",
                                fieldName, existFieldValue,
                                fieldName, queryDataValue));
                    } else {
                        dataEntity.set(fieldKey, queryDataValue);
                    }
                }
            }
        });


        // 显示前后不一致的数据
        compareAndShowTips(args, hrImportLog, importBillDataPersonInfoMap, removed);
    }

    /**
     * 提示基础资料字段导入值与档案值不符，并剔除不符的数据
     *
     * @param importBillDataPersonInfoMap 导入数据对应的字段不符信息
     */
    private void compareAndShowTips(BeforeCallOperationEventArgs args, ImportLog hrImportLog, Map<ImportBillData, Map<String, Map<String, Object>>> importBillDataPersonInfoMap, Set<DynamicObject> removed) {
        // Entity -> 查询参数 Map
        Map<String, Map<String, Object>> queryParamMap = new HashMap<>(16);
        // The first pass groups mismatches by base-data entity so each entity is queried once. For
        // each entity it records the fields to select and the set of looked-up ids.
        importBillDataPersonInfoMap.forEach((importBillData, personInfoMap) -> {
            if (personInfoMap == null) {
                return;
            }
            personInfoMap.forEach((filedNumber, fieldErrorMap) -> {
                // Skips the empty maps created for fields that matched or were not base data.
                if (CollectionUtils.isEmpty(fieldErrorMap)) {
                    return;
                }
                String entityId = MapUtils.getString(fieldErrorMap, "entityId");
                Map<String, Object> tempMap = queryParamMap.computeIfAbsent(entityId, item -> new HashMap<>(16));

                // Every import attribute seen for an entity is added to that entity's queryFields,
                // so each mismatch can read its own attribute from the query result.
                String impAttr = MapUtils.getString(fieldErrorMap, "impAttr");
                // queryFields
                Set<String> queryAttrs = (Set<String>) tempMap.computeIfAbsent("queryAttrs", item -> new HashSet<>(4));
                queryAttrs.add(impAttr);
                tempMap.put("queryFields", "id," + String.join(",", queryAttrs));

                Object queryDataId = MapUtils.getObject(fieldErrorMap, "queryDataId");
                // Ids are normalized to Long to match the ids of the query results. Example: "200"
                // becomes 200L. A value that cannot be parsed, such as "abc", stays as it was and
                // is only logged.
                try {
                    queryDataId = Long.valueOf(String.valueOf(queryDataId));
                } catch (NumberFormatException ex) {
                    LOGGER.info("number format exception {}", queryDataId, ex);
                }
                // queryDataIds
                Set<Object> queryDataIds = (Set<Object>) tempMap.computeIfAbsent("queryDataIds", item -> new HashSet<>(10));
                queryDataIds.add(queryDataId);
            });
        });

        Map<String, Map<Object, DynamicObject>> queryDataMap = new HashMap<>(16);
        queryParamMap.forEach((entityId, queryParam) -> {
            String queryFields = MapUtils.getString(queryParam, "queryFields");
            Set<Object> queryDataIds = (Set<Object>) queryParam.get("queryDataIds");
            // Entities with no id, no fields or no ids are not queried, and their messages later
            // fall back to showing the raw id.
            if (SWCStringUtils.isEmpty(entityId) || SWCStringUtils.isEmpty(queryFields) || CollectionUtils.isEmpty(queryDataIds)) {
                return;
            }

            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(entityId);
            DynamicObject[] dynamicObjects = swcDataServiceHelper.queryOriginalArray(
                    queryFields,
                    new QFilter[]{new QFilter("id", "in", queryDataIds)}
            );

            // Results are keyed by the id each record returns; duplicate ids keep the first
            // record.
            queryDataMap.put(entityId, Arrays.stream(dynamicObjects).collect(
                    Collectors.toMap(item -> item.get("id"), Function.identity(), (first, second) -> first)));
        });

        // Uses the same template as the date messages, filled as field name, imported text, field
        // name, looked-up text.
        String tipsTpl = ResManager.loadKDString(
                "{0}：{1}与档案内{2}：{3}不符。",
                "AbstractDecAdjInfoHisHRImportPlugin_1", "swc-hcdm-formplugin");
        // The second pass writes one row-log message for each mismatched field of each import
        // record.
        importBillDataPersonInfoMap.forEach((importBillData, personInfoMap) -> {
            // 遍历每一行数据
            personInfoMap.
                    forEach(
                            (filedNumber, fieldErrorMap) -> {
                                if (CollectionUtils.isEmpty(fieldErrorMap)) {
                                    return;
                                }
                                String entityId = MapUtils.getString(fieldErrorMap, "entityId");
                                Object queryDataId = MapUtils.getObject(fieldErrorMap, "queryDataId");
                                String fieldName = MapUtils.getString(fieldErrorMap, "fieldName");
                                String importText = MapUtils.getString(fieldErrorMap, "importText");
                                String impAttr = MapUtils.getString(fieldErrorMap, "impAttr");

                                Map<Object, DynamicObject> queryEntityDataMap =
                                        (Map<Object, DynamicObject>) MapUtils.getObject(queryDataMap, entityId, Collections.emptyMap());

                                // When the record was not found, or its entity was not queried,
                                // the message shows the looked-up id instead of its text. Example:
                                // id 200 found gives the record's value of the import attribute;
                                // id 200 not found gives "200".
                                DynamicObject queryData = queryEntityDataMap.get(queryDataId);

                                writeErrorMsg(importBillData, hrImportLog, MessageFormat.format(tipsTpl,
                                        fieldName,
                                        importText,
                                        fieldName,
                                        queryData == null ? queryDataId : queryData.getString(impAttr)
                                ));
                            });
                });


        // 重置导入对象
        DynamicObject[] dynamicObjects = args.getDynamicObjects();
        // Keeps the original order and drops every row put in removed by fileDataToDynamicObject.
        // The filtered array replaces the one on args, so the operation receives only the
        // remaining rows.
        List<DynamicObject> result = Arrays.stream(dynamicObjects).
                filter(data -> !removed.contains(data)).collect(Collectors.toList());
        args.setDynamicObjects(result.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the per-row parameters for PersonAdjHelper.queryPersonData: referenced ids, display
     * values of the referenced data, the two dates and the operation name. A property is read only
     * when the row's type has it, so a template without assignment, for example, simply omits that
     * key.
     */
    protected Map<String, Object> getRowInfoMap(DynamicObject dataEntity, DataEntityPropertyCollection dataEntityProp, String opName) {
        // 取数所需参数
        Map<String, Object> temMap = new HashMap<>(16);
        Long adjFileId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "adjfile");
        // 人员档案ID
        temMap.put("adjfile", adjFileId);
        // 有档案按档案取数，否则按分配取数
        if (adjFileId != 0L) {
            temMap.put("_personPropParamType", FetchDataPersonBillParamsEnum.PARAM_ADJFILE.getCode());
        } else {
            temMap.put("_personPropParamType", FetchDataPersonBillParamsEnum.PARAM_ASSIGN.getCode());
        }

        if (dataEntityProp.get("employee") != null) {
            // 员工
            temMap.put("employee.name", dataEntity.getString("employee.name"));
            temMap.put("employee.empnumber", dataEntity.getString("employee.empnumber"));
        }

        if (dataEntityProp.get("standarditem") != null) {
            // 标准项目
            temMap.put("standarditem.name", dataEntity.getString("standarditem.name"));
        }
        if (dataEntityProp.get("adminorg") != null) {
            // 管理组织
            temMap.
                    put("adminorg.name", dataEntity.getString("adminorg.name"));
        }

        if (dataEntityProp.get("standarditem") != null) {
            // 标准项目
            temMap.put("standarditem", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "standarditem"));
        }
        if (dataEntityProp.get("startdate") != null) {
            // 目标始日期
            temMap.put("startdate", dataEntity.getDate("startdate"));
        }
        if (dataEntityProp.get("enddate") != null) {
            // 目标迄日期
            temMap.put("enddate", dataEntity.getDate("enddate"));
        }
        if (dataEntityProp.get("employee") != null) {
            // 员工
            temMap.put("employee", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "employee"));
        }
        if (dataEntityProp.get("assignment") != null) {
            // 分配
            temMap.put("assignment", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "assignment"));
        }
        if (dataEntityProp.get("empposorgrel") != null) {
            // 任职经历
            temMap.put("empposorgrel", CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "empposorgrel"));
        }

        // 操作名称
        temMap.put("_operateName", opName);
        return temMap;
    }

    /**
     * 人员信息唯一键
     *
     * @param dataEntity
     * @return
     */
    protected String genMatchKey(DynamicObject dataEntity) {
        // The key joins employee id, adjustment file id, standard item id and start date (day
        // precision) with '#'. Example: employee 1001, file 0 and item 2002 give "1001#0#2002#"
        // followed by the start date as yyyy-MM-dd. Two rows for the same person and item on the
        // same day therefore collide, and only the last one is processed.
        Long employeeId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "employee");
        Long adjFileId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "adjfile");
        Long standardItemId = CommonHcdmBizHelper.tryGetIdFromDynamicObject(dataEntity, "standarditem");
        Date startDate = dataEntity.getDate("startdate");
        return String.join("#", String.valueOf(employeeId), String.valueOf(adjFileId), String.valueOf(standardItemId),
                SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
    }

    /**
     * 按id构造基础资料对象，id为空或0时返回null
     *
     * @param entityName
     * @param id
     * @return
     */
    private DynamicObject getDynamicObjectById(String entityName, Long id) {
        // Builds an object of the entity type that carries only the id, without reading the
        // database. A null or 0 id gives null, which clears the reference. The metadata is looked
        // up even in that case.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return id == null || id == 0 ? null : new DynamicObject(type, id);
    }

    /**
     * 写入行错误日志
     *
     * @param importBillData
     * @param importLog
     * @param errorMsg
     */
    private void writeErrorMsg(ImportBillData importBillData, ImportLog importLog, String errorMsg) {
        // Records the message against the sheet and row range of the import record, so it appears
        // next to the spreadsheet rows it refers to.
        importLog.writeRowLog(
                importBillData.getSheetName(),
                importBillData.getStartIndex(),
                importBillData.getEndIndex(),
                errorMsg
        );
    }
}
