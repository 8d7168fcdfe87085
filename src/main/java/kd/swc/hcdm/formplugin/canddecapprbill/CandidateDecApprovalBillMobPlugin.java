/*
 * Shows the entry rows of the current hcdm_canddecapprbill bill in the mobile custom control
 * canddecbillentry, a batch at a time: the first 20 rows, then 50 rows per "loadMore" event. When
 * data binds, buildEntry reads the columns of the mobile table dectable to get the field keys and
 * field metadata. It puts the key list and the mobile-to-PC field map in the page cache, then
 * sends the first batch. handleLoadMore reads both back from the cache, turns the client's offset
 * into a page number and sends only the next rows. buildEntry must run before any loadMore, or the
 * cache is empty and loading stops with an empty result.
 */
package kd.swc.hcdm.formplugin.canddecapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员定薪审批单移动表单插件
 */
public class CandidateDecApprovalBillMobPlugin extends AbstractMobFormPlugin {

    /**
     * Used only for info and error output from the load-more path; no error is rethrown to the
     * view.
     */
    private static final Log log = LogFactory.getLog(CandidateDecApprovalBillMobPlugin.class);

    /**
     * 首批读取的条数
     */
    private static final int KEY_FIRSTPAGESIZE = 20;

    /**
     * 之后每批读取的条数
     */
    private static final int KEY_PAGESIZE = 50;

    /**
     * 分录组件标识
     */
    private static final String KEY_CANDDECBILLENT = "canddecbillentry";

    /**
     * 定薪信息表格前缀
     */
    private static final String KEY_DEC_PREFIX = "dec_";

    @Override
    public void beforeBindData(EventObject e) {

        // 隐藏配置面板
        this.getView().setVisible(Boolean.FALSE, "configpanelap");
    }

    @Override
    public void afterBindData(EventObject event) {
        // Page 1 always means the first KEY_FIRSTPAGESIZE rows, so this sends rows 0 to 19 along
        // with the field metadata.
        int currentPage = 1;

        buildEntry(currentPage);

    }

    // 接收自定义事件
    @Override
    public void customEvent(CustomEventArgs evt) {
        // Only the "loadMore" event name is handled here; other custom events go only to the
        // parent class.
        super.customEvent(evt);
        String eventName = evt.getEventName();
        if (SWCStringUtils.equals("loadMore", eventName)) {
            handleLoadMore(evt);
        }
    }

    /**
     * Reads the client's offset, loads the bill's entries again, maps the offset to a page and
     * sends only a "rows" list. It never resends title or fields, because the client keeps those
     * from the first batch.
     */
    private void handleLoadMore(CustomEventArgs evt) {
        try {
            // The default of 20 is kept when the event has no args, has no "offset" text, or when
            // parsing throws, since the inner catch only logs.
            int offset = KEY_FIRSTPAGESIZE;
            String eventArgs = evt.getEventArgs();
            try {
                // A plain substring test filters the args before JSON parsing, so any string that
                // holds "offset" is still parsed and may throw into the inner catch.
                if (eventArgs != null && eventArgs.contains("offset")) {
                    JSONObject eventJson = JSON.parseObject(eventArgs);
                    offset = eventJson.getInteger("offset");
                }
            } catch (Exception e) {
                log.error("handleLoadMore get offset error,{}", e.getMessage());
            }
            // Entries are loaded again from the data service on each event and are not kept from
            // the first batch, so total reflects the bill as it is stored now.
            DynamicObjectCollection entryDatas = getEntryDatas();
            if (entryDatas == null || entryDatas.isEmpty()) {
                pushEmptyResult();
                log.info("handleLoadMore entryDatas is empty");
                return;
            }
            int total = entryDatas.size();
            // Refreshes the cached total so it matches the row count this event works from.
            getView().getPageCache().put("totalCount", String.valueOf(total));
            log.info("handleLoadMore offset:{},total:{}", offset, total);
            // An offset at or past the end sends an empty rows list, which the client reads as the
            // end of loading.
            if (offset >= total) {
                // 已加载完成，给前端一个空列表作结束信号
                pushEmptyResult();
                return;
            }
            // Page 2 starts right after the first batch; for example, offset 70 gives otherSize
            // 50, so page 3 starts at row 70. Offset 45 gives otherSize 25, integer division gives
            // 0, so the page is 2 and the batch starts again at row 20.
            int currentPage = 2;
            if (offset > KEY_FIRSTPAGESIZE) {
                int otherSize = offset - KEY_FIRSTPAGESIZE;
                currentPage = (otherSize / KEY_PAGESIZE) + currentPage;
            }
            // 从缓存中恢复字段信息
            String queryFieldListStr = getView().getPageCache().get("queryFieldList");
            List<String> queryFieldList = null;
            if (SWCStringUtils.isNotEmpty(queryFieldListStr)) {
                queryFieldList = SerializationUtils.fromJsonStringToList(queryFieldListStr, String.class);
            }
            if (queryFieldList == null || queryFieldList.isEmpty()) {
                log.error("handleLoadMore: queryFieldList cache lost, abort loading");
                pushEmptyResult();
                return;
            }
            String mobTabFieldToPcTabFieldMapStr = getView().getPageCache().get("mobTabFieldToPcTabFieldMap");
            Map<String, String> mobTabFieldToPcTabFieldMap = null;
            if (SWCStringUtils.isNotEmpty(mobTabFieldToPcTabFieldMapStr)) {
                // Gives an untyped Map from JSON; its values are the PC field keys stored from
                // getMobTableField.
                mobTabFieldToPcTabFieldMap = (Map<String, String>)SerializationUtils.fromJsonString(
                    mobTabFieldToPcTabFieldMapStr, Map.class);
            }
            if (mobTabFieldToPcTabFieldMap == null || mobTabFieldToPcTabFieldMap.isEmpty()) {
                log.error("handleLoadMore: mobTabFieldToPcTabFieldMap cache lost, abort loading");
                pushEmptyResult();
                return;
            }
            // Only "rows" is set here, unlike the first batch, which also carries title, fields
            // and counts.
            Map<String, Object> batch = new HashMap<>(16);
            batch.put("rows",
                      buildEntryRows(currentPage, queryFieldList, mobTabFieldToPcTabFieldMap, entryDatas));
            CustomControl control = this.getView().getControl(KEY_CANDDECBILLENT);
            if (control != null) {
                control.setData(batch);
            }
        } catch (Exception e) {
            // Any failure in this path still ends with an empty rows push, so the client is told
            // to stop.
            log.error("handleLoadMore error", e);
            // 异常兜底：返回空结果
            pushEmptyResult();
        }
    }

    /**
     * 给前端推一个"无更多数据"的空结果，表示加载结束
     */
    private void pushEmptyResult() {
        // A missing control is skipped without error, so this is harmless before the control
        // exists.
        CustomControl control = this.getView().getControl(KEY_CANDDECBILLENT);
        if (control != null) {
            Map<String, Object> batch = new HashMap<>(16);
            batch.put("rows", Collections.emptyList());
            control.setData(batch);
        }
    }

    /**
     * 构建分录
     *
     * @param currentPage 当前页
     */
    private void buildEntry(int currentPage) {
        //分录title
        String title = ResManager.loadKDString("定薪信息", "CandidateDecApprovalBillMobPlugin_0",
            "swc-hcdm-formplugin", new Object[0]);
        // Both collections start empty and are filled by buildAllFields as out-parameters in
        // column order; queryFieldList sets the key order of every row later.
        List<String> queryFieldList = new ArrayList<>(10);
        Map<String, String> mobTabFieldToPcTabFieldMap = new HashMap<>(16);
        List<Map<String, String>> fieldList = buildAllFields(queryFieldList, mobTabFieldToPcTabFieldMap);

        // 把需要的信息写缓存，供加载更多使用
        this.getView().getPageCache().put("queryFieldList", SerializationUtils.toJsonString(queryFieldList));
        // Both are cached before the empty-entry check, so they exist for loadMore even when no
        // rows are shown.
        this.getView().getPageCache().put("mobTabFieldToPcTabFieldMap", SerializationUtils.toJsonString(mobTabFieldToPcTabFieldMap));

        DynamicObjectCollection entryDatas = getEntryDatas();
        // With no bill or no entries, the control gets an empty map with no "rows" key at all,
        // which differs from the empty list that pushEmptyResult sends.
        if (entryDatas == null || entryDatas.size() == 0) {
            CustomControl control = this.getView().getControl(KEY_CANDDECBILLENT);
            if (control != null) {
                control.setData(new HashMap<>(0));
            }
            return;
        }
        // 总数写缓存，供 loadMore 使用
        int total = entryDatas.size();
        // The total goes both to the page cache and into the batch, so the client knows when to
        // stop asking.
        this.getView().getPageCache().put("totalCount", String.valueOf(total));
        Map<String, Object> firstBatch = new HashMap<>();
        firstBatch.put("title", title);
        firstBatch.put("fields", fieldList);
        firstBatch.put("totalCount", total);
        // pageSize and batchSize tell the client the 20/50 split, so it can compute the offsets it
        // sends back.
        firstBatch.put("pageSize", KEY_FIRSTPAGESIZE);
        firstBatch.put("batchSize", KEY_PAGESIZE);
        firstBatch.put("rows",
                       buildEntryRows(currentPage, queryFieldList, mobTabFieldToPcTabFieldMap, entryDatas));
        CustomControl control = this.getView().getControl(KEY_CANDDECBILLENT);
        if (control != null) {
            control.setData(firstBatch);
        }
    }

    /**
     * Slices the entries for one page and turns each entry into a map of field key to display
     * value, formatted by the entity property behind the field's PC column.
     */
    private List<Map<String, Object>> buildEntryRows(int currentPage, List<String> queryFieldList,
                                                     Map<String, String> mobTabFieldToPcTabFieldMap,
                                                     DynamicObjectCollection entryDatas) {
        int size = entryDatas.size();
        // 计算batch区间：首批KEY_FIRSTPAGESIZE条，之后每批KEY_PAGESIZE条
        int startIndex = 0;
        int endIndex = KEY_FIRSTPAGESIZE;

        if (currentPage != 1) {
            // For page 3 this gives startIndex 20 + 1 * 50 = 70 and endIndex 120.
            startIndex = KEY_FIRSTPAGESIZE + (currentPage - 2) * KEY_PAGESIZE;
            endIndex = startIndex + KEY_PAGESIZE;
        }
        if (startIndex >= size) {
            return Collections.emptyList();
        }
        // The end is clipped to the size, so the last batch may be short; for example, with 85
        // entries, page 3 returns rows 70 to 84.
        int end = Math.min(endIndex, size);
        List<DynamicObject> subEntryList = entryDatas.subList(startIndex, end);
        // 3.取出定薪值，取到包含精度和货币的定薪字段对应PC的字段key后，主表的精度和货币继续取值
        Map<String, IDataEntityProperty> entryPropMap = buildEntryPropMap();
        //4.PC组件，combo展示的是description，取字段key下的combo值对应的描述
        Table<String, String, String> comboItemTable =
            buildComboInfo(queryFieldList, mobTabFieldToPcTabFieldMap, entryPropMap);
        // Built for each call from the metadata of an empty bill and the queried fields, so
        // property lookups hold no data from a previous batch.
        List<Map<String, Object>> fieldRowList = new ArrayList<>(10);
        for (DynamicObject entryObj : subEntryList) {
            Map<String, Object> dataMap = new HashMap<>(16);
            for (String fieldKey : queryFieldList) {
                // The key may be a dotted path made by buildAllFields, such as "a.b", which reads
                // property b of the object referenced by field a.
                Object val = entryObj.get(fieldKey);
                if (val instanceof Date) {
                    dataMap.put(fieldKey, SWCInteDateTimeUtil.formateDate((Date)val));
                } else if (val instanceof BigDecimal) {
                    BigDecimal decimalVal = (BigDecimal)val;
                    // Property metadata is found by the PC field key, not the mobile key, so a
                    // column without a mapped PC field keeps its raw value.
                    IDataEntityProperty entityProp = entryPropMap.get(mobTabFieldToPcTabFieldMap.get(fieldKey));
                    if (entityProp == null) {
                        dataMap.put(fieldKey, val);
                        continue;
                    }
                    if (entityProp instanceof AmountProp) {
                        // The control property name names the currency field that governs this
                        // amount; its amtprecision and sign are then read through that reference
                        // on the same entry.
                        String controlPropName = ((AmountProp)entityProp).getControlPropName();
                        if (SWCStringUtils.isEmpty(controlPropName)) {
                            dataMap.put(fieldKey, val);
                            continue;
                        }
                        IDataEntityProperty controlProp = entryPropMap.get(controlPropName);
                        if (controlProp == null) {
                            dataMap.put(fieldKey, val);
                            continue;
                        }
                        if (controlProp instanceof CurrencyProp) {
                            Integer amtPrecision = entryObj.getInt(controlPropName + ".amtprecision");
                            String sign = entryObj.getString(controlPropName + ".sign");
                            if (amtPrecision != null && SWCStringUtils.isNotEmpty(sign)) {
                                // For example, value 1234.5 with sign "¥" and precision 2 sends
                                // {value: 1234.50, symbol: "¥", precision: 2} in place of a plain
                                // number.
                                dataMap.put(fieldKey, currencyValue(decimalVal, sign, amtPrecision));
                            } else {
                                dataMap.put(fieldKey, val);
                            }
                        } else {
                            dataMap.put(fieldKey, val);
                        }
                    } else if (entityProp instanceof DecimalProp) {
                        boolean zeroShow = ((DecimalProp)entityProp).isZeroShow();
                        // When the property's zero display is off, a zero value is sent as null
                        // and the cell shows blank.
                        if (!zeroShow && decimalVal.compareTo(BigDecimal.ZERO) == 0) {
                            dataMap.put(fieldKey, null);
                            continue;
                        }
                        String displayName = ((DecimalProp)entityProp).getDisplayName().toString();
                        // A caption holding "%" keeps the number and rounds it to 2 places, so
                        // 12.345 becomes 12.35. Any other caption multiplies by 100 and adds "%",
                        // so 0.125 becomes the string "12.50%".
                        if (SWCStringUtils.isNotEmpty(displayName) && displayName.contains("%")) {
                            //比例类型
                            dataMap.put(fieldKey, decimalVal.setScale(2, RoundingMode.HALF_UP));
                        } else {
                            dataMap.put(fieldKey,
                                        decimalVal.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP) + "%");
                        }
                    } else {
                        dataMap.put(fieldKey, val);
                    }
                } else if (val instanceof String) {
                    IDataEntityProperty entityProp = entryPropMap.get(mobTabFieldToPcTabFieldMap.get(fieldKey));
                    if (entityProp instanceof ComboProp) {
                        // A stored combo value is swapped for its localized description from the
                        // table; a value with no named item there becomes null.
                        dataMap.put(fieldKey, comboItemTable.get(fieldKey, val));
                    } else {
                        dataMap.put(fieldKey, val);
                    }
                } else if (val instanceof OrmLocaleValue) {
                    // Multi-language text is sent as the value for the current locale only.
                    dataMap.put(fieldKey, ((OrmLocaleValue)val).getLocaleValue());
                } else {
                    dataMap.put(fieldKey, val);
                }
            }
            fieldRowList.add(dataMap);
        }
        return fieldRowList;
    }

    /**
     * 4.获取金额的展示前端需要的值
     *
     * @param value 展示值
     * @param symbol 币别符号
     * @param precision 币别精度
     * @return 包含值、币别符号和精度的数据
     */
    private Map<String, Object> currencyValue(BigDecimal value, String symbol, Integer precision) {
        // Rounds HALF_UP to the currency precision, so 2.345 at precision 2 becomes 2.35.
        Map<String, Object> obj = new HashMap<>(16);
        obj.put("value", value.setScale(precision, RoundingMode.HALF_UP));
        obj.put("symbol", symbol);
        obj.put("precision", precision);
        return obj;
    }

    /**
     * 4.获取combo字段key及值对应的描述
     *
     * @param queryFieldList PC字段后面的key
     * @param mobTabFieldToPcTabFieldMap 移动端字段key：pc端字段key
     * @param entryPropMap pc端字段key：字段类型
     */
    private Table<String, String, String> buildComboInfo(List<String> queryFieldList,
                                                         Map<String, String> mobTabFieldToPcTabFieldMap,
                                                         Map<String, IDataEntityProperty> entryPropMap) {
        // Row key is the mobile field key, column key is the stored combo value, and the cell is
        // the localized item name.
        Table<String, String, String> table = HashBasedTable.create();
        // Any empty input gives an empty table, so later combo lookups in buildEntryRows give
        // null.
        if (queryFieldList == null || queryFieldList.size() == 0) {
            return table;
        }
        if (mobTabFieldToPcTabFieldMap == null || mobTabFieldToPcTabFieldMap.size() == 0) {
            return table;
        }
        if (entryPropMap == null || entryPropMap.size() == 0) {
            return table;
        }
        for (String fieldKey : queryFieldList) {
            IDataEntityProperty entityProp = entryPropMap.get(mobTabFieldToPcTabFieldMap.get(fieldKey));
            if (entityProp == null) {
                continue;
            }
            if (!(entityProp instanceof ComboProp)) {
                continue;
            }
            ComboProp comboProp = (ComboProp)entityProp;
            List<ValueMapItem> propItemList = comboProp.getComboItems();
            for (ValueMapItem item : propItemList) {
                String name = item.getName().getLocaleValue();
                String val = item.getValue();
                // Items with an empty localized name are not added, so their values show as null
                // rather than as a blank description.
                if (SWCStringUtils.isNotEmpty(name)) {
                    table.put(fieldKey, val, name);
                }
            }
        }
        return table;
    }

    /**
     * 3.定薪字段在ENTITY中的字段类型
     */
    private Map<String, IDataEntityProperty> buildEntryPropMap() {
        // An empty bill object is made only to reach the entry collection's item type; no stored
        // data is read here.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_canddecapprbill");
        DynamicObject nullApplyBillObj = helper.generateEmptyDynamicObject();
        DynamicObjectCollection entryObj = nullApplyBillObj.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = (DynamicObjectType)entryObj.getDynamicCollectionItemPropertyType();
        Map<String, IDataEntityProperty> entryPropMap = new HashMap<>(16);
        for (IDataEntityProperty prop : entryType.getProperties()) {
            // Keyed by property name, which is the same key mobTabFieldToPcTabFieldMap holds as
            // its value.
            entryPropMap.put(prop.getName(), prop);
        }
        return entryPropMap;
    }

    private DynamicObjectCollection getEntryDatas() {
        // The id comes from the bill bound to this form, and the whole bill is then loaded by that
        // id through the data service.
        long billId = this.getModel().getDataEntity().getLong("id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_canddecapprbill");
        QFilter filter = new QFilter("id", "=", billId);
        DynamicObject[] billColl = helper.loadDynamicObjectArray(filter.toArray());
        if (billColl == null || billColl.length == 0) {
            return null;
        }
        // Only the first loaded bill is used; the filter on id allows at most one match.
        return billColl[0].getDynamicObjectCollection("entryentity");
    }

    /**
     * 1.构建移动端表格字段
     *
     * @param queryFieldList 待查询的字段key
     * @param mobTabFieldToPcTabFieldMap 移动端字段key：pc端字段key
     */
    private List<Map<String, String>> buildAllFields(List<String> queryFieldList,
                                                     Map<String, String> mobTabFieldToPcTabFieldMap) {
        // Field keys come from the columns designed in this mobile table, not from the entity
        // metadata.
        String tableName = "dectable";
        MobTable mobileTable = (MobTable)this.getView().getControl(tableName);
        List<MobTableColumn> tabColList = mobileTable.getMobTableColumns();
        if (tabColList == null || tabColList.size() == 0) {
            return new ArrayList<>(0);
        }
        List<Map<String, String>> fieldList = new ArrayList<>(tabColList.size());
        // 循环表格，添加所有字段数据
        for (MobTableColumn columnObj : tabColList) {
            String key = columnObj.getFieldKey();
            String name = columnObj.getCaption().getLocaleValue();
            // The key is cut after the first "dec_" and underscores become dots, so
            // "dec_currency_sign" becomes "currency.sign". When "dec_" is absent, indexOf gives -1
            // and the first three characters are dropped.
            key = key.substring(key.indexOf(KEY_DEC_PREFIX) + KEY_DEC_PREFIX.length()).replace('_', '.');
            queryFieldList.add(key);
            // Links the reduced key to the PC table field key that buildEntryRows and
            // buildComboInfo use to find property metadata.
            mobTabFieldToPcTabFieldMap.put(key, columnObj.getMobTableField());
            // Every column goes to the client typed as "text"; formatting is done on the server in
            // buildEntryRows.
            fieldList.add(newField(key, name, "text"));
        }
        return fieldList;
    }

    /**
     * Builds the key/label/type descriptor the client uses for one column; label is the column
     * caption in the current locale.
     */
    private Map<String, String> newField(String key, String label, String type) {
        Map<String, String> field = new HashMap<>();
        field.put("key", key);
        field.put("label", label);
        field.put("type", type);

        return field;
    }
}
