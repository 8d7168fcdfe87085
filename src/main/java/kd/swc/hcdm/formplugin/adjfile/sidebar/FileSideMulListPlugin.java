/*
 * Builds the sidebar that lists an adjustment file's dated versions, with one embedded history
 * list per version group. The three event hooks all lead into createAndEmbedList. On bind and on
 * the refresh operation they pass the show-deleted flag held in the model; on a property change
 * they pass the changed value. That method resolves the file's assignment, asks
 * AdjFileApplicationService for the version groups and updates the flexlist panel's metadata. It
 * then calls showEntryHisPage, which opens one hcdm_adjrecord_hislist per group. When no groups
 * come back, the flexempty panel is shown in place of flexlist.
 */
package kd.swc.hcdm.formplugin.adjfile.sidebar;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.salaryadjfile.sidebar.FileSidebarService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections.MapUtils;

/**
 * 薪酬调薪调级档案多版本历史列表
 *
 */
public final class FileSideMulListPlugin extends SWCBaseFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(FileSideMulListPlugin.class);
    /**
     * 包含简略版历史列表的panel
     */
    private static final String FLEX_LIST = "flexlist";
    /**
     * Panel shown when there is no version to list; it and the list panel are always toggled as a
     * pair, one visible and the other hidden.
     */
    private static final String FLEX_EMPTY = "flexempty";
    private static final String HSBP_NOSRCH_TIMELINE_LIST = "hsbp_nosrch_timeline_list";

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers item click handling for the toolbarap toolbar so its operations reach this
        // plugin.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();

        switch (operateKey) {
            // The refresh operation rebuilds every embedded list using the flag currently held in
            // the model.
            case "donothing_refresh":
                Boolean isShowLogicdelete = (Boolean) getModel().getValue("isshowlogicdelete");
                createAndEmbedList(isShowLogicdelete);
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Boolean isShowLogicdelete = (Boolean) this.getModel().getValue("isshowlogicdelete");
        // The flag can still be null before the model holds a value; in that case no list is built
        // at this stage.
        if (null != isShowLogicdelete) {
            createAndEmbedList(isShowLogicdelete);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        if (SWCStringUtils.equals("isshowlogicdelete", args.getProperty().getName())) {
            // The new value is taken from the first change set entry, so the rebuild uses the flag
            // just chosen.
            createAndEmbedList((Boolean) args.getChangeSet()[0].getNewValue());
        }
    }

    private void createAndEmbedList(boolean isShowLogicdelete) {
        final IFormView view = this.getView();
        // All inputs come from the custom params this view was opened with; fileBoId must parse as
        // a long, since it goes through Long.valueOf.
        String pageName = (String) view.getFormShowParameter().getCustomParam("currentRelatePage");
        Object isHistoryPage = view.getFormShowParameter().getCustomParam("isHistoryPage");
        String fileId = (String) view.getFormShowParameter().getCustomParam("key_custom_param_fileid");
        String fileBoId = (String) view.getFormShowParameter().getCustomParam("key_custom_param_fileboid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        DynamicObject queryFile = helper.queryOriginalOne("id,assignment.id",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(fileBoId))});
        // If the file record is not found, nothing is rebuilt and the panels keep whatever they
        // showed before.
        if (queryFile == null) {
            return;
        }
        long assignmentId = queryFile.getLong("assignment.id");
        AdjFileApplicationService adjFileApplicationService =
                DomainFactory.getInstance(AdjFileApplicationService.class);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String decAdjHisQueryFilter = MapUtils.getString(customParams, "decAdjHisQueryFilter");
        // An optional serialized QFilter from the caller narrows the version query; an empty or
        // absent string means no extra filter.
        QFilter filter = (SWCStringUtils.isEmpty(decAdjHisQueryFilter)) ? null : QFilter
                .fromSerializedString(decAdjHisQueryFilter);
        // Each element of the result is one version group, a map from a date to that date's
        // records; list order decides which container each group lands in.
        List<Map<Date, List<DynamicObject>>> allDateVersion = adjFileApplicationService
                .getAllDateVersionByAssignmentWithQFilter(Long.valueOf(fileId), assignmentId, isShowLogicdelete,
                        isHistoryPage, this.getCheckRightAppId("0VO5EV13=I9W"), filter);
        if (CollectionUtils.isEmpty(allDateVersion)) {
            LOGGER.info("FileSideMulListPlugin createAndEmbedList allDateVersion isEmpty");
            showEmptyPage(FLEX_LIST);
            return;
        }

        // Without a currentRelatePage name nothing is embedded and panel visibility stays
        // unchanged, since the page name serves both as the cache key and as the bill form id of
        // the embedded lists.
        if (!SWCStringUtils.isEmpty(pageName)) {
            ISWCAppCache appCache = (ISWCAppCache) SWCAppCache.get(pageName);
            FlexPanelAp flexPanelAp =
                    FileSidebarService.createFlexpanelApNoHis(allDateVersion, appCache, pageName, pageName, FLEX_LIST);
            // A null panel means no new layout; the existing flexlist metadata is kept and lists
            // are still opened into it.
            if (null != flexPanelAp) {
                view.updateControlMetadata(FLEX_LIST, flexPanelAp.createControl());
            }
            showEntryHisPage(allDateVersion, pageName, FLEX_LIST, isShowLogicdelete);
        }
    }

    public void showEntryHisPage(List<Map<Date, List<DynamicObject>>> allDateVersion, String cacheKey, String panelKey,
            boolean isShowLogicdelete) {
        if (null != allDateVersion && allDateVersion.size() > 0) {
            List<DynamicObject> list = Lists.newArrayListWithExpectedSize(16);
            for (Map<Date, List<DynamicObject>> dateListMap : allDateVersion) {
                dateListMap.forEach((key, value) -> list.addAll(value));
            }
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // Opens one embedded list per version group; group i goes into the container whose key
            // is panelKey followed by i, so two groups with panelKey flexlist target flexlist0 and
            // flexlist1.
            for (int i = 0; i < allDateVersion.size(); i++) {
                ListShowParameter listShowParameter = new ListShowParameter();
                // Every caller param is copied first; the explicit setCustomParam calls below then
                // override any key they share, such as status or the file id.
                for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
                    if (!listShowParameter.getCustomParams().containsKey(customParam.getKey())) {
                        listShowParameter.getCustomParams().put(customParam.getKey(), customParam.getValue());
                    }
                }
                listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                listShowParameter.getOpenStyle().setTargetKey(panelKey + i);
                listShowParameter.setFormId("hcdm_adjrecord_hislist");
                listShowParameter.setBillFormId(cacheKey);
                listShowParameter.setCustomParam("flexfirst", false);
                listShowParameter.setCustomParam("status", customParams.get("status"));
                listShowParameter.setCustomParam("isShowDelete", isShowLogicdelete);
                listShowParameter.setCustomParam("isFromViewRecordHisInfo", "true");
                listShowParameter.setCustomParam("key_custom_param_fileid",
                        customParams.get("key_custom_param_fileid"));
                listShowParameter.setCustomParam("key_custom_param_assignment_id",
                        customParams.get("key_custom_param_assignment_id"));
                // 设置列表多选
                listShowParameter.setMultiSelect(true);
                // Only the first group is flagged flexfirst true; all others keep the false value
                // set above.
                if (i == 0) {
                    listShowParameter.setCustomParam("flexfirst", true);
                }
                Map<Date, List<DynamicObject>> dateListMap = allDateVersion.get(i);
                Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
                Set<Long> assignmentIdSet = Sets.newHashSetWithExpectedSize(10);
                // Collects record ids and only positive assignment ids; startdate takes the
                // formatted date key, and when one map holds several dates the one iterated last
                // is kept.
                dateListMap.forEach((key, value) -> {
                    ids.addAll(value.stream().map(object -> object.getLong("id")).collect(Collectors.toSet()));
                    Set<Long> assignmentIds = value.stream().map(object -> object.getLong("assignment.id"))
                            .filter(aLong -> aLong > 0L).collect(Collectors.toSet());
                    if (!CollectionUtils.isEmpty(assignmentIds)) {
                        assignmentIdSet.addAll(assignmentIds);
                    }
                    listShowParameter.setCustomParam("startdate", I18nServiceHelper.dateFormat(key));
                });
                // The embedded list shows exactly this group's records; the assignment condition
                // is added only when a positive assignment id exists, e.g. ids {5,7} with
                // assignments {0} filter on id alone.
                QFilter filter = new QFilter("id", "in", ids);
                if (!CollectionUtils.isEmpty(assignmentIdSet)) {
                    filter.and("assignment.id", "in", assignmentIdSet);
                }

                ListFilterParameter filterParams = listShowParameter.getListFilterParameter();
                filterParams.setQFilters(Collections.singletonList(filter));
                getView().showForm(listShowParameter);
            }
            // Visibility is switched only after all lists are opened, and only on this non-empty
            // branch.
            getView().setVisible(Boolean.FALSE, new String[]{FLEX_EMPTY});
            getView().setVisible(Boolean.TRUE, new String[]{panelKey});
        } else {
            LOGGER.info("FileSideMulListPlugin createAndEmbedList showEntryHisPage isEmpty");
            showEmptyPage(panelKey);
        }
    }

    /**
     * Fills flexempty through FileSidebarService, then hides the given list panel and shows
     * flexempty.
     */
    private void showEmptyPage(String panelKey) {
        FileSidebarService.showEmptyPage(FLEX_EMPTY, getView());
        getView().setVisible(Boolean.FALSE, new String[]{panelKey});
        getView().setVisible(Boolean.TRUE, new String[]{FLEX_EMPTY});
    }
}
