/*
 * Adds employees to a salary adjustment application bill as a background task with a progress
 * dialog. handleAdjFileAsync registers the task and opens the modal progress form. It then runs on
 * a thread pool, splitting the input into batches of 500. Each batch goes through
 * executeInsertData, which fills defaults from the bill header and runs the person-data,
 * last-adjustment, standard-table and calculation helpers in turn. After every batch,
 * updateProgress rewrites a progress bean kept as JSON in the task's custom data. Once all batches
 * are done, the collected rows are added to the bill through batchAddRow and the model cache is
 * updated.
 */
package kd.swc.hcdm.formplugin.applybill;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.entity.adjapprbill.AdjBillProgressBean;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 调薪申请单编辑页面插件
 */
public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener,
		EmbedFormListener, EntryGridSetRowDataListener {
	private static final Log LOGGER = LogFactory.getLog(ApplyBillEdit.class);

	/**
	 * When this is non-null and closeAfterDone is false, showProgressForm opens the progress
	 * dialog from this view instead of the plugin's own view.
	 */
	private IFormView batchSetPageView = null;
	/**
	 * When true, the progress dialog is always shown from the plugin's own view, even if
	 * batchSetPageView is set.
	 */
	private boolean closeAfterDone = false;

	/**
	 * Turns raw input rows into calculated entry rows. Each row is copied, id fields are
	 * normalised to Long, and header defaults are applied. The rows are then keyed by match key
	 * and passed through the PersonAdjHelper chain. The returned map is whatever
	 * PersonAdjHelper.calculate produces for those keys.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> executeInsertData(List<Map<String, Object>> param,
			Map<String, Object> batchSetParams ) {

		// Insertion order keeps rows in input order for the helpers. If two rows produce the same
		// match key, the later row replaces the earlier one's value but keeps the earlier
		// position.
		Map<String, Map<String, Object>> matchParam = new LinkedHashMap<>(16);

		BillModel model = (BillModel) this.getModel();
		Date startDate = this.getEffectiveDate();

		Date endDate = TimelineServiceHelper.getSysMaxEffEndDate();
		DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
		Long billCurrencyId = dataEntity.getLong("billcurrency.id");
		// 空值默认取单据头
		Long billScmId = dataEntity.getLong("salaryadjscm.id");

		dataEntity.getLong("exctable.id");

		dataEntity.getDate("exchangeratedate");

		String attributionType = dataEntity.getString("salaryadjrsn.attributiontype");
		Long billSalaryAdjRsnId = dataEntity.getLong("salaryadjrsn.id");
		// 定调薪侧栏批量设置获取用户手动填写的字段名
		Set<String> userFilledFields = new HashSet<>(16);
		// Whenever any batch-set value is present, "amount" is also recorded. The whole set
		// travels to the helpers inside the common parameter context.
		if (batchSetParams != null && !CollectionUtils.isEmpty(batchSetParams)) {
			userFilledFields.addAll(batchSetParams.keySet());
			userFilledFields.add("amount");// 已修改薪资步调金额的标志
		}

		for (Map<String, Object> item : param) {
			Map<String, Object> temMap = new HashMap<String, Object>(16);
			temMap.putAll(item);

			// Converting these ids to Long overwrites the copied values, so later lookups see
			// numbers even if the input held strings.
			temMap.put("adjfilev", MapUtils.getLong(item, "adjfilev"));
			temMap.put("adjfile", MapUtils.getLong(item, "adjfile"));
			temMap.put("standarditem", MapUtils.getLong(item, "standarditem"));
			// A row's own start date is kept; only rows without one get the bill's effective date.
			// The end date is always the system maximum effective end date.
			temMap.put("startdate", MapUtils.getObject(item, "startdate", startDate));
			temMap.put("enddate", endDate);
			temMap.put("currency", billCurrencyId);
			temMap.put("isinpermscope", true);
			// Batch-set values are applied after the defaults, so they override both the row's
			// values and the header defaults for any key they share.
			if (batchSetParams != null) {
				temMap.putAll(batchSetParams);
				temMap.put("_attributionType",
						MapUtils.getLong(batchSetParams, "entsalaryadjrsn.attributiontype"));
			}

			Long tempSalaryAdjRsnId = MapUtils.getLong(temMap, "entsalaryadjrsn");
			// A missing or zero reason falls back to the bill header reason and its attribution
			// type. This also overwrites any _attributionType set from the batch parameters. For
			// example, a row with entsalaryadjrsn 0 ends up carrying the header reason id.
			if (tempSalaryAdjRsnId == null || tempSalaryAdjRsnId == 0) {
				temMap.put("entsalaryadjrsn", billSalaryAdjRsnId);
				temMap.put("entsalaryadjrsn.attributiontype", attributionType);
				temMap.put("_attributionType", attributionType);
			}

			Long entSalaryScm = MapUtils.getLong(temMap, "entsalaryadjscm");
			// The scheme falls back to the header scheme only when the row and batch settings give
			// none or zero.
			if (entSalaryScm == null || entSalaryScm == 0) {
				temMap.put("entsalaryadjscm", billScmId);
			}

			String key = ApplyBillPersonHelper.genMatchKey(temMap);
			matchParam.put(key, temMap);
		}

		// This shared context carries the add-person operation name and the user-filled field set
		// to every helper call below.
		Map<String, Object> commonPram =
				this.getCommonParam(new AdjAutoExecuteContext.Builder().operateName(ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0])).userFilledFields(userFilledFields).build());

		// 查询人员有效数据，获取人员信息
		Map<String, Map<String, Object>> queryPersonDataMap = PersonAdjHelper.queryPersonData(matchParam, commonPram);

		// 查询上次定调薪
		Map<String, Map<String, Object>> lastDecAdjSalary = PersonAdjHelper.queryLastDecAdjSalary(queryPersonDataMap, commonPram);

		// 调薪合计和调前合计金额计算
		ApplyBillCommonHelper.calAmountFields(lastDecAdjSalary);

		// 匹配标准表
		Map<String, Map<String, Object>> matchResult = PersonAdjHelper.matchStdTable(lastDecAdjSalary, commonPram);

		// 批量计算
		return PersonAdjHelper.calculate(matchResult, commonPram);
	}

	/**
	 * 人员新增异步处理
	 *
	 * @param insertDataList
	 *            人员信息
	 * @param checkTips
	 *            检查
	 */
	private void handleAdjFileAsync(List<Map<String, Object>> insertDataList, List<String> checkTips) {
		// Same as the three-argument form with no batch-set values, so only header defaults apply.
		this.handleAdjFileAsync(insertDataList, checkTips, null);
	}

	/**
	 * Runs on the page thread up to the executeOnce call; everything inside the lambda runs on a
	 * pool thread. insertDataList must not be null, because its size is read before any work
	 * starts.
	 */
	private void handleAdjFileAsync(List<Map<String, Object>> insertDataList, List<String> checkTips,
			Map<String, Object> batchSetParams ) {
		IDataModel billModel = this.getModel();
		DynamicObject dataEntity = (DynamicObject) billModel.getDataEntity(true);
		dataEntity.getDynamicObjectCollection("stditem");
		String pageId = this.getView().getPageId();
		// Progress is attached to the main view's page when there is one; otherwise it falls back
		// to this page.
		String rootPageId = ObjectUtils.isEmpty(this.getView().getMainView()) ? pageId : this.getView().getMainView().getPageId();
		String bgTaskName = ResManager.loadKDString("员工定调薪申请单添加人员", "DecAdjApprovalDetailPlugin_12", "swc-hcdm-formplugin", new Object[0]);
		Map<String, Object> params = new HashMap<>(16);
		// The empty params map is filled by initProgress and then handed to the progress form as
		// its custom parameters.
		String taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hcdm_adjaddperson", bgTaskName,
				true, rootPageId, pageId, params);
		HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
		// Counts distinct non-zero adjfilev ids as the person count. For example, three rows with
		// adjfilev 5, 5 and 0 give a total of 3 and a person count of 1.
		Set<Long> adjFileVIdSet = new HashSet<>(16);
		insertDataList.forEach(dataMap -> {
			Long fileVId = MapUtils.getLong(dataMap, "adjfilev");
			if(fileVId == null || fileVId == 0){
				return;
			}
			adjFileVIdSet.add(fileVId);
		});
		int personCount = adjFileVIdSet.size();
		this.initProgress(taskId, insertDataList.size(), personCount, params);
		this.showProgressForm(params);
		// The page cache is flagged as adding people before the worker starts. Entries left from
		// an earlier add are removed.
		this.getView().getPageCache().put("CACHE_KEY_IS_ADD_PERSON_NOW", "true");
		this.getView().getPageCache().remove("changedEntryRow");
		this.getView().getPageCache().remove("CACHE_KEY_ADD_PERSON_IDS");
		// The caller's request context is captured here and set on the worker thread before any
		// service call runs.
		RequestContext ctx = RequestContext.get();

		String opName = ResManager.loadKDString("添加人员", "ApplyBillEdit_12", "swc-hcdm-formplugin", new Object[0]);
		DynamicObject entity = this.getModel().getDataEntity();
		// The message level is read from loglevel only when the bill entity has that property;
		// otherwise the business-tips level is used.
		boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
		// 默认业务提示级别
		int msgPriority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();
		if (isContainLogLevel) {
			msgPriority = entity.getInt("loglevel");
		}
		int finalMsgPriority = msgPriority;
		ThreadPools.executeOnce("GET_DO_ADD_ADJ_PERSON_POOL", () -> {
			RequestContext.copyAndSet(ctx);
			int successCount = 0;
			int failCount = 0;
			int size = insertDataList.size();
			// Fixed-size batches bound each helper call. For example, 1200 rows become batches of
			// 500, 500 and 200.
			List<List<Map<String, Object>>> partition = Lists.partition(insertDataList, 500);
			Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
			for (int i = 0; i < partition.size(); i++) {
				List<Map<String, Object>> maps = partition.get(i);
				List<String> errorMsg = new ArrayList<>(10);
				// Pre-check tips are attached only to the first batch's message list, so they are
				// reported once.
				if (i == 0 && !CollectionUtils.isEmpty(checkTips)) {
					errorMsg.addAll(checkTips);
				}
				try {
					Map<String, Map<String, Object>> tempExecuteResult =
							this.executeInsertData(maps, batchSetParams);
					// Rows whose messages carry ERROR_005 are counted as failures, and the error
					// text for them is built from those rows.
					Map<String, Map<String, Object>> errorDataMap = PersonAdjHelper.filterMsgByErrorCode(
							tempExecuteResult, ImmutableSet.of(PersonAdjBizMsg.ERROR_005), true);

					List<String> msgList =
							this.generateErrorMsgByErrorCode(errorDataMap,
									this.getCommonParam(new AdjAutoExecuteContext.Builder().operateName(opName).build()), ImmutableSet.of(PersonAdjBizMsg
                            .ERROR_005));
					result.putAll(tempExecuteResult);
					successCount += tempExecuteResult.size();
					failCount += errorDataMap.size();
					errorMsg.addAll(msgList);
				} catch (Exception ex) {
					LOGGER.error("handleAdjFileAsync error", ex);
					failCount += maps.size();
				}
				// Progress is pushed after every batch. The end flag turns true when the success
				// and failure counts together reach the input size.
				this.updateProgress(taskId, size, successCount, failCount,
						successCount + failCount == insertDataList.size(), personCount, errorMsg);
			}
			// Rows from all successful batches are added in one call after the loop, followed by a
			// cache update.
			BillModel model = (BillModel) this.getModel();
			this.batchAddRow(model, result);
			this.getModel().updateCache();

		});
	}

	/**
	 * 使用hr进度类
	 *
	 * @param taskId
	 * @param totalCount
	 * @param successCount
	 * @param failCount
	 * @param isEnd
	 * @param personCount
	 * @param errorMsg
	 */
	private void updateProgress(String taskId, int totalCount, int successCount, int failCount, boolean isEnd,
			int personCount, List<String> errorMsg) {
		TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
		Map<String, Object> customData = new HashMap<>(16);
		if (taskResult != null && taskResult.getCustomData() != null) {
			customData = taskResult.getCustomData();
		}
		AdjBillProgressBean bean = null;
		Object beanObj = customData.get("ADD_ADJ_PERSON_DATA");
		// initProgress and earlier calls store the bean as a JSON string, so it is parsed back.
		// Any other stored value is cast directly.
		if (beanObj instanceof String) {
			bean = SerializationUtils.fromJsonString((String)beanObj, AdjBillProgressBean.class);
		} else {
			bean = (AdjBillProgressBean) beanObj;
		}
		if (bean == null) {
			bean = new AdjBillProgressBean();
			bean.setTotal(totalCount);
		}
		bean.setErrorMsgList(errorMsg);
		bean.setSuccess(successCount);
		bean.setFail(failCount);
		totalCount = bean.getTotal();
		// For example, a total of 1200 with 500 successes and 250 failures leaves 450 waiting.
		bean.setWait(totalCount - successCount - failCount);
		bean.setOtherTotal(personCount);

		if (isEnd) {
			bean.setEndTime(new Date());
		}
		// With a zero total nothing is fed back, which also avoids dividing by zero.
		if (totalCount != 0) {
			double deal = successCount + failCount;
			// The percentage is truncated toward zero: 750 of 1200 gives 62.5, stored as 62.
			double progress = (deal / totalCount) * 100;
			bean.setProgress((int)progress);
			customData.put("ADD_ADJ_PERSON_DATA", SerializationUtils.toJsonString(bean));
			customData.put("taskId", taskId);
			HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, (int)progress, "", customData);
			String status = "";
			// COMPLETED is sent only when every row is counted; otherwise the status stays empty.
			if (totalCount == successCount + failCount) {
				status = "COMPLETED";
				bean.setProgress(100);
			}
			HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, status, "", customData);
		}
	}

	/**
	 * Opens the modal hcdm_addadjprogress form using the task's custom data, which holds taskId
	 * and the JSON bean. The close callback is registered under this class name with the id
	 * CALLBACK_CLOSE_ASYNC_ADD_PERSON.
	 */
	public FormShowParameter showProgressForm(Map<String, Object> customParams) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("hcdm_addadjprogress");
		fsp.setCustomParams(customParams);
		fsp.setCustomParam("ADD_ADJ_PERSON_DATA", customParams.get("ADD_ADJ_PERSON_DATA"));
		fsp.setCloseCallBack(new CloseCallBack(ApplyBillEdit.class.getName(), "CALLBACK_CLOSE_ASYNC_ADD_PERSON"));

		IFormView showView = this.batchSetPageView;
		if (showView == null || this.closeAfterDone) {
			showView = this.getView();
		}
		showView.showForm(fsp);
		return fsp;
	}

	/**
	 * Writes a starting bean into customData, with every row waiting and progress 0. It then
	 * reports zero progress and an empty status so the progress form has data as soon as it opens.
	 * The same map is returned and later reused by showProgressForm.
	 */
	private Map<String, Object> initProgress(String taskId, int total, int peronCount, Map<String, Object> customData) {
		AdjBillProgressBean bean = new AdjBillProgressBean();
		bean.setStartTime(new Date());

		bean.setTotal(total);
		bean.setWait(total);
		bean.setProgress(0);
		bean.setOtherTotal(peronCount);
		customData.put("ADD_ADJ_PERSON_DATA", SerializationUtils.toJsonString(bean));
		customData.put("taskId", taskId);
		HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, "", customData);
		HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, "", "", customData);
		return customData;
	}

	/**
	 * Builds warning texts in a fixed order. First come items missing from a file's salary scheme,
	 * then items already on the entry, then files with nothing left to add. It stops as soon as
	 * the list exceeds 100 entries, so at most 101 are returned. Files or items without a loaded
	 * object are logged and skipped.
	 */
	private List<String> assembleTipMessage(Map<Object, DynamicObject> partFileObjMap,
			Map<Long, List<Long>> notExistStdScmTipsMap, List<Long> allExistTipsList,
			Map<Long, List<Long>> duplicateFileItemMap, Map<Object, DynamicObject> stdItemObjMap,
			Map<Long, Set<String>> itemIdOfStdScmMap, Set<Long> billStdItemIdSet) {
		List<String> tipsMessageList = new ArrayList<>(10);
		LOGGER.debug("notExistStdScmTipsMap = {}", SerializationUtils.toJsonString(notExistStdScmTipsMap));
		for (Map.Entry<Long, List<Long>> entry : notExistStdScmTipsMap.entrySet()) {
			Long adjFileId = entry.getKey();
			DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
			if (adjFileDy == null) {
				LOGGER.error("adjFileId = {} ,adjFileDy is null", new Object[] { adjFileId });
				continue;
			}
			String adjFileNumber = adjFileDy.getString("number");
			String personName = adjFileDy.getString("employee.name");
			String employeeNumber = adjFileDy.getString("employee.empnumber");
			List<Long> itemList = entry.getValue();
			for (Long itemId : itemList) {
				DynamicObject obj = stdItemObjMap.get(itemId);
				if (obj == null) {
					LOGGER.error("itemId = {} ,itemDy is null", new Object[] { itemId });
					continue;
				}
				tipsMessageList.add(ResManager.loadKDString(
						"档案编号（{0}）：{1}（{2}）的薪酬体系未包含或薪酬体系应用范围未设置“{3}”。", "ApplyBillEdit_5", "swc-hcdm-formplugin", new Object[] {
								adjFileNumber, personName, employeeNumber, obj.getString("name")
				}));
				if (tipsMessageList.size() > 100) {
					return tipsMessageList;
				}
			}
		}

		for (Map.Entry<Long, List<Long>> entry : duplicateFileItemMap.entrySet()) {
			Long adjFileId = entry.getKey();
			DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
			if (adjFileDy == null) {
				LOGGER.error("adjFileId = {} ,adjFileDy is null", new Object[] { adjFileId });
				continue;
			}
			String adjFileNumber = adjFileDy.getString("number");
			String personName = adjFileDy.getString("employee.name");
			String employeeNumber = adjFileDy.getString("employee.empnumber");
			List<Long> itemList = entry.getValue();
			for (Long itemId : itemList) {
				DynamicObject obj = stdItemObjMap.get(itemId);
				if (obj == null) {
					LOGGER.error("itemId = {} ,itemDy is null", new Object[] { itemId });
					continue;
				}
				tipsMessageList.add(ResManager.loadKDString(
						"档案编号（{0}）：{1}（{2}）的定调薪项目“{3}”已添加至分录中，不可重复添加。", "ApplyBillEdit_21", "swc-hcdm-formplugin", new Object[] {
								adjFileNumber, personName, employeeNumber, obj.getString("name")
				}));
				if (tipsMessageList.size() > 100) {
					return tipsMessageList;
				}
			}
		}

		// Files without a standard scheme, or whose scheme maps to no items, produce no message.
		for (Long adjFileId : allExistTipsList) {
			DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
			if (adjFileDy == null) {
				LOGGER.error("adjFileId = {} ,adjFileDy is null", new Object[] { adjFileId });
				continue;
			}
			long stdScmId = adjFileDy.getLong("stdscm.id");
			if (stdScmId == 0) {
				continue;
			}

			Set<String> stdScmToStructAndItemSet = itemIdOfStdScmMap.get(stdScmId);
			if (stdScmToStructAndItemSet == null || stdScmToStructAndItemSet.size() == 0) {
				continue;
			}
			// Each scheme entry is split on "#" and its second part is parsed as the item id. A
			// value such as "7#42" yields 42.
			Set<Long> allStdScmItemIds = stdScmToStructAndItemSet.stream()
					.map(item -> Long.parseLong(item.split("#")[1])).collect(Collectors.toSet());
			// The message is added when the bill has no items yet, or when the bill already holds
			// every item of the file's scheme. Any other file is skipped.
			if (!CollectionUtils.isEmpty(billStdItemIdSet) && !billStdItemIdSet.containsAll(allStdScmItemIds)) {
				continue;
			}
			String adjFileNumber = adjFileDy.getString("number");
			String personName = adjFileDy.getString("employee.name");
			String employeeNumber = adjFileDy.getString("employee.empnumber");
			tipsMessageList.add(ResManager.loadKDString(
					"档案编号（{0}）：{1}（{2}）薪酬体系下所包含的定调薪项目已添加至定调薪明细信息中，暂无可添加的定调薪项目。", "ApplyBillEdit_15",
					"swc-hcdm-formplugin", new Object[] {adjFileNumber, personName, employeeNumber}));
			if (tipsMessageList.size() > 100) {
				return tipsMessageList;
			}
		}
		return tipsMessageList;
	}

	/**
	 * Fills cacheAdjItemMap with id and name rows from hsbs_standarditem. Only ids not already
	 * cached are loaded, and no query is made when all are present.
	 */
	private void queryAdjItemInfo(Set<Long> stdScmToItemSet, Map<Long, DynamicObject> cacheAdjItemMap) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_standarditem");
		Set<Long> queryItemIdSet = new HashSet<>(stdScmToItemSet.size());

		for (Long itemId : stdScmToItemSet) {
			if (cacheAdjItemMap.get(itemId) == null) {
				queryItemIdSet.add(itemId);
			}
		}
		if (queryItemIdSet.size() == 0) {
			return;
		}
		QFilter filter = new QFilter("id", "in", queryItemIdSet);
		DynamicObjectCollection adjItemColl =
				helper.queryOriginalCollection("id,name", new QFilter[] {filter});
		for (DynamicObject adjItemDy : adjItemColl) {
			cacheAdjItemMap.put(adjItemDy.getLong("id"), adjItemDy);
		}
	}
}
