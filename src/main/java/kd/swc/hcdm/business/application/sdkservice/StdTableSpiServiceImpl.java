package kd.swc.hcdm.business.application.sdkservice;

import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import java.util.Map;
import java.util.LinkedHashMap;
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
import kd.sdk.swc.hcdm.common.enums.StdItemUseRankRangeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准表服务：从保存的标准表（hcdm_salarystandard）的标准数据中匹配金额
 */
public class StdTableSpiServiceImpl implements IStdTableSpiService {
    private static final String PROJECT = "swc-hcdm-business";

    @Override
    public List<StdTableDataMatchResult> matchStdTableData(List<StdTableDataMatchParam> params) {
        List<StdTableDataMatchResult> results = new ArrayList<>(params.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salarystandard");
        for (StdTableDataMatchParam param : params) {
            StdTableDataMatchResult result = new StdTableDataMatchResult();
            result.setParam(param);
            DynamicObject std = helper.queryOne(new QFilter[] {new QFilter("id", "=", param.getStdTableId())});
            if (std == null) {
                result.setMessage(ResManager.loadKDString("薪酬标准表不存在。", "StdTableSpiServiceImpl_0", PROJECT));
            } else if (usesRank(std, param.getStdItemId()) && zero(param.getRankId()) && !param.isSkipUseRankCheck()) {
                result.setMessage(ResManager.loadKDString("定调薪项目使用薪档，请选择薪档。", "StdTableSpiServiceImpl_1", PROJECT));
            } else {
                result.setSuccess(true);
                result.setCurrency(std.getLong("currency.id"));
                for (DynamicObject row : std.getDynamicObjectCollection("salarystddata_a")) {
                    if (row.getLong("dataitem.id") == value(param.getStdItemId()) && row.getLong("datagrade.id") == value(param.getGradeId())) {
                        BigDecimal amount = row.getBigDecimal("amount");
                        if (row.getLong("datarank.id") == value(param.getRankId())) {
                            result.setAmount(amount);
                        }
                        result.setGradeMinAmount(result.getGradeMinAmount() == null || amount.compareTo(result.getGradeMinAmount()) < 0 ? amount : result.getGradeMinAmount());
                        result.setGradeMaxAmount(result.getGradeMaxAmount() == null || amount.compareTo(result.getGradeMaxAmount()) > 0 ? amount : result.getGradeMaxAmount());
                    }
                }
                if (result.getGradeMinAmount() != null) {
                    result.setGradeMiddleAmount(result.getGradeMinAmount().add(result.getGradeMaxAmount()).divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP));
                }
            }
            results.add(result);
        }
        return results;
    }

    private static boolean usesRank(DynamicObject std, Long itemId) {
        for (DynamicObject item : std.getDynamicObjectCollection("salarystditem")) {
            if (item.getLong("salaryitem.id") == value(itemId)) {
                return !StdItemUseRankRangeEnum.NO.getCode().equals(item.getString("userankrange"));
            }
        }
        return false;
    }

    private static boolean zero(Long id) {
        return value(id) == 0L;
    }

    private static long value(Long id) {
        return id == null ? 0L : id;
    }

    @Override
    public List<StdItemUseRankResult> getStdItemUseRankIds(List<StdItemUseRankParam> params) {
        List<StdItemUseRankResult> results = new ArrayList<>(params.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salarystandard");
        for (StdItemUseRankParam param : params) {
            StdItemUseRankResult result = new StdItemUseRankResult();
            result.setStdTableId(param.getStdTableId());
            result.setStdItemId(param.getStdItemId());
            List<Long> rankIds = new ArrayList<>();
            DynamicObject std = param.getStdTableId() == null ? null : helper.loadSingle(param.getStdTableId());
            for (DynamicObject item : std == null ? new ArrayList<DynamicObject>() : std.getDynamicObjectCollection("salarystditem")) {
                if (item.getLong("salaryitem.id") != value(param.getStdItemId())) {
                    continue;
                }
                String range = item.getString("userankrange");
                if (StdItemUseRankRangeEnum.APPOINT.getCode().equals(range)) {
                    item.getDynamicObjectCollection("itemuserank").forEach(r -> rankIds.add(r.getLong("fbasedataid.id")));
                } else if (!StdItemUseRankRangeEnum.NO.getCode().equals(range)) {
                    std.getDynamicObjectCollection("rankentry").forEach(r -> rankIds.add(r.getLong("rank.id")));
                }
            }
            result.setRankIds(rankIds);
            results.add(result);
        }
        return results;
    }

    @Override
    public Map<Long, List<Long>> convertBinaryStringToIdMap(String gradeRankRange, List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        if (gradeRankRange == null || grades == null || ranks == null || ranks.isEmpty()) {
            return result;
        }
        for (int i = 0; i < gradeRankRange.length() && i / ranks.size() < grades.size(); i++) {
            if (gradeRankRange.charAt(i) == '1') {
                result.computeIfAbsent(grades.get(i / ranks.size()).getGradeId(), k -> new ArrayList<>()).add(ranks.get(i % ranks.size()).getRankId());
            }
        }
        return result;
    }
}
