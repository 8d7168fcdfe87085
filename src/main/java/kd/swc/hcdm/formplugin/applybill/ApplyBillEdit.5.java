package kd.swc.hcdm.formplugin.applybill;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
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
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * 定调薪业务申请-编辑界面
 *
 */
public final class ApplyBillEdit extends SWCBaseFormPlugin
    implements TabSelectListener, BeforeF7SelectListener, EmbedFormListener, EntryGridSetRowDataListener {

    private IFormView batchSetPageView = null;
    private boolean closeAfterDone = false;

    /**
     * 添加人员执行结果
     */
    private static class AddResult {

        /**
         * 异步执行
         */
        private boolean isAsync = false;

        /**
         * 错误提示
         */
        private List<String> errorMsgList = new ArrayList<>(10);

        public AddResult() {}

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

    private void onBatchAddPerson(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        OperateOption option = source.getOption();
        Map<String, String> variables = option.getVariables();
        String batchSetParamsStr = MapUtils.getString(variables, "batchSetParams");
        Map<String, Object> batchSetParams = SWCStringUtils.isEmpty(batchSetParamsStr) ? Collections.emptyMap()
            : (Map<String, Object>)SerializationUtils.deSerializeFromBase64(batchSetParamsStr);
        closeAfterDone =
            MapUtils.getBoolean(variables, "closeAfterDone".toLowerCase(Locale.ROOT).trim(), Boolean.TRUE);
        String batchSetPageId = option.getVariableValue("batchSetPageId", "");
        if (!SWCStringUtils.isEmpty(batchSetPageId)) {
            batchSetPageView = getView().getView(batchSetPageId);
        }

        String adjFileBoidString = MapUtils.getString(variables, "adjfileboids", "");
        Set<Long> adjFileBoids = SWCStringUtils.isEmpty(adjFileBoidString) ? Collections.emptySet()
            : (Set<Long>)SerializationUtils.deSerializeFromBase64(adjFileBoidString);
        if (CollectionUtils.isEmpty(adjFileBoids)) {
            return;
        }

        List<String> fileTypeCheckTips = validateBatchSetFileTypeConsistency(batchSetParams, adjFileBoids);
        if (CollectionUtils.isEmpty(adjFileBoids)) {
            if (!CollectionUtils.isEmpty(fileTypeCheckTips)) {
                String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin");
                String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin");
                IFormView showView = (batchSetPageView != null && !closeAfterDone) ? batchSetPageView : getView();
                PersonAdjHelper.showTips(fileTypeCheckTips, operateName, title, showView);
            }
            return;
        }

        Date startDate = (Date)MapUtils.getObject(batchSetParams, "startdate");

        // 将变化日期暂存到临时字段
        getModel().setValue("tempeffectivedate", startDate);

        List<Long> standardItems = (List<Long>)MapUtils.getObject(batchSetParams, "stditem", Collections.emptyList());
        Set<Long> externalStdItemIds = null;
        if (!CollectionUtils.isEmpty(standardItems)) {
            externalStdItemIds = new HashSet<>(standardItems);
        }

        // 匹配定调薪档案版本
        Map<String, Map<String, Object>> matchVersionParam = createMatchFileVersionParam(adjFileBoids, startDate);
        Map<String, DynamicObject> matchResult =
            PersonAdjHelper.matchAdjFileVersion(matchVersionParam, getCommonParam(new AdjAutoExecuteContext.Builder().operateName("").build()));

        // 过滤掉id为0的记录
        Object[] primaryKeyObjs =
            matchResult.values().stream().map(obj -> obj.getLong("id")).filter(id -> id.longValue() != 0)
                .toArray();
        if (primaryKeyObjs.length == 0) {
            return;
        }

        // 检查添加项目
        Map<String, Object> checkItemResult = checkAddAdjItem(primaryKeyObjs, externalStdItemIds);
        Map<Long, List<Long>> addFileToItemMap =
            (Map<Long, List<Long>>)checkItemResult.getOrDefault("addFileToItemMap", Collections.emptyMap());
        // 添加条数
        Integer addCount = MapUtils.getInteger(checkItemResult, "addCount", 0);

        // 已有的条数
        int existCount = getModel().getEntryRowCount("applybillent");
        // 最大行数量
        int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
        // 最大档案数量
        int maxFileNum = ApplyBillPersonHelper.getMaxFileNum();
        if (addCount + existCount > maxRowNum) {
            // 同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。
            getView().showTipNotification(
                ResManager.loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。", "ApplyBillEdit_2", "swc-hcdm-formplugin",
                    maxFileNum, maxRowNum));
            return;
        }

        // 添加的档案
        Set<Long> addFileBoIdSet = (Set<Long>)MapUtils.getObject(checkItemResult, "addFileBoIdSet", Collections.emptySet());
        // 同一批次校验（档案超限）
        if (addFileBoIdSet.size() > maxFileNum) {
            // 请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。
            getView().showTipNotification(
                ResManager.loadKDString("请确保同一个单据中，定调薪档案数量在{0}个及行数据在{1}条以内。", "ApplyBillEdit_2", "swc-hcdm-formplugin",
                    maxFileNum, maxRowNum));
            return;
        }
        // 合并已有分录校验（档案超限）
        DynamicObjectCollection entity = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        if (!CollectionUtils.isEmpty(entity)) {
            Set<Long> entryFileBoIdSet = new HashSet<>(8);
            for (DynamicObject row : entity) {
                long fileBoId = row.getLong("adjfilev.boid");
                if (fileBoId != 0) {
                    entryFileBoIdSet.add(fileBoId);
                }
            }
            entryFileBoIdSet.addAll(addFileBoIdSet);
            if (entryFileBoIdSet.size() > maxFileNum) {
                // 添加定调薪人员，请确保添加员工数据量不超过{0}条。
                getView().showTipNotification(
                    ResManager.loadKDString("添加定调薪人员，请确保添加员工数据量不超过{0}条。", "ApplyBillEdit_20", "swc-hcdm-formplugin", maxFileNum));
                return;
            }
        }

        if (getModel().getValue("tempeffectivedate") == null) {
            getModel().setValue("tempeffectivedate", getModel().getValue("effectivedate"));
        }

        String operateName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin");
        String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3", "swc-hcdm-formplugin");

        // 添加项
        AddResult addResult = handleAdjFile(checkItemResult, addFileToItemMap, batchSetParams);
        if (!addResult.isAsync()) {
            List<String> errorMsgList = addResult.getErrorMsgList();
            // 同步执行，提示信息
            List<String> tips = new ArrayList<>(10);
            // 归属类型不一致的tips
            tips.addAll(fileTypeCheckTips);
            // 校验添加项目的tips
            List<String> checkTips = (List<String>)checkItemResult.getOrDefault("checkTips", Collections.emptyList());
            // 添加人员的tips
            tips.addAll(errorMsgList);
            tips.addAll(checkTips);
            IFormView showView = batchSetPageView;
            if (showView == null || closeAfterDone) {
                showView = getView();
            }
            PersonAdjHelper.showTips(tips, operateName, title, showView);
        }

        // 清除变化日期值对数据状态的影响
        boolean dataChanged = getModel().getDataChanged();
        if (dataChanged) {
            DynamicObject dataEntity = getModel().getDataEntity(false);
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            dataEntityState.setBizChanged(((IDataEntityProperty)properties.get("tempeffectivedate")).getOrdinal(), false);
            getModel().getDataChanged();
        }
        getView().updateView("applybillent");
    }

    /**
     * 批量设置：校验同一个档案是否同一个"定调薪类型"
     *
     * @param batchSetParams batchSetParams
     * @param adjFileBoids adjFileBoids
     * @return List<String>
     */
    private List<String> validateBatchSetFileTypeConsistency(Map<String, Object> batchSetParams,
        Set<Long> adjFileBoids) {
        List<String> tipsList = new ArrayList<>(10);
        String batchAttrType = MapUtils.getString(batchSetParams, "entsalaryadjrsn.attributiontype");
        if (SWCStringUtils.isEmpty(batchAttrType) || CollectionUtils.isEmpty(adjFileBoids)) {
            return tipsList;
        }

        // 获取当前表单已有的分录数据
        DynamicObjectCollection existEntry =
            getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");

        // 构建Map：文件boid → 已归属的不同类型（同一个档案只能同时存在一个"定调薪类型"）
        Map<Long, Set<String>> existFileAttrTypeMap = new HashMap<>(16);
        // 存储文件对应的第一条数据行（为校验 UI 提供数据源）
        Map<Long, DynamicObject> firstRowByBoid = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(existEntry)) {
            for (DynamicObject row : existEntry) {
                long fileBoid = row.getLong("adjfilev.boid");
                String attrType = row.getString("entsalaryadjrsn.attributiontype");
                if (fileBoid != 0L && SWCStringUtils.isNotEmpty(attrType)) {
                    existFileAttrTypeMap.computeIfAbsent(fileBoid, k -> new HashSet<>(4)).add(attrType);
                    // 如果这个boid首次添加，记录这一行供UI显示使用
                    firstRowByBoid.putIfAbsent(fileBoid, row);
                }
            }
        }

        // 校验逻辑：遍历本次要添加的档案
        Set<Long> removeBoids = new HashSet<>(16);

        // 提前获取一次，提高效率
        String batchAttrTypeName = getAttributionTypeName(batchAttrType);

        for (Long boid : adjFileBoids) {
            Set<String> existAttrTypes = existFileAttrTypeMap.get(boid);
            // 当前档案在表单中没有归属类型，跳过
            if (CollectionUtils.isEmpty(existAttrTypes)) {
                continue;
            }
            // 核心业务规则：同一个档案现有的类型，不能和本次要添加的类型不一致
            // 注意：这里判断的是是否存在 *不等于* batchAttrType 的类型
            boolean hasConflict = existAttrTypes.stream()
                .anyMatch(existType -> SWCStringUtils.isNotEmpty(existType) && !existType.equals(batchAttrType));

            if (hasConflict) {
                removeBoids.add(boid);

                // 获取第一条已经存在的数据，用于UI展示
                DynamicObject firstRow = firstRowByBoid.get(boid);
                String adjFileNumber = firstRow != null ? firstRow.getString("adjfilev.number") : "";
                String empName = firstRow != null ? firstRow.getString("employee.name") : "";
                String empNumber = firstRow != null ? firstRow.getString("employee.empnumber") : "";

                // 找到那个冲突的已存在类型用于提示
                String existAttrTypeName = getAttributionTypeName(
                    existAttrTypes.stream().filter(t -> !t.equals(batchAttrType)).findFirst().orElse(""));

                // 档案编号（{0}）：同一档案仅可归属于定薪或调薪类型中的一种。
                tipsList.add(ResManager.loadKDString(
                    "档案编号（{0}）：同一档案仅可归属于定薪或调薪类型中的一种。",
                    "ApplyBillEdit_22", "swc-hcdm-formplugin",
                    adjFileNumber, empName, empNumber, existAttrTypeName, batchAttrTypeName));
            }
        }

        // 过滤掉冲突的，只留下符合条件的
        adjFileBoids.removeAll(removeBoids);
        return tipsList;
    }

    private final Map<String, String> tempAttributionTypeName = new NullableConcurrentHashMap(2, true);
    private Map<String, List<Tuple<Integer, Object>>> tempValues;

    /**
     * 获取归属类型名字
     *
     * @param attributionType 归属型
     * @return 归属类型名称
     */
    private String getAttributionTypeName(String attributionType) {
        if (SWCStringUtils.isEmpty(attributionType)) {
            return attributionType;
        }
        return tempAttributionTypeName.computeIfAbsent(attributionType, key -> {
            if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(key)) {
                return AdjAttributionTypeEnum.DECATTRTYPE.getDisplayName();
            } else if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(key)) {
                return AdjAttributionTypeEnum.ADJATTRTYPE.getDisplayName();
            }
            return key;
        });
    }

    private Map<String, Map<String, Object>> createMatchFileVersionParam(Set<Long> adjFileBoids, Date startDate) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Long adjFileBoid : adjFileBoids) {
            Map<String, Object> tempMap = result.computeIfAbsent(String.valueOf(adjFileBoid), item -> new HashMap<>(16));
            tempMap.put("adjfile", adjFileBoid);
            tempMap.put("startdate", startDate);
        }
        return result;
    }

    /**
     * 绑定数据后事件
     * 根据单据状态控制添加人员、删除、高级添加、计算、引入按钮是否显示
     *
     * @param event event.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 锁定单据类型
        setBillTypeLock();
        // 设置头部信息
        setHeadInfo();
        // 分录权限控制
        billEntryPerm();

        setsplitContainerStyle();

        doSalaryRsnChange(null, getModel().getDataEntity().getDynamicObject("salaryadjrsn"));

        // 控制向导按钮显示隐藏
        controlWizardByScm();

        // 根据单据状态控制添加人员、删除、高级添加、计算、引入按钮是否显示
        applyBillEntryBtnShowOrHide();

        // 单据分录控件锁定
        billEntryLock();

        // 重置数据变更状态
        getModel().setDataChanged(false);
        getView().updateView("applybillent");
    }

    /**
     * 设置单据类型锁定
     */
    private void setBillTypeLock() {
        Map<String, Object> mapLock = new HashMap<>();
        mapLock.put("l", 52);
        getView().updateControlMetadata("billtype", mapLock);
        // 控件显示状态发生改变,返回到客户端
        getView().sendFormAction(getView());
    }

    // 单据分录控件锁定
    private void billEntryLock() {
        DynamicObjectCollection applyBillEntryColl = getModel().getDataEntity().getDynamicObjectCollection("applybillent");
        for (int index = 0; index < applyBillEntryColl.size(); index++) {
            DynamicObject applyBillEntryObj = applyBillEntryColl.get(index);
            long salaryStdvId = applyBillEntryObj.getLong("salarystdv.id");
            // 如果数据表存在值，则锁定变动频率
            if (salaryStdvId != 0) {
                getView().setEnable(Boolean.FALSE, index, "frequency");
            } else {
                getView().setEnable(Boolean.TRUE, index, "frequency");
            }
        }
    }

    // 根据单据状态控制添加人员、删除、高级添加、计算、引入按钮是否显示
    private void applyBillEntryBtnShowOrHide() {
        boolean auditViewer = ApplyBillFormUtils.isAuditView(getView().getFormShowParameter());
        if (auditViewer) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 单据状态不为空且不是A、G，或查看状态时隐藏
        if ((SWCStringUtils.isNotEmpty(billStatus) && !SWCStringUtils.equals(billStatus, "A") && !SWCStringUtils.equals(billStatus, "G")) || OperationStatus.VIEW.equals(status)) {
            getView().setVisible(Boolean.FALSE, "addpersonbar", "advconbaritemap", "calbar", "deletebar", "importbar");
        } else {
            getView().setVisible(Boolean.TRUE, "addpersonbar", "advconbaritemap", "calbar", "deletebar", "importbar");
        }
    }

    /**
     * 审批查看界面隐藏右侧面板
     */
    private void setsplitContainerStyle() {
        // 申请单的审批页面不显示流程图
        if (ApplyBillFormUtils.isAuditView(getView().getFormShowParameter())) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }
    }

    /**
     * 控制向导按钮显示隐藏
     */
    private void controlWizardByScm() {
        DynamicObject dataEntity = getModel().getDataEntity();
        boolean enableConfirm = isEnableConfirm();
        boolean isApprWf = dataEntity.getBoolean("salaryadjscm.isapprwf");
        boolean auditViewer = ApplyBillFormUtils.isAuditView(getView().getFormShowParameter());
        String bilStatus = dataEntity.getString("billstatus");
        Tab tabAp11 = getControl("tabap11");
        String currentTab = tabAp11.getCurrentTab();

        List<String> ctrls = Lists.newArrayList("bar_viewflowchart", "bar_save", "bar_savedraft", "flexpanelap14", "bar_submit", "bar_submiteffect", "baritemaplaststep", "baritemaplnextstep", "tabap");
        // 用于保存可见要进行显隐控制的向导操作按钮集合
        Set<String> visibleCtl = Sets.newHashSetWithExpectedSize(8);
        if (enableConfirm && !auditViewer) {
            visibleCtl.add("flexpanelap14");
        }
        if (SWCStringUtils.equals(currentTab, "tabpageconfirm")) {
            visibleCtl.add("baritemaplaststep");
        }
        if (enableConfirm && SWCStringUtils.equals(currentTab, "tabpageapproval")) {
            visibleCtl.add("baritemaplnextstep");
        }

        // 单据状态为A且在审批人信息页签时显示保存按钮
        if (StringUtils.equals("A", bilStatus) && StringUtils.equals(currentTab, "tabpageapproval")) {
            visibleCtl.add("bar_save");
            visibleCtl.add("bar_savedraft");
        }

        if (StringUtils.equals("A", bilStatus) && SWCStringUtils.equals(currentTab, "tabpageapproval")) {
            this.setSubmitOrSubmitEffectBtn(visibleCtl);
        }

        if (StringUtils.equals("G", bilStatus)) {
            this.setSubmitOrSubmitEffectBtn(visibleCtl);
            visibleCtl.add("bar_save");
            visibleCtl.add("bar_savedraft");
        }

        if (SWCStringUtils.equals("B", bilStatus)) {
            visibleCtl.add("bar_submit");
        }

        String billStatus = getModel().getDataEntity().getString("billstatus");
        // 启用审批流、在审批页签、非审批查看界面且单据状态不为A时，显示流程图
        if (isApprWf && SWCStringUtils.equals(currentTab, "tabpageapproval") && !auditViewer && !SWCStringUtils.equals(billStatus, "A")) {
            visibleCtl.add("tabap");
            visibleCtl.add("bar_viewflowchart");
            SplitContainer panel = this.getControl("splitcontainerap");
            panel.hidePanel(SplitDirection.right, false);

        } else {
            // 无审批方案且单据状态为E时，显示右侧面板
            DynamicObject salaryAdjScm = getModel().getDataEntity().getDynamicObject("salaryadjscm");
            if (SWCObjectUtils.isEmpty(salaryAdjScm) && SWCStringUtils.equals(billStatus, "E")) {
                visibleCtl.add("tabap");
                visibleCtl.add("bar_viewflowchart");
                SplitContainer panel = this.getControl("splitcontainerap");
                panel.hidePanel(SplitDirection.right, false);

            } else {
                SplitContainer panel = this.getControl("splitcontainerap");
                panel.hidePanel(SplitDirection.right, true);
            }
        }

        if (SWCStringUtils.equals(billStatus, "D")) {
            visibleCtl.add("bar_viewflowchart");
            visibleCtl.add("bar_submit");
        }
        ctrls.removeAll(visibleCtl);
        this.getView().setVisible(Boolean.TRUE, visibleCtl.toArray(new String[0]));

        // 隐藏其余向导按钮
        getView().setVisible(Boolean.FALSE, ctrls.toArray(new String[0]));
    }

    private void setSubmitOrSubmitEffectBtn(Set<String> visibleCtl) {
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity.get("salaryadjscm") != null && dataEntity.getBoolean("salaryadjscm.isapprwf")) {
            String apprtype = dataEntity.getString("salaryadjscm.apprtype");
            if (apprtype.contains("1")) {
                visibleCtl.add("bar_submit");
            }

            if (apprtype.contains("2")) {
                visibleCtl.add("bar_submiteffect");
            }
        } else {
            visibleCtl.add("bar_submiteffect");
            visibleCtl.add("bar_submit");
        }
    }
}
