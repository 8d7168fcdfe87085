package kd.swc.hcdm.business.domain.salarystandard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;

/**
 * 标准表导入：模板的表头（列标识一行、列标题若干行）、薪等行与数据行的比对
 */
public final class SalaryStandardImportHelper {

    private SalaryStandardImportHelper() {
    }

    /** The caption of the template: the standard's name and number. */
    public static String getTemplateFirstName(SalaryStandardEntryData stdData) {
        return stdData.getStdBaseEntity().getName() + "（" + stdData.getStdBaseEntity().getNumber() + "）";
    }

    /** The head rows the template of the columns has: the column keys, then the headers. */
    public static List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight, IDataModel model) {
        List<Map<Integer, String>> head = new ArrayList<>();
        Map<Integer, String> keys = new LinkedHashMap<>();
        Map<Integer, String> captions = new LinkedHashMap<>();
        for (int i = 0; i < containers.size(); i++) {
            keys.put(i, containers.get(i).getKey());
            captions.put(i, containers.get(i).getHeader().getLocaleValue());
        }
        head.add(keys);
        for (int h = 0; h < headHeight; h++) {
            head.add(captions);
        }
        return head;
    }

    public static boolean isEqualCollection(List<Map<Integer, String>> source, List<Map<Integer, String>> excel) {
        return CollectionUtils.isEqualCollection(source, excel);
    }

    /** The grade of each grid row by the Excel row it has in the template. */
    public static Map<Integer, String> getGradeDataFromEntry(DynamicObjectCollection rows, int startRow) {
        Map<Integer, String> grades = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            grades.put(startRow + i, rows.get(i).getString(SalaryStandardViewHelper.GRADE_NAME));
        }
        return grades;
    }

    /** The grade of each uploaded row by its Excel row, from the rows at or after the first data row. */
    public static Map<Integer, String> getGradeDataFromExcel(List<Map<Integer, String>> dataRow, int startRow) {
        Map<Integer, String> grades = new LinkedHashMap<>();
        for (Map<Integer, String> row : dataRow) {
            int excelRow = Integer.parseInt(row.get(EntryImportContext.EXCEL_ROW_NUMBER));
            if (excelRow >= startRow) {
                grades.put(excelRow, row.get(0));
            }
        }
        return grades;
    }

    public static boolean chekMapEqual(Map<Integer, String> a, Map<Integer, String> b) {
        return a.equals(b);
    }

    /** The rows that hold a value besides the grade. */
    public static int getRowDataSize(List<Map<Integer, String>> dataRow) {
        int count = 0;
        for (Map<Integer, String> row : dataRow) {
            if (row.keySet().stream().anyMatch(k -> k > 0)) {
                count++;
            }
        }
        return count;
    }

    public static ValidatorTree getMustInputValidatorTreeForDesign(ValidateContext<SalaryStandardEntryData> context) {
        return StdValidatorHelper.getMustInputValidatorTreeForDesign(context);
    }
}
