package kd.swc.hcdm.business.application.helper;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪公共业务辅助
 */
public final class CommonHcdmBizHelper {

    private CommonHcdmBizHelper() {
    }

    /**
     * 是否从工作流审批页面打开
     */
    public static boolean isFromWfPage(FormShowParameter parameter) {
        return parameter != null && "wftask".equals(parameter.getAppId());
    }

    /**
     * 单据已被他人修改（库中修改时间晚于页面数据）时拦截操作并提示，返回 true
     */
    public static boolean checkModifyTime(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject data = view.getModel().getDataEntity();
        if (!data.containsProperty("modifytime") || data.getLong("id") == 0) {
            return false;
        }
        DynamicObject stored = new SWCDataServiceHelper(view.getEntityId()).loadSingle(data.getLong("id"));
        Date storedTime = stored == null ? null : stored.getDate("modifytime");
        Date pageTime = data.getDate("modifytime");
        if (storedTime != null && (pageTime == null || storedTime.after(pageTime))) {
            args.setCancel(true);
            view.showErrorNotification("数据已被修改，请刷新后再操作。");
            return true;
        }
        return false;
    }

    /**
     * 行政组织所属的人力资源业务单元（薪酬管理组织）
     */
    public static DynamicObject getHrbuFromOrg(Long adminOrgId) {
        DynamicObject adminOrg = new SWCDataServiceHelper("haos_adminorghr").loadSingle(adminOrgId);
        return adminOrg == null ? null : adminOrg.getDynamicObject("hrbu");
    }

    /**
     * 可选薪等：标准表中该项目的薪等
     */
    public static QFilter getSalaryGradeFilter(String matchType, long stdTableId, long itemId, String gradeRankRange, long orgId,
        long stdScmVId, long countryId) {
        return new QFilter("id", "in", stdRows(stdTableId, itemId, 0).stream().map(r -> r.getLong("salarygrade.id")).collect(Collectors.toSet()));
    }

    /**
     * 可选薪档：标准表中该项目、该薪等的薪档
     */
    public static QFilter getSalaryRankFilter(String matchType, long stdTableId, long itemId, String gradeRankRange, long gradeId,
        long orgId, long stdScmVId, long countryId) {
        return new QFilter("id", "in", stdRows(stdTableId, itemId, gradeId).stream().map(r -> r.getLong("salaryrank.id")).collect(Collectors.toSet()));
    }

    private static Set<DynamicObject> stdRows(long stdTableId, long itemId, long gradeId) {
        DynamicObject std = new SWCDataServiceHelper("hcdm_salarystandard").loadSingle(stdTableId);
        if (std == null) {
            return java.util.Collections.emptySet();
        }
        return std.getDynamicObjectCollection("entryentity").stream()
            .filter(r -> r.getLong("standarditem.id") == itemId && (gradeId == 0 || r.getLong("salarygrade.id") == gradeId))
            .collect(Collectors.toSet());
    }

    public static Object getFieldValue(DynamicObject row, String field) {
        return row.get(field);
    }
}
