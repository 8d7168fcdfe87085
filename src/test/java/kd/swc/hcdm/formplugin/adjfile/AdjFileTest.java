/*
 * Drives the salary adjustment file forms, lists, pickers, side page and spreadsheet import and
 * export through a Client and Store harness, and asserts what each screen shows and what each
 * operation leaves in the store. Before each test the store is emptied and reloaded from one JSON
 * fixture, so every test starts from the same records, such as ids 1001 to 1005. Anything a test
 * adds with loadJson, save or delete lasts only until the next reload. Static helpers open the
 * detail, list, bill and side forms with the custom parameters those forms read. Other helpers
 * turn rows, columns, toolbar items and sheet cells into plain lists, so each assertion compares
 * simple values.
 */
package kd.swc.hcdm.formplugin.adjfile;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.AnchorItems;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Client;
import kd.bos.standin.Import;
import kd.bos.standin.Store;
import kd.hr.hbp.business.service.history.task.HisVersionEffectTask;
import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.swc.hcdm.business.internal.spi.IAdjFileInfoSpiService;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Each test opens its own clients, so no form state carries from one test to the next; only the
 * store and the static UPDATE_REQUESTS list are shared.
 */
class AdjFileTest {

    /**
     * Runs before every test. clear must come before loadFile, or records saved, deleted or added
     * in an earlier test would leak into the next one, and assertions on exact id order would then
     * depend on the order the tests run in.
     */
    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/adjfile.json"));
    }

    /**
     * Opens the combined detail view for one file. The file id is passed only as a string custom
     * parameter, hence String.valueOf. The returned client's child() is the embedded basic-info
     * form, which several tests use.
     */
    static Client detail(long fileId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hcdm_adjsalaryfileview");
        p.setCustomParam("key_custom_param_fileid", String.valueOf(fileId));
        return Client.open(p);
    }

    /**
     * Reads the status straight from the store rather than from a page model, so it shows what an
     * operation actually persisted.
     */
    static String status(long fileId) {
        return Store.ref("hcdm_adjfileinfo", fileId).getString("status");
    }

    @Test
    void detailPageShowsTheFileWithItsSectionsAndAnchors() {
        // Record 1001 loads as the file of employee 11, and the basic-info child uses the same id
        // as its primary key.
        Client c = detail(1001);
        assertEquals(1001L, c.view().getModel().getDataEntity().getLong("adjfileinfo.id"));
        assertEquals(11L, c.view().getModel().getDataEntity().getLong("employee.id"));
        Client base = c.child();
        assertEquals(1001L, base.view().getModel().getDataEntity().getPkValue());
        // The child receives its status, the file id as fileboid and the assignment id 51, all as
        // strings, plus customerKeyProp set to id.
        Map<String, Object> params = base.view().getFormShowParameter().getCustomParams();
        assertEquals("A", params.get("status"));
        assertEquals("1001", params.get("key_custom_param_fileboid"));
        assertEquals("51", params.get("key_custom_param_assignment_id"));
        assertEquals("id", params.get("customerKeyProp"));
        // The anchor items state is untyped, hence the unchecked cast. Only baseinfoap is
        // expected, so adding a section to the page changes this list.
        @SuppressWarnings("unchecked")
        List<AnchorItems> anchors = (List<AnchorItems>) c.state("anchorcontrolap", "items");
        assertEquals(List.of("baseinfoap"), anchors.stream().map(AnchorItems::getTarget).toList());
        // For status A submit is shown and audit is hidden; later steps read the opposite pair as
        // a sign of status B.
        assertTrue(c.visible("bar_submit"));
        assertFalse(c.visible("bar_audit"));
    }

    @Test
    void detailPageSubmitsAndWithdrawsTheWholeFileAndRefreshes() {
        Client c = detail(1001);
        // Submit acts on the whole file, moving the stored status from A to B, and the toolbar
        // swaps submit for audit.
        assertTrue(c.op("donothing_submit").isSuccess());
        assertEquals("B", status(1001));
        assertTrue(c.visible("bar_audit") && !c.visible("bar_submit"));
        // Unsubmit takes the stored status back to A and restores the submit button.
        c.op("donothing_unsubmit");
        assertEquals("A", status(1001));
        assertTrue(c.visible("bar_submit"));
        // Status C is written to the store behind the page's back. The page only shows the change
        // after donothing_refresh, which is why the refresh runs before checking that neither
        // button is visible.
        DynamicObject f = Store.ref("hcdm_adjfileinfo", 1001L);
        f.set("status", "C");
        Store.save(f);
        c.op("donothing_refresh");
        assertFalse(c.visible("bar_submit") || c.visible("bar_audit"));
    }

    @Test
    void detailPageRefusesWhileASectionIsUnsavedOrTheFileIsGone() {
        Client c = detail(1001);
        // An embedded section left in EDIT makes the parent submit refuse with the unsaved-page
        // error, and status A is untouched. The section is set back to VIEW before the next step,
        // so only the deletion is in play there.
        c.child().view().getFormShowParameter().setStatus(OperationStatus.EDIT);
        c.op("donothing_submit");
        assertEquals("error: 定调薪档案基本信息：页面没有保存，不能进行提交操作。", c.lastMessage());
        assertEquals("A", status(1001));
        c.child().view().getFormShowParameter().setStatus(OperationStatus.VIEW);
        // Once the record is deleted, submit reports that the data no longer exists instead.
        Store.delete("hcdm_adjfileinfo", new kd.bos.orm.query.QFilter("id", "=", 1001L));
        c.op("donothing_submit");
        assertEquals("error: 数据已不存在，请刷新页面。", c.lastMessage());
    }

    @Test
    void makingTheFileEffectiveStopsAtTheLicenceCheck() {
        Client c = detail(1001);
        // Effect does not succeed. Status stays A and the embedded form receives noticetype
        // forbidden from the licence check.
        assertFalse(c.op("donothing_effect").isSuccess());
        assertEquals("A", status(1001));
        assertEquals("forbidden", c.child().view().getFormShowParameter().getCustomParam("noticetype"));
    }

    @Test
    void previewShowsTheIdentityCardAndHidesEmptyRows() {
        Client c = detail(1001);
        // The first child view of the detail page is the preview card. Its controls are read
        // through their state maps: text, url and visible.
        kd.bos.mvc.base.BaseView preview = c.view().getChildren().get(0);
        assertEquals("张三", preview.state("name").get("text"));
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=photo/zs.png", preview.state("headsculpture").get("url"));
        assertEquals("总公司", preview.state("company").get("text"));
        assertEquals("在职", preview.state("laborrelstatus").get("text"));
        assertEquals("集团", preview.state("orgname").get("text"));
        assertEquals("暂存", preview.state("imagetxt").get("text"));
        // File 1002 is abandoned. Its preview falls back to the default person image, hides the
        // company and labour relation type rows, labels the file as abandoned, and the detail page
        // offers no submit.
        Client abandoned = detail(1002);
        kd.bos.mvc.base.BaseView p2 = abandoned.view().getChildren().get(0);
        assertEquals("/images/pc/emotion/default_person_82_82.png", p2.state("headsculpture").get("url"));
        assertEquals(false, p2.state("companyvec").get("visible"));
        assertEquals(false, p2.state("laborreltype").get("visible"));
        assertEquals("已废弃", p2.state("imagetxt").get("text"));
        assertFalse(abandoned.visible("bar_submit"));
    }

    @Test
    void basicInfoInViewHidesItsToolbarAndAbandonedFilesRefuseChanges() {
        // In view mode the basic-info toolbar is hidden, yet modifyafteraudit still succeeds for a
        // live file. For the abandoned file 1002, both saveafteraudit and modifyafteraudit fail.
        Client base = detail(1001).child();
        assertFalse(base.visible("advtoolbar"));
        assertTrue(base.op("modifyafteraudit").isSuccess());
        Client gone = detail(1002).child();
        assertFalse(gone.op("saveafteraudit").isSuccess());
        assertFalse(gone.op("modifyafteraudit").isSuccess());
    }

    @Test
    void helpTextShowsItsPicturesFromTheServer() {
        // The hint holds one double-quoted and one single-quoted img tag, and both relative
        // sources are expected to come out as absolute server addresses.
        Client c = Client.open("hcdm_adjfileinfo", 1001L);
        assertEquals("见<img src=\"http://localhost:8080/ierp/img/a.png\">与<img src='http://localhost:8080/ierp/img/a.png'>",
            c.state("hintap", "content81"));
    }

    @Test
    void versionsTakingEffectRecountTheLicences() throws Exception {
        // UPDATE_REQUESTS is a static list shared by all tests, so it is cleared first. One
        // version taking effect should produce exactly one licence update request holding the
        // single id 9001.
        SWCCertCommonHelper.UPDATE_REQUESTS.clear();
        HisVersionEffectTask.run("hcdm_adjfileinfo", 1003L);
        assertEquals(List.of(List.of(9001L)), SWCCertCommonHelper.UPDATE_REQUESTS);
        // The version run by the task becomes the current version.
        assertTrue(Store.ref("hcdm_adjfileinfo", 1003L).getBoolean("iscurrentversion"));
    }

    /**
     * Opens the generic bos_list form for file records. A null key opens it with no custom
     * parameter; otherwise the one pair is passed as given, and the history page passes the string
     * true, not a boolean.
     */
    static Client list(String key, Object value) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("hcdm_adjfileinfo");
        if (key != null) {
            p.setCustomParam(key, value);
        }
        return Client.open(p);
    }

    /**
     * Takes each row's id and drops repeats while keeping first-seen order, since one id can fill
     * more than one row. For example, rows 1005, 1005, 1002 give [1005, 1002].
     */
    static List<Long> ids(Client list) {
        return list.listRows().stream().map(r -> r.getLong("id")).distinct().toList();
    }

    /**
     * Returns column keys in display order, used to check which columns are present or absent.
     */
    static List<String> columns(Client list) {
        return list.list().getColumns().stream().map(IListColumn::getListFieldKey).toList();
    }

    @Test
    void fileListShowsCurrentFilesWithoutHistoryColumns() {
        // The default list shows only current files, in the order 1005, 1002, 1001, and leaves out
        // versions 1003 and 1004. Its only fast filter is the employee group name.
        Client c = Client.openList("hcdm_adjfileinfo");
        assertEquals(List.of(1005L, 1002L, 1001L), ids(c));
        assertEquals(List.of("empgroup.name"), c.list().getFastFilters().stream().map(FilterColumn::getFieldName).toList());
        assertFalse(columns(c).contains("hisversion") || columns(c).contains("bsled"));
        // Granting one administrative organisation, 21, narrows the same open list to 1001. The
        // permission rows are deleted again so the list opened from hbp_empcoordveriflist below
        // sees unrestricted data.
        Store.loadJson("{\"perm_adminorg\": [{\"user\": 1, \"entity\": \"hcdm_adjfileinfo\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 21}]}");
        assertEquals(List.of(1001L), ids(c));
        Store.delete("perm_adminorg");
        // Opened as a child of hbp_empcoordveriflist, the file list keeps only 1005.
        Client checking = Client.open("hbp_empcoordveriflist");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_adjfileinfo");
        checking.view().showForm(p);
        assertEquals(List.of(1005L), ids(checking.child()));
    }

    @Test
    void historyListShowsVersionsAndAllowsOnlyRefreshExportAndExit() {
        // A version list is a file list with ishislist true and a filter on boid. For 1001 it
        // returns the file and its versions 1003 and 1004.
        ListShowParameter versions = new ListShowParameter();
        versions.setBillFormId("hcdm_adjfileinfo");
        versions.setCustomParam("ishislist", true);
        versions.getListFilterParameter().setFilter(new QFilter("boid", "=", 1001L));
        Client his = Client.open(versions);
        assertEquals(List.of(1001L, 1003L, 1004L), ids(his));
        // filestatus is dropped, while modifytime is kept but hidden (visibility 0). The toolbar
        // is cut down to refresh and close.
        assertFalse(columns(his).contains("filestatus"));
        assertEquals(0, his.list().getColumns().stream().filter(col -> col.getListFieldKey().equals("modifytime")).findFirst().get().getVisible());
        assertEquals(List.of("baritemap_refresh", "tblclosehisnew"), toolbar(his));
        // Audit fails here without any message or child form.
        assertFalse(his.op("audit").isSuccess());
        assertNull(his.lastMessage());
        assertNull(his.child());
        // Adding option hisversioninfo also puts the two export items ahead of refresh and close.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_adjfileinfo");
        p.setCustomParam("ishislist", true);
        p.setCustomParam("option", "hisversioninfo");
        assertEquals(List.of("export_from_list_hr", "show_export_record_hr", "baritemap_refresh", "tblclosehisnew"), toolbar(Client.open(p)));
    }

    @SuppressWarnings("unchecked")
    static List<Object> toolbar(Client list) {
        return ((List<Map<String, Object>>) list.state("toolbarap", "items")).stream().map(i -> i.get("id")).toList();
    }

    @Test
    void historyPageListsEarlierVersionsByDataStatus() {
        // The history page lists earlier versions only. With the default data-status filter only
        // 1003 shows.
        Client c = list("isHistoryPage", "true");
        assertEquals(List.of(1003L), ids(c));
        FilterColumn status = c.list().getFastFilters().get(0);
        assertEquals(List.of("datastatus"), c.list().getFastFilters().stream().map(FilterColumn::getFieldName).toList());
        // The single fast filter offers statuses 0, 1 and -2 in that order, and choosing -2 swaps
        // the result to 1004.
        assertEquals(List.of("0", "1", "-2"), ((CommonFilterColumn) status).getComboItems().stream().map(ComboItem::getValue).toList());
        status.setDefaultValues("-2");
        assertEquals(List.of(1004L), ids(c));
        // New and record import are both hidden on the history page.
        assertFalse(c.visible("tblnew") || c.visible("recordimport"));
    }

    @Test
    void pickerForAnApplicationBillOffersAuditedFilesEffectiveAtTheDate() {
        // The picker parameters are strings except isFromBatchSet, which is a Boolean. Only file
        // 1005 is offered.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_adjfileinfo");
        p.setCustomParam("addPersonFlag", "true");
        p.setCustomParam("effectiveDate", "2026-06-01");
        p.setCustomParam("apprBillOrgId", "100");
        p.setCustomParam("isFromBatchSet", true);
        Client c = Client.open(p);
        assertEquals(List.of(1005L), ids(c));
        // A double click is recorded as the string true in the page cache under
        // listRowDoubleClick.
        c.list().rowDoubleClick(1005L);
        assertEquals("true", c.view().getPageCache().get("listRowDoubleClick"));
        // p is reused, so only effectiveDate differs in the second open. A value that is not a
        // date fails when rows load, as a KDBizException from listRows and not from open.
        p.setCustomParam("effectiveDate", "June");
        KDBizException e = assertThrows(KDBizException.class, () -> Client.open(p).listRows());
        assertEquals("effectiveDate parse error.", e.getMessage());
    }

    @Test
    void pickerOkForAnApplicationBillStopsAtTheLicenceCheck() {
        // The picker is shown as a child of an application bill, so its OK button has a parent to
        // return to.
        Client bill = Client.open("hcdm_applybill");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_adjfileinfo");
        p.setCustomParam("addPersonFlag", "true");
        bill.view().showForm(p);
        // Choosing 1005 and pressing OK ends with the licence refusal text shown on the picker.
        Client picker = bill.child().select(1005L);
        picker.click("btnok");
        assertEquals("error: " + SWCCertCommonHelper.REFUSED, picker.lastMessage());
    }

    @Test
    void filterPanelLookupsOfferPermittedValuesOnly() {
        // Grants one organisation, one administrative organisation and one employee group. Each
        // filter panel lookup below must then yield a single id, for example scheme 402, job 34
        // and company 23.
        Store.loadJson("{\"perm_org\": [{\"user\": 1, \"entity\": \"hcdm_adjfileinfo\", \"permitem\": \"47150e89000000ac\", \"org\": 101}],"
            + "\"perm_adminorg\": [{\"user\": 1, \"entity\": \"hcdm_adjfileinfo\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 23}],"
            + "\"perm_empgroup\": [{\"app\": \"hcdm\", \"empgroup\": 72}]}");
        Client c = Client.openList("hcdm_adjfileinfo");
        assertEquals(List.of(402L), pick("hcdm_stdscm", c.list().filterF7("stdscm.name")));
        assertEquals(List.of(34L), pick("hbjm_jobhr", c.list().filterF7("job.name")));
        assertEquals(List.of(23L), c.list().filterPanelLookup("empposorgrel.company.name").stream().map(r -> r.getLong("id")).toList());
        assertEquals(List.of(72L), pick("hsbs_empgroup", c.list().columnFilter("empgroup.name")));
        assertEquals(List.of(402L), pick("hcdm_stdscm", c.list().columnFilter("stdscm.name")));
        // A list opened in lookup mode builds no column filter for the scheme, so the returned
        // filter list is empty.
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId("hcdm_adjfileinfo");
        lookup.setLookUp(true);
        assertTrue(Client.open(lookup).list().columnFilter("stdscm.name").isEmpty());
    }

    /**
     * Runs the filters a lookup produced against the given entity and returns the matching ids, so
     * filters are compared by their effect and not by their structure.
     */
    static List<Long> pick(String entity, List<QFilter> filters) {
        return Store.query(entity, "id", filters.toArray(new QFilter[0]), null).stream().map(r -> r.getLong("id")).toList();
    }

    @Test
    void numberLinkOpensTheFileDetailInANewTab() {
        Client c = Client.openList("hcdm_adjfileinfo");
        // Clicking the number of 1001 opens the detail view in a new main tab. Its page id is the
        // list's page id with 1001 appended, and its caption is built from the employee name and
        // file number.
        c.list().hyperLinkClick("number", 1001L, null);
        FormShowParameter p = c.child().view().getFormShowParameter();
        assertEquals("hcdm_adjsalaryfileview", p.getFormId());
        assertEquals(c.view().getPageId() + 1001, p.getPageId());
        assertEquals("定调薪档案-张三（F001）", p.getCaption());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The detail receives status A and no isHistoryPage, while clicking version 1003 below
        // sets isHistoryPage to the string true.
        assertEquals("A", p.getCustomParam("status"));
        assertNull(p.getCustomParam("isHistoryPage"));
        c.list().hyperLinkClick("number", 1003L, null);
        assertEquals("true", c.child().view().getFormShowParameter().getCustomParam("isHistoryPage"));
    }

    @Test
    void newFileOpensInADialogAndCancellingItOpensNoDetail() {
        Client c = Client.openList("hcdm_adjfileinfo");
        // The new-file op opens an ADDNEW dialog 890px wide. Closing it with a null result must
        // open no detail page, so the list ends with no children.
        c.op("donothing_new_primary");
        Client dialog = c.child();
        assertEquals(OperationStatus.ADDNEW, dialog.view().getFormShowParameter().getStatus());
        assertEquals("890px", dialog.view().getFormShowParameter().getOpenStyle().getInlineStyleCss().getWidth());
        dialog.close(null);
        assertTrue(c.view().getChildren().isEmpty());
    }

    @Test
    void lapsingAsksForTheDateThenRunsAndClearsTheSelection() {
        // Lapse (op unable) reports no success at first because it only opens the lapse-date
        // dialog with its caption and notice text. Closing the dialog with a date is what carries
        // out the lapse.
        Client c = Client.openList("hcdm_adjfileinfo").select(1001L);
        assertFalse(c.op("unable").isSuccess());
        Client dialog = c.child();
        assertEquals("失效日期维护弹框", dialog.view().getFormShowParameter().getCaption());
        assertEquals("档案到失效日期后，将自动失效且不再使用该档案的数据。", dialog.view().getFormShowParameter().getCustomParam("content"));
        dialog.close(Store.toDate("2026-06-30"));
        // Afterwards the selection is cleared and the list refreshed. File 1001 then holds
        // filestatus D and a bsled equal to the chosen date.
        assertTrue(c.list().getSelectedRows().isEmpty());
        assertEquals(true, c.state("billlistap", "refreshed"));
        DynamicObject f = Store.ref("hcdm_adjfileinfo", 1001L);
        assertEquals(List.of("D", Store.toDate("2026-06-30")), List.of(f.get("filestatus"), f.get("bsled")));
    }

    @Test
    void aLapseDateToComeKeepsTheFileEffectiveUntilThatDate() {
        // With a lapse date still to come, the current record stays effective (C) and its bsled is
        // set to that date. A second, non-current record is written with status D, starting the
        // following day.
        Client c = Client.openList("hcdm_adjfileinfo").select(1005L);
        c.op("unable");
        c.child().close(Store.toDate("2099-06-30"));
        DynamicObject f = Store.ref("hcdm_adjfileinfo", 1005L);
        assertEquals(List.of("C", Store.toDate("2099-06-30")), List.of(f.get("filestatus"), f.get("bsled")));
        DynamicObject lapsed = Store.load("hcdm_adjfileinfo", new QFilter("boid", "=", 1005L).and("iscurrentversion", "=", false)).get(0);
        assertEquals(List.of("D", Store.toDate("2099-07-01")), List.of(lapsed.get("filestatus"), lapsed.get("bsed")));
        // matchAdjFileVersion takes a list of file id and date pairs under data and returns one
        // map per pair. Matching 1005 on the lapse date itself still yields version 1005.
        Map<String, Object> param = Map.of("data", List.of(Map.of("adjFileId", 1005L, "date", "2099-06-30")));
        assertEquals(1005L, IAdjFileInfoSpiService.get().matchAdjFileVersion(param).get(0).get("adjFileVid"));
    }

    @Test
    void effectingAgainAsksForTheDateThenShowsTheLicenceTip() {
        // Effect on the abandoned file 1002 first opens the effective-date dialog. Confirming with
        // the current date hits the licence refusal.
        Client c = Client.openList("hcdm_adjfileinfo").select(1002L);
        c.op("donothing_effect");
        assertEquals("生效日期维护弹框", c.child().view().getFormShowParameter().getCaption());
        c.child().close(new java.util.Date());
        assertEquals("error: " + SWCCertCommonHelper.REFUSED, c.lastMessage());
        // For 1005, a lapse followed by a new effect with a later date leaves status C, bsed at
        // the new date and bsled at the maximum end date from SWCDateTimeUtils.
        c.select(1005L).op("unable");
        c.child().close(Store.toDate("2026-06-30"));
        c.select(1005L).op("donothing_effect");
        c.child().close(Store.toDate("2026-09-01"));
        DynamicObject f = Store.ref("hcdm_adjfileinfo", 1005L);
        assertEquals(List.of("C", Store.toDate("2026-09-01"), SWCDateTimeUtils.getMaxBsled()), List.of(f.get("filestatus"), f.get("bsed"), f.get("bsled")));
    }

    @Test
    void auditNeedsASelectionAndStopsAtTheLicenceCheck() {
        Client c = Client.openList("hcdm_adjfileinfo");
        // Audit with nothing selected fails and shows the select-data tip in a child form, which
        // is closed before the next step.
        assertFalse(c.op("audit").isSuccess());
        assertEquals("tip: 请选择要执行的数据。", c.lastMessage());
        c.child().close(null);
        // With 1001 selected, audit is refused through a forbidden notice and the status stays A.
        c.select(1001L).op("audit");
        assertEquals("forbidden", c.child().view().getFormShowParameter().getCustomParam("noticetype"));
        assertEquals("A", status(1001));
    }

    @Test
    void abandonClearsTheSelectionAndDeleteRemovesTheFile() {
        Client c = Client.openList("hcdm_adjfileinfo").select(1001L);
        // Abandon clears the selection and sets filestatus E.
        c.op("abandon");
        assertTrue(c.list().getSelectedRows().isEmpty());
        assertEquals("E", Store.ref("hcdm_adjfileinfo", 1001L).getString("filestatus"));
        // Delete removes 1002, so ref then returns null, and the list drops it, leaving 1005 and
        // 1001.
        c.select(1002L).op("delete");
        assertNull(Store.ref("hcdm_adjfileinfo", 1002L));
        assertEquals(List.of(1005L, 1001L), ids(c));
    }

    @Test
    void importNeedsTheImportRight() {
        // A deny row for the import permission item blocks record_importdata_hr with the
        // no-import-right error.
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_adjfileinfo\", \"permitem\": \"HRQXX2610\"}]}");
        Client c = Client.openList("hcdm_adjfileinfo");
        assertFalse(c.op("record_importdata_hr").isSuccess());
        assertEquals("error: 无“定调薪信息”的“导入”权限，请联系管理员。", c.lastMessage());
        // Once user 1 is a super user, show_record_importdata_hr goes through even though the deny
        // row is still loaded.
        Store.loadJson("{\"bos_user\": [{\"id\": 1, \"issuper\": true}]}");
        assertTrue(c.op("show_record_importdata_hr").isSuccess());
    }

    @Test
    void recordImportOpensTheDecisionRecordImportList() {
        Client c = Client.openList("hcdm_adjfileinfo");
        // The recordimport toolbar click opens the decision record list in hsbp_adminorgtreelist,
        // with isShowDelete set as Boolean TRUE rather than a string.
        c.view().itemClick("toolbarap", "recordimport", null);
        ListShowParameter p = (ListShowParameter) c.child().view().getFormShowParameter();
        assertEquals("hsbp_adminorgtreelist", p.getFormId());
        assertEquals("hcdm_decadjrecord_adj_lay", p.getBillFormId());
        assertEquals(Boolean.TRUE, p.getCustomParam("isShowDelete"));
    }

    @Test
    void exportHidesTheEmployeeNumberColumn() throws Exception {
        Client c = Client.openList("hcdm_adjfileinfo");
        c.op("export_from_list_hr");
        // The export path is read from the export state. The third column, index 2, is the
        // employee number column; it must be hidden while index 1 stays visible.
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook((String) c.state("export", "file"))) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
            assertEquals("人员.工号", sheet.getRow(0).getCell(2).getStringCellValue());
            assertTrue(sheet.isColumnHidden(2));
            assertFalse(sheet.isColumnHidden(1));
        }
    }

    @Test
    void licenceUsageIsFilledUpToTheNumberInTheItemKey() {
        SWCCertCommonHelper.UPDATE_REQUESTS.clear();
        // The addcertto3 item is expected to produce exactly one licence update request, for the
        // ids 2 and 3.
        Client.openList("hcdm_adjfileinfo").view().itemClick("toolbarap", "addcertto3", null);
        assertEquals(List.of(List.of(2L, 3L)), SWCCertCommonHelper.UPDATE_REQUESTS);
    }

    /**
     * Opens one file record in a given status with one custom parameter. Unlike list(), it passes
     * the key even when the key is null.
     */
    static Client file(long id, OperationStatus status, String key, Object value) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_adjfileinfo");
        p.setPkId(id);
        p.setStatus(status);
        p.setCustomParam(key, value);
        return Client.open(p);
    }

    @Test
    void lookupsOfTheFileAreNarrowed() {
        // Only employee group 72 is permitted, so the group lookup offers just 72.
        Store.loadJson("{\"perm_empgroup\": [{\"app\": \"hcdm\", \"empgroup\": 72}]}");
        Client fresh = Client.open("hcdm_adjfileinfo");
        assertEquals(List.of(72L), ids(fresh.f7("empgroup", 0)));
        // The structure and scheme lookups return null, with a tip, until country and org are set.
        // After that, structure 301 and scheme 402 are offered, and once structure 301 is chosen
        // no scheme is left.
        assertNull(fresh.f7("salarystructure", 0));
        assertEquals("tip: 请先选择薪酬管理属地。", fresh.lastMessage());
        assertNull(fresh.f7("stdscm", 0));
        fresh.set("country", 1L).set("org", 101L);
        assertEquals(List.of(301L), ids(fresh.f7("salarystructure", 0)));
        assertEquals(List.of(402L), ids(fresh.f7("stdscm", 0)));
        assertEquals(List.of(), ids(fresh.set("salarystructure", 301L).f7("stdscm", 0)));
        // A new file may pick postings 41, 42 and 43, whereas the saved file 1001 may pick only 41
        // and 42.
        assertEquals(List.of(41L, 42L, 43L), ids(fresh.f7("empposorgrel", 0)));
        assertEquals(List.of(41L, 42L), ids(Client.open("hcdm_adjfileinfo", 1001L).f7("empposorgrel", 0)));
    }

    /**
     * Reads a reference field's id through its key.id path. The id is returned boxed as Object, so
     * it equals Long literals such as 21L.
     */
    static Object id(Client c, String key) {
        return c.view().getModel().getDataEntity().getLong(key + ".id");
    }

    @Test
    void postingFillsTheFileAndAChangeAsksFirst() {
        // Picking posting 41 on a new file fills source 1, the business number, employee 11,
        // management department 21 and escrow false, without asking first.
        Client fresh = Client.open("hcdm_adjfileinfo").set("empposorgrel", 41L);
        assertEquals("1", fresh.value("datasource"));
        assertEquals("P001", fresh.value("biznumber"));
        assertEquals(11L, id(fresh, "employee"));
        assertEquals(21L, id(fresh, "manageadminorg"));
        assertEquals(false, fresh.value("escrowstaff"));
        // On a saved file, changing the posting first asks for confirmation. Cancel restores
        // posting 41 and department 21; Yes applies posting 42, with department 22 and its start
        // date.
        Client c = Client.open("hcdm_adjfileinfo", 1001L).set("empposorgrel", 42L);
        assertEquals("confirm: 更改员工任职，会更新“员工”、“管理部门”和“生效日期”，是否继续？", c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals(41L, id(c, "empposorgrel"));
        assertEquals(21L, id(c, "manageadminorg"));
        c.set("empposorgrel", 42L).answer(MessageBoxResult.Yes);
        assertEquals(22L, id(c, "manageadminorg"));
        assertEquals(Store.toDate("2026-03-01"), c.value("bsed"));
        // Clearing the department and date before the posting checks that an empty posting also
        // empties assignment and adminorg.
        c.set("manageadminorg", null).set("bsed", null).set("empposorgrel", null);
        assertNull(c.value("assignment"));
        assertNull(c.value("adminorg"));
    }

    @Test
    void escrowFollowsTheManagementDepartment() {
        // Picking department 23, which differs from the posting's department, turns escrow on.
        // Turning escrow off restores department 21 from the posting, and turning it on again
        // empties the department.
        Client c = Client.open("hcdm_adjfileinfo", 1001L).set("manageadminorg", 23L);
        assertEquals(true, c.value("escrowstaff"));
        c.set("escrowstaff", false);
        assertEquals(21L, id(c, "manageadminorg"));
        c.set("escrowstaff", true);
        assertNull(c.value("manageadminorg"));
    }

    @Test
    void structureSchemeAndCountryStayConsistent() {
        // On file 1002, structure 301 brings in scheme 401, and scheme 401 brings back structure
        // 301.
        Client c = Client.open("hcdm_adjfileinfo", 1002L).set("salarystructure", 301L);
        assertEquals(401L, id(c, "stdscm"));
        c.set("salarystructure", null).set("stdscm", 401L);
        assertEquals(301L, id(c, "salarystructure"));
        // Changing country to 2 clears the structure. Choosing scheme 402 under country 1 clears
        // it too, so structure and scheme only stand as a matching pair.
        c.set("country", 2L);
        assertNull(c.value("salarystructure"));
        c.set("country", 1L).set("stdscm", 402L);
        assertNull(c.value("salarystructure"));
    }

    @Test
    void schemeDetailOpensReadOnlyWithTheStandardsTheFileUses() {
        Client c = file(1001, OperationStatus.EDIT, null, null).set("stdscm", 401L);
        // The parent form id is set before f7ViewDetail, and the expected sourceSign is that
        // parent id with a suffix. The scheme opens read-only, with stdTableId holding the single
        // table 502.
        c.view().getFormShowParameter().setParentFormId("hcdm_adjsalaryfileview");
        c.view().f7ViewDetail("stdscm");
        BillShowParameter p = (BillShowParameter) c.child().view().getFormShowParameter();
        assertEquals("hcdm_stdscm", p.getFormId());
        assertEquals(401L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(List.of(502L), p.getCustomParam("stdTableId"));
        assertEquals("hcdm_adjsalaryfileview_stdscmhis", p.getCustomParam("sourceSign"));
    }

    @Test
    void changingAnEffectiveFileStopsAtTheLicenceCheck() {
        Client c = Client.open("hcdm_adjfileinfo", 1005L);
        // saveafteraudit on the effective file 1005 is refused through a forbidden notice.
        assertFalse(c.op("saveafteraudit").isSuccess());
        assertEquals("forbidden", c.child().view().getFormShowParameter().getCustomParam("noticetype"));
    }

    @Test
    void newFileDialogSavesAndHandsItsIdToTheList() {
        Client list = Client.openList("hcdm_adjfileinfo");
        list.op("donothing_new_primary");
        Client dialog = list.child();
        // The new-file dialog hides its toolbar and starts with empty advconap text.
        assertFalse(dialog.visible("advtoolbar"));
        assertEquals("", dialog.state("advconap", "text"));
        // Saving closes the dialog and opens a detail page. The page's string file id parameter
        // points at the new record F009.
        dialog.set("number", "F009").set("empposorgrel", 43L).op("save");
        assertTrue(dialog.view().isClosed());
        Client detail = list.child();
        long id = Long.parseLong((String) detail.view().getFormShowParameter().getCustomParam("key_custom_param_fileid"));
        assertEquals("F009", Store.ref("hcdm_adjfileinfo", id).getString("number"));
        // In the detail's basic-info form, edit leaves bsled disabled, and save succeeds without
        // closing the form, unlike the dialog save.
        Client base = detail.child();
        base.op("edit");
        assertFalse(base.enabled("bsled"));
        assertTrue(base.set("number", "F010").op("save").isSuccess());
        assertFalse(base.view().isClosed());
    }

    @Test
    void aFileOpenedOnItsOwnSaves() {
        // Opened on its own, with no detail view around it, the form's save writes the number
        // through to the store.
        assertTrue(Client.open("hcdm_adjfileinfo", 1001L).set("number", "F001X").op("save").isSuccess());
        assertEquals("F001X", Store.ref("hcdm_adjfileinfo", 1001L).getString("number"));
    }

    @Test
    void abandonedPostingIsReportedInView() {
        // Marking posting 41 deleted makes file 1001 report the abandoned-posting error when
        // opened in VIEW, but not in EDIT.
        Store.loadJson("{\"hsbs_empposorgrel\": [{\"id\": 41, \"isdeleted\": true}]}");
        assertEquals("error: 档案关联的任职已废弃，请调整。", file(1001, OperationStatus.VIEW, null, null).lastMessage());
        assertNull(file(1001, OperationStatus.EDIT, null, null).lastMessage());
    }

    @Test
    void historicVersionOpensUnderTheFileIdAndDropsChangeMarksOnClose() {
        // Version 1003, opened as a history page with fileboid 1001, shows hisversion V1 yet
        // reports 1001 as its primary key.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_adjfileinfo");
        p.setPkId(1003L);
        p.setStatus(OperationStatus.VIEW);
        p.setCustomParam("isHistoryPage", "true");
        p.setCustomParam("key_custom_param_fileboid", "1001");
        Client c = Client.open(p);
        assertEquals(1001L, c.view().getModel().getDataEntity().getPkValue());
        assertEquals("V1", c.value("hisversion"));
        // The change-mark set is seeded by hand. Closing drops biznumber but keeps bsed, so close
        // prunes the set rather than emptying it.
        c.view().getModel().getDataEntity().set("bizchangedset", new java.util.HashSet<>(List.of("biznumber", "bsed")));
        c.close(null);
        assertEquals(java.util.Set.of("bsed"), c.view().getModel().getDataEntity().get("bizchangedset"));
    }

    /**
     * Opens the side page for a file, passing the same id as both file id and fileboid, together
     * with status C and the decision record relate page.
     */
    static Client side(long fileId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hcdm_filemultilistside");
        p.setCustomParam("currentRelatePage", "hcdm_decadjrecord_file");
        p.setCustomParam("key_custom_param_fileid", String.valueOf(fileId));
        p.setCustomParam("key_custom_param_fileboid", String.valueOf(fileId));
        p.setCustomParam("status", "C");
        return Client.open(p);
    }

    /**
     * Describes the last given number of embedded views as "target start-date [ids]" strings, with
     * ids distinct in row order. The cast expects those children to be list views.
     */
    static List<String> embedded(Client c, int last) {
        List<kd.bos.mvc.base.BaseView> lists = c.view().getChildren();
        return lists.subList(lists.size() - last, lists.size()).stream().map(v -> v.getFormShowParameter().getOpenStyle().getTargetKey() + " "
            + v.getFormShowParameter().getCustomParam("startdate") + " "
            + ((kd.bos.mvc.list.ListView) v).getRows().stream().map(r -> r.getLong("id")).distinct().toList()).toList();
    }

    @Test
    void sidePageEmbedsOneListPerDatedVersion() {
        // File 1001 gets one embedded list per dated version, newest first, each in its own flex
        // target, and the empty placeholder is hidden.
        Client c = side(1001);
        assertEquals(List.of("flexlist0 2026-01-01 [602]", "flexlist1 2025-01-01 [601]"), embedded(c, 2));
        assertFalse(c.visible("flexempty"));
        // The first embedded list is a hcdm_adjrecord_hislist over decision records, marked with
        // flexfirst true.
        ListShowParameter first = (ListShowParameter) c.view().getChildren().get(0).getFormShowParameter();
        assertEquals("hcdm_adjrecord_hislist", first.getFormId());
        assertEquals("hcdm_decadjrecord_file", first.getBillFormId());
        assertEquals(true, first.getCustomParam("flexfirst"));
        // Showing logically deleted rows adds record 603 to the newest list only.
        c.set("isshowlogicdelete", true);
        assertEquals(List.of("flexlist0 2026-01-01 [602, 603]", "flexlist1 2025-01-01 [601]"), embedded(c, 2));
        // File 1005 has no records, so nothing is embedded and only the empty placeholder shows.
        Client empty = side(1005);
        assertTrue(empty.view().getChildren().isEmpty());
        assertTrue(empty.visible("flexempty"));
        assertFalse(empty.visible("flexlist"));
    }

    /**
     * Reads row i of the first sheet as strings. The row iterator visits only cells that exist, so
     * the result can be shorter than the header row.
     */
    static List<String> row(String file, int i) throws Exception {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(file)) {
            List<String> cells = new java.util.ArrayList<>();
            wb.getSheetAt(0).getRow(i).forEach(cell -> cells.add(cell.getStringCellValue()));
            return cells;
        }
    }

    @Test
    void hrExportWritesFilesWithoutVacantPostingsOrFunctionGroups() throws Exception {
        // Adds file 1005 with posting 42 and group 72.
        Store.loadJson("{\"hcdm_adjfileinfo\": [{\"id\": 1005, \"number\": \"F005\", \"iscurrentversion\": true, \"empposorgrel\": 42, \"empgroup\": 72}]}");
        Client c = Client.openList("hcdm_adjfileinfo");
        c.op("export_from_list_hr");
        String file = (String) c.state("export", "file");
        // Row 0 of the export holds the column headers.
        assertEquals(List.of("档案编号", "employee", "人员.工号", "empposorgrel", "empgroup", "manageadminorg", "manageadminorg.number", "bsed"), row(file, 0));
        assertEquals(List.of("F001", "张三", "E001", "张三-研发", "正式员工", "研发部"), row(file, 3).subList(0, 6));
        // Export row 2, for F005, leaves its employee, posting and group cells empty, while row 3
        // carries the full values of F001.
        assertEquals(List.of("F005", "", "", "", ""), row(file, 2).subList(0, 5));
    }

    /**
     * Writes an xlsx temp file with one row per argument, split on commas.
     */
    static java.nio.file.Path sheet(String... rows) throws Exception {
        java.nio.file.Path file = java.nio.file.Files.createTempFile("adjfile-import", ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                // The -1 limit keeps trailing empty fields, so "F102,P003,,," still yields five
                // cells and stays aligned with HEAD.
                String[] cells = rows[r].split(",", -1);
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            // The workbook is written inside the try, so both it and the stream are closed before
            // the path goes to the importer.
            wb.write(out);
        }
        return file;
    }

    /**
     * Header row for the import sheets; it leaves out the plain manageadminorg and bsled columns
     * that the generated template also carries.
     */
    static final String HEAD = "number,empposorgrel.number,empgroup.number,manageadminorg.number,bsed";

    @Test
    void importTemplateMatchesTheManagementOrgByNumber() throws Exception {
        // The generated template lists manageadminorg just before manageadminorg.number and ends
        // with bsled.
        java.nio.file.Path tpl = Import.template("hcdm_adjfileinfo", java.nio.file.Files.createTempFile("tpl", ".xlsx"));
        assertEquals(List.of("number", "empposorgrel.number", "empgroup.number", "manageadminorg", "manageadminorg.number", "bsed", "bsled"),
            row(tpl.toString(), 0));
    }

    @Test
    void importFillsNewFilesFromThePostingWithinTheDataRule() throws Exception {
        // Only administrative organisation 21 is permitted. Of the four data rows, the ones at
        // sheet rows 3 (F103) and 4 (no number) are expected to fail, and the other 2 are saved.
        Store.loadJson("{\"perm_adminorg\": [{\"user\": 1, \"entity\": \"hcdm_adjfileinfo\", \"adminorg\": 21}]}");
        ImportLog log = Client.openList("hcdm_adjfileinfo").importHr(sheet(HEAD, "F101,P001,G71,,", "F102,P003,,,", "F103,P001,G72,,", ",P001,,,"), "import", null);
        assertEquals(List.of(3, 4), new java.util.ArrayList<>(log.errors().keySet()));
        assertEquals(2, log.getSaved());
        DynamicObject f = Store.load("hcdm_adjfileinfo", new QFilter("number", "=", "F101")).get(0);
        // F101 takes its employee, department, assignment, position and job from posting P001,
        // with the management department equal to the department.
        assertEquals(List.of(11L, 21L, 51L, 21L, 32L, 31L), List.of(f.getLong("employee.id"), f.getLong("adminorg.id"),
            f.getLong("assignment.id"), f.getLong("manageadminorg.id"), f.getLong("position.id"), f.getLong("job.id")));
        // The imported file also gets its start date, source 2, escrow false and no end date.
        assertEquals(Store.toDate("2025-01-01"), f.getDate("bsed"));
        assertEquals("2", f.getString("datasource"));
        assertFalse(f.getBoolean("escrowstaff"));
        assertNull(f.getDate("bsled"));
    }

    @Test
    void importedChangesRunAsSaveAfterAuditAndLastToTheEnd() throws Exception {
        // Template T1 submits updates through confirmchange and matches rows by number.
        // Organisations 21 and 23 are both permitted.
        Store.loadJson("{\"perm_adminorg\": [{\"user\": 1, \"entity\": \"hcdm_adjfileinfo\", \"adminorg\": 21},"
            + "{\"user\": 1, \"entity\": \"hcdm_adjfileinfo\", \"adminorg\": 23}],"
            + "\"hies_diaetplconf\": [{\"number\": \"T1\", \"submitop\": \"confirmchange\", \"mainentityuniqueval\": \"number\"}]}");
        // Moving F001 to department 23 turns escrow on and sets bsed to the imported date, with
        // bsled at the maximum end date.
        ImportLog log = Client.openList("hcdm_adjfileinfo").importHr(sheet(HEAD, "F001,P001,,A23,2026-02-01"), "update", "T1");
        assertTrue(log.errors().isEmpty());
        DynamicObject f = Store.ref("hcdm_adjfileinfo", 1001L);
        assertEquals(23L, f.getLong("manageadminorg.id"));
        assertTrue(f.getBoolean("escrowstaff"));
        assertEquals(SWCDateTimeUtils.getMaxBsled(), f.getDate("bsled"));
        assertEquals(Store.toDate("2026-02-01"), f.getDate("bsed"));
    }
}
