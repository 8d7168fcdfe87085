/*
 * Backs the edit page of the "hcdm_applybill" document, whose rows live in the "applybillent"
 * entry. When the default standard items change, it works out which items each adjustment file
 * gains or loses and builds one tip line per affected person and item. It shows those lines in an
 * OK/Cancel box and keeps the pending change as JSON in the page cache under "stdItemJson". On OK
 * it deletes and inserts entry rows, then recalculates totals and wizard steps; on Cancel it puts
 * back the old items from "pagecache_stditemolddata". It also rebinds copied bills to the latest
 * scheme versions by boid, and holds back grid-written start dates so they can be applied in one
 * batch.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.adjapprscm.AdjApprscmHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;
import org.apache.commons.lang3.builder.ToStringBuilder;

// 调薪申请单编辑页面
public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener, EmbedFormListener, EntryGridSetRowDataListener {

    /**
     * Holds the "startdate" (row index, value) pairs that entryGridSetRowData takes out of the
     * grid event, so that entryGridAfterSetRowData can write them back and re-query files. It is
     * null until the first start date is stashed.
     */
    private Map<String, List<Tuple<Integer, Object>>> tempValues;

    /**
     * 获取要删除的标准项（档案id、标准项id列表的map）
     *
     * @param deleteStdItemList 要删除的标准项id集合
     * @param fileToItemMap     档案id与其标准项id列表的映射
     * @return 删除的标准项 map对象
     */
    private Map<Long, List<Long>> getDeleteStdItemMap(List<Long> deleteStdItemList, Map<Long, List<Long>> fileToItemMap) {
        // An empty or null deletion list gives an immutable empty map, so callers must not add to
        // the result.
        if (CollectionUtils.isEmpty(deleteStdItemList)) {
            return Collections.emptyMap();
        }

        // Keeps, per file id, only the existing item ids that are also in the deletion list. For
        // example, fileToItemMap {10:[1,2], 11:[3], 12:[4]} with deletions [2,3] gives {10:[2],
        // 11:[3]}. File 12 is left out because nothing in it matches.
        Map<Long, List<Long>> deleteStdItemMap = new HashMap<>(fileToItemMap.size());

        for (Map.Entry<Long, List<Long>> entry : fileToItemMap.entrySet()) {
            long adjFileId = entry.getKey();
            List<Long> existItems = entry.getValue();

            // 筛选该档案中要删除的标准项
            List<Long> stdItemIdList = new ArrayList<>(existItems.size());

            for (Long stdItemId : existItems) {
                // List.contains compares boxed Long values with equals, so ids match by value and
                // not by reference. The check is linear in the deletion list for every existing
                // item.
                if (deleteStdItemList.contains(stdItemId)) {
                    stdItemIdList.add(stdItemId);
                }
            }

            // Files with no item to delete get no key, so an absent key means "nothing to delete"
            // for that file.
            if (stdItemIdList.size() > 0) {
                deleteStdItemMap.put(adjFileId, stdItemIdList);
            }
        }

        return deleteStdItemMap;
    }

    /**
     * Merges every file version's added item ids into one list, then loads all of them in a single
     * batch through the type of the "standarditem" property, instead of one query per id. An id
     * that appears under several versions is kept in the list each time.
     */
    private Map<Object, DynamicObject> getStdItemObjMap(Map<Long, Set<Long>> addStdItemMap) {
        List<Long> addItemIdList = new ArrayList<>();

        addStdItemMap.values().forEach(item -> {
            addItemIdList.addAll(item);
        });

        BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("standarditem");
        // The returned map is keyed by primary key, and the tip builder later looks it up with the
        // Long item ids from addStdItemMap.
        Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch((DynamicObjectType) stdItemProp.getComplexType(), addItemIdList.toArray());

        return stdItemObjMap;
    }

    /**
     * 获取新增标准项的提示文字集合
     *
     * @param addStdItemMap   档案版本id与新增标准项id集合的映射
     * @param stdItemObjMap   标准项动态对象Map
     * @param matchResultMap  AddFileReturnData结果的Map
     * @param partFileObjMap  调薪档案动态对象Map
     * @return 新增标准项的提示文字集合
     */
    private List<String> getAddStdItemTipsMessageList(Map<Long, Set<Long>> addStdItemMap,
                                                      Map<Object, DynamicObject> stdItemObjMap,
                                                      Map<Long, List<AddFileReturnData>> matchResultMap,
                                                      Map<Object, DynamicObject> partFileObjMap) {
        // 获取新增的标准项的提示信息列表
        List<String> tipsMessageList = new ArrayList<>(10);
        // The placeholders are, in order: file number, person name, employee number, and the name
        // of the added standard item.
        String msg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”将自动带出。",
                "ApplyBillEdit_08", "swc-hcdm-formplugin", new Object[0]);

        for (Map.Entry<Long, List<AddFileReturnData>> entry : matchResultMap.entrySet()) {
            List<AddFileReturnData> matchResults = entry.getValue();

            for (AddFileReturnData matchResult : matchResults) {
                // Match results with no file version id or no scheme version id produce no tip.
                if (matchResult == null || matchResult.getAdjFileVId() == null || matchResult.getStdScmVersionId() == null) {
                    continue;
                }

                // The two maps use different keys: addStdItemMap is keyed by file version id, and
                // partFileObjMap by file id.
                long adjFilevId = matchResult.getAdjFileVId();
                long adjFileId = matchResult.getAdjFileId();

                DynamicObject adjFile = partFileObjMap.get(adjFileId);
                // A file not present in partFileObjMap is skipped, because none of its number or
                // employee fields can be read.
                if (adjFile == null) {
                    continue;
                }

                String adjFileNumber = adjFile.getString("number");
                String personName = adjFile.getString("employee.name");
                String employeeNumber = adjFile.getString("employee.empnumber");

                // 新增的标准项信息
                Set<Long> addItemList = addStdItemMap.get(adjFilevId);
                // When a matched version has no added items, the method returns the tips gathered
                // so far, deduplicated, and does not visit the remaining results.
                if (addItemList == null || addItemList.isEmpty()) {
                    // 去重
                    return tipsMessageList.stream().distinct().collect(Collectors.toList());
                }

                for (Long addItemId : addItemList) {
                    DynamicObject stdItemDyObj = stdItemObjMap.get(addItemId);
                    String standardItemName = stdItemDyObj.getString("name");

                    // Formats with Locale.ROOT so the result does not depend on the server's
                    // default locale. Each added item of each matched file gives one line.
                    String message = String.format(Locale.ROOT, msg, adjFileNumber, personName, employeeNumber, standardItemName);

                    tipsMessageList.add(message);
                }
            }
        }

        // 去重
        return tipsMessageList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 获取删除标准项的提示文字集合
     *
     * @param deleteStdItemList 删除的标准项的id的list
     * @param adjPersonDyObjs   调薪申请单分录动态对象集合
     * @return 删除标准项的提示文字集合
     */
    private List<String> getDeleteStdItemTipsMessageList(List<Long> deleteStdItemList, DynamicObjectCollection adjPersonDyObjs) {
        // 删除的标准项集合为空，不弹窗
        if (CollectionUtils.isEmpty(deleteStdItemList)) {
            // An empty list tells the caller there is nothing to confirm on the deletion side.
            return Collections.emptyList();
        }

        List<String> tipsMessageList = new ArrayList<>(10);
        String msg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”将被删除。",
                "ApplyBillEdit_09", "swc-hcdm-formplugin", new Object[0]);

        // Goes over every entry row, not over the files, so a person with several rows can give
        // the same line more than once. showConfirmPage removes those duplicates later.
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            String adjFileNumber = adjPersonDyObj.getString("adjfile.number");
            String personName = adjPersonDyObj.getString("employee.name");
            String employeeNumber = adjPersonDyObj.getString("employee.empnumber");
            String standardItemName = adjPersonDyObj.getString("standarditem.name");

            // The row's item id is boxed before the contains check; for example, a row with item 7
            // and a deletion list [7, 9] gets a line.
            if (deleteStdItemList.contains(adjPersonDyObj.getLong("standarditem.id"))) {
                String message = String.format(Locale.ROOT, msg, adjFileNumber, personName, employeeNumber, standardItemName);

                tipsMessageList.add(message);
            }
        }

        return tipsMessageList;
    }

    /**
     * 展示确认框
     *
     * @param stdItemJson 新增和删除的标准项id的json
     * @param tipsMessageList 提示文字集合
     * @param confirmCallBackListener 确认框回调监听器
     */
    private void showConfirmPage(String stdItemJson, List<String> tipsMessageList, ConfirmCallBackListener confirmCallBackListener) {
        // 去重
        tipsMessageList = tipsMessageList.stream().distinct().collect(Collectors.toList());

        // 如果tip信息多余1000行，则取前1000行展示
        if (tipsMessageList.size() > 1000) {
            // Duplicates are removed first and the cut is applied after, so up to 1000 distinct
            // lines are kept; with 1500 distinct tips, only the first 1000 in list order are
            // shown.
            tipsMessageList = tipsMessageList.stream().limit(1000).collect(Collectors.toList());
        }

        // 设置摘要信息
        String title = ResManager.loadKDString("修改默认定调薪项目，以下关联的数据将发生变化。", "ApplyBillEdit_010", "swc-hcdm-formplugin", new Object[0]);

        // 缓存新增、删除标准项json，供确认后处理
        getView().getPageCache().put("stdItemJson", stdItemJson);

        // The JSON is cached before the dialog opens, so the confirm callback can read it back
        // through doAddAndDeleteStdItemAfterConfirm. The tips are joined with the platform line
        // separator into one message body.
        getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), System.lineSeparator()), MessageBoxOptions.OKCancel, null, confirmCallBackListener);
    }

    /**
     * 点击确定后处理 删除和新增标准项
     */
    private void doAddAndDeleteStdItemAfterConfirm() {
        // 1、获取新增删除的标准项信息
        String stdItemJson = getView().getPageCache().get("stdItemJson");
        // With no cached JSON the entry rows are left as they are, but the totals and wizard steps
        // below are still recomputed.
        if (StringUtils.isNotEmpty(stdItemJson)) {
            // The expected shape is {"addStdItem": {fileVersionId: [itemIds]}, "deleteStdItem":
            // {fileId: [itemIds]}}. OrderedField makes fastjson keep the key order of the text, so
            // rows are later inserted in the order they were cached.
            Map<String, Map<Long, List<Long>>> addAndDeleteStdItemMap = JSON.parseObject(stdItemJson, new TypeReference<Map<String, Map<Long, List<Long>>>>() {
            }, Feature.OrderedField);
            Map<Long, List<Long>> addStdItemMap = addAndDeleteStdItemMap.get("addStdItem");
            Map<Long, List<Long>> deleteStdItemMap = addAndDeleteStdItemMap.get("deleteStdItem");

            // Either inner map may be null when its key is missing from the JSON; the callee
            // checks both for emptiness.
            doInsertAndDeleteEntryIfAddAndDeleteStdItem(addStdItemMap, deleteStdItemMap);
        }

        // 2、计算调薪申请单字段
        // 控制计算参与人数和参与金额
        ApplyBillFormUtils.calPersonAndAmount(getView());

        // 3、根据调薪方案控制向导步骤
        controlWizardByScm();
    }

    /**
     * 删除和新增标准项对应的分录
     *
     * @param addStdItemMap    新增的标准项
     * @param deleteStdItemMap 删除的标准项
     */
    private void doInsertAndDeleteEntryIfAddAndDeleteStdItem(Map<Long, List<Long>> addStdItemMap, Map<Long, List<Long>> deleteStdItemMap) {
        // 1、删除需要删除的分录
        if (!CollectionUtils.isEmpty(deleteStdItemMap)) {
            // Row indexes are gathered first and deleted in one call, so removing rows cannot
            // shift the indexes that are still being checked.
            List<Integer> delIndexs = new ArrayList<>(10);

            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");

            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);

                // Rows are matched on the file id and the item id together. For example,
                // deleteStdItemMap {10:[2]} removes only the row with file 10 and item 2, not item
                // 2 under other files.
                long fileId = entry.getLong("adjfile.id");
                long stdItem = entry.getLong("standarditem.id");

                // A file with no deletion entry falls back to an empty list, so its rows are kept.
                List<Long> delstdItems = deleteStdItemMap.getOrDefault(fileId, Collections.emptyList());
                if (delstdItems.contains(stdItem)) {
                    delIndexs.add(i);
                }
            }

            // Indexes are already collected in ascending order; sorting keeps deleteEntryRows
            // given an ascending array even if the collection changes.
            int[] delIndexsArr = delIndexs.stream().mapToInt(index -> index).sorted().toArray();

            this.getModel().deleteEntryRows("applybillent", delIndexsArr);
            // Refreshes the grid so the deleted rows disappear from the client before any rows are
            // inserted.
            this.getView().updateView("applybillent");
        }

        // 2、新增标准项对应的的分录
        if (!CollectionUtils.isEmpty(addStdItemMap)) {

            // 需跳过的档案版本id和冲突提示信息
            Set<Long> skipVids = Collections.emptySet();
            List<String> checkTips = new ArrayList<>(10);

            // 如果头的归属类型不为空
            String headerAttrType = this.getModel().getDataEntity(true).getString("salaryadjrsn.attributiontype");
            // The conflict check only runs when the header's adjustment reason has an attribution
            // type; otherwise every requested version is inserted.
            if (SWCStringUtils.isNotEmpty(headerAttrType)) {
                DynamicObjectCollection existEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
                // 收集已经存在分录的boid (一个boid可能有多个entryid,所以没有取entryid)
                Set<Long> conflictBoIds = new HashSet<>(16);
                if (!CollectionUtils.isEmpty(existEntry)) {
                    // 遍历分录，取出档案boid和归属类型
                    for (DynamicObject row : existEntry) {
                        // Rows with no file boid (0) or no row attribution type are ignored. For
                        // example, a header type "A" and a row with boid 5 and type "B" marks boid
                        // 5 as a conflict.
                        long fileBoid = row.getLong("adjfilev.boid");
                        String entryAttrType = row.getString("entsalaryadjrsn.attributiontype");
                        // 头归属类型和分录不同时加入冲突列表
                        if (fileBoid != 0L && SWCStringUtils.isNotEmpty(entryAttrType)) {
                            if (!entryAttrType.equals(headerAttrType)) {
                                conflictBoIds.add(fileBoid);
                            }
                        }
                    }
                }
                // 判断原单据中是否有冲突的分录(与头归属类型不同的版本)
                if (!CollectionUtils.isEmpty(conflictBoIds)) {
                    // 查询待添加的档案版本，boid与冲突分录相同的跳过并提示
                    Set<Long> vids = addStdItemMap.keySet();
                    // Requested versions are looked up by id to get their boid. A version whose
                    // boid is already in a conflicting row is held back with a tip; for example,
                    // version 100 with boid 5 is skipped in the case above.
                    DynamicObject[] adjFileVersions = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray("id,boid,number", new QFilter[]{new QFilter("id", "in", vids)});
                    skipVids = new HashSet<>(16);
                    for (DynamicObject fileVersion : adjFileVersions) {
                        long boid = fileVersion.getLong("boid");
                        // 禁止添加
                        if (conflictBoIds.contains(boid)) {
                            skipVids.add(fileVersion.getLong("id"));
                            String adjFileNumber = fileVersion.getString("number");
                            // The file number is passed as the argument that fills the {0}
                            // placeholder of the localized message.
                            checkTips.add(ResManager.loadKDString("档案编号（{0}）：同一档案仅可归属于定薪或调薪类型中的一种。", "ApplyBillEdit_22", "swc-hcdm-formplugin", adjFileNumber));
                        }
                    }
                }
            }
            //  组织插入数据
            List<Map<String, Object>> insertParam = new ArrayList<>(10);

            // 供lambda使用的跳过集合
            Set<Long> finalSkipVids = skipVids;
            addStdItemMap.forEach((vid, itemList) -> {
                // 该档案版本id存在于需要跳过的列表中，则跳过
                if (CollectionUtils.isEmpty(finalSkipVids) || !finalSkipVids.contains(vid)) {
                    // 如果标准项是空，则只添加分录
                    if (CollectionUtils.isEmpty(itemList)) {
                        // A version with no items gets a single row request holding only the file
                        // version and the empty item collection.
                        Map<String, Object> tempMap = new HashMap<>(16);
                        tempMap.put("adjfile", vid);
                        tempMap.put("standarditem", itemList);

                        insertParam.add(tempMap);
                        return;
                    }
                    // 如果标准项不是空，为每个标准项生成一行
                    for (Long itemId : itemList) {
                        // Each item gets its own row request; for example, version 100 with items
                        // [7, 8] gives two requests, {adjfile:100, standarditem:7} and
                        // {adjfile:100, standarditem:8}.
                        Map<String, Object> tempMap = new HashMap<>(16);
                        tempMap.put("adjfile", vid);
                        tempMap.put("standarditem", itemId);

                        insertParam.add(tempMap);
                    }
                }
            });

            // 插入数据
            AddResult addResult = insertEntryData(insertParam, checkTips);

            // 同步执行时显示错误提示
            if (!addResult.isAsync()) {
                // 错误提示
                List<String> allTips = new ArrayList<>(10);
                // Only a synchronous insert shows tips here. The insert errors come first and the
                // attribution conflict tips after them; when the insert runs asynchronously,
                // neither is shown by this method.
                allTips.addAll(addResult.getErrorMsgList());
                allTips.addAll(checkTips);

                if (!CollectionUtils.isEmpty(allTips)) {
                    String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12",
                            "swc-hcdm-formplugin", new Object[0]);
                    String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3",
                            "swc-hcdm-formplugin", new Object[0]);
                    // The tips are shown with "Add person" as the operation name under a "Data
                    // check failed" title.
                    PersonAdjHelper.showTips(allTips, operateName, title, this.getView());
                }
            }
        }
    }

    /**
     * 点击取消后处理 恢复原标准项
     */
    private void doChangeStdItemAfterCancel() {
        // Restores the items that were cached before the edit, so cancelling undoes the change the
        // user made on the page.
        String oldStdItemJson = this.getView().getPageCache().get("pagecache_stditemolddata");
        if (StringUtils.isNotEmpty(oldStdItemJson)) {
            // 将原标准项id的json转换为list
            List<Object> stdItemOldIdList = JSON.parseObject(oldStdItemJson, new TypeReference<List<Object>>() {
            }, Feature.OrderedField);
            // 设置修改标准项标识为已确认
            this.getPageCache().put("stditemconfirmflag", Boolean.TRUE.toString());
            // 将原标准项id集合设置到页面上
            this.getModel().setValue("stditem", stdItemOldIdList.toArray());
        } else {
            // With no cached old value, the items field is cleared.
            this.getModel().setValue("stditem", null);
        }
    }

    /**
     * Loads one confirm template by id, reading only its message template number, button selection
     * and content.
     */
    private DynamicObject queryAdjConfirmTemplate(Long adjConfirmTemplateId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjconfirmtpl");
        // 查询引用的确认模板的相关信息
        return serviceHelper.loadOne("id, msgtemplate.number, buttonselect, content",
                new QFilter[]{new QFilter("id", "=", adjConfirmTemplateId)});
    }


    /**
     * Carries back from insertEntryData whether the insert ran asynchronously and which error
     * messages it produced. A new instance means synchronous with an empty error list.
     */
    private static class AddResult {
        /**
         * 是否走异步
         */
        private boolean isAsync = false;
        /**
         * 错误提示
         */
        private List<String> errorMsgList = new ArrayList<>(10);

        public AddResult() {
            // 默认不走异步
        }

        /**
         * Stores the given list as it is, so the caller shares the same list object with this
         * result.
         */
        public AddResult(boolean isAsync, List<String> errorMsgList) {
            this.isAsync = isAsync;
            this.errorMsgList = errorMsgList;
        }

        public boolean isAsync() {
            return isAsync;
        }

        public void setAsync(boolean async) {
            isAsync = async;
        }

        public List<String> getErrorMsgList() {
            return errorMsgList;
        }

        public void setErrorMsgList(List<String> errorMsgList) {
            this.errorMsgList = errorMsgList;
        }

        @Override
        public String toString() {
            // Builds its text by reflection over the two fields, for logging.
            return ToStringBuilder.reflectionToString(this);
        }

    }

    /**
     * 获取页面公共参数
     * @param ctx 自动执行上下文
     * @return 公共参数
     *
     * userFilledFields 用户填写的字段
     * baseEntityId 调薪申请单实体编码
     * excTableId 申请单上的汇率表id
     * rateDate 汇率日期
     * opName 操作名称
     * excTableName 汇率表名称
     * isIgnorePermValidate 是否忽略权限校验
     * attributionType 归属类型
     * triggerField 触发字段
     * changeSourceField 变更来源字段
     * _modifyAmountByCurrencyPrecisionBeforeCalc 是否在计算前根据币别精度修改金额
     */
    private Map<String, Object> getCommonParam(AdjAutoExecuteContext ctx) {

        // A null set of user-filled fields is replaced with an empty set, so readers of the map
        // never see null for that key.
        Set<String> userFilledFields = ctx.getUserFilledFields();

        Map<String, Object> commonParam = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // The attribution type is read once from the current bill and sent with every call that
        // uses these parameters.
        String attributionType = ApplyBillFormUtils.getAttributionType(dataEntity);
        long excTableId = dataEntity.getLong("exctable.id");
        Date rateDate = dataEntity.getDate("exchangeratedate");
        String exchangeRateName = dataEntity.getString("exctable.name");
        commonParam.put("baseEntityId", "hcdm_applybill");
        commonParam.put("userFilledFields", userFilledFields == null ? new HashSet<>(16) : userFilledFields);
        commonParam.put("excTableId", excTableId);
        commonParam.put("rateDate", rateDate);
        commonParam.put("opName", ctx.getOperateName());
        commonParam.put("excTableName", exchangeRateName);
        // Permission checks are skipped when the form is opened as an audit view, and kept
        // otherwise.
        commonParam.put("isIgnorePermValidate", ApplyBillFormUtils.isAuditView(this.getView().getFormShowParameter()));
        commonParam.put("attributionType", attributionType);
        commonParam.put("triggerField", ctx.getTriggerField());
        commonParam.put("changeSourceField", ctx.getChangeSourceField());
        commonParam.put("_modifyAmountByCurrencyPrecisionBeforeCalc", ctx.isModifyAmountByCurrencyPrecisionBeforeCalc());
        return commonParam;
    }

    /**
     * Gives every entry row the same scheme object as the header, then refreshes the grid so the
     * rows show it.
     */
    private void setEntSalaryAdjScm() {
        DynamicObject salaryAdjScm = this.getModel().getDataEntity().getDynamicObject("salaryadjscm");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("applybillent");
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.set("entsalaryadjscm", salaryAdjScm);
        }
        this.getView().updateView("applybillent");
    }

    @Override
    public void afterCopyData(EventObject args) {
        // 重置调薪方案
        resetSalaryAdjScm();
    }

    /**
     * Runs after copy so that the header and rows point at the latest scheme version for each
     * boid, not at the versions held by the source bill.
     */
    private void resetSalaryAdjScm() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 查出调薪方案boId
        Set<Long> salaryAdjScmIds = new HashSet<>(16);
        DynamicObject salaryAdjScm = dataEntity.getDynamicObject("salaryadjscm");
        if (salaryAdjScm != null) {
            salaryAdjScmIds.add(salaryAdjScm.getLong("boid"));
        }
        DynamicObjectCollection applybillent = dataEntity.getDynamicObjectCollection("applybillent");
        for (DynamicObject dynamicObject : applybillent) {
            salaryAdjScmIds.add(dynamicObject.getLong("entsalaryadjscm.boid"));
        }

        // 调薪方案根据boid获取最新版本
        Map<Long, DynamicObject> boidApprScmMap = AdjApprscmHelper.queryAdjApprScmByIds(salaryAdjScmIds);

        // 头中的方案重新赋值
        if (salaryAdjScm != null) {
            // A boid with no latest version in the result sets the header scheme to null, because
            // Map.get returns null for it.
            DynamicObject current = boidApprScmMap.get(salaryAdjScm.getLong("boid"));
            dataEntity.set("salaryadjscm", current);
        }

        // 分录中的方案重新赋值
        for (DynamicObject dynamicObject : applybillent) {
            // Each row is rebound in the same way, using its own scheme boid.
            Long entSalaryAdjScmBoId = dynamicObject.getLong("entsalaryadjscm.boid");
            dynamicObject.set("entsalaryadjscm", boidApprScmMap.get(entSalaryAdjScmBoId));
        }
    }

    /**
     * Builds an operate option with three permission-skip variables, each set to the string
     * "true".
     */
    private OperateOption getSkipPermOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        return option;
    }

    //------------------------------------------ EntryGridSetRowDataListener ------------------------------------------
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // Takes "startdate" out of the values before the grid applies them, so the dates are not
        // written in this pass and are saved in tempValues for the after-set step.
        EntryGridSetRowDataListener.super.entryGridSetRowData(event);
        // values
        Map<String, List<Tuple<Integer, Object>>> values = event.getValues();
        if (!CollectionUtils.isEmpty(values)) {
            // 将 startdate 拆分出来 放到 tempValues
            List<Tuple<Integer, Object>> remove = values.remove("startdate");
            if (!CollectionUtils.isEmpty(remove)) {
                // The map is created only when start dates are actually present.
                if (tempValues == null) {
                    tempValues = new HashMap<>(remove.size());
                }
                tempValues.put("startdate", remove);
            }
        }
    }

    @Override
    public void entryGridAfterSetRowData(EntryGridSetRowDataEvent e) {
        // 没有暂存的值则不处理
        if (CollectionUtils.isEmpty(tempValues)) {
            // With no saved dates there is nothing to apply or query.
            return;
        }
        EntryGridSetRowDataListener.super.entryGridAfterSetRowData(e);
        IDataModel model = this.getModel();
        List<Integer> rows = new ArrayList<>();
        tempValues.forEach((key, valueList) -> {
            if ("startdate".equals(key)) {
                // Writes the saved dates between beginInit and endInit and records their row
                // indexes. For example, tuples (2, d1) and (5, d2) set those two rows and collect
                // rows [2, 5].
                model.beginInit();
                for (Tuple<Integer, Object> indexValueTuple : valueList) {
                    rows.add(indexValueTuple.item1);
                    model.setValue(key, indexValueTuple.item2, indexValueTuple.item1);
                }
                model.endInit();
            }
        });

        // All rows whose start date was written go into one batch call of
        // queryLastFileByStartDate, instead of one call per row.
        if (!CollectionUtils.isEmpty(rows)) {
            // 批量根据开始日期获取最新调薪档案
            queryLastFileByStartDate(null, rows);
        }
        // The grid is refreshed once at the end, after the dates and files have been updated.
        this.getView().updateView("applybillent");
    }

    /**
     * Decides whether confirmation is enabled for the bill as a whole.
     */
    private boolean isEnableConfirm() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean headEnableConfirm = dataEntity.getBoolean("salaryadjscm.enableconfirm");
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("applybillent");
        // When there are no rows, only the header scheme's enableconfirm flag decides the result.
        if (CollectionUtils.isEmpty(entryColl)) {
            // 如果分录为空，直接返回头部信息
            return headEnableConfirm;
        }
        // 分录中存在启用确认的调薪方案时返回true
        boolean hasEntryWithConfirm = false;
        // When rows exist, the header flag is not used. For example, a header with the flag set
        // and rows whose schemes all have it cleared gives false, while any single row whose
        // scheme has the flag set gives true.
        for (DynamicObject dynamicObject : entryColl) {
            DynamicObject entrySalaryAdjScm = dynamicObject.getDynamicObject("entsalaryadjscm");
            if (entrySalaryAdjScm != null && entrySalaryAdjScm.getBoolean("enableconfirm")) {
                hasEntryWithConfirm = true;
                break;
            }
        }
        return hasEntryWithConfirm;
    }
}
