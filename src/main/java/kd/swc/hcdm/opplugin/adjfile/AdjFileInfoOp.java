/*
 * Dispatches adjustment-file operations by key after the transaction. unable passes every selected
 * file id, together with the var_bsled option, to the adjustment-file SPI. donothing_effect sets
 * each file back to audited with a new validity start and an open end. abandon passes the id list
 * to the SPI.
 */
package kd.swc.hcdm.opplugin.adjfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sdk.swc.hcdm.business.internal.spi.IAdjFileInfoSpiService;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 定调薪档案操作：失效（有效至 var_bsled，次日起失效）、再生效（自 var_bsed 起）、作废
 */
public class AdjFileInfoOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Ids are collected up front for every key, although only unable and abandon read them.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject file : e.getDataEntities()) {
            ids.add(file.getLong("id"));
        }
        switch (e.getOperationKey()) {
            case "unable":
                List<Map<String, Object>> data = new ArrayList<>();
                for (Long id : ids) {
                    Map<String, Object> row = new HashMap<>(2);
                    row.put("adjFileId", id);
                    // Every row gets the same raw option value, with no date parsing here. The SPI
                    // receives the rows under "data" as a list of adjFileId/date maps.
                    row.put("date", getOption().getVariableValue("var_bsled", null));
                    data.add(row);
                }
                Map<String, Object> param = new HashMap<>(1);
                param.put("data", data);
                IAdjFileInfoSpiService.get().unableAdjFile(param);
                break;
            case "donothing_effect":
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
                for (DynamicObject file : e.getDataEntities()) {
                    file.set("filestatus", AdjFileStatusEnum.AUDIT.getCode());
                    // TypeUtils from fastjson converts the option value to a Date.
                    file.set("bsed", TypeUtils.castToDate(getOption().getVariableValue("var_bsed", null)));
                    // The end date is reset to the maximum end date from SWCDateTimeUtils, which
                    // leaves the file open-ended.
                    file.set("bsled", SWCDateTimeUtils.getMaxBsled());
                    helper.saveOne(file);
                }
                break;
            case "abandon":
                IAdjFileInfoSpiService.get().abandonAdjFile(ids);
                break;
            default:
                break;
        }
    }
}
