/*
 * Builds the print data for one adjustment-confirmation person and hides label widgets whose
 * values are empty or whose feedback status does not apply. The person id is the print data
 * source's primary key. loadCustomData fetches that person's preview values through the
 * application service and appends one row to the event's custom rows. It fills the row only when
 * the extension parameter does not set isFillDataFlag to "false", then caches the row list in
 * GlobalParam under PRINT_CONTEXT_KEY. beforeOutputWidget reads that cached list and checks only
 * its first row, so it relies on loadCustomData having run first for the "hcdm_decadjconfirm"
 * form.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.common.utils.GlobalParam;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 调整确认-打印插件
 */
public class AdjConfirmPrintPlugin extends AbstractPrintPlugin {

    /**
     * The service comes from DomainFactory once per plugin instance and is used here only to fetch
     * preview values.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService =
            DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * 组装数据
     * @param evt
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        Object pkIdObj = dataSource.getPkId();
        String pkIdStr = String.valueOf(pkIdObj);

        if (SWCStringUtils.isEmpty(pkIdStr)) {
            return;
        }
        // 确认人员ID
        Long pkId = Long.valueOf(pkIdStr);

        // A one-element list, so the loop below always adds exactly one row; the same list goes to
        // the service query and into parameterMap.
        List<Long> adjConfirmPersonIds = Collections.singletonList(pkId);
        Map<String, Object> paramMap = this.getExtParam();

        // A fresh local map is used when no "parameterMap" extension parameter is given; entries
        // put into it later are then seen only inside this method.
        Map<String, Object> parameterMap = new HashMap<>(16);
        boolean isFillDataFlag = true;
        if (!CollectionUtils.isEmpty(paramMap)) {
            Object parameterMapObj = paramMap.get("parameterMap");
            if (parameterMapObj != null) {
                // A supplied map is written to directly, so "adjConfirmPersonIds" and
                // "queryResultParam" become visible to whoever passed it in.
                parameterMap = (Map<String, Object>)parameterMapObj;

                Object isFillDataObj = parameterMap.get("isFillDataFlag");
                // Filling is turned off only when the value's text is exactly "false" (for example
                // Boolean.FALSE or "false"); "FALSE" or any other value keeps the default true.
                if (isFillDataObj != null && "false".equals(String.valueOf(isFillDataObj))) {
                    isFillDataFlag = false;
                }
                parameterMap.put("adjConfirmPersonIds", adjConfirmPersonIds);
            }
        }

        // The result is keyed by person id, so looking up pkId gives the field map for the row.
        Map<Long, Map<String, Object>> previewParam =
                adjApprovalApplicationService.queryAdjConfirmPreviewParam(adjConfirmPersonIds);

        // Rows are added and the context is cached only for this form id; other forms get neither.
        if (StringUtils.equals("hcdm_decadjconfirm", dataSource.getFormId())) {
            List<DataRowSet> oldDataSet = evt.getCustomDataRows();
            parameterMap.put("queryResultParam", previewParam);
            for (Long adjConfirmPersonId : adjConfirmPersonIds) {
                Map<String, Object> param = previewParam.get(adjConfirmPersonId);
                // 新增行
                DataRowSet dataRowSet = new DataRowSet();
                // The row is appended before the fill check, so an empty row is still added when
                // filling is off.
                oldDataSet.add(dataRowSet);
                if (isFillDataFlag) {
                    // 设置值,这里要与界面模型属性名一致
                    dataRowSet.put("id", new LongField(adjConfirmPersonId));
                    dataRowSet.put("personname", new TextField(getValue(param, "employeename")));
                    dataRowSet.put("personnumber", new TextField(getValue(param, "employeenumber")));
                    dataRowSet.put("company", new TextField(getValue(param, "company")));
                    dataRowSet.put("depempadminorg", new TextField(getValue(param, "depempadminorg")));
                    dataRowSet.put("job", new TextField(getValue(param, "job")));
                    dataRowSet.put("position", new TextField(getValue(param, "position")));
                    dataRowSet.put("phone", new TextField(getValue(param, "phone")));
                    dataRowSet.put("peremail", new TextField(getValue(param, "peremail")));
                    dataRowSet.put("joblevel", new TextField(getValue(param, "joblevel")));
                    dataRowSet.put("jobgrade", new TextField(getValue(param, "jobgrade")));
                    AdjConfirmFeedbackStatus feedBackStatus = AdjConfirmFeedbackStatus.getByCode((String)param.get("feedbackstatus"));
                    dataRowSet.put("feedbackstatus", new TextField(feedBackStatus == null ? "" : feedBackStatus.getNameParam().loadKDString()));
                    dataRowSet.put("feedbackstatuscode", new TextField((String)param.get("feedbackstatus")));
                    dataRowSet.put("confirmtext", new TextField(getValue(param, "confirmtext")));
                }
            }
            // 缓存起来，打印前清理字段时需要取值使用
            GlobalParam.set(PRINT_CONTEXT_KEY, evt.getCustomDataRows());
        }
    }

    /**
     * 打印前清理字段
     * @param evt
     */
    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);
        // Reads the rows cached by loadCustomData; when none were cached, every widget keeps its
        // default visibility.
        List<DataRowSet> rowSet = (List<DataRowSet>) GlobalParam.get(PRINT_CONTEXT_KEY);
        if (rowSet == null || rowSet.isEmpty()) {
            return;
        }
        // Only the first row is checked, which matches the single row loadCustomData adds.
        DataRowSet row = rowSet.get(0);
        // An unfilled row has no fields, so every widget keeps its default visibility.
        if (row.getField("company") == null) {
            return;
        }
        // A field counts as empty when its value is null or an empty string; getValue already
        // turns missing values into "".
        boolean companyIsEmpty = row.getField("company").getValue() == null || StringUtils.isEmpty((String) row.getField("company").getValue());
        boolean depempAdminOrgIsEmpty = row.getField("depempadminorg").getValue() == null || StringUtils.isEmpty((String) row.getField("depempadminorg").getValue());
        boolean jobIsEmpty = row.getField("job").getValue() == null || StringUtils.isEmpty((String) row.getField("job").getValue());
        boolean positionIsEmpty = row.getField("position").getValue() == null || StringUtils.isEmpty((String) row.getField("position").getValue());
        // Kept as an Object and compared with equals against the enum codes, so a null code
        // matches none and hides none of Text8, Text6 or Text2.
        Object feedBackStatusCode = row.getField("feedbackstatuscode").getValue();

        // Each image/text pair shares one condition, and keys not listed stay visible; for
        // example, status CONFIRMED hides Text6 and Text2 and leaves Text8 shown.
        switch (evt.getWidgetKey()){
            // 若公司为空，则去除标签
            case "Image6":
            case "Text3":
                if (companyIsEmpty) {
                    evt.setHidden(true);
                }
                break;
            // 若部门或人员所属组织为空，则去除标签
            case "Image7":
            case "Text4":
                if (depempAdminOrgIsEmpty) {
                    evt.setHidden(true);
                }
                break;
            // 若职位为空，则去除标签
            case "Image8":
            case "Text5":
                if (jobIsEmpty) {
                    evt.setHidden(true);
                }
                break;
            // 若岗位为空，则去除标签
            case "Image9":
            case "Text7":
                if (positionIsEmpty) {
                    evt.setHidden(true);
                }
                break;
            // 当反馈状态为“未确认”或“已拒绝”时，去除标签
            case "Text8":
                if (AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(feedBackStatusCode)
                        || AdjConfirmFeedbackStatus.REFUSED.getCode().equals(feedBackStatusCode)) {
                    evt.setHidden(true);
                }
                break;
            // 当反馈状态为“已确认”或“未确认”时，去除标签
            case "Text6":
                if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(feedBackStatusCode)
                        || AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(feedBackStatusCode)) {
                    evt.setHidden(true);
                }
                break;
            // 当反馈状态为“已确认”或“已拒绝”时，去除标签
            case "Text2":
                if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(feedBackStatusCode)
                        || AdjConfirmFeedbackStatus.REFUSED.getCode().equals(feedBackStatusCode)) {
                    evt.setHidden(true);
                }
                break;
        }
    }

    /**
     * Returns "" for a missing key so every text field gets a non-null value; the cast requires
     * the stored value to be a String.
     */
    private String getValue(Map<String, Object> param, String key) {
        return param.get(key) == null ? "" : (String)param.get(key);
    }

    /**
     * Key under which loadCustomData stores the row list for beforeOutputWidget to read.
     */
    private static final String PRINT_CONTEXT_KEY = "hcdm_adjconfirm_printcontext";

}
