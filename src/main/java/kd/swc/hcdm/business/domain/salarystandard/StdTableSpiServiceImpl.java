package kd.swc.hcdm.business.domain.salarystandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准表服务：从薪酬标准表的标准数据（salarystddata_a：项目、薪等、薪档、金额）取数
 */
public class StdTableSpiServiceImpl implements IStdTableSpiService {

    @Override
    public List<StdTableDataMatchResult> matchStdTableData(List<StdTableDataMatchParam> params) {
        List<StdTableDataMatchResult> results = new ArrayList<>(params.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salarystandard");
        for (StdTableDataMatchParam param : params) {
            DynamicObject std = helper.queryOne("id,isusesalaryrank,salarystddata_a", new QFilter("id", "=", param.getStdTableId()).toArray());
            results.add(std == null ? StdTableDataMatchResult.fail(ResManager.loadKDString("薪酬标准表不存在。", "StdTableSpiServiceImpl_0", "swc-hcdm-business"))
                : match(std, param));
        }
        return results;
    }

    private static StdTableDataMatchResult match(DynamicObject std, StdTableDataMatchParam param) {
        long gradeId = param.getGradeId() == null ? 0L : param.getGradeId();
        long rankId = param.getRankId() == null ? 0L : param.getRankId();
        boolean useRank = std.getBoolean("isusesalaryrank");
        List<DynamicObject> gradeRows = new ArrayList<>(8);
        for (DynamicObject row : std.getDynamicObjectCollection("salarystddata_a")) {
            if (row.getLong("standarditem.id") == param.getStdItemId() && row.getLong("salarygrade.id") == gradeId) {
                gradeRows.add(row);
            }
        }
        if (gradeRows.isEmpty()) {
            return StdTableDataMatchResult.fail(ResManager.loadKDString("薪酬标准表中没有该项目薪等的标准数据。", "StdTableSpiServiceImpl_1", "swc-hcdm-business"));
        }
        if (useRank && rankId == 0L && !param.isSkipUseRankCheck()) {
            return StdTableDataMatchResult.fail(ResManager.loadKDString("薪酬标准表使用薪档，请选择薪档。", "StdTableSpiServiceImpl_2", "swc-hcdm-business"));
        }
        StdTableDataMatchResult result = new StdTableDataMatchResult();
        BigDecimal min = null;
        BigDecimal max = null;
        for (DynamicObject row : gradeRows) {
            BigDecimal amount = row.getBigDecimal("amount");
            min = min == null || amount.compareTo(min) < 0 ? amount : min;
            max = max == null || amount.compareTo(max) > 0 ? amount : max;
            if (!useRank || row.getLong("salaryrank.id") == rankId) {
                result.setAmount(amount);
            }
        }
        if (useRank && rankId != 0L && result.getAmount() == null) {
            return StdTableDataMatchResult.fail(ResManager.loadKDString("薪酬标准表中没有该薪档的标准数据。", "StdTableSpiServiceImpl_3", "swc-hcdm-business"));
        }
        result.setGradeMinAmount(min);
        result.setGradeMaxAmount(max);
        result.setGradeMiddleAmount(min.add(max).divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP));
        result.setSuccess(true);
        return result;
    }
}
