package kd.swc.hcdm.business.application.sdkservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准表服务：从标准表的金额行按项目、薪等、薪档取金额
 */
public class StdTableSpiServiceImpl implements IStdTableSpiService {
    @Override
    public List<StdTableDataMatchResult> matchStdTableData(List<StdTableDataMatchParam> params) {
        List<StdTableDataMatchResult> out = new ArrayList<>(params.size());
        for (StdTableDataMatchParam p : params) {
            StdTableDataMatchResult r = new StdTableDataMatchResult();
            DynamicObject table = new SWCDataServiceHelper("hcdm_salarystandard")
                .queryOne(new QFilter[] {new QFilter("id", "=", p.getStdTableId())});
            if (table != null) {
                for (DynamicObject row : table.getDynamicObjectCollection("stdamountentry")) {
                    if (row.getLong("standarditem.id") != p.getStdItemId() || row.getLong("salarygrade.id") != p.getGradeId()) {
                        continue;
                    }
                    BigDecimal a = row.getBigDecimal("amount");
                    r.setGradeMinAmount(r.getGradeMinAmount() == null || a.compareTo(r.getGradeMinAmount()) < 0 ? a : r.getGradeMinAmount());
                    r.setGradeMaxAmount(r.getGradeMaxAmount() == null || a.compareTo(r.getGradeMaxAmount()) > 0 ? a : r.getGradeMaxAmount());
                    if (row.getLong("salaryrank.id") == (p.getRankId() == null ? 0L : p.getRankId())) {
                        r.setAmount(a);
                    }
                }
                r.setCurrency(table.getLong("currency.id"));
            }
            r.setSuccess(r.getAmount() != null);
            if (r.isSuccess()) {
                r.setGradeMiddleAmount(r.getGradeMinAmount().add(r.getGradeMaxAmount())
                    .divide(BigDecimal.valueOf(2), 10, HCDMConstants.ROUNDING_MODE));
            } else {
                r.setMessage("no standard amount for the grade and rank");
            }
            out.add(r);
        }
        return out;
    }
}
