/*
 * Drives the salary decision record lists and edit forms end to end through Client and Store,
 * asserting on what each user action produces. Before every test, Store is emptied and refilled
 * from one JSON resource. A test then opens a list or form with Client, acts on it by links, row
 * selections, operations, field sets or message-box answers, and checks the child form's show
 * parameters, listed row ids, control visibility or enablement, field values, page-cache entries
 * and the last message. Tests reshape the data mid-way by editing a record and saving it back with
 * Store.ref, set and save, or by feeding extra rows through Store.loadJson. The per-test reload
 * keeps those changes from reaching the next test. The static helpers build list parameters, open
 * file-record forms, read typed values and spreadsheet rows, and attach recording plug-ins.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;

class DecAdjRecordTest {
    /**
     * Three perm_deny rows for user 1: one on the history entity and two on the record entity,
     * each under a permission item key. Tests load this to remove view rights on the history form
     * and to check which history buttons hide.
     */
    static final String NO_PERM = "{\"perm_deny\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_decadjrecord_his\", \"permitem\": \"47150e89000000ac\"},"
        + "{\"id\": 2, \"user\": 1, \"entity\": \"hcdm_decadjrecord\", \"permitem\": \"47156aff000000ac\"}, {\"id\": 3, \"user\": 1, \"entity\": \"hcdm_decadjrecord\", \"permitem\": \"4715e1f1000000ac\"}]}";

    @BeforeEach
    void load() throws Exception {
        // Clearing before loading matters because tests save edited records and load extra JSON
        // rows. Without the reset, denials, app parameters and changed fields would carry over and
        // make results depend on test order.
        Store.clear();
        Store.loadFile(java.nio.file.Paths.get("src/test/resources/decadjrecord.json"));
    }

    /**
     * Keeps row order, so an assertion such as List.of(701L, 704L) checks both which rows are
     * listed and their sequence.
     */
    static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Opens a bos_list page for the given bill form and passes params as alternating key/value
     * pairs. For example, list("x", "status", "E") sets the custom param status to "E". An odd
     * number of params throws at params[i + 1], and a non-String key throws on the cast.
     */
    static Client list(String billFormId, Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Client.open(p);
    }

    /** A plug-in of the test that records the operations run on a form. */
    static List<String> recordOps(Client c) {
        // Each entry is the operation key joined to the selectedRowMapStr option variable. String
        // concatenation turns an absent variable into the text "null", which is why a refresh
        // records as "donothing_refreshnull". The returned list is live and fills as operations
        // finish on the view.
        List<String> ops = new ArrayList<>();
        c.view().getPlugins().add(new AbstractListPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                // The event source is cast to FormOperate to reach the operation's option
                // variables.
                ops.add(e.getOperateKey() + ((FormOperate) e.getSource()).getOption().getVariableValue("selectedRowMapStr"));
            }
        });
        return ops;
    }

    @Test
    void recordListShowsDeletedRecordsAndLabelsInitRows() {
        Client c = Client.openList("hcdm_decadjrecord");
        assertEquals("hcdm_decadjrecord", c.view().getFormShowParameter().getCustomParam("customHREntityNumber"));
        assertEquals("adminorg", c.view().getFormShowParameter().getCustomParam("custom_parent_f7_prop"));
        // All six records are listed, including 703, which other lists leave out unless deleted
        // rows are shown.
        assertEquals(List.of(701L, 702L, 703L, 704L, 705L, 706L), ids(c.listRows()));
        // Record 701 is an initialisation row, so its bill-number column carries the init label
        // rather than a bill number.
        assertEquals("初始化", c.listRows().get(0).getString("biznumber"));
        assertEquals("AB001", c.listRows().get(1).getString("biznumber"));
    }

    @Test
    void bizNumberOfAnInitRowOpensTheEmployeesHistoryRecords() {
        // Clicking the bill number of an init row opens the history list instead of a source bill.
        // Its first fast filter is preset to the employee number, so only that employee's rows 701
        // and 704 show.
        Client his = Client.openList("hcdm_decadjrecord").link("biznumber", 701L, null).child();
        assertEquals("hcdm_decadjrecord_his", his.list().getBillFormId());
        assertEquals(List.of("E001"), his.list().getFastFilters().get(0).getDefaultValues().get(0));
        assertEquals(List.of(701L, 704L), ids(his.listRows()));
    }

    @Test
    void bizNumberOpensTheSourceBillReadOnlyOrSaysWhyNot() {
        Client c = Client.openList("hcdm_decadjrecord").link("biznumber", 702L, null);
        // For an ordinary row, the link opens the source bill by its pk in VIEW status and tags it
        // with the datasource param "adjrecordview".
        BillShowParameter p = (BillShowParameter) c.child().view().getFormShowParameter();
        assertEquals("hcdm_applybill", p.getFormId());
        assertEquals(501L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals("adjrecordview", p.getCustomParam("datasource"));
        assertEquals("AB001", c.child().value("billno"));

        // Switching the row's business entity to the onboarding entity makes the same link open a
        // different form id, so the target form depends on the bizentity value.
        DynamicObject onboarding = Store.ref("hcdm_decadjrecord", 702L);
        onboarding.set("bizentity", "hom_onbrdinfo");
        Store.save(onboarding);
        assertEquals("hom_onbrdinfov2_ly", Client.openList("hcdm_decadjrecord").link("biznumber", 702L, null).child().view().getFormShowParameter().getFormId());

        // Record 704 names a bizentity with no metadata, so the link throws KDBizException, and
        // the message names the missing entity.
        KDBizException e = assertThrows(KDBizException.class, () -> Client.openList("hcdm_decadjrecord").link("biznumber", 704L, null));
        assertEquals("number为no_such_bill的元数据不存在，请检查bizentity。", e.getMessage());

        Store.loadJson(NO_PERM);
        // With NO_PERM loaded, the init row's link opens nothing and reports an error naming the
        // history entity's view permission.
        Client denied = Client.openList("hcdm_decadjrecord").link("biznumber", 701L, null);
        assertNull(denied.child());
        assertEquals("error: 无“历史定调薪数据迁移”的查看权限。", denied.lastMessage());
        // The earlier DynamicObject is edited and saved again, this time pointing row 702 at the
        // transfer-application entity. The denial row below then blocks viewing that entity.
        onboarding.set("bizentity", "hdm_transferapply");
        Store.save(onboarding);
        Store.loadJson("{\"perm_deny\": [{\"id\": 9, \"user\": 1, \"entity\": \"hdm_transferapply\", \"permitem\": \"47150e89000000ac\"}]}");
        assertEquals("error: 无“调动申请”的查看权限。", Client.openList("hcdm_decadjrecord").link("biznumber", 702L, null).lastMessage());
    }

    @Test
    void adjFileNumberOpensTheFileView() {
        // The file number link opens the file view. The file id is passed as the String "801",
        // with status "C" and the main entity number, and the caption is built from the file's
        // person and number.
        FormShowParameter p = Client.openList("hcdm_decadjrecord").link("adjfile_number", 702L, null).child().view().getFormShowParameter();
        assertEquals("hcdm_adjsalaryfileview", p.getFormId());
        assertEquals("801", p.getCustomParam("key_custom_param_fileid"));
        assertEquals("C", p.getCustomParam("status"));
        assertEquals("hcdm_adjfileinfo", p.getCustomParam("mainEntityNumber"));
        assertEquals("定调薪档案-张三（F001）", p.getCaption());
        // A row id absent from the data opens no child form.
        assertNull(Client.openList("hcdm_decadjrecord").link("adjfile_number", 999L, null).child());
    }

    @Test
    void viewLogOpensTheTimelineLogOfTheSelectedRecord() {
        // The timeline-log operation needs a selected row: record 702 here.
        Client c = Client.openList("hcdm_decadjrecord").select(702);
        c.op("viewadjlog_donothing");
        ListShowParameter p = (ListShowParameter) c.child().view().getFormShowParameter();
        assertEquals("hbp_timelinelog", p.getBillFormId());
        // Only log row 1 matches both the pay entity number and object id 702. Row 2 has another
        // entity and object, and row 3 has an unrelated entity. The rows are loaded after the
        // child opened and still filter correctly, so the filter is applied when rows are read.
        Store.loadJson("{\"hbp_timelinelog\": [{\"id\": 1, \"entitynumber\": \"hcdm_decadjrecord_pay\", \"opobjid\": 702},"
            + "{\"id\": 2, \"entitynumber\": \"hcdm_decadjrecord\", \"opobjid\": 701}, {\"id\": 3, \"entitynumber\": \"x\", \"opobjid\": 702}]}");
        assertEquals(List.of(1L), ids(c.child().listRows()));
    }

    @Test
    void modifyFromTheListOpensTheRecordWithoutSaveAndNew() {
        Client c = Client.openList("hcdm_decadjrecord").select(702);
        c.op("modify");
        Client bill = c.child();
        // Opened from the list by modify, the bill hides save-and-new and leaves no "opertaionKey"
        // entry (spelled as in the code) in the list's page cache. Opened directly at 155,
        // save-and-new stays visible.
        assertFalse(bill.visible("bar_saveandnew"));
        assertNull(c.view().getPageCache().get("opertaionKey"));
        assertEquals("修订定调薪数据 - E001", bill.view().getFormShowParameter().getCaption());
        // The tab text carries the employee number shown in the caption.
        assertEquals("E001", bill.state("tab", "text"));
    }

    @Test
    void recordCaptionSaysWhatIsEdited() {
        assertEquals("新增定调薪数据", Client.open("hcdm_decadjrecord").view().getFormShowParameter().getCaption());
        assertEquals("新增历史定调薪数据迁移", Client.open("hcdm_decadjrecord_his").view().getFormShowParameter().getCaption());
        Client c = Client.open("hcdm_decadjrecord", 702L);
        assertEquals("修订定调薪数据 - E001", c.view().getFormShowParameter().getCaption());
        assertTrue(c.visible("bar_saveandnew"));
    }

    @Test
    void filterLookupsOfTheRecordListShowOnlyPermittedData() {
        ListView l = Client.openList("hcdm_decadjrecord").list();
        // Before any permission rows are loaded, the admin-org panel lookup offers orgs 100 and
        // 200.
        assertEquals(List.of(100L, 200L), ids(l.filterPanelLookup("adminorg.id")));
        assertEquals(List.of(201L), ids(l.filterColumnLookup("standarditem.name")));
        // The perm_adminorg row narrows admin orgs to 200, and the data rule keeps only files
        // numbered F002. The lookups are then asked under other property keys, including a
        // differently cased one, and the file-number lookup ends up empty.
        Store.loadJson("{\"perm_adminorg\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_decadjrecord\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 200}],"
            + "\"perm_datarule\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_decadjrecord\", \"prop\": \"adjfilev.number\", \"field\": \"number\", \"cp\": \"=\", \"value\": \"F002\"}]}");
        assertEquals(List.of(200L), ids(l.filterPanelLookup("AdminOrg.Name")));
        assertEquals(List.of(200L), ids(l.filterColumnLookup("company.id")));
        assertEquals(List.of(), ids(l.filterColumnLookup("adjfile.number")));
    }

    @Test
    void historyButtonsHideWithoutPermissionWhenTheAppSaysSo() {
        Store.loadJson(NO_PERM);
        // Missing permissions alone do not hide addnew. The buttons hide only after the app
        // parameter enable_nopermbtnhide is true for org 100.
        assertTrue(list("hcdm_decadjrecord_file").visible("addnew"));
        Store.loadJson("{\"bos_appparam\": [{\"id\": 1, \"app\": \"83bfebc8000037ac\", \"org\": 100, \"key\": \"enable_nopermbtnhide\", \"value\": true}]}");
        Client c = list("hcdm_decadjrecord_file");
        assertFalse(c.visible("addnew"));
        assertFalse(c.visible("delete"));
    }

    @Test
    void deletingAHistoryRecordRefreshesTheSidePanel() {
        // Opens the side panel for file 801, then the file-record list inside it, so the list's
        // parent is the side panel.
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("hcdm_filemultilistside");
        sp.setCustomParam("key_custom_param_fileid", "801");
        sp.setCustomParam("key_custom_param_fileboid", "801");
        Client side = Client.open(sp);
        List<String> ops = recordOps(side);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_decadjrecord_file");
        side.view().showForm(p);
        Client c = side.child();
        List<String> listOps = recordOps(c);
        // Deleting row 705 removes it from Store. The list records the delete with its
        // selected-row map, and the side panel records a donothing_refresh with no row map, which
        // shows the delete triggers a refresh of the parent.
        c.select(705).op("delete");
        assertNull(Store.ref("hcdm_decadjrecord", 705L));
        assertEquals(List.of("delete{\"705\":4}"), listOps);
        assertEquals(List.of("donothing_refreshnull"), ops);
    }

    /**
     * Reads row i of the first sheet as strings. try-with-resources closes the workbook. A missing
     * row gives null and fails on forEach, and a non-text cell throws from getStringCellValue.
     */
    static List<String> row(String file, int i) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            Row r = book.getSheetAt(0).getRow(i);
            List<String> cells = new ArrayList<>();
            r.forEach(cell -> cells.add(cell.getStringCellValue()));
            return cells;
        }
    }

    @Test
    void exportWritesTheRecordsWithTheAdminOrgIndexColumn() throws Exception {
        Client c = Client.openList("hcdm_decadjrecord");
        c.op("exportlist");
        String file = (String) c.state("export", "file");
        // The header row lists property keys. The admin org appears twice: by name, then as its
        // number column adminorg.number.
        assertEquals(List.of("employee.empnumber", "standarditem", "adminorg", "adminorg.number", "amount"), row(file, 0));
        assertEquals(List.of("E001", "停用项目", "总部", "O100", "5000"), row(file, 1));
        // The export state records which entity the export ran on, and a success message is
        // raised.
        assertEquals("hcdm_decadjrecord", c.state("export", "formId"));
        assertEquals("success: 导出成功。", c.lastMessage());
    }

    @Test
    void exportFromTheFileRecordListConfirmsOnTheRecordEntity() throws Exception {
        Client c = list("hcdm_decadjrecord_adj_lay");
        c.op("exportlist");
        // Exported from the file-record layout list, the export still runs on the record entity,
        // and its rows carry only two columns.
        assertEquals("hcdm_decadjrecord", c.state("export", "formId"));
        assertEquals(List.of("E001", "5000"), row((String) c.state("export", "file"), 1));
    }

    @Test
    void fileRecordListShowsTheFilesCurrentRecords() {
        // The layout list leaves out deleted row 703 and still labels init row 701.
        assertEquals(List.of(701L, 702L, 704L, 705L, 706L), ids(list("hcdm_decadjrecord_adj_lay").listRows()));
        assertEquals("初始化", list("hcdm_decadjrecord_adj_lay").listRows().get(0).getString("biznumber"));
        // Opened from a file with assignment 951, only rows 701 and 702 show. The page cache then
        // holds file "800", a value looked up from the data rather than the passed file id 801,
        // and flexfirst is hidden.
        Client c = list("hcdm_decadjrecord_file", "isFromAdjFIle", "true", "key_custom_param_fileid", "801",
            "key_custom_param_assignment_id", "951", "flexfirst", true);
        assertEquals(List.of(701L, 702L), ids(c.listRows()));
        assertEquals("800", c.view().getPageCache().get("adjfile"));
        assertFalse(c.visible("flexfirst"));
        // The history page with isShowDelete and assignment 952 lists 701 to 704, deleted 703
        // included.
        Client his = list("hcdm_decadjrecord_file", "isFromAdjFIle", "true", "isHistoryPage", "true",
            "key_custom_param_fileid", "801", "key_custom_param_assignment_id", "952", "isShowDelete", true);
        assertEquals(List.of(701L, 702L, 703L, 704L), ids(his.listRows()));
    }

    @Test
    void discardedFileHidesTheTimelineActions() {
        // Rows normally offer modify and delete timeline actions. With file status "E" the list is
        // empty.
        assertEquals(List.of("modify", "delete"), list("hcdm_decadjrecord_file").listRows().get(0).get("timelineoption"));
        assertEquals(List.of(), list("hcdm_decadjrecord_file", "status", "E").listRows().get(0).get("timelineoption"));
    }

    @Test
    void licenceCheckStopsNewModifyCopyAndDeleteOfLicensedFiles() {
        // With file id 801, the licence check refuses new: the operation fails, the helper's
        // REFUSED text is shown, and no form opens.
        Client c = list("hcdm_decadjrecord_file", "key_custom_param_fileid", "801");
        assertFalse(c.op("new").isSuccess());
        assertEquals("error: " + SWCCertCommonHelper.REFUSED, c.lastMessage());
        assertNull(c.child());
        Client lay = list("hcdm_decadjrecord_adj_lay");
        // The same check fails modify, copy and delete of row 702, and the record is still in
        // Store afterwards.
        for (String op : List.of("modify", "copy", "delete")) {
            assertFalse(lay.select(702).op(op).isSuccess());
        }
        assertNotNull(Store.ref("hcdm_decadjrecord", 702L));
    }

    @Test
    void modifyAndCopyBehindTheLicenceCheckOpenTheFileRecordForm() {
        // Row 704 passes the licence check. Modify opens it in the file-record form, and copy
        // opens a new entity with id 0 that keeps the bill number.
        Client lay = list("hcdm_decadjrecord_adj_lay").select(704);
        lay.op("modify");
        assertEquals("hcdm_decadjrecord_file", lay.child().view().getFormShowParameter().getFormId());
        assertEquals("H1", lay.child().value("biznumber"));
        lay.op("copy");
        assertEquals(0L, lay.child().view().getModel().getDataEntity().getLong("id"));
        assertEquals("H1", lay.child().value("biznumber"));
    }

    @Test
    void deletedRecordsCannotBeModified() {
        // Deleted row 703 cannot be modified from either the layout list or the pay list, and both
        // show the same error. Live row 705 opens in the pay form.
        Client c = list("hcdm_decadjrecord_adj_lay", "isShowDelete", true).select(703);
        assertFalse(c.op("modify").isSuccess());
        assertEquals("error: 已删除的数据不允许修改操作。", c.lastMessage());
        Client pay = Client.openList("hcdm_decadjrecord_pay").select(703);
        assertFalse(pay.op("modify").isSuccess());
        assertEquals("error: 已删除的数据不允许修改操作。", pay.lastMessage());
        assertTrue(pay.select(705).op("modify").isSuccess());
        assertEquals("hcdm_decadjrecord_pay", pay.child().view().getFormShowParameter().getFormId());
    }

    @Test
    void fileDetailToolbarAndRowsFollowTheFileStatus() {
        // Status "A" hides add, delete and history and lists no rows. Status "E" hides add and
        // delete but keeps history and lists all five rows.
        Client a = list("hcdm_decadjrecord_file", "status", "A");
        assertFalse(a.visible("addnew") || a.visible("delete") || a.visible("viewhisinfo"));
        assertTrue(a.listRows().isEmpty());
        Client e = list("hcdm_decadjrecord_file", "status", "E");
        assertFalse(e.visible("addnew") || e.visible("delete"));
        assertTrue(e.visible("viewhisinfo"));
        assertEquals(5, e.listRows().size());
    }

    @Test
    void fileDetailShowsTheGroupsEffectiveDate() {
        // The label shows the startdate param when given. Without it, the date comes from
        // assignment 951's group. An unknown assignment (7) hides the whole flex panel.
        assertEquals("2026-03-01", list("hcdm_decadjrecord_file", "startdate", "2026-03-01").state("labelap", "text"));
        assertEquals("2025-06-01", list("hcdm_decadjrecord_file", "key_custom_param_assignment_id", "951").state("labelap", "text"));
        assertFalse(list("hcdm_decadjrecord_file", "key_custom_param_assignment_id", "7").visible("flex"));
    }

    @Test
    void fileDetailOpensTheHistoryAndTheFileRecordForm() {
        Client c = list("hcdm_decadjrecord_file", "status", "E", "key_custom_param_fileid", "801", "key_custom_param_fileboid", "801");
        // The history button opens the side panel with the current page key and the file id, and
        // with rights granted.
        c.op("viewhisinfo");
        FormShowParameter p = c.child().view().getFormShowParameter();
        assertEquals("hcdm_filemultilistside", p.getFormId());
        assertEquals("hcdm_decadjrecord_file", p.getCustomParam("currentRelatePage"));
        assertEquals("801", p.getCustomParam("key_custom_param_fileid"));
        assertTrue(p.isHasRight());
        Client unfiled = list("hcdm_decadjrecord_file");
        // With no file id, new is not refused and opens the file-record form.
        unfiled.op("new");
        assertEquals("hcdm_decadjrecord_file", unfiled.child().view().getFormShowParameter().getFormId());
    }

    @Test
    void payEditStartsWithDefaultsAndIsNotDirty() {
        // A new pay record starts with frequency 1010, currency 1, adjustment reason 1070 and an
        // end date. Setting these defaults leaves the model unchanged.
        Client c = Client.open("hcdm_decadjrecord_pay");
        assertEquals(1010L, ((DynamicObject) c.value("frequency")).getPkValue());
        assertEquals(1L, ((DynamicObject) c.value("currency")).getPkValue());
        assertEquals(1070L, ((DynamicObject) c.value("salaryadjustrsn")).getPkValue());
        assertNotNull(c.value("enddate"));
        assertFalse(c.view().getModel().getDataChanged());
    }

    @Test
    void payPositionRecordFillsAndClearsThePerson() {
        // Choosing position record 961 fills assignment 951, company 200 and employee 901.
        // Clearing it empties the person fields again.
        Client c = Client.open("hcdm_decadjrecord_pay").set("empposorgrel", 961L);
        assertEquals(951L, c.view().getModel().getDataEntity().getLong("assignment"));
        assertEquals(200L, ((DynamicObject) c.value("company")).getPkValue());
        assertEquals(901L, ((DynamicObject) c.value("employee")).getPkValue());
        c.set("empposorgrel", null);
        assertNull(c.value("employee"));
        assertNull(c.value("company"));
    }

    @Test
    void payLookupsOfferOnlyPermittedChoices() {
        Client c = Client.open("hcdm_decadjrecord_pay", 705L);
        assertEquals(List.of(961L), ids(c.f7("empposorgrel", 0).listRows()));
        Client fresh = Client.open("hcdm_decadjrecord_pay");
        assertEquals(List.of(201L), ids(fresh.f7("standarditem", 0).listRows()));
        // Ranks are filtered by type and creating org. Rank 1 is STANDARD in permitted org 100,
        // rank 2 is SPECIAL, and rank 3's org 200 has no rank permission, so only 1 remains. The
        // pay-entity row for org 200 leaves payroll group 12.
        Store.loadJson("{\"perm_org\": [{\"id\": 1, \"user\": 1, \"entity\": \"hsbs_salaryrank\", \"permitem\": \"47150e89000000ac\", \"org\": 100},"
            + "{\"id\": 2, \"user\": 1, \"entity\": \"hcdm_decadjrecord_pay\", \"permitem\": \"47156aff000000ac\", \"org\": 200}],"
            + "\"hsbs_salaryrank\": [{\"id\": 1, \"type\": \"STANDARD\", \"createorg\": 100}, {\"id\": 2, \"type\": \"SPECIAL\"}, {\"id\": 3, \"type\": \"STANDARD\", \"createorg\": 200}]}");
        assertEquals(List.of(1L), ids(fresh.f7("salaryrank", 0).listRows()));
        assertEquals(List.of(12L), ids(fresh.f7("payrollgroup", 0).listRows()));
    }

    @Test
    void paySaveSwitchesOffTheTimelineConfirmAndTellsTheOperation() {
        Client c = Client.open("hcdm_decadjrecord_pay", 705L);
        List<String> vars = new ArrayList<>();
        c.view().getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                FormOperate op = (FormOperate) e.getSource();
                // Concatenation records "null" for missing variables, so a refresh with no flags
                // reads "refreshnullnull".
                vars.add(op.getOperateKey() + op.getOption().getVariableValue("isEdit") + op.getOption().getVariableValue("isFillPersonData"));
            }
        });
        // Clicking the save button first sets enableOpConfirm to "false" in the page cache. It
        // then runs a refresh with no flags, followed by save with isEdit and isFillPersonData
        // both "true".
        c.item("tbmain", "bar_save", null);
        assertEquals("false", c.view().getPageCache().get("enableOpConfirm"));
        assertEquals(List.of("refreshnullnull", "savetruetrue"), vars);
    }

    @Test
    void payListLookupsAndFixedColumns() {
        Client c = Client.openList("hcdm_decadjrecord_pay");
        assertEquals(List.of(200L), ids(c.list().filterPanelLookup("company.id")));
        assertEquals(List.of(11L, 12L), ids(c.list().filterColumnLookup("payrollgroup.id")));
        // With pay-entity rights only for org 200, the payroll-group lookup shrinks to 12 and the
        // standard-item lookup to nothing. The first two list columns stay frozen and the third
        // does not.
        Store.loadJson("{\"perm_org\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_decadjrecord_pay\", \"permitem\": \"47150e89000000ac\", \"org\": 200}]}");
        assertEquals(List.of(12L), ids(c.list().filterPanelLookup("payrollgroup.name")));
        assertEquals(List.of(), ids(c.list().filterPanelLookup("standarditem.id")));
        assertTrue(c.list().getColumns().get(0).isFixed() && c.list().getColumns().get(1).isFixed());
        assertFalse(c.list().getColumns().get(2).isFixed());
    }

    @Test
    void usageCountOpensTheUsageDetails() {
        // The usage-count link opens a bos_listf7 window with a fixed caption and a 960px width,
        // listing one usage row.
        Client c = Client.openList("hcdm_decadjrecord_pay").link("usagecount", 705L, null);
        ListShowParameter p = (ListShowParameter) c.child().view().getFormShowParameter();
        assertEquals("bos_listf7", p.getFormId());
        assertEquals("使用详情", p.getCaption());
        assertEquals("960px", p.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals(List.of(1L), ids(c.child().listRows()));
    }

    @Test
    void historyEditLookupsOfferOnlyValidChoices() {
        Client c = Client.open("hcdm_decadjrecord_his", 704L);
        // History record 704 offers no position records, while 702 offers 961. The salary rank
        // lookup follows the same type and org rule as the pay form.
        assertEquals(List.of(), ids(c.f7("empposorgrel", 0).listRows()));
        assertEquals(List.of(961L), ids(Client.open("hcdm_decadjrecord_his", 702L).f7("empposorgrel", 0).listRows()));
        Store.loadJson("{\"perm_org\": [{\"id\": 1, \"user\": 1, \"entity\": \"hsbs_salaryrank\", \"permitem\": \"47150e89000000ac\", \"org\": 100}],"
            + "\"hsbs_salaryrank\": [{\"id\": 1, \"type\": \"STANDARD\", \"createorg\": 100}, {\"id\": 2, \"type\": \"SPECIAL\"}, {\"id\": 3, \"type\": \"STANDARD\", \"createorg\": 200}]}");
        assertEquals(List.of(1L), ids(c.f7("salaryrank", 0).listRows()));
    }

    @Test
    void aNewHistoryRecordOffersThePositionRecords() {
        // A new history record with no data still offers position record 961.
        assertEquals(List.of(961L), ids(Client.open("hcdm_decadjrecord_his").f7("empposorgrel", 0).listRows()));
    }

    @Test
    void historyEditShowsTheFieldsOfFiledOrManualRecords() {
        // A record tied to a file (702) hides position fields and shows the file and historical
        // job fields. A manual new record does the opposite and makes frequency and end date
        // mandatory.
        Client filed = Client.open("hcdm_decadjrecord_his", 702L);
        assertFalse(filed.visible("empposorgrel") || filed.visible("position"));
        assertTrue(filed.visible("adjfile") && filed.visible("hisjobname"));
        Client manual = Client.open("hcdm_decadjrecord_his");
        assertFalse(manual.visible("adjfile") || manual.visible("hiscompanyname"));
        assertTrue(manual.visible("empposorgrel"));
        assertEquals(true, manual.state("frequency", "mustinput"));
        assertEquals(true, manual.state("enddate", "mustinput"));
    }

    @Test
    void historyEditFillsThePersonFromThePositionRecord() {
        // On the history form, choosing position record 961 fills employee 901 and admin org 100.
        // Clearing it empties the assignment.
        Client c = Client.open("hcdm_decadjrecord_his").set("empposorgrel", 961L);
        assertEquals(901L, ((DynamicObject) c.value("employee")).getPkValue());
        assertEquals(100L, ((DynamicObject) c.value("adminorg")).getPkValue());
        c.set("empposorgrel", null);
        assertNull(c.value("assignment"));
    }

    @Test
    void historySaveTellsTheOperationHowTheRecordWasEntered() {
        Client c = Client.open("hcdm_decadjrecord_his", 702L);
        List<String> vars = new ArrayList<>();
        c.view().getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                kd.bos.dataentity.OperateOption o = ((FormOperate) e.getSource()).getOption();
                // isEdit and isUseFile are recorded as one string, and the userFilledFields JSON
                // goes in a separate entry, so each save adds two entries.
                vars.add(o.getVariableValue("isEdit") + o.getVariableValue("isUseFile"));
                vars.add(o.getVariableValue("userFilledFields"));
            }
        });
        c.op("save");
        assertEquals("truetrue", vars.get(0));
        // Editing filed record 702 reports both flags "true", and the filled-field list has 21
        // entries.
        assertEquals(21, com.alibaba.fastjson.JSON.parseArray(vars.get(1)).size());
        Client manual = Client.open("hcdm_decadjrecord_his");
        // The recording plug-in, which is the last one added to c, is reused on the manual form so
        // its save appends to the same vars. Entry 2 is therefore the manual save's flags.
        manual.view().getPlugins().add(c.view().getPlugins().get(c.view().getPlugins().size() - 1));
        manual.op("save");
        assertEquals("falsefalse", vars.get(2));
    }

    /** A new record of the file form opened from a file's record list (after its licence check). */
    static Client newFileRecord() {
        Client parent = list("hcdm_decadjrecord_file");
        // The file id must be in the parent's page cache before showForm, because the new form
        // reads it from there when it opens.
        parent.view().getPageCache().put("adjfile", "800");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_decadjrecord_file");
        parent.view().showForm(p);
        return parent.child();
    }

    static Client fileRecord(long pk) {
        return Client.open("hcdm_decadjrecord_file", pk);
    }

    static long id(Client c, String key) {
        // Converts the field's value to a long id through DynamicObject.toLong.
        return DynamicObject.toLong(c.value(key));
    }

    static BigDecimal dec(Client c, String key) {
        // Casts the value directly: a null field gives null, and a non-BigDecimal value throws
        // ClassCastException.
        return (BigDecimal) c.value(key);
    }

    @Test
    void newFileRecordStartsPrefilledAndLocked() {
        Client c = newFileRecord();
        // A new file record starts on file 800 with datasource "5" and an end date. The file, item
        // and amount are locked, and the prefill leaves the model unchanged.
        assertEquals(800L, id(c, "adjfile"));
        assertFalse(c.enabled("adjfile") || c.enabled("standarditem") || c.enabled("amount"));
        assertEquals("5", c.value("datasource"));
        assertNotNull(c.value("enddate"));
        assertFalse(c.view().getModel().getDataChanged());
    }

    @Test
    void newStartDateRederivesThePersonsData() {
        // Setting the start date resolves file version 801 and salary structure 301 and unlocks
        // the item.
        Client c = newFileRecord().set("startdate", "2026-03-01");
        assertEquals(801L, id(c, "adjfilev"));
        assertEquals(301L, id(c, "salarystructure"));
        assertTrue(c.enabled("standarditem"));
        // On record 706, the date change re-derives the previous amount from other decisions on
        // the file. There are none, so the entered 1000 is cleared.
        Client old = fileRecord(706L).set("preamount", 1000).set("startdate", "2026-03-01");
        assertNull(dec(old, "preamount"), "706 is the only decision on its file: it is not its own previous salary");
    }

    @Test
    void fileRecordLookupsOfferOnlyValidChoices() {
        Client c = newFileRecord().set("startdate", "2026-03-01");
        // Once the date is set, the item lookup offers only 201. After item 201 and grade 11,
        // grades 11 and 12, ranks 21 and 22, reasons 1070 and 1080 and group 31 are offered.
        assertEquals(List.of(201L), ids(c.f7("standarditem", 0).listRows()));
        c.set("standarditem", 201L).set("salarygrade", 11L);
        assertEquals(List.of(11L, 12L), ids(c.f7("salarygrade", 0).listRows()));
        assertEquals(List.of(21L, 22L), ids(c.f7("salaryrank", 0).listRows()));
        assertEquals(List.of(1070L, 1080L), ids(c.f7("salaryadjustrsn", 0).listRows()));
        assertEquals(List.of(31L), ids(c.f7("empgroup", 0).listRows()));
    }

    @Test
    void newItemMatchesTheStandardAndClearingItLocksTheAmounts() {
        // Item 201 matches standard version 501 and defaults to grade 11, with amount 8000.
        // Clearing the item clears the amount and locks it.
        Client c = newFileRecord().set("startdate", "2026-03-01").set("standarditem", 201L);
        assertEquals(501L, id(c, "salarystdv"));
        assertEquals(11L, id(c, "salarygrade"));
        assertEquals(0, new BigDecimal(8000).compareTo(dec(c, "amount")));
        assertTrue(c.enabled("salarygrade") && c.enabled("amount"));
        c.set("standarditem", null);
        assertNull(c.value("amount"));
        assertFalse(c.enabled("amount"));
    }

    @Test
    void gradeChoiceRematchesTheStandardAmount() {
        // Changing to grade 12 clears the rank and re-matches the amount to 12000, with a percent
        // position. Editing the interval maximum drops that percent.
        Client c = newFileRecord().set("startdate", "2026-03-01").set("standarditem", 201L).set("salarygrade", 12L);
        assertNull(c.value("salaryrank"));
        assertEquals(0, new BigDecimal(12000).compareTo(dec(c, "amount")));
        assertNotNull(c.value("salarypercent"));
        c.set("intervalmax", 13000);
        assertNull(c.value("salarypercent"));
    }

    @Test
    void amountsOfAnExistingRecordStayConsistent() {
        // The amount change is derived from the previous amount: 1100 - 1000 = 100, and 100 / 1000
        // = 10%. Setting the amount clears the entered salarypercent.
        Client c = fileRecord(706L).set("preamount", 1000).set("salarypercent", 5).set("amount", 1100);
        assertEquals(0, new BigDecimal(100).compareTo(dec(c, "actualamount")));
        assertEquals(0, BigDecimal.TEN.compareTo(dec(c, "actualrange")));
        assertNull(c.value("salarypercent"));
        // A range drives the amount back the other way: 1000 × (1 + 20/100) = 1200.
        c.set("actualrange", 20);
        assertEquals(0, new BigDecimal(1200).compareTo(dec(c, "amount")));
        // After a confirmed reason change clears the previous amount, a new amount of 1500 has
        // nothing to compare with, so the actual change stays null.
        c.set("salaryadjustrsn", 1080L).answer(MessageBoxResult.Yes).set("amount", 1500);
        assertNull(c.value("actualamount"));
    }

    @Test
    void aPreviousAmountEnteredWithoutARangeKeepsTheAmount() {
        // Clearing and re-entering the previous amount keeps amount 9000 and derives the change:
        // 9000 - 8000 = 1000, and 1000 / 8000 = 12.5%.
        Client c = fileRecord(706L).set("preamount", null).set("preamount", 8000);
        assertEquals(0, new BigDecimal(9000).compareTo(dec(c, "amount")));
        assertEquals(0, new BigDecimal(1000).compareTo(dec(c, "actualamount")));
        assertEquals(0, new BigDecimal("12.5").compareTo(dec(c, "actualrange")));
    }

    @Test
    void reasonChangeClearsLinkedDataOnlyWhenConfirmed() {
        Client c = fileRecord(706L).set("preamount", 1000);
        assertTrue(c.visible("actualrange"));
        assertFalse(c.visible("issend"));
        c.set("salaryadjustrsn", 1080L);
        // Changing the reason asks for confirmation before clearing linked data. Cancel restores
        // reason 1070.
        assertEquals("confirm: 修改定调薪类型，以下数据存在关联关系，将被清空。\n新增信息：页面中所选择的调薪数据。", c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals(1070L, id(c, "salaryadjustrsn"));
        c.set("salaryadjustrsn", 1080L).answer(MessageBoxResult.Yes);
        // Yes clears the previous amount and the amount but keeps item 201. Under reason 1080, the
        // range field hides and issend shows.
        assertNull(c.value("preamount"));
        assertNull(c.value("amount"));
        assertEquals(201L, id(c, "standarditem"));
        assertFalse(c.visible("actualrange"));
        assertTrue(c.visible("issend"));
    }

    @Test
    void updateAndMatchFillsThePersonAndTheStandardOrListsWhatFailed() {
        Client c = newFileRecord();
        // The start date is written straight into the entity so no change handler runs. The
        // update-and-match operation alone then derives file version 801, assignment 951 and org
        // 100.
        c.view().getModel().getDataEntity().set("startdate", Store.toDate("2026-03-01"));
        c.op("donothing_update_and_match");
        assertEquals(801L, id(c, "adjfilev"));
        assertEquals(951L, id(c, "assignment"));
        assertEquals(100L, id(c, "hcdmorg"));
        assertEquals("success: 更新人员信息及匹配成功。", c.lastMessage());
        // Item 204 cannot be matched, so a second run reports a validation tip instead of success.
        c.view().getModel().getDataEntity().set("standarditem", 204L);
        c.op("donothing_update_and_match");
        assertTrue(c.lastMessage().startsWith("tip: 数据校验失败："), c.lastMessage());
    }

    @Test
    void aDateBeforeTheFilesFirstVersionIsReportedWithoutAPayItem() {
        // A start date before the file's first version reports a validation tip with no pay item
        // named in it.
        Client c = Client.open("hcdm_decadjrecord_file").set("adjfile", 800L).set("startdate", "2019-01-01");
        assertEquals("tip: 数据校验失败：定调薪档案在开始日期无有效版本。", c.lastMessage());
    }

    @Test
    void calculateRecomputesThePositionAgainstTheStandard() {
        Client c = fileRecord(706L).set("amount", 11000);
        // Changing the amount of existing record 706 leaves the over-standard type unset. Only the
        // calculate operation sets it to "1" with a seep rate of 1.5, and it fails with a tip once
        // the interval minimum is cleared.
        assertNull(c.value("overstandardtype"));
        c.op("donothing_cal");
        assertEquals("1", c.value("overstandardtype"));
        assertEquals(0, new BigDecimal("1.5").compareTo(dec(c, "salaryseeprate")));
        c.set("intervalmin", null).op("donothing_cal");
        assertTrue(c.lastMessage().startsWith("tip: 数据校验失败："), c.lastMessage());
    }

    static Object style(String excessControl, String overStandardType) {
        // Each call saves the two fields onto record 706 and opens a fresh form to read the cell
        // style. Later calls therefore overwrite earlier ones.
        DynamicObject r = Store.ref("hcdm_decadjrecord", 706L);
        r.set("excesscontrol", excessControl);
        r.set("overstandardtype", overStandardType);
        Store.save(r);
        return fileRecord(706L).state("overstandardtype", "customstyles");
    }

    @Test
    void overStandardStatusIsColourCoded() {
        // Within-standard rows share one style whatever the excess control. Over-standard rows get
        // a different style per control. A null type gets no style.
        Object within = style("1", "0");
        assertNotNull(within);
        assertEquals(within, style("2", "0"));
        assertNotEquals(within, style("1", "1"));
        assertNotEquals(style("1", "1"), style("2", "1"));
        assertNull(style("2", null));
    }

    @Test
    void saveAsksAboutTheOverStandardAmountAndTheChangedFileVersion() {
        Client c = fileRecord(706L).set("startdate", "2026-03-01");
        // The over-standard type is set without handlers so that save has to ask about it.
        c.view().getModel().getDataEntity().set("overstandardtype", "1");
        // Save shows two confirmations in order: first over-standard with a per-person detail,
        // then, after closing that with true, the changed file version. Only after both does the
        // record save with its new start date.
        c.item("tbmain", "bar_save", null);
        assertEquals("false", c.view().getPageCache().get("enableOpConfirm"));
        Client confirm = c.child();
        assertEquals("定调薪项目已超标准，是否继续？", confirm.view().getFormShowParameter().getCustomParam("message"));
        assertEquals(List.of("张三（E001）：基本工资的金额高于上限。"), confirm.view().getFormShowParameter().getCustomParam("details"));
        confirm.close(true);
        Client version = c.child();
        assertEquals("未点击更新人员信息及匹配", version.view().getFormShowParameter().getCustomParam("message"));
        assertTrue(((List<?>) version.view().getFormShowParameter().getCustomParam("details")).get(0).toString()
            .startsWith("档案编号（F001）: 张三（E001）的档案版本有变化"));
        version.close(true);
        assertEquals("2026-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(Store.ref("hcdm_decadjrecord", 706L).getDate("startdate")));
    }

    @Test
    void saveStopsWhenTheMatchedSchemeIsNotInEffect() {
        // Marking scheme 401 as not in effect makes save fail with a tip before any confirmation
        // form opens.
        DynamicObject scm = Store.ref("hcdm_stdscm", 401L);
        scm.set("datastatus", "0");
        Store.save(scm);
        Client c = fileRecord(706L).set("startdate", "2026-03-01");
        assertFalse(c.op("save").isSuccess());
        assertEquals("tip: 基本工资未匹配到生效中的薪酬体系版本，无法更新体系相关信息。", c.lastMessage());
        assertNull(c.child());
    }

    @Test
    void matchTypeDecidesWhetherGradeAndRankAreEditable() {
        // With a null match type, grade and rank are locked, and choosing match type "1" unlocks
        // them. Saving the same record with datasource "1" unlocks the grade even though the match
        // type is still null.
        DynamicObject r = Store.ref("hcdm_decadjrecord", 706L);
        r.set("matchtype", null);
        Store.save(r);
        Client c = fileRecord(706L);
        assertFalse(c.enabled("salarygrade") || c.enabled("salaryrank"));
        c.set("matchtype", "1");
        assertTrue(c.enabled("salarygrade") && c.enabled("salaryrank"));
        r.set("datasource", "1");
        Store.save(r);
        assertTrue(fileRecord(706L).enabled("salarygrade"));
    }

    @Test
    void amountOfANewRecordIsRecalculatedAgainstTheStandard() {
        // For a new record, entering an amount recalculates against the standard at once:
        // over-standard "1" and an actual change of 2000, with no calculate operation needed.
        Client c = newFileRecord().set("startdate", "2026-03-01").set("standarditem", 201L).set("amount", 11000);
        assertEquals("1", c.value("overstandardtype"));
        assertEquals(0, new BigDecimal(2000).compareTo(dec(c, "actualamount")));
    }
}
