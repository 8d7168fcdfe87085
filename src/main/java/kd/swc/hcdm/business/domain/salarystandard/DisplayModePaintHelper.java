/*
 * Manages the dynamic show_salary_count checkbox of the standard table's display settings, which
 * only salary-count tables get. registerDynamicProps adds its boolean property to the entity type,
 * toLoadCustomControlMetas adds its control metadata to a container, and toBindData sets its
 * visibility. All three use the same table type check, so the property, the control and its
 * visibility agree. createCheckBoxControl supplies the field control for a key.
 * trySetFromSecondOrFourthModel copies settings from the main page's displayset entry into a
 * display parameter object.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamEntity;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;

/**
 * 标准表显示设置的动态字段：薪点表才有“仅显示薪点数”复选框（show_salary_count）
 */
public final class DisplayModePaintHelper {
    /**
     * One key serves as the property name, the control metadata id and the target of the
     * visibility call.
     */
    private static final String SHOW_SALARY_COUNT = "show_salary_count";

    private DisplayModePaintHelper() {
    }

    private static boolean hasSalaryCount(SalaryStandardTypeEnum type) {
        return type == SalaryStandardTypeEnum.SALARYCOUNT;
    }

    /** Registers the dynamic display fields of the table type on the (cloned) entity type. */
    public static void registerDynamicProps(MainEntityType type, boolean isFourthPage, SalaryStandardTypeEnum typeEnum) {
        if (hasSalaryCount(typeEnum)) {
            BooleanProp prop = new BooleanProp();
            // The property defaults to false, so the checkbox starts unticked.
            prop.init(SHOW_SALARY_COUNT, "boolean", null, null, Boolean.FALSE);
            type.addProperty(prop);
        }
    }

    /** Adds the controls of the dynamic display fields to the container. */
    public static void toLoadCustomControlMetas(LoadCustomControlMetasArgs args, String containerKey,
        boolean isFourthPage, SalaryStandardTypeEnum typeEnum) {
        // The default box has no caption and carries only its id and type.
        toLoadCustomControlMetas(args, containerKey, isFourthPage, typeEnum, getSalaryCountBoxEntity(null));
    }

    /** Adds the given salary-count box to the container when the table type has salary counts. */
    public static void toLoadCustomControlMetas(LoadCustomControlMetasArgs args, String containerKey,
        boolean isFourthPage, SalaryStandardTypeEnum typeEnum, Map<String, Object> salaryCountBox) {
        if (hasSalaryCount(typeEnum)) {
            // The given map is copied, so adding parentid does not change the caller's map.
            Map<String, Object> checkBox = new HashMap<>(salaryCountBox);
            checkBox.put("parentid", containerKey);
            args.getItems().add(checkBox);
        }
    }

    /** The salary-count box with its caption (none when null). */
    public static Map<String, Object> getSalaryCountBoxEntity(String caption) {
        // The id equals the property key, so the control binds to the show_salary_count property.
        Map<String, Object> checkBox = new HashMap<>(4);
        checkBox.put("id", SHOW_SALARY_COUNT);
        checkBox.put("type", "checkbox");
        if (caption != null) {
            checkBox.put("caption", caption);
        }
        return checkBox;
    }

    public static void createCheckBoxControl(OnGetControlArgs args, String key, IFormView view) {
        FieldEdit checkBox = new FieldEdit();
        checkBox.setKey(key);
        checkBox.setView(view);
        args.setControl(checkBox);
    }

    public static void toCreateNewData(BizDataEventArgs args, IDataModel model, boolean isFourthPage,
        SalaryStandardTypeEnum typeEnum) {
        // A new, empty data package of the model's entity type becomes the page data.
        args.setDataEntity(new DynamicObject(model.getDataEntityType()));
    }

    public static void toCreateNewData(BizDataEventArgs args, IDataModel model, SalaryStandardTypeEnum typeEnum) {
        // Delegates with isFourthPage set to true.
        toCreateNewData(args, model, true, typeEnum);
    }

    /** Shows the dynamic display fields that the table type has. */
    public static void toBindData(IFormView view, String containerKey, boolean isFourthPage, SalaryStandardTypeEnum typeEnum) {
        // For any other table type the field is hidden.
        view.setVisible(hasSalaryCount(typeEnum), SHOW_SALARY_COUNT);
    }

    /** Takes the display settings from the displayset rows of the main page when it has some. */
    public static void trySetFromSecondOrFourthModel(IFormView view, DisplayParamEntity displayParam, String mainPageId,
        SalaryStandardTypeEnum typeEnum, boolean isFourthPage) {
        IFormView mainPage = view.getView(mainPageId);
        // Without the main page, or with no displayset rows on it, the given parameters are left
        // untouched.
        if (mainPage == null || mainPage.getModel().getEntryRowCount("displayset") == 0) {
            return;
        }
        DisplayParamEntity fromMain = EntityConverter.dynamicObjToDisplayParam(mainPage.getModel().getEntryEntity("displayset"));
        // Only the two sort settings and the salary-count-only setting are copied; the grade style
        // keeps its current value.
        displayParam.setDisplaySalaryRankSort(fromMain.getDisplaySalaryRankSort());
        displayParam.setDisplaySalaryGradeSort(fromMain.getDisplaySalaryGradeSort());
        displayParam.setDisplayOnlySalaryCount(fromMain.getDisplayOnlySalaryCount());
    }
}
