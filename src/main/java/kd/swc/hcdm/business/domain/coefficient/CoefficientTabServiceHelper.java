/*
 * Queries salary standard coefficient tables through the data service on the "hcdm_coefficienttab"
 * entity. Callers use it to list tables with their dimensions, to resolve tables by number within
 * an organisation filter, and to turn a set of table ids into a single usage error message. An
 * empty string from that message check means every table passed.
 */
package kd.swc.hcdm.business.domain.coefficient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬标准系数表查询
 */
public final class CoefficientTabServiceHelper {

    private static final String ENTITY = "hcdm_coefficienttab";

    private CoefficientTabServiceHelper() {
    }

    /**
     * 满足条件的全部系数表（含系数维度）
     */
    public static DynamicObject[] queryAllCoeTable(QFilter filter) {
        // The filter is wrapped in an array on its own, so callers control the whole condition.
        return new SWCDataServiceHelper(ENTITY).query("id,number,name,coefficientdim", new QFilter[]{filter});
    }

    /**
     * 按编码查询组织范围内的系数表，带出维度对应的基础资料类型
     */
    public static DynamicObjectCollection queryCoefTabByNumbers(Collection<String> numbers, QFilter orgFilter) {
        // Both filters must hold. The selected path reaches through the coefficient dimension to
        // the number of the base data entity that each dimension compares against.
        return new SWCDataServiceHelper(ENTITY).queryOriginalCollection("id,number,name,coefficientdim.contrastpropconf.entityobject.number",
                new QFilter[]{new QFilter("number", "in", numbers), orgFilter});
    }

    /**
     * 不存在、未审核或已禁用的系数表的提示，全部可用时为空
     */
    public static String getStatusErrorMsgByPkId(List<Long> pkIds) {
        DynamicObject[] tabs = new SWCDataServiceHelper(ENTITY).query("id,name,status,enable", new QFilter[]{new QFilter("id", "in", pkIds)});
        List<String> names = new ArrayList<>();
        for (DynamicObject tab : tabs) {
            // A table passes only when status is "C" and enable is "1"; the name of every other
            // table is collected for the message.
            if (!"C".equals(tab.getString("status")) || !"1".equals(tab.getString("enable"))) {
                names.add(tab.getString("name"));
            }
        }
        // Fewer loaded tables than requested ids means some id matched nothing. That message takes
        // precedence over the status message built above.
        if (tabs.length < pkIds.size()) {
            return ResManager.loadKDString("薪酬标准系数表不存在。", "CoefficientTabServiceHelper_0", "swc-hcdm-business");
        }
        // Failing names are joined with "、" into one message, for example two bad tables give
        // "A、B".
        return names.isEmpty() ? "" : ResManager.loadKDString("薪酬标准系数表“{0}”未审核或已禁用，不可使用。", "CoefficientTabServiceHelper_1",
                "swc-hcdm-business", String.join("、", names));
    }
}
