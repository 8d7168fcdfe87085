/*
 * List plugin for salary adjustment bills. It cancels creating a new bill when the certificate
 * count check fails. It also widens filters on the scheme's enableconfirm flag so that bills with
 * no scheme (salaryadjscm equal to 0) are treated as if the flag were '0'.
 */
package kd.swc.hcdm.formplugin.applybill;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 调薪核定单列表表单
 */
public final class ApplyBillList extends SWCDataBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the new operation is checked; every other operation passes through.
        switch (operateKey) {
            case "new":
                //新增时需做证件数量校验
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Filters built by the base list are extended in place after super runs; none are removed
        // or replaced.
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();

        if (qFilters == null) {
            return;
        }

        QFilter filter;
        for (Iterator<QFilter> it = qFilters.iterator(); it.hasNext(); ) {
            filter = it.next();
            if (filter == null) {
                continue;
            }

            Object valObj = filter.getValue();
            if ("salaryadjscm.enableconfirm".equals(filter.getProperty())) {
                String cp = filter.getCP();

                // 条件值含‘0’时，同时处理调薪方案为空的记录
                if (valObj instanceof String) {
                    // Examples: <> '0' adds AND salaryadjscm <> 0, so bills without a scheme are
                    // excluded as well. <> '1' adds OR salaryadjscm = 0, so they are kept. = '0'
                    // adds OR salaryadjscm = 0, and = '1' is left alone.
                    if ("<>".equals(cp) || "!=".equals(cp)) {
                        if ("0".equals(valObj)) {
                            filter.and(new QFilter("salaryadjscm", cp, 0L));
                        } else {
                            filter.or(new QFilter("salaryadjscm", "=", 0L));
                        }
                    } else {
                        if ("0".equals(valObj)) {
                            filter.or(new QFilter("salaryadjscm", cp, 0L));
                        }
                    }
                }

                // Multi-value conditions containing '0' get the same treatment: not in adds AND
                // salaryadjscm not in (0), and any other operator adds OR salaryadjscm with that
                // operator and (0).
                if (valObj instanceof List && ((List) valObj).contains("0")) {
                    if ("not in".equals(cp)) {
                        filter.and(new QFilter("salaryadjscm", cp, Collections.singletonList(0L)));
                    } else {
                        filter.or(new QFilter("salaryadjscm", cp, Collections.singletonList(0L)));
                    }
                } else if (valObj instanceof List && "not in".equals(cp)) {
                    filter.or(new QFilter("salaryadjscm", "=", 0L));
                }
            }
        }
    }
}
