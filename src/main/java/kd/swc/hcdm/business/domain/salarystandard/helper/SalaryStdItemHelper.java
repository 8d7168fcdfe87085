/*
 * Supports item selection on a salary standard table. It reads the standard item ids the user has
 * permission for and builds the filter for the item selection list from item label, country and
 * organisation. It also counts the special item rows and indexes item entities by their salary
 * item id. Each method stands alone, and none of them keeps any state.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.common.perm.HasPermIdResult;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryItemLabelEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 标准表的定调薪项目：权限、选择列表的过滤与计数
 */
public final class SalaryStdItemHelper {

    /**
     * Application id passed to the permission service.
     */
    private static final String APP_ID = "0VO5EV13=I9W";

    private SalaryStdItemHelper() {
    }

    /** The standard items the user may see. */
    public static HasPermIdResult getStdItemF7PermIds() {
        // Asks the permission service for the permitted ids of entity hsbs_standarditem under this
        // application.
        return SWCPermissionServiceHelper.getHasPermIds(APP_ID, "hsbs_standarditem");
    }

    /**
     * Keeps list order, and duplicates stay.
     */
    public static List<Long> getAllSalaryItemIds(List<SalaryStdItemEntity> items) {
        return items.stream().map(SalaryStdItemEntity::getSalaryItemId).collect(Collectors.toList());
    }

    /** Items of the label of the country (or of every country), usable by the organisation. */
    public static QFilter getSalaryItemF7ListFilter(long countryId, long orgId, String itemType) {
        // Builds the filter from the item label and ANDs it with the country condition for
        // hsbs_standarditem. The filter object itself is then handed to the organisation
        // permission helper, and that same object is returned.
        QFilter filter = new QFilter("type", "=", itemType);
        filter.and(CommonHcdmBizHelper.addCountryFilter("hsbs_standarditem", countryId));
        CommonHcdmBizHelper.addOrgPermFilter(filter, "hsbs_standarditem", orgId);
        return filter;
    }

    /** How many item rows hold special (auxiliary) items. */
    public static int getSpecialItemCount(DynamicObjectCollection itemRows) {
        // Counts rows whose item type equals SPECIAL's code; rows of any other or empty type are
        // not counted.
        return (int) itemRows.stream()
            .filter(r -> SalaryItemLabelEnum.SPECIAL.getCode().equals(r.getString("salaryitem.type"))).count();
    }

    public static java.util.Map<Long, SalaryStdItemEntity> groupById(List<SalaryStdItemEntity> items) {
        java.util.Map<Long, SalaryStdItemEntity> map = new java.util.LinkedHashMap<>();
        // A repeated id keeps its first position, but the map holds the last entity seen.
        items.forEach(i -> map.put(i.getSalaryItemId(), i));
        return map;
    }
}
