package kd.swc.hcdm.business.application.sdkservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IDecAdjRecordSpiService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DecAdjRecordSpiServiceImpl implements IDecAdjRecordSpiService {

    /** 该任职分配上开始于结束日期之前、结束于其后的未删除记录，结束日期改为该日期 */
    @Override
    @SuppressWarnings("unchecked")
    public void terminateByAssignment(Map<String, Object> param) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        for (Map<String, Object> data : (List<Map<String, Object>>) param.get("data")) {
            Date endDate = (Date) data.get("endDate");
            DynamicObject[] records = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("assignment", "=", data.get("assignmentId")),
                new QFilter("isdeleted", "=", "0"), new QFilter("startdate", "<=", endDate), new QFilter("enddate", ">", endDate)});
            for (DynamicObject record : records) {
                record.set("enddate", endDate);
                helper.saveOne(record);
            }
        }
    }
}
