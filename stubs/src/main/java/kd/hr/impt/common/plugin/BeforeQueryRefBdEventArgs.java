/* Stand-in for the platform: the event before the import looks up the base data a column refers to; plug-ins may change the filters. */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeQueryRefBdEventArgs extends HRImportEventArgs {
    private final String fieldId;
    private final String baseDataName;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String fieldId, String baseDataName, QFilter[] filters) {
        this.fieldId = fieldId;
        this.baseDataName = baseDataName;
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    private final Set<String> selectFields = new LinkedHashSet<>();
    private List<ImportBillData> billDataList = new ArrayList<>();

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }
}
