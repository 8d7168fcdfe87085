/*
 * Backs the edit form of an apply bill: it fills header labels, limits the "applybillent" grid to
 * rows the user may access, and adds adjustment-file rows chosen in a selection dialog. When the
 * dialog closes, onCloseCallbackAddAdjFile sends the chosen file version ids to checkAddAdjItem.
 * That method decides, per file, which standard items may be added and collects tip texts. The
 * caller then checks row and file limits against ApplyBillPersonHelper, hands the approved
 * file-to-items map to handleAdjFile, and shows the tips. The entry collection and
 * "tempeffectivedate" are the state these steps share.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.business.application.sdkservice.HcdmCommonSpiServiceImpl;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        EmbedFormListener, EntryGridSetRowDataListener {

    private static final Log LOGGER = LogFactory.getLog(ApplyBillEdit.class);

    /**
     * Outcome of handleAdjFile. isAsync tells the callback whether messages can be shown now;
     * errorMsgList holds the per-row failures of a synchronous add.
     */
    private static class AddResult {
        private boolean isAsync = false;
        private List<String> errorMsgList = new ArrayList<>(10);

        public AddResult() {
        }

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
            return ToStringBuilder.reflectionToString(this);
        }
    }

    /**
     * Copies org and creator names and the creator number from the loaded entity into plain
     * labels. It also writes createtime into the "createdate" field, so the entity must already be
     * loaded.
     */
    private void setHeadInfo() {
        DynamicObject entity = getModel().getDataEntity();
        String orgName = entity.getString("org.name");
        String createName = entity.getString("creator.name");
        String createNumber = entity.getString("creator.number");
        Date createTime = entity.getDate("createtime");
        // 修改标签字段名称
        ApplyBillFormUtils.changeLabelWhenBillnoChange(getView());

        Label orgNameLabel = (Label) this.getView().getControl("orgname");
        Label createNameLabel = (Label) this.getView().getControl("createname");
        Label createNumLabel = (Label) this.getView().getControl("createnum");

        this.getModel().setValue("createdate", createTime);
        createNameLabel.setText(createName);
        createNumLabel.setText(createNumber);
        orgNameLabel.setText(orgName);
    }

    /**
     * Limits the entry grid to rows the current user may see and marks those rows in
     * "isinpermscope". The permission item id is picked from the bill's open status (add new,
     * edit, or other). The method does nothing if "applybillent" is not an EntryGrid.
     */
    private void billEntryPerm() {
        Object control = this.getView().getControl("applybillent");
        if (control instanceof EntryGrid) {
            Long billId = getModel().getDataEntity().getLong("id");
            String permItemId = "";
            BillOperationStatus billOperationStatus = ((BillShowParameter) this.getView().getFormShowParameter())
                    .getBillStatus();
            if (billOperationStatus == BillOperationStatus.ADDNEW) {
                permItemId = "47156aff000000ac";
            } else if (billOperationStatus == BillOperationStatus.EDIT) {
                permItemId = "4715a0df000000ac";
            } else {
                permItemId = "47150e89000000ac";
            }
            // Stays empty on the audit view. The empty branch below then marks every row as in
            // scope and applies no grid filter.
            List<Long> entryIdList = new ArrayList<>(10);
            // 审核界面不过滤权限
            if (!ApplyBillFormUtils.isAuditView(this.getView().getFormShowParameter())) {
                entryIdList = ApplyBillPermCommonHelper.getBillEntryPermDataId(billId,
                        getCheckRightAppId("0VO5EV13=I9W"), permItemId);
            }
            LOGGER.info("[applybill] billEntryPerm entryIdList.size = {}",
                    Optional.ofNullable(entryIdList).map(List::size).orElse(null));
            // 返回null时不设置权限
            if (entryIdList != null) {
                if (entryIdList.isEmpty()) {
                    this.setIsInpermScope(entryIdList);
                } else if (!CollectionUtils.isEmpty(entryIdList)) {
                    // This changes the list the helper returned. The ids are then joined into the
                    // IN filter value, so ids 11 and 12 give "11,12,0".
                    entryIdList.add(0L);
                    EntryGrid entryGrid = (EntryGrid) control;
                    List<FilterValue> value = new ArrayList(8);
                    FilterValue filterValue = new FilterValue();
                    String applyBillEnt = "applybillent.id";
                    filterValue.setId(applyBillEnt);
                    filterValue.setValue(Joiner.on(",").join(entryIdList));
                    value.add(filterValue);
                    SimpleFilterRow simRow = new SimpleFilterRow("", CompareTypeEnum.IN.getId(),
                            applyBillEnt, "", "and", value);
                    List<SimpleFilterRow> filterRows = new ArrayList(8);
                    filterRows.add(simRow);
                    entryGrid.getGridDataByDefaultFilterRow(filterRows);
                    this.setIsInpermScope(entryIdList);
                }
            }
        }
    }

    /**
     * Sets "isinpermscope" to "true" on entry rows. With an empty or null list every row is
     * flagged; otherwise only rows whose id is in the list are flagged, and other rows keep their
     * current value.
     */
    private void setIsInpermScope(List<Long> entryidSet) {
        DynamicObjectCollection dycs = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("applybillent");
        for (DynamicObject obj : dycs) {
            if (CollectionUtils.isEmpty(entryidSet) ||
                    (!CollectionUtils.isEmpty(entryidSet) && entryidSet.contains(obj.getLong("id")))) {
                obj.set("isinpermscope", "true");
            }
        }
    }

    /**
     * Handles the close of the add-file dialog. The return data is either a Map holding
     * "selectedRows" and "bsed", or a bare ListSelectedRowCollection. In the bare case the date
     * stays the bill's "effectivedate". Each limit check below returns early with a tip, so
     * nothing is added unless all of them pass.
     */
    private void onCloseCallbackAddAdjFile(ClosedCallBackEvent args) {
        Object returnData = args.getReturnData();
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        Date bsed = this.getModel().getDataEntity().getDate("effectivedate");
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map) returnData;
            selectedRows = (ListSelectedRowCollection) map.get("selectedRows");
            bsed = (Date) map.get("bsed");
        } else {
            selectedRows = (ListSelectedRowCollection) returnData;
        }
        Object[] primaryKeyObjs = selectedRows.getPrimaryKeyValues();

        // Written before checkAddAdjItem runs, so the chosen date is already on the model during
        // the check.
        this.getModel().setValue("tempeffectivedate", bsed);

        // 检查当前选择的档案项目是否有效
        Map<String, Object> checkItemResult = this.checkAddAdjItem(primaryKeyObjs);

        @SuppressWarnings("unchecked")
        Map<Long, List<Long>> addFileToItemMap = (Map<Long, List<Long>>) checkItemResult
                .getOrDefault("addFileToItemMap", Collections.emptyMap());

        // 最大行数校验
        Integer addCount = MapUtils.getInteger(checkItemResult, "addCount", 0);
        int existCount = this.getModel().getEntryRowCount("applybillent");

        int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
        int maxFileNum = ApplyBillPersonHelper.getMaxFileNum();
        // Counts the rows the check approved plus the rows already in the entry. For example, with
        // a limit of 500, 480 existing rows plus 30 new ones gives 510, so the add is refused.
        if (Integer.sum(addCount, existCount) > maxRowNum) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。",
                                    "ApplyBillEdit_2", "swc-hcdm-formplugin", new Object[]{maxFileNum, maxRowNum}));
            return;
        }

        // 档案数量校验
        Set<Long> addFileBoIdSet = (Set<Long>) MapUtils.getObject(checkItemResult, "addFileBoIdSet",
                Collections.emptySet());
        // This check looks only at the distinct file boids being added. The next block also counts
        // files already in the entry.
        if (addFileBoIdSet.size() > maxFileNum) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。",
                                    "ApplyBillEdit_2", "swc-hcdm-formplugin", new Object[]{maxFileNum, maxRowNum}));
            return;
        }

        DynamicObjectCollection entity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("applybillent");
        if (!CollectionUtils.isEmpty(entity)) {
            Set<Long> entryFileBoIdSet = new HashSet<>(8);
            // Rows whose file boid is 0 are skipped so they do not count as a file.
            for (DynamicObject row : entity) {
                long fileBoId = row.getLong("adjfilev.boid");
                if (fileBoId != 0) {
                    entryFileBoIdSet.add(fileBoId);
                }
            }
            entryFileBoIdSet.addAll(addFileBoIdSet);
            if (entryFileBoIdSet.size() > maxFileNum) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("添加定调薪人员，请确保添加员工数据量不超过{0}条。",
                                "ApplyBillEdit_20",
                                "swc-hcdm-formplugin", new Object[]{maxFileNum}));
                return;
            }
        }


        // Covers a Map return without "bsed". The earlier setValue stored null, so the bill's
        // effective date is used instead.
        if (this.getModel().getValue("tempeffectivedate") == null) {
            this.getModel().setValue("tempeffectivedate", this.getModel().getValue("effectivedate"));
        }
        String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12",
                "swc-hcdm-formplugin", new Object[0]);
        String title = ResManager.loadKDString("数据校验失败",
                "ApplyBillEdit_3", "swc-hcdm-formplugin", new Object[0]);
        // 处理导入
        AddResult addResult = handleAdjFile(checkItemResult, addFileToItemMap);

        // 同步导入时才提示
        if (!addResult.isAsync) {
            List<String> errorMsgList = addResult.getErrorMsgList();
            List<String> tips = new ArrayList<>(10);
            // 提示生成的信息
            List<String> checkTips = (List<String>) checkItemResult.getOrDefault("checkTips", Collections.emptyList());
            tips.addAll(errorMsgList);
            tips.addAll(checkTips);
            PersonAdjHelper.showTips(tips, operateName, title, this.getView());
        }

        // 离开改变的数据不提示
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            // 清除临时生效日期的变更标记
            DynamicObject dataEntity = this.getModel().getDataEntity(false);
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            dataEntityState.setBizChanged(((IDataEntityProperty) properties.get("tempeffectivedate")).getOrdinal(),
                    false);
            this.getModel().getDataChanged();
        }
    }

    /**
     * 检查当前选择的档案项目是否有效
     */
    private Map<String, Object> checkAddAdjItem(Object[] primaryKeyObjs) {
        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel()
                .getValue("stditem");
        Set<Long> billStdItemIdSet = stdItemList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());

        return checkAddAdjItem(primaryKeyObjs, billStdItemIdSet);
    }

    /**
     * 检查当前选择的档案项目是否有效
     */
    private Map<String, Object> checkAddAdjItem(Object[] primaryKeyObjs, Set<Long> billStdItemIdSet) {
        // 定调薪档案基础数据 对应字段
        BasedataProp adjFileProp = (BasedataProp) this.getModel().getProperty("adjfilev");
        // 标准项目基础数据对应字段
        BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("standarditem");
        // 定调薪档案主键data封装集合
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);
        List<String> tipsMessageList = new ArrayList<>(10);
        boolean useExternalStdItems = !CollectionUtils.isEmpty(billStdItemIdSet);

        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel()
                .getValue("stditem");
        // With no bill items, an empty set is used. No scheme-existence parameters are then built,
        // and items are instead picked from the file data by their enable and status values
        // further down.
        if (!useExternalStdItems) {
            billStdItemIdSet = new HashSet<>(16);
        }

        // The number of items per file, which is passed to calBatchSize to size the partitions of
        // file ids. The count is never below 1 when there are no bill items.
        int batchItemSize = useExternalStdItems? billStdItemIdSet.size() : Math.max(stdItemList.size(), 1);

        List<List<Object>> partPrimaryKeyIds = Lists.partition(primaryKeyList, ApplyBillPersonHelper.calBatchSize(batchItemSize));
        Date effectiveDate = getEffectiveDate();

        Map<Long, List<Long>> notExistStdScmTipsMap = new HashMap<>(16);
        List<Long> allExistTipsList = new ArrayList<>(10);
        // 存储本次导入能添加进去的档案项目
        Map<Long, List<Long>> addFileToItemMap = new HashMap<>(16);
        // 导入的标准项目已经存在单据分录中
        Map<Long, List<Long>> duplicateFileItemMap = new HashMap<>(16);
        // 获取当前单据分录的标准项目数据
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        // 构建每个档案boId已存在的标准项目ID的映射
        Map<Long, Set<Long>> fileItemMap = entryEntity.stream()
                .collect(Collectors.groupingBy(item -> item.getLong("adjfilev.boid"),
                        Collectors.mapping(item -> item.getLong("standarditem.id"), Collectors.toSet())));
        // 构建每个档案id对应的boId
        Map<Long, Long> fileIdMap = entryEntity.stream()
                .collect(Collectors.toMap(item -> item.getLong("adjfilev.id"),
                        item -> item.getLong("adjfilev.boid"),
                        (first, second) -> first));

        // 准备本次新增的条数
        int addCount = 0;
        // 准备本次新增的档案数
        Set<Long> addFileBoIdSet = new HashSet<>(16);

        // notExistStdScmTipsMap and duplicateFileItemMap are not reset per batch. Later batches
        // therefore rebuild tips for earlier files too, and the distinct() at the end removes the
        // repeats.
        for (List<Object> subPartPkIds : partPrimaryKeyIds) {
            List<StandardItemExistParam> stdItemParamList = new ArrayList<>(subPartPkIds.size());
            // 组装档案与标准项目的校验参数
            for (Object pkId : subPartPkIds) {
                // Keys that are not Long are left out of the scheme check, but they are still
                // passed to loadReferenceDataBatch below.
                if (!(pkId instanceof Long)) {
                    continue;
                }
                Long adjFileVid = (Long) pkId;
                // Makes one parameter per file and item pair. For example, 3 files and 2 bill
                // items give 6 parameters.
                for (Long stdItemId : billStdItemIdSet) {
                    StandardItemExistParam standardItemExistParam = new StandardItemExistParam(adjFileVid, stdItemId);
                    stdItemParamList.add(standardItemExistParam);
                }
            }
            if (stdItemParamList.size() > 0) {
                // 校验档案项目对应的标准方案是否存在
                IHcdmCommonSpiService hcdmCommonService = new HcdmCommonSpiServiceImpl();
                List<StandardItemExistResult> stdItemResultList = hcdmCommonService.standardItemCheck(stdItemParamList,
                        StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode());

                for (StandardItemExistResult standardItemExistResult : stdItemResultList) {
                    Long adjFileVid = standardItemExistResult.getAdjFileVId();
                    Long stdItemId = standardItemExistResult.getStandardItemId();
                    boolean isStdScmExist = standardItemExistResult.isStdScmExist();
                    // 标准方案不存在时记录提示
                    if (!isStdScmExist) {
                        // Groups the missing-scheme item ids by file version id. They are removed
                        // from that file's items below and reported in the tips.
                        List<Long> stdScmTipsList = notExistStdScmTipsMap.get(adjFileVid);
                        if (stdScmTipsList == null) {
                            stdScmTipsList = new ArrayList<>(10);
                        }
                        stdScmTipsList.add(stdItemId);
                        notExistStdScmTipsMap.put(adjFileVid, stdScmTipsList);
                    }
                }
            }

            // 加载定调薪批量数据
            Map<Object, DynamicObject> partFileObjMap = getModel().loadReferenceDataBatch(
                    (DynamicObjectType) adjFileProp.getComplexType(), subPartPkIds.toArray());

            Set<Long> stdScmIdSet = partFileObjMap.values().stream()
                    .map(item -> item.getLong("stdscm.id")).collect(Collectors.toSet());
            Map<Long, Set<String>> stdScmInfoMap = ApplyBillValidateHelper.queryScmItemMap(stdScmIdSet, StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode(),null );

            // 获取需要添加的数据
            List<AddFileReturnData> returnDataList = ApplyBillPersonHelper.getAddAdjFileReturnData(partFileObjMap,
                    effectiveDate);

            // 构建每个档案需要添加的标准项目列表
            Map<Long, List<AddFileReturnData>> adjFileMap = returnDataList.stream()
                    .collect(Collectors.groupingBy(AddFileReturnData::getAdjFileVId));

            for (Map.Entry<Long, List<AddFileReturnData>> entry : adjFileMap.entrySet()) {
                // fileVid 就是 定调薪档案id
                Long fileVid = entry.getKey();
                List<AddFileReturnData> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    continue;
                }
                // All rows in a group share one file, so the first row's getAdjFileId gives the
                // boid used to match existing entry rows.
                Long fileBoId = value.get(0).getAdjFileId();
                // 提取需要添加的标准项目列表
                List<Long> stdItemIdList = entry.getValue().stream()
                        .map(AddFileReturnData::getStandardItemId)
                        .collect(Collectors.toList());

                List<Long> needAddItemIds;
                // If the bill names items, only those are kept. Otherwise an item is kept only
                // when its enable value is "1" and its status is "C".
                if (!CollectionUtils.isEmpty(billStdItemIdSet)) {
                    needAddItemIds = stdItemIdList.stream()
                            .filter(billStdItemIdSet::contains)
                            .collect(Collectors.toList());
                } else {
                    needAddItemIds = entry.getValue().stream()
                            .filter(data -> "1".equals(data.getStandardItemEnable())
                                    && "C".equals(data.getStandardItemStatus()))
                            .map(AddFileReturnData::getStandardItemId)
                            .collect(Collectors.toList());
                }

                if (CollectionUtils.isEmpty(needAddItemIds)) {
                    continue;
                }

                // 该档案在分录中已存在的标准项目
                Set<Long> existingItems = fileItemMap.getOrDefault(fileBoId, Collections.emptySet());

                // 过滤掉已存在的标准项目
                List<Long> duplicateItems = needAddItemIds.stream()
                        .filter(existingItems::contains)
                        .collect(Collectors.toList());
                // Records the items that already exist, for the duplicate tip, before they are
                // removed from the list.
                if (!CollectionUtils.isEmpty(duplicateItems)) {
                    duplicateFileItemMap.put(fileVid, duplicateItems);
                }
                needAddItemIds.removeAll(existingItems);
                // 过滤掉标准方案不存在的标准项目
                needAddItemIds.removeAll(notExistStdScmTipsMap.getOrDefault(fileVid, Collections.emptyList()));

                // A file left with nothing to add is reported as fully existing and is not counted
                // toward the file or row totals.
                if (CollectionUtils.isEmpty(needAddItemIds)) {
                    allExistTipsList.add(fileVid);
                    continue;
                }
                if (fileBoId != null && fileBoId != 0L) {
                    addFileBoIdSet.add(fileBoId);
                }

                // 这次可以真正去处理的有效数据
                addFileToItemMap.put(fileVid, needAddItemIds);
                // addCount counts item rows, not files. For example, 2 files with 3 items each add
                // 6.
                addCount += needAddItemIds.size();
            }


            // 更新提示信息
            List<Long> notExistItemList = new ArrayList<>(10);
            // Collects both the missing-scheme items and the duplicate items so they can be loaded
            // in one batch and named in the tips.
            for (Long stdItemId : notExistStdScmTipsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList())) {
                notExistItemList.add(stdItemId);
            }
            for (Long stdItemId : duplicateFileItemMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList())) {
                notExistItemList.add(stdItemId);
            }
            Map<Object, DynamicObject> stdItemObjMap = getModel().loadReferenceDataBatch(
                    (DynamicObjectType) stdItemProp.getComplexType(), notExistItemList.toArray());

            List<String> tips = assembleTipMessage(partFileObjMap, notExistStdScmTipsMap, allExistTipsList, duplicateFileItemMap,
                    stdItemObjMap, stdScmInfoMap, billStdItemIdSet);
            // The size is checked before a whole batch is added, so the list can grow past 100 by
            // the size of the last batch that was added.
            if (tipsMessageList.size() < 100) {
                tipsMessageList.addAll(tips);
            }

        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("checkTips", tipsMessageList.stream().distinct().collect(Collectors.toList()));
        result.put("notExistTipsMap", notExistStdScmTipsMap);
        result.put("allExistTipsList", allExistTipsList);
        result.put("addFileToItemMap", addFileToItemMap);
        result.put("addFileBoIdSet", addFileBoIdSet);
        result.put("addCount", addCount);
        return result;
    }

    /**
     * 处理导入
     */
    private AddResult handleAdjFile(Map<Long, List<Long>> adjFileToItemMap) {
        return handleAdjFile(Collections.emptyMap(), adjFileToItemMap, null);
    }
    /**
     * Passes the check result along with the file-to-items map, so tip data from checkAddAdjItem
     * is available while the rows are added.
     */
    private AddResult handleAdjFile(Map<String, Object> checkItemResult, Map<Long, List<Long>> adjFileToItemMap) {
        return handleAdjFile(checkItemResult, adjFileToItemMap, null);
    }
}
