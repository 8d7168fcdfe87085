/*
 * Backs an edit form for a fetch configuration. The user picks a fetch source entity and then
 * fills three entries: fetch fields, filter conditions ("filterentry") and sort fields
 * ("fetchsortentry"). Fields are chosen in a modal field-tree form ("hsbs_field"), which is built
 * from the source entity's metadata and pruned of untyped and already chosen fields. Each modal's
 * close callback carries an action id that routes the result back into the right entry. The page
 * cache is shared state: it holds the row being edited and a JSON copy of the property map written
 * when the tree opens, which later lookups read. Condition rows are filled in a fixed order
 * (field, compare type, compare value type, compare value), and propertyChanged clears the cells
 * that depend on a changed one.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjConfirmFetchData;
import kd.swc.hcdm.common.applybill.enums.DecAdjConditionValueTypeEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondFieldTypeEnum;
import kd.swc.hcdm.common.enums.AdjVarCfgDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 取数配置
 *
 */
public final class AdjFetchConfigPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {

	/**
	 * Regular expression for a literal dot, since String.split takes a regex rather than plain
	 * text.
	 */
	public static final String SHOW_FILED_SPLIT = "\\.";


	private static final Log logger = LogFactory.getLog(AdjFetchConfigPlugin.class);

	private static final String FETCH_FIELD_ENTRY = "fetchfieldentry";

	/**
	 * Operation key that, in beforeDoOperation, opens the field tree for the condition entry
	 * ("filterentry").
	 */
	private static final String ADD_RELATION_FIELD_ENTRY = "addrelationentry";

	/**
	 * Operation key that opens the field tree for the fetch field entry.
	 */
	private static final String ADD_FETCH_ENTRY_NEW_ENTRY = "fetchentrynewentry";

	/**
	 * Operation key that opens the field tree for the sort entry ("fetchsortentry").
	 */
	private static final String ADD_DATASORT_FIELD_ENTRY = "adddatasortentry";

	/**
	 * Key of the fetch source basedata field. It is also the confirm callback id used when that
	 * field changes.
	 */
	private static final String CHANGE_FETCH_SOURCE = "fetchsource";


	/**
	 * Condition entry column holding the chosen field's display name. The field alias itself is
	 * stored in KEY_FILTERFIELD.
	 */
	private static final String KEY_FIELDNAME = "filterfieldname";

	private static final String KEY_FETCHFIELDNAME = "fetchfieldname";

	private static final String KEY_COMPARETYPE = "comparetype";

	/**
	 * Column holding the operator's value. KEY_COMPARETYPE holds the operator's display name for
	 * the same row.
	 */
	private static final String KEY_COMPARETYPEVALUE = "condition";

	private static final String KEY_FIELDTYPE = "filterdatatype";

	/**
	 * Display text of the compare value. The raw value is kept separately in KEY_COMPAREVALUE.
	 */
	private static final String KEY_COMPAREVALUETEXT = "comparevaluetext";

	private static final String KEY_COMPAREVALUE = "comparevalue";

	/**
	 * Display description of the compare value type. Its code is stored in KEY_VALUETYPE, which is
	 * what later branching reads.
	 */
	private static final String KEY_COMPAREVALUETYPE = "comparevaluetype";

	private static final String KEY_COMPAREDATATYPE = "comparedatatype";

	private static final String KEY_VALUETYPE = "valuetype";

	private static final String KEY_FILTERFIELD = "filterfield";

	private static final String BTN_AND = "btnand";

	private static final String BTN_OR = "btnor";

	private static final String BTN_LEFT = "left";

	private static final String BTN_RIGHT = "right";

	/**
	 * Resource project id passed to ResManager.loadKDString for every localized message in this
	 * form.
	 */
	private static final String SYSTEM_TYPE = "swc-hcdm-formplugin";

	/**
	 * 缓存key值
	 */
	private static final String CACHE_KEY_CONDITION_ENTRY_ROWINDEX = "conditionentryindex";

	/**
	 * Page cache key for the fetch field entry row whose field is being replaced. It is set in
	 * click and read and removed in closedCallBack.
	 */
	private static final String CACHE_KEY_FETCH_FIELD_ENTRY_INDEX = "fetchfieldentryindex";

	/**
	 * 根据实体类型创建树节点
	 *
	 * @param mainEntityType
	 * @return
	 */
	private static TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType, boolean showId) {
		// The showId flag is used twice: once to include the primary-key field in the tree, and
		// once, with the ".id" suffix, as an argument to the tree builder.
		QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
		parameter.setIncludePKField(showId);
		parameter.setOnlyPhysicsField(false);
		parameter.setDynamicText(true);
		return QueryEntityParseHelper.buildBillTreeNodes(parameter, showId, ".id");
	}

	/**
	 * 返回可以写入的结构
	 *
	 * @param nodes
	 * @return
	 */
	private static List<TreeNode> buildCopyOnWriteTreeNode(List<TreeNode> nodes) {
		// Iterators of a copy-on-write list walk a snapshot. That lets callers delete child nodes
		// while still looping over the same children.
		return Lists.newCopyOnWriteArrayList(nodes);
	}

	/**
	 * 递归去重
	 *
	 * @param grandParentNode
	 * @param parentNode
	 * @param childNode
	 * @param fieldIdSet
	 * @param prefix
	 * @param propertyClassMap
	 */
	private static void doFilterFields(TreeNode grandParentNode, TreeNode parentNode,
                                       TreeNode childNode, Set<String> fieldIdSet, String prefix, Map<String, String> propertyClassMap) {
		// Leaf case. A leaf is removed when its field is already chosen, or when it has no type in
		// the property map.
		if (CollectionUtils.isEmpty(childNode.getChildren())) {
			// Strips braces from the node id, so "{t.name}" becomes "t.name" and matches the
			// prefixed ids in fieldIdSet.
			String nodeId = childNode.getId().replace('{', ' ').replace('}', ' ').trim();
			if (fieldIdSet.contains(nodeId)) {
				// 单据本身字段树去重子节点
				parentNode.deleteChildNode(childNode.getId());
			} else {
				// 有值的字段树保存节点，无值的进行去除
				if ((propertyClassMap.get(nodeId.substring(nodeId.indexOf('.') + 1))) == null) {
					parentNode.deleteChildNode(childNode.getId());
				}
			}
			// Only the immediate parent is removed when it empties. Higher empty branches are left
			// for delBranchWithoutLeaf.
			if (CollectionUtils.isEmpty(parentNode.getChildren())) {
				// 没有子节点去除父结点
				grandParentNode.deleteChildNode(parentNode.getId());
			}
		} else {
			// The list is made copy-on-write before the loop, because the recursive calls delete
			// nodes from this same children list.
			childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
			for (TreeNode branchNode : childNode.getChildren()) {
				// 递归
				doFilterFields(parentNode, childNode, branchNode, fieldIdSet, prefix, propertyClassMap);
			}
		}
	}

	@Override
	public void registerListener(EventObject args) {
		super.registerListener(args);
		this.addClickListeners(
				new String[]{"startdate", "enddate", "filter", "srcfieldnum", "calculationfetch", "comparevaluetype",
						"filterfieldname", "fetchfieldname", "comparetype", "comparevaluetext", BTN_AND, BTN_OR, BTN_LEFT,
						BTN_RIGHT});
		// The adjvarcfg F7 list is narrowed in beforeF7Select so that variable configs already in
		// use cannot be picked again.
		BasedataEdit adjvarcfg = (BasedataEdit) this.getControl("adjvarcfg");
		adjvarcfg.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
		String key = basedataEdit.getKey();
		if (StringUtils.equals("adjvarcfg", key)) {
			adjVarCfgBeforeF7Select(beforeF7SelectEvent);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Each add operation opens the field tree with the entry key as the action id. Since no
		// row index is cached at this point, closedCallBack appends a new row instead of replacing
		// one.
		FormOperate operate = (FormOperate) args.getSource();
		String opKey = operate.getOperateKey();
		switch (opKey) {
			case ADD_RELATION_FIELD_ENTRY:
				openFieldTreeAddForm("filterentry");
				break;
			case ADD_DATASORT_FIELD_ENTRY:
				openFieldTreeAddForm("fetchsortentry");
				break;
			case ADD_FETCH_ENTRY_NEW_ENTRY:
				openFieldTreeAddForm(FETCH_FIELD_ENTRY);
				break;
			default:break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key is lowercased so it matches the lowercase constants in the comparisons below.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		EntryGrid entryGrid = this.getControl("filterentry");
		// The first selected condition row is the row every condition cell handler works on. The
		// caption becomes the title of the value input modal.
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		DynamicObjectCollection filterEntry = this.getModel().getEntryEntity("filterentry");
		String caption = "";
		if (SWCStringUtils.equals(key, KEY_COMPARETYPE)) {
			caption = ResManager.loadKDString("判断条件", "AdjFetchConfigPlugin_0", SYSTEM_TYPE,
					new Object[0]);
		} else if (SWCStringUtils.equals(key, KEY_COMPAREVALUETYPE)) {
			caption = ResManager.loadKDString("比较值类型", "AdjFetchConfigPlugin_1", SYSTEM_TYPE,
					new Object[0]);
		} else if (SWCStringUtils.equals(key, KEY_COMPAREVALUETEXT)) {
			caption = ResManager.loadKDString("比较值", "AdjFetchConfigPlugin_2", SYSTEM_TYPE,
					new Object[0]);
		}

		switch (key) {
			case "filterfieldname": {
				// 设置当前正在编辑的缓存行
				this.getPageCache().put(CACHE_KEY_CONDITION_ENTRY_ROWINDEX, String.valueOf(selectedRows[0]));
				openFieldTreeAddForm("filterentry");
				break;
			}
			case "fetchfieldname": {
				EntryGrid fetchFieldEntryGrid = this.getControl(FETCH_FIELD_ENTRY);
				int[] fetchFieldEntrySelectedRows = fetchFieldEntryGrid.getEntryState().getSelectedRows();
				// 设置当前正在编辑的缓存行
				this.getPageCache().put(CACHE_KEY_FETCH_FIELD_ENTRY_INDEX, String.valueOf(fetchFieldEntrySelectedRows[0]));
				openFieldTreeAddForm(FETCH_FIELD_ENTRY);
				break;
			}
			case "comparetype":
			case "comparevaluetype": {
				DynamicObject row = (DynamicObject) filterEntry.get(selectedRows[0]);
				// checkConditionField shows a tip and returns true when an earlier cell of the row
				// is empty, which stops the chain here.
				boolean fieldBoolean = checkConditionField(row, key);
				if (fieldBoolean) {
					return;
				}
				// The fetch source id and the row's field alias are passed to the value input form
				// so it can offer values that fit that field.
				DynamicObject sourceEntity = this.getModel().getDataEntity().getDynamicObject(CHANGE_FETCH_SOURCE);
				String fetchSource = sourceEntity.getString("id");
				String fieldCode = row.getString(KEY_FILTERFIELD);
				this.openCompareTypeComboForm(caption, row, key, fetchSource, fieldCode);
				break;
			}
			case KEY_COMPAREVALUETEXT: {
				DynamicObject row = (DynamicObject) filterEntry.get(selectedRows[0]);
				boolean fieldBoolean = checkConditionField(row, key);
				if (fieldBoolean) {
					return;
				}
				// openCompareValueForm chooses the dialog from the row's compare value type code.
				this.openCompareValueForm(caption, row, key);
				break;
			}
			default:break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// The custom value is the old fetch source id that openChangeConfirm attached to the
		// confirm box.
		String oldValue = (String) messageBoxClosedEvent.getCustomVaule();
		switch (callBackId) {
		case CHANGE_FETCH_SOURCE:
			if (MessageBoxResult.Yes.equals(result)) {
				// Chosen fields belong to the old source, so all three entries are cleared when
				// the change is accepted.
				this.getModel().deleteEntryData(FETCH_FIELD_ENTRY);
				this.getModel().deleteEntryData("filterentry");
				this.getModel().deleteEntryData("fetchsortentry");
			} else {
				// The old source is restored in init mode, so the restore does not fire
				// propertyChanged and reopen the confirm box.
				this.getModel().beginInit();
				this.getModel().setValue(CHANGE_FETCH_SOURCE, oldValue);
				this.getModel().endInit();
				// Values set in init mode are not pushed to the view, so the field is refreshed
				// explicitly.
				this.getView().updateView(CHANGE_FETCH_SOURCE);
			}
			break;
		default:break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// An empty return means the modal was cancelled. Both cached row indexes are dropped so
		// the next field pick appends rather than replaces.
		if (ObjectUtils.isEmpty(returnData)) {
			// 清除缓存数据
			this.getPageCache().remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
			this.getPageCache().remove(CACHE_KEY_FETCH_FIELD_ENTRY_INDEX);
			return;
		}
		EntryGrid entryGrid = this.getControl("filterentry");
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		// Falls back to row 0 when no condition row is selected. The compare type, compare value
		// type and compare value cases write to this row.
		int index = 0;
		if (selectedRows.length > 0) {
			index = selectedRows[0];
		}
		DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity("filterentry");
		switch (actionId) {
		case "filterentry": {
			// With no cached row the pick came from the add operation and a row is appended.
			// Otherwise the cached row's field is replaced.
			String rowIndex = this.getPageCache().get(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
			if (SWCStringUtils.isEmpty(rowIndex)) {
				this.setQueryFields((String) returnData, actionId, false);
			} else {
				// 条件字段选择
				int dataIndex = Integer.parseInt(rowIndex);
				this.setConditionEntryField(dataIndex, (String) returnData, false);
			}
			this.getPageCache().remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
			break;
		}
		case FETCH_FIELD_ENTRY: {
			String fetchFieldEntryRowIndex = this.getPageCache().get(CACHE_KEY_FETCH_FIELD_ENTRY_INDEX);
			if (SWCStringUtils.isEmpty(fetchFieldEntryRowIndex)) {
				this.setQueryFields((String) returnData, actionId, false);
			} else {
				int dataIndex = Integer.parseInt(fetchFieldEntryRowIndex);

				// A null row map means the helper found no usable field. In that case nothing is
				// written.
				Map<String, String> rowMap = getRowInfo((String) returnData, false);
				if (rowMap == null) {
					this.getPageCache().remove(CACHE_KEY_FETCH_FIELD_ENTRY_INDEX);
					return;
				}
				String fieldAlias = rowMap.get("fieldAlias");
				String displayName = rowMap.get("displayName");
				String fieldType = rowMap.get("fieldType");

				// Maps the raw field type to the variable config data type. The Id type becomes
				// LONG's data type, and any other unknown type is kept as it is.
				AdjVarCfgDataTypeEnum adjVarCfgDataTypeEnum = AdjVarCfgDataTypeEnum.getAdjVarCfgDataTypeEnum(fieldType);
				if (adjVarCfgDataTypeEnum != null) {
					fieldType = adjVarCfgDataTypeEnum.getDataType();
				} else if (HRStringUtils.equals(FetchDataCondFieldTypeEnum.TYPE_ID.getCode(), fieldType)) {
					fieldType = AdjVarCfgDataTypeEnum.LONG.getDataType();
				}

				this.getModel().setValue("fetchfield", fieldAlias, dataIndex);
				this.getModel().setValue(KEY_FETCHFIELDNAME, displayName, dataIndex);
				this.getModel().setValue("fetchfielddatatype", fieldType, dataIndex);
			}
			// 清除缓存数据
			this.getPageCache().remove(CACHE_KEY_FETCH_FIELD_ENTRY_INDEX);
			break;
		}
		case "fetchsortentry":
			// The sort entry passes isFilterBaseData as true, unlike the other two entries.
			this.setQueryFields((String) returnData, "fetchsortentry", true);
			break;
		case KEY_COMPARETYPE:
		case KEY_COMPAREVALUETYPE:
			// The value input form returns a map whose "value" entry holds the chosen code.
			Map<String, String> data = (Map<String, String>) returnData;
			String value = data.get("value");
			if (SWCStringUtils.equals(actionId, KEY_COMPARETYPE)) {
				// An empty operator empties the row's operator cells and both compare value type
				// cells, since they depend on it.
				if (SWCStringUtils.isEmpty(value)) {
					this.getModel().setValue(KEY_COMPARETYPE, null, index);
					this.getModel().setValue(KEY_COMPARETYPEVALUE, null, index);
					this.getModel().setValue(KEY_COMPAREVALUETYPE, null, index);
					this.getModel().setValue(KEY_VALUETYPE, null, index);
					break;
				}
				// An operator code that RuleOperatorEnum does not know leaves the row unchanged.
				RuleOperatorEnum opEnum = RuleOperatorEnum.getEnum(value);
				if (opEnum != null) {
					this.getModel().setValue(KEY_COMPARETYPE, opEnum.getName(), index);
					this.getModel().setValue(KEY_COMPARETYPEVALUE, opEnum.getValue(), index);
				}
			} else if (SWCStringUtils.equals(actionId, KEY_COMPAREVALUETYPE)) {
				if (SWCStringUtils.isEmpty(value)) {
					this.getModel().setValue(KEY_COMPAREVALUETYPE, null, index);
					this.getModel().setValue(KEY_VALUETYPE, null, index);
					break;
				}
				DecAdjConditionValueTypeEnum valueTypeEnum = DecAdjConditionValueTypeEnum.getEnumByCode(value);
				// The previous type code is read before it is overwritten. For example, if a row
				// held the fixed-value code and the user now picks the decadjconfirm code, the old
				// compare value no longer fits and is cleared.
				String oldValue = ((DynamicObject) conditionEntry.get(index)).getString(KEY_VALUETYPE);
				if (valueTypeEnum != null) {
					this.getModel().setValue(KEY_COMPAREVALUETYPE, valueTypeEnum.getDesc(), index);
					this.getModel().setValue(KEY_VALUETYPE, valueTypeEnum.getCode(), index);
					if(StringUtils.isNotBlank(oldValue) && !oldValue.equals(value)){
						// 去掉行数据
						this.cleanEntryRowData(index, KEY_COMPAREVALUETEXT, "comparevalue");
					}
				}
			}
			break;
		case KEY_COMPAREVALUETEXT:
			// 比较值设置
			if (returnData instanceof Map) {
				Map<String, String> map = (Map<String, String>) returnData;
				if (map.size() > 0) {
					// 文本
					String name = map.get("name");
					// 值
					String comparevalue = map.get("value");
					String comparevalueStr = "";
					String dataType = map.get("dataType");
					// A date with no display name is parsed as yyyy-MM-dd and reformatted for the
					// text cell, while the raw string stays in comparevalue. A parse failure is
					// logged and rethrown as a business exception.
					if (SWCStringUtils.isEmpty(name) && SWCStringUtils.equals("Date", dataType)) {
						try {
							comparevalueStr = SWCInteDateTimeUtil
									.formateDate(SWCDateTimeUtils.parseDate(comparevalue, "yyyy-MM-dd"));
						} catch (ParseException exception) {
							logger.error("date parse error", exception);
							throw new KDBizException(exception, new ErrorCode("", "date parse error"));
						}
					} else {
						comparevalueStr = comparevalue;
					}
					this.getModel().setValue(KEY_COMPAREVALUETEXT, SWCStringUtils.isEmpty(name) ? comparevalueStr : name,
							index);
					this.getModel().setValue(KEY_COMPAREVALUE, comparevalue, index);
				}
			} else if (returnData instanceof String) {
				String fullFieldName = ((String) returnData).replace('{', ' ').replace('}', ' ').trim();
				String fieldName = fullFieldName.substring(fullFieldName.indexOf('.') + 1);
				this.setCompareDataType(fieldName, index);
			}
			break;
		default:break;

		}

	}

	/**
	 *  设置比较值类型为字段，设置比较类型数据值
	 *
	 * @param fieldName 字段名
	 * @param entryIndex 分录行号
	 */
	private void setCompareDataType(String fieldName, int entryIndex) {
		// Metadata comes from "hcdm_decadjconfirm" rather than the fetch source, because the
		// compare value field was picked from that entity's tree. A query entity is resolved to
		// the entity it reads.
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType("hcdm_decadjconfirm");
		if (mainEntity instanceof QueryEntityType) {
			mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
		}
		Map<String, Map<String, String>> propertyMap = AdjConfirmFetchData.getPropertyClassMap(mainEntity.getAllEntities());
		Map<String, String> propertyClassMap = propertyMap.get("codeMap");
		Map<String, String> propertyNameMap = propertyMap.get("nameMap");
		String fieldType = propertyClassMap.get(fieldName);
		// A Long field is recorded with the Id type code, the same conversion that getRowInfo
		// applies.
		if (FetchDataCondFieldTypeEnum.TYPE_LONG.getCode().equals(fieldType)) {
			fieldType = FetchDataCondFieldTypeEnum.TYPE_ID.getCode();
		}
		this.getModel().setValue(KEY_COMPAREDATATYPE, fieldType, entryIndex);
		// The text cell shows the field's display name from nameMap, while comparevalue stores the
		// field name itself.
		this.getModel().setValue(KEY_COMPAREVALUETEXT, propertyNameMap.get(fieldName), entryIndex);
		this.getModel().setValue(KEY_COMPAREVALUE, fieldName, entryIndex);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String fieldKey = args.getProperty().getName();
		// Only the first entry of the change set is read. Its row index targets the condition
		// entry cells below.
		ChangeData data = args.getChangeSet()[0];
		int index = data.getRowIndex();
		switch (fieldKey) {
		case CHANGE_FETCH_SOURCE:
			DynamicObject oldObjectType = (DynamicObject) args.getChangeSet()[0].getOldValue();
			// A null old value means a source is being chosen for the first time, so there is
			// nothing to clear and no confirm box is shown.
			if (oldObjectType == null) {
				return;
			}
			String msg = ResManager.loadKDString("更改取数来源，关联信息内容将被清空，确认更改？", "AdjFetchConfigPlugin_3", SYSTEM_TYPE,
					new Object[0]);
			// The old id is handed to the confirm box so that answering no can restore it in
			// confirmCallBack.
			openChangeConfirm(oldObjectType.getString("id"), CHANGE_FETCH_SOURCE, msg);
			break;
		case KEY_COMPAREVALUETYPE:
			// 清空对应行的值
			this.cleanEntryRowData(index, KEY_COMPAREVALUETEXT, "comparedatatype", "comparevalue");
			String compareValueType = (String) data.getNewValue();
			if (SWCStringUtils.isEmpty(compareValueType)) {
				this.getModel().setValue(KEY_VALUETYPE, null, index);
			}
			break;
		case KEY_COMPAREVALUETEXT:
			Object newValue = data.getNewValue();
			// When the displayed compare value is emptied, the stored value and its data type are
			// emptied too.
			if (newValue == null || SWCStringUtils.isEmpty(newValue.toString())) {
				this.getModel().setValue(KEY_COMPAREVALUE, null, index);
				this.getModel().setValue(KEY_COMPAREDATATYPE, null, index);
			}
			break;
		case KEY_COMPARETYPE:
			String compareType = (String) data.getNewValue();
			// Is-null and is-not-null take no compare value, so those cells are disabled and
			// cleared. Any other operator re-enables them.
			if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType)
					|| SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)) {
				this.getView().setEnable(Boolean.FALSE, index, KEY_COMPAREVALUETYPE, KEY_VALUETYPE,
						KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
				this.cleanEntryRowData(index, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT,
						KEY_COMPAREDATATYPE, KEY_COMPAREVALUE);
			} else {
				this.getView().setEnable(Boolean.TRUE, index, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT,
						KEY_COMPAREVALUE);
			}
			// With no operator left, the operator value and every downstream cell are cleared.
			if (SWCStringUtils.isEmpty(compareType)) {
				this.getModel().setValue(KEY_COMPARETYPEVALUE, null, index);
				this.cleanEntryRowData(index, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT,
						KEY_COMPAREDATATYPE, KEY_COMPAREVALUE);
			}
			// Refreshes the dependent cells of the row so the view matches the model after these
			// changes.
			this.updateField(index, KEY_COMPARETYPEVALUE, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT,
					KEY_COMPAREVALUE);
			break;
		case KEY_FIELDNAME:
			// A new condition field invalidates every other cell of the row, from the alias and
			// type through to the compare value.
			this.cleanEntryRowData(index, KEY_FILTERFIELD, KEY_FIELDTYPE, KEY_COMPAREDATATYPE, KEY_COMPARETYPE,
					KEY_COMPARETYPEVALUE, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
			break;
		default:break;
		}
	}

	/**
	 * 设置业务数据集
	 *
	 * @param beforeF7SelectEvent 事件
	 */
	private void adjVarCfgBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Builds the set of adjvarcfg ids to hide in the F7 list. It takes those used by enabled
		// fetch configs with the same fetch source number, plus those already in this form's fetch
		// field entry.
		DynamicObject baseObject = getModel().getDataEntity();
		DynamicObject queryObj = (DynamicObject) baseObject.get("fetchsource");

		String fetchSourceEntity = queryObj.getString("number");

		QFilter qFilter = new QFilter("enable", "=", "1");
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_decadjfetchcfg");
		qFilter.and(new QFilter("fetchsource.number", "=", fetchSourceEntity));
		DynamicObject[] otherDecAdjFetchCfgs = serviceHelper.load("fetchfieldentry.adjvarcfg", qFilter.toArray());
		// Each loaded config adds the id read through the "fetchfieldentry.adjvarcfg.id" path.
		// Collecting into a Set merges duplicates.
		Set<Long> otherDecAdjFetchCfgAdjVarCfgs = Arrays.stream(otherDecAdjFetchCfgs).map(cfgObject -> cfgObject.getLong("fetchfieldentry.adjvarcfg.id")).collect(Collectors.toSet());
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(FETCH_FIELD_ENTRY);
		for(DynamicObject dynamicObject : entryEntity){
			if(dynamicObject.get("adjvarcfg") != null){
				otherDecAdjFetchCfgAdjVarCfgs.add(dynamicObject.getLong("adjvarcfg.id"));
			}
		}
		// The "not in" filter is set only when at least one id was collected. Otherwise the F7
		// list is left unfiltered.
		if(otherDecAdjFetchCfgAdjVarCfgs.size() > 0){
			listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", otherDecAdjFetchCfgAdjVarCfgs));
		}
	}

	/**
	 * 刷新行字段显示
	 *
	 * @param index  行
	 * @param fields 属性
	 */
	private void updateField(int index, String... fields) {
		// Refreshes the given cells of one row inside an init block.
		this.getModel().beginInit();
		for (String field : fields) {
			this.getView().updateView(field, index);
		}
		this.getModel().endInit();
	}

	/**
	 * 取数来源修改确认框
	 *
	 * @param oldValue 旧值
	 * @param type     操作类型
	 * @param msg      提示信息
	 */
	private void openChangeConfirm(String oldValue, String type, String msg) {
		// The callback id is the type, which confirmCallBack switches on. The old value travels as
		// the confirm box's custom value.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(type, this);
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
	}

	/**
	 * Values are cleared in init mode, so clearing one cell does not trigger the propertyChanged
	 * cascade for the others. Each cell is then refreshed by hand.
	 */
	private void cleanEntryRowData(int index, String... fields) {
		this.getModel().beginInit();
		for (String field : fields) {
			this.getModel().setValue(field, null, index);
			this.getView().updateView(field, index);
		}
		this.getModel().endInit();
	}

	/**
	 * 打开比较值类型为标准表单的界面
	 *
	 * @param caption           标题框
	 * @param row               行数据
	 * @param key               比较值key
	 */
	private void openCompareValueForm(String caption, DynamicObject row, String key) {
		// With the decadjconfirm value type, the field tree of that entity opens with no existing
		// rows to prune. With the fixed type, the value input form opens. Any other type code
		// opens nothing.
		String compareValueType = row.getString(KEY_VALUETYPE);
		DynamicObject sourceEntity = this.getModel().getDataEntity().getDynamicObject(CHANGE_FETCH_SOURCE);
		String fetchSource = sourceEntity.getString("id");
		String fieldCode = row.getString(KEY_FILTERFIELD);
		if (SWCStringUtils.equals(DecAdjConditionValueTypeEnum.TYPE_DECADJCONFIRM.getCode(), compareValueType)) {
			this.showQueryForm(key, "hcdm_decadjconfirm", null, "", false);
		} else if (SWCStringUtils.equals(DecAdjConditionValueTypeEnum.TYPE_FIXED.getCode(), compareValueType)) {
			this.openCompareTypeComboForm(caption, row, key, fetchSource, fieldCode);
		}

	}

	/**
	 * 打开比较值类型为固定值的界面
	 *
	 * @param caption           标题框
	 * @param row               行数据
	 * @param key               比较类型的key
	 * @param fetchSource       取数来源
	 * @param fieldCode         字段编码
	 */
	private void openCompareTypeComboForm(String caption, DynamicObject row, String key, String fetchSource,
			String fieldCode) {
		String fieldType = row.getString(KEY_FIELDTYPE);
		String compareType = row.getString(KEY_COMPARETYPEVALUE);
		String compareValue = row.getString(KEY_COMPAREVALUE);
		String compareValueType = row.getString(KEY_VALUETYPE);
		/* 判断是否是基础数据字段 */
		Boolean isBaseDataField = Boolean.TRUE;
		if (KEY_COMPARETYPE.equals(key) && "Id".equals(fieldType)) {
			Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
			Map<String, String> sourceMap = propertyMap.get("sourceMap");
			String f7Source;
			// For "id" and "boid" the referenced entity is the fetch source itself. Other fields
			// are looked up in sourceMap by their alias.
			if (SWCStringUtils.equals("id", fieldCode) || SWCStringUtils.equals("boid", fieldCode)) {
				f7Source = fetchSource;
			} else {
				f7Source = sourceMap.get(fieldCode);
			}
			if (SWCStringUtils.isEmpty(f7Source)) {
				isBaseDataField = Boolean.FALSE;
			}
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCaption(caption);
		showParameter.setFormId("hcdm_decadjvalueinput");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("fieldType", fieldType);
		showParameter.setCustomParam("field", key);
		showParameter.setCustomParam("compareType", compareType);
		showParameter.setCustomParam("fetchSource", fetchSource);
		showParameter.setCustomParam("fieldCode", fieldCode);
		showParameter.setCustomParam("compareValue", compareValue);
		showParameter.setCustomParam("compareValueType", compareValueType);
		showParameter.setCustomParam("isBaseDataField", isBaseDataField);
		// The close callback's action id is the cell key, so closedCallBack can tell a compare
		// type, value type or value result apart.
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 判断前置字段是否已填写
	 *
	 * @param row
	 * @param key
	 * @return
	 */
	private boolean checkConditionField(DynamicObject row, String key) {
		// Enforces the fill order: field before compare type, compare type before value type, and
		// value type before value. The first missing prerequisite shows a tip and returns true.
		String field = row.getString(KEY_FIELDNAME);
		String compareType = row.getString(KEY_COMPARETYPE);
		String compareValueType = row.getString(KEY_COMPAREVALUETYPE);
		if (SWCStringUtils.equals(key, KEY_COMPARETYPE) && SWCStringUtils.isEmpty(field)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择条件字段。", "AdjFetchConfigPlugin_5", SYSTEM_TYPE, new Object[0]));
			return true;
		}
		if (SWCStringUtils.equals(key, KEY_COMPAREVALUETYPE) && SWCStringUtils.isEmpty(compareType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择判断条件。", "AdjFetchConfigPlugin_6", SYSTEM_TYPE, new Object[0]));
			return true;
		}
		if (SWCStringUtils.equals(key, KEY_COMPAREVALUETEXT) && SWCStringUtils.isEmpty(compareValueType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择比较值类型。", "AdjFetchConfigPlugin_7", SYSTEM_TYPE, new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 填写条件字段分录
	 *
	 * @param entryIndex       分录index
	 * @param returnData       返回数据
	 * @param isFilterBaseData
	 */
	private void setConditionEntryField(int entryIndex, String returnData, boolean isFilterBaseData) {
		// Replaces the condition field of an existing row with the picked field's display name,
		// alias and type.
		Map<String, String> rowMap = getRowInfo(returnData, isFilterBaseData);
		if (rowMap == null) {
			return;
		}
		String fieldAlias = rowMap.get("fieldAlias");
		String displayName = rowMap.get("displayName");
		String fieldType = rowMap.get("fieldType");
		this.getModel().setValue("filterfieldname", displayName, entryIndex);
		this.getModel().setValue("filterfield", fieldAlias, entryIndex);
		this.getModel().setValue("filterdatatype", fieldType, entryIndex);
	}

	/**
	 * 取行数据
	 *
	 * @param returnData
	 * @param isFilterBaseData
	 * @return
	 */
	private Map<String, String> getRowInfo(String returnData, boolean isFilterBaseData) {
		// Reads the property map cached when the tree was opened. The braces and root prefix are
		// stripped from the picked id before the type lookup.
		Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
		Map<String, String> propertyClassMap = propertyMap.get("codeMap");
		String queryId = this.getModel().getDataEntity().getString(CHANGE_FETCH_SOURCE + ".id");
		String fullFieldName = returnData.replace('{', ' ').replace('}', ' ').trim();
		String fieldName = fullFieldName.substring(fullFieldName.indexOf('.') + 1);
		String fieldType = propertyClassMap.get(fieldName);
		//基础资料类字段追加.id后缀
		if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName) && SWCStringUtils
				.equals(FetchDataCondFieldTypeEnum.TYPE_ID.getCode(), fieldType) && !SWCStringUtils
				.equals("boid", fieldName)) {
			fullFieldName = fullFieldName + ".id";
		}
		// The Long-to-Id conversion runs after the suffix check, so Long fields are typed as Id
		// but get no ".id" suffix.
		if (FetchDataCondFieldTypeEnum.TYPE_LONG.getCode().equals(fieldType)) {
			fieldType = FetchDataCondFieldTypeEnum.TYPE_ID.getCode();
		}

		// An empty exclusion list is passed, so replacing a row's field never rejects the pick as
		// already chosen.
		Map<String, String> rowMap = AdjConfirmFetchData.getRowInfo(fullFieldName, queryId, new ArrayList<>(0), isFilterBaseData);
		if (rowMap == null) {
			return null;
		}
		rowMap.put("fieldType", fieldType);
		return rowMap;
	}

	/**
	 * 填写查询条件字段名、查询实体
	 *
	 * @param fields
	 * @param actionId
	 * @param isFilterBaseData
	 */
	private void setQueryFields(String fields, String actionId, boolean isFilterBaseData) {
		// Appends one entry row for the single field the tree returned. A null or empty pick does
		// nothing.
		if (SWCStringUtils.isEmpty(fields)) {
			return;
		}
		int entryType = assembleEntryType(actionId);
		Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
		Map<String, String> propertyClassMap = propertyMap.get("codeMap");
		DynamicObjectCollection dyObjs = this.getModel().getEntryEntity(actionId);
		// Only the condition entry numbers its rows. It continues after the highest existing
		// number.
		int numberIndex = 1;
		if (entryType == 1) {
			numberIndex = assembleConditionNumberIndex(dyObjs);
		}
		String fieldId = assembleFieldId(entryType);
		List<String> fieldList;
		// Only the sort entry passes its existing fields to the helper as an exclusion list. The
		// fetch and condition entries pass an empty list.
		if (entryType == 1 || entryType == 0) {
			fieldList = new ArrayList<String>(0);
		} else {
			fieldList = new ArrayList<String>(10);
			for (DynamicObject dyObj : dyObjs) {
				String field = dyObj.getString(fieldId);
				fieldList.add(field);
			}
		}
		DynamicObject object = this.getModel().getDataEntity();
		String queryId = object.getString(CHANGE_FETCH_SOURCE + ".id");
		boolean sumFetch = false;
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are collected in a TableValueSetter and created in one batch inside an init block,
		// so no per-cell change events fire.
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		initSetterField(entryType, setter, sumFetch);
		int index = 0;
		/* 添加字段别名的后缀 */
		String fullFieldName = fields.replace('{', ' ').replace('}', ' ').trim();
		String fieldName = fullFieldName.substring(fullFieldName.indexOf('.') + 1);
		String fieldType = propertyClassMap.get(fieldName);
		//基础资料类字段追加.id后缀
		if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName) && SWCStringUtils
				.equals(FetchDataCondFieldTypeEnum.TYPE_ID.getCode(), fieldType) && !SWCStringUtils
				.equals("boid", fieldName)) {
			fullFieldName = fullFieldName + ".id";
		}
		boolean flag = assembleSingleEntryRowData(sumFetch, fullFieldName, queryId, fieldList, isFilterBaseData,
				entryType, propertyClassMap, numberIndex, setter, index);
		// A true result means no row was built, so the init block is closed and the entry is left
		// untouched.
		if (flag) {
			model.endInit();
			return;
		}
		model.batchCreateNewEntryRow(actionId, setter);
		model.endInit();
		this.getView().updateView(actionId);
		// After the refresh, rows whose operator takes no compare value are disabled again.
		if (entryType == 1) {
			// 设置条件字段的比较值是否可用
			dyObjs = this.getModel().getEntryEntity(actionId);
			this.updateConditionEntryEnable(dyObjs);
		}
	}

	/**
	 * 条件界面比较类型处理
	 *
	 * @param dyObjs
	 */
	private void updateConditionEntryEnable(DynamicObjectCollection dyObjs) {
		// Goes through every row and disables the compare value cells wherever the operator is
		// is-null or is-not-null.
		for (int i = 0; i < dyObjs.size(); i++) {
			String compareType = ((DynamicObject) dyObjs.get(i)).getString(KEY_COMPARETYPE);
			if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType)
					|| SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)) {
				this.getView().setEnable(Boolean.FALSE, i, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT,
						KEY_COMPAREVALUE);
			}
		}

	}

	private boolean assembleSingleEntryRowData(boolean sumFetch, String fullFieldName, String queryId,
			List<String> fieldList, boolean isFilterBaseData, int entryType, Map<String, String> propertyClassMap,
			int numberIndex, TableValueSetter setter, int index) {
		// Returns true when the helper or the type lookup yields nothing, which tells the caller
		// to skip row creation.
		Map<String, String> rowMap = AdjConfirmFetchData.getRowInfo(fullFieldName, queryId, fieldList, isFilterBaseData);
		if (rowMap == null) {
			return true;
		}
		String fieldAlias = rowMap.get("fieldAlias");
		String displayName = rowMap.get("displayName");
		if (entryType != 2) {
			String dataType;
			// The type is stored under the alias without its ".id" suffix. For example, "dept.id"
			// is looked up as "dept".
			if (fieldAlias.endsWith(".id")) {
				dataType = propertyClassMap.get(fieldAlias.substring(0, fieldAlias.length() - 3));
			} else {
				dataType = propertyClassMap.get(fieldAlias);
			}
			if (SWCStringUtils.isEmpty(dataType)) {
				return true;
			}
			if (FetchDataCondFieldTypeEnum.TYPE_LONG.getCode().equals(dataType)) {
				dataType = FetchDataCondFieldTypeEnum.TYPE_ID.getCode();
			}
			// Condition rows take the next "T" number, and their amount and percent types are
			// folded into NUMBERIC.
			if (entryType == 1) {
				String conditionNumber = assembleConditionNumber(numberIndex++);
                if (HRStringUtils.equals(dataType, AdjVarCfgDataTypeEnum.AMOUNT.getDataType())
                        || HRStringUtils.equals(dataType, AdjVarCfgDataTypeEnum.PERCENT.getDataType())) {
                    dataType = AdjVarCfgDataTypeEnum.NUMBERIC.getDataType();
                }
                setter.addRow(conditionNumber, fieldAlias, displayName, dataType);
			} else if (entryType == 0) {
                AdjVarCfgDataTypeEnum adjVarCfgDataTypeEnum = AdjVarCfgDataTypeEnum.getAdjVarCfgDataTypeEnum(dataType);
                if (adjVarCfgDataTypeEnum != null) {
                    dataType = adjVarCfgDataTypeEnum.getDataType();
                } else if (HRStringUtils.equals(FetchDataCondFieldTypeEnum.TYPE_ID.getCode(), dataType)) {
                    dataType = AdjVarCfgDataTypeEnum.LONG.getDataType();
                } else {
                    dataType = "";
                }
                setter.addRow(fieldAlias, displayName, dataType);
			} else {
				if (SWCStringUtils.equals(dataType, FetchDataCondFieldTypeEnum.TYPE_ENUM.getCode())) {
					dataType = FetchDataCondFieldTypeEnum.TYPE_TEXT.getCode();
				}
				if (sumFetch) {
					if (!SWCStringUtils.equals(dataType, FetchDataCondFieldTypeEnum.TYPE_NUM.getCode())) {
						setter.addRow(fieldAlias, displayName, dataType, "2");
					} else {
						setter.addRow(fieldAlias, displayName, dataType, "1");
					}
				} else {
					setter.addRow(fieldAlias, displayName, dataType);
				}

			}
		} else {
			// Sort rows carry only alias and display name, matching the two fields initSetterField
			// declares for them.
			setter.addRow(fieldAlias, displayName);
		}
		return false;
	}

	/**
	 * 通过索引生成条件序号
	 *
	 * @param numberIndex
	 * @return
	 */
	private String assembleConditionNumber(int numberIndex) {
		// Pads numbers below ten to two digits. For example, 3 gives "T03" and 12 gives "T12".
		String indexStr = numberIndex < 10 ? "0" + numberIndex : numberIndex + "";
		return "T" + indexStr;
	}

	/**
	 * 初始化要赋值的字段，依据不同的分录。
	 *
	 * @param entryType 分录类型
	 * @param setter 批量赋值
	 * @param sumFetch
	 */
	private void initSetterField(int entryType, TableValueSetter setter, boolean sumFetch) {
		// The field order here must match the argument order of the addRow calls in
		// assembleSingleEntryRowData.
		if (entryType == 0) {
			setter.addField("fetchfield");
			setter.addField(KEY_FETCHFIELDNAME);
			setter.addField("fetchfielddatatype");
		} else if (entryType == 1) {
			setter.addField("conditionnumber");
			setter.addField(KEY_FILTERFIELD);
			setter.addField(KEY_FIELDNAME);
			setter.addField(KEY_FIELDTYPE);
		} else {
			setter.addField("sortfield");
			setter.addField("sortfieldname");
		}
	}

	/**
	 * Returns the column that holds the chosen field alias for the entry type.
	 */
	private String assembleFieldId(int entryType) {
		String fieldId;
		if (entryType == 0) {
			fieldId = "fetchfield";
		} else if (entryType == 1) {
			fieldId = KEY_FILTERFIELD;
		} else {
			fieldId = "sortfield";
		}
		return fieldId;
	}

	/**
	 * 组装条件序号索引
	 *
	 * @param dyObjs
	 * @return
	 */
	private int assembleConditionNumberIndex(DynamicObjectCollection dyObjs) {
		// Returns the highest existing number plus one. For example, rows "T01" and "T03" give 4,
		// which becomes "T04". An empty entry gives 1, and rows without a number are skipped.
		int index = 1;
		if (SWCListUtils.isEmpty(dyObjs)) {
			return index;
		}
		for (DynamicObject dyObj : dyObjs) {
			String conditionNumber = dyObj.getString("conditionnumber");
			if (SWCStringUtils.isEmpty(conditionNumber)) {
				continue;
			}
			// substring(1) drops the leading "T" before parsing.
			int objIndex = Integer.parseInt(conditionNumber.substring(1));
			if (objIndex > index) {
				index = objIndex;
			}
		}
		return index + 1;
	}

	/**
	 * 组装属性
	 *
	 * @return
	 */
	private Map<String, Map<String, String>> assemblePropertyMap() {
		// The map is parsed from the JSON that getTreeNodes stored in the page cache. A parse
		// failure is logged and rethrown as a business exception.
		Map<String, Map<String, String>> propertyMap = new HashMap<>(16);
		try {
			propertyMap = (Map<String, Map<String, String>>) JSONUtils
					.cast(this.getPageCache().get("propertyMapStr"), Map.class);
		} catch (Exception exception) {
			logger.error(exception);
			throw new KDBizException(exception, new ErrorCode("", "propertyMapStr parse error"));
		}

		// When nothing was cached, the map is rebuilt from the fetch source's metadata. The
		// rebuilt map is not stored back in the cache.
		if (propertyMap.size() == 0) {
			DynamicObject baseObject = getModel().getDataEntity();
			DynamicObject queryObj = (DynamicObject) baseObject.get(CHANGE_FETCH_SOURCE);
			String queryPK = queryObj.getString("id");

			MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);

			propertyMap = AdjConfirmFetchData.getPropertyClassMap(mainEntity.getAllEntities());
		}
		return propertyMap;
	}

	/**
	 * Maps "filterentry" to 1 and "fetchsortentry" to 2. Every other id, including the fetch field
	 * entry, maps to 0.
	 */
	private int assembleEntryType(String actionId) {
		int entryType;
		if (SWCStringUtils.equals(actionId, "filterentry")) {
			entryType = 1;
		} else if (SWCStringUtils.equals(actionId, "fetchsortentry")) {
			entryType = 2;
		} else {
			entryType = 0;
		}
		return entryType;
	}

	/**
	 * 关联字段
	 *
	 * @param entityId
	 */
	private void openFieldTreeAddForm(String entityId) {
		// No tree can be built without a fetch source, so a tip is shown instead.
		DynamicObject baseObject = getModel().getDataEntity();
		DynamicObject queryObj = (DynamicObject) baseObject.get(CHANGE_FETCH_SOURCE);
		if (ObjectUtils.isEmpty(queryObj)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择取数来源。", "AdjFetchConfigPlugin_4", SYSTEM_TYPE, new Object[0]));
			return;
		}
		DynamicObjectCollection collection = this.getModel().getEntryEntity(entityId);
		String fieldName = "field";
		boolean showId = false;
		if (SWCStringUtils.equals(entityId, "fetchsortentry")) {
			fieldName = "sortfield";
		} else if (SWCStringUtils.equals(entityId, "filterentry")) {
			fieldName = KEY_FILTERFIELD;
			// Only the condition entry's tree includes primary-key fields, so ids can be used as
			// conditions.
			showId = true;
		} else if (SWCStringUtils.equals(entityId, FETCH_FIELD_ENTRY)) {
			fieldName = "fetchfield";
		}
		this.showQueryForm(entityId, queryObj.getString("id"), collection, fieldName, showId);
	}

	private void showQueryForm(String actionId, String queryPK, DynamicObjectCollection collection,
			String fieldName, boolean showId) {
		// An empty tree shows a tip instead of an empty modal.
		TreeNode fieldTreeNode = getTreeNodes(collection, queryPK, fieldName, showId);
		if (ObjectUtils.isEmpty(fieldTreeNode)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("暂无可添加字段。", "AdjFetchConfigPlugin_8", SYSTEM_TYPE, new Object[0]));
			return;
		}
		showQueryForm(fieldTreeNode, actionId);
	}


	/**
	 * 获取所有节点
	 *
	 * @param collection 已有分录数据
	 * @param queryPK    取数来源实体
	 * @param fieldName  分录字段名
	 * @param showId     是否显示主键
	 * @return
	 */
	private TreeNode getTreeNodes(DynamicObjectCollection collection, String queryPK, String fieldName, boolean showId) {
		// Also writes the property map to the page cache. The close callbacks read it back through
		// assemblePropertyMap, so this step must run before they fire.
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);

		// 如果是查询实体获取真实实体
		if (mainEntity instanceof QueryEntityType) {
			mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
		}
		Map<String, Map<String, String>> propertyMap = AdjConfirmFetchData
				.getPropertyClassMap(mainEntity.getAllEntities());
		try {
			this.getPageCache().put("propertyMapStr", JSONUtils.toString(propertyMap));
		} catch (Exception exception) {
			logger.error(exception);
			throw new KDBizException(exception, new ErrorCode("", "propertyMapStr parse error"));
		}

		TreeNode parentEntityFieldTreeNode = buildTreeNodesByEntityType(mainEntity, showId);

		String rootTablePrefix = parentEntityFieldTreeNode.getId().split("\\.")[0];
		Set<String> fieldIdSet;
		// Only the sort entry prunes fields already chosen. The fetch and condition trees keep
		// every typed field.
		if (SWCStringUtils.equals(fieldName, "fetchfield") || SWCStringUtils.equals(fieldName, KEY_FILTERFIELD)
				|| CollectionUtils.isEmpty(collection)) {
			fieldIdSet = new HashSet<String>(0);
		} else {
			fieldIdSet = new HashSet<>(collection.size());
			for (DynamicObject dynamicObject : collection) {
				// Existing aliases get the root table prefix so they match tree node ids. For
				// example, "t" plus "name" gives "t.name".
				fieldIdSet.add(rootTablePrefix + "." + dynamicObject.getString(fieldName));
			}
		}
		// 去掉已选字段及无类型字段
		filterFields(parentEntityFieldTreeNode, fieldIdSet, propertyMap.get("codeMap"));

		return parentEntityFieldTreeNode;

	}

    /**
     * 过滤字段
     *
     * @param treeNode
     * @param fieldIdSet
     * @param propertyClassMap
     */
    private void filterFields(TreeNode treeNode, Set<String> fieldIdSet, Map<String, String> propertyClassMap) {
        // Walks the first two levels here and leaves deeper levels to doFilterFields. A
        // first-level node left with no children is removed.
        treeNode.setChildren(buildCopyOnWriteTreeNode(treeNode.getChildren()));
        List<TreeNode> parentNodeList = treeNode.getChildren();
        String rootTablePrefix = treeNode.getId().split("\\.")[0];
        for (TreeNode childNode : parentNodeList) {
            childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
            for (TreeNode gradeChildNode : childNode.getChildren()) {
                doFilterFields(treeNode, childNode, gradeChildNode, fieldIdSet, rootTablePrefix, propertyClassMap);
            }
            if (CollectionUtils.isEmpty(childNode.getChildren())) {
                treeNode.deleteChildNode(childNode.getId());
            }
            // Removes any branch that kept children lists but lost every leaf below it.
            delBranchWithoutLeaf(treeNode, childNode);
        }
    }


	/**
	 * The tree is passed as JSON in the "treenodes" custom parameter. The action id routes the
	 * picked field back in closedCallBack.
	 */
	private void showQueryForm(TreeNode entityFieldTreeNode, String actionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsbs_field");
		String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);

		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 删除树中没有叶子的分支
	 *
	 * @param parentNode 父节点
	 * @param node       当前节点
	 */
	private void delBranchWithoutLeaf(TreeNode parentNode, TreeNode node) {
		// Works post-order so that emptiness bubbles up. A node whose children list is null counts
		// as a leaf and is kept, while an empty list removes the node from its parent.
		if (Objects.isNull(node)) {
			return;
		}
		List<TreeNode> childNodes = node.getChildren();
		if (Objects.isNull(childNodes)) {
			return;
		}
		for (TreeNode childNoe : childNodes) {
			delBranchWithoutLeaf(node, childNoe);
		}
		if (Objects.nonNull(node.getChildren()) && node.getChildren().isEmpty()) {
			parentNode.deleteChildNode(node.getId());
		}
	}

}
