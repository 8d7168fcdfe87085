/*
 * Presets the salary structure list's fast filters from values handed over by the page that opened
 * it. When the form show parameter carries a "filterColumnParam" map, each fast filter column
 * whose field name is a key in that map gets that key's values as its defaults. Columns without a
 * key keep their own defaults.
 */
package kd.swc.hcdm.formplugin.salarystruct;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪资结构：列表插件
 */
public final class SalaryStructureListPlugin extends SWCDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<Object, Object> paramMap = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("filterColumnParam");
        if (!SWCBaseUtils.isEmpty(paramMap)) {
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
            for (FilterColumn filterColumn : fastFilterColumns) {
                if (paramMap.containsKey(filterColumn.getFieldName())) {
                    // A value is a List of strings (StdScmList.openSalayStructurePage), or text: a JSON array
                    // or one value (the coefficient-table and salary-standard links).
                    Object value = paramMap.get(filterColumn.getFieldName());
                    List<String> valueList = value instanceof List ? (List<String>) value : String.valueOf(value).startsWith("[")
                        ? com.alibaba.fastjson.JSON.parseArray((String) value, String.class) : java.util.Collections.singletonList((String) value);
                    filterColumn.setDefaultValues(valueList.toArray());
                }
            }
        }

    }
}
