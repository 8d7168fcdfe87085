/*
 * Guards edits to three fields of an apply bill form: the bill country, the salary adjustment
 * reason and the multi-select standard items. Each change first checks for a one-shot page cache
 * flag, so that a value restored after a cancel is not handled again. When entry rows or settings
 * would be lost, the old and new values are stored in the page cache and a confirm dialog is shown
 * under a fixed callback id. The after-confirm methods read the cache back to delete rows or clear
 * fields. The after-cancel methods put the old value back. For standard items, the code works out
 * which items to add for each archive version and which to delete, checks the projected row count
 * against the limit, and passes a JSON map to a confirm page.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPersonHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

public final class ApplyBillEdit extends SWCBaseFormPlugin implements TabSelectListener, BeforeF7SelectListener, EmbedFormListener, EntryGridSetRowDataListener {
    /**
     * Used to log entry rows that have no adjustment archive while the standard item prompt is
     * being built.
     */
    private static final Log LOGGER = LogFactory.getLog(ApplyBillEdit.class);

    /**
     * Normalizes the new country to an id, caches the old and new values, and either asks for
     * confirmation or clears the dependent fields at once.
     */
    private void handleCountryBeforePropertyChange(Object newValue, Object oldValue) {
        String countryConfirmFlag = getPageCache().get("countryconfirmflag");
        // The flag is removed as it is read, so only the single change caused by a cancel-restore
        // is skipped. The next real user change is handled normally.
        if (countryConfirmFlag != null) {
            getPageCache().remove("countryconfirmflag");
            return;
        }
        DynamicObjectCollection entryEntityList = getModel().getEntryEntity("applybillent");
        Long newCountryValueObj = null;
        // The new value may be a full DynamicObject or a bare Long id. Any other type leaves the
        // id null, and then no new country is cached.
        if (newValue instanceof DynamicObject) {
            newCountryValueObj = ((DynamicObject) newValue).getLong("id");
        } else if (newValue instanceof Long) {
            newCountryValueObj = (Long) newValue;
        }
        DynamicObject oldCountryValueObj = (DynamicObject) oldValue;
        //旧国家序列化
        if (oldCountryValueObj != null) {
            // The whole old country object is serialized with its own type so that a cancel can
            // put back the same object, not just its id.
            getView().getPageCache().put("pagecache_billcountryolddata", DynamicObjectSerializeUtil.serialize(new Object[] {oldCountryValueObj},
                oldCountryValueObj.getDynamicObjectType()));
        }
        //新国家序列化
        if (newCountryValueObj != null) {
            // Only the new country's id is stored, as a decimal string. doCountryAfterConfirm
            // reads it back with Long.parseLong.
            getView().getPageCache().put("pagecache_billcountrynewdata", String.valueOf(newCountryValueObj));
        }
        List<String> tipsMessageList = new ArrayList<>(10);
        ApplyBillFormUtils.getAttributionType(getModel().getDataEntity());
        String title = ResManager.loadKDString("修改或删除国家/地区，相关数据将被清空。", "ApplyBillEdit_01", "swc-hcdm-formplugin", new Object[0]);
        // A tip is added only for data that would be lost: any entry rows, and a selected salary
        // adjustment scheme, whose name fills %1$s.
        if (entryEntityList.size() > 0) {
            tipsMessageList.add(ResManager.loadKDString("定调薪明细信息：列表中所有定调薪人员定调薪数据。", "ApplyBillEdit_02", "swc-hcdm-formplugin", new Object[0]));
        }
        Object salaryAdjScm = getModel().getValue("salaryadjscm");
        if (salaryAdjScm != null) {
            DynamicObject salaryAdjScmObj = (DynamicObject) salaryAdjScm;
            String tips = String.format(Locale.ROOT, ResManager.loadKDString("定调薪方案：%1$s", "ApplyBillEdit_04", "swc-hcdm-formplugin", new Object[0]), new Object[]{salaryAdjScmObj.getString("name")});
            tipsMessageList.add(tips);
        }
        // With at least one tip, the lines are joined with CRLF and confirmation is asked under
        // "callbackid_changebillcountry". With none, the scheme and standard items are cleared
        // with no prompt.
        if (tipsMessageList.size() > 0) {
            getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("callbackid_changebillcountry"));
        } else {
            //没有需要提示的数据,直接清空定调薪方案和标准项
            getModel().setValue("salaryadjscm", null);
            getModel().setValue("stditem", null);
        }
    }

    /**
     * A missing cache entry counts as id 0. For example, with no old country and new id 1001, 0 !=
     * 1001, so all rows are deleted and the scheme and standard items are cleared. When the ids
     * are equal, nothing is cleared.
     */
    private void doCountryAfterConfirm() {
        String oldCountryJson = getView().getPageCache().get("pagecache_billcountryolddata");
        String newCountryJson = getView().getPageCache().get("pagecache_billcountrynewdata");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("bd_country");
        DynamicObject oldValue = null;
        long oldCountryId = 0;
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            oldValue = (DynamicObject) oldValueObjArray[0];
            oldCountryId = oldValue.getLong("id");
        }
        long newCountryId = 0L;
        if (StringUtils.isNotEmpty(newCountryJson)) {
            newCountryId = Long.parseLong(newCountryJson);
        }
        if (oldCountryId != newCountryId) {
            //修改国家
            getModel().deleteEntryData("applybillent");
            // Refreshes the grid so the deleted rows also disappear from the page.
            getView().updateView("applybillent");
            //清空定调薪方案和标准项
            getModel().setValue("salaryadjscm", null);
            getModel().setValue("stditem", null);
        }
        // Totals are recalculated on both paths, even when no rows were removed.
        ApplyBillFormUtils.calPersonAndAmount(getView());
    }

    /**
     * The flag is set before setValue, so the change event fired by restoring the old country is
     * skipped by handleCountryBeforePropertyChange instead of prompting again. When no old value
     * was cached, the field is cleared without setting the flag.
     */
    private void doCountryAfterCancel() {
        String oldCountryJson = getView().getPageCache().get("pagecache_billcountryolddata");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjs = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjs[0];
            getPageCache().put("countryconfirmflag", "true");
            getModel().setValue("billcountry", oldValue);
        } else {
            getModel().setValue("billcountry", null);
        }
    }

    /**
     * Runs when the salary adjustment reason changes. For a non-null new reason, the confirm
     * template id comes from the current scheme: decconfirmtpl for DECATTRTYPE, adjconfirmtpl for
     * ADJATTRTYPE, and 0 for any other type. The result is written to decadjconfirmtpl before any
     * row check.
     */
    private void onHandleSalaryAdjRsnChanged(DynamicObject newValueObj, DynamicObject oldValueObj) {
        String confirmFlag = getPageCache().get("salaryadjrsnconfirmflag");
        if (confirmFlag != null) {
            getPageCache().remove("salaryadjrsnconfirmflag");
            return;
        }
        if (newValueObj != null) {
            String newAttrButType = newValueObj.getString("attributiontype");
            DynamicObject dataEntity = getModel().getDataEntity();
            Long confirmTplId = 0L;
            if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(newAttrButType)) {
                confirmTplId = dataEntity.getLong("salaryadjscm.decconfirmtpl.id");
            }
            if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(newAttrButType)) {
                confirmTplId = dataEntity.getLong("salaryadjscm.adjconfirmtpl.id");
            }
            DynamicObject confirmTpl = queryAdjConfirmTemplate(confirmTplId);
            getModel().setValue("decadjconfirmtpl", confirmTpl);
        }

        // With no entry rows nothing can be lost, so the change is applied directly through
        // doSalaryRsnChange, with no dialog.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("applybillent");
        if (entryEntity.size() > 0) {
            String title = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。", "ApplyBillEdit_05", "swc-hcdm-formplugin", new Object[0]);
            List<String> tipsMessageList = new ArrayList<>(10);
            //旧数据序列化
            if (oldValueObj != null) {
                // The old reason is cached before the early returns below, so the cache always
                // holds the latest old value, even when no dialog follows.
                getView().getPageCache().put("pagecache_salaryadjrsnolddata", DynamicObjectSerializeUtil.serialize(new Object[] {oldValueObj},
                    oldValueObj.getDynamicObjectType()));
            }
            if (newValueObj != null) {
                //定调薪类型没有变化则不提示
                String newAttrButType = newValueObj.getString("attributiontype");
                if (oldValueObj != null) {
                    // No prompt is needed when the record is the same or the attribution type is
                    // unchanged, since the rows stay valid. It is also skipped when there was no
                    // previous reason and the new one is DECATTRTYPE. These returns leave the rows
                    // untouched and do not call doSalaryRsnChange.
                    if (newValueObj.getLong("id") == oldValueObj.getLong("id") || newValueObj.getString("attributiontype").equals(oldValueObj.getString("attributiontype"))) {
                        return;
                    }
                } else if (oldValueObj == null && AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(newAttrButType)) {
                    return;
                }
                //新数据序列化
                if (newValueObj != null) {
                    getView().getPageCache().put("pagecache_salaryadjrsnnewdata", DynamicObjectSerializeUtil.serialize(new Object[] {newValueObj},
                        newValueObj.getDynamicObjectType()));
                }
            }
            String message = ResManager.loadKDString("定调薪明细信息：列表中所有定调薪人员定调薪数据。", "ApplyBillEdit_06", "swc-hcdm-formplugin", new Object[0]);
            tipsMessageList.add(message);
            // The single detail line is joined and shown under "callbackid_changesalaryadjrsn",
            // and the after-confirm or after-cancel method acts on the answer.
            getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("callbackid_changesalaryadjrsn"));
        } else {
            doSalaryRsnChange(oldValueObj, newValueObj);
        }
    }

    /**
     * Clears rows when the new reason is null, or when both reasons exist and their attribution
     * types differ. Example: old ADJATTRTYPE, new DECATTRTYPE, so rows are deleted. No old reason
     * with a new one keeps the rows.
     */
    private void doSalaryRsnChange(DynamicObject oldRsnValue, DynamicObject newRsnValue) {
        if (newRsnValue == null) {
            getModel().deleteEntryData("applybillent");
        } else {
            // 新的属性类型
            String newAttrButType = newRsnValue.getString("attributiontype");
            if (oldRsnValue != null) {
                // 旧的属性类型
                String oldAttrButType = oldRsnValue.getString("attributiontype");
                if (!newAttrButType.equals(oldAttrButType)) {
                    getModel().deleteEntryData("applybillent");
                }
            }
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Read from the model rather than from the parameters, so it reflects the value now in the
        // field. An empty type falls back to ADJATTRTYPE for the exchange rate date tips.
        String attributionType = dataEntity.getString("salaryadjrsn.attributiontype");
        if (SWCStringUtils.isEmpty(attributionType)) {
            // 默认调薪类型
            attributionType = AdjAttributionTypeEnum.ADJATTRTYPE.getCode();
        }
        ApplyBillFormUtils.calPersonAndAmount(getView());
        ApplyBillFormUtils.changeExchangeRateDateTips(attributionType,this.getView());
    }

    /**
     * Rebuilds both reasons from the cache entries written by onHandleSalaryAdjRsnChanged, using
     * the hsbs_salaryadjustrsn type. A missing entry becomes null, which doSalaryRsnChange reads
     * as a cleared reason (new) or as no previous reason (old).
     */
    private void doSalaryRsnAfterConfirm() {
        String oldSalaryRsnJson = getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        String newSalaryRsnJson = getView().getPageCache().get("pagecache_salaryadjrsnnewdata");
        MainEntityType salaryAdjRsnEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");
        DynamicObject oldRsnValue = null;
        DynamicObject newRsnValue = null;
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            oldRsnValue = (DynamicObject) oldValueObjArray[0];
        }
        if (StringUtils.isNotEmpty(newSalaryRsnJson)) {
            Object[] newValueObjArray = DynamicObjectSerializeUtil.deserialize(newSalaryRsnJson, salaryAdjRsnEntityType);
            newRsnValue = (DynamicObject) newValueObjArray[0];
        }
        //按新旧定调薪类型处理分录数据
        doSalaryRsnChange(oldRsnValue, newRsnValue);
    }

    /**
     * Mirrors doCountryAfterCancel: the flag makes onHandleSalaryAdjRsnChanged skip the change
     * fired by restoring the old reason.
     */
    private void doSalaryRsnAfterCancel() {
        String oldSalaryRsnJson = getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        MainEntityType salaryAdjRsnEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjArray[0];
            getPageCache().put("salaryadjrsnconfirmflag", "true");
            getModel().setValue("salaryadjrsn", oldValue);
        } else {
            getModel().setValue("salaryadjrsn", null);
        }
    }

    /**
     * Handles changes to the multi-select standard items. It returns early once on the flag, and
     * always when the bill has no rows. The new value is normalized to an id array from three
     * shapes: an Object[], the keys of a map, or a multi-basedata collection read through
     * fbasedataid.id.
     */
    private void onHandleStdItemChanged(Object newValue, Object oldValue) {
        String stdItemConfirmFlag = getPageCache().get("stditemconfirmflag");
        if (stdItemConfirmFlag != null) {
            // 流程进行(防止循环引用触发执行)
            getPageCache().remove("stditemconfirmflag");
            return;
        }
        // 没有录入明细时，增删标准项无需提示
        int rowCount = getModel().getEntryRowCount("applybillent");
        if (rowCount == 0) {
            return;
        }
        Object[] newStdItemValueObj = null;
        if (newValue instanceof Object[]) {
            newStdItemValueObj = (Object[]) newValue;
        } else if (newValue instanceof Map) {
            newStdItemValueObj = ((LinkedHashMap) newValue).keySet().toArray();
        } else if (newValue instanceof MulBasedataDynamicObjectCollection) {
            newStdItemValueObj = ((MulBasedataDynamicObjectCollection) newValue).stream().map(item -> item.getLong("fbasedataid.id")).toArray();
        }
        DynamicObjectCollection oldStdItemValueObj = (DynamicObjectCollection) oldValue;
        List<Long> stdItemOldIdList = new ArrayList<>(10);
        if (oldStdItemValueObj != null) {
            // The old selection's ids are cached as a JSON array under pagecache_stditemolddata,
            // and the new ids under pagecache_stditemnewdata.
            MulBasedataDynamicObjectCollection stdItemOldValue = (MulBasedataDynamicObjectCollection) oldValue;
            stdItemOldIdList = (List<Long>) stdItemOldValue.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            getView().getPageCache().put("pagecache_stditemolddata", JSON.toJSONString(stdItemOldIdList));
        }
        //新标准项
        if (newStdItemValueObj != null) {
            getView().getPageCache().put("pagecache_stditemnewdata", JSON.toJSONString(newStdItemValueObj));
        }
        //当前选择的新标准项
        List<Long> stdItemNewIdList = new ArrayList<>(10);
        if (newStdItemValueObj != null) {
            for (Object stdItemId : newStdItemValueObj) {
                // Each element is cast to Long, so the normalized new value must hold Long ids.
                stdItemNewIdList.add((Long) stdItemId);
            }
        }
        //分录数据
        DynamicObjectCollection entryObjs = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
        //已存在的标准项
        Set<Long> entryExistItemIds = new HashSet<>(16);
        // Rows with item id 0 (no standard item) are ignored, so they never count as deletions.
        // Below, deletions are ids on rows but not in the new selection, and additions are
        // selected ids on no row. Example: rows hold {1,2} and the new selection is [2,3], so
        // delete [1] and add [3].
        for (DynamicObject entryObj : entryObjs) {
            long itemId = entryObj.getLong("standarditem.id");
            if (itemId != 0L) {
                entryExistItemIds.add(itemId);
            }
        }
        //要删除的标准项
        List<Long> deleteStdItemList = entryExistItemIds.stream().filter(element -> !stdItemNewIdList.contains(element)).collect(Collectors.toList());
        //要增加的标准项
        List<Long> addStdItemList = stdItemNewIdList.stream().filter(element -> !entryExistItemIds.contains(element)).collect(Collectors.toList());
        //展示增删标准项的确认框
        showAddAndDeleteStdItemConfirmPage(addStdItemList, deleteStdItemList, oldValue);
        // Totals are recalculated right after the dialog is requested, before the user answers it.
        ApplyBillFormUtils.calPersonAndAmount(getView());
    }

    /**
     * 展示增删标准项的确认框
     *
     * @param addStdItemList    新增标准项列表
     * @param deleteStdItemList 删除标准项列表
     * @param oldValue          标准项旧值
     */
    private void showAddAndDeleteStdItemConfirmPage(List<Long> addStdItemList, List<Long> deleteStdItemList, Object oldValue) {

        // 获取单据现有的分录数据
        DynamicObjectCollection fileItemObjs = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");

        // 汇总所有的人员信息
        Map<Object, DynamicObject> partFileObjMap = new HashMap<>(16);
        // Collects each distinct archive by primary key, so several rows of one person give one
        // entry. Rows without an archive are logged with their seq and skipped.
        for (DynamicObject adjPersonDyObj : fileItemObjs) {
            DynamicObject adjFile = adjPersonDyObj.getDynamicObject("adjfile");
            if (adjFile == null) {
                LOGGER.error("第{0}行分录定调薪档案为空", adjPersonDyObj.getInt("seq"));
                continue;
            }
            partFileObjMap.put(adjFile.getPkValue(), adjFile);
        }

        // 根据人员信息，匹配各个人员最新的薪酬方案，通过最新的薪酬方案中的标准项和待添加的标准项做匹配
        Map<Long, List<AddFileReturnData>> matchResultMap = getFileStdScmByPerson(partFileObjMap);
        // 汇总人员已有的定调薪标准项,哪些人有哪些标准项
        Map<Long, List<Long>> fileToItemMap = getFileToItemMap(fileItemObjs);
        // 获取需要增加的标准项,哪些人需要增加哪些标准项
        Map<Long, Set<Long>> addStdItemMap = getAddStdItemMap(addStdItemList, fileToItemMap, matchResultMap);
        // 获取需要删除的标准项,哪些人需要删除哪些标准项
        Map<Long, List<Long>> deleteStdItemMap = getDeleteStdItemMap(deleteStdItemList, fileToItemMap);
        // 获取各个标准项的数据
        Map<Object, DynamicObject> stdItemObjMap = getStdItemObjMap(addStdItemMap);

        // 生成个性化提示词
        List<String> addStdItemTipsMessageList = getAddStdItemTipsMessageList(addStdItemMap, stdItemObjMap, matchResultMap, partFileObjMap);
        // Deletion tips come from the global delete list and the rows, while addition tips come
        // from the per-archive results. Sorting the merged list makes the message order
        // independent of map iteration order.
        List<String> deleteStdItemTipsMessageList = getDeleteStdItemTipsMessageList(deleteStdItemList, fileItemObjs);
        addStdItemTipsMessageList.addAll(deleteStdItemTipsMessageList);
        Collections.sort(addStdItemTipsMessageList);

        // 提示词不为0,则采用弹窗形式提示
        if (addStdItemTipsMessageList.size() > 0) {
            // Holds the per-archive-version additions under "addStdItem" and the per-archive
            // deletions under "deleteStdItem". It is serialized to JSON for the confirm page.
            Map<String, Object> addAndDeleteStdItemMap = new HashMap<>(2);
            addAndDeleteStdItemMap.put("addStdItem", addStdItemMap);
            addAndDeleteStdItemMap.put("deleteStdItem", deleteStdItemMap);

            // 校验增删后的分录行数不能超过单据的最大行数
            int addSum = addStdItemMap.values().stream().mapToInt(Set::size).sum();
            int deleteSum = deleteStdItemMap.values().stream().mapToInt(List::size).sum();

            DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("applybillent");
            int maxRowNum = ApplyBillPersonHelper.getMaxRowNum();
            int maxEmployeeNum = ApplyBillPersonHelper.getMaxFileNum();
            if (entry.size() + addSum - deleteSum > maxRowNum) {
                this.getView().showTipNotification(ResManager.loadKDString("请确保同一个单据中，人员数量在{0}人及行数据在{1}条以内。",
                        "ApplyBillEdit_2", "swc-hcdm-formplugin", new Object[] {maxEmployeeNum, maxRowNum}));
                // 超过最大行数，直接恢复原数据
                doChangeStdItemAfterCancel();
                return;
            }

            //需要处理的人员和标准项列表
            String addAndDeleteStdItemMapJson = JSON.toJSONString(addAndDeleteStdItemMap);
            // The callback id "callbackid_changestditem" identifies this dialog's answer.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callbackid_changestditem");
            // 展示确认框
            this.showConfirmPage(addAndDeleteStdItemMapJson, addStdItemTipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * 获取单据人员最新的定调薪档案
     *
     * @param fileItemObjs 人员
     * @return 按定调薪档案版本id分组的人员最新的定调薪档案
     */
    private Map<Long, List<AddFileReturnData>> getFileStdScmByPerson(Map<Object, DynamicObject> fileItemObjs) {
        // The lookup uses the bill's effectivedate, and the results are grouped by archive version
        // id. One version can carry several results, one per standard item.
        Date effectiveDate = getModel().getDataEntity().getDate("effectivedate");
        List<AddFileReturnData> returnDataList = ApplyBillPersonHelper.getAddAdjFileReturnData(fileItemObjs, effectiveDate);
        Map<Long, List<AddFileReturnData>> adjFileMap = returnDataList.stream().collect(Collectors.groupingBy(AddFileReturnData::getAdjFileVId));
        return adjFileMap;
    }

    /**
     * Every archive gets a list even when its rows have no standard item, so an empty list means
     * the archive is present with no items. Rows without an archive are grouped under id 0.
     */
    private Map<Long, List<Long>> getFileToItemMap(DynamicObjectCollection fileItemObjs) {
        Map<Long, List<Long>> fileToItemMap = new HashMap<>(fileItemObjs.size());
        for (DynamicObject fileItemObj : fileItemObjs) {
            // 获取定调薪档案id
            long adjFileId = fileItemObj.getLong("adjfile.id");
            // 根据定调薪档案id对应分组 key为定调薪档案,value为:定调薪档案的标准项
            List<Long> itemList = fileToItemMap.computeIfAbsent(adjFileId, key -> Lists.newArrayList());
            // 获取标准项id,为空则不记录
            long stdItemId = fileItemObj.getLong("standarditem.id");
            if (stdItemId != 0L) {
                itemList.add(stdItemId);
            }
        }
        return fileToItemMap;
    }

    /**
     * Results missing a version id or a scheme version id are skipped. An item is added under the
     * archive version id when it was requested and the archive does not already hold it. Existing
     * items are looked up by archive id, not version id. Example: archive 10 (version 11) holds
     * item 1 and the request is [3]; a result for item 3 gives {11:{3}}, while results for items 1
     * or 4 are dropped.
     */
    private Map<Long, Set<Long>> getAddStdItemMap(List<Long> stdItemNewIdList, Map<Long, List<Long>> fileToItemMap, Map<Long, List<AddFileReturnData>> matchResultMap) {

        // 获取需要增加的标准项
        Map<Long, Set<Long>> addStdItemMap = new HashMap<>(16);
        for (Map.Entry<Long, List<AddFileReturnData>> entry : matchResultMap.entrySet()) {
            List<AddFileReturnData> matchResults = entry.getValue();
            for (AddFileReturnData matchResult : matchResults) {
                // 判断数据完整性
                if (matchResult == null || matchResult.getAdjFileVId() == null || matchResult.getStdScmVersionId() == null) {
                    continue;
                }
                // 获取定调薪档案id
                Long adjFileId = matchResult.getAdjFileId();
                // 获取人员已存在的标准项
                List<Long> exsitItems = fileToItemMap.get(adjFileId);
                // 获取定调薪档案最新版本id
                long adjFilevId = matchResult.getAdjFileVId();
                Long standardItemId = matchResult.getStandardItemId();
                // An archive with no recorded items accepts any requested item. Storing into a set
                // removes repeats when several results carry the same item.
                if (stdItemNewIdList.contains(standardItemId) && (SWCListUtils.isEmpty(exsitItems) || !exsitItems.contains(standardItemId))) {
                    Set<Long> addItemList = addStdItemMap.computeIfAbsent(adjFilevId, key -> new HashSet<>(16));
                    addItemList.add(standardItemId);
                }
            }
        }
        return addStdItemMap;
    }
}
