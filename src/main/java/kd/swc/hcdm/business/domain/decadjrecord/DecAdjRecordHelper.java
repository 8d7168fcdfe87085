package kd.swc.hcdm.business.domain.decadjrecord;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪记录的公共方法
 */
public final class DecAdjRecordHelper {
    private DecAdjRecordHelper() {
    }

    /**
     * 可选的定调薪项目：薪酬结构（未给时为薪酬体系的全部结构）中的项目，且组织可用
     */
    public static QFilter getStandardItemFilter(long salaryStructureId, long stdScmVId, long orgId, String appScope) {
        Set<Long> itemIds = new HashSet<>();
        Set<Long> structureIds = new HashSet<>();
        if (salaryStructureId != 0L) {
            structureIds.add(salaryStructureId);
        } else {
            DynamicObject scm = new SWCDataServiceHelper("hcdm_stdscm").queryOne(new QFilter[] {new QFilter("id", "=", stdScmVId)});
            if (scm != null) {
                scm.getDynamicObjectCollection("salaystructure").forEach(s -> structureIds.add(s.getLong("fbasedataid.id")));
            }
        }
        for (DynamicObject structure : new SWCDataServiceHelper("hcdm_salaystructure").loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", structureIds)})) {
            structure.getDynamicObjectCollection("entryentity").forEach(e -> itemIds.add(e.getLong("standarditem.id")));
        }
        QFilter filter = new QFilter("id", "in", itemIds);
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem", orgId);
        return orgFilter == null ? filter : filter.and(orgFilter);
    }
}
