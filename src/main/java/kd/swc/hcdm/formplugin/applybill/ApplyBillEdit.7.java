/*
 * Adds adjustment-file rows to the "applybillent" entry of an apply bill edit form and keeps the
 * bill's modified state accurate. handleAdjFile turns a map of file versions to standard items
 * into one parameter map per pair and passes them to insertEntryData. insertEntryData checks the
 * row limit, then either hands large batches to the asynchronous path or calculates the rows,
 * fills blank fields with bill-type defaults and writes them through batchAddRow. batchAddRow
 * loads multi-basedata references in one batch per field before creating the rows. Afterwards the
 * biz-changed flags of the fields in ignoredField are cleared, and error messages are grouped by
 * adjustment file.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.google.common.collect.ImmutableSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillTypeDefValueProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener, EmbedFormListener, EntryGridSetRowDataListener {

	private static final Log LOGGER = LogFactory.getLog(ApplyBillEdit.class);
    /**
     * Entry fields whose changes must not mark the bill as modified.
     */
    private static final String[] ignoredField = {"salarystdv","salarystdv_id", "stdcoefficientv","isinpermscope","stdscmv","stdscmv_id","graderankshow"};

    /**
     * Form to show check tips on during a large add; when it is null, or closeAfterDone is set,
     * the tips go to this plugin's own view instead.
     */
    private IFormView batchSetPageView = null;
    private boolean closeAfterDone = false;

    /**
     * Outcome of one add: isAsync is true only when the rows go to the background path, and
     * errorMsgList then stays empty; otherwise it holds the messages built for the added rows.
     */
    private static class AddResult {
        private boolean isAsync = false;
        private List<String> errorMsgList = new ArrayList<>(10);

        public AddResult() {}

        public AddResult(boolean isAsync, List<String> errorMsgList) {
            this.isAsync = isAsync;
            this.errorMsgList = errorMsgList;
        }

        public boolean isAsync() {
            return isAsync;
        }

        public void setAsync(boolean async) {
            isAsync = async;
        }

        public List<String> getErrorMsgList() {
            return errorMsgList;
        }

        public void setErrorMsgList(List<String> errorMsgList) {
            this.errorMsgList = errorMsgList;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    /**
     * Keys of adjFileToItemMap are file version ids, and each key-item pair becomes one entry row;
     * for example {101:[1,2], 102:[1]} gives three rows. The row count and amount totals are
     * recalculated, and controlWizardByScm is called, even when the add went to the background
     * path.
     */
    private AddResult handleAdjFile(Map<String, Object> checkItemResult, Map<Long, List<Long>> adjFileToItemMap, Map<String, Object> batchSetParams) {
	    List<Map<String, Object>> insertParam = new ArrayList<>(10);
        Set<Long> fileVids = adjFileToItemMap.keySet();

        // One query maps every version id to its boid; a version that is not found leaves
        // "adjfile" null in its rows.
        DynamicObject[] adjFiles = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray("id,boid", new QFilter[]{new QFilter("id", "in", fileVids)});
        Map<Long, Long> fileIdMap = Arrays.stream(adjFiles).collect(Collectors.toMap(item -> item.getLong("id"),
                item2 -> item2.getLong("boid"),
                (first, second) -> first));

        DynamicObjectCollection items = (DynamicObjectCollection) this.getModel().getDataEntity().getDynamicObjectCollection("stditem");
        // Item names come first from the "stditem" collection already on the bill; a duplicate id
        // keeps its first name.
        Map<Long, String> itemName = items.stream().collect(Collectors.toMap(item -> item.getLong("fbasedataid.id"), item -> item.getString("fbasedataid" +
                ".name"), (first, second) -> first));
        // Load the names of standard items not present on the bill header
        Set<Long> allItemIds = adjFileToItemMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // Only ids without a name are loaded, so items already in "stditem" cause no extra
        // reference load.
        allItemIds.removeAll(itemName.keySet());
        if (!CollectionUtils.isEmpty(allItemIds)) {
            BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("standarditem");
            Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch((DynamicObjectType) stdItemProp.getComplexType(), allItemIds.toArray());
            stdItemObjMap.forEach((id, obj) -> itemName.put((Long) id, obj.getString("name")));
        }

		adjFileToItemMap.forEach((vid, itemList) -> {
			for (Long itemId : itemList) {
				Map<String, Object> tempMap = new HashMap<>(16);
                tempMap.put("adjfilev", vid);
				tempMap.put("adjfile", fileIdMap.get(vid));
				tempMap.put("standarditem", itemId);
                tempMap.put("standarditem.name", itemName.get(itemId));
                insertParam.add(tempMap);
            }
		});
		// A missing "checkTips" value becomes an empty list, so nothing is shown in the
		// asynchronous branch.
		List<String> checkTips = (List<String>) MapUtils.getObject(checkItemResult, "checkTips", Collections.emptyList());
        AddResult addResult = insertEntryData(insertParam, checkTips, batchSetParams);
        ApplyBillFormUtils.calPersonAndAmount(this.getView());
        controlWizardByScm();
        return addResult;
	}

    private AddResult insertEntryData(List<Map<String, Object>> param) {
        return insertEntryData(param, Collections.emptyList(), null);
    }

    private AddResult insertEntryData(List<Map<String, Object>> param, List<String> checkTips) {
        return insertEntryData(param,checkTips, null);
    }

    /**
     * Returns an empty non-async result, with nothing added, for empty input or when the row limit
     * would be exceeded.
     */
    private AddResult insertEntryData(List<Map<String, Object>> param, List<String> checkTips, Map<String, Object> batchSetParams) {
        if(CollectionUtils.isEmpty(param)) {
            return new AddResult();
        }
        DynamicObjectCollection existEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
        int maxEmployeeNum = ApplyBillPersonHelper.getMaxFileNum();
		// Counts new plus existing rows against the row limit; for example, 190 existing rows plus
		// 20 new rows with a limit of 200 gives 210, so the whole batch is refused. The employee
		// limit is only quoted in the tip here, not checked.
		if (param.size() + existEntry.size() > maxRowNum) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u786e\u4fdd\u540c\u4e00\u4e2a\u5355\u636e\u4e2d\uff0c\u4eba\u5458\u6570\u91cf\u5728{0}\u4eba\u53ca\u884c\u6570\u636e\u5728{1}\u6761\u4ee5\u5185\u3002", "ApplyBillEdit_2", "swc-hcdm-formplugin",
					new Object[] {maxEmployeeNum,maxRowNum}));
			return new AddResult();
		}
        // Large batches are added asynchronously
        if (param.size() >= ApplyBillPersonHelper.getAsyncAddAdjFileNum()) {
            String operateName = ResManager.loadKDString("\u6dfb\u52a0\u4eba\u5458","ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0]);
            String title = ResManager.loadKDString("\u6570\u636e\u6821\u9a8c\u5931\u8d25", "ApplyBillEdit_3", "swc-hcdm-formplugin", new Object[0]);
            IFormView showView = this.batchSetPageView;
            if (showView == null || this.closeAfterDone) {
                showView = this.getView();
            }
            PersonAdjHelper.showTips(checkTips, operateName, title, showView);
            handleAdjFileAsync(param, null, batchSetParams);
            return new AddResult(true, Collections.emptyList());
        }

		BillModel model = (BillModel) this.getModel();
		// Each value in calculateResult is one row's field map; these maps are changed in place
		// below and then written by batchAddRow.
		Map<String, Map<String, Object>> calculateResult = executeInsertData(param, batchSetParams);
		DynamicObject billTypeObj = model.getDataEntity().getDynamicObject("billtype");
		Map<String,String> defaultValMap=null;
		if (!SWCObjectUtils.isEmpty(billTypeObj)){
			String billTypeNumber = billTypeObj.getString("number");
			if(SWCStringUtils.isNotEmpty(billTypeNumber)){
				DynamicObjectCollection applyBillEntryColl = model.getEntryEntity("applybillent");
				DataEntityPropertyCollection applyBillEntryProp = applyBillEntryColl.getDynamicObjectType().getProperties();
				// The field keys of the entry, without "_id" suffixes, limit which bill-type
				// defaults are returned.
				Set<String> propKeySet=getEntityFieldKeyList("hcdm_applybill", "applybillent");
				Map<String, String> billTypeDefaultValMap = ApplyBillCommonHelper.getBillTypeDefaultVal(billTypeNumber, applyBillEntryProp, propKeySet);
				if(billTypeDefaultValMap!=null&&billTypeDefaultValMap.size()>0) {
					defaultValMap = billTypeDefaultValMap;
				}
			}
		}


        DynamicObjectType dynamicObjectType =  existEntry.getDynamicObjectType();
        DefaultValueCalculator defaultValueCalculator = new DefaultValueCalculator();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        if(defaultValMap != null ) {
            for (Map.Entry<String, String> entry : defaultValMap.entrySet()) {
                String fieldKey = entry.getKey();
                IDataEntityProperty iDataEntityProperty = properties.get(fieldKey);
                Object entryValue = entry.getValue();
                // Date-time defaults are resolved through DefaultValueCalculator before they are
                // copied; other defaults are copied as the stored string.
                if (iDataEntityProperty instanceof DateTimeProp) {
                    entryValue = defaultValueCalculator.getValue(iDataEntityProperty, entryValue);
                }
                for (Map.Entry<String, Map<String, Object>> subEntry : calculateResult.entrySet()) {
                    // Apply the bill type default only where the row has no value yet
                    Map<String, Object> subEntryMap = subEntry.getValue();
                    Object value= subEntryMap.get(fieldKey);
                    // A default replaces a null value and also a value whose text is "0", so a
                    // calculated zero in that field is overwritten as well.
                    if (subEntryMap != null && (value == null || SWCStringUtils.equals(value.toString(),"0"))) {
                        subEntryMap.put(fieldKey, entryValue);
                    }
                }
            }
		}

        // The filtered map only feeds the error messages; every row in calculateResult is still
        // added at batchAddRow.
        Map<String, Map<String, Object>> filtered = PersonAdjHelper.filterMsgByErrorCode(calculateResult, ImmutableSet.of(PersonAdjBizMsg.ERROR_005), true);
        String opName = ResManager.loadKDString("\u6dfb\u52a0\u4eba\u5458","ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0]);
        List<String> errorMsg = generateErrorMsgByErrorCode(filtered, getCommonParam(new AdjAutoExecuteContext.Builder().operateName(opName).build()), ImmutableSet.of(PersonAdjBizMsg.ERROR_005));
		batchAddRow(model, calculateResult);
		this.getView().updateView("applybillent");
        // Runs after the rows are written and the view is refreshed, so the flags set while
        // filling the rows are the ones cleared.
        ignoredDataChanged();
        return new AddResult(false, errorMsg);
	}

    /**
     * Clears the biz-changed flags of the ignored entry fields so they do not mark the bill as modified.
     */
    private void ignoredDataChanged() {
        // Goes over every row of the entry, old and new, not only the rows added in this call.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("applybillent");
        DataEntityPropertyCollection propertyCollection = entryEntity.getDynamicObjectType().getProperties();
        for (DynamicObject tmp : entryEntity) {
            DataEntityState dataEntityState = tmp.getDataEntityState();
            for (String field : ignoredField) {
                IDataEntityProperty property = propertyCollection.get(field);
                if (property != null) {
                    dataEntityState.setBizChanged(property.getOrdinal(), false);
                    // For multi-basedata fields the item rows carry their own flags, so ordinals 0
                    // to 2 of each item are cleared as well.
                    if (property instanceof MulBasedataProp) {
                        DynamicObjectCollection dynamicObjectCollection = tmp.getDynamicObjectCollection(property);
                        for (DynamicObject object : dynamicObjectCollection) {
                            DataEntityState mulEntityState = object.getDataEntityState();
                            mulEntityState.setBizChanged(0, false);
                            mulEntityState.setBizChanged(1, false);
                            mulEntityState.setBizChanged(2, false);
                        }
                    }
                }
            }
        }
        this.getModel().getDataChanged();
    }

	/**
	 * Collects the field keys of an entry, with any "_id" suffix removed.
	 * @param docEntityKey entity key
	 * @param entryName entry name
	 */
	private static Set<String> getEntityFieldKeyList(String docEntityKey, String entryName){
		Set<String> resultList =new HashSet<>(16);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(docEntityKey);
		DataEntityPropertyCollection properties = mainType.getProperties();
		for(IDataEntityProperty property : properties){
			if(property instanceof EntryProp){
				String entryName1 = property.getName();
				if(entryName.equals(entryName1)){
					DataEntityPropertyCollection entryProperties = ((EntryProp) property)._collectionItemPropertyType.getProperties();
					for(IDataEntityProperty entryProperty : entryProperties){
						String fileName= entryProperty.getName();
						if(fileName.contains("_id")){
							resultList.add( fileName.substring(0, fileName.indexOf("_id")));
						}else{
							resultList.add(fileName);
						}
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Rows are created in one batch and filled in the iteration order of calculateResult;
	 * newRows[i] pairs the i-th map with the i-th new row index.
	 */
	private void batchAddRow(BillModel model, Map<String, Map<String, Object>> calculateResult) {
		if (CollectionUtils.isEmpty(calculateResult)) {
			return;
		}

		// Only keys that are fields of the entry are copied, so extra keys in a row map are
		// ignored.
		EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("applybillent");
        Set<String> filedSet = entityType.getFields().keySet();
		DataEntityPropertyCollection properties = entityType.getProperties();
		Map<String, Map<Object, DynamicObject>> queryDatMap = queryMulDataMap(calculateResult);
		// All row values are set between beginInit and endInit.
		model.beginInit();

		this.getModel().getDataEntity().getDynamicObject("salaryadjscm");
		// Must run before batchCreateNewEntryRow so that the new rows take their defaults from the
		// bill type.
		setDefValueProvider();

		int[] newRows = model.batchCreateNewEntryRow("applybillent", calculateResult.size());
		int i = 0;
		for (Map.Entry<String, Map<String, Object>> entry : calculateResult.entrySet()) {
			Map<String, Object> dataMap = entry.getValue();
			int rowIndex = newRows[i];
			for (String field : filedSet) {
				Object value = dataMap.get(field);
				// A null value is skipped, so the row keeps the default it got when it was
				// created.
				if(value == null) {
					continue;
				}
				IDataEntityProperty property = properties.get(field);
				// A List value on a multi-basedata field is a list of ids, which is turned into
				// item objects using the references loaded earlier; any other value is set as it
				// is.
				if (property instanceof MulBasedataProp && value instanceof List) {
					DynamicObjectCollection mulValue = genMulBaseDataCollection((List<Object>)value,queryDatMap.getOrDefault(field, Collections.emptyMap()), (MulBasedataProp) property);
					model.setValue(field, mulValue, rowIndex);
				} else {
					model.setValue(field, value, rowIndex);
				}
			}
            i++;

		}
		model.endInit();
	}

	/**
	 * Adds a BillTypeDefValueProvider built from the current "billtype.id" only when the current
	 * provider is of another class, so calling it again for every batch adds nothing.
	 */
	private void setDefValueProvider() {
		IDefValueProvider defValueProvider = (IDefValueProvider) this.getModel().getService(IDefValueProvider.class);
		LOGGER.info("[applybill] defValueProvider class name = {} ", defValueProvider.getClass().getName());
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Make new entry rows take their defaults from the bill type
		if (!(defValueProvider instanceof BillTypeDefValueProvider)) {
			long defaultBillTypeId = dataEntity.getLong("billtype.id");
			this.getView().addService(IDefValueProvider.class, new BillTypeDefValueProvider(this.getView(), defaultBillTypeId));
		}
	}

    /**
     * Builds the error messages for the given error codes, grouped by adjustment file.
     * @param matchResult
     * @param errorCodeSet
     * @return
     */
    private List<String> generateErrorMsgByErrorCode(Map<String, Map<String, Object>> matchResult,
                                           Map<String, Object> commonParams, Set<PersonAdjBizMsg> errorCodeSet) {
        this.getModel().getDataEntity();
        Map<String, List<String>> msgResult = PersonAdjHelper.groupAndGenerateErrorMsgByErrorCode(matchResult, commonParams, "hcdm_applybill", errorCodeSet);
        Map<Integer, List<String>> msgMap = new LinkedHashMap<>();
        Map<Long, Integer> indexMap = new HashMap<>(16);
        AtomicInteger atomicInteger = new AtomicInteger(0);
        matchResult.forEach((key, dataMap) -> {
            Long tempFileId = MapUtils.getLong(dataMap,"adjfile", Long.MAX_VALUE);
            Integer index = indexMap.computeIfAbsent(tempFileId, item -> atomicInteger.getAndIncrement());
            List<String> msgs = msgMap.computeIfAbsent(index, item -> new ArrayList<>(10));
            msgs.addAll(msgResult.getOrDefault(key, Collections.emptyList()));
        });

        List<String> msgList = new ArrayList<>(10);
        // Group indexes run from 0 to one less than the counter, so the last pass of the loop only
        // finds an empty list.
        for (int i = 0; i <= atomicInteger.get(); i++) {
            msgList.addAll(msgMap.getOrDefault(i, Collections.emptyList()));
        }
        return msgList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Works the same way as generateErrorMsgByErrorCode, but filters messages by priority instead
     * of by error code. The priority is the bill's "loglevel" when the entity has that property,
     * else the BIZ_TIPS level.
     */
    private List<String> generateErrorMsg(Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParams) {
        DynamicObject entity = this.getModel().getDataEntity();
        boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
        int msgPriority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();
        if (isContainLogLevel) {
            msgPriority = entity.getInt("loglevel");
        }
        Map<String, List<String>> msgResult = PersonAdjHelper.groupAndGenerateErrorMsg(matchResult, commonParams, "hcdm_applybill", msgPriority);
        Map<Integer, List<String>> msgMap = new LinkedHashMap<>();
        Map<Long, Integer> indexMap = new HashMap<>(16);
        AtomicInteger atomicInteger = new AtomicInteger(0);
        matchResult.forEach((key, dataMap) -> {
            Long tempFileId = MapUtils.getLong(dataMap,"adjfile", Long.MAX_VALUE);
            Integer index = indexMap.computeIfAbsent(tempFileId, item -> atomicInteger.getAndIncrement());
            List<String> msgs = msgMap.computeIfAbsent(index, item -> new ArrayList<>(10));
            msgs.addAll(msgResult.getOrDefault(key, Collections.emptyList()));
        });

        List<String> msgList = new ArrayList<>(10);
        for (int i = 0; i <= atomicInteger.get(); i++) {
            msgList.addAll(msgMap.getOrDefault(i, Collections.emptyList()));
        }
        return msgList.stream().distinct().collect(Collectors.toList());
    }



    /**
	 * Loads the referenced data of all multi-basedata fields, as fieldKey - id - data.
	 * @param param
	 * @return
	 */
	private Map<String, Map<Object, DynamicObject>> queryMulDataMap(Map<String, Map<String, Object>> param) {
		BillModel model = (BillModel) this.getModel();
        EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get("applybillent");
		Map<String, Map<Object, DynamicObject>> queryDatMap = new HashMap<>(16);
		Map<String, IDataEntityProperty> fields = entityType.getFields();
		Set<String> mulBaseDataFields = fields.entrySet().stream().filter(entry -> entry.getValue() instanceof MulBasedataProp)
				.map(Map.Entry::getKey).collect(Collectors.toSet());

		// Collect ids per field
		Map<String, Set<Object>> mulBaseDataFieldIdMap = new HashMap<>(16);
		param.forEach((key, dataMap) -> {
			for (String mulBaseDataField : mulBaseDataFields) {
				Object ids = dataMap.get(mulBaseDataField);
				// Only List values are read as id lists; any other value in a multi-basedata field
				// adds no ids.
				if (!(ids instanceof List)) {
					continue;
				}
				Set<Object> idSet = mulBaseDataFieldIdMap.computeIfAbsent(mulBaseDataField, item -> new HashSet<>(16));
				idSet.addAll((List<Object>) ids);
			}
		});

		mulBaseDataFieldIdMap.forEach((field, idSet) -> {
			// A field whose id set is empty gets no entry, so later lookups for it get an empty
			// map.
			if (CollectionUtils.isEmpty(idSet)) {
				return;
			}
            MulBasedataProp mulBasedataProp = (MulBasedataProp) fields.get(field);
			Map<Object, DynamicObject> loadDataMap = model.loadReferenceDataBatch((DynamicObjectType) mulBasedataProp.getComplexType(), idSet.toArray());
			queryDatMap.put(field, loadDataMap);
		});

		return queryDatMap;
	}


	/**
	 * Returns null, not an empty collection, when there are no ids or no loaded data, and setValue
	 * then receives null. An id missing from the loaded map still gives an item, with
	 * "fbasedataid" null and "fbasedataid_id" set to that id.
	 */
	private static DynamicObjectCollection genMulBaseDataCollection(List<Object> values, Map<Object, DynamicObject> cacheDataMap,MulBasedataProp property) {
        if (CollectionUtils.isEmpty(values) || CollectionUtils.isEmpty(cacheDataMap) || property == null) {
			return null;
		}

		return values.stream().map(id -> {
			// A new item of the property's item type is created for each id, keeping the order of
			// the id list.
			DynamicObject tempObject = (DynamicObject)property.getItemType().createInstance();
			DynamicObject dynamicObject = cacheDataMap.get(id);
			tempObject.set("fbasedataid", dynamicObject);
			tempObject.set("fbasedataid_id", id);
			return tempObject;
		}).collect(Collectors.toCollection(DynamicObjectCollection::new));
	}


    private Map<String, Map<String, Object>> executeInsertData(List<Map<String, Object>> param) {
        return executeInsertData(param, null);
    }

}
