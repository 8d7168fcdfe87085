/*
 * Drives the contrast-relation grid of a salary standard, a child form whose rows mirror the
 * parent form's contrast rows. Columns and entity properties are built at runtime from the salary
 * standard data cached under the parent page id, and each edited cell is written back into the
 * parent model and saved there. Picking contrast values runs beforeF7Select, then closedCallBack,
 * then an optional confirm, then doUpdateContrastData, with the pending row, field, old ids and
 * new ids kept in the page cache between those calls. Grade/rank ranges are edited in a modal form
 * whose result is serialized into the parent row.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.IStdTableContrastPropExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEventArgs;
import kd.sdk.swc.hcdm.common.dto.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.GradeRankRangeRunTimeBean;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.domain.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.FieldGenerator;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.domain.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.domain.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hcdm.business.domain.salarystandard.constraint.graph.ConstraintResult;
import kd.swc.hcdm.business.domain.salarystandard.helper.ContrastDataHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.matchprop.DefaultStdTableContrastPropExtPlugin;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.BaseDynamicGridFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound;
import kd.swc.hcdm.formplugin.salarystandard.limit.StdTableDataLimitUtil;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each grid row carries a hidden rowindex field that ties it to a parent contrast row; it is not
 * the row's position in the grid, and the methods below use one or the other on purpose.
 */
public final class ContrastSetGridView extends ContrastSetGridCommon implements HyperLinkClickListener, BeforeF7SelectListener, HCDMConstants {
    private final Log log = LogFactory.getLog(ContrastSetGridView.class);
    /**
     * Action id of the close callback set on the contrast-value F7 list; closedCallBack routes it
     * to confirmToSetContrastData.
     */
    private static final String CLOSECALLBACK_ACTIONID_CONTRASTDATAF7 = "closecallback_actionid_contrastdataf7";
    /**
     * Confirm callback id shared by propertyChanged and confirmToSetContrastData; confirmCallBack
     * routes it to setContrastDataAfterConfirm, which either applies or rolls back the pending
     * change.
     */
    private static final String CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA = "confirm_callbackid_isdelete_contrastdata";
    /**
     * Page-cache keys for one pending cell edit: old ids, property config id, grid position and
     * field key are written by cacheContrastDataTemp before the F7 opens, and the new ids are
     * written once a selection is known.
     */
    private static final String CONTRAST_OLD_DATA_TEMP_KEY = "contrast_old_data_temp";
    private static final String CONTRAST_PROP_CFG_ID_TEMP_KEY = "contrast_prop_cfg_id_temp";
    private static final String CONTRAST_DATA_INDEX_TEMP_KEY = "contrast_data_index_temp";
    private static final String CONTRAST_DATA_FIELD_TEMP_KEY = "contrast_data_field_temp";
    private static final String CONTRAST_DATA_NEWIDS_TEMP_KEY = "contrast_data_newids_temp";
    /**
     * Close callback id of the grade/rank range modal opened by openSetGradeRankForm.
     */
    private static final String CALBACKID_STDGRADERANKFORM = "calbackid_stdgraderankform";
    /**
     * Flag set to 1 by doUpdateContrastData around each setValue, so that propertyChanged skips
     * the cascade check for programmatic writes.
     */
    private static final String TRIGGER_CHANGE_DETECTION = "trigger_change_detection";

    /**
     * Hyperlink clicks on entryentity are routed to this class, and completeFieldEdit runs here as
     * well as in beforeBindData and before newentry, so the dynamic columns have their edits at
     * each of those points.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid control = this.getControl("entryentity");
        control.addHyperClickListener(this);
        // Puts BOS.setRowDataByNumberDisable = true into this view's page cache for the framework
        // to read.
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable","true");
        IFormView mainView = this.getParentView();
        // Throws when the parent view fails the data and function permission check, which stops
        // registration at this point.
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
        this.completeFieldEdit();
    }

    /**
     * Replaces the entryentity columns with ones generated from the cached standard data; with
     * nothing cached under the parent page id it returns early and the designed columns stay.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(((FormShowParameter) args.getSource()).getParentPageId());
        if (stdData == null) {
            return;
        }

        // Reads the runtime metadata of hcdm_contrastsetgridview so the generated EntryAp is based
        // on this form's own entity.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_contrastsetgridview",
                MetaCategory.Entity), MetaCategory.Entity);//元数据对应实体标识

        EntryAp entryAp = ContrastRelationSettingGridHelper.createEntryApForSettingForm(entityMetadata
                , stdData.getStdBaseEntity(), stdData.getContrastPropEntities());

        HashMap<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        // Only the columns part of the generated control is sent, keyed to the existing
        // entryentity control id.
        mapEntry.put(("columns"), entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    @Override
    public void beforeBindData(EventObject e) {
        
        // BaseEdit 动态列绑定数据之前判断动态属性字段ID是否丢失
        this.completeFieldEdit();
        
        // 多引用类型的动态列启用分页功能
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        entryGrid.setPageRow(1000);

        // Edit rights follow the parent: only EDIT or ADDNEW status shows the three toolbar items
        // and enables the grid; any other status leaves them hidden and the grid locked.
        OperationStatus childStatus = SalaryStandardBaseEdit.getChildStatus(this.getView().getParentView());
        boolean canEdit = OperationStatus.EDIT.equals(childStatus) || OperationStatus.ADDNEW.equals(childStatus);
        log.info("canEdit is:{}", canEdit);
        this.getView().setVisible(canEdit, new String[] {"advconbaritemap2", "advconbaritemap3", "advconbaritemap"});
        this.getView().setEnable(canEdit, new String[] {"entryentity"});
    }

    /**
     * Only newentry is handled: completeFieldEdit runs when checkStep3EntryRowCount returns true
     * for the current view and args; otherwise this method does nothing more.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "newentry":
                if (StdTableDataLimitUtil.checkStep3EntryRowCount(this.getView(), args)) {
                    this.completeFieldEdit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // 动态对照属性列
        if (key.startsWith("dgdf")) {
            // Only keys starting with dgdf are dynamic contrast-property columns; the key itself
            // is parsed for the field type, and the generated edit is cast to BasedataEdit so this
            // class receives its beforeF7Select events.
            BaseDynamicGridFieldIdGenerationParam generationParam = BaseDynamicGridFieldIdGenerationParam.parseFrom(key);
            FieldEdit fieldEdit = FieldGenerator.invokeCreateFieldEdit(new FieldEditGenerationParam(key, "entryentity", this.getView()), generationParam.getFieldType());
            ((BasedataEdit)fieldEdit).addBeforeF7SelectListener(this);
            args.setControl(fieldEdit);
        }
    }

    /**
     * Builds the initial data entity from the cached standard data (grades, ranks, contrast props,
     * contrast rows and base entity) and hands it to the framework; with nothing cached the args
     * are left as they are.
     */
    public void createNewData(BizDataEventArgs args) {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return;
        }
        // 初始化
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        // 用缓存的标准表分录数据填充当前表单
        ContrastRelationSettingGridHelper.setFormDataForSettingForm(rows, stdData.getGradeEntities(), stdData.getRankEntities()
                , stdData.getContrastPropEntities(), stdData.getContrastRowEntities(), stdData.getStdBaseEntity());

        args.setDataEntity(dataEntity);
    }

    /**
     * Works on a clone of the original entity type, so the dynamic contrast properties are
     * registered only on the copy handed back through args.
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException e) {
            // A failed clone is rethrown as KDException carrying the clone error's message.
            throw new KDException(e, new ErrorCode("LoadCustomControlMetasSample", e.getMessage()), new Object[] {});
        }

        // Without a parent view or cached data, setNewEntityType is never called and the original
        // type stays in use.
        if (this.getView().getParentView() == null) {
            return;
        }

        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return;
        }

        ContrastRelationSettingGridHelper.registerPropertyForSettingForm(stdData.getStdBaseEntity(), stdData.getContrastPropEntities()
                , (EntryType)newMainType.getAllEntities().get("entryentity"));

        args.setNewEntityType(newMainType);
    }

    /**
     * Handles edits to dgdf contrast cells only; dgff columns such as lookup and grade_rank are
     * set from here without re-entering this branch. Per changed row it enforces the value-count
     * limit, asks about cascading deletions, formats the relation columns and pushes the row to
     * the parent; the parent save at the end runs only when no confirm dialog was raised.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        // 动态对照属性列
        if (name.startsWith("dgdf")) {
            // 回滚数据时触发的变更不再校验
            if ("true".equals(this.getView().getPageCache().get("isPropSetSkipCheck"))) {
                this.getView().getPageCache().remove("isPropSetSkipCheck");
                return;
            }
            DynamicFieldIdGenerationParamForTabular generationParam = DynamicFieldIdGenerationParamForTabular.parseFrom(name);

            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex")
                    .generateKey();
            String confirmMsg = ResManager.loadKDString("修改或删除对照属性，相关数据将被清空。"
                    , "ContrastSetGridView_1", "swc-hcdm-formplugin", new Object[0]);
            for (ChangeData changeData : args.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                // 单选&多选
                MulBasedataDynamicObjectCollection oldValueDyColl = (MulBasedataDynamicObjectCollection)changeData.getOldValue();
                List<Object> oldValueList = oldValueDyColl.stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList());

                MulBasedataDynamicObjectCollection newValueDyColl = (MulBasedataDynamicObjectCollection)changeData.getNewValue();
                List<Object> newValueList = newValueDyColl.stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList());

                // 判断单元格的数据是否超过上限
                if (!StdTableDataLimitUtil.checkStep3GridValueCount(this.getView(), newValueList.size())) {
                    // 回滚数据
                    getModel().beginInit();
                    this.getView().getPageCache().put("isPropSetSkipCheck", "true");
                    getModel().setValue(name, oldValueDyColl, rowIndex);
                    this.getView().getPageCache().remove("isPropSetSkipCheck");
                    getModel().endInit();
                    continue;
                }

                // 新增和移除的数据
                List<Object> removePkIds = ListUtils.removeAll(oldValueList, newValueList);
                List<Object> addPkIds = ListUtils.removeAll(newValueList, oldValueList);

                Long identityId = generationParam.getIdentityId();

                // A value of 1 means doUpdateContrastData is writing a value the user already
                // confirmed or rolled back, so the check is skipped and the flag lowered to 0;
                // doUpdateContrastData removes it after the write.
                String flag = pageCache.get(TRIGGER_CHANGE_DETECTION, String.class);
                if ("1".equals(flag)) {
                    // 程序触发，本次以最后一次数据为准
                    pageCache.put(TRIGGER_CHANGE_DETECTION, "0");
                } else {
                    // 影响级联的先提示
                    DeleteResult deleteResult = beforeModifyContrastData(removePkIds, addPkIds, identityId, changeData.getDataEntity().getInt(rowindexKey));
                    if (Objects.nonNull(deleteResult)) {
                        // 仅保留当前修改的pk信息
                        ContrastDataHelper.removeCurProp(deleteResult, identityId);
                        Map<Long, Set<Object>> contrastPropDelPkIds = deleteResult.getContrastPropDelPkIds();
                        // 前端仅考虑对照属性
                        if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
                            // When other contrast properties would lose values, the new and old
                            // ids are cached and the user is asked; the method returns at once,
                            // leaving the remaining changes and the parent save to the confirm
                            // path, which rewrites the cell through doUpdateContrastData using the
                            // row and field cached before the F7 opened.
                            pageCache.put(CONTRAST_DATA_NEWIDS_TEMP_KEY, newValueList);
                            pageCache.put(CONTRAST_OLD_DATA_TEMP_KEY, oldValueList);
                            StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
                            String detailMsg = ContrastDataHelper.createRelationDetailMsg(constrainManager, deleteResult, this.getView(), false);
                            // The serialized DeleteResult travels as the confirm's custom value
                            // and is parsed back in setContrastDataAfterConfirm.
                            this.getView().showConfirm(confirmMsg, detailMsg, MessageBoxOptions.OKCancel, null
                                    , new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA), null, JSON.toJSONString(deleteResult));
                            return;
                        }
                    }
                }

                // 格式化单元格
                DynamicObject row = changeData.getDataEntity();

                String lookupKey = new DynamicCommonFieldIdGenerationParam("dgff", "lookup").generateKey();
                String gradeRankKey = new DynamicCommonFieldIdGenerationParam("dgff", "grade_rank").generateKey();
                // A row with real range text (non-empty and not the empty placeholder) and no
                // lookup text gets the localized view-details link.
                if (SWCStringUtils.isNotEmpty(row.getString(gradeRankKey)) && !SWCStringUtils.equals(row.getString(gradeRankKey), SalaryStandardConstants.EMPTY_GR_DISPLAY())
                        && SWCStringUtils.isEmpty(row.getString(lookupKey))) {
                    // 合法数据，需要设置关系列
                    this.getModel().setValue(lookupKey, ResManager.loadKDString("查看详情", "ContrastSetGridView_3"
                            , "swc-hcdm-formplugin", new Object[0]), rowIndex);
                }
                // 等级范围为空时显示空占位
                if (SWCStringUtils.isEmpty(row.getString(gradeRankKey))) {
                    this.getModel().setValue(gradeRankKey, SalaryStandardConstants.EMPTY_GR_DISPLAY(), rowIndex);
                }

                // 更新数据到父单据
                ContrastRelationSettingGridHelper.updateFieldValToParent(changeData.getDataEntity()
                        , this.getParentView(), this.getView(), false);
            }
            // 保存父界面修改
            ContrastRelationSettingGridHelper.saveParentEntryChange(this.getView().getParentView());

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 使用该字段判断一行的数据
        String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey();
        switch (operateKey) {
            case "donothing_clearentry":
            case "deleteentry": {
                // After clearing or deleting, the rowindex values of the rows still in the grid
                // are passed to the parent helper; an empty grid passes an empty set.
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                HashSet<Integer> rowIndexSet = Sets.newHashSetWithExpectedSize(rows.size());
                for (DynamicObject row : rows) {
                    rowIndexSet.add(row.getInt(rowindexKey));
                }
                ContrastRelationSettingGridHelper.deleteEntryRowByRowIndex(rowIndexSet, this.getParentView(), true);
                break;
            }
            case "newentry": {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                int size = entryEntity.size();
                // A new row takes the previous last row's rowindex plus one, e.g. rows with
                // rowindex 0, 1 and 4 give the new row 5, so gaps left by deletions are not
                // reused. The only row of a grid that was empty keeps whatever rowindex it was
                // created with.
                if (size > 1) {
                    DynamicObject dynamicObject = entryEntity.get(entryEntity.size() - 2);
                    int rowIndex = dynamicObject.getInt(rowindexKey);
                    DynamicObject newDyn = entryEntity.get(entryEntity.size() - 1);
                    newDyn.set(rowindexKey, rowIndex + 1);
                }
                // 给该列设置下rowIndex
                break;
            }
            default: {

            }
        }
    }

    /**
     * Fields ending in lookup open the contrast data view, fields ending in grade_rank open the
     * range editor; other hyperlinks are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (SWCStringUtils.endsWithIgnoreCase(fieldName, "lookup")) {
            // 打开对照数据视图
            FormShowParameter formShow = new FormShowParameter();

            OpenStyle openStyle = new OpenStyle();
            openStyle.setTargetKey("flexpanelap15");
            openStyle.setShowType(ShowType.MainNewTabPage);
            formShow.setOpenStyle(openStyle);
            formShow.setFormId("hcdm_constrastview");
            // The view receives the parent page id, the parent id, a serialized copy of the cached
            // standard data when present, and the parent row's stored graderankrange.
            formShow.setCustomParam("main_page", this.getParentView().getPageId());
            formShow.setCustomParam("main_id", this.getParentView().getModel().getDataEntity().getString("id"));
            SalaryStandardEntryData entryData = SalaryStandardCacheHelper.getEntryData(this.getParentView().getPageId(), false);
            if (entryData != null) {
                String jsonString = SalaryStandardCacheHelper.serializeWithUtils(entryData);
                formShow.setCustomParam("hcdm_salarystandard_appcache", jsonString);
            }

            String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey();
            int rowindex = this.getModel().getEntryRowEntity("entryentity", hyperLinkClickEvent.getRowIndex()).getInt(rowindexKey);
            DynamicObject parentRow = ContrastRelationSettingGridHelper.getOrCreateParentRowWithIdx(rowindex
                    , this.getView().getParentView());

            formShow.setCustomParam("graderankrange", parentRow.getString("graderankrange"));

            this.getView().showForm(formShow);
        } else if (SWCStringUtils.endsWithIgnoreCase(fieldName, "grade_rank")) {
            // 设置职级范围
            String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey();
            // The clicked grid position is turned into the row's rowindex first, because the range
            // editor's result is later matched against rowindex in setGradeRankToContrastps.
            int rowindex = this.getModel().getEntryRowEntity("entryentity", hyperLinkClickEvent.getRowIndex()).getInt(rowindexKey);
            openSetGradeRankForm(rowindex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        // Routes by the action id set when each child form was opened; unknown ids do nothing.
        switch (actionId) {
            case CLOSECALLBACK_ACTIONID_CONTRASTDATAF7:
                // 弹出选择对照数据弹窗
                confirmToSetContrastData(closedCallBackEvent);
                break;
            case CALBACKID_STDGRADERANKFORM:
                // 回传关系列的配置信息
                setGradeRankToContrastps(closedCallBackEvent);
            default:

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only the cascade-delete confirm is handled here; other callback ids get only the
        // superclass call above.
        switch (callBackId) {
            case CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA:
                setContrastDataAfterConfirm(messageBoxClosedEvent);
                break;
            default:

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        // Before the F7 list for a dgdf cell opens, it is cancelled when the property config is
        // missing or an earlier column of the row is unfilled; otherwise the current value is
        // remembered and the list is narrowed with extension filters and constraint filters
        // computed from the parent.
        if (fieldKey.startsWith("dgdf")) {
            DynamicFieldIdGenerationParamForTabular generationParam = DynamicFieldIdGenerationParamForTabular.parseFrom(fieldKey);
            Long identityId = generationParam.getIdentityId();


            ContrastPropConfigEntity propConfigEntity = ContrastConfigHelper.queryContrastConfigById(identityId);
            if (propConfigEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("定调薪人员属性配置不存在，请检查。"
                        , "ContrastSetGridView_4", "swc-hcdm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            int row = beforeF7SelectEvent.getRow();

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // row is the grid position; the hidden rowindex of that row is what locates its
            // contrast data in the parent.
            DynamicObject selDyn = entryEntity.get(row);

            String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey();
            int rowindex = selDyn.getInt(rowindexKey);

            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Routes the picked rows to closedCallBack under the F7 action id.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIONID_CONTRASTDATAF7));
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Filters on the status property are dropped from the list's filters before the custom
            // ones are added, so the list is not limited by status.
            removeStatusQFilter(qFilters);
            // 接入拓展插件，构建QFilter,只针对beforeF7Select事件
            ((MulBasedataProp) beforeF7SelectEvent.getProperty()).getBaseEntityId();
            buildQFilterWithExtBeforeF7(propConfigEntity, qFilters);
            // 读取父单据的对照属性和对照数据
            IFormView parentView = this.getParentView();
            // Contrast properties and row data come from the parent's contrastps and
            // contrastsumdata entries, not from this grid.
            List<ContrastPropEntity> contrastPropEntities = EntityConverter.dynamicObjToContrastPropEntity(parentView.getModel().getEntryEntity("contrastps"));
            List<ContrastRowDataEntity> rowDataEntities = EntityConverter.entryToContrastRowDataEntity(parentView.getModel().getEntryEntity("contrastsumdata"), contrastPropEntities);

            List<AppliedRangeEntity> appliedRangeEntities = Collections.emptyList();
            // Keyed by rowIndex, so two parent rows with the same rowIndex would make
            // Collectors.toMap throw IllegalStateException. A rowindex missing from the map yields
            // null below, which checkContrastData treats as unfilled.
            Map<Integer, ContrastRowDataEntity> contrastRowMap = rowDataEntities.stream().collect(Collectors.toMap(ContrastRowDataEntity::getRowIndex, Function.identity()));

            ContrastRowDataEntity contrastRowData = contrastRowMap.get(rowindex);

            // Example: with columns A, B, C, opening C needs B to have values in this row; opening
            // A never blocks.
            if (checkContrastData(contrastRowData, contrastPropEntities, identityId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请按顺序从第一列开始填写对照属性。"
                        , "ContrastSetGridView_2", "swc-hcdm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 弹出窗口前缓存下旧数据
            this.cacheContrastDataTemp(beforeF7SelectEvent.getOriginalValue(), identityId, row, fieldKey);

            AbstractFormDataModel model = (AbstractFormDataModel) this.getParentView().getModel();

            DynamicObject country = (DynamicObject) model.getValue("country");

            StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
            // 设置约束的QFilter
            ConstraintResult constraintResult = constrainManager.calcConstraintForContrastProp(country.getLong("id")
                    , appliedRangeEntities, contrastPropEntities, contrastRowData, identityId);
            QFilter qFilter = constraintResult.getConstraintFilter();
            if (qFilter != null) {
                log.info("调用约束服务返回的QFilter：{}", qFilter.toString());
                qFilters.add(qFilter);
            }

            setPositionAndStdPositionF7Filter(identityId, qFilters, formShowParameter, constraintResult);

            log.info("对照属性的qFilters：{}", qFilters.toString());
        }
    }

    private void setPositionAndStdPositionF7Filter(Long identityId, List<QFilter> qFilters, ListShowParameter formShowParameter, ConstraintResult constraintResult) {
        if (identityId.longValue() == 1130L) {
        }
    }

    /**
     * Removes in place through the iterator, which avoids ConcurrentModificationException while
     * scanning; every top-level filter whose property is status is dropped.
     */
    private void removeStatusQFilter(List<QFilter> qFilters) {
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("status".equals(next.getProperty())) {
                iterator.remove();
            }
        }
    }

    /**
     * Runs the contrast-property extension point with DefaultStdTableContrastPropExtPlugin as the
     * default instance and no scene restriction, for one property config in the beforeF7Select
     * scene. Filters the plugins put under this config's id are appended; filters under other ids,
     * or an empty result, add nothing.
     */
    private void buildQFilterWithExtBeforeF7(ContrastPropConfigEntity propConfigEntity, List<QFilter> qFilters) {

        HRPluginProxy<IStdTableContrastPropExtPlugin> pluginProxy = HRPlugInProxyFactory.create(
                new DefaultStdTableContrastPropExtPlugin(),
                //插件实例
                IStdTableContrastPropExtPlugin.class,
                //插件接口
                "kd.sdk.swc.hcdm.business.extpoint.salarystd.IStdTableContrastPropExtPlugin",
                //插件所在的扩展点标识
                null
                //业务场景为空，即返回所有
        );
        // 构造事件参数
        OnGetCustomerQFilterEventArgs event = new OnGetCustomerQFilterEventArgs(this.getView().getParentView());
        event.setPropCfgList(Collections.singletonList(propConfigEntity));
        event.setScene("beforeF7Select");

        //调用插件方法
        pluginProxy.callAfter(plugin -> {plugin.onGetCustomerQFilter(event);return null;});

        if (!CollectionUtils.isEmpty(event.getCustomerQFilter())) {
            List<QFilter> customerQFilter = event.getCustomerQFilter().get(propConfigEntity.getId());
            if (!CollectionUtils.isEmpty(customerQFilter)) {
                qFilters.addAll(customerQFilter);
            }
        }
    }

    /**
     * Handles the F7 result; only a ListSelectedRowCollection is processed, so closing the list
     * without one changes nothing. The picked keys are diffed against the cached old ids, a
     * confirm is shown when the change would delete other contrast data, and otherwise the new ids
     * are written straight into the cell.
     */
    private void confirmToSetContrastData(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            String confirmMsg = ResManager.loadKDString("修改或删除对照属性，相关数据将被清空。"
                    , "ContrastSetGridView_1", "swc-hcdm-formplugin", new Object[0]);

            // 弹出确认框，后续重新填入和置空使用同一套逻辑
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // 旧值
            List<Long> oldIdsCache = pageCache.get(CONTRAST_OLD_DATA_TEMP_KEY, List.class);
            // Cached ids are normalised: null entries dropped, all-digit text turned into Long,
            // other text kept as String, so the equals-based diff below compares like with like;
            // e.g. a cached "42" becomes 42L. Digit strings too long for a long fail
            // Long.parseLong and are rethrown as KDBizException.
            List<Object> oldIds = new ArrayList<>(10);
            for (Object obj : oldIdsCache) {
                try {
                    if (obj != null) {
                        String str = String.valueOf(obj);
                        if (StringUtils.isNumeric(str)) {
                            oldIds.add(Long.parseLong(str));
                        } else {
                            oldIds.add(str);
                        }
                    }
                } catch (Exception e) {
                    throw new KDBizException(e, new ErrorCode("", "oldIdsCache error"));
                }
            }
            // ContrastPropConfig id
            Long propCfgId = pageCache.get(CONTRAST_PROP_CFG_ID_TEMP_KEY, Long.class);
            // 对照属性所在行号
            int rowIndex = pageCache.get(CONTRAST_DATA_INDEX_TEMP_KEY, Integer.class);
            // 使用该字段判断一行的数据
            String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex")
                    .generateKey();
            // The cached rowIndex is the grid position; it is turned into the row's rowindex for
            // the constraint check, while the cell write below still uses the grid position.
            int parentRowindex = this.getModel().getEntryRowEntity("entryentity", rowIndex).getInt(rowindexKey);
            String fieldKey = pageCache.get(CONTRAST_DATA_FIELD_TEMP_KEY, String.class);

            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            List<Object> newIds = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                newIds.add(row.getPrimaryKeyValue());
            }
            // 判断单元格的数据是否超过上限
            if (!StdTableDataLimitUtil.checkStep3GridValueCount(this.getView(), newIds.size())) {
                return;
            }

            pageCache.put(CONTRAST_DATA_NEWIDS_TEMP_KEY, newIds);

            // 新增和移除的数据
            List<Object> removePkIds = ListUtils.removeAll(oldIds, newIds);
            List<Object> addPkIds = ListUtils.removeAll(newIds, oldIds);

            // Stays true unless a confirm dialog is shown; in that case the write waits for
            // setContrastDataAfterConfirm.
            boolean notHaveConstraintDelData = true;
            // 影响级联的先提示
            DeleteResult deleteResult = beforeModifyContrastData(removePkIds, addPkIds, propCfgId, parentRowindex);
            if (Objects.nonNull(deleteResult)) {
                Map<Long, Set<Object>> contrastPropDelPkIds = deleteResult.getContrastPropDelPkIds();
                if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
                    // 仅保留当前修改的pk信息
                    ContrastDataHelper.removeCurProp(deleteResult, propCfgId);
                    // The map is tested again after removeCurProp; only if it still has entries is
                    // the user asked to confirm.
                    if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
                        notHaveConstraintDelData = false;
                        // 前端仅考虑对照属性
                        StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
                        String detailMsg = ContrastDataHelper.createRelationDetailMsg(constrainManager, deleteResult, this.getView(), false);
                        this.getView().showConfirm(confirmMsg, detailMsg, MessageBoxOptions.OKCancel, null
                                , new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA), null,
                                JSON.toJSONString(deleteResult));
                    }
                }
            }

            if (notHaveConstraintDelData) {
                // 不存在联动后的级联数据修改，则直接刷新
                ContrastData contrastData = new ContrastData(newIds, rowIndex, fieldKey);
                // Writes through doUpdateContrastData, which raises the programmatic-change flag
                // so propertyChanged formats the cell and syncs the parent without asking again.
                doUpdateContrastData(Lists.newArrayList(contrastData));
            }
        }
    }

    /**
     * OK or Yes first clears the dependent contrast values listed in the DeleteResult, then writes
     * the cached new ids; any other answer writes the cached old ids back. Both paths rely on the
     * grid position and field key cached by cacheContrastDataTemp.
     */
    private void setContrastDataAfterConfirm(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 对照属性所在行号
        int rowIndex = pageCache.get(CONTRAST_DATA_INDEX_TEMP_KEY, Integer.class);
        String fieldKey = pageCache.get(CONTRAST_DATA_FIELD_TEMP_KEY, String.class);
        if (MessageBoxResult.Yes.equals(result) || MessageBoxResult.OK.equals(result)) {
            // 清除影响字段中，超出规定的对照属性和定调薪数据
            String deleteResultStr = messageBoxClosedEvent.getCustomVaule();
            // The DeleteResult is rebuilt from the JSON string attached to the confirm.
            DeleteResult deleteResult = JSON.parseObject(deleteResultStr, DeleteResult.class);
            List<ContrastRowDataEntity> contrastRowDataEntities = deleteResult.getContrastData();
            // 执行清除操作
            deleteConstrainContrastData(contrastRowDataEntities, deleteResult.getProps());
            // 使用新选择的数据
            List<Object> newIds = pageCache.get(CONTRAST_DATA_NEWIDS_TEMP_KEY, List.class);
            ContrastData contrastData = new ContrastData(newIds, rowIndex, fieldKey);
            doUpdateContrastData(Lists.newArrayList(contrastData));
        } else {
            // 回滚到旧值
            List<Object> oldIds = pageCache.get(CONTRAST_OLD_DATA_TEMP_KEY, List.class);
            ContrastData contrastData = new ContrastData(oldIds, rowIndex, fieldKey);
            doUpdateContrastData(Lists.newArrayList(contrastData));
        }
    }

    // 清空影响字段的对照属性和定调薪人员数据
    private void deleteConstrainContrastData(List<ContrastRowDataEntity> contrastRowDataEntities, List<ContrastPropEntity> props) {
        // For each affected contrast row, the grid row with the matching rowindex is found, then
        // each dgdf column is either cleared (no ids left) or reduced to the current ids still
        // allowed. The k-th list of allowed ids is paired with the k-th dgdf property of the entry
        // type, so both must follow the same column order.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();

        // Properties keep the entry type's order; only the dgdf contrast columns remain.
        List<IDataEntityProperty> proColl = properties.stream().filter(item ->
                item.getName().startsWith("dgdf")).collect(Collectors.toList());

        // 使用该字段判断一行的数据
        String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex")
                .generateKey();

        for (ContrastRowDataEntity contrastRowDataEntity : contrastRowDataEntities) {
            // 获取到正确的对照数据
            List<List<Object>> stdContrastDataIds = contrastRowDataEntity.getStdContrastArrValue(props);
            // 这里需要将数据转换为long
            List<List<Object>> stdContrastDataIdList = transferStdContrastDataIntegerIdToLongId(stdContrastDataIds);
            int rowIndex = contrastRowDataEntity.getRowIndex();
            // 获取到对应行数据
            int entryRowIdx = -1;
            DynamicObject rowData = null;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                int entryRowIndex = row.getInt(rowindexKey);
                if (entryRowIndex == rowIndex) {
                    rowData = row;
                    entryRowIdx = i;
                    break;
                }
            }

            // Contrast rows with no matching grid row are skipped.
            if (rowData == null) {
                continue;
            }
            // 下面仅处理对照状态数据
            List<ContrastData> contrastDataList = Lists.newArrayListWithExpectedSize(stdContrastDataIdList.size());
            for (int k = 0; k < stdContrastDataIdList.size(); k++) {
                // 对应field
                IDataEntityProperty property = proColl.get(k);
                String fieldKey = property.getName();
                List<Object> leftIds = stdContrastDataIdList.get(k);

                // A null or empty list means nothing survives in that column, so the cell is
                // cleared.
                if (leftIds == null || leftIds.size() == 0) {
                    // 删除字段
                    contrastDataList.add(new ContrastData(new ArrayList<>(0), entryRowIdx, fieldKey));
                    continue;
                }
                // 单选&多选
                MulBasedataDynamicObjectCollection mulBasedataDyColl = (MulBasedataDynamicObjectCollection) rowData.getDynamicObjectCollection(fieldKey);
                List<Object> oldIds = mulBasedataDyColl.stream().map(dy -> dy.get("fbasedataid_id")).collect(Collectors.toList());
                // 仅保留在leftIds中的数据
                oldIds.removeIf(id -> !leftIds.contains(id));

                contrastDataList.add(new ContrastData(oldIds, entryRowIdx, fieldKey));
            }

            // Writes per row; each write goes through the programmatic-change flag so no new
            // confirm is raised.
            doUpdateContrastData(contrastDataList);
        }

    }

    // 前端如果是整数，直接转换成long，保持一致性，不然比较会有问题
    private List<List<Object>> transferStdContrastDataIntegerIdToLongId(List<List<Object>> stdContrastDataIds) {
        // Builds a new list of lists of the same shape: each Integer becomes a Long of the same
        // value, other objects pass through, and a null or empty inner list becomes an empty list.
        // Null or empty input gives an empty outer list.
        List<List<Object>> result = new ArrayList<>(10);
        if (stdContrastDataIds == null || stdContrastDataIds.isEmpty()) {
            return result;
        }

        List<Object> inResult;
        for (List<Object> stdContrastDataId : stdContrastDataIds) {
            // 对整数进行转换
            inResult = new ArrayList<>(10);
            if (stdContrastDataId != null && !stdContrastDataId.isEmpty()) {
                for (Object obj : stdContrastDataId) {
                    if (obj instanceof Integer) {
                        inResult.add(Long.parseLong(String.valueOf(obj)));
                    } else {
                        inResult.add(obj);
                    }
                }
            }
            result.add(inResult);
        }

        return result;

    }

    /**
     * rowIndex in each ContrastData is the grid position passed to setValue. An empty id list
     * clears the cell with null; otherwise the ids go in as an array. The flag is set before and
     * removed after each write, so the propertyChanged fired by that write sees it.
     */
    private void doUpdateContrastData(List<ContrastData> contrastDataList) {
        if (CollectionUtils.isEmpty(contrastDataList)) {
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        for (ContrastData contrastData : contrastDataList) {
            String fieldKey = contrastData.getFieldKey();
            List<Object> pkIds = contrastData.getPkIds();
            int rowIndex = contrastData.getRowIndex();

            // 目前只能在propertyChanged中判断级联数据
            pageCache.put(TRIGGER_CHANGE_DETECTION, "1");
            if (pkIds.isEmpty()) {
                this.getModel().setValue(fieldKey, null, rowIndex);
            } else {
                this.getModel().setValue(fieldKey, pkIds.toArray(), rowIndex);
            }

            pageCache.remove(TRIGGER_CHANGE_DETECTION);
        }

    }

    /**
     * Returns null when nothing was added or removed or no property config id is known, which
     * callers treat as no cascade. Otherwise the parent's applied ranges, country, contrast props
     * and contrast rows are converted to entities and passed with the diff to
     * calcDeleteByModifyContrastData, whose DeleteResult the callers inspect for contrast-property
     * deletions.
     */
    private DeleteResult beforeModifyContrastData(List<Object> removePkIds, List<Object> addPkIds, Long removedPropCfgId, int rowIndex) {
        if ((removePkIds.isEmpty() && addPkIds.isEmpty()) || removedPropCfgId == null) {
            return null;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getParentView().getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection appliedRangeColl = dataEntity.getDynamicObjectCollection("appliedrange");

        DynamicObject country = (DynamicObject)model.getValue("country");

        List<AppliedRangeEntity> appliedRangeEntities = EntityConverter.dynamicObjToAppliedRangeEntity(appliedRangeColl
                , dataEntity.getLong("id"));
        List<ContrastPropEntity> props = EntityConverter.dynamicObjToContrastPropEntity(dataEntity.getDynamicObjectCollection("contrastps"));
        List<ContrastRowDataEntity> contrastRowDataEntities = EntityConverter.entryToContrastRowDataEntity(dataEntity.getDynamicObjectCollection("contrastsumdata")
                , props);

        StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();

        return constrainManager.calcDeleteByModifyContrastData(country.getLong("id"), appliedRangeEntities
                , props, contrastRowDataEntities, removePkIds, addPkIds, removedPropCfgId, rowIndex);
    }

    /**
     * Records the pending edit before the F7 opens: old ids as Longs from fbasedataid_id, the
     * property config id, the grid position and the field key. Each F7 open overwrites the
     * previous entries.
     */
    private void cacheContrastDataTemp(Object originalValue, Long propCfgId, int rowIndex, String fieldKey) {
        MulBasedataDynamicObjectCollection mulBasedataDyColl = (MulBasedataDynamicObjectCollection) originalValue;
        List<Long> oldIds = mulBasedataDyColl.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put(CONTRAST_OLD_DATA_TEMP_KEY, oldIds);
        pageCache.put(CONTRAST_PROP_CFG_ID_TEMP_KEY, propCfgId);
        pageCache.put(CONTRAST_DATA_INDEX_TEMP_KEY, rowIndex);
        pageCache.put(CONTRAST_DATA_FIELD_TEMP_KEY, fieldKey);

    }

    /**
     * Returns true when the value for identityId must not be set yet, meaning the column before it
     * in the parent's property order has no value in this row. A property not found, or found
     * first, returns false. The loop does not stop at a match, so a duplicated config id counts at
     * its last position, and a missing row or empty value map returns true for any later column.
     */
    private boolean checkContrastData(ContrastRowDataEntity rowDataEntity, List<ContrastPropEntity> props, Long identityId) {
        // 判断是否可以设置identityId对应的对照属性值
        // 按顺序从第一列开始填写对照属性，防止依赖缺失的列显示-
        int propIndex = -1;
        for (int i = 0; i < props.size(); i++) {
            ContrastPropEntity propEntity = props.get(i);
            if (propEntity.getPropConfigId().equals(identityId)) {
                propIndex = i;
            }
        }
        if (propIndex <= 0) {
            // identityId对应的不存在，或者 是第一列，那么无需进行依赖判断
            return false;
        }
        ContrastPropEntity preContrastPropEntity = props.get(propIndex - 1);
        Long prePropConfigId = preContrastPropEntity.getPropConfigId();

        if (rowDataEntity == null || CollectionUtils.isEmpty(rowDataEntity.getStdPropValueMap())) {
            return true;
        }
        return CollectionUtils.isEmpty(rowDataEntity.getStdPropValueMap().get(prePropConfigId));
    }

    private void openSetGradeRankForm(int rowIndex) {
        DynamicObject parentRow = ContrastRelationSettingGridHelper.getOrCreateParentRowWithIdx(rowIndex, this.getView().getParentView());

        String gradeRankRange = parentRow.getString("graderankrange");
        // 读取数据库实体，转换成对应用户可用的对象
        GradeRankRangeRunTimeBean gradeRankRangeDBEntity = ContrastRowDataEntity.deserializeGradeRank(gradeRankRange);
        // 获取当前父单据的实体信息
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModelWithEntryName(
                this.getParentView().getModel().getDataEntity(true)
                , new String[] {"rankentry"});

        // 判断是否可用启用职级，如果不启用职级，表格就没有职级的概念，需要按照职等 * 1的方式拼接范围起始
        List<SalaryRankEntity> stdRankEntities = GradeRankHelper.fetchStandardRank(entryData.getRankEntities());

        GradeRankValueOutbound bound = new GradeRankValueOutbound();

        // 设置关系列的行号和进位数
        bound.setRowIndex(rowIndex);
        // Example: 3 standard ranks give a carry of 3, and no ranks give 1.
        bound.setCarryBit(stdRankEntities.size() == 0 ? 1 : stdRankEntities.size());

        // A row without a stored range opens the form with no preset values.
        if (gradeRankRangeDBEntity != null) {
            bound.setValueList(gradeRankRangeDBEntity.getRangeCodeArr());
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId("hcdm_stdgraderankform");
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCloseCallBack(new CloseCallBack(this, CALBACKID_STDGRADERANKFORM));
        form.setCustomParam("setGradeRankBound", SalaryStandardSerializationUtils.toJsonString(bound));
        // The modal opens in the same status the parent grants this child form and returns through
        // closedCallBack with CALBACKID_STDGRADERANKFORM.
        form.setStatus(SalaryStandardBaseEdit.getChildStatus(this.getParentView()));
        form.setCustomParam("main_page", this.getParentView().getPageId());

        this.getView().showForm(form);

    }

    /**
     * Only a GradeRankValueOutbound result is used. The chosen codes are merged into ranges,
     * stored with the grade and standard-rank counts as the parent row's graderankrange, and saved
     * to the parent before the grid row with the same rowindex gets the range text and the lookup
     * link.
     */
    private void setGradeRankToContrastps(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();

        if (returnData instanceof GradeRankValueOutbound) {
            // 获取配置好的数据，其中职等跟职级分开处理
            // 拼接好 职等范围数据、职级范围数据
            AbstractFormDataModel parentModel = (AbstractFormDataModel) this.getParentView().getModel();
            DynamicObject dataEntity = parentModel.getDataEntity();
            Boolean isUseRank = (Boolean) parentModel.getValue("isusesalaryrank");
            List<SalaryGradeEntity> gradeEntities = EntityConverter.dynamicObjToSalaryGradeEntity(parentModel.getEntryEntity("gradeentry"), dataEntity.getLong("id"));
            List<SalaryRankEntity> rankEntities = EntityConverter.dynamicObjToSalaryRankEntity(parentModel.getEntryEntity("rankentry"), Long.valueOf(dataEntity.getLong("id")), SalaryStandardTypeEnum.getFromCode(dataEntity.getString("type")));
            // Only standard ranks are counted, matching the carry computed in
            // openSetGradeRankForm.
            rankEntities = GradeRankHelper.fetchStandardRank(rankEntities);

            Map<Integer, String> gradeIndexNameMap = GradeRankHelper.getGradeIndexNameMap(gradeEntities);
            Map<Integer, String> rankIndexNameMap = GradeRankHelper.getRankIndexNameMap(rankEntities);
            GradeRankValueOutbound bound = (GradeRankValueOutbound)returnData;
            int rowIndex = bound.getRowIndex();
            DynamicObject parentRow = ContrastRelationSettingGridHelper.getOrCreateParentRowWithIdx(rowIndex
                    , this.getView().getParentView());
            // 整理对应的职等
            List<GradeRankValue> gradeRankValues = GradeRankHelper.unionRangeByCode(bound.getValueList());

            // 组装等级范围的存储对象
            GradeRankRangeRunTimeBean rangeDBEntity = new GradeRankRangeRunTimeBean();
            rangeDBEntity.setGradeNum(gradeEntities.size());
            rangeDBEntity.setRankNum(rankEntities.size());
            rangeDBEntity.setRangeCodeArr(gradeRankValues);
            String gradeRankDbValue = ContrastRowDataEntity.serializeGradeRank(rangeDBEntity);

            parentRow.set("graderankrange", gradeRankDbValue);

            // 立即保存父单据的修改
            ContrastRelationSettingGridHelper.saveParentEntryChange(this.getView().getParentView());

            // 保存之后读取呈现到用户界面
            IDataModel childModel = this.getView().getModel();
            DynamicObjectCollection entryEntity = childModel.getEntryEntity("entryentity");

            String gradeRankKey = new DynamicCommonFieldIdGenerationParam("dgff", "grade_rank")
                    .generateKey();
            String lookKey = new DynamicCommonFieldIdGenerationParam("dgff", "lookup")
                    .generateKey();
            String rowindexKey = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex")
                    .generateKey();
            // 重新计算职等范围
            String intervalName = GradeRankHelper.getRangeNamesByRangeCode(bound.getValueList(), bound.getCarryBit(),
                    gradeIndexNameMap, rankIndexNameMap, isUseRank);
            // Grid rows are searched by rowindex, not position; the first match is updated and the
            // loop ends. Empty range text falls back to the empty placeholder, and no link is set.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                int entryRowIndex = dynamicObject.getInt(rowindexKey);
                if (rowIndex == entryRowIndex) {
                    childModel.setValue(gradeRankKey, intervalName, i);

                    if (StringUtils.isNotEmpty(intervalName)) {
                        childModel.setValue(lookKey, ResManager.loadKDString("查看详情", "ContrastSetGridView_3"
                                , "swc-hcdm-formplugin", new Object[0]), i);
                    } else {
                        childModel.setValue(gradeRankKey, SalaryStandardConstants.EMPTY_GR_DISPLAY(), i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * One pending cell write for doUpdateContrastData; rowIndex is the grid position, not the
     * hidden rowindex value.
     */
    static class ContrastData {
        /**
         * 基础资料主键
         */
        private List<Object> pkIds;

        /**
         * 分录索引
         */
        private int rowIndex;

        /**
         * 动态属性字段key
         */
        private String fieldKey;

        public ContrastData(List<Object> pkIds, int rowIndex, String fieldKey) {
            this.pkIds = pkIds;
            this.rowIndex = rowIndex;
            this.fieldKey = fieldKey;
        }

        public List<Object> getPkIds() {
            return pkIds;
        }

        public void setPkIds(List<Object> pkIds) {
            this.pkIds = pkIds;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }
    }

}
