/*
 * Fills a blank enddate on each row's entity object with the maximum business end date, stored as
 * a Timestamp, before the main import runs; rows that already have an end date are left unchanged.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.delete;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hcdm.business.domain.decadj.impt.DecAdjCommonImportHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 删除定调薪导入校验：补全生效结束日期默认值。
 * <p>
 * <ul>
 *     <li>生效结束日期：不填写时默认填写为最大业务结束日期</li>
 * </ul>
 */
public class DeleteDecAdjStartDateDefaultValidator extends AbstractValidateHandler {

    private static final Log logger = LogFactory.getLog(DeleteDecAdjStartDateDefaultValidator.class);

    private final String entityKey;

    public DeleteDecAdjStartDateDefaultValidator(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // The maximum date is read once, but a new Timestamp is built for each row, so no two rows
        // share one mutable date object.
        long time = SWCDateTimeUtils.getMaxBsled().getTime();
        for (ImportBillData billData : list) {
            JSONObject entityObject = DecAdjCommonImportHelper.getEntityObject(billData, entityKey);
            if (entityObject == null) {
                continue;
            }

            // 生效结束日期为空时默认填写为最大业务结束日期
            Object endDate = entityObject.get("enddate");
            // A missing key and a value whose string form is empty both count as blank.
            if (endDate == null || endDate.toString().isEmpty()) {
                entityObject.put("enddate", new Timestamp(time));
            }

        }
    }
}
