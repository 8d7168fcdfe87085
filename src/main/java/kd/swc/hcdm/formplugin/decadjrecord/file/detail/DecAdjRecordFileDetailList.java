/*
 * List page of salary adjustment records for one salary file, driven by the custom parameters the
 * opener passes in. The status parameter decides which toolbar buttons show in beforeBindData, and
 * for A or B it also empties the list in setFilter. beforeBindData fills the labelap label with a
 * start date. The date comes from the startdate parameter or else from the earliest current record
 * found by getStartDateData, which reads the assignment id through
 * getAssignmentIdFromFormShowParameter. beforeDoOperation points new, copy and modify at the
 * hcdm_decadjrecord_file form and opens the history list through showRecordHis.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.detail;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;

/**
 * <h3> 定调薪档案的调薪记录列表 页面</h3>
 */
public final class DecAdjRecordFileDetailList extends SWCDataBaseList {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing status becomes an empty string, which matches no branch, so button visibility
        // stays as the form defines it.
        String status = (String) customParams.getOrDefault("status", "");
        if ("A".equals(status) || "B".equals(status)) {
            // 状态为A或B时，隐藏新增、删除和查看历史调薪信息按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"addnew", "delete", "viewhisinfo"});

        } else if ("E".equals(status)) {
            // 状态为E时，隐藏新增和删除按钮，显示查看历史调薪信息按钮
            getView().setVisible(Boolean.FALSE, new String[]{"addnew", "delete"});
            getView().setVisible(Boolean.TRUE, new String[]{"viewhisinfo"});
        }

        // A non-empty startdate parameter is shown as given, without reformatting, and the return
        // skips both the database lookup and the hiding of the flex area.
        String startDate = MapUtils.getString(customParams, "startdate", "");
        if (SWCStringUtils.isNotEmpty(startDate)) {
            // 参数中传入了生效日期时，直接使用该生效日期
            Label stateLabel = (Label) getView().getControl("labelap");
            stateLabel.setText(startDate);
            return;
        }

        // Reached only when there is no startdate parameter; a null result means no record
        // matched, and the date area is hidden rather than left with an empty label.
        DynamicObject recordData = getStartDateData(customParams);
        if (null != recordData) {
            Label stateLabel = (Label) getView().getControl("labelap");
            // The yyyy-MM-dd pattern shows the day only, with no time part.
            stateLabel.setText(SWCDateTimeUtils.format(recordData.getDate("startdate"), "yyyy-MM-dd"));

        } else {
            // 查询不到生效日期时，不显示生效日期区域
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String status = (String) customParams.getOrDefault("status", "");
        // The added condition compares the constant 1 with 1 using !=, which no row can satisfy,
        // so the query returns nothing while the filters from super stay in place.
        if ("A".equals(status) || "B".equals(status)) {
            // 状态为A或B时，调薪记录列表中不显示数据
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // super.beforeDoOperation is not invoked, so only the switch below acts on the event; keys
        // other than the four listed pass through unchanged.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            // Opens the history list in a new tab; the event itself is not cancelled here.
            case "viewhisinfo":
                showRecordHis();
                break;
            case "new":
                // The instanceof checks guard the casts; an operation with a matching key but
                // another type is not redirected.
                if (source instanceof New) {
                    New n = (New) source;
                    n.setViewBillFormId("hcdm_decadjrecord_file");
                }
                break;
            case "copy":
                if ((source) instanceof Copy) {
                    Copy copy = (Copy) source;
                    copy.setViewBillFormId("hcdm_decadjrecord_file");
                }
                break;
            case "modify":
                if (source instanceof kd.bos.form.operate.Modify) {
                    Modify modify = (Modify) source;
                    modify.setViewBillFormId("hcdm_decadjrecord_file");
                }
                break;
        }

    }

    /**
     * 显示定调薪档案历史调薪记录列表页
     */
    private void showRecordHis() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcdm_filemultilistside");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setHasRight(true);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // Entries already on the new parameter keep their values; all other entries of this page,
        // such as status, file id and assignment id, are copied across.
        for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
            if (!showParameter.getCustomParams().containsKey(customParam.getKey())) {
                showParameter.getCustomParams().put(customParam.getKey(), customParam.getValue());
            }
        }

        // Set after the copy loop, so it replaces any currentRelatePage inherited from this page.
        showParameter.setCustomParam("currentRelatePage", "hcdm_decadjrecord_file");
        // The id is this page's id plus a fixed suffix, so each list page always derives the same
        // id for its history page.
        String pageId = this.getView().getPageId() + "showRecordHis";
        showParameter.setPageId(pageId);
        getView().showForm(showParameter);
    }

    /**
     * 获取生效日期最早的定调薪记录数据
     */
    private DynamicObject getStartDateData(Map<String, Object> customParams) {

        // Zero when the parameter is missing or empty; that zero then goes into the assignment
        // filters below unchanged.
        Long assignmentId = getAssignmentIdFromFormShowParameter();

        // 按生效日期升序，取一条定调薪记录
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hcdm_decadjrecord");
        // 当前数据
        QFilter filter = new QFilter("iscurrentdata", "=", Boolean.TRUE);
        // 历史页面：取属于当前档案的记录，或属于当前任职经历且未关联档案的记录
        if (SWCStringUtils.isNotEmpty(MapUtils.getString(customParams, "isHistoryPage", ""))) {
            // A missing key_custom_param_fileid yields 0, so this branch then matches records
            // whose adjfilev is 0.
            QFilter fileFilter = new QFilter("adjfilev", "=",
                    MapUtils.getLongValue(customParams, "key_custom_param_fileid", 0));
            QFilter assignmentFilter = new QFilter("assignment.id", "=", assignmentId)
                    .and("adjfilev", "=", 0L);
            // The result reads iscurrentdata and (file match or (assignment match and adjfilev
            // 0)); the or is built before it is and-ed on.
            filter.and(fileFilter.or(assignmentFilter));
        } else {
            filter.and(new QFilter("assignment.id", "=", assignmentId));
        }
        // Added after the if, so deleted records are excluded in both branches.
        filter.and(new QFilter("isdeleted", "=", Boolean.FALSE));

        // Sorting by startdate ascending and taking one row gives the earliest start date; only
        // startdate and id are loaded, and null comes back when nothing matches.
        DynamicObject recordData = recordHelper.queryOriginalOne("startdate,id", filter.toArray(),
                "startdate asc");

        return recordData;
    }

    /**
     * 从前端参数获取任职经历ID
     */
    private Long getAssignmentIdFromFormShowParameter() {
        // The parameter must hold a String; any other type fails this cast.
        String assignmentId = (String) getView().getFormShowParameter()
                .getCustomParam("key_custom_param_assignment_id");

        if (SWCStringUtils.isNotEmpty(assignmentId)) {
            // For example "123" gives 123L, while a non-numeric string makes Long.parseLong throw
            // NumberFormatException.
            return Long.parseLong(assignmentId);
        }

        return 0L;
    }
}
