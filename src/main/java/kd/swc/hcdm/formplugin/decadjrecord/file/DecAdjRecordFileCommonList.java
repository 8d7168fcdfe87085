/*
 * Backs a list of decision-adjustment records shown for one adjustment file. It reads its scope
 * from the form's custom parameters: file id, assignment id, and history, deleted-row and status
 * flags. setFilter narrows rows to the assignment or file version, to current data, and to
 * non-deleted rows. beforeDoOperation guards new, modify, copy and delete by passing
 * adjustment-file ids to AdjFileCertCommonHelper and cancels the operation when that check returns
 * true. On delete, it also hands the operation a JSON map of the selected primary keys to their
 * row numbers. On the adj_lay bill form, the file ids come from the selected records through
 * filterAdjFieldIds instead of from the custom parameter.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.enums.AdjFileCertSceneEnum;
import kd.swc.hcdm.formplugin.decadjrecord.DecAdjRecordFormUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public final class DecAdjRecordFileCommonList extends SWCDataBaseList {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Defaults to "0" when the parameter is absent. A non-numeric value makes Long.valueOf
        // throw NumberFormatException.
        String fileId = MapUtils.getString(customParams, "key_custom_param_fileid", "0");
        Long fileBoId = this.getFileId(Long.valueOf(fileId));
        // Caches the file's boid rather than the id passed in, or "0" when no hcdm_adjfileinfo row
        // matches.
        this.getView().getPageCache().put("adjfile", String.valueOf(fileBoId));
        Boolean flexfirst = MapUtils.getBoolean(customParams, "flexfirst", Boolean.FALSE);
        // The default of FALSE means the unboxing here never meets null.
        if (flexfirst) {
            this.getView().setVisible(false, new String[]{"flexfirst"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        // The assignment, file-version and current-data filters apply only when isFromAdjFIle is
        // present. Otherwise only the deleted-row filter is added.
        if (ObjectUtils.isNotEmpty(this.getIsFromAdjFIleFromFormShowParameter())) {
            if (ObjectUtils.isNotEmpty(this.getIsHistoryPageFromFormShowParameter())) {
                QFilter fileVidFilter = new QFilter("adjfilev", "=", this.getAdjFileIdFromFormShowParameter());
                // On a history page, for example with file id 100 and assignment 7, this keeps
                // rows whose adjfilev is 100, plus rows of assignment 7 whose adjfilev is 0.
                QFilter assignmentFilter = (new QFilter("assignment.id", "=", this.getAssignmentIdFromFormShowParameter())).and("adjfilev", "=", 0L);
                qFilters.add(fileVidFilter.or(assignmentFilter));
            } else {
                qFilters.add(new QFilter("assignment.id", "=", this.getAssignmentIdFromFormShowParameter()));
            }

            // Unless the list is opened to view record history, only rows flagged as current data
            // are shown.
            if (ObjectUtils.isEmpty(this.getIsViewRecordHisFromFormShowParameter())) {
                qFilters.add(new QFilter("iscurrentdata", "=", true));
            }
        }
        // Runs on every path, so the deleted-row rule holds even when no adjustment-file
        // parameters are given.
        addFilterByParam(qFilters);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        if (event.getSource() instanceof ListOperationColumnDesc) {
            String colKey = event.getColKey();
            if ("timelineoption".equals(colKey)) {
                List<OperationColItem> opColItems = (List) event.getFormatValue();
                //当前数据状态
                String stauts = (String) getView().getFormShowParameter().getCustomParam("status");
                // Status "E" hides every item of the timeline operation column. Any other status
                // leaves the items as the superclass packaged them.
                if ("E".equals(stauts)) {
                    for (OperationColItem opColItem : opColItems) {
                        opColItem.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        Long adjFileId = this.getAdjFileIdFromFormShowParameter();
        // Starts with the file id from the custom parameter, or 0 when it is absent. "new" checks
        // this id. modify, copy and delete replace it through filterAdjFieldIds.
        List<Long> adjFileIds = new ArrayList(1);
        adjFileIds.add(adjFileId);
        if ("modify".equals(opKey)) {
            // Afterwards the list holds the files of the selected records on the adj_lay form, and
            // is empty on any other form.
            filterAdjFieldIds(args, adjFileIds);
            if (AdjFileCertCommonHelper.verifyExistFileNew(adjFileIds, this.getView(), AdjFileCertSceneEnum.HCDM_DECADJRECORD_MODIFY)) {
                args.setCancel(true);
                return;
            }
            // Reached only when the certificate check did not cancel the operation.
            DecAdjRecordFormUtil.disableOpForDeleteData(args, this);
        } else if ("new".equals(opKey)) {
            if (AdjFileCertCommonHelper.verifyExistFileNew(adjFileIds, this.getView(), AdjFileCertSceneEnum.HCDM_DECADJRECORD_NEW)) {
                args.setCancel(true);
            }
        } else if ("copy".equals(opKey)) {
            filterAdjFieldIds(args, adjFileIds);
            if (AdjFileCertCommonHelper.verifyExistFileNew(adjFileIds, this.getView(), AdjFileCertSceneEnum.HCDM_DECADJRECORD_NEW)) {
                args.setCancel(true);
            }
        } else if ("delete".equals(opKey)) {
            filterAdjFieldIds(args, adjFileIds);
            if (AdjFileCertCommonHelper.verifyExistFileNew(adjFileIds, this.getView(), AdjFileCertSceneEnum.HCDM_DECADJRECORD_DELETE)) {
                args.setCancel(true);
                return;
            }
            String billFormId = ((ListView) this.getView()).getBillFormId();
            if ("hcdm_decadjrecord_adj_lay".equalsIgnoreCase(billFormId)) {
                // Deletes on the adj_lay form stop here, so no selectedRowMapStr variable is set
                // for them.
                return;
            }
            // map of primary key to 1-based row number of the selected rows
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Row keys are 0-based, so rows 0 and 2 with keys 11 and 15 map to {"11":1,"15":3}. A
            // duplicate key keeps its first row number. LinkedHashMap keeps the selection order.
            Map<String, Integer> rowMap = selectedRows.stream().collect(Collectors.toMap(row -> String.valueOf(row.getPrimaryKeyValue()), row -> row.getRowKey()+1, (k1, k2) -> k1, LinkedHashMap::new));
            formOperate.getOption().setVariableValue("selectedRowMapStr", SerializationUtils.toJsonString(rowMap));
        }

    }

    private void filterAdjFieldIds(BeforeDoOperationEventArgs args, List<Long> adjFileIds) {
        // Clearing first means the parameter file id never reaches the check for modify, copy or
        // delete. On forms other than adj_lay the list stays empty.
        adjFileIds.clear();

        String billFormId = ((ListView) this.getView()).getBillFormId();
        if (!"hcdm_decadjrecord_adj_lay".equalsIgnoreCase(billFormId)) {
            return;
        }

        ListSelectedRowCollection listSelectedData = (ListSelectedRowCollection) args.getListSelectedData();
        if (!CollectionUtils.isEmpty(listSelectedData)) {
            List recordIds = new ArrayList(10);

            Object primaryKeyValue;
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                primaryKeyValue = listSelectedDatum.getPrimaryKeyValue();
                recordIds.add(primaryKeyValue);
            }

            if (!CollectionUtils.isEmpty(recordIds)) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
                // One query loads all selected records. Records sharing a file add that file id
                // more than once, in the order the query returns them.
                DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,adjfile.id", new QFilter[]{new QFilter("id", "in", recordIds)});
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    DynamicObject[] records = dynamicObjects;
                    int count = dynamicObjects.length;

                    for (int i = 0; i < count; ++i) {
                        DynamicObject dynamicObject = records[i];
                        adjFileIds.add(dynamicObject.getLong("adjfile.id"));
                    }
                }
            }
        }

    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    private void addFilterByParam(List<QFilter> qFilters) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isShowDelete = MapUtils.getBoolean(customParams, "isShowDelete", Boolean.FALSE);
        if (!isShowDelete) {
            // Deleted rows are hidden unless isShowDelete is true.
            qFilters.add(new QFilter("isdeleted", "=", false));
        }

    }

    private String getIsHistoryPageFromFormShowParameter() {
        return (String) this.getView().getFormShowParameter().getCustomParam("isHistoryPage");
    }

    private Object getIsFromAdjFIleFromFormShowParameter() {
        return this.getView().getFormShowParameter().getCustomParam("isFromAdjFIle");
    }

    private String getIsViewRecordHisFromFormShowParameter() {
        return (String) this.getView().getFormShowParameter().getCustomParam("isFromViewRecordHisInfo");
    }

    private Long getAdjFileIdFromFormShowParameter() {
        String adjFileIdStr = (String) this.getView().getFormShowParameter().getCustomParam("key_custom_param_fileid");
        // A null or empty value yields 0, while a non-numeric one makes parseLong throw.
        return SWCStringUtils.isNotEmpty(adjFileIdStr) ? Long.parseLong(adjFileIdStr) : 0L;
    }

    private Long getAssignmentIdFromFormShowParameter() {
        String assignmentIdStr = (String) this.getView().getFormShowParameter().getCustomParam("key_custom_param_assignment_id");
        // Falls back to 0 the same way, so the assignment filters then compare against id 0.
        return SWCStringUtils.isNotEmpty(assignmentIdStr) ? Long.parseLong(assignmentIdStr) : 0L;
    }

    private Long getFileId(Long adjFileId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        QFilter filter = new QFilter("id", "=", adjFileId);
        DynamicObject fileData = helper.queryOriginalOne("boid,id", filter.toArray());
        // Returns the boid of the file info row, or 0 when no row has this id.
        return fileData != null ? fileData.getLong("boid") : 0L;
    }

}
