/*
 * Popup value picker that edits one cell of a fetch-data condition row, or picks a result-fetch
 * strategy, and hands the choice back to the form that opened it. afterCreateNewData reads the
 * custom show parameters, shows exactly one of five input controls and fills the combo sources.
 * Each condition combo builder rebuilds comboItemMap (code to display name) and writes it to the
 * page cache. On OK, click reads the visible control through getValue and looks display names up
 * in the cached map rather than the field. It then sets return data, which beforeClosed forwards
 * to the parent.
 */
package kd.swc.hcdm.formplugin.applybill.fetchdatacfg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondFieldTypeEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondValueTypeEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataPersonBillParamsEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.ResultFetchStrategyEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据配置选择值展示面板
 *
 */
public final class AdjComboValueInputEdit extends AbstractFormPlugin {
    /**
     * Key of the OK button; registerListener attaches the click listener and click ignores every
     * other control key.
     */
    private static final String BTN_OK = "btnok";
    /**
     * 存放数据项
     */
    private Map<String, String> comboItemMap = new NullableConcurrentHashMap(0, true);
    /**
     * 内存对象
     */
    private static final String CACHE_KEY_COMBOITEMMAP = "cache_key_comboitemmap";

    /**
     * Runs in one of two modes chosen by the "from" parameter: strategy selection for
     * "resultFetchConfig", otherwise a condition field selected by "field" and "fieldType".
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        // Strategy mode shows only combofield with items from getDataStrategyComboData; no display
        // map is cached here, so click returns the code as both value and name.
        if (SWCStringUtils.equals(from, "resultFetchConfig")) {
            this.getView().setVisible(false, "textfield","datefield","bigintfield","mulcombofield");
            this.getView().setVisible(true, "combofield");
            String dataType = (String) formShowParameter.getCustomParam("dataType");
            String handlestrategy = (String) formShowParameter.getCustomParam("value");
            ComboEdit comboEdit = this.getControl("combofield");
            List<ComboItem> comboData = this.getDataStrategyComboData(dataType);
            comboEdit.setComboItems(comboData);
            // 赋值
            String value;
            if (SWCStringUtils.isNotEmpty(handlestrategy)) {
                value = handlestrategy;
            } else {
                // With no preset strategy the default is "0" for a numeric data type and "1" for
                // any other; e.g. dataType equal to the TYPE_NUM code and an empty "value"
                // parameter selects "0".
                value = SWCStringUtils.equals(FetchDataCondFieldTypeEnum.TYPE_NUM.getCode(), dataType) ? "0" : "1";
            }
            this.getModel().setValue("combofield", value);
            this.getView().updateView("combofield");
            // Returning here keeps the condition parameters below, which this mode does not pass,
            // from being read.
            return;
        }
        String fieldType = (String) formShowParameter.getCustomParam("fieldType");
        String field = (String) formShowParameter.getCustomParam("field");
        String fieldValue = (String) formShowParameter.getCustomParam("fieldValue");
        String compareType = (String) formShowParameter.getCustomParam("compareType");
        String fetchSource = (String) formShowParameter.getCustomParam("fetchSource");
        String fieldCode = (String) formShowParameter.getCustomParam("fieldCode");
        String compareValue = (String) formShowParameter.getCustomParam("compareValue");
        String compareValueType = (String) formShowParameter.getCustomParam("compareValueType");

        // 根据不同类型的数据显示不同的值输入字段，1)比较方式、2)比较对象类型(数值只有一个)、3)值(枚举)
        ComboEdit comboEdit = this.getControl("combofield");
        MulComboEdit mulComboEdit = this.getControl("mulcombofield");
        // Starts empty so that when no branch below matches, such as a String or BigDecimal value
        // field, the combo receives an empty item list.
        List<ComboItem> comboData = new ArrayList<>(10);
        // 根据字段类型，显示不同的输入值字段
        this.showFieldByFieldType(field, fieldType, compareValue, compareType, fieldValue);
        // 赋值
        String value = "";
        // Picks the combo source by which cell is edited; for comparevaluetext the fieldType and
        // fieldValue decide between person parameters, bill parameters and enum values. Each
        // builder also caches the display map used on OK.
        if (SWCStringUtils.equals(field, "comparetype")) {  // 比较方式
            comboData = getCompareTypeComboData(fieldType);
            value = compareType;
        } else if (SWCStringUtils.equals(field, "comparevaluetype")) { // 比较对象类型
            comboData = getCompareValueTypeComboData(fieldType, compareType);
            value = compareValueType;
        } else if (SWCStringUtils.equals(field, "comparevaluetext") &&
                SWCStringUtils.equals(fieldType, FetchDataCondFieldTypeEnum.TYPE_ID.getCode()) &&
                FetchDataCondValueTypeEnum.TYPE_PERSON.getCode().equals(fieldValue)) { // 比较值为员工
            comboData = getPersonBillParamsComboData(FetchDataCondValueTypeEnum.TYPE_PERSON.getCode());
            value = compareValue;
        } else if (SWCStringUtils.equals(field, "comparevaluetext") &&
                SWCStringUtils.equals(fieldType, FetchDataCondFieldTypeEnum.TYPE_DATE.getCode()) &&
                SWCStringUtils.equals(fieldValue, FetchDataCondValueTypeEnum.TYPE_BILL.getCode())) {
            // 比较对象类型为'单据'
            comboData = getPersonBillParamsComboData(FetchDataCondValueTypeEnum.TYPE_BILL.getCode());
            value = compareValue;
        } else if (SWCStringUtils.equals(field, "comparevaluetext") && SWCStringUtils.equals(fieldType, FetchDataCondFieldTypeEnum.TYPE_ENUM.getCode())) {
            // 比较对象类型为枚举
            comboData = getEnumComboData(fetchSource, fieldCode);
            value = compareValue;
        }

        // 多人员/多数值，如“in、notin”比较方式
        List<String> multiCompareTypeList = Arrays.asList("in", "not_in");
        // For in and not_in on the value cell the multi-select combo is used; stored values are
        // semicolon separated and the control takes commas, e.g. "a;b" becomes "a,b".
        if (multiCompareTypeList.contains(compareType) && SWCStringUtils.equals(field, "comparevaluetext")) {
            mulComboEdit.setComboItems(comboData);
            value = compareValue == null ? "" : compareValue.replaceAll(";", ",");
            this.getModel().setValue("mulcombofield", value);
            this.getView().updateView("mulcombofield");
            return;
        }
        // Reached for every other case, including ones where showFieldByFieldType displayed a
        // text, date or number control; value stays "" unless a branch above set it.
        comboEdit.setComboItems(comboData);
        this.getModel().setValue("combofield", value);
        this.getView().updateView("combofield");

    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    /**
     * Only btnok builds return data; the map holds value and name, plus clickStatus and dataType
     * in condition mode.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 全局按钮
        Control control = (Control) evt.getSource();
        // 点击按钮
        String clkKey = control.getKey();
        // 返回数据
        Map<String, String> returnData = new HashMap<>(16);
        // 判断按钮
        if (!BTN_OK.equals(clkKey)) {
            return;
        }
        List<String> multiCompareTypeList = Arrays.asList("in", "not_in");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        // Strategy mode returns the chosen code as both value and name, without clickStatus.
        if (SWCStringUtils.equals(from, "resultFetchConfig")) {
            String strategy = (String) this.getModel().getValue("combofield");
            returnData.put("value", strategy);
            returnData.put("name", strategy);
            this.getView().setReturnData(returnData);
            this.getView().close();
            return;
        }

        String fieldType = (String) formShowParameter.getCustomParam("fieldType");
        String field = (String) formShowParameter.getCustomParam("field");
        String compareType = (String) formShowParameter.getCustomParam("compareType");
        String fieldValue = (String) formShowParameter.getCustomParam("fieldValue");

        // Read from the page cache because the map was built during afterCreateNewData; it is null
        // when no builder ran for this page, and the name is then returned empty.
        Map<String, String> dataMap = this.getCacheComboItemMap();
        // 数据值
        String value = this.getValue(fieldValue, field, fieldType, compareType, multiCompareTypeList);
        // getValue yields comma-separated codes for multi-select, converted back to the semicolon
        // form the caller stores, e.g. "a,b" becomes "a;b"; single values are unaffected unless
        // they contain commas.
        value = value.replaceAll(",", ";");
        returnData.put("clickStatus", "ok");
        returnData.put("value", value);
        returnData.put("dataType", fieldType);
        if (dataMap == null || SWCStringUtils.isEmpty(value)) {
            returnData.put("name", "");
        } else {
            String displayName;
            // For in and not_in each semicolon-separated code is looked up separately and the
            // names are joined with ';', so "a;b" maps to "nameA;nameB".
            if (multiCompareTypeList.contains(compareType)) {
                String[] split = value.split(";");
                StringBuilder sb = new StringBuilder();
                for (String single : split) {
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    sb.append(dataMap.get(single));
                }
                displayName = sb.toString();
            } else {
                displayName = dataMap.get(value);
            }
            returnData.put("name", displayName);
        }
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Forwards data to the parent only when click set it, so closing without OK sends nothing
        // back.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    // 获取枚举值字段
    private List<ComboItem> getEnumComboData(String fetchSource, String fieldCode) {
        // Builds enum choices for a field of the fetch source: a boolean property gives 0/1 with
        // localized no/yes texts, a combo property gives its metadata items. Any other property
        // type yields an empty list but still caches an empty map.
        this.comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        EntityType entityType = this.getDataEntityType(fetchSource, fieldCode);
        if (entityType == null) {
            // Returning here skips caching, so click later finds no map and returns an empty name.
            return list;
        }
        // The property is looked up by the last path segment only, e.g. "entry.base.number" is
        // resolved as "number" on the entity type found for the path.
        DynamicProperty property = entityType.getProperty(fieldCode.substring(fieldCode.lastIndexOf('.') + 1));
        // 是否为布尔类型
        if (property instanceof BooleanProp) {
            String falseStr = ResManager.loadKDString("否", "ComboValueInputEdit_0", "swc-hsbs-formplugin");
            String trueStr = ResManager.loadKDString("是", "ComboValueInputEdit_1", "swc-hsbs-formplugin");
            list.add(new ComboItem(new LocaleString(falseStr), "0"));
            list.add(new ComboItem(new LocaleString(trueStr), "1"));
            this.comboItemMap.put("0", falseStr);
            this.comboItemMap.put("1", trueStr);
        } else if (property instanceof ComboProp) {
            // 获取下拉值
            ComboProp fieldValueCombo = (ComboProp) property;
            List<ValueMapItem> comboItems = fieldValueCombo.getComboItems();
            if (SWCListUtils.isEmpty(comboItems)) {
                return list;
            }
            for (ValueMapItem item : comboItems) {
                String value = item.getValue();
                LocaleString name = item.getName();
                list.add(new ComboItem(name, value));
                this.comboItemMap.put(value, name.getLocaleValue());
            }
        }
       this.cacheComboItemMap();
        return list;
    }

    // 获取字段所在的实体类型
    private EntityType getDataEntityType(String fetchSource, String fieldCode) {
        // Resolves the entity type that owns the last segment of a dotted path, recursing into
        // base data. Trace for "e.b.n" with e an entry and b base data: split is [e,b,n],
        // fieldCode becomes "b.n", b is read from entry e, and the recursion on b's base entity
        // with "n" returns that base entity type.
        String[] split = fieldCode.split("\\.");
        if (split.length == 0) {
            return null;
        }
        // 非复杂字段，如"mlDpEmp_id"、"ml_appattachmentpanel"
        if (split.length == 1) {
            // A single segment belongs directly to the fetch source entity.
            return EntityMetadataCache.getDataEntityType(fetchSource);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fetchSource);
        fieldCode = fieldCode.substring(fieldCode.indexOf('.') + 1);
        DynamicProperty prop = dataEntityType.getProperty(split[0]);
        if (prop instanceof EntryProp) {
            EntryType entryType = (EntryType) dataEntityType.getAllEntities().get(split[0]);
            // ml_entybillheadfield_DynamicBillFit(字段编码示例)
            //  获取分录
            if (split.length == 2) {
                // Two segments under an entry, e.g. "entry.field", resolve to the entry type
                // itself.
                return entryType;
            }
            // ml_entryentity_bsed.number
            prop = entryType.getProperty(split[1]);
            if (prop instanceof BasedataProp) {
                return getDataEntityType(((BasedataProp) prop).getBaseEntityId(), fieldCode.substring(fieldCode.indexOf('.') + 1));
            }
        } else if (prop instanceof BasedataProp) {
            // 获取基础资料
            return getDataEntityType(((BasedataProp) prop).getBaseEntityId(), fieldCode);
        }
        // A multi-segment path whose first segment is neither an entry nor base data, or whose
        // entry child is not base data, gives null and hence an empty enum list.
        return null;
    }

    private void cacheComboItemMap() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Stores whatever comboItemMap holds now, so it must be called after the builder has
        // filled the map.
        pageCache.put(CACHE_KEY_COMBOITEMMAP, comboItemMap);
    }

    private Map<String, String> getCacheComboItemMap() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Unchecked cast of the cached value; null when nothing was cached under the key.
        Map dataMap = pageCache.get(CACHE_KEY_COMBOITEMMAP, Map.class);
        return (Map<String, String>) dataMap;
    }

    // 获取比较对象类型下拉数据源
    private List<ComboItem> getCompareValueTypeComboData(String fieldType, String compareType) {
        // Offers the compare-object types that FetchDataCondFieldTypeEnum allows for the given
        // compare operator and field type, keyed by enum code.
        this.comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        // 比较对象类型
        List<FetchDataCondValueTypeEnum> valueTypeList = FetchDataCondFieldTypeEnum.getValueTypeByCondition(compareType, fieldType);
        if (CollectionUtils.isNotEmpty(valueTypeList)) {
            for (FetchDataCondValueTypeEnum operatorEnum : valueTypeList) {
                String code = operatorEnum.getCode();
                String desc = operatorEnum.getDesc();
                list.add(new ComboItem(new LocaleString(desc), code));
                this.comboItemMap.put(code, desc);
            }
        }
        this.cacheComboItemMap();
        return list;
    }

    // 获取人员/单据参数信息
    private List<ComboItem> getPersonBillParamsComboData(String type) {
        // The person type gets the full person parameter list; any other type gets only the
        // PARAM_BSED entry.
        this.comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), type)) {
            List<FetchDataPersonBillParamsEnum> personParams = FetchDataPersonBillParamsEnum.getPersonParams();
            for (FetchDataPersonBillParamsEnum personParamsEnum : personParams) {
                String desc = personParamsEnum.getDesc();
                String code = personParamsEnum.getCode();
                list.add(new ComboItem(new LocaleString(desc), code));
                this.comboItemMap.put(code, desc);
            }
        } else {
            String code = FetchDataPersonBillParamsEnum.PARAM_BSED.getCode();
            String desc = FetchDataPersonBillParamsEnum.PARAM_BSED.getDesc();
            list.add(new ComboItem(new LocaleString(desc), code));
            this.comboItemMap.put(code, desc);
        }
        this.cacheComboItemMap();
        return list;
    }

    /**
     * Makes exactly one of the five input controls visible and preloads the stored compareValue
     * ("" when empty) into the typed control. Date with a bill fieldValue uses the combo; other
     * types (the default case) use the multi combo for in and not_in and the single combo
     * otherwise.
     */
    private void showFieldByFieldType(String field, String fieldType, String compareValue, String compareType, String fieldValue) {
        if (SWCStringUtils.equals(field, "comparetype") || SWCStringUtils.equals(field, "comparevaluetype")) { // 比较方式、比较值类型字段显示下拉
            this.getView().setVisible(false, "textfield","datefield","bigintfield","mulcombofield");
            this.getView().setVisible(true, "combofield");
        } else {
            List<String> multiCompareTypeList = Arrays.asList("in", "not_in");
            String value = SWCStringUtils.isEmpty(compareValue) ? "" : compareValue;
            switch (fieldType) {
                case "BigDecimal":
                    this.getView().setVisible(false, "combofield","textfield","datefield","mulcombofield");
                    this.getView().setVisible(true, "bigintfield");
                    this.getModel().setValue("bigintfield", value);
                    break;
                case "Date":
                    if (StringUtils.isNotBlank(fieldValue) && FetchDataCondValueTypeEnum.TYPE_BILL.getCode().equals(fieldValue)) {
                        this.getView().setVisible(false, "datefield","textfield","bigintfield","mulcombofield");
                        this.getView().setVisible(true, "combofield");
                        this.getModel().setValue("combofield", value);
                    } else {
                        this.getView().setVisible(false, "combofield","textfield","bigintfield","mulcombofield");
                        this.getView().setVisible(true, "datefield");
                        this.getModel().setValue("datefield", value);
                    }
                    break;
                case "String":
                    this.getView().setVisible(false, "combofield","datefield","bigintfield","mulcombofield");
                    this.getView().setVisible(true, "textfield");
                    this.getModel().setValue("textfield", value);
                    break;
                default:
                    // in、notin比较方式，展示多数据输入框
                    if (multiCompareTypeList.contains(compareType)) {
                        this.getView().setVisible(false, "textfield","datefield","bigintfield","combofield");
                        this.getView().setVisible(true, "mulcombofield");
                    } else {
                        this.getView().setVisible(false, "textfield","datefield","bigintfield","mulcombofield");
                        this.getView().setVisible(true, "combofield");
                    }
            }
        }
    }

    /**
     * Mirrors the control choice of showFieldByFieldType so the value is read from the control
     * that was displayed; returns "" when that control is empty.
     */
    private String getValue(String fieldValue, String field, String fieldType, String compareType, List<String> multiCompareTypeList) {
        String value = "";
        Object combofield = this.getModel().getValue("combofield");
        BigDecimal bigintfield = this.getModel().getDataEntity().getBigDecimal("bigintfield");
        // 比较方式、比较值类型
        if (SWCStringUtils.equals(field, "comparetype") || SWCStringUtils.equals(field, "comparevaluetype")) {
            value = combofield != null ? (String) combofield : "";
        } else {
            switch (fieldType) {
                case "BigDecimal":
                    if (bigintfield != null) {
                        // Stripping trailing zeros and printing plainly turns 12.500 into "12.5"
                        // and 100 into "100" rather than exponent form.
                        value = bigintfield.stripTrailingZeros().toPlainString();
                    }
                    break;
                case "Date":
                    if (StringUtils.isNotBlank(fieldValue) && FetchDataCondValueTypeEnum.TYPE_BILL.getCode().equals(fieldValue)) {
                        value = combofield != null ? (String) combofield : "";
                    } else {
                        Date dateValue = this.getModel().getDataEntity().getDate("datefield");
                        if (dateValue != null) {
                            // Dates are returned as text in yyyy-MM-dd form.
                            value = SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd");
                        }
                    }
                    break;
                case "String":
                    Object textfield = this.getModel().getValue("textfield");
                    if (textfield != null) {
                        value = (String) textfield;
                    }
                    break;
                default:
                    // in、notin比较方式，获取多数据输入值
                    if (multiCompareTypeList.contains(compareType)) {
                        Object mulcombofield = this.getModel().getValue("mulcombofield");
                        if (mulcombofield != null) {
                            String mulValue = (String) mulcombofield;
                            // Drops the first and last character of the multi-combo value, so
                            // ",a,b," becomes "a,b", which click then turns into "a;b".
                            value = mulValue.substring(1, mulValue.length() - 1);
                        }
                    } else {
                        if (combofield != null) {
                            value = (String) combofield;
                        }
                    }
            }
        }
        return value;
    }

    // 获取比较方式下拉数据源
    private List<ComboItem> getCompareTypeComboData(String fieldType) {
        // Offers the operators that FetchDataCondFieldTypeEnum allows for the field type, keyed by
        // operator value with the operator name as display text.
        this.comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        List<RuleOperatorEnum> judgeConditionByType = FetchDataCondFieldTypeEnum.getJudgeConditionByType(fieldType);
        if (!SWCListUtils.isEmpty(judgeConditionByType)) {
            for (RuleOperatorEnum operatorEnum : judgeConditionByType) {
                String name = operatorEnum.getName();
                String value = operatorEnum.getValue();
                list.add(new ComboItem(new LocaleString(name), value));
                this.comboItemMap.put(value, name);
            }
        }
      this.cacheComboItemMap();
        return list;
    }

    // 获取批量取数策略
    private List<ComboItem> getDataStrategyComboData(String dataType) {
        // Unlike the condition builders this does not touch comboItemMap or the page cache; items
        // are the strategies ResultFetchStrategyEnum lists for the data type.
        List<ComboItem> list = new ArrayList<>(3);
        List<ResultFetchStrategyEnum> strategyLilst = ResultFetchStrategyEnum.getByDataType(dataType);
        if (!SWCListUtils.isEmpty(strategyLilst)) {
            for (ResultFetchStrategyEnum strategyEnum : strategyLilst) {
                String name = strategyEnum.getDesc();
                String value = strategyEnum.getCode();
                list.add(new ComboItem(new LocaleString(name), value));
            }
        }
        return list;
    }
}
