/*
 * Backs the dialog used to confirm adjustment persons offline or to upload their attachments, with
 * the mode set by the opener's "operatetype", "adjconfirmpersonids" and "isBatch" parameters.
 * beforeBindData fills the person fields, and afterBindData loads existing attachments in upload
 * mode. upload checks total size, expands zips and matches file names to persons, then afterUpload
 * removes files that failed to match. The OK button calls confirm, which stores a progress record
 * in the hcdm app cache, starts an async task and opens a progress dialog; closedCallBack reads
 * that record back. Page cache keys "isLock", "taskUuId" and "attachments", and the panel's
 * "matchFailAttachmentIds" and "rejectMsg" properties, carry state between these handlers.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entity.AdjConfirmProgressInfo;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapplication.task.AdjConfirmOfflineAsyncTask;
import kd.swc.hcdm.business.util.ZipUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public final class AdjConfirmOfflineEdit extends SWCBaseFormPlugin implements AdjConfirmBaseEdit, BeforeF7SelectListener, UploadListener {
    private static final Log logger = LogFactory.getLog(AdjConfirmOfflineEdit.class);
    private static final String BTN_OK = "ok";
    /**
     * Limit on the summed "size" values of one upload batch: 200 * 1024 * 1024 = 209,715,200
     * bytes. A file whose size is missing or not numeric counts as 0.
     */
    private static final long MAX_TOTAL_SIZE = 200L * 1024L * 1024L;

    /**
     * Every person query, status lookup, file-name match and attachment update in this plugin goes
     * through this one service instance.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        // Routes OK and text-field clicks to click, the selectperson picker to beforeF7Select, and
        // panel events to upload, afterUpload and afterRemove. If any of these is not registered,
        // its handler never runs.
        super.registerListener(eventObject);
        Button okButton = this.getControl(BTN_OK);
        okButton.addClickListener(this);

        TextEdit selectpersontext = this.getControl("selectpersontext");
        selectpersontext.addClickListener(this);

        BasedataEdit selectperson = this.getControl("selectperson");
        selectperson.addBeforeF7SelectListener(this);

        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The code compares this value to "upload" and "offlineconfirm". Any other value takes the
        // non-upload branches.
        String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operatetype");
        // 能进入线下确认或者上传附件页面的，一定可以确定责任人，在这里直接赋值给selectperson字段
        List<Long> selectedPersonIds = this.getSelectedPersonFromParam();

        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            // In upload mode the persons are fixed by the opener, so the panel for choosing them
            // is hidden.
            this.getView().setVisible(Boolean.FALSE, "personpanel");

        }

        //判断是否是批量反馈
        Boolean isBatch = this.getIsBatchFromParam();
        // Exactly one of the single layout (flexone) and the batch layout (flexbatch) is visible.
        this.getView().setVisible(!isBatch, "flexone");
        this.getView().setVisible(isBatch, "flexbatch");


        // Statuses are fetched for every passed id before any filtering and are keyed by person
        // id.
        Map<Long , AdjConfirmFeedbackStatus> adjConfirmFeedbackStatus = adjApprovalApplicationService.getAdjConfirmFeedbackStatus(selectedPersonIds);

        if (StringUtils.equalsIgnoreCase(operateType, "offlineconfirm")) {
            // 如果当前操作为线下确认，则过滤已反馈人员，避免重复反馈
            selectedPersonIds.removeIf(personId -> adjConfirmFeedbackStatus.get(personId) != AdjConfirmFeedbackStatus.NOT_CONFIRM);

        }

        // Runs after the filter, so only persons still eligible are loaded.
        Map<Long, DynamicObject> personObjs = adjApprovalApplicationService.queryConfirmPerson(selectedPersonIds);

        // If no id remains, selectperson and selectpersontext are left unset.
        if (selectedPersonIds.isEmpty()) {
            return;
        }

        // Builds the multi-basedata rows by hand. Each row is an item of selectperson's collection
        // type whose fbasedataid is a base object carrying only an id, and fbasedataid_id holds
        // the same id.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        MulBasedataProp selectPersonProp = (MulBasedataProp) this.getModel()
                .getProperty("selectperson");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(selectPersonProp.getBaseEntityId());
        DynamicObjectType propertyType = selectPersonProp.getDynamicCollectionItemPropertyType();

        for (DynamicObject dbObject : personObjs.values()) {
            DynamicObject baseObj = new DynamicObject(dataEntityType);
            DynamicObject dynamicObject = new DynamicObject(propertyType);
            dynamicObject.set("fbasedataid", baseObj);
            dynamicObject.set("fbasedataid_id", dbObject.get("id"));
            baseObj.set("id", dbObject.get("id"));
            dynamicObjects.add(dynamicObject);
        }
        this.getModel().setValue("selectperson", dynamicObjects);
        // Text has the form "name[empnumber]" joined by ";", for example "A[001];B[002]", in the
        // order of the map's values.
        String names = personObjs.values().stream()
                .map(item -> item.getString("employee.name") + "[" + item.getString("employee.empnumber") + "]")
                .collect(Collectors.joining(";"));
        this.getModel().setValue("selectpersontext", names);
    }



    @Override
    public void afterRemove(UploadEvent evt) {
        // Acts only in upload mode. Each removed file is deleted from the first passed person's
        // hcdm_decadjconfirm attachments by its uid. This needs at least one id in
        // "adjconfirmpersonids", because get(0) on an empty list throws.
        String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operatetype");
        List<Long> selectedPersonIds = this.getSelectedPersonFromParam();

        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            // 当前场景为附件上传，移除附件时，把附件从选中人员上删除
            Object[] urls = evt.getUrls();
            Long confirmPersonId = selectedPersonIds.get(0);
            for (Object url : urls) {
                // Each removed entry must be a map holding "uid"; any other type fails this cast.
                @SuppressWarnings("unchecked")
                Map<String, Object> attachment = (Map<String, Object>)url;
                String uid = (String)attachment.get("uid");
                AttachmentServiceHelper.remove("hcdm_decadjconfirm",confirmPersonId,uid);
                List<Map<String, Object>> attachmentSuccessList = new ArrayList<>(10);
                // Called once per removed file, always for the same person and with no new
                // attachments.
                adjApprovalApplicationService.updateAttachment(Collections.singletonList(confirmPersonId),
                        Collections.emptyList(),attachmentSuccessList);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Runs when the progress dialog opened by confirm closes; the action id matches the one
        // set there.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("offlineConfirmProgress".equals(actionId)) {
            // 获取任务的ID
            String taskUuId = this.getView().getPageCache().get("taskUuId");
            AdjConfirmProgressInfo progress = SWCAppCache.get("hcdm").get(taskUuId + "_progress", AdjConfirmProgressInfo.class);
            // If the progress record is missing, for example after its cache timeout, the dialog
            // stays open and no cache entry is removed.
            if (progress == null) {
                return;
            }

            String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operatetype");
            if ("upload".equalsIgnoreCase(operateType)) {
                // 把成功的附件移除
                AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
                // The successful files are taken off the panel, so whatever remains failed to
                // match a person.
                List<Map<String, Object>> successList = progress.getAttachmentSuccessList();
                if (CollectionUtils.isNotEmpty(successList)) {
                    for (Map<String, Object> attachment : successList) {
                        attachmentPanel.remove(attachment);
                    }
                }
                // 附件全部匹配成功时关闭上传页面，并通知父页面
                if (attachmentPanel.getAttachmentData().isEmpty()) {
                    this.getView().returnDataToParent(Boolean.TRUE);
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("附件匹配人员失败，文件需按“姓名_工号或姓名_工号_生效日期”进行命名。", "AdjConfirmOfflineEdit_2", "swc-hcdm-formplugin"));
                }
            } else {
                // In the other modes the parent always receives the task's success flag and
                // message, and the dialog closes whatever the outcome.
                Map<String, Object> returnMap = new HashMap<>(4);
                returnMap.put("issuccess", progress.isIssuccess());
                returnMap.put("msg", progress.getMessage());
                this.getView().returnDataToParent(returnMap);
                this.getView().close();

            }
            // 删除缓存
            SWCAppCache.get("hcdm").remove(taskUuId + "_progress");
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // In batch mode nothing is preloaded.
        super.afterBindData(eventObject);
        String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operatetype");
        List<Long> selectedPersonIds = this.getSelectedPersonFromParam();

        if (this.getIsBatchFromParam()) {
            // 当前场景为批量反馈场景，无需执行以下逻辑
            return;
        }

        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            this.getView().setVisible(Boolean.FALSE, "personpanel");
            // 获取人员的附件信息，展示到页面上
            List<Map<String, Object>> attachments = Lists.newArrayList();
            // The service is called with false. Attachments are collected in the order of the
            // passed ids, and persons with no entry are skipped.
            Map<Long, List<Map<String, Object>>> personAttachment =
                    adjApprovalApplicationService.getConfirmPersonAttachment(selectedPersonIds, false);

            for (Long personId : selectedPersonIds) {
                List<Map<String, Object>> maps = personAttachment.get(personId);
                if (maps != null) {
                    attachments.addAll(maps);
                }
            }
            // Cached before the permission check so that addAttachmentPanelBindData can later
            // merge new uploads onto the existing files.
            this.getView().getPageCache().put("attachments", SerializationUtils.toJsonString(attachments));
            //如果没有编辑权限，不能设置数据
            if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("0VO5EV13=I9W"), "hcdm_offlineconfirm",
                    "2NJ6+I0X0CJ8")) {
                return;
            }
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        switch (source.getKey()) {
            case BTN_OK:
                // "isLock" is "true" from the start of upload until afterUpload unlocks it. While
                // it is set, OK only shows a tip, so a batch still being checked is not sent to
                // the task.
                String isLock = this.getView().getPageCache().get("isLock");
                if (SWCStringUtils.equals("true",isLock)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("附件正在上传，请上传成功后再点击确定。", "AdjConfirmOfflineEdit_8", "swc-hcdm-formplugin"));
                    return;
                }
                this.confirm();
                break;
            // Clicking the name/number text opens the selectperson picker.
            case "selectpersontext":
                BasedataEdit selectperson = this.getControl("selectperson");
                selectperson.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        switch (property.getName()) {
            case "selectperson":
                // 根据选中人员id 查询人员姓名和工号，拼成文本放到字段里
                DynamicObjectCollection changeData = (DynamicObjectCollection)args.getChangeSet()[0].getNewValue();
                List<Long> selectedPersonIds = changeData.stream().map(obj -> obj.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());
                Map<Long, DynamicObject> personObjs = adjApprovalApplicationService.queryConfirmPerson(selectedPersonIds);
                String names = personObjs.values().stream()
                        .map(item -> item.getString("employee.name") + "[" + item.getString("employee.empnumber") + "]")
                        .collect(Collectors.joining(";"));
                this.getModel().setValue("selectpersontext", names);
                break;
            case "selectpersontext":
                // Null or empty text clears every selected person. The clear is made between
                // beginInit and endInit, so it is applied as model initialization rather than as a
                // user edit.
                if (args.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty((CharSequence)args.getChangeSet()[0].getNewValue())) {
                    // 如果姓名工号字段被清空，那么选中的人员也需要清空
                    this.getModel().beginInit();
                    this.getModel().setValue("selectperson", null);
                    this.getModel().endInit();
                }
            default:
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Set first so that OK is blocked for the whole check. afterUpload releases the lock on
        // every path.
        getView().getPageCache().put("isLock","true");
        Object[] urls = evt.getUrls();

        // 总上传大小校验
        long uploadSize = 0L;
        // Only map entries count. Example: files of 100MB, 80MB and 30MB sum to 210MB, which
        // exceeds the limit.
        for (Object url : urls) {
            if (url instanceof Map) {
                Object sizeObj = ((Map) url).get("size");
                long size = sizeObj instanceof Number ? ((Number) sizeObj).longValue() : 0L;;
                uploadSize += size;
            }
        }

        // Over the limit, rejectAllUpload marks every file as failed and stores its own message,
        // and name matching is skipped. The lock stays set until afterUpload.
        if (uploadSize > MAX_TOTAL_SIZE) {
            rejectAllUpload(urls,
                ResManager.loadKDString("单次上传总大小不能超过200MB。", "AdjConfirmOfflineEdit_12", "swc-hcdm-formplugin"));
            return;
        }

        // The persons the uploaded file names are matched against; in upload mode this is what
        // beforeBindData set.
        DynamicObjectCollection selectPersonColl = (DynamicObjectCollection)this.getModel().getValue("selectperson");


        // 拆包：将zip文件展开为内部文件名列表，用于匹配校验
        List<Object> expandedUrls = new ArrayList<>();
        for (Object url : urls) {
            // Entries that are not maps take no part in matching.
            if (!(url instanceof Map)) {
                continue;
            }
            String fileName = (String)((Map) url).get("name");
            // Each entry inside a zip becomes a virtual file with that entry's name but the zip's
            // uid. A failing entry therefore reports the zip's uid, and afterUpload removes the
            // whole zip. Example: a.zip with uid u1 holding x.pdf and y.pdf gives two entries,
            // both with uid u1.
            if (isZipFile(fileName)) {
                // zip文件：展开内部文件名，用zip的uid作为后续失败匹配的标识
                Object zipUid = ((Map) url).get("uid");
                String fileUrl = (String)((Map) url).get("url");
                List<String> entryNames = getZipEntryNames(fileUrl);
                for (String entryName : entryNames) {
                    Map<String, Object> virtualFile = new HashMap<>(4);
                    virtualFile.put("name", entryName);
                    virtualFile.put("uid", zipUid);
                    expandedUrls.add(virtualFile);
                }
            } else {
                expandedUrls.add(url);
            }
        }

        logger.info("AdjConfirmOfflineEdit upload matchFailAttachmentIds start, total={}", expandedUrls.size());
        // Returns the uids of files whose names matched no selected person. The messages below
        // give the expected form as name_number or name_number_date.
        List<Object> failUids = adjApprovalApplicationService.matchFailAttachmentIds(selectPersonColl, expandedUrls.toArray());
        logger.info("AdjConfirmOfflineEdit upload matchFailAttachmentIds end, failCount={}", failUids.size());

        Object source = evt.getSource();
        // The failure list is written only when the source is the panel and at least one file
        // failed.
        if (source instanceof AttachmentPanel && CollectionUtils.isNotEmpty(failUids)) {
            // 去重（防止zip展开多条内部文件映射到同一个zipUid）
            List<Object> dedupedFailUids = new ArrayList<>(new LinkedHashSet<>(failUids));
            ((AttachmentPanel)source).getCustomProperties().put("matchFailAttachmentIds", SerializationUtils.toJsonString(dedupedFailUids));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object source = evt.getSource();
        if (source instanceof AttachmentPanel) {
            // 从customProperties中获取
            String pkIdJSON = (String)((AttachmentPanel)source).getCustomProperties().getOrDefault("matchFailAttachmentIds", "[]");
            ((AttachmentPanel)source).getCustomProperties().remove("matchFailAttachmentIds");
            logger.info("matchFailAttachmentIds is {}", pkIdJSON);
            // Ids are read as strings, and the comparison below uses toString on both sides, so
            // uids are matched by their text.
            List<?> failerFilePkIdList = SerializationUtils.fromJsonStringToList(pkIdJSON, String.class);
            if (CollectionUtils.isEmpty(failerFilePkIdList)) {
                // 没有失败的附件
                setUnLock();
                return;
            }
            logger.info("AdjConfirmOfflineEdit afterUpload iterator start...");
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            // If the panel holds no rows, nothing is removed, no tip is shown and only the unlock
            // below runs.
            if (attachmentPanel.getAttachmentData().size() > 0) {
                List<Map<String, Object>> mapList = attachmentPanel.getAttachmentData();
                Iterator<Map<String, Object>> iterator = mapList.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();
                    for (Object id : failerFilePkIdList) {
                        // A row is failed when its uid equals a failed id. Its stored file is
                        // deleted by entityNum, billPkId and uid, then the row is removed from
                        // both the panel and the list.
                        if (map.get("uid").toString().equals(id.toString())) {
                            String formId = map.get("entityNum").toString();
                            Object pkId = map.get("billPkId");
                            Object fileUid = map.get("uid");
                            AttachmentServiceHelper.remove(formId, pkId, fileUid);
                            attachmentPanel.remove(map);
                            iterator.remove();
                        }
                    }
                }
                logger.info("AdjConfirmOfflineEdit afterUpload iterator end...");
                // A size rejection supplies its own message. The message is removed after it is
                // shown, so a later batch falls back to the naming tip.
                String rejectMsg = (String)((AttachmentPanel)source).getCustomProperties().getOrDefault("rejectMsg", null);
                if (rejectMsg != null) {
                    this.getView().showTipNotification(rejectMsg);
                    ((AttachmentPanel)source).getCustomProperties().remove("rejectMsg");
                } else {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("附件匹配人员失败，文件需按按“姓名_工号或姓名_工号_生效日期”进行命名。",
                            "AdjConfirmOfflineEdit_5", "swc-hcdm-formplugin"));
                }
                // Remaining rows are added to the cached existing attachments and bound together.
                // When nothing remains, the client cancels the failed uploads by id.
                if (CollectionUtils.isNotEmpty(mapList)) {
                    addAttachmentPanelBindData(mapList);
                } else {
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.invokeControlMethod("attachmentpanel", "cancelUploadAttachment",
                            new Object[] {failerFilePkIdList});
                }
            }
        }

        // Reached on every path except the early return, which unlocks by itself.
        setUnLock();
    }

    private void setUnLock(){
        // click tests for "true", so both "" and an absent key count as unlocked.
        this.getView().getPageCache().put("isLock", "");
        this.getView().getPageCache().remove("isLock");
    }

    /**
     * Binds the union of the attachments cached in afterBindData and the given rows. If the cache
     * is blank, only the given rows are bound.
     */
    private void addAttachmentPanelBindData(List<Map<String, Object>> addAttachmentMaps) {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        String attachmentStr = this.getView().getPageCache().get("attachments");
        List<Map<String, Object>> attachments =
                StringUtils.isBlank(attachmentStr) ? Lists.newArrayList()
                        : SerializationUtils.fromJsonStringToList(attachmentStr, Map.class);
        if (CollectionUtils.isNotEmpty(addAttachmentMaps)) {
            List<String> addUids = addAttachmentMaps.stream().map(m -> String.valueOf(m.get("uid")))
                    .collect(Collectors.toList());
            attachments.removeIf(m -> addUids.contains(String.valueOf(m.get("uid"))));
            attachments.addAll(addAttachmentMaps);
        }
        attachmentPanel.bindData(attachments);
    }

    private void confirm() {
        // Upload mode takes its persons from the opener and does not check for an empty list.
        // Other modes use the selectperson field and stop with a tip when it is empty, in which
        // case nothing is cached or started.
        String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operatetype");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        List<Long> personIds;
        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            // 当前操作为上传附件，直接使用父页面传入的人员id
            personIds = this.getSelectedPersonFromParam();
        } else {
            // 当前操作为线下反馈，从选择的人员中去获取
            personIds = this.getSelectedPersonFromField();
            if (CollectionUtils.isEmpty(personIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的人员。" ,"AdjConfirmOfflineEdit_1", "swc-hcdm-formplugin"));
                return ;
            }
        }

        // 生成新的任务编号
        String taskUuId = UUID.randomUUID().toString();
        this.getView().getPageCache().put("taskUuId", taskUuId);

        AdjConfirmProgressInfo progress = new AdjConfirmProgressInfo();
        // Total is the person count and status starts at 0. The record is stored as
        // "<uuid>_progress" with a timeout of 1800.
        progress.setTotal(personIds.size());
        progress.setStatus(0);
        progress.setStartDate(new Date());
        SWCAppCache.get("hcdm").put(taskUuId + "_progress", progress, 1800);


        // 启动异步任务，在同一个任务中完成附件处理和线下确认
        Map<String, Object> taskParams = new HashMap<>(8);
        taskParams.put("taskUuId", taskUuId);
        taskParams.put("operateType", operateType);
        taskParams.put("personIds", personIds);
        taskParams.put("attachmentData", attachmentData);
        taskParams.put("appNumber", "hcdm");
        taskParams.put("billFormId", "hcdm_offlineconfirm");
        taskParams.put("opKey", "confirm");
        SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(new AdjConfirmOfflineAsyncTask(RequestContext.get(),
                taskParams));

        // The task is submitted before this modal opens. The modal receives the same taskUuId and
        // the person count, and its close callback id "offlineConfirmProgress" is the one
        // closedCallBack checks.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("hcdm_adjconfirmprogress");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("taskUuId", taskUuId);
        showParam.setCustomParam("totalCount", personIds.size());
        showParam.setCloseCallBack(new CloseCallBack(this, "offlineConfirmProgress"));
        this.getView().showForm(showParam);

        showParam.getPageId();
    }

    private List<Long> getSelectedPersonFromParam() {
        // Parses a comma-separated list, for example "101,102" into [101,102]. A non-numeric item
        // throws NumberFormatException.
        String adjConfirmPersonIds = (String) this.getView().getFormShowParameter().getCustomParam("adjconfirmpersonids");
        return Arrays.stream(StringUtils.split(adjConfirmPersonIds, ",")).map(Long::parseLong).collect(Collectors.toList());
    }

    private Boolean getIsBatchFromParam(){
        String isBatch = (String) this.getView().getFormShowParameter().getCustomParam("isBatch");
        // Only the exact string "true" counts; a missing parameter gives false.
        return "true".equals(isBatch);
    }

    private List<Long> getSelectedPersonFromField() {
        DynamicObjectCollection selectPerson = this.getModel().getDataEntity().getDynamicObjectCollection("selectperson");
        // Ids come from fbasedataid_id, in row order.
        return selectPerson.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // If the parent view supplies a non-zero "embedform_joinfieldvalue", the picker is limited
        // to that bill's bizbillid. Without a parent or with 0, it is limited to the passed ids.
        // Persons already past NOT_CONFIRM are always excluded.
        IFormView parentView = this.getView().getParentView();
        Long billId = 0L;
        if (parentView != null) {
            Map<String, Object> customParams = parentView.getFormShowParameter().getCustomParams();
            billId = MapUtils.getLong(customParams, "embedform_joinfieldvalue", 0L);
        }
        if (billId != 0L) {
            beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("bizbillid", "=", billId));
        } else {
            List<Long> selectedPersonIds = this.getSelectedPersonFromParam();
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", selectedPersonIds));
        }
        beforeF7SelectEvent
                .addCustomQFilter(new QFilter("confirmstatus", "=", AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode()));
    }

    /**
     * 判断是否为Zip文件
     */
    private boolean isZipFile(String fileName) {
        // The check is case-insensitive, so "A.ZIP" is a zip; a null name is not.
        if (fileName == null) {
            return false;
        }
        return fileName.toLowerCase().endsWith(".zip");
    }

    /**
     * 获取zip文件的内部文件名列表
     */
    private List<String> getZipEntryNames(String zipUrl) {
        // The upload url is read from the temp file cache. The supplier lets ZipUtils open the
        // stream itself.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return ZipUtils.getEntryNames(() -> tempFileCache.getInputStream(zipUrl));
    }

    /**
     * 拒绝本次上传的全部文件（超大小时）
     */
    private void rejectAllUpload(Object[] urls, String msg) {
        // Collects the uid of every map entry, zips included, and stores them all as failed
        // together with the message. afterUpload then removes them all and shows this message
        // instead of the naming tip.
        List<Object> allUids = new ArrayList<>();
        for (Object url : urls) {
            if (url instanceof Map) {
                allUids.add(((Map) url).get("uid"));
            }
        }
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        attachmentPanel.getCustomProperties().put("matchFailAttachmentIds", SerializationUtils.toJsonString(allUids));
        attachmentPanel.getCustomProperties().put("rejectMsg", msg);
    }
}
