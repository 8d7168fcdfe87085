package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.common.perm.HasPermIdResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪等薪档：标准档与辅助档的区分、选择列表的过滤与权限
 */
public final class GradeRankHelper {

    private GradeRankHelper() {
    }

    /** A broadband table always needs ranks; a salary-count table uses them only when switched on. */
    public static boolean checkRankMustInputByType(SalaryStandardTypeEnum type) {
        return type == SalaryStandardTypeEnum.BROADBAND;
    }

    public static List<SalaryRankEntity> fetchSpecialRank(List<SalaryRankEntity> ranks) {
        return ranks.stream().filter(r -> r.getRankLabel() == SalaryRankLabelEnum.SPECIAL).collect(Collectors.toList());
    }

    public static List<SalaryRankEntity> fetchStandardRank(List<SalaryRankEntity> ranks) {
        return ranks.stream().filter(r -> r.getRankLabel() == SalaryRankLabelEnum.STANDARD).collect(Collectors.toList());
    }

    /** How many rank rows are standard (isStandard) or special ranks. */
    public static int getStandardOrSpecialRankCount(DynamicObjectCollection rankRows, boolean isStandard) {
        String code = isStandard ? SalaryRankLabelEnum.STANDARD.getCode() : SalaryRankLabelEnum.SPECIAL.getCode();
        return (int) rankRows.stream().filter(r -> code.equals(r.getString("rank.type"))).count();
    }

    /** Grades of the country (or of every country), usable by the organisation. */
    public static QFilter getSalaryGradeF7ListFilter(long countryId, long orgId) {
        QFilter filter = CommonHcdmBizHelper.addCountryFilter("hsbs_salarygrade", countryId);
        CommonHcdmBizHelper.addOrgPermFilter(filter, "hsbs_salarygrade", orgId);
        return filter;
    }

    /** Ranks of the label (STANDARD or SPECIAL) of the country (or of every country), usable by the organisation. */
    public static QFilter getSalaryRankF7ListFilter(long countryId, long orgId, String rankType) {
        QFilter filter = new QFilter("type", "=", rankType);
        filter.and(CommonHcdmBizHelper.addCountryFilter("hsbs_salaryrank", countryId));
        CommonHcdmBizHelper.addOrgPermFilter(filter, "hsbs_salaryrank", orgId);
        return filter;
    }

    public static HasPermIdResult getStdGradeF7PermIds(String appId) {
        return SWCPermissionServiceHelper.getHasPermIds(appId, "hsbs_salarygrade");
    }

    public static HasPermIdResult getStdRankF7PermIds(String appId) {
        return SWCPermissionServiceHelper.getHasPermIds(appId, "hsbs_salaryrank");
    }
}
