/*
 * Fills a mobile custom table control with the salary-adjustment detail rows of the current apply
 * bill, sent as a first batch of 20 rows and later batches of 50. afterBindData calls buildEntry,
 * which picks columns from the dec or adj mobile table by the adjustment reason's attribution
 * type, gets the permitted entry ids, caches ids, fields and field map in the page cache and
 * pushes the first batch. Each loadMore custom event reads that cache back, turns the client
 * offset into a page and pushes the next batch, or an empty row list. buildEntryRows queries
 * hcdm_decadjdetail and formats values by PC entry property type.
 */
package kd.swc.hcdm.formplugin.applybill;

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
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪移动端表单插件
 */
public class ApplyBillMobEdit extends AbstractMobFormPlugin {

	private static final Log log = LogFactory.getLog(ApplyBillMobEdit.class);

	/**
	 * Key of both the custom control that receives row data and the entry collection on the PC
	 * apply bill whose property types drive formatting.
	 */
	private static final String KEY_APPLYBILLENT = "applybillent";
	/**
	 * Mobile column field keys contain one of these prefixes, which is stripped to get the query
	 * field path.
	 */
	private static final String KEY_DEC_PREFIX = "dec_";
	private static final String KEY_ADJ_PREFIX = "adj_";

	/**
	 * The first batch holds 20 rows and each later batch 50; buildEntryRows and handleLoadMore
	 * both rely on this split to map pages to row offsets.
	 */
	private static final int KEY_FIRSTPAGESIZE = 20;
	private static final int KEY_PAGESIZE = 50;

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// 隐藏配置面板
		getView().setVisible(Boolean.FALSE, "configpanelap");

		DynamicObject salaryAdjRsnObj = this.getModel()
				.getDataEntity()
				.getDynamicObject("salaryadjrsn");
		// Without an adjustment reason the panel visibility is left as the form defines it.
		if (SWCObjectUtils.isEmpty(salaryAdjRsnObj)) {
			return;
		}

		String attributionType = salaryAdjRsnObj.getString("attributiontype");
		if (SWCStringUtils.equals(attributionType, AdjAttributionTypeEnum.ADJATTRTYPE.getCode())) {
			// 浮动比例面板
			getView().setVisible(Boolean.TRUE, "adjtotalamountpanel");
		} else {
			// 浮动比例隐藏
			getView().setVisible(Boolean.FALSE, "adjtotalamountpanel");
		}
	}

	@Override
	public void afterBindData(EventObject event) {
		// 初始化人数、定调薪总额
		ApplyBillFormUtils.calPersonAndAmount(this.getView());
		// 加载定调薪明细信息
		int currentPage = 1;
		// Page 1 always loads rows 0 to 19.
		buildEntry(currentPage);
	}

	/**
	 * 自定义控件事件响应
	 *
	 * @param evt
	 */
	@Override
	public void customEvent(CustomEventArgs evt) {
		super.customEvent(evt);
		String eventName = evt.getEventName();
		// Other custom event names are ignored.
		if (SWCStringUtils.equals("loadMore", eventName)) {
			handleLoadMore(evt);
		}
	}

	/**
	 * 构建定调薪明细信息（初始化首页数据）
	 *
	 * @param currentPage 当前页码
	 */
	private void buildEntry(int currentPage) {
		DynamicObject salaryAdjRsnObj = this.getModel()
				.getDataEntity()
				.getDynamicObject("salaryadjrsn");
		// Without an adjustment reason no columns can be chosen, so the control gets no data and
		// nothing is cached; a later loadMore then reads no totalCount, treats the total as 0 and
		// pushes an empty result.
		if (SWCObjectUtils.isEmpty(salaryAdjRsnObj)) {
			return;
		}

		String attributionType = salaryAdjRsnObj.getString("attributiontype");
		String title = ResManager.loadKDString("定调薪明细信息", "ApplyBillMobEdit_0", "swc-hcdm-formplugin");

		// 查询字段集合（PC端实体字段映射）
		List<String> queryFieldList = new ArrayList<>(10);
		// 移动端表格字段到PC端表格字段映射
		Map<String, String> mobTabFieldToPcTabFieldMap = new HashMap<>(16);
		// Fills queryFieldList and the field map as side effects; both are reused for the query
		// and stored in the cache.
		List<Map<String, String>> fieldList = buildFieldsByAttributionType(attributionType, queryFieldList, mobTabFieldToPcTabFieldMap);

		// 获取有权限定调薪明细记录ID集合
		List<Long> entryIdList = getDecAdjRecordEntryIds();

		// With no permitted rows the control is left without data and nothing is cached.
		if (entryIdList == null || entryIdList.size() == 0) {
			return;
		}

		int total = entryIdList.size();

		// 缓存查询所需数据
		this.getView().getPageCache().put("totalCount", String.valueOf(total));
		this.getView().getPageCache().put("entryIdList", SerializationUtils.toJsonString(entryIdList));
		this.getView().getPageCache().put("queryFieldList", SerializationUtils.toJsonString(queryFieldList));
		this.getView().getPageCache().put("mobTabFieldToPcTabFieldMap",
				SerializationUtils.toJsonString(mobTabFieldToPcTabFieldMap));

		/* 表格数据以json格式返回前端 */
		Map<String, Object> firstBatch = new HashMap<>(16);
		firstBatch.put("title", title);
		firstBatch.put("fields", fieldList);
		firstBatch.put("totalCount", total);
		firstBatch.put("pageSize", KEY_FIRSTPAGESIZE);  // loadMore payload's offset is relative to KEY_FIRSTPAGESIZE for first extra batch
		firstBatch.put("batchSize", KEY_PAGESIZE);
		firstBatch.put("rows", buildEntryRows(entryIdList, currentPage, queryFieldList, mobTabFieldToPcTabFieldMap));

		CustomControl control = this.getView().getControl(KEY_APPLYBILLENT);
		if (control != null) {
			control.setData(firstBatch);
		}
	}

	/**
	 * 构建下拉框信息
	 *
	 * @param queryFieldList            查询字段集合
	 * @param mobTabFieldToPcTabFieldMap 移动端表格字段到PC端表格字段映射
	 * @param entryPropMap              单据体属性Map
	 * @return 字段下拉框信息
	 */
	private Table<String, String, String> buildComboInfo(List<String> queryFieldList,
														 Map<String, String> mobTabFieldToPcTabFieldMap,
														 Map<String, IDataEntityProperty> entryPropMap) {
		// Rows are query field keys, columns combo values and cells localized names, so
		// table.get(field, value) gives the caption shown for that value.
		Table<String, String, String> table = HashBasedTable.create();
		if (queryFieldList == null || queryFieldList.size() == 0
				|| mobTabFieldToPcTabFieldMap == null || mobTabFieldToPcTabFieldMap.size() == 0
				|| entryPropMap == null || entryPropMap.size() == 0) {
			return table;
		}
		for (String fieldKey : queryFieldList) {
			IDataEntityProperty entityProp = entryPropMap.get(mobTabFieldToPcTabFieldMap.get(fieldKey));
			// Fields not mapped to a PC entry property, or whose property is not a combo, get no
			// entries.
			if (entityProp == null) {
				continue;
			}
			if (!(entityProp instanceof ComboProp)) {
				continue;
			}
			ComboProp comboProp = (ComboProp) entityProp;
			List<ValueMapItem> propItemList = comboProp.getComboItems();
			for (ValueMapItem item : propItemList) {
				// name 存储多语言信息
				String name = item.getName().getLocaleValue();
				String val = item.getValue();
				// Items with an empty name are left out, so a lookup of that value yields null for
				// the cell.
				if (SWCStringUtils.isNotEmpty(name)) {
					table.put(fieldKey, val, name);
				}
			}
		}
		return table;
	}

	/**
	 * 构建行数据
	 *
	 * @param entryIdList                有权限的定调薪明细记录（单据体记录ID集合）
	 * @param currentPage                当前页码
	 * @param queryFieldList             查询字段集合（PC端表格字段）
	 * @param mobTabFieldToPcTabFieldMap 移动端表格字段到PC端表格字段映射（用来映射字段类型）
	 * @return 行数据集合
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> buildEntryRows(List<Long> entryIdList, int currentPage,
													 List<String> queryFieldList,
													 Map<String, String> mobTabFieldToPcTabFieldMap) {
		// Page 1 reads rows 0 to 19; page n above 1 starts at 20 + (n-2)*50 and reads 50, e.g.
		// page 3 starts at row 70.
		int startIndex = 0;
		int offsetIndex = KEY_FIRSTPAGESIZE;
		if (currentPage != 1) {
			// 移动端固定第1页数据量大小为KEY_FIRSTPAGESIZE条，其余页固定为KEY_PAGESIZE条
			startIndex = KEY_FIRSTPAGESIZE + (currentPage - 2) * KEY_PAGESIZE;
			offsetIndex = KEY_PAGESIZE;
		}

		// Property metadata and combo captions are rebuilt on each call, for the first page and
		// for every later batch.
		Map<String, IDataEntityProperty> entryPropMap = buildEntryPropMap();
		Table<String, String, String> comboItemTable = buildComboInfo(queryFieldList, mobTabFieldToPcTabFieldMap, entryPropMap);

		// 数据查询
		QFilter qFilter = new QFilter("id", "in", entryIdList);
		// 单据体排序采用索引排序
		String orderBy = "index" + " asc";
		// 金额字段绑定了币别字段时，其金额精度需要根据币别的精度显示，故需要获取币别的精度
		List<String> queryCurrencyList = new ArrayList<>(10);
		// Precision and sign of the three currency fields are always selected, so an amount bound
		// to one of them can be rounded by its own currency.
		queryCurrencyList.add("precurrency.amtprecision");
		queryCurrencyList.add("precurrency.sign");
		queryCurrencyList.add("currency.amtprecision");
		queryCurrencyList.add("currency.sign");
		queryCurrencyList.add("stdcurrency.amtprecision");
		queryCurrencyList.add("stdcurrency.sign");

		List<Map<String, Object>> fieldRowList = new ArrayList<>(entryIdList.size());
		// Paging happens in the query itself: startIndex rows are skipped and at most offsetIndex
		// rows returned, in entry index order.
		try (DataSet dataSet = ORM.create().queryDataSet("ApplyBillMobEdit.queryData", "hcdm_decadjdetail",
				String.join(",", queryFieldList) + "," + String.join(",", queryCurrencyList), qFilter.toArray(), orderBy, startIndex, offsetIndex)) {
			Map<String, Object> dataMap;
			for (Row row : dataSet) {
				dataMap = new HashMap<>(16);
				for (String fieldKey : queryFieldList) {
					Object val = row.get(fieldKey);
					// Dates are sent as formatted strings.
					if (val instanceof Date) {
						dataMap.put(fieldKey, SWCInteDateTimeUtil.formateDate((Date) val));
					} else if (val instanceof BigDecimal) {
						BigDecimal decimalVal = (BigDecimal) val;
						// Decimals are formatted by the matching PC entry property; values whose
						// property is unknown keep the raw number.
						IDataEntityProperty entityProp = entryPropMap.get(mobTabFieldToPcTabFieldMap.get(fieldKey));
						if (entityProp == null) {
							dataMap.put(fieldKey, val);
							continue;
						}
						// An amount whose control property is a currency becomes a
						// value/symbol/precision map; if precision or sign is missing the raw
						// value is kept.
						if (entityProp instanceof AmountProp) {
							String controlPropName = ((AmountProp) entityProp).getControlPropName();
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
								// Reads the columns added by queryCurrencyList, so the control
								// property must be precurrency, currency or stdcurrency for them
								// to be present.
								Integer amtPrecision = row.getInteger(controlPropName + ".amtprecision");
								String sign = row.getString(controlPropName + ".sign");
								if (amtPrecision == null || SWCStringUtils.isEmpty(sign)) {
									dataMap.put(fieldKey, val);
									continue;
								}
								dataMap.put(fieldKey, currencyValue(decimalVal, sign, amtPrecision));
							} else {
								dataMap.put(fieldKey, val);
							}
						} else if (entityProp instanceof DecimalProp) {
							boolean zeroShow = ((DecimalProp) entityProp).isZeroShow();
							// Zero is sent as null when the property is set not to show zero.
							if (!zeroShow && decimalVal.compareTo(BigDecimal.ZERO) == 0) {
								dataMap.put(fieldKey, null);
								continue;
							}
							// A display name containing % keeps the value and rounds it to 2
							// places; otherwise the value is a fraction shown as percent, e.g.
							// 0.1234 becomes "12.34%" after times 100 and HALF_UP rounding.
							String displayName = ((DecimalProp) entityProp).getDisplayName().toString();
							// 显示名称含%号的比例字段直接保留两位小数
							if (SWCStringUtils.isNotEmpty(displayName) && displayName.contains("%")) {
								dataMap.put(fieldKey, decimalVal.setScale(2, RoundingMode.HALF_UP));
							} else {
								// 直接显示为百分比
								dataMap.put(fieldKey,
										decimalVal.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP) + "%");
							}
						} else {
							dataMap.put(fieldKey, val);
						}
					} else if (val instanceof String) {
						IDataEntityProperty entityProp = entryPropMap.get(mobTabFieldToPcTabFieldMap.get(fieldKey));
						// Combo codes are replaced by their captions from comboItemTable.
						if (entityProp instanceof ComboProp) {
							dataMap.put(fieldKey, comboItemTable.get(fieldKey, val));
						} else {
							dataMap.put(fieldKey, val);
						}
					} else if (val instanceof OrmLocaleValue) {
						// Multilingual values are reduced to the current locale's text.
						dataMap.put(fieldKey, ((OrmLocaleValue) val).getLocaleValue());
					} else {
						dataMap.put(fieldKey, val);
					}
				}
				fieldRowList.add(dataMap);
			}
		}
		return fieldRowList;
	}

	/**
	 * Rounds HALF_UP to the currency precision, e.g. 1234.565 with precision 2 gives 1234.57, and
	 * sends symbol and precision along for the client to render.
	 */
	private Map<String, Object> currencyValue(BigDecimal value, String symbol, Integer precision) {
		Map<String, Object> obj = new HashMap<>(16);
		obj.put("value", value.setScale(precision, RoundingMode.HALF_UP));
		obj.put("symbol", symbol);
		obj.put("precision", precision);
		return obj;
	}

	/**
	 * 构建单据体实体属性Map，key为属性标识，value为属性实例
	 *
	 * @return Map<String, IDataEntityProperty>
	 */
	private Map<String, IDataEntityProperty> buildEntryPropMap() {
		// 获取PC端单据体实体属性
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_applybill");
		// An empty bill is built only to read the entry's property metadata, keyed by property
		// name to match the PC field names of the mobile columns and the amount control
		// properties.
		DynamicObject nullApplyBillObj = helper.generateEmptyDynamicObject();
		DynamicObjectCollection entryObj = nullApplyBillObj.getDynamicObjectCollection(KEY_APPLYBILLENT);
		DynamicObjectType entryType = entryObj.getDynamicCollectionItemPropertyType();
		Map<String, IDataEntityProperty> entryPropMap = new HashMap<>(16);
		List<IDataEntityProperty> properties = entryType.getProperties();
		for (IDataEntityProperty prop : properties) {
			entryPropMap.put(prop.getName(), prop);
		}
		return entryPropMap;
	}

	/**
	 * 获取当前登录用户有权限定调薪明细记录ID
	 *
	 * @return List<Long>
	 */
	private List<Long> getDecAdjRecordEntryIds() {
		// 获取主单ID
		long applyBillId = this.getModel().getDataEntity().getLong("id");
		// 签批明细查看权
		String permItemId = "47150e89000000ac";
		List<Long> entryIdList = new ArrayList<>(10);
		// In the audit view the permission lookup is skipped and the list stays empty, which below
		// means every entry of the bill is returned.
		if (!ApplyBillFormUtils.isAuditView(this.getView().getFormShowParameter())) {
			// 通过权限框架，获取有权限的记录ID集合
			entryIdList = ApplyBillPermCommonHelper.getBillEntryPermDataId(applyBillId,
					getCheckRightAppId("0VO5EV13=I9W"), permItemId);
		}
		log.info("[applybillMob] billEntryPerm entryIdList.size = {}", Optional.ofNullable(entryIdList).map(List::size).orElse(null));
		// A null from the permission helper yields no rows.
		if (entryIdList == null) {
			// 未获取到权限数据，返回空集合
			return new ArrayList<>(0);
		}
		// An empty permission result, as in the audit view, falls back to all entries of this
		// bill.
		if (entryIdList.isEmpty()) {
			// 返回主单下所有定调薪明细记录
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjdetail");
			QFilter filter = new QFilter("applybill", "=", applyBillId);
			DynamicObjectCollection dataColl = helper.queryOriginalCollection("id", filter.toArray());
			return dataColl.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
		}
		if (!CollectionUtils.isEmpty(entryIdList)) {
			// 返回有数据权限的定调薪明细记录
			return entryIdList;
		}
		return new ArrayList<>(0);
	}

	private String getCheckRightAppId(String defaultValue) {
		return SWCPermissionServiceHelper.getCheckRightAppId(getView(), defaultValue);
	}

	/**
	 * 根据浮动类型、移动端表格配置构建表格字段
	 *
	 * @param attributionType            浮动类型
	 * @param queryFieldList             查询字段集合（PC端实体字段映射）
	 * @param mobTabFieldToPcTabFieldMap 移动端表格字段到PC端表格字段映射
	 * @return List<Map < String, String>> 字段集合
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> buildFieldsByAttributionType(String attributionType, List<String> queryFieldList,
																   Map<String, String> mobTabFieldToPcTabFieldMap) {
		// 定调薪、调幅前缀
		String prefix = KEY_DEC_PREFIX;
		// 默认为定薪类型明细
		String tableName = "dectable";
		// Only the ADJATTRTYPE attribution reads adjtable with the adj_ prefix; any other value,
		// null included, uses dectable with dec_.
		if (SWCStringUtils.equals(attributionType, AdjAttributionTypeEnum.ADJATTRTYPE.getCode())) {
			tableName = "adjtable";
			prefix = KEY_ADJ_PREFIX;
		}

		MobTable mobileTable = this.getView().getControl(tableName);
		List<MobTableColumn> tabColList = mobileTable.getMobTableColumns();
		if (tabColList == null || tabColList.size() == 0) {
			return new ArrayList<>(0);
		}
		List<Map<String, String>> fieldList = new ArrayList<>(tabColList.size());
		String key;
		for (MobTableColumn columnObj : tabColList) {
			key = columnObj.getFieldKey();
			String name = columnObj.getCaption().getLocaleValue();
			// Drops everything through the prefix and turns underscores into dots, e.g. a column
			// key dec_abc_name becomes the query path abc.name.
			key = key.substring(key.indexOf(prefix) + prefix.length()).replace('_', '.');
			queryFieldList.add(key);
			// Links the query path to the column's PC entry field, used later to find its property
			// for formatting.
			mobTabFieldToPcTabFieldMap.put(key, columnObj.getMobTableField());
			// Every column is sent as type text; values are formatted on the server.
			fieldList.add(newField(key, name, "text"));
		}
		return fieldList;
	}

	/**
	 * 加载更多
	 *
	 * @param evt
	 */
	private void handleLoadMore(CustomEventArgs evt) {
		try {
			// 取当前已经加载的 offset
			int offset = KEY_FIRSTPAGESIZE;
			String eventArgs = evt.getEventArgs();
			try {
				if (eventArgs != null && eventArgs.contains("offset")) {
					JSONObject eventJson = JSON.parseObject(eventArgs);
					offset = eventJson.getInteger("offset");
				}
			} catch (Exception e) {
				log.error("handleLoadMore get offset error,{}", e.getMessage());
			}

			// 首次加载（第一页）数据20条，之后每次加载50条
			String totalCountStr = this.getView().getPageCache().get("totalCount");
			int total = 0;
			if (SWCStringUtils.isNotEmpty(totalCountStr)) {
				total = Integer.parseInt(totalCountStr);
			}
			log.info("handleLoadMore offset:{},total:{}", offset, total);
			// A missing totalCount counts as 0, so any offset ends loading.
			if (offset >= total) {
				// 已经加载完毕, 返回空避免前端反复调用
				pushEmptyResult();
				return;
			}

			// 取缓存（从缓存中获取界面初始化加载的数据）
			List<Long> entryIdList = null;
			String entryIdListStr = this.getView().getPageCache().get("entryIdList");
			if (SWCStringUtils.isNotEmpty(entryIdListStr)) {
				entryIdList = SerializationUtils.fromJsonStringToList(entryIdListStr, Long.class);
			} else {
				// 缓存丢失的情况下兜底再查一次
				entryIdList = getDecAdjRecordEntryIds();
			}

			// 无明细记录时返回空结果
			if (entryIdList == null || entryIdList.isEmpty()) {
				log.info("handleLoadMore entryIdList is empty");
				pushEmptyResult();
				return;
			}

			// 根据 offset 计算当前是第几页（以 KEY_FIRSTPAGESIZE 为起点）
			int currentPage = 2;
			if (offset > KEY_FIRSTPAGESIZE) {
				int otherSize = offset - KEY_FIRSTPAGESIZE;
				currentPage += otherSize / KEY_PAGESIZE;
			}

			// 加载 buildEntry() 缓存，避免 customEvent 内NPE
			String queryFieldListStr = this.getView().getPageCache().get("queryFieldList");
			List<String> queryFieldList = null;
			if (SWCStringUtils.isNotEmpty(queryFieldListStr)) {
				queryFieldList = SerializationUtils.fromJsonStringToList(queryFieldListStr, String.class);
			}
			if (queryFieldList == null || queryFieldList.isEmpty()) {
				log.error("handleLoadMore: queryFieldList cache lost, abort loading");
				pushEmptyResult();
				return;
			}

			String mobTabFieldToPcTabFieldMapStr = this.getView().getPageCache().get("mobTabFieldToPcTabFieldMap");
			Map<String, String> mobTabFieldToPcTabFieldMap = null;
			if (SWCStringUtils.isNotEmpty(mobTabFieldToPcTabFieldMapStr)) {
				mobTabFieldToPcTabFieldMap = SerializationUtils.fromJsonString(mobTabFieldToPcTabFieldMapStr, Map.class);
			}
			if (mobTabFieldToPcTabFieldMap == null || mobTabFieldToPcTabFieldMap.isEmpty()) {
				log.error("handleLoadMore: mobTabFieldToPcTabFieldMap cache lost, abort loading");
				pushEmptyResult();
				return;
			}

			// 加载并返回下一批数据
			Map<String, Object> batch = new HashMap<>(16);
			// A later batch carries only rows; title, fields and totals stay from the first
			// payload.
			batch.put("rows", buildEntryRows(entryIdList, currentPage, queryFieldList, mobTabFieldToPcTabFieldMap));

			CustomControl control = this.getView().getControl(KEY_APPLYBILLENT);
			if (control != null) {
				control.setData(batch);
			}
		} catch (Exception e) {
			log.error("handleLoadMore error", e);
			// 发生异常也返回空，避免前端卡住
			pushEmptyResult();
		}
	}

	/**
	 * 推送空结果，告诉前端"加载完毕"
	 */
	private void pushEmptyResult() {
		CustomControl control = this.getView().getControl(KEY_APPLYBILLENT);
		if (control != null) {
			Map<String, Object> batch = new HashMap<>(16);
			batch.put("rows", Collections.emptyList());
			control.setData(batch);
		}
	}

	/**
	 * Builds one column descriptor with key, label and type for the client.
	 */
	private Map<String, String> newField(String key, String label, String type) {
		Map<String, String> field = new HashMap<>(16);
		field.put("key", key);
		field.put("label", label);
		field.put("type", type);
		return field;
	}

}
