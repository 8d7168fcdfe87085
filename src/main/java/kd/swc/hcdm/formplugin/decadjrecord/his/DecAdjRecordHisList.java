/*
 * Drives the list of adjustment result records. filterContainerInit pre-fills the employee-number
 * filter when the opener passes a selEmpNumber custom parameter. setFilter keeps only records
 * whose data source is 1 or 6.
 */
package kd.swc.hcdm.formplugin.decadjrecord.his;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Description: 调薪结果列表插件
 */
public final class DecAdjRecordHisList extends SWCDataBaseList {
    private static final String KET_EMPNUMBER = "employee.empnumber";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterColumn numberFilterColumn = args.getFilterColumn("employee.empnumber");
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Without this parameter, or with an empty one, the filter column keeps its normal
        // default. When present, the number becomes the column's only default value, wrapped in a
        // one-element list.
        String empNumber = (String)listShowParameter.getCustomParam("selEmpNumber");
        if (SWCStringUtils.isNotEmpty(empNumber)) {
            List<String> empNumbers = new ArrayList(1);
            empNumbers.add(empNumber);
            numberFilterColumn.setDefaultValues(new Object[] {empNumbers});
        }
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        // The data-source condition is added after the base class has set its filters, so it
        // narrows those filters rather than replacing them.
        super.setFilter(args);
        // 只显示数据来源为1、6的记录
        args.getQFilters().add(new QFilter("datasource", "in", new String[] {"1", "6"}));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
