/*
 * Drives the grid view page of a salary standard, opened as a child of a main page whose id it
 * gets through the "main_page" parameter. Columns are built at runtime from the cached standard:
 * getEntityType registers dynamic properties on a clone of the entity type, loadCustomControlMetas
 * sends column metadata to the client, onGetControl creates field editors for keys prefixed "dgff"
 * or "dgdf", and completeFieldEdit attaches those editors to the grid. Edits to "dgdf" cells
 * arrive through propertyChanged or entryGridSetRowData. batchDoPropertyChange turns them into
 * SalaryStdDataEntity records and pushes them to the main page. Amounts are rounded to the
 * currency precision when data is created, bound and initialized, and before each amount change.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.FieldGenerator;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.domain.salarystandard.utils.MetaUtils;
import kd.swc.hcdm.common.entity.salarystandard.BaseDynamicGridFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForGroup;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.ReflectUtils;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬标准 网格视图子项办公类
 */
public final class SalaryStandardGridViewFormPlugin extends SalaryStandardGridViewCommonFormPlugin implements EntryGridBindDataListener, EntryGridSetRowDataListener {

    /**
     * Runs before any data is bound, so the dynamic editors and the grid listeners are in place
     * before the grid renders.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Permission is checked on the view two levels up, not on this page's direct parent; the
        // check throws if access is denied.
        IFormView mainView = this.getView().getParentView().getParentView();
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);

        this.getView().getPageCache().put("BOS.setRowDataByNumberUpdateView", "true");
        // 完成动态创建字段
        completeFieldEdit(false);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter source = (FormShowParameter) args.getSource();
        // The standard is fetched with permission but not inflated; if none is found, no dynamic
        // columns are added and the grid shows only its static layout.
        SalaryStandardEntryData stdData = getStdTabFromCache(source, true, false);
        if (stdData == null) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao
                .getIdByNumber("hcdm_salarystdgridview", MetaCategory.Entity), MetaCategory.Entity);

        EntryAp entryAp = SalaryStandardViewHelper.createEntryAp(entityMetadata, stdData);
        // 准备控件渲染用的依赖数据
        Object columns = entryAp.createControl().get("columns");
        // Keyed by the grid id "entryentity", so the client merges the generated columns into that
        // grid's metadata.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", columns);
        // 加入动态列 mapMainEntry
        args.getItems().add(mapEntry);

    }

    /**
     * Cell values set in bulk arrive keyed by property name, each with (row index, new value)
     * pairs, which is the shape batchDoPropertyChange expects.
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        batchDoPropertyChange(e.getValues());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The calc-and-save button and the import button are shown only when the standard's
        // canEdit flag is greater than zero.
        SalaryStandardEntryData stdData = completeFieldEdit(false);
        if (stdData != null) {
            this.getModel().setValue("currencyamountstr", EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity()));
            this.getView().setVisible(stdData.getViewControlParam().getCanEdit() > 0, "calcandsave");
            this.getView().setVisible(stdData.getViewControlParam().getCanEdit() > 0, "buttonap_import");
        }
        // 关闭按编码设置行数据及自动新增行
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "false");
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }


    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // Only the dynamic keys get a generated editor, and the field type parsed from the key
        // decides which kind of editor is created; other keys keep the control chosen by the base
        // class.
        if (key.startsWith("dgff")
                || key.startsWith("dgdf")) {
            BaseDynamicGridFieldIdGenerationParam generationParam = BaseDynamicGridFieldIdGenerationParam.parseFrom(key);
            // 先设置好基础信息 才能初始化控件参数
            FieldEdit fieldEdit = FieldGenerator.invokeCreateFieldEdit(new FieldEditGenerationParam(key, "entryentity", getView()), generationParam.getFieldType());
            args.setControl(fieldEdit);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs args) {
        // A fresh entity of the runtime type is built so that its row collection already carries
        // the dynamic properties registered in getEntityType.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        setEntryContent(rows);
        args.setDataEntity(dataEntity);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // Rows are rounded again as they are bound, so values shown in the grid match the currency
        // precision even if the model holds more decimals.
        SalaryStandardEntryData standardEntryData = getStdTabFromCache(this.getView().getFormShowParameter(), true, false);
        if (standardEntryData == null) {
            return;
        }
        SalaryStandardBaseEntity baseEntity = standardEntryData.getStdBaseEntity();

        for (RowDataEntity row : event.getRows()) {
            SalaryStandardViewHelper.fixAmtPrecision(row.getDataEntity(), baseEntity.getCurrencyEntity().getAmtPrecision());
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 修正key 和 控制锁定列
        MainEntityType oldMainType = (MainEntityType) args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The entity type is cloned so that registering properties does not change the
            // original type; a clone failure is rethrown as KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("LoadCustomControlMetasSample", e1.getMessage()));
        }
        SalaryStandardEntryData stdData = getStdTabFromCache(this.getView().getFormShowParameter(), true, false);
        if (stdData == null) {
            // With no standard data, setNewEntityType is never called, so the framework keeps the
            // original type without dynamic properties.
            return;
        }
        // 注册所有的动态属性
        IDataEntityProperty property = this.getModel().getProperty("entryentity");
        Object rowIndexObj = this.getView().getFormShowParameter().getCustomParam("graderankrowindex");
        // The row index parameter is passed through unchanged and may be null.
        SalaryStandardViewHelper.registerProperty(stdData, (EntryType) newMainType.getAllEntities().get("entryentity"), property, rowIndexObj);
        // 修改后的给出结果集合
        args.setNewEntityType(newMainType);
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        // 变更前, 修复精度
        if (args.getProperty() instanceof AmountProp) {
            SalaryStandardEntryData standardEntryData = getStdTabFromCache(this.getView().getFormShowParameter(), true, false);
            if (standardEntryData == null) {
                return;
            }
            SalaryStandardBaseEntity baseEntity = standardEntryData.getStdBaseEntity();

            for (ChangeData changeData : args.getChangeSet()) {
                SalaryStandardViewHelper.fixAmtPrecision(changeData.getDataEntity(), baseEntity.getCurrencyEntity().getAmtPrecision());
            }
        }
    }


    private void batchDoPropertyChange(Map<String, List<Tuple<Integer, Object>>> values) {
        // Records gather across all entries of the map, and each push sends every record gathered
        // so far.
        List<SalaryStdDataEntity> stdDataList = Lists.newArrayListWithCapacity(10);
        IFormView mainPage = this.getView().getView(getMainPage(this.getView().getFormShowParameter()));
        SalaryStandardEntryData entryData = getStdTabFromCache(this.getView().getFormShowParameter(), true, false);

        int amtPrecision = entryData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision();
        BigDecimal salaryCountAmount = entryData.getStdBaseEntity().getSalaryCountAmount();
        EntryProp entryProp = (EntryProp) this.getModel().getProperty("entryentity");
        DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        // 预找出所有的动态字段
        List<IDataEntityProperty> dynamicProperties = SalaryStandardViewHelper.findPropertyWithPrefix(properties, "dgdf");
        for (Map.Entry<String, List<Tuple<Integer, Object>>> entry : values.entrySet()) {
            String properName = entry.getKey();
            if (properName.startsWith("dgdf")) {
                // The DecimalProp is used only by checkPrecision, when a salary-count field has no
                // matching amount field.
                DecimalProp dp = (DecimalProp) properties.get(properName);
                DynamicFieldIdGenerationParamForGroup param = DynamicFieldIdGenerationParamForGroup.parseFrom(properName);

                // Returns the amount property that pairs with this field, or null when there is
                // none.
                IDataEntityProperty valueProp = param.findValueFieldProperty(dynamicProperties);
                // 如果是薪点字段
                if (param.isSalaryCountField()) {
                    // 按薪点计算金额
                    for (Tuple<Integer, Object> changeData : entry.getValue()) {
                        Integer rowIndex = changeData.item1;
                        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                        BigDecimal salaryCountNum = getBigDecimal(changeData.item2);
                        // The amount is derived from the entered count, the standard's
                        // salaryCountAmount and the currency precision. The record then keeps both
                        // the count and the derived amount.
                        BigDecimal valValue = SalaryStdCalculateHelper.doCalcValueBySalaryCount(salaryCountNum, salaryCountAmount, amtPrecision);
                        // The grade comes from the row's own data, while the item and the rank
                        // come from the parsed field id; together they locate the standard cell.
                        SalaryGradeEntity gradeEntity = SalaryStandardViewHelper.fetchGradeFromEntryRow(dynamicObject, entryData.getGradeEntities());
                        SalaryStdDataEntity entity = new SalaryStdDataEntity(entryData.getStdBaseEntity().getId(), param.getItemId(), gradeEntity.getGradeId(), param.getRankId(), salaryCountNum, valValue, BigDecimal.ZERO, BigDecimal.ZERO);
                        stdDataList.add(entity);
                        // 填值金额值
                        if (valueProp != null) {
                            this.getModel().setValue(valueProp, dynamicObject, valValue);
                        } else {
                            // 没有对应金额字段时校验计算结果的精度
                            checkPrecision(valValue, dp, salaryCountNum);
                        }
                    }
                } else {
                    // 金额字段直接取输入值
                    for (Tuple<Integer, Object> changeData : entry.getValue()) {
                        Integer rowIndex = changeData.item1;
                        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                        // Plain amount fields store the input as it is, with a null count.
                        BigDecimal valValue = getBigDecimal(changeData.item2);
                        SalaryGradeEntity gradeEntity = SalaryStandardViewHelper.fetchGradeFromEntryRow(dynamicObject, entryData.getGradeEntities());
                        SalaryStdDataEntity entity = new SalaryStdDataEntity(entryData.getStdBaseEntity().getId(), param.getItemId(), gradeEntity.getGradeId(), param.getRankId(), null, valValue, BigDecimal.ZERO, BigDecimal.ZERO);
                        stdDataList.add(entity);
                    }
                }
            }
            pushStdData(stdDataList, mainPage);
        }
    }

    /**
     * A BigDecimal passes through unchanged, and a numeric String is parsed through double. Any
     * other type, Integer included, gives null: for example, "12.5" gives 12.5, while Integer 5
     * gives null.
     */
    private BigDecimal getBigDecimal(Object val) {
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        } else if (val instanceof String && NumberUtils.isNumber((String) val)) {
            return BigDecimal.valueOf(NumberUtils.toDouble((String) val));
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        // Only dynamic "dgdf" fields are forwarded. The change set is reshaped into the same map
        // form that bulk row updates use, so both paths share one routine.
        if (property.getName().startsWith("dgdf")) {
            List<Tuple<Integer, Object>> collect = Lists.newArrayListWithCapacity(args.getChangeSet().length);
            for (ChangeData changeData : args.getChangeSet()) {
                collect.add(new Tuple<>(changeData.getRowIndex(), changeData.getNewValue()));
            }
            // 重要依赖上面主缓存中的数据
            batchDoPropertyChange(Collections.singletonMap(property.getName(), collect));
        }
    }


    protected boolean checkPrecision(BigDecimal decimal, DecimalProp decimalProp, BigDecimal salaryCountNum) {
        if (null == decimal) {
            return true;
        }
        // Integer digits are taken as precision minus scale. For example, 1234567.8 has 8 − 1 = 7
        // integer digits; against a property with precision 10 and scale 4 (6 allowed), it throws.
        // Zero never throws, and null returns true before this test.
        if (decimal.precision() - decimal.scale() > (decimalProp.getPrecision()
                - decimalProp.getScale()) && decimal.compareTo(BigDecimal.valueOf(0)) != 0) {
            LocaleString displayName = decimalProp.getDisplayName();
            String err = String.format(ResManager.loadKDString("字段“%1$s” × “薪点” 的结果值过大。"
                            + "整数部分不能超过%2$s位，小数部分不能超过%3$s位。",
                    "SalaryStandardGridView_1", "swc-hcdm-formplugin", new Object[0]),
                    displayName != null ? displayName.toString() : decimalProp.getName(), String.valueOf(decimalProp.getPrecision() - decimalProp.getScale()), String.valueOf(decimalProp.getScale()));
            throw new KDBizException(err);
        }
        // The method returns true or throws, so callers can ignore its result.
        return true;
    }

    private void pushStdData(List<SalaryStdDataEntity> stdDataList, IFormView mainPage) {
        SalaryStandardPageInteractionHelper.updateSalaryStdDataEnt(mainPage, stdDataList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 操作后重新设置动态字段并重置dataIndex
        completeFieldEdit(true);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(operateKey, "donothing_calcandsave")) {
            IFormView mainPage = this.getView().getView(getMainPage(this.getView().getFormShowParameter()));
            // The lock flag is set on the main page for the whole calculation and is always
            // removed in the finally block, along with the loading mask.
            mainPage.getPageCache().put("calcLockPage", "true");
            this.getView().showLoading(ResManager.getLocaleString("保存并计算中", "SalaryStandardGridView_2", "swc-hcdm-formplugin"));
            try {
                // Order matters here: calculate, push the results into the cache, then refill the
                // grid from that cache, so that the refreshed rows show the calculated values.
                doCalc(mainPage);
                // 推送标准数据
                cacheEntryData(mainPage);
                // 重新设置网格值
                setEntryContent(this.getModel().getEntryEntity("entryentity"));
                // 执行保存
                if (!isChangePage(mainPage)) {
                    OperateOption option = OperateOption.create();
                    // ignoreCalc tells the main page's save not to calculate again, because the
                    // values were just computed here.
                    option.setVariableValue("ignoreCalc", "true");
                    mainPage.invokeOperation("save", option);
                }
                // 刷新calc
                mainPage.getModel().updateCache();
            } catch (Exception ignore) {
                String errorMsg = ResManager.loadKDString("保存并计算失败。",
                        "SalaryStandardGridViewFormPlugin_0", "swc-hcdm-formplugin", new Object[0]);
                // Any failure in these steps is rethrown as one generic business error that keeps
                // the original cause.
                throw new KDBizException(ignore, new ErrorCode("", errorMsg));
            } finally {
                mainPage.getPageCache().remove("calcLockPage");
                this.getView().hideLoading();
            }
            // 刷新自我界面
            this.getView().updateView();

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Clears the cache entry kept for this grid page's id when the page closes.
        SalaryStandardCacheHelper.clearCache(this.getView().getPageId());
    }

    @Override
    public void initialize() {
        super.initialize();
        // Records this grid page's id under its main page id in the cache helper.
        SalaryStandardCacheHelper.putStdGridPageId(getMainPage(this.getView().getFormShowParameter()), this.getView().getPageId());
        Object currencyFixed = this.getModel().getContextVariable("currencyfixed");
        // The currencyfixed context variable makes this rounding run once per model. If it fails,
        // the flag stays unset, so a later initialize tries again.
        if (this.getModel().isDataLoaded() && currencyFixed == null) {

            SalaryStandardEntryData standardEntryData = getStdTabFromCache(this.getView().getFormShowParameter(), true, false);
            if (standardEntryData == null) {
                return;
            }
            SalaryStandardBaseEntity baseEntity = standardEntryData.getStdBaseEntity();
            // 其他触发点 初始化界面后 需要整体校正 再整体渲染
            try {
                DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject row : rows) {
                    SalaryStandardViewHelper.fixAmtPrecision(row, baseEntity.getCurrencyEntity().getAmtPrecision());
                }
                this.getModel().putContextVariable("currencyfixed", Boolean.TRUE);
            } catch (Exception ignore) {
            }
        }
    }


    // 初始化给定动态区域布局
    // 重置rowdata那么设置存在了就不会改变页面上的数值了
    private SalaryStandardEntryData completeFieldEdit(boolean resetDataIndexNull) {
        // Returns null and changes nothing when there is no standard data. Callers use the
        // returned data to set the currency text and button visibility.
        SalaryStandardEntryData stdData = getStdTabFromCache(this.getView().getFormShowParameter(), true, false);
        if (stdData == null) {
            return null;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao
                .getIdByNumber("hcdm_salarystdgridview", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp entryAp = SalaryStandardViewHelper.createEntryAp(entityMetadata, stdData);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // Listeners and editors are added on each call; the runtime controls come from the same
        // EntryAp layout that loadCustomControlMetas sends to the client.
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
        // 列表控件渲染
        List<Control> controlList = MetaUtils.fetchFieldEdit(((Container) entryAp.buildRuntimeControl()).getItems());
        for (Control fieldEdit : controlList) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // 如果是重新加载数据那么重置dataIndex已触发控制更新,否侧会出现空值
        if (resetDataIndexNull) {
            // The field is cleared through reflection by its name "dataIndex", so renaming that
            // field in the grid class would break this step.
            ReflectUtils.setFieldValue("dataIndex", entryGrid, null);
        }
        return stdData;
    }

}
