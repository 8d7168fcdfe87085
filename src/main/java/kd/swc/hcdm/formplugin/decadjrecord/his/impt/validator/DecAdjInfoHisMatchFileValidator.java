/*
 * Checks rows from a historical salary-adjustment import and links each one to a single salary
 * file and its version. createMatchFileParam turns each usable row into a parameter map keyed by
 * the row's list position. PersonAdjHelper then finds the candidate files for each row.
 * carateMatchVersionParam splits each row into one entry per candidate file, and matchFileVersion
 * looks up a file version for each entry. validate then gathers the results for each row: it
 * writes an error when no version or more than one version matched. Otherwise it stores the ids in
 * the row's map and puts the matched objects into the shared relFieldMap.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his.impt.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 历史数据导入-定调薪档案匹配
 *
 */
public class DecAdjInfoHisMatchFileValidator extends AbstractValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(DecAdjInfoHisMatchFileValidator.class);

    /**
     * Output shared with the caller, keyed by import row. For each resolved row it holds the
     * matched version under "adjfilev" and the file under "adjfile", but only for fields the user
     * left empty.
     */
    private Map<ImportBillData, Map<String, Object>> relFieldMap;

    public DecAdjInfoHisMatchFileValidator(Map<ImportBillData, Map<String, Object>> relFieldMap){
        this.relFieldMap = relFieldMap;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * The steps must run in this order, because each helper reads the keys the previous one wrote
     * into the row maps, such as "$_adjFileList" from matchFileBoid.
     */
    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // 1 构建行号-匹配参数 map
        Map<String, Map<String, Object>> param = createMatchFileParam(list, importLog);
        // 2 构建匹配档案需要的参数
        Map<String, Object> commonParam = getCommonParam();
        //匹配定调薪档案boid
        PersonAdjHelper.matchFileBoid(param, commonParam);
        // 3 匹配档案版本，index-version
        Map<String, Map<String, Object>> matchVersionParam = carateMatchVersionParam(param, commonParam, importLog);
        //需注意，返回的adjFileVersionIndexMap需要根据key取，不能直接遍历
        Map<String, DynamicObject> adjFileVersionIndexMap = matchFileVersion(matchVersionParam, list, importLog);
        //生成错误消息
        Map<String, List<String>> errorMsgListMap = generateErrorMsgList(matchVersionParam);
        // 4 数据回写
        param.forEach((key, dataMap) -> {
            // Rows with no candidate files get no message here; any error for them was already
            // written in carateMatchVersionParam or by the helper.
            List<DynamicObject> adjFileList = (List<DynamicObject>) MapUtils.getObject(dataMap, "$_adjFileList", Collections.emptyList());
            if(CollectionUtils.isEmpty(adjFileList)){
                return;
            }
            // 当前分组key下匹配到的档案版本集合
            List<DynamicObject> tempMatchVersionObjectList = new ArrayList<>(10);
            Map<Long, DynamicObject> fileBoIdMap = new HashMap<>(adjFileList.size());
            Set<String> errorMsgKeySet = new HashSet<>(16);
            //从param，某个分组下的adjFileList，adjFileVersionIndexMap中取出匹配到的档案版本信息
            for (DynamicObject dynamicObject : adjFileList) {
                long adjFileBoId = dynamicObject.getLong("id");
                fileBoIdMap.put(adjFileBoId, dynamicObject);
                // Must match the "row#fileId" key built in carateMatchVersionParam, for example
                // "3#1001". Both the version map and the error map are looked up with this key.
                String groupKey = String.join("#", key, String.valueOf(adjFileBoId));
                errorMsgKeySet.add(groupKey);
                DynamicObject matchVersionObject = adjFileVersionIndexMap.get(groupKey);
                if(matchVersionObject == null){
                    continue;
                }
                tempMatchVersionObjectList.add(matchVersionObject);
            }
            //未匹配到档案版本时错误信息写入importLog
            ImportBillData importBillData = (ImportBillData) MapUtils.getObject(dataMap, "_importData");
            // No candidate file had a matching version, so the backend messages collected for each
            // of this row's candidate keys are written to the log.
            if(CollectionUtils.isEmpty(tempMatchVersionObjectList)) {
                boolean errorWritten = false;
                if (!CollectionUtils.isEmpty(errorMsgKeySet)) {
                    for (String msgKey : errorMsgKeySet) {
                        List<String> strings = errorMsgListMap.get(msgKey);
                        if (CollectionUtils.isEmpty(strings)) {
                            continue;
                        }
                        for (String error : strings) {
                            writeErrorMsg(importBillData, importLog, error);
                            errorWritten = true;
                        }
                    }
                }
                if (!errorWritten) {
                    writeErrorMsg(importBillData, importLog, ResManager.loadKDString("当前生效日期下没有匹配到有效的档案版本，请调整生效日期。", "DecAdjInfoHisMatchFileValidator_0", "swc-hcdm-formplugin", new Object[0]));
                }
                return;
            }
            //匹配到多个档案版本时报错
            if (tempMatchVersionObjectList.size() > 1) {
                writeErrorMsg(importBillData, importLog,
                    ResManager.loadKDString("系统中存在多份定调薪档案，历史数据导入需关联其中一份档案，请填写档案编号。", "DecAdjInfoHisMatchFileValidator_0", "swc-hcdm-formplugin", new Object[0]));
                return;
            }

            //填充档案版本、档案id
            DynamicObject matchResult = tempMatchVersionObjectList.get(0);
            // The row map gets the version id as "adjfilev" and the version's boid as "adjfile",
            // so both ids come from the same matched version.
            dataMap.put("adjfilev", matchResult.getLong("id"));
            long boid = matchResult.getLong("boid");
            dataMap.put("adjfile", boid);

            // The key is the row's position in list (see createMatchFileParam), so parsing it
            // gives back the same ImportBillData this row map was built from.
            Map<String, Object> relMap = relFieldMap.computeIfAbsent(list.get(Integer.parseInt(key)), item -> new HashMap<>(16));
            //用户未填写时回填关联字段
            if (!isUserFilled(importBillData, "adjfilev")) {
                relMap.put("adjfilev", matchResult);
            }

            if (!isUserFilled(importBillData, "adjfile")) {
                // fileBoIdMap is keyed by the candidate files' "id", so this finds the file object
                // whose id equals the version's boid.
                relMap.put("adjfile", fileBoIdMap.get(boid));
            }
        });
    }

    /**
     * Returns true only when the row's JSON has hcdm_decadjrecord_his, then fieldKey, then a
     * non-empty "id". Any missing level counts as not filled.
     */
    private boolean isUserFilled(ImportBillData importBillData, String fieldKey) {
        if (importBillData == null || SWCStringUtils.isEmpty(fieldKey)) {
            return false;
        }
        JSONObject data = importBillData.getData();
        if (data == null) {
            return false;
        }
        JSONObject hisObject = data.getJSONObject("hcdm_decadjrecord_his");
        if (hisObject == null) {
            return false;
        }
        JSONObject jsonObject = hisObject.getJSONObject(fieldKey);
        if (jsonObject == null) {
            return false;
        }
        String id = jsonObject.getString("id");
        return !SWCStringUtils.isEmpty(id);
    }

    /**
     * For each row, writes the BIZ_TIPS-level messages from the helper as one error joined by line
     * separators, and that row is then left out. Every other row is copied once for each candidate
     * file, with "adjfile" set to that file's id. For example, row "2" with files 11 and 12 gives
     * the keys "2#11" and "2#12".
     */
    private Map<String, Map<String, Object>> carateMatchVersionParam(Map<String, Map<String, Object>> param, Map<String, Object> commonParam, ImportLog importLog) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        Map<String, List<String>> errorMsg = PersonAdjHelper.generateErrorMsg(param, commonParam, "hcdm_decadjrecord", PersonAdjMsgShowPriority.BIZ_TIPS.getLevel());
        param.forEach((key, dataMap) -> {
            List<String> msgList = errorMsg.getOrDefault(key, Collections.emptyList());
            //以换行符隔开
            if(!CollectionUtils.isEmpty(msgList)) {
                ImportBillData importBillData = (ImportBillData) MapUtils.getObject(dataMap, "_importData");
                writeErrorMsg(importBillData, importLog, msgList.stream().collect(Collectors.joining(System.lineSeparator())));
                return;
            }
            List<DynamicObject> adjFileList = (List<DynamicObject>) MapUtils.getObject(dataMap, "$_adjFileList", Collections.emptyList());
            if(CollectionUtils.isEmpty(adjFileList)){
                return;
            }
            for (DynamicObject dynamicObject : adjFileList) {
                long adjFileId = dynamicObject.getLong("id");
                // Each candidate needs its own copy, because the loop overwrites "adjfile" and one
                // shared map would keep only the last file id.
                HashMap<String, Object> tempMap = new HashMap<>(dataMap);
                tempMap.put("adjfile", adjFileId);
                result.put(String.join("#", key, String.valueOf(adjFileId)), tempMap);
            }
        });
        return result;
    }

    /**
     * Uses the BACKEND level, and the keys are the composite "row#fileId" keys, so validate can
     * report the messages for each candidate file.
     */
    private Map<String, List<String>> generateErrorMsgList(Map<String, Map<String, Object>> matchFileBoidResult) {
        return PersonAdjHelper.generateErrorMsg(matchFileBoidResult, getCommonParam(),
                "hcdm_decadjrecord", PersonAdjMsgShowPriority.BACKEND.getLevel(), PersonAdjMsgShowPriority.BACKEND.getLevel());
    }

    /**
     * 获取PersonAdjHelper matchFileBoid需要的参数
     */
    private Map<String, Object> getCommonParam() {
        // Each call builds a new mutable map, so no map instance is shared between the helper
        // calls.
        Map<String, Object> commonParams = new HashMap<String, Object>(ImmutableMap.of(
                "baseEntityId", "hcdm_decadjrecord",
                "userFilledFields", Collections.emptySet(),
                "opName", ""));
        return commonParams;
    }

    /**
     * 构造匹配定调薪档案参数
     */
    private Map<String, Map<String, Object>> createMatchFileParam(List<ImportBillData> importBillDataList, ImportLog importLog) {
        // LinkedHashMap keeps rows in list order, and the key String.valueOf(i) is the list index,
        // which validate parses back.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        Date maxEffEndDate = HisModelServiceHelper.getSysMaxEffEndDate();
        Set<Integer> errorRowSet = DecAdjCommonImportHelper.getErrorRowSet(importLog);
        for (int i = 0; i < importBillDataList.size(); i++) {
            ImportBillData importBillData = importBillDataList.get(i);
            // Rows that already have a logged error, identified by start index, are not matched
            // again.
            if(errorRowSet.contains(importBillData.getStartIndex())){
                continue;
            }
            JSONObject data = importBillData.getData();
            if (data == null) {
                continue;
            }
            JSONObject hisJsonObject = data.getJSONObject("hcdm_decadjrecord_his");
            if(hisJsonObject == null){
                continue;
            }
            // 生效日期
            Date startdate = parseDate(hisJsonObject, "startdate");
            JSONObject adjFile = hisJsonObject.getJSONObject("adjfile");
            // A row without a readable start date is skipped silently. It gets no entry, so no
            // error is written for it here.
            if(startdate == null){
                continue;
            }
            Map<String, Object> dataMap = result.computeIfAbsent(String.valueOf(i), item-> new HashMap<>(16));
            dataMap.put("employee", parseObjectIdFromJsonObject(hisJsonObject, "employee"));
            if(adjFile != null){
                dataMap.put("adjfile", adjFile.getLong("id"));
                dataMap.put("adjfile.number", adjFile.getString("number"));
            }
            dataMap.put("startdate", startdate);
            Date endDate = parseDate(hisJsonObject, "enddate");
            if(endDate == null){
                // An open-ended row is treated as running until the system's maximum effective end
                // date.
                endDate = maxEffEndDate;
            }
            dataMap.put("enddate", endDate);
            dataMap.put("_isUseSectionTime", true);
            dataMap.put("_importData", importBillData);
        }
        return result;
    }

    /**
     * Returns null both for an empty value and for text that SWCDateTimeUtils cannot parse; the
     * parse failure is only logged at info level.
     */
    private Date parseDate(JSONObject jsonObject, String key){
        try {
            String date = jsonObject.getString(key);
            if(SWCStringUtils.isEmpty(date)){
                return null;
            }
            return SWCDateTimeUtils.parseDate(date);
        } catch (ParseException ex){
            LOGGER.info("parseDate error", ex.getMessage());
            return null;
        }
    }

    /**
     * 匹配档案版本
     * @param param 参数
     * @param importBillDataList 原始数据
     * @param importLog 错误日志
     * @return key 行号#档案id, value 档案版本
     */
    private Map<String, DynamicObject> matchFileVersion(Map<String, Map<String, Object>> param, List<ImportBillData> importBillDataList, ImportLog importLog) {
        // An empty result is turned into the shared empty map, so callers can use get without null
        // checks.
        Map<String, DynamicObject> result = PersonAdjHelper.matchAdjFileVersion(param, getCommonParam());
        if(CollectionUtils.isEmpty(result)){
            return Collections.emptyMap();
        }
        return result;
    }

    /**
     * 字段解析
     * @param jsonObject 字段json object
     * @param fieldNumber 字段
     * @return Long
     */
    private Long parseObjectIdFromJsonObject(JSONObject jsonObject, String fieldNumber) {
        if (jsonObject == null) {
            return null;
        }
        jsonObject = jsonObject.getJSONObject(fieldNumber);
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.getLong("id");
    }

    /**
     * 错误消息写入
     */
    private void writeErrorMsg(ImportBillData importBillData, ImportLog importLog, String errorMsg) {
        // The error is tied to the row's sheet and start and end index, and getErrorRowSet uses
        // the start index to skip rows that already failed.
        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
    }

}
