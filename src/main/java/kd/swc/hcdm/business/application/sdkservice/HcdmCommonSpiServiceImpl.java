/*
 * Answers two checks for callers. standardItemCheck tells whether each file version's salary
 * structure contains a given item. It looks up each distinct version's structure once, then asks
 * ApplyBillValidateHelper for the items of all those structures in a single call. checkIsCalculate
 * tells whether each derived value was filled in wherever the standard range requires it.
 */
package kd.swc.hcdm.business.application.sdkservice;

import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckResult;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckParam;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistParam;
import kd.sdk.swc.hcdm.common.dto.standarditem.StandardItemExistResult;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪公共服务：档案版本的薪酬体系是否包含定调薪项目
 */
public class HcdmCommonSpiServiceImpl implements IHcdmCommonSpiService {
    @Override
    public List<StandardItemExistResult> standardItemCheck(List<StandardItemExistParam> params, String appScope) {
        Map<Long, Long> scmOfFile = new HashMap<>(16);
        for (StandardItemExistParam p : params) {
            // Each distinct file version is queried once, and a version that cannot be found maps
            // to structure 0.
            scmOfFile.computeIfAbsent(p.getAdjFileVId(), id -> {
                DynamicObject file = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOne(new QFilter[] {new QFilter("id", "=", id)});
                return file == null ? 0L : file.getLong("stdscm.id");
            });
        }
        // One batched lookup covers all the structures found, including 0 when any version was
        // missing.
        Map<Long, Set<String>> items = ApplyBillValidateHelper.queryScmItemMap(new java.util.HashSet<>(scmOfFile.values()), appScope, null);
        List<StandardItemExistResult> out = new ArrayList<>(params.size());
        for (StandardItemExistParam p : params) {
            // A structure absent from the map is treated as having no items.
            Set<String> scmItems = items.getOrDefault(scmOfFile.get(p.getAdjFileVId()), java.util.Collections.emptySet());
            // Item entries are strings that end in #itemId. Because the # is part of the suffix,
            // item 7 matches an entry ending #7 but not one ending #17.
            boolean exist = scmItems.stream().anyMatch(s -> s.endsWith("#" + p.getStandardItemId()));
            out.add(new StandardItemExistResult(p.getAdjFileVId(), p.getStandardItemId(), exist));
        }
        return out;
    }

    /**
     * 匹配到标准表区间的明细须算出超标准类型；有中位值时须算出薪酬比率（CR）；有上下限时须算出薪酬渗透率（PR）
     */
    @Override
    public Map<String, DecAdjCalcCheckResult> checkIsCalculate(List<DecAdjCalcCheckParam> params) {
        Map<String, DecAdjCalcCheckResult> results = new HashMap<>(params.size());
        for (DecAdjCalcCheckParam param : params) {
            DecAdjCalcCheckResult result = new DecAdjCalcCheckResult();
            boolean hasRange = param.getMinAmount() != null || param.getMaxAmount() != null;
            // Each flag passes when its rule does not apply or when the value is present. For
            // example, with min 100, max 200, no middle amount and no seeprate, the over-standard
            // type is required and salaryPercent passes.
            result.setOverStandardTypePass(!hasRange || param.getOverStandardType() != null);
            result.setSalaryPercentPass(param.getMiddleAmount() == null || param.getSalaryPercent() != null);
            // PR is required only when both bounds are set, whereas the over-standard type is
            // required when either bound is set. In the example above, seeprate therefore fails.
            result.setSalarySeepratePass(param.getMinAmount() == null || param.getMaxAmount() == null || param.getSalarySeeprate() != null);
            // Results are keyed by unionId, so duplicate ids keep the last param's result.
            results.put(param.getUnionId(), result);
        }
        return results;
    }
}
