/*
 * Backs the edit page of a single pay-setting or pay-adjustment record: it filters the F7 pickers,
 * keeps fields enabled or hidden to suit the chosen data, and reacts to field edits by re-running
 * matching and amount calculation. Every calculation path snapshots the page with
 * collectCurrentData into a one-entry map, passes that map through the PersonAdjHelper steps, and
 * writes the results back to the model and view. Add-new pages use the step pipeline in
 * executeSteps, while edits to existing records use the local recalcAmountFields. Saving is
 * guarded by two confirmation dialogs that talk to each other through the FLAG_CONFIRM_CHANGE
 * page-cache entry.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.swc.hcdm.common.dto.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.dto.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.sdk.swc.hcdm.common.enums.AdjfileNotFoundErrorEnum;
import kd.sdk.swc.hcdm.common.enums.OverStandardEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.domain.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.business.domain.decadj.last.DecAdjIsNeedLastSalaryHelper;
import kd.swc.hcdm.business.domain.decadjrecord.DecAdjRecordHelper;
import kd.swc.hcdm.common.applybill.entity.AdjAutoExecuteContext;
import kd.swc.hcdm.common.applybill.enums.AdjBizEntityType;
import kd.swc.hcdm.common.applybill.enums.AdjStep;
import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgLevel;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hcdm.common.applybill.helper.DecAdjFieldManager;
import kd.swc.hcdm.common.constants.DecAdjRecordConstants;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hcdm.common.entity.OpResultEntity;
import kd.swc.hcdm.common.entity.PersonAdjErrorEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.MapUtils;

/**
 * @description: 定调薪记录动态表单公共插件扩展类
 */
public final class DecAdjRecordFileCommonEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
	/**
	 * Used only by fillInfoFromAdjFile, which logs here when the referenced pay-structure record
	 * cannot be found.
	 */
	Log logger = LogFactory.getLog(DecAdjRecordFileCommonEdit.class);
	/**
	 * Resource project name passed to ResManager.loadKDString for most of the localized messages
	 * built in this class.
	 */
	private static final String  SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";
	/**
	 * Callback id of the confirm box raised when an existing pay-adjust reason is replaced.
	 * confirmCallBack switches on it to either apply the change or restore the old value.
	 */
	private static final String CONFIRM_CALLBACKID_CHANGE_SALARYADJRSN = "CHANGE_SALARYADJRSN";
	/**
	 * Close-callback id of the over-standard confirmation form. closedCallBack stores it under
	 * FLAG_CONFIRM_CHANGE so the next save skips that check.
	 */
	private static final String CALLBACKID_NOEXCESSCONTROL = "CALLBACKID_NOEXCESSCONTROL";
	/**
	 * Close-callback id of the file-version-changed confirmation form. It follows the same flag
	 * mechanism as CALLBACKID_NOEXCESSCONTROL, but weakCheckFileVerChange is the method that
	 * consumes it.
	 */
	private static final String CALLBACKID_FILEVERCHANGED = "CALLBACKID_FILEVERCHANGED";
	/**
	 * Page-cache key holding the callback id of the dialog the user last confirmed. Each weak
	 * check on save reads it, and removes it only when the id is its own.
	 */
	private static final String FLAG_CONFIRM_CHANGE = "flag_confirm_change";
    /**
     * Toolbar item key checked in beforeItemClick. A click on it turns off the timeline
     * confirmation before the save operation runs.
     */
    private static final String KEY_BAR_SAVE = "bar_save";
    /**
     * Key of the single entry in every match map built here. setEntryValueByMap pairs the page's
     * data entity with this same key, so executeSteps must use it rather than a random id.
     */
    private static final String MATCH_KEY = "MATCH_KEY";

    /**
     * Output fields written back by onCalculateFieldsChanged after the recalc and calculate steps.
     * Fields outside this set keep their page values even if the helpers change them in the map.
     */
    private static final Set<String> CALCULATE_FIELDS = ImmutableSet.of(
            "salarypercent",
            "salaryseeprate",
            "overstandardtype",
            "actualamount",
            "actualrange",
            "amount"
    );

	/**
	 * 注册监听
	 */
	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin as the F7 filter for the five basedata pickers handled in
		// beforeF7Select, and listens to the tbmain toolbar so beforeItemClick sees the save
		// button.
		super.registerListener(e);
		BasedataEdit standardItemEdit = this.getControl("standarditem");
		standardItemEdit.addBeforeF7SelectListener(this);
		BasedataEdit salaryGradeEdit = this.getControl("salarygrade");
		salaryGradeEdit.addBeforeF7SelectListener(this);
		BasedataEdit salaryRankEdit = this.getControl("salaryrank");
		salaryRankEdit.addBeforeF7SelectListener(this);
		BasedataEdit adjRsnEdit = this.getControl("salaryadjustrsn");
		adjRsnEdit.addBeforeF7SelectListener(this);
		BasedataEdit empGroupEdit = this.getControl("empgroup");
		empGroupEdit.addBeforeF7SelectListener(this);
		addItemClickListeners(new String[]{"tbmain"});

	}

	/**
	 * Defaults are filled only on a new page. The display setup that follows runs in every status,
	 * so reopened records get the same field visibility, over-standard styling and grade/rank
	 * enablement.
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
			initParam();
		}
		initPageByAttrType(false);
		initOverStandDisplay();
		initPageByMatchType();
	}

    /**
     * The save button has to go through this hook before beforeDoOperation. That way a toolbar
     * save runs with the "enableOpConfirm" cache flag already set to "false".
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
	    super.beforeItemClick(evt);
        if (KEY_BAR_SAVE.equals(evt.getItemKey())) {
            disableTimeLineOpConfirm();
        }
    }

    /**
     * Runs the two weak checks before every save. A save that is already cancelled is left alone.
     * If the over-standard check cancels the save, the file-version check is skipped so only one
     * dialog shows at a time.
     */
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		//保存
		if ("save".equals(opKey)) {
			if (args.isCancel()) {
				return;
			}

			this.weakCheckOverStandard(args);
			if(!args.isCancel()){
				//若超标，由前面处理过了；若不超标再检测版本变化
				this.weakCheckFileVerChange(args);
			}
			//设置保存调用者
			formOperate.getOption().setVariableValue("invoker", "page");
		}
	}

	/**
	 * Reacts only when an operation succeeds. A save refreshes the page from the stored record.
	 * The two "donothing" operations act as button hooks: one runs a manual
	 * person-update-and-match (isAuto false), the other a stand-alone calculation.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args){
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		if ("save".equals(opKey)
				&& args.getOperationResult()!=null
				&& args.getOperationResult().isSuccess()) {
			getView().invokeOperation("refresh");
		}
		if ("donothing_update_and_match".equals(opKey)
				&& args.getOperationResult()!=null
				&& args.getOperationResult().isSuccess()) {
			updatePersonInfoAndMatch(false);
		}
		else if("donothing_cal".equals(opKey)
				&& args.getOperationResult()!=null
				&& args.getOperationResult().isSuccess()){
			calculateAndFillResult();
		}
	}

	/**
	 * F7过滤
	 * @param event
	 */
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Reads all filter inputs up front from the current entity. Empty basedata fields read as
		// 0 through getLong, so each DecAdjRecordHelper filter builder receives 0 rather than null
		// when nothing is chosen.
		IDataEntityProperty property = event.getProperty();
		String name = property.getName();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		long stdTableId = dataEntity.getLong("salarystdv.id");
		String matchType = dataEntity.getString("matchtype");
		long standardItemId = dataEntity.getLong("standarditem.id");
		long gradeId = dataEntity.getLong("salarygrade.id");
		String gradeRankRangeJson = dataEntity.getString("graderankrange");
		long orgId = dataEntity.getLong("hcdmorg.id");
		long countryId = dataEntity.getLong("country.id");
		long stdScmVId = dataEntity.getLong("stdscmv.id");
		switch (name){
			//薪酬项目过滤
			case "standarditem":
				long salaryStructId = dataEntity.getLong("salarystructure.id");
				//薪酬项目应用范围
				String applyScope = DecAdjRecordHelper.getStdScmItemApplicationScope(this.getView().getFormShowParameter().getStatus());
				event.getCustomQFilters().add(DecAdjRecordHelper.getStandardItemFilter(salaryStructId, stdScmVId, orgId, applyScope));
				break;
			//职级过滤
			case "salarygrade":
				event.getCustomQFilters().add(DecAdjRecordHelper.getSalaryGradeFilter(matchType, stdTableId, standardItemId, gradeRankRangeJson, orgId, stdScmVId,countryId));
				break;
			//职等过滤
			case "salaryrank":
				event.getCustomQFilters().add(DecAdjRecordHelper.getSalaryRankFilter(matchType, stdTableId, standardItemId, gradeRankRangeJson, gradeId, orgId, stdScmVId,countryId));
				break;
			//调薪原因
			case "salaryadjustrsn":
				//状态为已审核
				QFilter filter = new QFilter("status", "=", "C");
				//可用
				filter.and("enable", "=", "1");
				QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryadjustrsn",
						Long.valueOf(dataEntity.getLong("adjfile.org.id")));
				if (baseDataFilter != null) {
					event.getCustomQFilters().add(baseDataFilter);
				}
				event.getCustomQFilters().add(filter);
				break;
			//人员组
			case "empgroup":
				// Employee groups are limited to the ids the remote service returns for the "hcdm"
				// application, passed as an "in" filter on id.
				List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss",
						"IHBSSService","getEmpgroupByAppNumber",new Object[]{"hcdm"});
				QFilter qFilter=new QFilter("id","in",empgoupIds);
				event.getCustomQFilters().add(qFilter);
				break;
			default:
				break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Dispatches on the changed field. matchtype is read before the switch because
		// onSalaryRankChanged needs it. Most branches treat add-new pages (step pipeline)
		// differently from existing records (local recalculation).
		String name = args.getProperty().getName();
		String matchType = (String) getModel().getValue("matchtype");
		switch (name){
			//生效日期变化触发
			case "startdate":
				// A cleared start date does nothing. On a new page the full re-query replaces the
				// lighter last-record update; the break keeps updateLastRecordAndMatch from also
				// running.
				if (args.getChangeSet()[0].getNewValue() != null) {
					if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
						this.onStartDateChangedWhenAddNew();
						break;
					}
					this.updateLastRecordAndMatch();
				}
				break;
			//薪酬项目变化
			case "standarditem":
				//薪酬项目变化后，清空一些字段
				this.handleAfterStandardItemChange();
				break;
			//调薪原因变化
			case "salaryadjustrsn":
				//调薪原因改变时
				this.showChangeSalaryAdjRsnConfirm(args);
				break;
			//参与计算字段改变
			case "actualrange":
			case "actualamount":
			case "amount":
			case "preamount":
			{
			    // On existing records the local recalculation needs the value before the edit. By
			    // the time this handler runs, the model already holds the new value, so the old
			    // one can only come from the change set.
			    if (isAdd()) {
		            this.onCalculateFieldsChanged(args, name);
			    } else {
                    Object oldValue = args.getChangeSet()[0].getOldValue();
                    this.recalcAmountFields(name, oldValue, true);
			    }
				break;
			}
			//职级或职等变化时，要重新匹配薪酬标准
			case "salarygrade": {
			    if (this.isAdd()) {
			        this.onSalaryGradeChanged(args);
			    }
			    break;
			}
			case "salaryrank": {
			    if (this.isAdd()) {
			        this.onSalaryRankChanged(args, matchType);
			    }
			    break;
			}
			//超标管控和超标类型变化时
			case "overstandardtype":
			case "excesscontrol":
				initOverStandDisplay();
				break;
			case "matchtype":
				this.initPageByMatchType();
				break;
            // A change to any standard boundary makes the stored percentile, penetration rate and
            // over-standard type stale, so all three are cleared.
            case "intervalmax":
            case "intervalmin":
            case "stdmiddlevalue":
				this.clear3FieldOfCalc();
				break;
            case "adjfile":
        default:
			break;
		}
	}

	/**
	 * Runs recalc then calculate; executeSteps fixes that order whatever the EnumSet holds.
	 * Results are written even if errors occur, but only the CALCULATE_FIELDS set is written back.
	 * The three listed messages are lowered so they do not block the update. The trigger field
	 * tells the helpers which amount the user edited.
	 */
	private void onCalculateFieldsChanged(PropertyChangedArgs args, String name) {
	    this.executeSteps(
	            EnumSet.of(
	                    AdjStep.FIVE_CALCULATE,
                        AdjStep.FOUR_RECALC_AMOUNT
                    ),
	            new AdjAutoExecuteContext.Builder()
                    .setValueOnError(true)
                    .ignoreErrorMessages(
                            ImmutableSet.of(
                                    PersonAdjBizMsg.ERROR_013,
                                    PersonAdjBizMsg.ERROR_012,
                                    PersonAdjBizMsg.ERROR_014
                            )
                    )
                    .changeSourceField(name)
                    .showSuccessMessage(false)
                    .triggerField(name)
                    .updateFields(CALCULATE_FIELDS)
                    .build()
        );
	}

    /**
     * Re-matches the standard amount after a rank is chosen. This happens only for the
     * person-property and standard-data-value match types, and only when the new rank is non-null.
     * Grade and rank are passed as user-filled, so processUserFilledFields-style 0-to-null
     * handling applies to them. Amount is the trigger for the follow-on recalculation.
     */
    private void onSalaryRankChanged(PropertyChangedArgs args, String matchType) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        if (DecAdjRecordConstants.MatchType.PERSON_PROP.equals(matchType) ||
                DecAdjRecordConstants.MatchType.STD_DATA_VALUE.equals(matchType)) {
            if (this.isAdd()) {
                this.executeSteps(
                        EnumSet.of(
                                AdjStep.THREE_SUB_MATCH_STD_AMOUNT,
                                AdjStep.FOUR_RECALC_AMOUNT,
                                AdjStep.FIVE_CALCULATE
                        ),
                        new AdjAutoExecuteContext.Builder()
                                .setValueOnError(true)
                                .ignoreErrorMessages(ImmutableSet.of(
                                        PersonAdjBizMsg.ERROR_013,
                                        PersonAdjBizMsg.ERROR_012,
                                        PersonAdjBizMsg.ERROR_014))
                                .changeSourceField("salaryrank")
                                .showSuccessMessage(false)
                                .userFilledFields(ImmutableSet.of(
                                        "salarygrade",
                                        "salaryrank"
                                ))
                                .triggerField("amount")
                                .build()
                );
                // The add-new branch returns here, so autoMatchAmountInfo is reached only when the
                // page is not in ADDNEW status.
                return;
            }
		    this.autoMatchAmountInfo();
        }
    }

    /**
     * For the person-property and standard-data-value match types, a grade change invalidates the
     * rank and every value derived from the old grade. Those are cleared first, and then the rank
     * picker is enabled according to isusesalaryrank.
     */
    private void onSalaryGradeChanged(PropertyChangedArgs args) {
        // 进入金额联动计算流程
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String matchType = dataEntity.getString("matchtype");
        if (DecAdjRecordConstants.MatchType.PERSON_PROP.equals(matchType) ||
                DecAdjRecordConstants.MatchType.STD_DATA_VALUE.equals(matchType)) {
            model.setValue("salaryrank", null);
            model.setValue("intervalmax", null);
            model.setValue("intervalmin", null);
            model.setValue("stdmiddlevalue", null);
            model.setValue("salarypercent", null);
            model.setValue("salaryseeprate", null);

            // A grade cleared to null leaves the rank disabled and skips matching.
            if (args.getChangeSet()[0].getNewValue() != null) {
                // isusesalaryrank is unboxed directly, so a null value here throws; it is expected
                // to be filled by an earlier match.
                Boolean isUseSalaryRank = (Boolean) model.getValue("isusesalaryrank");
                if (isUseSalaryRank) {
                    this.getView().setEnable(Boolean.TRUE, "salaryrank");
                } else {
                    this.getView().setEnable(Boolean.FALSE, "salaryrank");
                }

                // 关联联动
		        if (this.isAdd()) {
                    // The fields written back are exactly the outputs DecAdjFieldManager declares
                    // for the three steps run. Output fields of other steps on the page are left
                    // unchanged.
                    this.executeSteps(
                            EnumSet.of(
                                    AdjStep.THREE_SUB_MATCH_STD_AMOUNT,
                                    AdjStep.FOUR_RECALC_AMOUNT,
                                    AdjStep.FIVE_CALCULATE
                            ),
                            new AdjAutoExecuteContext.Builder()
                                    .setValueOnError(true)
                                    .ignoreErrorMessages(ImmutableSet.of(
                                            PersonAdjBizMsg.ERROR_013,
                                            PersonAdjBizMsg.ERROR_012,
                                            PersonAdjBizMsg.ERROR_014))
                                    .changeSourceField("salarygrade")
                                    .showSuccessMessage(false)
                                    .updateFields(
                                            new DecAdjFieldManager().outputsOf(
                                                    AdjStep.THREE_SUB_MATCH_STD_AMOUNT,
                                                    AdjStep.FOUR_RECALC_AMOUNT,
                                                    AdjStep.FIVE_CALCULATE
                                            ).toSet()
                                    )
                                    .triggerField("amount")
                                    .userFilledFields(ImmutableSet.of(
                                            "salaryrank",
                                            "salarygrade"
                                    ))
                                    .build()
                    );
		        } else {
                    this.autoMatchAmountInfo();
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, "salaryrank");
            }
        }
    }

    /**
     * True when the form was opened in ADDNEW status. This status picks between the step pipeline
     * and local recalculation, and decides the appScope sent to the helpers.
     */
    private boolean isAdd() {
	    return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    /**
	 * 确认回调
	 * @param event
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only the adjust-reason confirm is handled. Yes applies the change with the
		// dependent-field clearing. Any other answer restores the serialized old reason in init
		// mode so the restore does not raise the confirm again. The cached copy is dropped in both
		// branches.
		MessageBoxResult result = event.getResult();
		IPageCache pageCache = this.getPageCache();
		String callBackId = event.getCallBackId();
		//调薪原因改变
		switch (callBackId) {
			case CONFIRM_CALLBACKID_CHANGE_SALARYADJRSN:
				if (MessageBoxResult.Yes.equals(result)) {
					initPageByAttrType(true);
				}
				else {
					//点击取消不变更
					String oldDyStr = pageCache.get("oldSalaryAdjRsn");
					// With no cached old reason there is nothing to restore, and the method
					// returns before the cache removal below.
					if(Strings.isNullOrEmpty(oldDyStr)){
						return;
					}
					DynamicObject oldDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(oldDyStr);
					AbstractFormDataModel model = (AbstractFormDataModel)getModel();
					model.beginInit();
					this.getModel().setValue("salaryadjustrsn", oldDy);
					model.endInit();
					this.getView().updateView("salaryadjustrsn");
				}
				//新值已经被更新了，就不用缓存了
				pageCache.remove("oldSalaryAdjRsn");
				break;
		default:
				break;
		}
	}

	/**
	 * Both confirmation forms return Boolean true on confirm. In that case the dialog's id is
	 * stored as the confirmation flag and save is invoked again. On the repeated save the matching
	 * weak check sees the flag and lets the operation through.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		switch (actionId) {
			case CALLBACKID_NOEXCESSCONTROL:
			case CALLBACKID_FILEVERCHANGED:
				Object returnData = event.getReturnData();
				if ((returnData instanceof Boolean && (Boolean) returnData)) {
				    this.disableTimeLineOpConfirm();

				    this.getPageCache().put(FLAG_CONFIRM_CHANGE, actionId);
				    this.getView().invokeOperation("save");
                }
		    default:
		        break;
        }
	}

	/**
	 * 匹配方式变化影响页面字段的可编辑性
	 */
	private void initPageByMatchType() {
		// Grade needs a match type to be editable, and rank additionally needs isusesalaryrank.
		// The block after it overrides both: records without a file version, or imported with the
		// INIT data source, always allow grade and rank input.
		if (SWCStringUtils.isEmpty(this.getModel().getDataEntity().getString("matchtype"))) {
			this.getView().setEnable(Boolean.FALSE, "salarygrade");
			this.getView().setEnable(Boolean.FALSE, "salaryrank");}
		 else {
			this.getView().setEnable(Boolean.TRUE, "salarygrade");
			//只有职级可以选择的时候，才能选职等
			if(this.getModel().getDataEntity().getBoolean("isusesalaryrank")) {
              this.getView().setEnable(Boolean.TRUE, "salaryrank");
			}
		}

		//没有档案版本的记录或初始化数据，职级和职等可输入
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject adjFile = (DynamicObject) dataEntity.get("adjfilev");
		String dataSource = dataEntity.getString("datasource");

		if( adjFile == null || DecAdjRecordDataSourceEnum.INIT.getCode().equals(dataSource)){
			this.getView().setEnable(Boolean.TRUE,
					new String[]{"salarygrade", "salaryrank"});
		}
	}

	/**
	 * 清空薪酬百分位、渗透率和超标类型
	 */
	private void clear3FieldOfCalc() {
		// Clears the three outputs of the calculate step. Callers use it whenever an input to that
		// calculation changes, so stale percentile or over-standard results are never shown.
		this.getModel().setValue("salarypercent", null);
		this.getModel().setValue("salaryseeprate", null);
		this.getModel().setValue("overstandardtype", null);
	}

	/**
	 * 匹配计算
	 */
	private void autoMatchAmountInfo() {
		// Matches standard amounts for the current page data and fills amount, currency and
		// intervals from the map. The OpResultEntity collects messages but is not shown
		// afterwards.
		Map<String, Object> currentDataMap = collectCurrentData();
		OpResultEntity opResult = new OpResultEntity();
		DecAdjRecordHelper.matchAmountInfo(currentDataMap, opResult);
		fillMatchAmountInfo(currentDataMap);
	}

	/**
	 * 填充默认值和锁定字段
	 */
	private void initParam() {
		// Applies defaults and then the initial locks. setDataChanged(false) must come last so the
		// default values set just before it are not reported as edits.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		setDefaultValue(model, view);
		setDefaultLock(view);
		//默认值不算作数据修改
		model.setDataChanged(false);
	}

	/**
	 * The file stays selectable only while empty, so a file passed in from the parent page is
	 * locked. Pay items need both a file version and a start date. The amount and grade/rank
	 * fields need both a pay item and a start date.
	 */
	private void setDefaultLock(IFormView view) {
		if (this.getModel().getValue("adjfile") == null) {
			view.setEnable(true, "adjfile");
		} else {
			view.setEnable(false, "adjfile");
		}
		//选择了档案和生效日期，薪酬项目可以输入
		if (this.getModel().getValue("adjfilev") == null
				|| this.getModel().getValue("startdate") == null) {
			this.getView().setEnable(false, "standarditem");
		} else {
			this.getView().setEnable(true, "standarditem");
		}
		//选择了薪酬项目，薪酬调整的子项才可以输入
		if (this.getModel().getValue("standarditem") == null
				|| this.getModel().getValue("startdate") == null) {
			this.getView().setEnable(false, new String[]{"salarygrade", "salaryrank",
					"amount",
					"actualamount", "actualrange"});
		} else {
			this.getView().setEnable(true, new String[]{"salarygrade", "salaryrank",
					"amount",
					"actualamount", "actualrange"});
		}
	}

	/**
	 * 一些默认值
	 * @param model
	 * @param view
	 */
	private static void setDefaultValue(IDataModel model, IFormView view) {
		// The adjustment file id is taken from the parent page's cache as a numeric string, and
		// only when this page has no file yet. A missing end date defaults to the timeline's
		// maximum end date. The data source is always overwritten with ADD_NEW.
		IFormView parentView = view.getParentView();
		if (parentView != null && model.getValue("adjfile") == null) {
			String adjFileIdStr = parentView.getPageCache().get("adjfile");
			if (!SWCStringUtils.isEmpty(adjFileIdStr)) {
				model.setValue("adjfile", Long.valueOf(adjFileIdStr));
			}
		}
		if (model.getValue("enddate") == null) {
			model.setValue("enddate", TimelineServiceHelper.getSysMaxEffEndDate());
		}
		//新增的记录数据来源为新增
		model.setValue("datasource", DecAdjRecordDataSourceEnum.ADD_NEW.getCode());

	}

	/**
	 * 更新个人信息和匹配
	 * @param isAuto
	 */
	private boolean updatePersonInfoAndMatch(boolean isAuto) {
		// Matches file, file version, person data, last salary and standard for the page, then
		// fills the page from the results. isAuto=true drives the version from the person data and
		// also recalculates amounts. isAuto=false queries the version directly and shows messages
		// with success text. Returns false whenever a step reports an error.
		Map<String, Object> currentDataMap = this.collectCurrentData();
		currentDataMap.put("_isautomatic", isAuto);
		OpResultEntity opResult = new OpResultEntity();

		Map<String, Map<String, Object>> matchParam = new HashMap<>(16);
		String uuid = MATCH_KEY;
		matchParam.put(uuid, currentDataMap);
		Map<String, Object> commonParams = getCommonParams(ResManager.loadKDString("更新人员信息及匹配",
				"DecAdjRecordPlugin_3", SWC_HCDM_FORMPLUGIN, new Object[0]));

		//未选择档案时，先匹配档案
		Long adjFileBoid = MapUtils.getLong(currentDataMap, "adjfile");
		// collectCurrentData stores 0L for an empty basedata field, so both null and 0 mean no
		// file is chosen. The file is then matched first.
		if (adjFileBoid == null || adjFileBoid == 0L) {
			Map<String, List<DynamicObject>> matchFileBoIdResult = PersonAdjHelper.matchFileBoid(matchParam, commonParams);
			if (checkContainError(currentDataMap) || matchFileBoIdResult.get(uuid) == null
					|| matchFileBoIdResult.get(uuid).isEmpty()) {
				// A failed or empty file match resets the error list and step results in the data
				// map to empty collections. Otherwise the first matched file's id becomes the
				// "adjfile" used by later steps.
				currentDataMap.put("_errorMsgList", new ArrayList<>(10));
				currentDataMap.put("_stepResult", new LinkedHashMap<String, Object>(16));
			} else {
				List<DynamicObject> dynamicObjects = matchFileBoIdResult.get(uuid);
				if (!CollectionUtils.isEmpty(dynamicObjects)) {
					currentDataMap.put("adjfile", dynamicObjects.get(0).getLong("id"));
				}
			}
		}

		DynamicObject adjFileV;
		Map<String, Object> employeeInfo;
		if (!isAuto) {
			//查询档案信息
			Map<String, DynamicObject> adjFileVMap = PersonAdjHelper.matchAdjFileVersion(matchParam, commonParams);
			adjFileV = adjFileVMap.get(uuid);
			if (checkContainError(currentDataMap) || adjFileV == null) {
				getAndShowErrorMsg(matchParam, commonParams);
				return false;
			}
			// 查询人员基本信息、定调薪人员属性
			Map<String, Map<String, Object>> personDataMap = PersonAdjHelper.queryPersonData(matchParam, commonParams);
			// The person data is copied into a new HashMap so the filling below works on a
			// detached map.
			employeeInfo = new HashMap(personDataMap.get(uuid));
			if (checkContainError(employeeInfo)) {
				getAndShowErrorMsg(matchParam, commonParams);
				return false;
			}
		} else {
			// Automatic path: the version on the page is dropped, and the version id is taken from
			// the person data instead, then loaded from hcdm_adjfileinfo.
			currentDataMap.put("adjfilev", null);
			Map<String, Map<String, Object>> personDataMap = PersonAdjHelper.queryPersonData(matchParam, commonParams);
			//查询档案信息
			employeeInfo = new HashMap(personDataMap.get(uuid));
			SWCDataServiceHelper adjFileHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
			Long adjFileVid = (Long) employeeInfo.get("adjfilev");
			if (null == adjFileVid || 0L == adjFileVid) {
				// Uses the permission message from the person data when present; otherwise it
				// falls back to the generic "no file" text.
				String errorMsg = (String) employeeInfo.get("noAdiFilePermMsg");
				if (SWCStringUtils.isEmpty(errorMsg)) {
					errorMsg = (AdjfileNotFoundErrorEnum.BSED_NOTHAVE_FILE.getLocaleName()).loadKDString();
				}
				opResult.addErrorMessage(errorMsg);
				DecAdjRecordHelper.handleOpResult(this.getView(), opResult, ResManager.loadKDString("自动匹配", "DecAdjRecordPlugin_5",
						SWC_HCDM_FORMPLUGIN, new Object[0]));
				return false;
			}
			adjFileV = adjFileHelper.loadSingle(adjFileVid);
			if (adjFileV == null) {
				opResult.addErrorMessage((AdjfileNotFoundErrorEnum.BSED_NOTHAVE_FILE.getLocaleName()).loadKDString());
				DecAdjRecordHelper.handleOpResult(this.getView(), opResult, ResManager.loadKDString("自动匹配", "DecAdjRecordPlugin_5",
						SWC_HCDM_FORMPLUGIN, new Object[0]));
				return false;
			}
		}

		//查询最后一条来源于定调薪发送的调整记录
		String attributionType = MapUtils.getString(currentDataMap, "_attributionType");
		// 是否需要查询上次调薪的薪酬标准(是否需要联动计算)
		boolean needQueryLastSalary = DecAdjIsNeedLastSalaryHelper.isNeedQueryLastSalary(attributionType);
		// Last-salary data is queried only for attribution types that need it. The same flag later
		// decides whether fillLastDecAdjRecord runs.
		if (needQueryLastSalary) {
			PersonAdjHelper.queryLastDecAdjSalary(matchParam, commonParams);
		}
		this.getView().setEnable(Boolean.TRUE, "standarditem");
		//匹配薪酬标准
		PersonAdjHelper.matchStdTable(matchParam, commonParams);
		// Messages with ERROR_005 are pulled out of the match result into a separate map. If any
		// exist, they are shown, the assignment from the first such entry is written to the page,
		// and the method stops.
		Map<String, Map<String, Object>> removedParams = PersonAdjHelper.filterMsgByErrorCode(matchParam,
				ImmutableSet.of(PersonAdjBizMsg.ERROR_005), true);
		//存在ERROR_005错误时提示，并填入任职
		if (removedParams.size() > 0) {
			getAndShowErrorMsg(removedParams, commonParams);
			this.getModel().setValue("assignment", removedParams.values().stream().findFirst().get().get("assignment"));
			return false;
		}
		//自动匹配时联动计算
		if (isAuto) {
			// Unlike executeSteps, the automatic path calculates before recalculating amounts,
			// with amount as the trigger field.
			PersonAdjHelper.calculate(matchParam, commonParams);
			commonParams.put("triggerField", "amount");
			PersonAdjHelper.recalcAmountFields(matchParam, commonParams);
		}
		Long itemId = MapUtils.getLong(currentDataMap, "standarditem");
		// Filling goes ahead on an automatic run with no pay item (itemId 0 from
		// collectCurrentData), or whenever the entry holds no ERROR-level message. Match details
		// are filled only when an item exists. Example: isAuto true, item 0, with a standard error
		// present still fills file and person data.
		if ((isAuto && itemId == 0L) || !checkContainError(matchParam.get(uuid))) {
			fillInfoFromAdjFile(adjFileV);
			fillInfoFromEmployee(employeeInfo, opResult);
			if (needQueryLastSalary) {
				fillLastDecAdjRecord(currentDataMap);
			}
			if (itemId != 0L) {
				fillMatchInfo(currentDataMap);
			}
			if (isAuto) {
				fillMatchAmountInfo(currentDataMap);
				fillCalResult(currentDataMap);
				// 先降级，再提示
                lowerMessagePriority(matchParam, commonParams,
                        ImmutableSet.of(
                                PersonAdjBizMsg.ERROR_013,
                                PersonAdjBizMsg.ERROR_002,
                                PersonAdjBizMsg.ERROR_012,
                                PersonAdjBizMsg.ERROR_014
                        )
                );
                getAndShowErrorMsg(matchParam, commonParams, false);
			}
			if (!isAuto) {
				getAndShowErrorMsg(matchParam, commonParams);
			}
			return true;
		} else {
			getAndShowErrorMsg(matchParam, commonParams);
			return false;
		}
	}

	/**
	 * 根据生效日期更新最后一条定调薪记录并重新匹配
	 */
	private void updateLastRecordAndMatch() {
		// Runs only when the current adjust reason's attribution type needs last-salary data. It
		// refreshes only the previous-record fields for the new start date and leaves matching
		// alone. The map key is a random UUID because no result is written back through
		// setEntryValueByMap.
		String attributionType = this.getModel().getDataEntity().getString("salaryadjustrsn.attributiontype");
		boolean needQueryLastSalary = DecAdjIsNeedLastSalaryHelper.isNeedQueryLastSalary(attributionType);
		if (!needQueryLastSalary) {
			return;
		}
		Map<String, Object> currentDataMap = this.collectCurrentData();
		currentDataMap.put("_isautomatic", true);
		Map<String, Map<String, Object>> matchParam = new HashMap<>(16);
		String uuid = UUID.randomUUID().toString();
		matchParam.put(uuid, currentDataMap);
		Map<String, Object> commonParams = getCommonParams(ResManager.loadKDString("更新人员信息及匹配",
				"DecAdjRecordPlugin_3", SWC_HCDM_FORMPLUGIN, new Object[0]));
		//查询最后一条来源于定调薪发送的调整记录
		PersonAdjHelper.queryLastDecAdjSalary(matchParam, commonParams);
		if (!checkContainError(matchParam.get(uuid))) {
			fillLastDecAdjRecord(currentDataMap);
		}
	}

	/**
	 * 填充匹配到的结果
	 * @param currentDataMap
	 */
	private void fillMatchInfo(Map<String, Object> currentDataMap) {
		//标准版本
		fillStdScmItemEntry(currentDataMap);
		//匹配中的加权系数版本
		fillCoefficientVersion(currentDataMap);
		//职级职等范围
		fillGradeRankRange(currentDataMap);
		//标准金额信息
		fillMatchAmountInfo(currentDataMap);
	}

	/**
	 * 单独计算
	 * @return
	 */
	private boolean calculateAndFillResult() {
		// Runs the calculate step on the page as it stands and writes the three result fields
		// back. Returns false if the data map holds an ERROR-level message afterwards.
		Map<String, Object> currentDataMap = this.collectCurrentData();
		currentDataMap.put("_isautomatic", false);
		//币别与标准币别不一致时，按标准币别计算
		Long currencyId = MapUtils.getLong(currentDataMap, "currency", 0L);
		Long stdCurrencyId = MapUtils.getLong(currentDataMap, "stdcurrency", 0L);
		if (!currencyId.equals(stdCurrencyId)) {
			currentDataMap.put("currency", stdCurrencyId);
		}
		Map<String, Object> commonParams = getCommonParams(ResManager.loadKDString("计算",
				"DecAdjRecordPlugin_4", SWC_HCDM_FORMPLUGIN, new Object[0]));
		// getCommonParams(String) always supplies an empty set, so processUserFilledFields returns
		// at once on this path.
		Set<String> userFilledFields = (Set<String>) commonParams.get("userFilledFields");
		this.processUserFilledFields(currentDataMap, userFilledFields);
		Map<String, Map<String, Object>> matchParam = new HashMap<>(16);
		String uuid = UUID.randomUUID().toString();
		matchParam.put(uuid, currentDataMap);
		PersonAdjHelper.calculate(matchParam, commonParams);

		IDataModel model = this.getModel();
		model.setValue("salarypercent", currentDataMap.get("salarypercent"));
		model.setValue("salaryseeprate", currentDataMap.get("salaryseeprate"));
		model.setValue("overstandardtype", currentDataMap.get("overstandardtype"));
		this.getView().updateView("salarypercent");
		this.getView().updateView("salaryseeprate");
		this.getView().updateView("overstandardtype");
		//单独计算时，提示错误信息
		getAndShowErrorMsg(matchParam, commonParams);

		//有错误就返回false
		if (checkContainError(currentDataMap)) {
			return false;
		}
		return true;
	}

	/**
	 * 薪酬项目改变后，后的清空字段
	 */
	private void handleAfterStandardItemChange() {
		// Handles a pay item being set or cleared. Clearing disables and empties the amount fields
		// in init mode, and also grade and rank for the two match types that use them. Setting an
		// item on a new page clears the old step outputs and re-runs last salary, match and
		// calculate. Afterwards the grade/rank editability is derived from the pay-structure
		// entry.
		IDataModel model = this.getModel();
		DynamicObject standardItem = model.getDataEntity().getDynamicObject("standarditem");
		String matchType = this.getModel().getDataEntity().getString("matchtype");
		//为空就清空
		if (standardItem == null) {
			this.getView().setEnable(Boolean.FALSE,
					new String[]{"amount", "actualamount", "actualrange"});
			//只有任职经历方式和薪酬标准方式才影响职级和职等的显示
			if(StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode().equals(matchType)
					|| StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode().equals(matchType)) {
              this.getView().setEnable(Boolean.FALSE,
                      new String[]{"salarygrade", "salaryrank"});
			}
			model.beginInit();
			this.getModel().setValue("amount", null);
			this.getModel().setValue("actualamount", null);
			this.getModel().setValue("actualrange", null);
			this.getModel().setValue("salarygrade", null);
			this.getModel().setValue("salaryrank", null);
			this.getModel().setValue("salarypercent", null);
			this.getModel().setValue("salaryseeprate", null);
			model.endInit();

			this.getView().updateView("amount");
			this.getView().updateView("actualamount");
			this.getView().updateView("actualrange");
			this.getView().updateView("salarygrade");
			this.getView().updateView("salaryrank");
            this.getView().updateView("salarypercent");
            this.getView().updateView("salaryseeprate");

			return;
		} else if (isAdd()) {
            this.clearFieldValueAfterStandItemChanged();
            this.executeSteps(
                    EnumSet.of(
                            AdjStep.TWO_QUERY_LAST_SALARY,
                            AdjStep.THREE_MATCH,
                            AdjStep.FIVE_CALCULATE
                    ),
                    new AdjAutoExecuteContext.Builder()
                            .setValueOnError(true)
                            .changeSourceField("standarditem")
                            .showSuccessMessage(false)
                            .triggerField("amount")
                            .build()
            );
        }
		//有薪酬项目就可以输入各个薪酬字段
		this.getView().setEnable(Boolean.TRUE,
				new String[]{"amount", "actualamount", "actualrange"});
		//判断薪酬标准是否存在，不存在薪酬标准，职级职等不可输入
		DynamicObject stdScmV = model.getDataEntity().getDynamicObject("stdscmv");
		if (SWCObjectUtils.isEmpty(stdScmV)) {
			this.getView().setEnable(Boolean.FALSE,new String[]{"salarygrade", "salaryrank"});
			return;
		}
		DynamicObjectCollection stdScmVEntry = stdScmV.getDynamicObjectCollection("entryentity");
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(stdScmVEntry)) {
			this.getView().setEnable(Boolean.FALSE,new String[]{"salarygrade", "salaryrank"});
			return;
		}
		//查询薪酬标准是否存在
		DynamicObject salaryStructure = this.getModel().getDataEntity().getDynamicObject("salarystructure");
		// The entry lookup key is "<standarditem id>_<salstructurent id>", for example
		// "1001_2002". Duplicate keys keep the first entry. Grade and rank stay disabled unless
		// the matching entry has a salary standard or a match type.
		Map<String,DynamicObject> itemMap = stdScmVEntry.stream().collect(Collectors.toMap(ent -> ent.getLong("standarditem.id")+"_"+ent.getLong("salstructurent.id"), ent -> ent,(k1,k2) ->k1));
		DynamicObject entryDy = itemMap.get(standardItem.getLong("id")+"_"+salaryStructure.getLong("id"));
		if (SWCObjectUtils.isEmpty(entryDy)) {
			this.getView().setEnable(Boolean.FALSE,new String[]{"salarygrade", "salaryrank"});
			return;
		}

		DynamicObject salaryStandard=entryDy.getDynamicObject("salarystandard");
		String matchtype = entryDy.getString("matchtype");

		//配置有薪酬标准或者有匹配方式时，职级职等才可以输入
		if(SWCObjectUtils.isEmpty(salaryStandard)&&SWCStringUtils.isEmpty(matchtype)) {
			this.getView().setEnable(Boolean.FALSE,
					new String[]{"salarygrade", "salaryrank"});
		}
		else{
			this.getView().setEnable(Boolean.TRUE, "salarygrade");
			//只有职级可以选择的时候，才能选职等
			if(this.getModel().getDataEntity().getBoolean("isusesalaryrank")) {
              this.getView().setEnable(Boolean.TRUE, "salaryrank");
			}
		}

	}

    /**
     * Nulls every output of the match, recalc and calculate steps that is a real property of this
     * entity. This runs in init mode so the clearing does not trigger further handlers, then
     * refreshes the whole view.
     */
    private void clearFieldValueAfterStandItemChanged() {
        List<String> list = new DecAdjFieldManager().outputsOf(
                AdjStep.THREE_MATCH,
                AdjStep.FOUR_RECALC_AMOUNT,
                AdjStep.FIVE_CALCULATE
        ).toList();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
        model.beginInit();
        for (String field : list) {
            if (properties.containsKey(field)) {
                model.setValue(field, null);
            }
        }
        model.endInit();
        this.getView().updateView();
    }

    /**
	 * 重新计算绝对金额,实际调薪幅度,实际调薪金额
	 */
	private void recalcAmountFields(String triggerField, Object oldValue, boolean isAuto) {
		// Keeps amount, actual amount and actual range consistent with the previous amount,
		// starting from the field the user edited. Non-adjust reasons blank the actual fields. A
		// zero or empty previous amount cannot be divided by, so the fields are just copied. The
		// three results are written in init mode, and the calculate outputs are cleared when the
		// adjusted amount changes.
		IDataModel model = this.getModel();
		BigDecimal preAmount = model.getDataEntity().getBigDecimal("preamount");
		BigDecimal amount = model.getDataEntity().getBigDecimal("amount");
		BigDecimal actualRange = model.getDataEntity().getBigDecimal("actualrange");
		BigDecimal actualAmount = model.getDataEntity().getBigDecimal("actualamount");
		String adjRsnType = model.getDataEntity().getString("salaryadjustrsn.attributiontype");
		BigDecimal oldAmount;
		// For an amount edit the model already holds the new value, so the old amount comes from
		// the change set. For every other trigger, the amount is read before this method
		// overwrites it.
		if (isAuto && "amount".equals(triggerField)) {
			oldAmount = null == oldValue ? null : new BigDecimal(String.valueOf(oldValue));
		} else {
			oldAmount = model.getDataEntity().getBigDecimal("amount");
		}
		boolean isAdj = AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(adjRsnType);
		//当调薪原因不是调薪模式
		if (!isAdj) {
			//实际调薪幅度赋空
			actualRange = null;
			//实际调薪金额赋空
			actualAmount = null;
		} else {
			if (preAmount != null && preAmount.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal hundred;
				switch (triggerField) {
					case "amount":
						//调整后金额不为空时
						if (amount != null) {
							// Example: preamount 1000, amount 1100 gives actual amount 100 and
							// range 100/1000 = 0.1000000000 (10 decimals, rounding mode 4 =
							// HALF_UP) times 100 = 10.0000000000.
							actualAmount = amount.subtract(preAmount);
							hundred = BigDecimal.valueOf(100L);
							actualRange = actualAmount.divide(preAmount, 10, 4).multiply(hundred);
						} else {
							//调整后金额为空，实际调薪金额和幅度都为空
							actualAmount = amount;
							actualRange = amount;
						}
						break;
					case "actualrange":
						//百分比不为空时
						if (actualRange != null) {
							// Example: preamount 1000, range 5 gives 1000 × (5 × 0.01) = 50 as
							// actual amount and 1050 as amount. BigDecimal.valueOf(0.01D) yields
							// exactly 0.01.
							actualAmount = preAmount.multiply(actualRange.multiply(BigDecimal.valueOf(0.01D)));
							amount = actualAmount.add(preAmount);
						} else {
							//百分比为空时，实际调薪金额和调整后金额都为空
							actualAmount = actualRange;
							amount = actualRange;
						}
						break;
					case "actualamount":
						//实际调薪金额不为空时
						if (actualAmount != null) {
							amount = actualAmount.add(preAmount);
							hundred = BigDecimal.valueOf(100L);
							actualRange = actualAmount.divide(preAmount, 10, 4).multiply(hundred);
						} else {
							//实际调薪金额为空时，三个金额都为空
							amount = actualAmount;
							actualRange = actualAmount;
						}
						break;
					case "preamount":
						if (actualRange != null) {
							//原金额改变，如果有实际调薪百分比，就自动计算实际调薪金额
							actualAmount = preAmount.multiply(actualRange.multiply(BigDecimal.valueOf(0.01D)));
							amount = actualAmount.add(preAmount);
						} else if (amount != null) {
							actualAmount = amount.subtract(preAmount);
							hundred = BigDecimal.valueOf(100L);
							actualRange = actualAmount.divide(preAmount, 10, 4).multiply(hundred);
						} else {
							// A new previous amount with no range and no amount means no change
							// at all: the amount equals the previous amount and both actual
							// fields become zero.
							actualAmount = BigDecimal.ZERO;
							amount = preAmount;
							actualRange = BigDecimal.ZERO;
						}
						break;
					default:
						break;
				}
			} else  {
				// With a zero or empty previous amount, the whole adjusted amount counts as the
				// increase. A range edit has no case here, so the three fields keep their current
				// values.
				switch (triggerField) {
					case "amount":
						//调整后金额有值时，实际调薪金额等于调整后金额，否则不动
						if (amount != null) {
							actualAmount = amount;
						}
						break;
					case "actualamount":
						//实际调薪金额有值时，调整后金额等于实际调薪金额，否则不动
						if (actualAmount != null) {
							amount = actualAmount;
						}
						break;
					case "preamount":
						//原始金额为空时，百分比赋空
						actualRange = null;
						//调整后金额有值时，实际调薪金额等于调整后金额，否则赋空
						if (amount != null) {
							actualAmount = amount;
						} else {
							actualAmount = null;
						}
						break;
					default:
						break;
				}
			}

		}
		model.beginInit();
		this.getModel().setValue("amount", amount);
		this.getModel().setValue("actualamount", actualAmount);
		this.getModel().setValue("actualrange", actualRange);
		model.endInit();
		this.getView().updateView("amount");
		this.getView().updateView("actualamount");
		this.getView().updateView("actualrange");
		//当调整后金额变化时，3个计算结果字段自动清空
		Set<String> fieldSet = ImmutableSet.of("amount", "actualrange", "actualamount");
		// Clears the calculate results only when the trigger is one of the three amount fields and
		// the amount went null to non-null, non-null to null, or to a different value. compareTo
		// ignores scale, so 10 and 10.00 count as equal.
		if (fieldSet.contains(triggerField)
				&& (oldAmount == null && amount != null
				|| oldAmount != null && amount == null
				|| (oldAmount != null && amount != null && oldAmount.compareTo(amount) != 0))) {
			this.clear3FieldOfCalc();
		}

	}

	/**
	 * 填充计算结果到页面字段
	 * @param dataMap
	 */
	private void fillCalResult(Map<String, Object> dataMap) {
		// Copies the recalculated amounts and calculate outputs from the map straight to the
		// model. The writes are outside init mode and without explicit view updates.
		IDataModel model = this.getModel();
		model.setValue("amount", MapUtils.getObject(dataMap, "amount"));
		model.setValue("actualamount", MapUtils.getObject(dataMap, "actualamount"));
		model.setValue("actualrange", MapUtils.getObject(dataMap, "actualrange"));
		model.setValue("salaryseeprate", MapUtils.getObject(dataMap, "salaryseeprate"));
		model.setValue("salarypercent", MapUtils.getObject(dataMap, "salarypercent"));
	}

	/**
	 * 填充匹配结果相关的金额信息
	 * @param currentDataMap
	 */
	private void fillMatchAmountInfo(Map<String, Object> currentDataMap) {
		// The matched amount and default currency are applied only when a salary standard exists
		// for the current item and structure. An existing currency or standard currency is never
		// overwritten here. The interval and middle values are always taken from the map, null
		// included.
		IDataModel model = this.getModel();
		if(!checkSalaryStandardIsEmpty()) {
			model.setValue("amount", currentDataMap.get("amount"));
			//只有在没有输入币别的情况下才给默认的币别
			if (model.getValue("currency") == null) {
				model.setValue("currency", currentDataMap.get("currency"));
			}
		}
		//只有在没有标准币别的情况下才给默认的标准币别
		if (model.getValue("stdcurrency") == null) {
			model.setValue("stdcurrency", currentDataMap.get("stdcurrency"));
		}
		model.setValue("intervalmin", currentDataMap.get("intervalmin"));
		model.setValue("intervalmax", currentDataMap.get("intervalmax"));
		model.setValue("stdmiddlevalue", currentDataMap.get("stdmiddlevalue"));
		this.getView().updateView("amount");
	}

	/**
	 * Grade and rank ids of 0 (empty in collectCurrentData terms) become null before being set.
	 * Rank editability then follows the match type. Example: CONTRAST_PROP_MATCH with grade 5 and
	 * isusesalaryrank false disables rank, while any other match type always enables it.
	 */
	private void fillGradeRankRange(Map<String, Object> currentDataMap) {
		IDataModel model = this.getModel();
		model.beginInit();
		model.setValue("isusesalaryrank", currentDataMap.get("isusesalaryrank"));
		model.setValue("graderankshow", currentDataMap.get("graderankshow"));
		model.setValue("graderankrange", currentDataMap.get("graderankrange"));
		Long gradeId = MapUtils.getLong(currentDataMap, "salarygrade");
		gradeId = (gradeId == null || gradeId == 0L) ? null : gradeId;
		Long rankId = MapUtils.getLong(currentDataMap, "salaryrank");
		rankId = (rankId == null || rankId == 0L) ? null : rankId;
		// A missing isusesalaryrank defaults to true here, unlike the model value written just
		// above it.
		Boolean isUseRank = MapUtils.getBoolean(currentDataMap, "isusesalaryrank", true);
		model.setValue("salarygrade", gradeId);
		model.setValue("salaryrank", rankId);
		model.endInit();
		boolean isRankEnable = false;
		String matchType = MapUtils.getString(currentDataMap, "matchtype");
		//非任职经历和薪酬标准匹配方式，职等始终可以输入
		if (!StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode().equals(matchType)
				&& !StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode().equals(matchType)) {
			isRankEnable = true;
		} else {
			isRankEnable = (gradeId != null && gradeId != 0L && isUseRank);
		}
		this.getView().setEnable(isRankEnable, "salaryrank");

		this.getView().updateView("graderankshow");
		this.getView().updateView("graderankrange");
		this.getView().updateView("salarygrade");
		this.getView().updateView("salaryrank");
	}

	/**
	 * 填充薪酬标准及其关联字段
	 * @param currentDataMap
	 */
	private void fillStdScmItemEntry(Map<String, Object> currentDataMap) {
		// A change in match type empties grade, rank and their range display before the new
		// standard fields are written. The grade-rank match type forces isusesalaryrank to true;
		// other types take the matched value.
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		String oldMatchType = dataEntity.getString("matchtype");
		String newMatchType = (String) currentDataMap.get("matchtype");
		//修改匹配方式，清空匹配结果相关字段
		if (!SWCStringUtils.equals(oldMatchType, newMatchType)) {
			model.setValue("salarygrade", null);
			model.setValue("salaryrank", null);
			model.setValue("graderankrange", null);
			model.setValue("graderankshow", null);
		}

		model.setValue("salarystdv", currentDataMap.get("salarystdv"));
		model.setValue("matchtype", newMatchType);
		model.setValue("excesscontrol", currentDataMap.get("excesscontrol"));
		model.setValue("matchstrategy", currentDataMap.get("matchstrategy"));
		model.setValue("stdcurrency", currentDataMap.get("stdcurrency"));
        // 有薪酬标准时填充币别和频率
		if (!checkSalaryStandardIsEmpty()) {
            model.setValue("currency", currentDataMap.get("currency"));
            model.setValue("frequency", currentDataMap.get("frequency"));
        }

		//职级职等标准时，是否使用职等为真
		if (DecAdjRecordConstants.MatchType.GRADE_RANK.equals(newMatchType)) {
			model.setValue("isusesalaryrank", true);
		} else {
			model.setValue("isusesalaryrank", currentDataMap.get("isusesalaryrank"));
		}
		this.getView().updateView("matchstrategy");
		this.getView().updateView("currency");
		this.getView().updateView("frequency");
		this.getView().updateView("salarystdv");
	}

	/**
	 * 填充加权系数版本
	 * @param currentDataMap
	 */
	private void fillCoefficientVersion(Map<String, Object> currentDataMap){
		// The version ids come as a List and are converted to an array for the multi-basedata
		// setValue. A missing entry gives an empty array, which clears the field.
		IDataModel model = this.getModel();
		List<Long> coeIds = (List<Long>) currentDataMap.getOrDefault("stdcoefficientv", Collections.emptyList());
		model.setValue("stdcoefficientv", coeIds.toArray());
		//系数值
		model.setValue("coefficientvalue", MapUtils.getObject(currentDataMap, "coefficientvalue"));
	}

	/**
	 * 填充档案相关字段
	 * @param adjFileV
	 */
	private void fillInfoFromAdjFile(DynamicObject adjFileV) {
		// Copies the file version's id and its org, person and position references into the page
		// as ids. The pay-structure version is resolved separately: the stored stdscm record's
		// "sourcevid" becomes stdscmv, and the field is left unchanged when no such record exists.
		IDataModel model = this.getModel();
		Long adjFileVid = adjFileV.getLong("id");
		model.setValue("adjfilev", adjFileVid);
		model.setValue("employee", adjFileV.getLong("employee.id"));
		model.setValue("assignment", adjFileV.getLong("assignment.id"));
		model.setValue("hcdmorg", adjFileV.getLong("org.id"));
		model.setValue("country", adjFileV.getLong("country.id"));
		model.setValue("empgroup", adjFileV.getLong("empgroup.id"));
		model.setValue("adminorg", adjFileV.getLong("adminorg.id"));
		model.setValue("position", adjFileV.getLong("position.id"));
		model.setValue("job", adjFileV.getLong("job.id"));
		model.setValue("salarystructure", adjFileV.getLong("salarystructure.id"));
		model.setValue("manageadminorg", adjFileV.getLong("manageadminorg.id"));
		Long stdScmId = adjFileV.getLong("stdscm.id");
		SWCDataServiceHelper stdScmHelper = new SWCDataServiceHelper("hcdm_stdscm");
		QFilter filter = new QFilter("id", "=", stdScmId);
		//使用直接从数据库查询
		DynamicObject stdScmv = stdScmHelper.queryOriginalOne("id,boid,sourcevid", new QFilter[]{filter});
		if (stdScmv != null) {
			model.setValue("stdscmv", stdScmv.getLong("sourcevid"));
		} else {
			this.logger.error("query stdScm error, data not exist in DB, stdScmId = {}", stdScmId);
		}
	}

	/**
	 * Writes each person-data entry whose key is a field of this entity, in init mode. A null
	 * value for a must-input field and a value of the wrong type each add an error to opResult,
	 * yet the value (possibly null) is still written.
	 */
	private void fillInfoFromEmployee(Map<String, Object> employeeInfo, OpResultEntity opResult) {
		if(employeeInfo == null){
			opResult.addErrorMessage(ResManager.loadKDString("定调薪人员属性取数错误，更新人员信息及匹配失败。",
					"DecAdjRecordPlugin_6", SWC_HCDM_FORMPLUGIN,new Object[0] ));
			return;
		}
		IDataModel model = this.getModel();
		Map<String, IDataEntityProperty> propertyMap = model.getDataEntityType().getFields();
		List<String> mustInputFieldList = DecAdjRecordHelper.collectMustInputFieldList(propertyMap);
		String msg = ResManager.loadKDString("字段“%1$s”的定调薪人员属性取数返回值为空，更新人员信息及匹配失败。",
				"DecAdjRecordPlugin_9", SWC_HCDM_FORMPLUGIN,new Object[0] );
		model.beginInit();
		for(Map.Entry<String, Object> entry : employeeInfo.entrySet()){
			String fieldKey = entry.getKey();
			if (!model.getDataEntityType().getFields().containsKey(fieldKey)) {
				continue;
			}
			IDataEntityProperty property = model.getDataEntityType().getProperty(fieldKey);
			Object value = entry.getValue();
			if(value == null && mustInputFieldList.contains(fieldKey)){
				opResult.addErrorMessage(String.format(Locale.ROOT, msg,
						property.getDisplayName().getLocaleValue()));
			}
			Object storeValue = getStoreValue(property, value, opResult);
			model.setValue(fieldKey, storeValue);
		}
		model.endInit();
		this.getView().updateView();
	}

	/**
	 * 根据字段类型取数取值
	 * @param property
	 * @param value
	 * @param opResult
	 * @return
	 */
	private Object getStoreValue(IDataEntityProperty property, Object value, OpResultEntity opResult) {
		// Converts a person-data value to what setValue accepts for the property type.
		// Multi-basedata needs a collection (turned into an array), basedata a DynamicObject or
		// Long id, and date fields a Date (a Timestamp is converted). Example: a String for a date
		// field gives null plus a type-mismatch error.
		Object storeValue = null;
		if(property instanceof MulBasedataProp && value instanceof Collection){
			Object[] pks = ((Collection<Object>)value).toArray();
			storeValue = pks;
		}
		else if(property instanceof BasedataProp && (value instanceof DynamicObject || value instanceof Long)){
			storeValue = value;
		}
		else if(property instanceof DateTimeProp){
			if(value instanceof Timestamp){
				storeValue = Date.from(((Timestamp)value).toInstant());
			}
			else if(value instanceof Date){
				storeValue = value;
			}
		}
		else{
			storeValue = value;
		}
		if(value != null && storeValue == null){
			String msg = ResManager.loadKDString("字段“{0}”的定调薪人员属性取数返回值类型不匹配，更新人员信息及匹配失败。",
					"DecAdjRecordPlugin_7", SWC_HCDM_FORMPLUGIN,
					new Object[]{property.getDisplayName().getLocaleValue()});
			opResult.addErrorMessage(msg);
		}
		return storeValue;
	}

	/**
	 * 填充上一条定调薪记录，薪酬项目为空时清空上次定调薪相关字段
	 * @param currentDataMap
	 */
	private void fillLastDecAdjRecord(Map<String, Object> currentDataMap) {
		// With a pay item selected, copies the previous-record fields and, if an amount exists,
		// recomputes the actual amount and range against the new previous amount in init mode.
		// Example: preamount 800, amount 1000 gives 200 and 25.0000000000. A missing or zero
		// preamount makes the actual amount equal the amount and leaves the range null.
		IDataModel model = this.getModel();
		long standardItemId = model.getDataEntity().getLong("standarditem.id");
		boolean needUpdateAmountFields = false;
		model.beginInit();
		if (standardItemId != 0L) {
			model.setValue("preamount", currentDataMap.get("preamount"));
			model.setValue("precurrency", currentDataMap.get("precurrency"));
			model.setValue("prefrequency", currentDataMap.get("prefrequency"));
			model.setValue("pregraderankshow", currentDataMap.get("pregraderankshow"));
			model.setValue("presalarygrade", currentDataMap.get("presalarygrade"));
			model.setValue("presalaryrank", currentDataMap.get("presalaryrank"));
			model.setValue("presalarystdv", currentDataMap.get("presalarystdv"));

			// A missing preamount becomes "0". MapUtils.getString turns any stored number into its
			// string form first.
			BigDecimal preAmount = new BigDecimal(MapUtils.getString(currentDataMap, "preamount", "0"));
			BigDecimal amount = model.getDataEntity().getBigDecimal("amount");
			if (amount!=null) {
				//标记需要更新金额
				needUpdateAmountFields = true;
				BigDecimal actualAmount;
				BigDecimal actualRange;
				if (preAmount.compareTo(BigDecimal.ZERO) != 0) {
					actualAmount = amount.subtract(preAmount);
					BigDecimal hundred = BigDecimal.valueOf(100L);
					actualRange = actualAmount.divide(preAmount, 10, 4).multiply(hundred);
				} else {
					actualAmount = amount;
					//百分比赋空
					actualRange = null;
				}
				model.setValue("amount", amount);
				model.setValue("actualamount", actualAmount);
				model.setValue("actualrange", actualRange);
			}
		} else {
			//说明薪酬项目被删除，需要清空这些原字段及关联字段
			model.setValue("preamount", null);
			model.setValue("precurrency", null);
			model.setValue("prefrequency", null);
			model.setValue("pregraderankshow", null);
			model.setValue("presalarygrade", null);
			model.setValue("presalaryrank", null);
			model.setValue("presalarystdv", null);
		}
		model.endInit();
		this.getView().updateView("preamount");
		this.getView().updateView("precurrency");
		this.getView().updateView("prefrequency");
		this.getView().updateView("pregraderankshow");
		this.getView().updateView("presalarygrade");
		this.getView().updateView("presalaryrank");
		this.getView().updateView("presalarystdv");
		if(needUpdateAmountFields){
			this.getView().updateView("amount");
			this.getView().updateView("actualamount");
			this.getView().updateView("actualrange");
		}
	}

	/**
	 * 调薪原因改变提示
	 * @param args
	 */
	private void showChangeSalaryAdjRsnConfirm(PropertyChangedArgs args) {
		// The confirm is raised only when an existing reason is replaced by the user. When
		// "setnewvalue" is cached (a programmatic change) or the old value was empty, the
		// dependent fields are cleared straight away and the flag is consumed. The old reason is
		// cached as a Base64 string so confirmCallBack can restore it.
		ChangeData[] changeData = args.getChangeSet();
		//修改前的数据
		//旧数据序列化后放到缓存pageCache,以便点击取消时回显
		DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
		//新修改的值
		DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();

		String setNewValue = this.getPageCache().get("setnewvalue");
		//原有值非空且不是代码赋值导致的改变
		if(Objects.nonNull(oldDy)&&Strings.isNullOrEmpty(setNewValue)) {
			String msg = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。",
					"DecAdjRecordPlugin_0",SWC_HCDM_FORMPLUGIN,new Object[0] );
			String detailMsg = null;
			//定薪
			if(AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(oldDy.getString("attributiontype"))) {
				detailMsg = ResManager.loadKDString("新增信息：页面中所选择的定薪数据。",
						"DecAdjRecordPlugin_1",SWC_HCDM_FORMPLUGIN,new Object[0] );
			}
			else {
				detailMsg = ResManager.loadKDString("新增信息：页面中所选择的调薪数据。",
						"DecAdjRecordPlugin_2",SWC_HCDM_FORMPLUGIN,new Object[0] );
			}
			this.getPageCache().remove("oldSalaryAdjRsn");
			this.getPageCache().put("oldSalaryAdjRsn", SerializationUtils.serializeToBase64(oldDy));

			this.getView().showConfirm(msg, detailMsg,MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener(CONFIRM_CALLBACKID_CHANGE_SALARYADJRSN,this));
		}
		else {
			this.getPageCache().remove("setnewvalue");
			//页面逻辑要处理
			initPageByAttrType(true);
		}
	}

	/**
	 * 初始化调薪原因对页面显示的影响
	 */
	private void initPageByAttrType(boolean isPropChange) {
		// Pay-setting reasons hide the actual range, actual amount and reason fields and show
		// issend; adjustment reasons do the opposite. Any other or empty type leaves visibility as
		// it was. Only a real reason change (isPropChange) also clears the dependent data.
		String attrType = this.getModel().getDataEntity().getString("salaryadjustrsn.attributiontype");
		if(AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attrType)) {
			//定薪隐藏实际调薪百分比，实际调薪金额和调整原因
			this.getView().setVisible(Boolean.FALSE, new String[]{"actualrange", "actualamount", "reason"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"issend"});
		}
		else if(AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attrType)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"actualrange", "actualamount", "reason"});
			//调薪隐藏是否发送
			this.getView().setVisible(Boolean.FALSE, new String[]{"issend"});
		}

		if (isPropChange) {
			this.clearDataAfterTypeChange();
		}
	}

	/**
	 * 初始化超标管控、超标类型的显示形式，是"提示"还是"警告"
	 */
	private void initOverStandDisplay() {
		// Picks one of four style strings for the overstandardtype control, keyed on whether
		// excess control is CANNOT_EXCCONTROL and whether the type is WITHIN_LIMIT. Nothing is
		// restyled when the control is absent or no over-standard type is set.
		Control control = this.getView().getControl("overstandardtype");
		if(control != null){
			String overStandardType = this.getModel().getDataEntity().getString("overstandardtype");
			if(SWCStringUtils.isEmpty(overStandardType)){
				return;
			}
			String excessControl = this.getModel().getDataEntity().getString("excesscontrol");
			String customStyles = "";
			if(ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)) {
				if (OverStandardTypeEnum.WITHIN_LIMIT.getCode().equals(overStandardType)) {
					customStyles = "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55piv5ZCm6LaF5qCH5YeG5YC85Z+f6aKc6Imy44CCXG4gKi9cbiQgLl8yOUl0U0tMdiB7XG7CoMKgY29sb3I6I0IyQjJCMiFpbXBvcnRhbnQ7XG59XG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJsuOAglxuICovXG4vKipcbiQge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenOOAglxuwqAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57Sg44CCXG4gKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuIn0=";
				} else {
					customStyles = "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55piv5ZCm6LaF5qCH5YeG5YC85Z+f6aKc6Imy44CCXG4gKi9cbiQgLl8yOUl0U0tMdiB7XG7CoMKgY29sb3I6I0ZGMDAwMCFpbXBvcnRhbnQ7XG59XG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJsuOAglxuICovXG4vKipcbiQge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenOOAglxuwqAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57Sg44CCXG4gKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuIn0=";
				}
			}
			else{
				if (OverStandardTypeEnum.WITHIN_LIMIT.getCode().equals(overStandardType)) {
					customStyles = "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55piv5ZCm6LaF5qCH5YeG5YC85Z+f6aKc6Imy44CCXG4gKi9cbiQgLl8yOUl0U0tMdiB7XG7CoMKgY29sb3I6I0IyQjJCMiFpbXBvcnRhbnQ7XG59XG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJsuOAglxuICovXG4vKipcbiQge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenOOAglxuwqAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57Sg44CCXG4gKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuIn0=";
				} else {
					customStyles = "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog6K6+572u5a2X5q615YC86aKc6ImyXG4gKi9cbiQgLl8yOUl0U0tMdiB7XG7CoMKgY29sb3I6I0ZDODU1NSFpbXBvcnRhbnQ7XG59XG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJsuOAglxuICovXG4vKipcbiQge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenOOAglxuwqAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57Sg44CCXG4gKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuIn0=";
				}
			}

			this.setCustomStyles(control, customStyles);
		}
	}

	/**
	 * Sets the styles, then pushes the control's regenerated client config without its "items" and
	 * "gr" entries, so only the remaining metadata is sent to the client.
	 */
	private void setCustomStyles(Control control, String customStyles) {
		control.setCustomeStyles(customStyles);
		Map<String, Object> config = control.createClientConfig();
		config.remove("items");
		config.remove("gr");
		this.getView().updateControlMetadata(control.getKey(), config);
	}

	/**
	 * 调薪原因改变后，一些字段要清空
	 */
	private void clearDataAfterTypeChange() {
		// Clears the previous-record fields, calculation results, issend and reason, plus every
		// control in the fs_baseinfo container except the five ignored keys. The set merges
		// overlaps, so each field is cleared once.
		final Set<String> IGNORE_FIELDS = ImmutableSet.of(
				"standarditem",
				"salaryadjustrsn",
				"startdate",
				"enddate",
				"salarystructure"

		);
		Set<String> clearPropertyAfterTypeChange = new HashSet<>(19);
		clearPropertyAfterTypeChange.add("presalarygrade");
		clearPropertyAfterTypeChange.add("presalaryrank");
		clearPropertyAfterTypeChange.add("pregraderankshow");
		clearPropertyAfterTypeChange.add("preamount");
		clearPropertyAfterTypeChange.add("prefrequency");
		clearPropertyAfterTypeChange.add("precurrency");
		clearPropertyAfterTypeChange.add("presalarystdv");
		clearPropertyAfterTypeChange.add("overstandardtype");
		clearPropertyAfterTypeChange.add("salarypercent");
		clearPropertyAfterTypeChange.add("salaryseeprate");
		clearPropertyAfterTypeChange.add("actualrange");
		clearPropertyAfterTypeChange.add("actualamount");
		clearPropertyAfterTypeChange.add("issend");
		clearPropertyAfterTypeChange.add("reason");
		Container baseInfo = this.getControl("fs_baseinfo");
		for(final Control item : baseInfo.getItems()){
			String key = item.getKey();
			if(!IGNORE_FIELDS.contains(key)){
				clearPropertyAfterTypeChange.add(key);
			}
		}
		for(String property : clearPropertyAfterTypeChange){
			getModel().setValue(property, null);
		}
	}

	/**
	 * Returns the id of a basedata value whether the model holds a loaded object or a raw Long or
	 * String key. null and any other type give 0L, which callers treat as empty.
	 */
	private Object tryGetIdByFieldKey(String fieldKey) {

		Object obj = getModel().getValue(fieldKey);
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).get("id");
		}
		//如果是主键，有两种类型
		if (obj instanceof Long) {
			return obj;
		}
		if(obj instanceof String){
			return obj;
		}
		return 0L;
	}

	/**
	 * Multi-basedata values are read from each row's "fbasedataid_id"; a plain collection is
	 * copied as is. Anything else, including null, gives an empty list.
	 */
	private List<Object> tryGetIdsByFieldKey(String fieldKey) {
		List<Object> idList = new ArrayList<>(10);
		Object obj = getModel().getValue(fieldKey);
		if (obj instanceof DynamicObjectCollection) {
			DynamicObjectCollection mulDys = (DynamicObjectCollection) obj;
			if (!mulDys.isEmpty()) {
				for (DynamicObject mulDy : mulDys) {
					idList.add(mulDy.get("fbasedataid_id"));
				}
			}
		} else if (obj instanceof Collection) {
			idList.addAll((Collection<?>) obj);
		}
		return idList;
	}

	/**
	 * 收集用于匹配用的数据
	 * @return
	 */
	private Map<String, Object> collectCurrentData() {
		// Builds the flat map the PersonAdjHelper steps work on. Basedata fields become ids (0L
		// when empty), multi-basedata fields become id lists, and other fields are included only
		// when non-null. The "_" entries carry status, mode and record id, and the name fields
		// feed message texts. "_isautomatic" defaults to true and callers overwrite it.
		Map<String, Object> currentDataMap = new HashMap<>(10);
		Map<String, IDataEntityProperty> propertyMap = getModel().getDataEntityType().getFields();
		DynamicObject dataEntity = getModel().getDataEntity();
		for (Map.Entry<String, IDataEntityProperty> entry : propertyMap.entrySet()) {
			String key = entry.getKey();
			IDataEntityProperty property = entry.getValue();
			if (property instanceof BasedataProp) {
				currentDataMap.put(key, this.tryGetIdByFieldKey(key));
			} else if (property instanceof MulBasedataProp) {
				currentDataMap.put(key, this.tryGetIdsByFieldKey(key));
				// 匹配加权系数，算出来系数值绝对值
				if ("stdcoefficientv".equals(key)) {
					DynamicObjectCollection stdCoefficientVList = dataEntity.getDynamicObjectCollection("stdcoefficientv");
					// The combined coefficient is the product of all selected coefficient values,
					// with nulls skipped. Example: 1.2 and 0.9 give 1.08; no selection gives 1.
					BigDecimal coeValue = BigDecimal.ONE;
					for (DynamicObject tempCoe : stdCoefficientVList) {
						BigDecimal tempValue = tempCoe.getBigDecimal("fbasedataid.coefficientvalue");
						if (tempValue != null) {
							coeValue = coeValue.multiply(tempValue);
						}
					}
					currentDataMap.put("coefficientvalue", coeValue);
				}
			} else {
				if(dataEntity.get(key) != null) {
					currentDataMap.put(key, dataEntity.get(key));
				}
			}
		}
		currentDataMap.put("_operationstatus", this.getView().getFormShowParameter().getStatus());
		currentDataMap.put("_isautomatic", true);
		currentDataMap.put("_isTakeBoundary", false);
		currentDataMap.put("_decAdjRecordId", this.getModel().getDataEntity().getLong("id"));
		//调薪原因属性
		currentDataMap.put("_attributionType", dataEntity.getString("salaryadjustrsn.attributiontype"));

		//放入提示信息用到的名称、编号字段
		currentDataMap.put("standarditem.name", dataEntity.getString("standarditem.name"));
		currentDataMap.put("adminorg.name", dataEntity.getString("adminorg.name"));
		currentDataMap.put("employee.name", dataEntity.getString("employee.name"));
		currentDataMap.put("employee.empnumber", dataEntity.getString("employee.empnumber"));
		currentDataMap.put("adjfile.number", dataEntity.getString("adjfile.number"));
		return currentDataMap;
	}


    /**
	 * 弱检查，如果超过了可以超标的范围，就弹窗确认
	 *
	 * @param args
	 */
	private void weakCheckOverStandard(BeforeDoOperationEventArgs args) {
		// A stored confirmation from either dialog skips this check. The flag is consumed only
		// when it came from the over-standard dialog, so a file-version confirmation survives for
		// weakCheckFileVerChange. Otherwise a confirm form is shown and save is cancelled, but
		// only when excess control is CAN_EXCCONTROL and the type is below or above the limit.
		String confirmChange = getView().getPageCache().get(FLAG_CONFIRM_CHANGE);
		if (null != confirmChange) {
			if (CALLBACKID_NOEXCESSCONTROL.equals(confirmChange)) {
				getView().getPageCache().remove(FLAG_CONFIRM_CHANGE);
			}
			return;
		}
		DynamicObject dataEntity = getModel().getDataEntity();
		String excessControl = dataEntity.getString("excesscontrol");
		String overStandardType = dataEntity.getString("overstandardtype");
		String confirmTitle = ResManager.loadKDString("定调薪项目已超标准，是否继续？", "CalculateInfoValidator_0",
				"swc-hcdm-formplugin", new Object[0]);
		// The message uses positional String.format slots: name, employee number, item name and
		// limit description.
		String overStandardWeakMsg = ResManager.loadKDString("%1$s（%2$s）：%3$s的金额%4$s。", "CalculateInfoValidator_1",
				"swc-hcdm-opplugin", new Object[0]);
		if (!SWCStringUtils.isEmpty(excessControl)) {
			String errorMsg = "";
			if (ExcessControlEnum.CAN_EXCCONTROL.getCode().equals(excessControl)) {
				if (OverStandardEnum.BELOW_LIMIT.getCode().equals(overStandardType)) {
					errorMsg = String.format(Locale.ROOT, overStandardWeakMsg,
							dataEntity.getString("employee.name"),
							dataEntity.getString("employee.empnumber"),
							dataEntity.getString("standarditem.name"),
							OverStandardEnum.BELOW_LIMIT.getI18nName().getDescription());
				}
				if (OverStandardEnum.UPPER_LIMIT.getCode().equals(overStandardType)) {
					errorMsg = String.format(Locale.ROOT, overStandardWeakMsg,
							dataEntity.getString("employee.name"),
							dataEntity.getString("employee.empnumber"),
							dataEntity.getString("standarditem.name"),
							OverStandardEnum.UPPER_LIMIT.getI18nName().getDescription());
				}
				if (SWCStringUtils.isNotEmpty(errorMsg)) {
					FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
							new CloseCallBack(this, CALLBACKID_NOEXCESSCONTROL), "",
							confirmTitle, Collections.singletonList(errorMsg));
					args.setCancel(true);
					getView().showForm(operationConfirmParameter);
				}
			}
		}
	}

	/**
	 * 档案版本发生变化
	 * @param args
	 */
	private void weakCheckFileVerChange(BeforeDoOperationEventArgs args) {
		// Confirmation flag handling works as in weakCheckOverStandard. A save is questioned only
		// when the file exists and the start date is not before its "firstbsed" date. The file
		// version is re-matched for the file, item and start date. A matched version whose
		// pay-structure data status is set but not "1" cancels the save with a tip. A version
		// different from the page's (including no match) opens the confirm form and cancels.
		String confirmChange = getView().getPageCache().get(FLAG_CONFIRM_CHANGE);
		if (null != confirmChange) {
			if (CALLBACKID_FILEVERCHANGED.equals(confirmChange)) {
				getView().getPageCache().remove(FLAG_CONFIRM_CHANGE);
			}
			return;
		}
		DynamicObject record = getModel().getDataEntity();
		Date startDate = record.getDate("startdate");
		Long adjFileId = record.getLong("adjfile.id");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
		DynamicObject adjFile = helper.queryOriginalOne("firstbsed", adjFileId);
		if (adjFile == null || SWCDateUtils.before(startDate, adjFile.getDate("firstbsed"))) {
			return;
		}
		String confirmTitle = ResManager.loadKDString("未点击更新人员信息及匹配",
				"ApplyBillSaveValidator_4", "swc-hcdm-opplugin", new Object[0]);
		// This text uses MessageFormat slots {0}..{2} (file number, name, employee number), not
		// the %n$s slots of the over-standard message.
		String changeMessage = ResManager.loadKDString("档案编号（{0}）: {1}（{2}）的档案版本有变化，"
						+ "若直接点击保存则以页面展示的人员信息及定调薪数据落存，"
						+ "若先点击更新人员信息及匹配再点击保存，"
						+ "则以更新及匹配成功的人员信息及定调薪数据落存。",
				"DecAdjRecordValidator_2", "swc-hcdm-opplugin", new Object[0]);
		//调用接口获取变更后的档案
		List<AdjFileMatchParam> matchAdjFileVersionParams = DecAdjRecordHelper.getMatchAdjFileVersionParam(ImmutableList.of(record));
		Map<String, AdjfileMatchResult> adjFileMatchResultMap = CommonHcdmBizHelper.matchAdjFileVersionWithBsed(matchAdjFileVersionParams);
		Long adjFileVId = record.getLong("adjfilev.id");
		Long itemId = record.getLong("standarditem.id");
		String uuid = CommonHcdmBizHelper.getUniqueCode(adjFileId, itemId, startDate);
		AdjfileMatchResult matchResult = adjFileMatchResultMap.get(uuid);
		Long matchAdjFileVid = null;
		if (null != matchResult) {
			DynamicObject adjFileVersion = matchResult.getAdjfileVersion();
			if (!SWCObjectUtils.isEmpty(adjFileVersion)) {
				matchAdjFileVid = adjFileVersion.getLong("id");
				String dataStatus = adjFileVersion.getString("stdscm.datastatus");
				if (SWCStringUtils.isNotEmpty(dataStatus) && !SWCStringUtils.equals(dataStatus, "1")) {
					this.getView().showTipNotification(ResManager.loadKDString("{0}未匹配到生效中的薪酬体系版本，无法更新体系相关信息。",
							"DecAdjRecordPlugin_10", "swc-hcdm-formplugin",
							new Object[]{getModel().getDataEntity().getString("standarditem.name")}));
					args.setCancel(true);
					return;
				}
			}
		}
		// adjFileVId comes from getLong, so it is never null, and a null matched id always counts
		// as changed.
		if (!adjFileVId.equals(matchAdjFileVid)) {
			String fileNumber = record.getString("adjfile.number");
			String empName = record.getString("employee.name");
			String empNumber = record.getString("employee.empnumber");
			FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
					new CloseCallBack(this, CALLBACKID_FILEVERCHANGED), "", confirmTitle,
					Collections.singletonList(MessageFormat.format(changeMessage, fileNumber, empName, empNumber)));
			getView().showForm(operationConfirmParameter);
			args.setCancel(true);
		}
	}


    /**
     * 不再弹出时间轴操作确认框
     */
    private void disableTimeLineOpConfirm() {
		// Writes the same "enableOpConfirm"="false" cache entry on both save paths: toolbar clicks
		// and the re-invoked save after a dialog confirmation.
		getPageCache().put("enableOpConfirm", "false");
	}

	/**
	 * 判断标准是否为null或者为空
	 * @return boolean
	 */
	private boolean checkSalaryStandardIsEmpty() {
		// True when there is no pay-structure version, the version has no entries, the item or
		// structure is empty, no entry matches "<item id>_<structure id>", or the matching entry
		// has no salary standard. Only a matched entry with a standard returns false.
		DynamicObject stdScmV = this.getModel().getDataEntity().getDynamicObject("stdscmv");
		if (SWCObjectUtils.isEmpty(stdScmV)) {
			return true;
		}
		DynamicObjectCollection stdScmVEntry = stdScmV.getDynamicObjectCollection("entryentity");
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(stdScmVEntry)) {
			return true;
		}
		//薪酬项目或薪酬结构为空时视为无标准

		DynamicObject standardItem = this.getModel().getDataEntity().getDynamicObject("standarditem");
		DynamicObject salaryStructure = this.getModel().getDataEntity().getDynamicObject("salarystructure");
		if (standardItem == null || salaryStructure == null) {
			return true;
		}

		Map<String, DynamicObject> itemMap = stdScmVEntry.stream().collect(Collectors.toMap(ent -> ent.getLong("standarditem.id") + "_" + ent.getLong("salstructurent.id"), ent -> ent, (k1, k2) -> k1));
		DynamicObject entryDy = itemMap.get(standardItem.getLong("id") + "_" + salaryStructure.getLong("id"));
		if (SWCObjectUtils.isEmpty(entryDy)) {
			return true;
		}
		DynamicObject salaryStandard = entryDy.getDynamicObject("salarystandard");
		if (SWCObjectUtils.isEmpty(salaryStandard)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shorthand that shows the messages with the success text enabled.
	 */
	private void getAndShowErrorMsg(Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParams) {
        this.getAndShowErrorMsg(matchResult, commonParams, true);
    }

    /**
     * Duplicate message strings are dropped before display. The dialog title is fixed and the
     * operation name comes from commonParams.
     */
    private void getAndShowErrorMsg(Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParams, Boolean isShowSuccessMessage) {
	    List<String> msgList = this.generateErrorMsg(matchResult, commonParams);
		String title = ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3",
				"swc-hcdm-formplugin", new Object[0]);
		String opName = (String) commonParams.get("opName");
		PersonAdjHelper.showTips(msgList.stream().distinct().collect(Collectors.toList()), opName, title, this.getView(), isShowSuccessMessage);
	}

	/**
	 * The message priority comes from this entity's "loglevel" when the type has that property,
	 * otherwise from the BIZ_TIPS level. Each entry's message list is also stored back into its
	 * own data map under the entry's key, and all lists are flattened in map order.
	 */
	private List<String> generateErrorMsg(Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParams) {
        DynamicObject entity = this.getModel().getDataEntity();
        boolean isContainLogLevel = entity.getDataEntityType().getProperties().containsKey("loglevel");
        int msgPriority = PersonAdjMsgShowPriority.BIZ_TIPS.getLevel();
        if (isContainLogLevel) {
            msgPriority = entity.getInt("loglevel");
        }
		Map<String, List<String>> msgResult = PersonAdjHelper.generateErrorMsg(matchResult, commonParams, AdjBizEntityType.ADJ_RECORD.getEntityNumber(), msgPriority);
		matchResult.forEach((key, dataMap) -> dataMap.put(key, msgResult.get(key)));
		List<String> msgList = new ArrayList<>(10);
		msgResult.values().forEach(tempList -> {
			if (!org.apache.commons.collections4.CollectionUtils.isEmpty(tempList)) {
				msgList.addAll(tempList);
			}
		});
		return msgList;
	}

	/**
	 * True only when "_errorMsgList" holds at least one ERROR-level entry. A missing or empty list
	 * and lower levels all return false.
	 */
	private boolean checkContainError(Map<String, Object> dataMap) {
		List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList");
		boolean isContainError = false;
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(msgList)) {
			return isContainError;
		}
		for (PersonAdjErrorEntity msg : msgList) {
			if (msg.getMsgLevel() == PersonAdjMsgLevel.ERROR) {
				isContainError = true;
				break;
			}
		}
		return isContainError;
	}

	/**
	 * 用户填写的基础资料字段值为0时置空
	 */
	private void processUserFilledFields(Map<String, Object> dataMap, Set<String> userFilledFields) {
		// Basedata values of 0 (empty in collectCurrentData terms) among the listed fields are set
		// to null so the helpers see them as not filled. Values must have a numeric toString, or
		// parseLong throws.
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(userFilledFields)) {
			return;
		}
		if (null != dataMap && !dataMap.isEmpty()) {
			Map<String, IDataEntityProperty> propMap = getModel().getDataEntityType().getFields();
			for (String fieldKey : userFilledFields) {
				if (propMap.get(fieldKey) instanceof BasedataProp) {
					Object value = dataMap.get(fieldKey);
					if (null != value && 0L == Long.parseLong(value.toString())) {
						dataMap.put(fieldKey, null);
					}
				}
			}
		}
	}

	/**
	 * Base parameters with an empty user-filled set, for callers that do not name such fields.
	 */
	private Map<String, Object> getCommonParams(String opName) {
        Set<String> userFilledFields = Sets.newHashSet();
        return this.getCommonParams(userFilledFields, opName);
    }

    /**
     * The parameter map is a mutable copy so callers can add keys such as triggerField. appScope
     * follows the form status: ADDNEW uses the apply-bill scope, every other status the record
     * scope.
     */
    private Map<String, Object> getCommonParams(Set<String> userFilledFields, String opName) {
        Map<String, Object> commonParams = new HashMap<>(ImmutableMap.of(
                "baseEntityId", "hcdm_decadjrecord",
                "userFilledFields", userFilledFields,
                "opName", opName
        ));
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            commonParams.put(
                    "appScope",
                    StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode()
            );
        } else {
            commonParams.put(
                    "appScope",
                    StdScmItemApplicationScopeEnum.APP_SCOPE_DECADJRECORD.getCode()
            );
        }
        return commonParams;
    }

    /**
     * Adds the trigger and change-source fields from the context on top of the base parameters
     * built from its user-filled fields and operation name.
     */
    private Map<String, Object> getCommonParams(AdjAutoExecuteContext ctx) {
        Map<String, Object> commonParams = this.getCommonParams(ctx.getUserFilledFields(), ctx.getOperateName());
        commonParams.put(
                "triggerField",
                ctx.getTriggerField()
        );
        commonParams.put(
                "changeSourceField",
                ctx.getChangeSourceField()
        );
        return commonParams;
    }

	/**
	 * @param resultMap 匹配结果
	 * @param fields 需要覆盖的字段
	 * @param isSetValueOnError 有错误信息时是否仍然赋值
     */
    private void setEntryValueByMap(Map<String, Map<String, Object>> resultMap, Set<String> fields, boolean isSetValueOnError) {
		// When values may not be written on error, entries with an ERROR-level message are dropped
		// before the write. The remaining results are copied onto the page entity for the given
		// fields, and the view is refreshed.
		Map<String, DynamicObject> rowMap = ImmutableMap.of(MATCH_KEY, this.getModel().getDataEntity());
		Map<String, Map<String, Object>> tempMap = new HashMap<>(16);
		resultMap.forEach((key, dataMap) -> {
		    if (isSetValueOnError) {
                tempMap.put(key, dataMap);
            } else {
                List<PersonAdjErrorEntity> msgList = (List<PersonAdjErrorEntity>) MapUtils.getObject(dataMap, "_errorMsgList");
                if (CollectionUtils.isEmpty(msgList)) {
                    tempMap.put(key, dataMap);
                    return;
                }
                boolean isContainError = false;
                for (PersonAdjErrorEntity msg : msgList) {
                    if (msg.getMsgLevel() == PersonAdjMsgLevel.ERROR) {
                        isContainError = true;
                        break;
                    }
                }
                if (!isContainError) {
                    tempMap.put(key, dataMap);
                }
            }
        });
		ApplyBillPersonHelper.setEntryValueByMap(tempMap, rowMap, fields, null);
		this.getView().updateView();
	}

	/**
	 * A new start date invalidates everything derived from the person, so all outputs of the
	 * query, last-salary, match and calculate steps are cleared before the same steps re-run. The
	 * pay item is enabled afterwards regardless of the result.
	 */
	private void onStartDateChangedWhenAddNew() {
	    List<String> fields = new DecAdjFieldManager().outputsOf(
                AdjStep.ONE_QUERY_PERSON,
                AdjStep.TWO_QUERY_LAST_SALARY,
                AdjStep.THREE_MATCH,
                AdjStep.FIVE_CALCULATE
        ).toList();
	    this.clearFieldValues(fields);
	    this.executeSteps(
                EnumSet.of(
                    AdjStep.ONE_QUERY_PERSON,
                    AdjStep.TWO_QUERY_LAST_SALARY,
                    AdjStep.THREE_MATCH,
                    AdjStep.FIVE_CALCULATE
                ),
                new AdjAutoExecuteContext.Builder()
                        .setValueOnError(true)
                        .ignoreErrorMessages(ImmutableSet.of(
                                PersonAdjBizMsg.ERROR_013,
                                PersonAdjBizMsg.ERROR_002,
                                PersonAdjBizMsg.ERROR_012,
                                PersonAdjBizMsg.ERROR_014))
                        .changeSourceField("startdate")
                        .showSuccessMessage(false)
                        .triggerField("amount")
                        .build()
        );
		//如果档案已经选择，自动计算回来了，就允许输入薪酬项
        this.getView().setEnable(Boolean.TRUE, "standarditem");
    }

    /**
     * Nulls only names that are real properties of this entity, in init mode, so listed outputs
     * this form lacks are skipped. An empty list does nothing.
     */
    private void clearFieldValues(List<String> fields) {
	    if (org.apache.commons.collections4.CollectionUtils.isEmpty(fields)) {
	        return;
        }
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataModel model = this.getModel();
        model.beginInit();
        for (String field : fields) {
            if (properties.containsKey(field)) {
                model.setValue(field, null);
            }
        }
        model.endInit();
    }

    /**
     * Runs the requested steps in a fixed order: person, last salary, match, sub-matches (only
     * without the full match), recalc, calculate. The person query returns a new map that replaces
     * the snapshot. With both full match and calculate, three messages are demoted, and then the
     * context's own ignore set is applied. Results are written before any messages are shown.
     */
    private void executeSteps(EnumSet<AdjStep> steps, AdjAutoExecuteContext ctx) {
        Map<String, Map<String, Object>> data = ImmutableMap.of(MATCH_KEY, this.collectCurrentData());
        Map<String, Object> commonParams = this.getCommonParams(ctx);
        if (steps.contains(AdjStep.ONE_QUERY_PERSON)) {
            data = PersonAdjHelper.queryPersonData(data, commonParams);
        }
        if (steps.contains(AdjStep.TWO_QUERY_LAST_SALARY)) {
            PersonAdjHelper.queryLastDecAdjSalary(data, commonParams);
        }
        if (steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchStdTable(data, commonParams);
        }
        if (steps.contains(AdjStep.THREE_SUB_MATCH_GRADE_RANK) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchGradeRank(data, commonParams);
        }
        if (steps.contains(AdjStep.THREE_SUB_MATCH_STD_AMOUNT) && !steps.contains(AdjStep.THREE_MATCH)) {
            PersonAdjHelper.matchStdAmount(data, commonParams);
        }
        if (steps.contains(AdjStep.FOUR_RECALC_AMOUNT)) {
            PersonAdjHelper.recalcAmountFields(data, commonParams);
        }
        if (steps.contains(AdjStep.FIVE_CALCULATE)) {
            PersonAdjHelper.calculate(data, commonParams);
            if (steps.contains(AdjStep.THREE_MATCH)) {
                this.lowerMessagePriority(data, commonParams,
                        ImmutableSet.of(
                                PersonAdjBizMsg.ERROR_013,
                                PersonAdjBizMsg.ERROR_012,
                                PersonAdjBizMsg.ERROR_014
                        )
                );
            }
        }
        this.lowerMessagePriority(data, commonParams, ctx.getIgnoreErrorMessages());
        this.setEntryValueByMap(data, ctx.getUpdateFields(), ctx.isSetValueOnError());
        if (ctx.isShowMessage()) {
            List<String> errorMsg = this.generateErrorMsg(data, commonParams);
            PersonAdjHelper.showTips(
                    errorMsg,
                    ctx.getOperateName(),
                    ResManager.loadKDString("数据校验失败", "ApplyBillEdit_3",
                            "swc-hcdm-formplugin", new Object[0]),
                    this.getView(),
                    ctx.isShowSuccessMsg()
            );
        }
        this.getView().updateView();
    }

    /**
     * commonParams is accepted but not used; only the map and message set reach the helper.
     */
    private void lowerMessagePriority(Map<String, Map<String, Object>> matchResult, Map<String, Object> commonParams, Set<PersonAdjBizMsg> messagesSet) {
        PersonAdjHelper.lowerMessagePriority(matchResult, messagesSet);
    }
}
