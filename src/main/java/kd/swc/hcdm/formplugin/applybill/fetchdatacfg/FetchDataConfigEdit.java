/*
 * Configures how data is fetched from a chosen source entity. Users pick fields for three entries:
 * fetch fields, filter conditions and sort fields. They also pick two date fields, all from a tree
 * built from the source's properties. Clicks and operations open modal pickers: a field tree form,
 * a combo value input form or an F7 list. closedCallBack routes each picker's return data by
 * action id into the model. The source's property-type map is built when the tree opens and kept
 * in the page cache as JSON for later callbacks, and a filter row chosen by click is cached until
 * its picker closes. Confirm dialogs guard changing the source, turning on calculation and
 * deleting rows, and confirmCallBack applies or reverts the change.
 */
package kd.swc.hcdm.formplugin.applybill.fetchdatacfg;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.swc.hcdm.business.domain.applybill.helper.FetchDataConfigHelper;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondFieldTypeEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataCondValueTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * <p>取数配置-表单插件类</p>
 */
public final class FetchDataConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Used to log cache cast failures and date parse failures just before they are rethrown as
     * KDBizException.
     */
    private static final Log logger = LogFactory.getLog(FetchDataConfigEdit.class);

    /**
     * The dot is escaped because String.split takes a regex, where an unescaped dot would match
     * every character.
     */
    public static final String SHOW_FILED_SPLIT = "\\.";
    /**
     * 添加取数字段
     */
    private static final String ADD_FETCH_DATA_FIELD = "addfetchdatafield";

    /**
     * Serves as both the operation key and the confirm callback id, so the confirmCallBack switch
     * must use the same constant.
     */
    private static final String DELETE_FETCH_FIELD_ENTRY = "deletefetchfieldentry";
    /**
     * 添加过滤条件
     */
    private static final String ADD_RELATION_FIELD_ENTRY = "addrelationentry";

    /**
     * Operation key and confirm callback id for deleting selected filter-condition rows.
     */
    private static final String DELETE_RELATION_FIELD_ENTRY = "deleterelationentry";
    /**
     * 添加排序字段
     */
    private static final String ADD_DATASORT_FIELD_ENTRY = "adddatasortentry";

    /**
     * Operation key and confirm callback id for deleting selected sort rows.
     */
    private static final String DELETE_DATASORT_FIELD_ENTRY = "deletedatasortentry";
    /**
     * 切换取数来源
     */
    private static final String CHANGE_FETCH_SOURCE = "fetchsource";
    /**
     * 计算取数开关
     */
    private static final String CHANGE_FETCH_CAL = "calculationfetch";

    /**
     * 过滤条件第一列字段名
     */
    private static final String KEY_FIELDNAME = "filterfieldname";
    /**
     * 条件类型-比较类型
     */
    private static final String KEY_COMPARETYPE = "comparetype";

    /**
     * Holds the operator value of a RuleOperatorEnum, while comparetype holds its name;
     * setCompareType always writes the pair together.
     */
    private static final String KEY_COMPARETYPEVALUE = "condition";

    /**
     * Holds the data type code of the filter field, taken from the property "codeMap".
     * openCompareValueForm uses it to choose which value picker to open.
     */
    private static final String KEY_FIELDTYPE = "filterdatatype";

    /**
     * Display text of the compare value; for F7 picks it receives the same semicolon-joined keys
     * as comparevalue.
     */
    private static final String KEY_COMPAREVALUETEXT = "comparevaluetext";

    /**
     * Stored compare value. For F7 picks it is a semicolon-joined key list, which
     * openSourceFieldF7 splits again to preselect rows.
     */
    private static final String KEY_COMPAREVALUE = "comparevalue";

    /**
     * Holds the description of a FetchDataCondValueTypeEnum, and checkConditionField tests it
     * before a value may be picked.
     */
    private static final String KEY_COMPAREVALUETYPE = "comparevaluetype";

    /**
     * Holds the code of the FetchDataCondValueTypeEnum whose description sits in comparevaluetype.
     */
    private static final String KEY_VALUETYPE = "valuetype";

    /**
     * Holds the field alias produced by getRowInfo, for example a path without the main entity
     * prefix.
     */
    private static final String KEY_FILTERFIELD = "filterfield";

    private static final String KEY_RADIOGROUPFIELD = "conditionlogictype";

    private static final String BTN_AND = "btnand";

    private static final String BTN_OR = "btnor";

    private static final String BTN_LEFT = "left";

    private static final String BTN_RIGHT = "right";

    private static final String KEY_CONDITIONLOGICTEXT = "conditionlogictext";

    /**
     * Resource project passed to every ResManager.loadKDString call for the messages and captions
     * in this form.
     */
    private static final String SYSTEM_TYPE = "swc-hsbs-formplugin";

    /**
     * Page-cache key for the filter row index saved when the field-name cell is clicked. If it is
     * present when the field tree closes, that row's field is replaced instead of a new row being
     * appended.
     */
    private static final String CACHE_KEY_CONDITION_ENTRY_ROWINDEX = "conditionentryindex";

    /**
     * Page-cache key for the entity number of the last F7 list opened for a compare value.
     * closedCallBack compares the action id with it to spot that list's return.
     */
    private static final String KEY_F7SOURCE = "f7source";

    /**
     * Date field picked from a tree that openFieldTreeAddForm limits to Date-typed leaves.
     */
    private static final String KEY_NEARBYSTARTFIELD = "nearbystartfield";

    /**
     * Second date field, picked the same way as nearbystartfield.
     */
    private static final String KEY_NEARBYENDFIELD = "nearbyendfield";

    @Override
    public void registerListener(EventObject args) {
        // The parent registration runs first so the base edit plugin's own listeners stay active.
        super.registerListener(args);
        // click() lower-cases the control key before its switch, so these keys must be lower case
        // to reach a case there.
        this.addClickListeners("startdate", "enddate", "filter","srcfieldnum","calculationfetch",
                "comparevaluetype", "filterfieldname", "comparetype", "comparevaluetext",
                BTN_AND, BTN_OR, BTN_LEFT, BTN_RIGHT, KEY_NEARBYSTARTFIELD, KEY_NEARBYENDFIELD);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key decides the flow. Add operations never add a row directly: the row is
        // created in closedCallBack once the field tree returns a choice.
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey){
            case ADD_FETCH_DATA_FIELD:
                // Opens the field tree with fetchfieldentry as the callback id, so the chosen
                // field is appended to the fetch-field entry.
                openFieldTreeAddForm("fetchfieldentry");
                break;
            case DELETE_FETCH_FIELD_ENTRY:
                // Only shows the "choose a row" tip or a confirm; the rows are deleted in
                // confirmCallBack under the same callback id.
                this.validateDeleteEntry("fetchfieldentry",opKey);
                // Leaves the operation running, because the deletion waits for the confirm answer.
                args.setCancel(false);
                break;
            case ADD_RELATION_FIELD_ENTRY:
                openFieldTreeAddForm("filterentry");
                break;
            case DELETE_RELATION_FIELD_ENTRY:
                this.validateDeleteEntry("filterentry",opKey);
                args.setCancel(false);
                break;
            case ADD_DATASORT_FIELD_ENTRY:
                openFieldTreeAddForm("fetchsortentry");
                break;
            case DELETE_DATASORT_FIELD_ENTRY:
                this.validateDeleteEntry("fetchsortentry",opKey);
                args.setCancel(false);
                break;
            default:
            	break;	
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys are lower-cased so mixed-case control keys still match the lower-case constants
        // below.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        EntryGrid entryGrid = this.getControl("filterentry");
        // Row-level cases read selectedRows[0], so a filter row must be selected before the
        // comparetype, value type, value or field-name cells are handled.
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity("filterentry");
        String caption="";
        // The caption is chosen before the switch and is used only by the combo and value forms
        // opened below.
        if(SWCStringUtils.equals(key, KEY_COMPARETYPE)) {
            caption=ResManager.loadKDString("判断条件", "FetchConfigEdit_65", SYSTEM_TYPE, new Object[0]);
        }else if(SWCStringUtils.equals(key, KEY_COMPAREVALUETYPE)) {
            caption=ResManager.loadKDString("比较值类型", "FetchConfigEdit_66", SYSTEM_TYPE, new Object[0]);
        }else if(SWCStringUtils.equals(key, KEY_COMPAREVALUETEXT)) {
          caption=ResManager.loadKDString("比较值", "FetchConfigEdit_67", SYSTEM_TYPE, new Object[0]);
        }
        switch (key){
            case KEY_FIELDNAME:
                // Caching the row index makes the "filterentry" branch of closedCallBack update
                // this row instead of appending a new one.
                getPageCache().put(CACHE_KEY_CONDITION_ENTRY_ROWINDEX, String.valueOf(selectedRows[0]));
                openFieldTreeAddForm("filterentry");
                break;
            case KEY_COMPARETYPE:
            case KEY_COMPAREVALUETYPE:
                DynamicObject row=(DynamicObject)filterEntry.get(selectedRows[0]);
                // checkConditionField enforces the fill order: field, then compare type, then
                // value type, then value. It returns true after showing a tip, which stops the
                // picker from opening.
                if(this.checkConditionField(row,key)) {
                	return;
                }
                openCompareTypeComboForm(caption,row,key,"","","");
                break;             
            case KEY_COMPAREVALUETEXT:
            	DynamicObject row1=(DynamicObject)filterEntry.get(selectedRows[0]);
            	if(this.checkConditionField(row1,key)) {
                	return;
                }
            	// The picker opened here depends on the row's field type and value type, worked
            	// out in openCompareValueForm.
            	openCompareValueForm(caption,row1,key);
                break;
            case KEY_NEARBYSTARTFIELD:
                // The action id equals the cache key, so closedCallBack writes the picked date
                // field into nearbystartfield.
                openFieldTreeAddForm("nearbystartfield");
                break;
            case KEY_NEARBYENDFIELD:
                openFieldTreeAddForm("nearbyendfield");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is the type passed to openChangeConfirm or validateDeleteEntry, and it
        // selects the branch below.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // For a source change, the custom value carries the id of the previous source, supplied by
        // openChangeConfirm.
        String oldValue = (String) messageBoxClosedEvent.getCustomVaule();
        switch (callBackId){
            case CHANGE_FETCH_SOURCE:
                // Confirming a new source clears all three entries, because their field aliases
                // belong to the old source.
                if(MessageBoxResult.Yes.equals(result)) {
                    this.getModel().deleteEntryData("fetchfieldentry");
                    this.getModel().deleteEntryData("filterentry");
                    this.getModel().deleteEntryData("fetchsortentry");
                } else {
                    // The old source is restored inside beginInit/endInit so the revert does not
                    // raise propertyChanged and reopen the confirm.
                    this.getModel().beginInit();
                    this.getModel().setValue(CHANGE_FETCH_SOURCE, oldValue);
                    this.getModel().endInit();
                    this.getView().updateView(CHANGE_FETCH_SOURCE);
                }
                break;
            case CHANGE_FETCH_CAL:
                if(MessageBoxResult.Yes.equals(result)) {
                    // Confirming calculation fetch shows panel flexpanelap2. Declining sets the
                    // switch back to false, again without raising change events.
                    this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
                } else {
                    this.getModel().beginInit();
                    this.getModel().setValue(CHANGE_FETCH_CAL, Boolean.FALSE);
                    this.getModel().endInit();
                    this.getView().updateView(CHANGE_FETCH_CAL);
                }
                break;
            case "fetchfieldentry":
                if(MessageBoxResult.Yes.equals(result)) {
                    // Deletes the rows still selected in the fetch-field grid when the user
                    // answers Yes.
                    this.deleteEntry("fetchfieldentry");
                }
                break;
            case DELETE_FETCH_FIELD_ENTRY:
                if(MessageBoxResult.Yes.equals(result)) {
                    this.deleteEntry("fetchfieldentry");
                }
                break;
            case DELETE_RELATION_FIELD_ENTRY:
                if(MessageBoxResult.Yes.equals(result)) {
                    this.deleteEntry("filterentry");
                }
                break;
            case DELETE_DATASORT_FIELD_ENTRY:
                if(MessageBoxResult.Yes.equals(result)) {
                    this.deleteEntry("fetchsortentry");
                }
                break;
            default:
            	break;	
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Super runs first so base-class callbacks still see every closed form.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // An empty return means the picker was cancelled. The cached row index is dropped so a
        // later filter add appends a row rather than reusing a stale index.
        if(ObjectUtils.isEmpty(returnData)) {
            getPageCache().remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
            return;
        }
        EntryGrid entryGrid = this.getControl("filterentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // Falls back to row 0 when no filter row is selected. Compare type and value results are
        // written to this row.
        int index=0;
        if(selectedRows.length>0) {
        	index=selectedRows[0];
		}
        DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity("filterentry");
        String f7Source = this.getPageCache().get(KEY_F7SOURCE);
        // Matches only when the closing form is the F7 list opened by openCompareValueForm, whose
        // callback id is the entity number.
        if(SWCStringUtils.equals(actionId, f7Source)) {
        	ListSelectedRowCollection selected=(ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        	if(SWCListUtils.isEmpty(selected)) {
            	return;
            }
        	// Joins the primary keys of the selected rows with ';'. For example, keys 101 and 205
        	// become "101;205", stored in both the text and the value column.
        	StringBuilder valueSb=new StringBuilder();
        	for(ListSelectedRow rowData:selected) {
        		if(valueSb.length()>0) {
        			valueSb.append(';');
        		}
        		valueSb.append(rowData.getPrimaryKeyValue());
        	}
            this.getModel().setValue(KEY_COMPAREVALUETEXT,valueSb.toString(),index);
            this.getModel().setValue(KEY_COMPAREVALUE,valueSb.toString(),index);
        }
        switch (actionId){
            case "fetchfieldentry":
                // A new fetch-field row is appended; base-data fields are allowed here.
                this.setQueryFields((String)returnData, "fetchfieldentry", false);
                break;
            case "filterentry":
                String rowIndex = this.getPageCache().get(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
                if(SWCStringUtils.isEmpty(rowIndex)) {
                    // No cached row index means the user used the add operation, so a new
                    // condition row with the next T-number is appended.
                    this.setQueryFields((String)returnData,"filterentry",false);
                } else {
                    int dataIndex = Integer.parseInt(rowIndex);
                    // A cached row index means the user clicked a field-name cell, so only that
                    // row's field, alias and type are replaced.
                    this.setConditionEntryField(dataIndex, (String)returnData, false);
                }
                // The cache is cleared in both branches so the next pick starts with no row index.
                this.getPageCache().remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
                break;
            case "fetchsortentry":
                // Passes true, so getRowInfo rejects base-data fields and bare id fields for
                // sorting.
                this.setQueryFields((String)returnData,"fetchsortentry",true);
                break;
            case KEY_COMPARETYPE:
            case KEY_COMPAREVALUETYPE:
                // The combo form returns a map whose "value" entry holds an operator or value-type
                // code.
                this.setCompareType(actionId,(Map<String, String>)returnData,index,conditionEntry);
                break;    
            case KEY_COMPAREVALUETEXT:
            	Map<String, String> map=(Map<String, String>)returnData;
                if(map!=null&&map.size()>0) {
                	String name=map.get("name");
                	String comparevalue=map.get("value");
                	String comparevalueStr="";
                	String dataType=map.get("dataType");
                	// A Date value with no display name is parsed as yyyy-MM-dd and reformatted
                	// for the text column, while the raw string stays in comparevalue. A parse
                	// failure is logged and thrown as a business error.
                	if(SWCStringUtils.isEmpty(name)&&SWCStringUtils.equals("Date", dataType)){
                		try {
                			comparevalueStr=SWCInteDateTimeUtil
    								.formateDate(SWCDateTimeUtils.parseDate(comparevalue, "yyyy-MM-dd"));
                		}catch(ParseException exception) {
                			logger.error("date parse error",exception);
                    		throw new KDBizException(exception,new ErrorCode("","date parse error"));
                		}
                	}else {
                		comparevalueStr=comparevalue;
                	}
                    // A non-empty "name" from the form becomes the display text; otherwise the
                    // formatted or raw value is shown.
                    this.getModel().setValue(KEY_COMPAREVALUETEXT, SWCStringUtils.isEmpty(name)?comparevalueStr:name,index);
                    this.getModel().setValue(KEY_COMPAREVALUE,comparevalue,index);
                }
                break;  
            case KEY_NEARBYSTARTFIELD:
                // The tree returns an id such as "{src.startdate}"; getFieldNumber turns it into
                // "startdate".
                String fieldNumber = getFieldNumber((String) returnData);
                this.getModel().setValue("nearbystartfield", fieldNumber);
                break;
            case KEY_NEARBYENDFIELD:
                String fieldNumber_ = getFieldNumber((String) returnData);
                this.getModel().setValue("nearbyendfield", fieldNumber_);
                break;
	        default:
	            break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first change-set entry is read, so the row index comes from the first changed
        // row.
        String fieldKey = args.getProperty().getName();
        ChangeData data = args.getChangeSet()[0];
        int index = data.getRowIndex();
        switch (fieldKey){
            case CHANGE_FETCH_SOURCE:
                DynamicObject oldObjectType = (DynamicObject)args.getChangeSet()[0].getOldValue();
                // A null old value means the source was empty before, so nothing needs clearing
                // and no confirm is shown.
                if(oldObjectType == null) {
                    return;
                }
                String msg;
                msg = ResManager.loadKDString("更改取数来源，关联信息内容将被清空，确认更改？","FetchConfigEdit_5", SYSTEM_TYPE, new Object[0]);
                // The previous source id goes along with the confirm, so choosing No can restore
                // it in confirmCallBack.
                this.openChangeConfirm(oldObjectType.getString("id"),CHANGE_FETCH_SOURCE,msg);
                break;
            case KEY_COMPAREVALUETYPE:
                // Any new value type invalidates the chosen value, so the value text and value are
                // cleared first.
                this.cleanEntryRowData(index,KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
                String compareValueType = (String)data.getNewValue();
                if(SWCStringUtils.isEmpty(compareValueType)){
                    // Clearing the value type also clears its code in valuetype.
                    this.getModel().setValue(KEY_VALUETYPE, null, index);
                }
                break;
            case KEY_COMPARETYPE:
                String compareType = (String)data.getNewValue();
                // IS_NULL and IS_NOT_NULL take no operand, so the value columns are locked and
                // emptied; any other operator unlocks them.
                if(SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(),compareType) || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(),compareType)){
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE});
                    this.cleanEntryRowData(index,KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
                }else {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE});
                }
                // A cleared compare type empties the operator value and every value column after
                // it.
                if(SWCStringUtils.isEmpty(compareType)){
                    this.getModel().setValue(KEY_COMPARETYPEVALUE, null, index);
                    this.cleanEntryRowData(index,KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
                }
                // Refreshes the dependent cells of this row so the client shows the cleared
                // values.
                updateField(index, KEY_COMPARETYPEVALUE, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
                break;
            case KEY_FIELDNAME:
                // A different field invalidates everything derived from the old one, so the whole
                // row after the name is reset.
                this.cleanEntryRowData(index,KEY_FILTERFIELD, KEY_FIELDTYPE, KEY_COMPARETYPE, KEY_COMPARETYPEVALUE, KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
                break;
            case KEY_COMPAREVALUETEXT:
        		Object newValue = data.getNewValue();
                // An empty display text also clears the stored compare value, so text and value do
                // not disagree.
                if(newValue == null || SWCStringUtils.isEmpty(newValue.toString())){
                    this.getModel().setValue(KEY_COMPAREVALUE, null, index);
                }
        		break;
        	default:
        		break;
        }
    }

    /**
     * Strips the braces and the first path segment. For example, "{src.startdate}" becomes
     * "src.startdate" and then "startdate"; a string with no dot is returned whole.
     */
    private String getFieldNumber(String fields) {
        String fullFieldName = fields.replace('{', ' ')
                .replace('}', ' ').trim();
        return fullFieldName.substring(fullFieldName.indexOf('.') + 1);
    }

    private void deleteEntry(String entityId) {
        // Uses the grid selection at the time of the Yes answer, then notifies success and
        // refreshes the entry.
        EntryGrid entryGrid = this.getControl(entityId);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        this.getModel().deleteEntryRows(entityId, selectedRows);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FetchConfigEdit_10", SYSTEM_TYPE, new Object[0]));
        this.getView().updateView(entityId);
    }

    /**
     * Applies a combo result to the given row. An empty "value" clears the compare type, or the
     * value type, together with the columns that depend on it. An unknown code matches no enum and
     * leaves the row unchanged.
     */
    private void setCompareType(String actionId, Map<String, String> returnData, int index,
            DynamicObjectCollection conditionEntry) {
        Map<String, String> data=(Map<String, String>)returnData;
        String value=data.get("value");
        if(SWCStringUtils.equals(actionId,KEY_COMPARETYPE)) {
            if(SWCStringUtils.isEmpty(value)) {
                this.getModel().setValue(KEY_COMPARETYPE, null, index);
                this.getModel().setValue(KEY_COMPARETYPEVALUE, null, index);
                this.getModel().setValue(KEY_COMPAREVALUETYPE, null, index);
                this.getModel().setValue(KEY_VALUETYPE, null, index);
                return;
            }
            // Looks up the operator by its code. Its name goes to comparetype and its value to
            // condition.
            RuleOperatorEnum opEnum = RuleOperatorEnum.getEnum(value);
            if(opEnum!=null){
                this.getModel().setValue(KEY_COMPARETYPE, opEnum.getName(), index);
                this.getModel().setValue(KEY_COMPARETYPEVALUE, opEnum.getValue(), index);
            }
        }else if(SWCStringUtils.equals(actionId,KEY_COMPAREVALUETYPE)) {
            if(SWCStringUtils.isEmpty(value)) {
                this.getModel().setValue(KEY_COMPAREVALUETYPE, null, index);
                this.getModel().setValue(KEY_VALUETYPE, null, index);
                return;
            }
            FetchDataCondValueTypeEnum valueTypeEnum = FetchDataCondValueTypeEnum.getEnumByCode(value);
            // The previous value-type code is read before setValue overwrites it, so the
            // comparison below sees the old code.
            String oldValue = ((DynamicObject)conditionEntry.get(index)).getString("valuetype");
            if(valueTypeEnum != null){
                // The description is shown in comparevaluetype and the code is kept in valuetype.
                this.getModel().setValue(KEY_COMPAREVALUETYPE, valueTypeEnum.getDesc(), index);
                this.getModel().setValue(KEY_VALUETYPE, valueTypeEnum.getCode(), index);
                // 表格更改,清空已选的值
                if(StringUtils.isNotBlank(oldValue) && !oldValue.equals(value)) {
                    this.cleanEntryRowData(index,KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE);
                }
            }
        }
    }

    private void updateField(int index, String... fields){
        // Only refreshes the view. beginInit/endInit bracket the refresh, and no values are
        // changed.
        this.getModel().beginInit();
        for(String field : fields){
            this.getView().updateView(field, index);
        }
        this.getModel().endInit();
    }

    private void openChangeConfirm(String oldValue, String type, String msg) {
        // The type becomes the confirm callback id that confirmCallBack switches on. oldValue
        // travels as the custom value.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(type, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
    }

    private void cleanEntryRowData(int index, String... fields){
        // Values are nulled inside beginInit/endInit, so clearing does not raise propertyChanged
        // for each field and set off further cascades.
        this.getModel().beginInit();
        for(String field : fields){
            this.getModel().setValue(field, null, index);
            this.getView().updateView(field, index);
        }
        this.getModel().endInit();
    }

    private void openCompareValueForm(String caption,DynamicObject row,String key){
        // Reads the row's field type, value-type code, field alias, stored value and operator
        // value. It also reads the source id, so the fetch source must be set.
        String fieldType = row.getString(KEY_FIELDTYPE);
        String compareValueType = row.getString(KEY_VALUETYPE);
        String fetchSource = this.getModel().getDataEntity().getDynamicObject(CHANGE_FETCH_SOURCE).getString("id");
        String fieldCode = row.getString(KEY_FILTERFIELD);
        String selectedData =row.getString(KEY_COMPAREVALUE);
        String compareType=row.getString(KEY_COMPARETYPEVALUE);
        // sourceMap, taken from the cached or rebuilt property map, maps a field alias to the
        // entity it references, used below for the F7 source.
        Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
        Map<String, String> sourceMap = propertyMap.get("sourceMap");
        // The operator decides whether the F7 list allows several selections.
        boolean isMultiSelect=FetchDataCondFieldTypeEnum.getMultiSelectByCompareType(compareType);
        switch (fieldType){
        	case "Id":
                // Key fields with the person value type open the combo form with the person code
                // as fieldValue.
                if(compareValueType.equals(FetchDataCondValueTypeEnum.TYPE_PERSON.getCode())){
                	this.openCompareTypeComboForm(caption,row,key,fetchSource,fieldCode,FetchDataCondValueTypeEnum.TYPE_PERSON.getCode());
                }
                if(compareValueType.equals(FetchDataCondValueTypeEnum.TYPE_FIXED.getCode())) {
                	String f7Source;
                	// An id or boid field refers to the source itself; any other key field uses
                	// the entity from sourceMap.
                	if(SWCStringUtils.equals("id", fieldCode)
                			||SWCStringUtils.equals("boid", fieldCode)) {
                		f7Source=fetchSource;
                	}else {
                		f7Source=sourceMap.get(fieldCode);
                	}
                	if(SWCStringUtils.isEmpty(f7Source)) {
                		break;
                	}
                	MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(f7Source);
					// A query entity is replaced by its underlying entity name, so the list opens
					// on a real entity.
					if(mainEntity instanceof QueryEntityType) {
						f7Source = ((QueryEntityType) mainEntity).getEntityName();
					}	
                	// No target entity means no list is opened and the value cell stays unchanged.
                	if(SWCStringUtils.isEmpty(f7Source)) {
                		break;
                	}
                	// Caching the entity number lets closedCallBack recognise the list's return by
                	// its action id.
                	this.getPageCache().put(KEY_F7SOURCE, f7Source);
                	this.openSourceFieldF7(f7Source,fieldType,isMultiSelect,selectedData);
                }
                break;
            case "Enum":
            	if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(),compareValueType)){
            		// Enum fields use the combo form only for the fixed value type; other value
            		// types open nothing.
            		this.openCompareTypeComboForm(caption,row,key,fetchSource,fieldCode,"");
            	}
                break;
            case "Date":
                // Date fields always use the combo form, with the value-type code passed as
                // fieldValue.
                this.openCompareTypeComboForm(caption,row,key,fetchSource,fieldCode,compareValueType);
                break;
            case "BigDecimal" :
            case "String" :
                // Text and number fields take a fixed value from the combo form, or pick from the
                // fetch-item or support-item list, depending on the value type.
                if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(),compareValueType)){
                    this.openCompareTypeComboForm(caption,row,key,fetchSource,fieldCode,"");
                    break;
                }
                if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(),compareValueType)){
                    this.getPageCache().put(KEY_F7SOURCE, "hsbs_fetchitem");
                    this.openSourceFieldF7("hsbs_fetchitem",fieldType,isMultiSelect,selectedData);
                    break;
                }
                if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(),compareValueType)){
                    this.getPageCache().put(KEY_F7SOURCE, "hsbs_supportitem");
                    this.openSourceFieldF7("hsbs_supportitem",fieldType,isMultiSelect,selectedData);
                }
                break;

            default:
            	break;	
        }
    }
    
    private void openSourceFieldF7(String entity,String fieldType,boolean isMultiSelect,String selectedData) {
    	// Opens a list on the given entity, allowing one or several selections as requested.
    	ListShowParameter showParameter = ShowFormHelper.createShowListForm(entity, isMultiSelect);
    	if(SWCStringUtils.isNotEmpty(selectedData)) {
    		// The stored value is split on ';', the reverse of the join in closedCallBack, so
    		// earlier picks are preselected.
    		String[] ids = selectedData.split(";");
            showParameter.setSelectedRows(ids);
    	}
        // The entity number is the callback id, matching what openCompareValueForm cached under
        // f7source.
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void openCompareTypeComboForm(String caption,DynamicObject row,String key,String fetchSource,String fieldCode,String fieldValue){
        // Passes the row's type, operator, value and value-type code to hcdm_combovalueinput as
        // custom parameters, so the form can start from the current state.
        String fieldType = row.getString(KEY_FIELDTYPE);
        String compareType = row.getString(KEY_COMPARETYPEVALUE);
        String compareValue = row.getString(KEY_COMPAREVALUE);
        String compareValueType = row.getString(KEY_VALUETYPE);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(caption);
        showParameter.setFormId("hcdm_combovalueinput");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("fieldType",fieldType);
        showParameter.setCustomParam("field",key);
        showParameter.setCustomParam("fieldValue",fieldValue);
        showParameter.setCustomParam("compareType",compareType);
        showParameter.setCustomParam("fetchSource",fetchSource);
        showParameter.setCustomParam("fieldCode",fieldCode);
        showParameter.setCustomParam("compareValue",compareValue);
        showParameter.setCustomParam("compareValueType",compareValueType);
        // The clicked key is the callback id, so closedCallBack sends the result to setCompareType
        // or to the compare-value branch.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    
    private boolean checkConditionField(DynamicObject row,String key) {
    	// Returns true and shows a tip when an earlier column of the row is still empty. The
    	// display columns are tested, not the code columns.
    	String field =row.getString(KEY_FIELDNAME);
    	String compareType=row.getString(KEY_COMPARETYPE);
    	String compareValueType=row.getString(KEY_COMPAREVALUETYPE);
    	if(SWCStringUtils.equals(key, KEY_COMPARETYPE)&&SWCStringUtils.isEmpty(field)) {
    		this.getView().showTipNotification
    		(ResManager.loadKDString("请先选择条件字段。","FetchConfigEdit_59", SYSTEM_TYPE, new Object[0]));
    		return true;
    	}else if(SWCStringUtils.equals(key, KEY_COMPAREVALUETYPE)&&SWCStringUtils.isEmpty(compareType)) {
    		this.getView().showTipNotification
    		(ResManager.loadKDString("请先选择判断条件。","FetchConfigEdit_68", SYSTEM_TYPE, new Object[0]));
    		return true;
    	}else if(SWCStringUtils.equals(key, KEY_COMPAREVALUETEXT)&&SWCStringUtils.isEmpty(compareValueType)) {
    		this.getView().showTipNotification
    		(ResManager.loadKDString("请先选择比较值类型。","FetchConfigEdit_69", SYSTEM_TYPE, new Object[0]));
    		return true;
    	}
    	return false;
    }

    private void setConditionEntryField(int entryIndex, String returnData, boolean isFilterBaseData) {
        // Replaces the field of an existing filter row. The empty list passed to getRowInfo means
        // no duplicate check, so several conditions may use the same field.
        Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
        Map<String, String> propertyClassMap = propertyMap.get("codeMap");
        DynamicObject baseObject = this.getModel().getDataEntity();
        String queryId = baseObject.getString("fetchsource.id");
        String fullFieldName = returnData.replace('{', ' ')
                .replace('}', ' ').trim();
        // For example, "{src.dept}" becomes "src.dept" and the lookup key "dept".
        String fieldName = fullFieldName.substring(fullFieldName.indexOf('.') + 1);
        //字段类型
        String fieldType = propertyClassMap.get(fieldName);
        //如果是基础资料并且不是id/boid字段，默认追加.id
        if(SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName) &&
                SWCStringUtils.equals(FetchDataCondFieldTypeEnum.TYPE_ID.getCode(), fieldType) &&
                !SWCStringUtils.equals("boid", fieldName)) {
            fullFieldName = fullFieldName + ".id";
        }
        // Long fields are treated as Id, so the value picker handles them as key fields.
        if(FetchDataCondFieldTypeEnum.TYPE_LONG.getCode().equals(fieldType)) {
            fieldType = FetchDataCondFieldTypeEnum.TYPE_ID.getCode();
        }
        Map<String, String> rowMap = getRowInfo(fullFieldName, queryId, new ArrayList<>(0), isFilterBaseData);
        // getRowInfo returns null for rejected fields, such as billhead fields, and the row is
        // then left unchanged.
        if(rowMap == null) {
        	return;
        }
		String fieldAlias = rowMap.get("fieldAlias");
		String displayName = rowMap.get("displayName");
        this.getModel().setValue(KEY_FIELDNAME, displayName, entryIndex);
        this.getModel().setValue(KEY_FILTERFIELD, fieldAlias, entryIndex);
        this.getModel().setValue(KEY_FIELDTYPE, fieldType, entryIndex);
    }

    private void setQueryFields(String fields, String actionId, boolean isFilterBaseData) {
        if(SWCStringUtils.isEmpty(fields)) {
            return;
        }
        int numberIndex;
        // The entry kind is 0 for fetch fields, 1 for filter conditions and 2 for sort fields, as
        // set in assembleEntryType.
        int entryType = this.assembleEntryType(actionId);
        Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
        Map<String, String> propertyClassMap = propertyMap.get("codeMap");
        DynamicObjectCollection dyObjs = this.getModel().getEntryEntity(actionId);
        numberIndex = 1;
        // Only conditions need a running number, which continues after the highest existing
        // T-number.
        if(entryType == 1){
            numberIndex = this.assembleConditionNumberIndex(dyObjs);
        }
        String fieldId = this.assembleFieldId(entryType);
        List<String> fieldList;
        // Aliases already in the entry are collected so getRowInfo can reject a duplicate. The
        // filter entry skips this check and may repeat a field.
        if(entryType != 1){
            fieldList = new ArrayList<>(10);
            for(DynamicObject dyObj : dyObjs){
                String field = dyObj.getString(fieldId);
                fieldList.add(field);
            }
        }else {
            fieldList = new ArrayList<>(0);
        }
        DynamicObject object = this.getModel().getDataEntity();
        String queryId = object.getString("fetchsource.id");
        // Always false here, so no sumtype column is set up or filled.
        boolean sumFetch = false;
	    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
	    model.beginInit();
	    // The setter's column order, set by initSetterField, must match the value arrays passed to
	    // addRow in assembleSingleEntryRowData.
	    TableValueSetter setter = new TableValueSetter(new String[0]);
	    this.initSetterField(entryType,setter,sumFetch);
        
        int index = 0;
        String fullFieldName = fields.replace('{', ' ')
                .replace('}', ' ').trim();
        String fieldName = fullFieldName.substring(fullFieldName.indexOf('.') + 1);
        //字段类型
        String fieldType = propertyClassMap.get(fieldName);
        //如果是基础资料并且不是id/boid字段，默认追加.id
        if(SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName) &&
                SWCStringUtils.equals(FetchDataCondFieldTypeEnum.TYPE_ID.getCode(), fieldType) &&
                !SWCStringUtils.equals("boid", fieldName)) {
            fullFieldName = fullFieldName + ".id";
        }
        // A true result means the field was rejected, as a duplicate, a filtered base-data field
        // or a field with no known type, and no row is created.
        boolean flag = this.assembleSingleEntryRowData(sumFetch, fullFieldName, queryId, fieldList, isFilterBaseData, entryType, propertyClassMap, numberIndex, setter, index);
        if(flag) {
        	model.endInit();
        	return;
        }

        // Appends the prepared row through the model, then ends init mode and refreshes the entry.
        model.batchCreateNewEntryRow(actionId,setter);
	    model.endInit();
        this.getView().updateView(actionId);
        // After the refresh, IS_NULL and IS_NOT_NULL rows have their value columns disabled again.
        if(entryType == 1) {
            dyObjs = this.getModel().getEntryEntity(actionId);
            this.updateConditionEntryEnable(dyObjs);
        }
    }

    private void updateConditionEntryEnable(DynamicObjectCollection dyObjs) {
        // Disables the value columns of every row whose operator takes no operand. It never
        // re-enables a row.
        for(int i = 0; i < dyObjs.size(); i++){
            String compareType = ((DynamicObject)dyObjs.get(i)).getString("comparetype");
            if(SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(),compareType) || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(),compareType)){
                this.getView().setEnable(Boolean.FALSE, i, new String[]{KEY_COMPAREVALUETYPE, KEY_VALUETYPE, KEY_COMPAREVALUETEXT, KEY_COMPAREVALUE});
            }
        }
    }


    private boolean assembleSingleEntryRowData(boolean sumFetch, String fullFieldName, String queryId,
    		List<String> fieldList,boolean isFilterBaseData, int entryType, Map<String, String> propertyClassMap,
            int numberIndex, TableValueSetter setter, int index) {
        // Returns true when the field is rejected, and false after adding exactly one row to the
        // setter.
        Map<String, String> rowMap = getRowInfo(fullFieldName, queryId, fieldList, isFilterBaseData);
        if(rowMap == null) {
        	return true;
        }
        String fieldAlias = rowMap.get("fieldAlias");
        String displayName = rowMap.get("displayName");
        //字段类型
        if(entryType != 2){
            String dataType;
            // codeMap is keyed without the ".id" suffix. For example, "dept.id" is looked up as
            // "dept".
            if(fieldAlias.endsWith(".id")) {
                dataType = propertyClassMap.get(fieldAlias.substring(0, fieldAlias.length()-3));
            } else {
                dataType = propertyClassMap.get(fieldAlias);
            }
            // A field with no type in codeMap is rejected rather than added without a type.
            if (SWCStringUtils.isEmpty(dataType)) {
                return true;
            }
            if(FetchDataCondFieldTypeEnum.TYPE_LONG.getCode().equals(dataType)) {
                dataType = FetchDataCondFieldTypeEnum.TYPE_ID.getCode();
            }
            if(entryType == 1) {
                // The post-increment only changes the local copy; one call adds one row, so the
                // next number is not needed here.
                String conditionNumber = this.assembleConditionNumber(numberIndex++);
                setter.addRow(new Object[]{conditionNumber, fieldAlias, displayName,dataType});
            }else{
                // 枚举类型不能汇总， 取数后相当于文本类型
                if (SWCStringUtils.equals(dataType, FetchDataCondFieldTypeEnum.TYPE_ENUM.getCode())) {
                    dataType = FetchDataCondFieldTypeEnum.TYPE_TEXT.getCode();
                }
                if (sumFetch) {// 默认求和
                    if (!SWCStringUtils.equals(dataType, FetchDataCondFieldTypeEnum.TYPE_NUM.getCode())) {
                        setter.addRow(new Object[]{fieldAlias, displayName,dataType,"2"});
                    } else {
                        setter.addRow(new Object[]{fieldAlias, displayName,dataType,"1"});
                    }
                }else {
                    setter.addRow(new Object[]{fieldAlias, displayName,dataType});
                }
            }

        }else{
            // Sort rows keep only the alias and the display name, matching the two columns from
            // initSetterField.
            setter.addRow(new Object[]{fieldAlias, displayName});
        }
		return false;
	}

	private String assembleConditionNumber(int numberIndex) {
        // Pads single digits to two places. For example, 3 gives "T03" and 12 gives "T12".
        String indexStr="";
        indexStr=numberIndex<10?"0"+numberIndex:numberIndex+"";
        return "T"+indexStr;
    }

    private Map<String, String> getRowInfo(String fullFieldName, String queryId, List<String> fieldList, 
    		boolean isFilterBaseData) {
    	//字段
        String fieldName[] = fullFieldName.split(SHOW_FILED_SPLIT);
        String entityAlias=null;
        String entityNumber=null;
        String displayName="";
        if(fieldName.length>1) {
            entityAlias = fieldName[0];
            entityNumber = fieldName[0];
        }
        String fieldBaseData = "";
        String fieldValue;
        if(fieldName.length == 0) {
            fieldValue = fullFieldName;
        }else if(fieldName.length == 3) {
            fieldBaseData = fieldName[fieldName.length-2];
            fieldValue = fieldName[fieldName.length-1];
        }else if(fieldName.length == 4) {
            fieldBaseData = fieldName[fieldName.length-3];
            fieldValue = fieldName[fieldName.length - 2]+"."+fieldName[fieldName.length - 1];
        }else {
            fieldValue = fieldName[fieldName.length-1];
            // Any other length uses the last segment. A bare id is rejected when base data is
            // filtered, as for sort fields.
            if(SWCStringUtils.equals(fieldValue, "id") && isFilterBaseData) {
            	return null;
            }
        }
        // Fields whose name contains "billhead", in any letter case, are always rejected.
        if(fieldValue.toLowerCase().contains("billhead")) {
            return null;
        }
        boolean isMainEntityField=false;
        // A query entity is resolved to its underlying entity, so its name can be compared with
        // the path prefix.
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryId);
        if(mainEntity instanceof QueryEntityType) {
            mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
        }
        String mainEntityName=mainEntity.getName();
        String fieldAlias;
        // A path starting with the main entity loses that prefix in the alias. For example,
        // "main.dept.id" gives "dept.id"; other paths keep the full name.
        if(null!=entityAlias&&entityAlias.equals(mainEntityName)) {
            StringBuilder fieldValues=new StringBuilder(fieldName[1]);
            for(int cunt=2;cunt<fieldName.length;cunt++) {
                fieldValues.append('.');
                fieldValues.append(fieldName[cunt]);
            }
            fieldAlias=String.valueOf(fieldValues);
            isMainEntityField=true;
        }else {
            fieldAlias=fullFieldName;
        }
        //实体名
        if(!SWCStringUtils.isEmpty(entityNumber)) {
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            String entityName = dataEntityType.getDisplayName().toString();
            String baseName = "";
            boolean isBaseData = false;
            // Looks for the base-data property first, then the direct field. The first match on
            // the base-data name ends the loop, with the display name resolved through
            // findPropertity.
            for(IDataEntityProperty dtProp : properties){
                if(dtProp.getName().equals(fieldBaseData)) {
                    if(dtProp.getDisplayName() != null) {
                        baseName = dtProp.getDisplayName().toString();
                    }else {
                        baseName = dtProp.getAlias();
                    }
                    displayName = findPropertity(fieldValue,dtProp);
                    break;
                }
                //获取字段别名
                if(dtProp.getName().equals(fieldValue)) {
                    if(dtProp instanceof BasedataProp) {
                        isBaseData = true;
                    }
                    if(dtProp.getDisplayName() != null) {
                        displayName = dtProp.getDisplayName().toString();
                    }else {
                        displayName = dtProp.getAlias();
                    }
                }

            }
            // A direct base-data field is rejected when base data is filtered.
            if(isBaseData && isFilterBaseData) {
            	return null;
            }
            // Builds a display name such as "Base.Field". It is prefixed with the entity display
            // name when the field is not on the main entity.
            if(!SWCStringUtils.isEmpty(baseName)) {
                displayName = baseName + "." + displayName;
            }
            if(!isMainEntityField)
                displayName = entityName + "." + displayName;
        }
        // Duplicates are judged by alias, so a field already in the entry yields null.
        if(fieldList.contains(fieldAlias)) {
        	return null;
        }
        Map<String,String> rowMap=new HashMap<>(2);
        rowMap.put("fieldAlias", fieldAlias);
        rowMap.put("displayName", displayName);
		return rowMap;
    }

    private String findPropertity(String fieldValue,IDataEntityProperty dtProp) {
        // Looks up fieldValue inside a base-data or entry property and returns its display name,
        // or its alias when it has no display name. Other property kinds, or no match, give an
        // empty string.
        String displayName="";
        BasedataProp bdProp;
        BasedataProp bdProp2;
        MainEntityType bdType;
        MainEntityType bdType2;
        DataEntityPropertyCollection properties=null;
        if(dtProp instanceof BasedataProp) {
            bdProp = (BasedataProp) dtProp;
            bdType = (MainEntityType) bdProp.getComplexType();
            properties = bdType.getProperties();
        }else if(dtProp instanceof EntryProp){
            EntryProp entryProp = (EntryProp)dtProp;
            IDataEntityType entryEntitytype = entryProp.getItemType();
            properties = entryEntitytype.getProperties();
        }
        if(properties!=null) {
            String[] fieldValueArray= fieldValue.split(SHOW_FILED_SPLIT);
            String baseDataProp=fieldValueArray[0];
            for(IDataEntityProperty baseProp:properties) {
                // A two-part value such as "sub.name" goes one base-data level deeper and returns
                // "SubName.FieldName" from the two display names.
                if(fieldValueArray.length>1&&baseProp instanceof BasedataProp&&baseProp.getName().equals(baseDataProp)) {
                    String baseDataPropVal=fieldValueArray[1];
                    bdProp2 = (BasedataProp) baseProp;
                    bdType2 = (MainEntityType) bdProp2.getComplexType();
                    properties = bdType2.getProperties();
                    for(IDataEntityProperty endBaseProp:properties) {
                        if(endBaseProp.getName().equals(baseDataPropVal)) {
                            displayName = bdProp2.getDisplayName()==null?bdProp2.getAlias():bdProp2.getDisplayName().toString();
                            String propDisplayName = endBaseProp.getDisplayName()==null?endBaseProp.getAlias():endBaseProp.getDisplayName().toString();
                            displayName=displayName+"."+propDisplayName;
                            return displayName;
                        }
                    }
                    // A base-data property with no matching child is skipped, and the remaining
                    // properties are still searched for an exact name.
                    continue;
                }
                if(baseProp.getName().equals(fieldValue)) {
                    if(baseProp.getDisplayName() != null) {
                        displayName = baseProp.getDisplayName().toString();
                    }else {
                        displayName = baseProp.getAlias();
                    }
                    return displayName;
                }
            }
            return displayName;
        }else {
            return displayName;
        }
    }

	private void initSetterField(int entryType, TableValueSetter setter, boolean sumFetch) {
		// Declares the setter columns for each entry kind, in the order assembleSingleEntryRowData
		// supplies values: fetch fields, condition fields, then sort fields.
		if(entryType == 0){
            setter.addField("field", new Object[0]);
            setter.addField("fieldname", new Object[0]);
            setter.addField("datatype", new Object[0]);
            if(sumFetch) {
                setter.addField("sumtype", new Object[0]);
            }
        }else if(entryType == 1){
        	setter.addField("conditionnumber", new Object[0]);
            setter.addField(KEY_FILTERFIELD, new Object[0]);
            setter.addField(KEY_FIELDNAME, new Object[0]);
            setter.addField(KEY_FIELDTYPE, new Object[0]);
        }else {
            setter.addField("sortfield", new Object[0]);
            setter.addField("sortfieldname", new Object[0]);
        }
	}

    private String assembleFieldId(int entryType) {
		// Names the column holding the stored alias, which setQueryFields reads to collect
		// existing fields.
		String fieldId;
		 if(entryType == 0){
	            fieldId = "field";
	        }else if(entryType == 1){
	            fieldId = KEY_FILTERFIELD;
	        }else {
	            fieldId = "sortfield";
	        }
		return fieldId;
	}

	private int assembleConditionNumberIndex(DynamicObjectCollection dyObjs) {
		// Returns one more than the highest T-number. For example, T01 and T04 give 5, and an
		// empty entry gives 1. A suffix that is not a number throws NumberFormatException.
		int index=1;
		if(SWCListUtils.isEmpty(dyObjs)) {
			return index;
		}
		for(DynamicObject dyObj:dyObjs) {
			String conditionNumber = dyObj.getString("conditionnumber");
			if(SWCStringUtils.isEmpty(conditionNumber)) {
				continue;
			}
			int objIndex=Integer.parseInt(conditionNumber.substring(1));
			if(objIndex>index) {
				index=objIndex;
			}
		}
		return index+1;
	}

    private Map<String, Map<String, String>> assemblePropertyMap() {
		// The map holds "codeMap" for field type codes and "sourceMap" for referenced entities.
		// The JSON cached by getTreeNodes is used when present, and a failed cast is logged and
		// rethrown.
		Map<String, Map<String, String>> propertyMap=new HashMap<>(16);
        try {
            String propertyMapStr = this.getPageCache().get("propertyMapStr");
            if(propertyMapStr != null) {
                propertyMap = JSONUtils.cast(propertyMapStr, Map.class);
            }
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(exception,new ErrorCode("","propertyMapStr cast error"));
        }
        // With no cache, the map is rebuilt from the current fetch source, which must then be set.
        if(propertyMap.size() == 0){
            DynamicObject baseObject = this.getModel().getDataEntity();
            DynamicObject queryObj = (DynamicObject)baseObject.get("fetchsource");
            String queryPK = queryObj.getString("id");
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);
            propertyMap = FetchDataConfigHelper.getPropertyClassMap(mainEntity.getAllEntities());
        }
		return propertyMap;
	}

	private int assembleEntryType(String actionId) {
		// Anything other than the filter or sort entry counts as the fetch-field entry, kind 0.
		int entryType;
        if(SWCStringUtils.equals(actionId, "filterentry")) {
            entryType = 1;
        }else if(SWCStringUtils.equals(actionId, "fetchsortentry")) {
            entryType = 2;
        }else {
            entryType = 0;
        }
		return entryType;
	}

	private void openFieldTreeAddForm(String entityId){
        DynamicObject baseObject = this.getModel().getDataEntity();
        DynamicObject queryObj = (DynamicObject)baseObject.get("fetchsource");
        // Without a fetch source there are no fields to list, so only a tip is shown.
        if(ObjectUtils.isEmpty(queryObj)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。", "FetchConfigEdit_13", SYSTEM_TYPE, new Object[0]));
            return;
        }
        String fieldName = "field";
        boolean showId = false;
        // Chooses the entry column used to exclude fields already chosen. Filter and fetch-field
        // trees also show primary-key fields.
        if(SWCStringUtils.equals(entityId, "fetchsortentry")){
            fieldName = "sortfield";
        }else if(SWCStringUtils.equals(entityId, "filterentry")){
            fieldName = KEY_FILTERFIELD;
            showId = true;
        } else if ("fetchfieldentry".equals(entityId)) {
            showId = true;
        }
        TreeNode fieldTreeNode = null;
        // The two date fields use a tree limited to Date leaves and exclude nothing.
        if("nearbyendfield".equals(entityId)||"nearbystartfield".equals(entityId)) {
            fieldTreeNode =  this.getTreeNodes(null, queryObj, fieldName, showId, true);
        }else {
            DynamicObjectCollection collection = this.getModel().getEntryEntity(entityId);
            fieldTreeNode =  this.getTreeNodes(collection, queryObj, fieldName, showId, false);
        }
        // If the filter removes every leaf, a tip replaces the picker.
        if(ObjectUtils.isEmpty(fieldTreeNode)){
            this.getView().showTipNotification(ResManager.loadKDString("暂无可添加字段。","FetchConfigEdit_12", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // The tree form is always opened for a single selection.
        String isMultiSelect = "false";
        this.showQueryForm(fieldTreeNode, isMultiSelect, entityId);
    }

    private TreeNode getTreeNodes(DynamicObjectCollection collection,DynamicObject queryObj,String fieldName,boolean showId,
            boolean isOnlyDateField) {
        TreeNode parentEntityFieldTreeNode;
        // Resolves a query entity to its real entity, then builds its property map and tree.
        String queryPK = queryObj.getString("id");
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);
        if(mainEntity instanceof QueryEntityType) {
            mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
        }
        Map<String, Map<String, String>> propertyMap = FetchDataConfigHelper.getPropertyClassMap(mainEntity.getAllEntities());
        try {
            // The property map is cached as JSON for assemblePropertyMap, which is why pickers
            // opened after this tree avoid rebuilding it. A serialization failure is logged and
            // rethrown.
            this.getPageCache().put("propertyMapStr", JSONUtils.toString(propertyMap));
        }catch(Exception exception) {
            logger.error(exception);
            throw new KDBizException(exception,new ErrorCode("","propertyMapStr parse error"));
        }
        parentEntityFieldTreeNode = buildTreeNodesByEntityType(mainEntity, showId);
        // Stored aliases lack the root prefix, so the prefix from the root node id is added back
        // before comparing with tree node ids.
        String rootTablePrefix = parentEntityFieldTreeNode.getId().split("\\.")[0];
        Set<String> fieldIdSet;
        // Filter conditions may repeat a field, so nothing is excluded for them; the same applies
        // when the entry is empty or absent.
        if(SWCStringUtils.equals(fieldName, KEY_FILTERFIELD) || CollectionUtils.isEmpty(collection)){
            fieldIdSet = new HashSet<>(0);
        }else{
        	fieldIdSet = new HashSet<>(collection.size());
	        for(DynamicObject dynamicObject : collection) {
	            fieldIdSet.add(rootTablePrefix + "." + dynamicObject.getString(fieldName));
	        }
        }
        
        filterFields(parentEntityFieldTreeNode, fieldIdSet, propertyMap.get("codeMap"), isOnlyDateField);
    	return parentEntityFieldTreeNode;
    }

    /**
     * 返回树形结构的第一个节点
     */
    private static TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType, boolean showId){
        // Includes primary-key fields only when showId is set, allows non-physical fields and uses
        // dynamic text. ".id" is passed as the key suffix for the tree nodes.
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(showId);
        parameter.setOnlyPhysicsField(false);
        parameter.setDynamicText(true);
        return QueryEntityParseHelper.buildBillTreeNodes(parameter, showId, ".id");
    }

    private void filterFields(TreeNode treeNode, Set<String> fieldIdSet, Map<String, String> propertyClassMap,
            boolean isOnlyDateField) {
        // 递归查找并删除已选字段子节点
        // 删除后的分支树
        List<TreeNode> parentNodeList;
        // Children are copied into copy-on-write lists so nodes can be deleted while the loops
        // iterate over them.
        treeNode.setChildren(buildCopyOnWriteTreeNode(treeNode.getChildren()));
        parentNodeList = treeNode.getChildren();
        String rootTablePrefix = treeNode.getId().split("\\.")[0];
        for(TreeNode childNode : parentNodeList) {
            childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
            for(TreeNode gradeChildNode : childNode.getChildren()) {
                doFilterFields(treeNode, childNode, gradeChildNode, fieldIdSet, rootTablePrefix, propertyClassMap,
                		isOnlyDateField);
            }
            // A top-level branch left with no children is removed, then any deeper empty branches
            // are removed by delBranchWithoutLeaf.
            if(CollectionUtils.isEmpty(childNode.getChildren())) {
                treeNode.deleteChildNode(childNode.getId());
            }
            this.delBranchWithoutLeaf(treeNode, childNode);
        }
    }

    private void showQueryForm(TreeNode entityFieldTreeNode, String isMultiSelect,String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsbs_field");
        // The tree is passed as JSON in the "treenodes" parameter. The action id becomes the
        // callback id that closedCallBack switches on.
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("ismulti", isMultiSelect);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private static List<TreeNode> buildCopyOnWriteTreeNode(List<TreeNode> nodes) {
        // Iteration works on a snapshot, so deleteChildNode during a loop does not disturb it.
        return Lists.newCopyOnWriteArrayList(nodes);
    }

    private static void doFilterFields(TreeNode grandParentNode, TreeNode parentNode, TreeNode childNode,
            Set<String> fieldIdSet, String prefix, Map<String, String> propertyClassMap, boolean isOnlyDateField) {
        // Leaves are removed when already chosen or when codeMap has no type for them. In
        // date-only mode, any leaf that is not Date is also removed. For example, with date-only
        // mode on, a text field with a known type is still removed.
        if(CollectionUtils.isEmpty(childNode.getChildren())) {
            String nodeId = childNode.getId().replace('{', ' ')
                    .replace('}', ' ').trim();
            // The codeMap key is the node id without braces and without its first segment, the
            // same rule getFieldNumber uses.
            String fieldType = propertyClassMap.get(nodeId.substring(nodeId.indexOf('.') + 1));
            if(fieldIdSet.contains(nodeId)) {
                parentNode.deleteChildNode(childNode.getId());
            }else if(fieldType == null) {
                parentNode.deleteChildNode(childNode.getId());
            }
            if(isOnlyDateField) {
                if(!"Date".equals(fieldType)) {
                    parentNode.deleteChildNode(childNode.getId());
                }
            }
            // When the last leaf goes, its parent is removed from the grandparent so no empty
            // folder remains.
            if(CollectionUtils.isEmpty(parentNode.getChildren())) {
                grandParentNode.deleteChildNode(parentNode.getId());
            }
            return;
        }
        // Non-leaf nodes recurse with a copy-on-write child list, for the same reason as in
        // filterFields.
        childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
        for(TreeNode branchNode : childNode.getChildren()) {
            doFilterFields(parentNode, childNode, branchNode, fieldIdSet, prefix, propertyClassMap, isOnlyDateField);
        }
    }

    /**
     * 树的遍历，删除没有叶子节点的分支
     * @param parentNode 父节点
     * @param node node节点
     */
    private void delBranchWithoutLeaf(TreeNode parentNode, TreeNode node) {
        // Null nodes or null child lists end the walk and are not treated as empty.
        if (Objects.isNull(node)) {
            return;
        }
        List<TreeNode> childNodes = node.getChildren();
        if (Objects.isNull(childNodes)) {
            return;
        }
        // Walks post-order: children are pruned first, so a branch whose children were all removed
        // is itself removed below.
        for (TreeNode childNoe : childNodes) {
            this.delBranchWithoutLeaf(node, childNoe);
        }
        // Only an empty list counts as no leaves; a null list means the node is a leaf.
        if (Objects.nonNull(node.getChildren()) && node.getChildren().isEmpty()) {
            parentNode.deleteChildNode(node.getId());
        }
    }

    private void validateDeleteEntry(String entityId, String calBackId) {
        // Reads the selection from the client view proxy for the given entry.
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        int[] selectRows = proxy.getEntryState(entityId).getSelectedRows();
        // With no row selected, only a tip is shown and no confirm is raised.
        if (selectRows.length <1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行，然后进行操作。", "FetchConfigEdit_11", SYSTEM_TYPE, new Object[0]));
            return;
        }else {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(calBackId, this);
            // Renames the Cancel and Yes buttons. confirmCallBack deletes the rows only on Yes.
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "EnumConfigEdit_1",SYSTEM_TYPE , new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续", "EnumConfigEdit_2", SYSTEM_TYPE, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // The message includes how many selected rows will be deleted, and the model's change
            // description is shown as detail.
            String msg = ResManager.loadKDString("删除选中的{0}条记录后将无法恢复\r\n确定要删除该记录吗？", "EnumConfigEdit_3", SYSTEM_TYPE, new Object[]{selectRows.length});
            String changeDescStr = this.getModel().getChangeDesc();
            this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            return;
        }
    }

	/**
	 * Present to satisfy BeforeF7SelectListener; no F7 filter is set here.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		
	}
}
