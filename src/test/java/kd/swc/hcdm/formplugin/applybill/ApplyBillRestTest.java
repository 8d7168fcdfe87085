/*
 * Drives the apply bill's lists, bill form, mobile page, dialogs, confirmation page, fetch config
 * form and entry import/export end to end through Client and Store, then asserts on control state,
 * model values, messages and stored records. Before each test the store is cleared and both JSON
 * fixtures are reloaded, so the fixture ids the tests rely on (bills 5001 and 5101, confirmations
 * 7101 to 7104, fetch config 41) start from the same data every time. Rows a test adds with
 * Store.loadJson or Store.save only last until the next clear. Static helpers open the recurring
 * pages: the confirmation page of bill 5101, the batch-set dialog, the progress page and the fetch
 * config. Another helper builds an xlsx sheet for imports, so tests can chain operations and child
 * dialogs.
 */
package kd.swc.hcdm.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

/** The apply bill's list, mobile page, entries, dialogs, confirmation page and lists. */
class ApplyBillRestTest {

    /**
     * Runs before every test, so no test sees rows another test added or changed.
     */
    @BeforeEach
    void load() throws Exception {
        // Clearing has to come before loading, or records saved by the previous test would stay
        // next to the fixture data.
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/applybill.json"));
        Store.loadFile(Paths.get("src/test/resources/applybillrest.json"));
    }

    /**
     * Reads one named piece of a control's client-side state, such as "text", "header", "items",
     * "data" or "started". The result is an Object, so callers cast it to the shape they expect
     * (String, Map, List, Integer).
     */
    static Object state(Client c, String key, String name) {
        return c.state(key, name);
    }

    /**
     * Collects the "id" of every row the client currently lists into a Set, so assertions ignore
     * row order. It is used both on F7 lookups opened with f7 and on plain lists and pickers.
     */
    static Set<Long> ids(Client lookup) {
        return lookup.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Opens the confirmation list scoped to bill 5101 through the "billid" custom parameter. The
     * boxed Long matters, because the embedded-page test compares the parameter with 5101L. The
     * feedback and tab tests count the four fixture confirmations 7101 to 7104 as belonging to
     * this bill.
     */
    static Client confirmPage() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("hcdm_adjandconfirm");
        p.setCustomParam("billid", 5101L);
        return Client.open(p);
    }

    // ApplyBillList

    @Test
    void newBillIsRefusedByTheCertificateCheck() {
        // The new operation must fail, and the list must open no child form as a side effect.
        Client list = Client.openList("hcdm_applybill");
        assertFalse(list.op("new").isSuccess());
        assertTrue(list.view().getChildren().isEmpty());
    }

    @Test
    void notEnabledConfirmationFilterKeepsBillsWithoutScheme() {
        // Bills 5102 and 5103 have no adjustment scheme. The list treats them as not enabled: "="
        // 0 and "in" [0] include them, while "!=" 0 and "not in" [0] exclude them and keep only
        // 5101 and 5001.
        Client list = Client.openList("hcdm_applybill").filter("salaryadjscm.enableconfirm", "=", "0");
        assertEquals(Set.of(5102L, 5103L), ids(list));
        list = Client.openList("hcdm_applybill").filter("salaryadjscm.enableconfirm", "!=", "0");
        assertEquals(Set.of(5101L, 5001L), ids(list));
        list = Client.openList("hcdm_applybill").filter("salaryadjscm.enableconfirm", "not in", List.of("0"));
        assertEquals(Set.of(5101L, 5001L), ids(list));
        list = Client.openList("hcdm_applybill").filter("salaryadjscm.enableconfirm", "in", List.of("0"));
        assertEquals(Set.of(5102L, 5103L), ids(list));
    }

    @Test
    void notInFilterWithoutZeroKeepsBillsWithoutScheme() {
        // The filter "not in" ["1"] also keeps the bills without a scheme, so a missing scheme
        // counts as a value outside the list rather than being dropped.
        Client list = Client.openList("hcdm_applybill").filter("salaryadjscm.enableconfirm", "not in", List.of("1"));
        assertEquals(Set.of(5102L, 5103L), ids(list));
    }

    // ApplyBillEntryLinkPlugin

    @Test
    void detailLineLinkOpensTheAdjustmentFile() {
        // Clicks the adjfile hyperlink on entry row index 1 of bill 5001. The file view must open
        // in a new main tab, with the file id passed as the String "1002" and the flag passed as
        // the String "true" under the exact key spelling isFromAdjFIle.
        Client list = Client.openList("hcdm_applybill").select(5001L).hyperlink("applybillent", "adjfile", 1);
        kd.bos.form.FormShowParameter p = list.child().view().getFormShowParameter();
        assertEquals("hcdm_adjsalaryfileview", p.getFormId());
        assertEquals("1002", p.getCustomParam("key_custom_param_fileid"));
        assertEquals("true", p.getCustomParam("isFromAdjFIle"));
        assertEquals(kd.bos.form.ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
    }

    // ApplyBillMobEdit

    @Test
    void mobilePageShowsTheSummary() {
        // For bill 5001 the summary panel is shown and the config panel hidden. The person count
        // appears twice: as the text "2" on a label and as the Integer 2 in the totalperson field.
        // Bill 5101 hides the summary panel.
        Client c = Client.open("hcdm_applybill_mob", 5001L);
        assertFalse(c.visible("configpanelap"));
        assertTrue(c.visible("adjtotalamountpanel"));
        assertEquals("2", state(c, "personnum", "text"));
        assertEquals(2, c.value("totalperson"));
        assertFalse(Client.open("hcdm_applybill_mob", 5101L).visible("adjtotalamountpanel"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void mobilePageListsTheDetailLines() {
        // Bill 5101 has two detail lines. The entry's data map carries a title and a rows list.
        // Amounts are maps of currency symbol and a value printed with two decimals, and
        // percentages are strings with two decimals and a percent sign.
        Client c = Client.open("hcdm_applybill_mob", 5101L);
        Map<String, Object> data = (Map<String, Object>) state(c, "applybillent", "data");
        assertEquals("定调薪明细信息", data.get("title"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rows");
        assertEquals(2, rows.size());
        assertEquals("基本工资", rows.get(0).get("standarditem.name"));
        assertEquals("¥", ((Map<String, Object>) rows.get(1).get("amount")).get("symbol"));
        assertEquals("12000.50", ((Map<String, Object>) rows.get(1).get("amount")).get("value").toString());
        assertEquals("50.00%", rows.get(0).get("salarypercent"));
        assertEquals("高于上限", rows.get(0).get("overstandardtype"));
        // Asking for rows from offset 20 of a two-row entry yields an empty rows list. So after
        // loadMore the state holds only the requested batch, not the earlier rows.
        c.event("applybillent", "loadMore", "{\"offset\": 20}");
        assertEquals(List.of(), ((Map<String, Object>) state(c, "applybillent", "data")).get("rows"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void mobilePageShowsOnlyTheLinesOfPermittedOrgs() {
        // Grants the user only admin org 802 on the apply bill. The mobile entry of bill 5101 then
        // keeps just the one line of that org, the one at 100.00%.
        Store.loadJson("{\"perm_adminorg\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_applybill\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 802}]}");
        Client c = Client.open("hcdm_applybill_mob", 5101L);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) state(c, "applybillent", "data")).get("rows");
        assertEquals(1, rows.size());
        assertEquals("100.00%", rows.get(0).get("salarypercent"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void mobilePageLoadsMoreRowsInBatches() {
        // Adds 21 lines (index 3 to 23 inclusive) to bill 5101, which brings it to 23 lines with
        // its two fixture lines.
        for (int i = 3; i <= 23; i++) {
            DynamicObject d = new DynamicObject(kd.bos.standin.Meta.type("hcdm_decadjdetail"));
            d.set("applybill", Store.ref("hcdm_applybill", 5101L));
            d.set("index", i);
            Store.save(d);
        }
        // The first batch is capped at 20 rows. Loading from offset 20 returns the remaining 23 -
        // 20 = 3 rows.
        Client c = Client.open("hcdm_applybill_mob", 5101L);
        assertEquals(20, ((List<?>) ((Map<String, Object>) state(c, "applybillent", "data")).get("rows")).size());
        c.event("applybillent", "loadMore", "{\"offset\": 20}");
        assertEquals(3, ((List<?>) ((Map<String, Object>) state(c, "applybillent", "data")).get("rows")).size());
    }

    // ApplyBillEntryEdit

    @Test
    void gradeAndRankLookupsFollowTheRowsStandardTable() {
        // Each row's grade and rank lookups are limited by that row's own standard table version.
        // Clearing salarystdv on row 1 leaves row 0's rank lookup at 21 and 22, while row 1's
        // grade lookup becomes empty.
        Client bill = Client.open("hcdm_applybill", 5001L);
        assertEquals(Set.of(11L, 12L), ids(bill.f7("salarygrade", 0)));
        assertEquals(Set.of(21L, 22L), ids(bill.f7("salaryrank", 0)));
        bill.set("salarystdv", 1, null);
        assertEquals(Set.of(21L, 22L), ids(bill.f7("salaryrank", 0)));
        assertEquals(Set.of(), ids(bill.f7("salarygrade", 1)));
    }

    @Test
    void beforeAdjustmentColumnsGetReadableHeaders() {
        // The precurrency and presalarystdv columns must carry the headers "currency" and "salary
        // standard table version" in Chinese instead of a generic field caption.
        Client bill = Client.open("hcdm_applybill", 5001L);
        assertEquals("币种", state(bill, "precurrency", "header"));
        assertEquals("薪酬标准表版本", state(bill, "presalarystdv", "header"));
    }

    @Test
    void savedBillFiltersAndSortsItsEntryOnTheServer() {
        // Opening a saved bill turns on server-side entry filtering and sorting. A new bill leaves
        // the context variable null until the copy operation runs on it.
        assertEquals(true, Client.open("hcdm_applybill", 5001L).view().getModel().getContextVariable("MODEL_BOSENTRYSERVERFILTERSORT"));
        Client fresh = Client.open("hcdm_applybill");
        assertNull(fresh.view().getModel().getContextVariable("MODEL_BOSENTRYSERVERFILTERSORT"));
        fresh.op("copy");
        assertEquals(true, fresh.view().getModel().getContextVariable("MODEL_BOSENTRYSERVERFILTERSORT"));
    }

    // ApplyBillSetBillTypeParamEdit

    @Test
    void billTypeChangeKeepsTheEnteredData() {
        // A new bill has no IGNORE_RELOADDATAMODEL flag until its bill type changes. Setting the
        // flag on that change keeps the entered data instead of reloading the model. A saved bill
        // has the flag as soon as it opens.
        Client bill = Client.open("hcdm_applybill");
        assertNull(bill.view().getModel().getContextVariable("IGNORE_RELOADDATAMODEL"));
        bill.set("billtype", 952L);
        assertEquals(true, bill.view().getModel().getContextVariable("IGNORE_RELOADDATAMODEL"));
        assertEquals(true, Client.open("hcdm_applybill", 5001L).view().getModel().getContextVariable("IGNORE_RELOADDATAMODEL"));
    }

    // AddPersonBatchSetPlugin

    static Client batchSet(Client bill) {
        // Runs the add_adjfile operation on the bill and returns the dialog it opened as the
        // bill's child. The caller must hold on to the bill Client to see rows the dialog adds.
        bill.op("add_adjfile");
        return bill.child();
    }

    @Test
    void batchSetStartsWithTheBillHeader() {
        // The dialog is prefilled from bill 5001's header: reason 901, country 1, one date copied
        // into both startdate and tempeffectivedate, and standard item 201 as the first
        // multi-select entry. The decadjtype field is shown for reason 901 and hidden once the
        // reason becomes 902.
        Client dialog = batchSet(Client.open("hcdm_applybill", 5001L));
        assertEquals(901L, ((DynamicObject) dialog.value("entsalaryadjrsn")).getLong("id"));
        assertEquals(1L, ((DynamicObject) dialog.value("billcountry")).getLong("id"));
        assertEquals(Store.toDate("2025-07-01"), dialog.value("startdate"));
        assertEquals(Store.toDate("2025-07-01"), dialog.value("tempeffectivedate"));
        assertEquals(201L, dialog.view().getModel().getDataEntity().getDynamicObjectCollection("stditem").get(0).getLong("fbasedataid.id"));
        assertTrue(dialog.visible("decadjtype"));
        dialog.set("entsalaryadjrsn", 902L);
        assertFalse(dialog.visible("decadjtype"));
    }

    @Test
    void batchSetIgnoresAnUnreadableEffectiveDate() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("hcdm_addpersonbatchset");
        // The parent bill parameter is JSON with an effective date string that cannot be parsed.
        // The dialog must leave startdate null, still apply reason 902, and show no message.
        p.setCustomParam("parentBillParam", "{\"salaryadjrsn\": 902, \"effectivedate\": \"2025/07/01x\"}");
        Client dialog = Client.open(p);
        assertNull(dialog.value("startdate"));
        assertEquals(902L, ((DynamicObject) dialog.value("entsalaryadjrsn")).getLong("id"));
        assertTrue(dialog.messages().isEmpty());
    }

    @Test
    void batchSetLookupsAreFiltered() {
        // Adds two current-version files of the same org and country, 1016 with filestatus B and
        // 1017 with filestatus E. Neither may appear in the file lookup, which offers only 1001
        // and 1011. The reason lookup offers only 901.
        Store.loadJson("{\"hcdm_adjfileinfo\": [{\"id\": 1016, \"org\": 100, \"country\": 1, \"status\": \"C\", \"iscurrentversion\": true, \"filestatus\": \"B\"},"
            + "{\"id\": 1017, \"org\": 100, \"country\": 1, \"status\": \"C\", \"iscurrentversion\": true, \"filestatus\": \"E\"}]}");
        Client dialog = batchSet(Client.open("hcdm_applybill", 5001L));
        Client lookup = dialog.f7("muladjfilev", 0);
        assertEquals(Set.of(1001L, 1011L), ids(lookup));
        assertEquals(Set.of(901L), ids(dialog.f7("entsalaryadjrsn", 0)));
        // With the country cleared, opening the standard item lookup shows a tip asking for the
        // country first instead of listing items.
        dialog.set("billcountry", null);
        dialog.f7("stditem", 0);
        assertEquals("tip: 请先填写“国家/地区”。", dialog.lastMessage());
    }

    @Test
    void batchSetConfirmAddsThePeopleToTheBill() {
        // The ok button with no file chosen shows a tip and does nothing else. Confirm-and-new
        // adds file 1003 to the bill (two rows become three) and clears the dialog's file
        // selection for the next pick. Ok with file 1011 then closes the dialog.
        Client bill = Client.open("hcdm_applybill", 5001L);
        Client dialog = batchSet(bill);
        dialog.click("btnok");
        assertEquals("tip: 请选择定调薪档案。", dialog.lastMessage());
        dialog.set("muladjfilev", List.of(1003L));
        dialog.click("btn_confirm_and_new");
        assertEquals(3, bill.rows("applybillent").size());
        assertTrue(dialog.view().getModel().getDataEntity().getDynamicObjectCollection("muladjfilev").isEmpty());
        dialog.set("muladjfilev", List.of(1011L)).click("btnok");
        assertTrue(dialog.view().isClosed());
    }

    // ApplyBillAddPersonProgressPlugin

    static Client progress(String taskEnd) {
        // Opens the progress page of background task "t1". A null isTaskEnd makes the page poll
        // the task, and "true" marks it as already finished.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("hcdm_addadjprogress");
        p.setCustomParam("taskId", "t1");
        p.setCustomParam("isTaskEnd", taskEnd);
        return Client.open(p);
    }

    @Test
    void progressPageFollowsTheBackgroundTask() {
        // The fixture task reports 5 people and 10 records at 40 percent. The page shows 6 records
        // still waiting and starts the progress bar so it keeps polling.
        Client c = progress(null);
        assertEquals("本次添加总人数：5人", state(c, "personcount", "text"));
        assertEquals("数据总数：10条", state(c, "datacount", "text"));
        assertEquals("6", state(c, "wait", "text"));
        assertEquals("40%", state(c, "saveprocess", "text"));
        assertEquals(true, state(c, "saveprogressbarap", "started"));
        DynamicObject task = Store.load("hbp_bgtask").get(0);
        // The task's customdata holds the ADD_ADJ_PERSON_DATA key whose value is itself a JSON
        // string, hence the double escaping. Setting progress to 100 and success to 10 out of 10
        // should end the polling.
        task.set("customdata", "{\"ADD_ADJ_PERSON_DATA\": \"{\\\"total\\\": 10, \\\"success\\\": 10, \\\"progress\\\": 100}\"}");
        Store.save(task);
        ((kd.bos.form.control.ProgressBar) c.view().getControl("saveprogressbarap")).tick();
        assertEquals("100%", state(c, "saveprocess", "text"));
        assertEquals(false, state(c, "saveprogressbarap", "started"));
        assertTrue(c.visible("btn_ok"));
    }

    @Test
    void progressPageOfAnEndedTaskShowsItFinished() {
        // An ended task skips polling: progress is set straight to the Integer 100, and the
        // after-calculation panel replaces the in-progress panel.
        Client c = progress("true");
        assertEquals("100%", state(c, "saveprocess", "text"));
        assertEquals(100, state(c, "saveprogressbarap", "progress"));
        assertTrue(c.visible("aftercalap"));
        assertFalse(c.visible("oncalap"));
    }

    // AdjAndConfirmPlugin, AdjBillConfirmList

    @Test
    void confirmationPageCountsTheFeedback() {
        // The four confirmations of bill 5101 split as 1 confirmed, 2 unconfirmed and 1 refused.
        // The tabs split them as 1 waiting to send, 2 sent and 1 confirmed offline, and the "all"
        // tab shows no count.
        Client c = confirmPage();
        assertEquals("4", state(c, "feedback_total", "text"));
        assertEquals("1", state(c, "feedback_confirmed", "text"));
        assertEquals("2", state(c, "feedback_unconfirmed", "text"));
        assertEquals("1", state(c, "feedback_refused", "text"));
        assertTrue(c.visible("advcontoolbarap"));
        assertEquals(Map.of("tab_all", "全部", "tab_waitsend", "待发送(1)", "tab_hassent", "已发送(2)", "tab_offlineconfirm", "线下确认(1)"),
            state(c, "listboxap", "items"));
        // Deleting every confirmation of the bill and running donothing_update must recount to 0
        // and hide the toolbar, so the counts are read again on each update rather than kept from
        // opening.
        Store.delete("hcdm_decadjconfirm", new kd.bos.orm.query.QFilter("bizbillid", "=", 5101L));
        c.op("donothing_update");
        assertEquals("0", state(c, "feedback_total", "text"));
        assertFalse(c.visible("advcontoolbarap"));
    }

    @Test
    void confirmationTabsFilterTheList() {
        Client c = confirmPage();
        // With no tab chosen the list shows all four records. Each tab sets tabvalue and narrows
        // the list to its send or confirm state.
        assertEquals(Set.of(7101L, 7102L, 7103L, 7104L), ids(c));
        c.listbox("listboxap", "tab_waitsend");
        assertEquals("tab_waitsend", c.value("tabvalue"));
        assertEquals(Set.of(7101L), ids(c));
        c.listbox("listboxap", "tab_hassent");
        assertEquals(Set.of(7102L, 7104L), ids(c));
        c.listbox("listboxap", "tab_offlineconfirm");
        assertEquals(Set.of(7103L), ids(c));
        // An unknown tab key leaves tabvalue at the previous tab instead of replacing it.
        c.listbox("listboxap", "other");
        assertEquals("tab_offlineconfirm", c.value("tabvalue"));
    }

    @Test
    void confirmationPageListsOnlyItsBillsConfirmationsAlsoEmbeddedInTheBill() {
        // Adds a waiting confirmation of bill 5001. The waiting tab of bill 5101's page must still
        // list only 7101, so the list filters by bizbillid as well as by tab.
        Store.loadJson("{\"hcdm_decadjconfirm\": [{\"id\": 7201, \"bizbillid\": 5001, \"confirmstatus\": \"0\", \"sendstatus\": \"0\"}]}");
        Client c = confirmPage();
        assertEquals(Set.of(7101L), ids(c.listbox("listboxap", "tab_waitsend")));
        // Opening bill 5101 embeds the same confirmation list as a bos_list child. That child gets
        // billid 5101 as a Long and shows the same counts and records as the standalone page.
        Client embedded = Client.open("hcdm_applybill", 5101L).child("bos_list");
        assertEquals(5101L, embedded.view().getFormShowParameter().getCustomParams().get("billid"));
        assertEquals("4", state(embedded, "feedback_total", "text"));
        assertEquals(Set.of(7101L, 7102L, 7103L, 7104L), ids(embedded));
    }

    @Test
    void confirmationListReloadsTheEmbeddedForm() {
        Client c = confirmPage();
        // donothing_updatelist must reshow the embedded form control. Only the presence of its
        // "shown" state is checked.
        c.op("donothing_updatelist");
        assertNotNull(state(c, "embedFormAp", "shown"));
    }

    // DecAdjConfirmList

    static String formId(Client c) {
        // Returns the form id of the page the client shows. Tests use it to tell which dialog a
        // click or operation opened.
        return c.view().getFormShowParameter().getFormId();
    }

    @Test
    void managementOrgLookupKeepsThePermittedOrgs() {
        // Grants org 801 on the confirmation entity. The filter panel's management org lookup must
        // then list exactly that one org.
        Store.loadJson("{\"perm_adminorg\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_decadjconfirm\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 801}]}");
        List<Long> orgs = confirmPage().list().filterPanelLookup("manageadminorg.name").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(801L), orgs);
    }

    @Test
    void attachmentsAreUploadedForOneOrManyConfirmations() {
        // The attachment count link of 7101 opens the offline confirm form in upload mode for a
        // single record, so isBatch is the String "false". Closing it with ok true shows an
        // upload-completed success message on the list.
        Client c = confirmPage().link("attachmentnum", 7101L, null);
        Client upload = c.child();
        assertEquals("hcdm_offlineconfirm", formId(upload));
        assertEquals("upload", upload.view().getFormShowParameter().getCustomParam("operatetype"));
        assertEquals("false", upload.view().getFormShowParameter().getCustomParam("isBatch"));
        upload.close(Map.of("ok", true));
        assertEquals("success: 上传完成。", c.lastMessage());
        // The batch upload passes the selected ids joined by commas in selection order, with
        // isBatch "true".
        c.select(7101L, 7102L).op("donothing_batchupload");
        assertEquals("7101,7102", c.child().view().getFormShowParameter().getCustomParam("adjconfirmpersonids"));
        assertEquals("true", c.child().view().getFormShowParameter().getCustomParam("isBatch"));
    }

    @Test
    void templateLinkOpensTheTemplateWhenAllowed() {
        // With view permission, the template name link of 7101 opens template 651. Adding a deny
        // row for the template entity makes the same link open nothing and show a
        // no-view-permission error instead.
        Client c = confirmPage().link("confirmtpl_name", 7101L, null);
        assertEquals("hcdm_adjconfirmtpl", formId(c.child()));
        assertEquals(651L, c.child().view().getModel().getDataEntity().getLong("id"));
        Store.loadJson("{\"perm_deny\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_adjconfirmtpl\", \"permitem\": \"47150e89000000ac\"}]}");
        c = confirmPage().link("confirmtpl_name", 7101L, null);
        assertTrue(c.view().getChildren().isEmpty());
        assertEquals("error: 无“定调薪确认模板”的查看权限。", c.lastMessage());
    }

    @Test
    void templateIsChangedThroughThePicker() {
        // The single-record picker lists only template 652, while the batch picker later lists
        // both 651 and 652. Closing the picker with tplId 651 stores that id on 7102 and closes
        // the picker.
        Client c = confirmPage().select(7102L);
        c.op("donothing_edittpl");
        Client picker = c.child();
        assertEquals("hcdm_adjconfirmtpl_update", picker.list().getBillFormId());
        assertEquals(Set.of(652L), ids(picker));
        picker.close(Map.of("tplId", 651L, "isUpdate", true, "op", "donothing_edittpl"));
        assertTrue(c.view().getChildren().isEmpty());
        assertEquals("651", stored(7102L, "confirmtpl.id"));
        c.select(7101L, 7102L).op("donothing_batchedittpl");
        assertEquals(Set.of(651L, 652L), ids(c.child()));
    }

    @Test
    void aTemplateMadeOnTheFormIsOfferedOnceAudited() {
        // Saves a new template from the form, then sets its status to C directly in the store. The
        // batch picker must then offer it next to the two fixture templates, which shows the
        // picker queries the store each time it opens.
        Object id = Client.open("hcdm_adjconfirmtpl").set("name", "新模板").set("applyscope", "B").op("save").getSuccessPkIds().get(0);
        DynamicObject tpl = Store.ref("hcdm_adjconfirmtpl", id);
        tpl.set("status", "C");
        Store.save(tpl);
        Client c = confirmPage().select(7101L, 7102L);
        c.op("donothing_batchedittpl");
        assertEquals(Set.of(651L, 652L, id), ids(c.child()));
    }

    @Test
    void anEmptyTemplatePickChangesNothing() {
        // Closing the picker through donothing_ok without choosing a template keeps 651 on 7101.
        Client c = confirmPage().select(7101L);
        c.op("donothing_edittpl");
        c.child().op("donothing_ok");
        assertEquals("651", stored(7101L, "confirmtpl.id"));
    }

    @Test
    void revokeAsksFirstThenRuns() {
        // The first revoke call stops at a confirmation box explaining that only records whose
        // send status is "sent" can be revoked, so the operation reports failure.
        Client c = confirmPage().select(7102L);
        assertFalse(c.op("donothing_revoke").isSuccess());
        assertTrue(c.lastMessage().startsWith("confirm: 只能撤回定调薪确认发送状态为“已发送”"), c.lastMessage());
        // 7104 is deleted before answering. The total of 3 afterwards therefore proves the counts
        // are recomputed after the revoke, and the single confirm message proves that answering
        // Yes does not ask again.
        Store.delete("hcdm_decadjconfirm", new kd.bos.orm.query.QFilter("id", "=", 7104L));
        c.answer(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(1, c.messages().stream().filter(m -> m.startsWith("confirm: ")).count());
        assertEquals("3", state(c, "feedback_total", "text"));
    }

    @Test
    void confirmationPdfsAreDownloadedAndPreviewed() {
        // Downloading fills the downloaded urls state. Preview opens a full-screen preview page
        // that gets the record id as a String.
        Client c = confirmPage().select(7101L);
        c.op("donothing_downloadattachment");
        assertFalse(((List<?>) state(c, "urls", "downloaded")).isEmpty());
        c.op("donothing_preview");
        assertEquals("hcdm_adjconfirmpreview", formId(c.child()));
        assertEquals("7101", c.child().view().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
        assertTrue(c.child().view().getFormShowParameter().isShowFullScreen());
    }

    @Test
    void offlineConfirmationReportsTheResult() {
        // Offline confirmation passes operatetype "offlineconfirm". A result with issuccess true
        // shows the returned msg as a success message, and an empty result falls back to a generic
        // confirmation-done tip.
        Client c = confirmPage().select(7101L, 7102L);
        c.op("donothing_offlineconfirm");
        assertEquals("offlineconfirm", c.child().view().getFormShowParameter().getCustomParam("operatetype"));
        c.child().close(Map.of("issuccess", true, "msg", "已确认2人。"));
        assertEquals("success: 已确认2人。", c.lastMessage());
        c.op("donothing_offlineconfirm");
        c.child().close(Map.of());
        assertEquals("tip: 确认完成。", c.lastMessage());
    }

    @Test
    void sendingRefreshesTheCounts() {
        Client c = confirmPage().select(7101L);
        // 7104 is deleted first, so the total of 3 after sending shows the counts are refreshed by
        // the send operation.
        Store.delete("hcdm_decadjconfirm", new kd.bos.orm.query.QFilter("id", "=", 7104L));
        c.op("donothing_sendconfirm");
        assertEquals("3", state(c, "feedback_total", "text"));
    }

    @Test
    void batchDownloadGetsTheFilesOrSaysThereAreNone() {
        // Without attachments the batch download shows a no-files error and writes an operation
        // log with the same text. After a file is uploaded to the attachment panel of 7101, the
        // second run downloads its url and appends a second log entry saying success.
        Client c = confirmPage().select(7101L);
        c.op("donothing_batchdownload");
        assertEquals("error: 暂无可下载文件。", c.lastMessage());
        assertEquals("暂无可下载文件。", Store.load("bos_operatelog").get(0).getString("opdesc"));
        kd.bos.servicehelper.AttachmentServiceHelper.upload("hcdm_decadjconfirm", 7101L, "attachmentpanel",
            List.of(new java.util.HashMap<>(Map.of("name", "张三_E001.pdf", "uid", "u1", "size", 10L, "url", "/files/u1"))));
        c.op("donothing_batchdownload");
        assertEquals(List.of("/files/u1"), state(c, "urls", "downloaded"));
        assertEquals("成功", Store.load("bos_operatelog").get(1).getString("opdesc"));
    }

    @Test
    void batchPrintNeedsADefaultPrinter() {
        // Batch print opens the print settings dialog. Confirming it without a default cloud
        // printer gives a set-up-printer tip. Once a printer with isdefault "1" exists for the
        // user, the same steps report print success.
        Client c = confirmPage().select(7101L);
        c.op("donothing_batchprint");
        assertEquals("bos_printsetting", formId(c.child()));
        c.child().close("btnok");
        assertEquals("tip: 请先设置打印机。", c.lastMessage());
        Store.loadJson("{\"bos_cloudprinter\": [{\"id\": 91, \"user\": 1, \"isdefault\": \"1\"}]}");
        c.op("donothing_batchprint");
        c.child().close("btnok");
        assertEquals("success: 打印成功。", c.lastMessage());
    }

    // FetchDataConfigEdit

    static Client fetchConfig() {
        // Opens the saved fetch config 41. The tests expect it to have source 1101, two filter
        // rows and one fetch field, amount.
        return Client.open("hcdm_fetchdatacfg", 41L);
    }

    /**
     * Reads one field from every row of the named entry, in row order, so assertions can compare
     * whole columns.
     */
    static List<Object> column(Client c, String entry, String field) {
        return c.rows(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void fetchFieldsArePickedFromTheSourceTree() {
        // Adding a fetch field before choosing a source only shows a tip. The field picker returns
        // "{entity.field}". A base data field such as employee is stored as "employee.id" with its
        // caption plus ".id", and picking a field already in the entry adds no second row.
        Client empty = Client.open("hcdm_fetchdatacfg");
        empty.op("addfetchdatafield");
        assertEquals("tip: 请先选择取数来源。", empty.lastMessage());
        Client c = fetchConfig();
        c.op("addfetchdatafield");
        assertEquals("hsbs_field", formId(c.child()));
        c.child().close("{hcdm_decadjdetail.employee}");
        assertEquals(List.of("amount", "employee.id"), column(c, "fetchfieldentry", "field"));
        assertEquals("员工.id", c.value("fieldname", 1));
        c.op("addfetchdatafield");
        c.child().close("{hcdm_decadjdetail.amount}");
        assertEquals(2, c.rows("fetchfieldentry").size());
    }

    @Test
    void filterConditionsAreNumberedAndTheirFieldReplaced() {
        Client c = fetchConfig();
        // A new filter row continues the numbering after the two existing rows, giving T01 to T03
        // with two-digit numbers.
        c.op("addrelationentry");
        c.child().close("{hcdm_decadjdetail.amount}");
        assertEquals(List.of("T01", "T02", "T03"), column(c, "filterentry", "conditionnumber"));
        ((kd.bos.form.control.EntryGrid) c.view().getControl("filterentry")).selectRows(0);
        c.set("comparetype", 0, "等于");
        // Picking a new filter field replaces the field on the selected row and clears its
        // operator, since an operator may not fit the new field.
        c.click("filterfieldname");
        c.child().close("{hcdm_decadjdetail.effectivedate}");
        assertEquals("effectivedate", c.value("filterfield", 0));
        assertNull(c.value("comparetype", 0));
    }

    @SuppressWarnings("unchecked")
    @Test
    void operatorAndValueTypeComeFromTheInputDialog() {
        // The value type cannot be chosen before the operator. The operator dialog stores the
        // symbol "=" in condition and its caption "equals" in comparetype.
        Client c = fetchConfig();
        kd.bos.form.control.EntryGrid grid = c.view().getControl("filterentry");
        grid.selectRows(0);
        c.click("comparevaluetype");
        assertEquals("tip: 请先选择判断条件。", c.lastMessage());
        c.click("comparetype");
        Client input = c.child();
        assertEquals("hcdm_combovalueinput", formId(input));
        input.set("combofield", "=").click("btnok");
        assertEquals("等于", c.value("comparetype", 0));
        assertEquals("=", c.value("condition", 0));
        // For the "=" operator, the value type dialog offers only the options "0" and "3". Option
        // "0" is shown as "fixed value".
        c.click("comparevaluetype");
        input = c.child();
        assertEquals(List.of("0", "3"), ((List<kd.bos.form.field.ComboItem>) state(input, "combofield", "items")).stream()
            .map(kd.bos.form.field.ComboItem::getValue).collect(Collectors.toList()));
        input.set("combofield", "0").click("btnok");
        assertEquals("固定值", c.value("comparevaluetype", 0));
        // The "is empty" operator needs no value: it clears the value type and disables the value
        // cell of row 0, addressed as key#row.
        c.set("comparetype", 0, "为空");
        assertNull(c.value("comparevaluetype", 0));
        assertFalse(c.enabled("comparevaluetext#0"));
    }

    @Test
    void compareValueIsPickedByFieldAndValueType() {
        // Row 1's value cell refuses to open until a value type is set. With a fixed value and
        // "=", a date input opens, and the chosen date is stored as yyyy-MM-dd text.
        Client c = fetchConfig();
        ((kd.bos.form.control.EntryGrid) c.view().getControl("filterentry")).selectRows(1);
        c.click("comparevaluetext");
        assertEquals("tip: 请先选择比较值类型。", c.lastMessage());
        c.set("condition", 1, "=").set("comparetype", 1, "等于").set("comparevaluetype", 1, "固定值").set("valuetype", 1, "0");
        c.click("comparevaluetext");
        Client input = c.child();
        assertTrue(input.visible("datefield"));
        input.set("datefield", Store.toDate("2025-01-01")).click("btnok");
        assertEquals("2025-01-01", c.value("comparevalue", 1));
        ((kd.bos.form.control.EntryGrid) c.view().getControl("filterentry")).selectRows(0);
        // On row 0 an "in" condition opens the employee list. Several picked ids are stored joined
        // with ";".
        c.set("condition", 0, "in").set("comparetype", 0, "包含").set("comparevaluetype", 0, "固定值").set("valuetype", 0, "0");
        c.click("comparevaluetext");
        Client lookup = c.child();
        assertEquals("hrpi_employee", lookup.list().getBillFormId());
        lookup.pick(701L, 702L);
        assertEquals("701;702", c.value("comparevalue", 0));
    }

    @Test
    void aMultiValueConditionWithoutValueOpensTheInputDialog() {
        // An "in" condition on row 1 with no value yet opens the combo input dialog with an empty
        // multi-value field.
        Client c = fetchConfig();
        ((kd.bos.form.control.EntryGrid) c.view().getControl("filterentry")).selectRows(1);
        c.set("condition", 1, "in").set("comparetype", 1, "包含").set("comparevaluetype", 1, "固定值").set("valuetype", 1, "0");
        c.click("comparevaluetext");
        assertEquals("hcdm_combovalueinput", formId(c.child()));
        assertEquals("", c.child().value("mulcombofield"));
    }

    @Test
    void sortFieldsRefuseTheBareId() {
        Client c = fetchConfig();
        // A bare "id" picked as sort field adds no row, while amount is added.
        c.op("adddatasortentry");
        c.child().close("{hcdm_decadjdetail.id}");
        assertTrue(c.rows("fetchsortentry").isEmpty());
        c.op("adddatasortentry");
        c.child().close("{hcdm_decadjdetail.amount}");
        assertEquals(List.of("amount"), column(c, "fetchsortentry", "sortfield"));
    }

    @Test
    void aRefusedSortFieldStillLetsTheSourceChangeAsk() {
        // Even after the id was refused, changing the source must still raise the clear-entries
        // confirmation.
        Client c = fetchConfig();
        c.op("adddatasortentry");
        c.child().close("{hcdm_decadjdetail.id}");
        c.set("fetchsource", 1102L);
        assertEquals("confirm: 更改取数来源，关联信息内容将被清空，确认更改？", c.lastMessage());
    }

    @Test
    void selectedRowsAreDeletedAfterConfirming() {
        // Deleting with no selected row gives a tip. With two rows selected, the confirmation
        // names the count 2, and only Yes removes the rows and reports success.
        Client c = fetchConfig();
        c.op("deleterelationentry");
        assertEquals("tip: 请选择一行，然后进行操作。", c.lastMessage());
        ((kd.bos.form.control.EntryGrid) c.view().getControl("filterentry")).selectRows(0, 1);
        c.op("deleterelationentry");
        assertTrue(c.lastMessage().startsWith("confirm: 删除选中的2条记录后将无法恢复"), c.lastMessage());
        c.answer(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(c.rows("filterentry").isEmpty());
        assertEquals("success: 删除成功", c.lastMessage());
    }

    @Test
    void changingTheSourceClearsTheEntriesOnlyWhenConfirmed() {
        // Changing the source asks first. Cancel restores source 1101 and keeps both filter rows,
        // while Yes applies the change and empties the filter and fetch field entries.
        Client c = fetchConfig().set("fetchsource", 1102L);
        assertEquals("confirm: 更改取数来源，关联信息内容将被清空，确认更改？", c.lastMessage());
        c.answer(kd.bos.form.MessageBoxResult.Cancel);
        assertEquals(1101L, ((DynamicObject) c.value("fetchsource")).getLong("id"));
        assertEquals(2, c.rows("filterentry").size());
        c.set("fetchsource", 1102L).answer(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(c.rows("filterentry").isEmpty() && c.rows("fetchfieldentry").isEmpty());
    }

    @Test
    void nearbyDateFieldsComeFromTheDateFields() {
        // The nearby start field is picked from the source's date fields and stored as the bare
        // field name.
        Client c = fetchConfig();
        c.click("nearbystartfield");
        c.child().close("{hcdm_decadjdetail.effectivedate}");
        assertEquals("effectivedate", c.value("nearbystartfield"));
    }

    // AdjComboValueInputEdit, AdjFetchDataCfgPlugin

    @SuppressWarnings("unchecked")
    @Test
    void resultStrategyIsPickedForTheDataType() {
        // The combo input opened from the result fetch config with data type "1" offers the
        // strategies first and last. Its return data is a map whose value and name are both the
        // chosen key.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("hcdm_combovalueinput");
        p.setCustomParam("from", "resultFetchConfig");
        p.setCustomParam("dataType", "1");
        Client c = Client.open(p);
        assertEquals(List.of("first", "last"), ((List<kd.bos.form.field.ComboItem>) state(c, "combofield", "items")).stream()
            .map(kd.bos.form.field.ComboItem::getValue).collect(Collectors.toList()));
        c.set("combofield", "last").click("btnok");
        assertEquals(Map.of("value", "last", "name", "last"), c.view().getReturnData());
    }

    // ApplyBillEntryExportPlugin

    @SuppressWarnings("unchecked")
    @Test
    void exportOffersTheTemplatesOfTheBillsType() {
        // The export template follows the bill's reason: reason 901 offers the adjustment
        // template, and switching the same bill to 902 offers the decision template.
        Client c = Client.open("hcdm_applybill", 5001L);
        c.op("export_multientry_hr");
        assertEquals(List.of("hcdm_applybilladjentry_01"), state(c.child(), "templates", "numbers"));
        Client fixing = Client.open("hcdm_applybill", 5001L).set("salaryadjrsn", 902L);
        fixing.op("export_multientry_hr");
        assertEquals(List.of("hcdm_applybilldecentry_01"), state(fixing.child(), "templates", "numbers"));
    }

    @Test
    void exportListsAdjustmentReasonsByNumber() throws Exception {
        // The exported workbook has a sheet of adjustment reasons listed by number in order R01
        // and R02, and an entry sheet with 3 physical rows for bill 5001.
        Client c = Client.open("hcdm_applybill", 5001L);
        c.op("export_multientry_hr");
        try (org.apache.poi.ss.usermodel.Workbook wb = org.apache.poi.ss.usermodel.WorkbookFactory.create(
            new java.io.File((String) state(c, "export", "file")))) {
            org.apache.poi.ss.usermodel.Sheet rsn = wb.getSheet("hsbs_salaryadjustrsn");
            assertEquals("R01", rsn.getRow(0).getCell(0).getStringCellValue());
            assertEquals("R02", rsn.getRow(1).getCell(0).getStringCellValue());
            assertEquals(3, wb.getSheet("applybillent").getPhysicalNumberOfRows());
        }
    }

    // ApplyBillEntryImportPlugin and its validators

    static java.nio.file.Path xlsx(String head, String... rows) throws Exception {
        // Writes a one-sheet workbook to a new temp file, the header line first and then each row.
        // Every cell is a string.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("applybillent-", ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
            java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("applybillent");
            int r = 0;
            for (String line : java.util.stream.Stream.concat(java.util.stream.Stream.of(head), java.util.Arrays.stream(rows)).collect(Collectors.toList())) {
                // The split limit -1 keeps trailing empty cells, so a row ending in a comma still
                // fills every column.
                String[] cells = line.split(",", -1);
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r++);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            wb.write(out);
        }
        return file;
    }

    /**
     * The import operation has to run first, because it opens the template dialog and sets up the
     * view. EntryImport then reads the sheet into the applybillent entry. The tests read the
     * single data row's error with get(2).
     */
    static kd.hr.impt.common.dto.ImportLog importRows(Client bill, String head, String... rows) throws Exception {
        bill.op("import_multientry_hr");
        return kd.bos.standin.EntryImport.run(bill.view(), "applybillent", xlsx(head, rows));
    }

    @Test
    void importOffersTheTemplatesOfTheBillsType() throws Exception {
        Client c = Client.open("hcdm_applybill", 5001L);
        importRows(c, "employee.empnumber", "E001");
        assertEquals(List.of("hcdm_applybilladjentry_01"), state(c.child(), "templates", "numbers"));
    }

    @Test
    void importMatchesTheCurrentFileVersionAndRefusesFilesNotApproved() throws Exception {
        // Employee E002 with file DA012, whose status is saved but not audited, is refused with a
        // message that only audited files can be used.
        kd.hr.impt.common.dto.ImportLog log = importRows(Client.open("hcdm_applybill", 5001L),
            "employee.empnumber,adjfile.number,standarditem.name", "E002,DA012,基本工资");
        assertEquals("定调薪档案状态为暂存，只有定调薪档案状态为已审核才能进行操作。", log.errors().get(2));
    }

    @Test
    void importRefusesAStartDateBeforeTheFilesFirstVersion() throws Exception {
        // A start date earlier than the file's first version gets an error prefixed with the item
        // name, saying the file has no valid version on that date.
        kd.hr.impt.common.dto.ImportLog log = importRows(Client.open("hcdm_applybill", 5001L),
            "employee.empnumber,adjfile.number,standarditem.name,startdate", "E001,DA001,基本工资,2019-06-01");
        assertEquals("基本工资：定调薪档案在开始日期无有效版本。", log.errors().get(2));
    }

    @Test
    void importRefusesReasonsOfTheOtherAttributionType() throws Exception {
        // Reason R01 belongs to the other attribution type, so the adjustment template refuses it.
        kd.hr.impt.common.dto.ImportLog log = importRows(Client.open("hcdm_applybill", 5001L),
            "employee.empnumber,adjfile.number,standarditem.name,entsalaryadjrsn.number", "E001,DA001,基本工资,R01");
        assertEquals("调薪导入模板中，只允许填写定调薪归属类型为“调薪”的类型。", log.errors().get(2));
    }

    @Test
    void importNeedsTheEmployeeByNumber() throws Exception {
        Client c = Client.open("hcdm_applybill", 5001L);
        // Naming the employee by name instead of number is refused, and the bill keeps its two
        // existing rows.
        kd.hr.impt.common.dto.ImportLog log = importRows(c, "employee.name,standarditem.name", "张三,基本工资");
        assertEquals("员工的导入属性必须为编码，请检查。", log.errors().get(2));
        assertEquals(2, c.rows("applybillent").size());
    }

    @Test
    void importSkipsTheFrameworksDataRule() throws Exception {
        // Limits the user to org 802 and names an org in the sheet. The error is still the file
        // status error and not a permission error, so the import does not apply the framework's
        // org data rule here.
        Store.loadJson("{\"perm_adminorg\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_applybill\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 802}]}");
        kd.hr.impt.common.dto.ImportLog log = importRows(Client.open("hcdm_applybill", 5001L),
            "employee.empnumber,adjfile.number,standarditem.name,adminorg.name", "E002,DA012,基本工资,研发部");
        assertEquals("定调薪档案状态为暂存，只有定调薪档案状态为已审核才能进行操作。", log.errors().get(2));
    }

    @Test
    void importFillsValidRows() throws Exception {
        // Adds employee 711 with number E001 and empties the entry, so the imported line becomes
        // row 0.
        Store.loadJson("{\"hrpi_employee\": [{\"id\": 711, \"name\": \"张三\", \"empnumber\": \"E001\"}]}");
        Client c = Client.open("hcdm_applybill", 5001L);
        c.view().getModel().deleteEntryData("applybillent");
        kd.hr.impt.common.dto.ImportLog log = importRows(c, "employee.empnumber,adjfile.number,standarditem.name,startdate,frequency.name,amount",
            "E001,DA001,岗位工资,2025-07-01,月,3000");
        // A valid line gets file 1001, amount 3000 and scheme 601. Its end date is the system's
        // maximum effective end date, and it is marked as inside the permission scope. compareTo
        // ignores the decimal scale of the amount.
        assertTrue(log.errors().isEmpty(), log.toString());
        DynamicObject row = c.rows("applybillent").get(0);
        assertEquals(1001L, row.getLong("adjfile.id"));
        assertEquals(0, new java.math.BigDecimal("3000").compareTo(row.getBigDecimal("amount")));
        assertEquals(601L, row.getLong("entsalaryadjscm.id"));
        assertEquals(kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper.getSysMaxEffEndDate(), row.getDate("enddate"));
        assertTrue(row.getBoolean("isinpermscope"));
    }

    @Test
    void importFillsRowsOfAnItemWithAStandardTable() throws Exception {
        // For an item with a standard table, grade G2 with rank R1 resolves table version 501 and
        // scheme version 401. It fills graderankrange "1111" and takes the amount 12000 from the
        // table, and the log counts one saved row.
        Client c = Client.open("hcdm_applybill", 5001L);
        c.view().getModel().deleteEntryData("applybillent");
        kd.hr.impt.common.dto.ImportLog log = importRows(c, "employee.empnumber,adjfile.number,standarditem.name,startdate,salarygrade.name,salaryrank.name",
            "E001,DA001,基本工资,2025-07-01,G2,R1");
        assertEquals(1, log.getSaved(), log.toString());
        DynamicObject row = c.rows("applybillent").get(0);
        assertEquals(501L, row.getLong("salarystdv.id"));
        assertEquals(401L, row.getLong("stdscmv.id"));
        assertEquals("1111", row.getString("graderankrange"));
        assertEquals(0, new java.math.BigDecimal("12000").compareTo(row.getBigDecimal("amount")));
    }

    /**
     * Reads a stored field of a confirmation record as text, such as "confirmtpl.id" or
     * "sendstatus", straight from the store rather than from a page.
     */
    static String stored(long id, String key) {
        return Store.ref("hcdm_decadjconfirm", id).getString(key);
    }

    @Test
    void batchEditingTheTemplateStoresItOnEverySelectedRecord() {
        // A batch pick with isUpdate false still stores template 652 on every selected record.
        Client c = confirmPage().select(7101L, 7102L);
        c.op("donothing_batchedittpl");
        c.child().close(Map.of("tplId", 652L, "isUpdate", false, "op", "donothing_batchedittpl"));
        assertEquals(List.of("652", "652"), List.of(stored(7101L, "confirmtpl.id"), stored(7102L, "confirmtpl.id")));
    }

    @Test
    void revokingUnsendsOnlySentUnconfirmedRecords() {
        // Revoking 7102 and 7103 resets 7102's send status to "0" but leaves 7103 at "1", so
        // records that are not sent-and-unconfirmed are skipped.
        Client c = confirmPage().select(7102L, 7103L);
        c.op("donothing_revoke");
        c.answer(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(List.of("0", "1"), List.of(stored(7102L, "sendstatus"), stored(7103L, "sendstatus")));
    }

    @Test
    void sendingHandsTheLetterToTheMessageServiceAndMarksItSent() {
        // Sending 7101 and 7103 marks 7101 sent and queues a message for it, but none for 7103.
        // Repeat sending 7102 adds a second message, so the store holds messages for 7101 and 7102
        // in that order.
        confirmPage().select(7101L, 7103L).op("donothing_sendconfirm");
        assertEquals("1", stored(7101L, "sendstatus"));
        confirmPage().select(7102L).op("donothing_repeatsend");
        assertEquals(List.of(7101L, 7102L), Store.load("bos_message").stream().map(m -> m.getLong("bizdataid")).collect(Collectors.toList()));
    }

    @Test
    void importRefusesARankThePluginsFilterLeavesOut() throws Exception {
        // Rank R9 exists in the store but has type OTHER. The rank lookup's filter leaves it out,
        // so the import reports the value as missing or invalid.
        Store.loadJson("{\"hsbs_salaryrank\": [{\"id\": 29, \"name\": \"R9\", \"type\": \"OTHER\"}]}");
        kd.hr.impt.common.dto.ImportLog log = importRows(Client.open("hcdm_applybill", 5001L),
            "employee.empnumber,adjfile.number,standarditem.name,startdate,salarygrade.name,salaryrank.name", "E001,DA001,基本工资,2025-07-01,G2,R9");
        assertEquals("“salaryrank”的值“R9”不存在或无效。", log.errors().get(2));
    }

    @Test
    void importRefusesAGradeOutsideTheDataRuleAlsoWhenItIsTheSheetsOnlyOne() throws Exception {
        // A data rule limits grade names to G1. Grade G2 is then refused even though it is the
        // only grade in the sheet.
        Store.loadJson("{\"perm_datarule\": [{\"user\": 1, \"entity\": \"hcdm_applybill\", \"prop\": \"salarygrade\", \"field\": \"name\", \"cp\": \"=\", \"value\": \"G1\"}]}");
        kd.hr.impt.common.dto.ImportLog log = importRows(Client.open("hcdm_applybill", 5001L),
            "employee.empnumber,adjfile.number,standarditem.name,startdate,salarygrade.name,salaryrank.name", "E001,DA001,基本工资,2025-07-01,G2,R1");
        assertEquals("薪等属性值不存在或者状态无效，请检查。", log.errors().get(2));
    }
}
