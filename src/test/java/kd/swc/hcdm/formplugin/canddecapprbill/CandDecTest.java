/*
 * Drives the candidate salary-setting pages end to end through Client, which opens list, bill and
 * mobile views, sets values, runs operations and answers message boxes, while Store holds the
 * records those views read and write. Each test starts from the JSON data loaded in load() as user
 * 1, and may add records or permission rules with Store.loadJson before acting. Permission rules
 * are keyed by user, entity and permission item. Assertions check the messages the views raise,
 * the child forms they open with their custom parameters, control states, model values and what
 * ends up stored. Static helpers cover the repeated steps: reading a list column, reading the
 * opened child's show parameter, replaying the result of a create operation, and opening bills.
 */
package kd.swc.hcdm.formplugin.canddecapprbill;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.cache.PageCache;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;

class CandDecTest {

    /**
     * Runs before each test so every test sees only the file's data; the user id must be 1 because
     * every permission rule the tests load names user 1.
     */
    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(java.nio.file.Paths.get("src/test/resources/canddec.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Reads one field from every row the list currently shows, in list order, so a whole column
     * can be compared with List.of(...).
     */
    static List<Object> col(Client list, String key) {
        return list.listRows().stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    /**
     * Returns the show parameter of the form the client has open as a child; child() can be null,
     * so calling this with no child open throws a NullPointerException.
     */
    static FormShowParameter child(Client c) {
        return c.child().view().getFormShowParameter();
    }

    /**
     * Loads one rule denying user 1 the given permission item on the application bill entity, for
     * the tests that check which right a step needs.
     */
    static void deny(String permItem) {
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"" + permItem + "\"}]}");
    }

    // ---- collaboration list hcdm_candsetsalact

    @Test
    void collaborationListShowsMyActivitiesWithTheirApplicationStatus() {
        // Column values come back in row order, so each application number lines up with its
        // status at the same index.
        Client list = Client.openList("hcdm_candsetsalact");
        assertEquals(List.of("CD001", "CD002"), col(list, "candsetsalapplnum"));
        assertEquals(List.of("A", "B"), col(list, "candsetsalapplstatus"));
    }

    @Test
    void creatingApplicationsStopsAtTheCertificateCheckAndNeedsRights() {
        // With all rights in place the certificate check is the only refusal, so messages holds
        // exactly that error. Once an item is denied, the right check answers first and replaces
        // the last message, so each of the two rights is checked by name before the certificate
        // check is reached.
        Client list = Client.openList("hcdm_candsetsalact").select(601);
        assertFalse(list.op("createappl").isSuccess());
        assertEquals(List.of("error: " + SWCCertCommonHelper.REFUSED), list.messages());
        deny("47156aff000000ac");
        list.op("createappl");
        assertEquals("error: 没有“候选人定薪申请单”的“新增”权限，请联系管理员。", list.lastMessage());
        deny("47150e89000000ac");
        list.op("createappl");
        assertEquals("error: 无“候选人定薪申请单”的查看权限。", list.lastMessage());
    }

    /**
     * Replays the list's after-operation handling without a server call: builds a result for total
     * selected records whose first successIds.length entries succeeded, then adds one
     * save-validation error per remaining record. For example total 3 with one id gives one
     * success and two errors. The event is fired on the list view's plugins as if createappl had
     * just finished.
     */
    static void created(Client list, int total, Object... successIds) {
        OperationResult r = new OperationResult();
        r.setBillCount(total);
        r.getSuccessPkIds().addAll(List.of(successIds));
        for (int i = successIds.length; i < total; i++) {
            // Each error text carries a save-validation prefix and a line break before the reason;
            // the assertions below show the list keeps only the reason.
            r.getAllErrorOrValidateInfo().add(() -> "保存校验失败：\r\n候选人已有申请单");
        }
        FormOperate op = new FormOperate("createappl", "donothing", null, list.view());
        list.view().fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, "createappl", r)));
    }

    @Test
    void createdApplicationOpensAloneAndPartialFailuresAreSummedUp() {
        Client list = Client.openList("hcdm_candsetsalact");
        // One requested and one created: a success message, then the created bill 501 opens on its
        // own in add-new mode.
        created(list, 1, 601L);
        assertEquals("success: 创建候选人定薪申请单成功。", list.lastMessage());
        BillShowParameter opened = (BillShowParameter) child(list);
        assertEquals(501L, opened.getPkId());
        assertEquals(OperationStatus.ADDNEW, opened.getStatus());

        // Three requested, one created: the summary form reports 3 selected, 1 succeeded, 2
        // failed, and lists the two reasons without their prefix. With zero successes out of one,
        // the single reason is shown as a plain error instead of a summary form.
        created(list, 3, 602L);
        FormShowParameter result = child(list);
        assertEquals("共选择3条记录，1条成功，2条失败。", result.getCustomParam("message"));
        assertEquals(List.of("候选人已有申请单", "候选人已有申请单"), result.getCustomParam("details"));
        created(list, 1);
        assertEquals("error: 候选人已有申请单", list.lastMessage());
    }

    @Test
    void deletingApplicationsAsksFirstAndNeedsASelection() {
        Client list = Client.openList("hcdm_candsetsalact");
        // With no selection the operation is cancelled without raising any message.
        assertFalse(list.op("deleteappl").isSuccess());
        assertTrue(list.messages().isEmpty());
        list.select(601, 602);
        // The confirmation quotes the selection count; the operation itself reports failure until
        // the answer arrives.
        assertFalse(list.op("deleteappl").isSuccess());
        assertEquals("confirm: 确定删除选中的2条记录吗？", list.lastMessage());
        // Confirming deletes bill 501 and blanks the application number on activity 601, so the
        // activity no longer points at the removed bill.
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 删除成功。", list.lastMessage());
        assertNull(Store.ref("hcdm_canddecapprbill", 501L));
        assertEquals("", Store.ref("hcdm_candsetsalact", 601L).getString("candsetsalapplnum"));
        // The deletion checks the cancel right on the activity entity, not on the application
        // bill, and only after the user has confirmed.
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_candsetsalact\", \"permitem\": \"cancel\"}]}");
        list.op("deleteappl");
        list.answer(MessageBoxResult.Yes);
        assertEquals("error: 没有取消的权限。", list.lastMessage());
    }

    @Test
    void endingACollaborationAsksThenReportsSuccess() {
        // Ending asks first; the operation returns unsuccessful until Yes is answered.
        Client list = Client.openList("hcdm_candsetsalact").select(601);
        assertFalse(list.op("stopcandsetsalact").isSuccess());
        assertEquals("confirm: 当前操作会结束定薪协作，结束后将不可再创建申请单，是否继续？", list.lastMessage());
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 结束成功。", list.lastMessage());
    }

    @Test
    void applicationNumberOpensTheApplicationWhenAllowed() {
        Client list = Client.openList("hcdm_candsetsalact");
        // The link handler is given the activity row pk and the entry row pk; the pair 601/611
        // leads to bill 501, opened for editing with the candidate's name in the caption.
        list.link("candsetsalapplnum", 601L, 611L);
        BillShowParameter opened = (BillShowParameter) child(list);
        assertEquals("候选人定薪申请单-张三", opened.getCaption());
        assertEquals(501L, opened.getPkId());
        assertEquals(OperationStatus.EDIT, opened.getStatus());

        // Pair 603/613 has no bill behind it, which yields a tip rather than an error.
        list.link("candsetsalapplnum", 603L, 613L);
        assertEquals("tip: 候选人定薪申请单不存在。", list.lastMessage());
        // An org range rule for this item keeps the bill behind 601 out of reach; the admin-org
        // rule below is then checked on the bill behind 602 and produces its own data-range
        // message.
        Store.loadJson("{\"perm_org\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"47150e89000000ac\", \"org\": 200}]}");
        list.link("candsetsalapplnum", 601L, 611L);
        assertEquals("error: 没有“候选人定薪申请单”页面“薪酬管理组织”数据范围权限。", list.lastMessage());
        Store.loadJson("{\"perm_adminorg\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 1002}]}");
        list.link("candsetsalapplnum", 602L, 612L);
        assertEquals("error: 没有“候选人定薪申请单”页面“行政组织”数据范围权限。", list.lastMessage());
    }

    // ---- application list hcdm_canddecapprbill

    @Test
    void applicationListLimitsFilterLookupsToPermittedOrgs() {
        Client list = Client.openList("hcdm_canddecapprbill");
        // The list hands its view permission item to the platform through this custom parameter,
        // and the filter lookups below are limited by it.
        assertEquals("47150e89000000ac", list.view().getFormShowParameter().getCustomParam("customHRPermItemId"));
        // Before any range rule the reason filter has one condition and the scheme filter none;
        // after the rules, the scheme lookup is limited to org 200 or no creating org, the reason
        // lookup gains a second condition and the company lookup is limited to admin org 1002.
        assertEquals(1, list.list().filterF7("salaryadjrsn.name").size());
        assertTrue(list.list().filterF7("stdscm.name").isEmpty());
        Store.loadJson("{\"perm_org\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"47150e89000000ac\", \"org\": 200}],"
            + "\"perm_adminorg\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"47150e89000000ac\", \"adminorg\": 1002}]}");
        assertEquals("createorg = 200 or (createorg is null null)", list.list().filterF7("stdscm.name").get(0).toString());
        assertEquals(2, list.list().filterF7("salaryadjrsn.name").size());
        assertEquals("id in [1002]", list.list().filterF7("company.name").get(0).toString());
    }

    @Test
    void adjustmentFileLinkOpensTheLinkedFileInViewMode() {
        Client list = Client.openList("hcdm_canddecapprbill");
        // Bill 501 has no adjustment file, so clicking the number opens nothing.
        list.link("adjfile_number", 501L, null);
        assertNull(list.child());
        // Bill 502's file opens in its own view form, read-only, with the file id passed as a
        // string parameter.
        list.link("adjfile_number", 502L, null);
        FormShowParameter file = child(list);
        assertEquals("hcdm_adjsalaryfileview", file.getFormId());
        assertEquals("定调薪档案-李四（F001）", file.getCaption());
        assertEquals("401", file.getCustomParam("key_custom_param_fileid"));
        assertEquals(OperationStatus.VIEW, file.getStatus());
    }

    @Test
    void newApplicationStopsAtTheCertificateCheck() {
        Client list = Client.openList("hcdm_canddecapprbill");
        // Creating a bill from the list is refused at the certificate check as well, so op reports
        // failure.
        assertFalse(list.op("new").isSuccess());
        assertEquals("error: " + SWCCertCommonHelper.REFUSED, list.lastMessage());
    }

    @Test
    void submittingFromTheListAsksForCandidatesNotYetOnboardedAndForDirectEffect() {
        // Of bills 501 and 502 one candidate has not yet onboarded, so submitting asks with that
        // count; after Yes, bill 501 is stored in status B.
        Client list = Client.openList("hcdm_canddecapprbill").select(501, 502);
        assertFalse(list.op("submit").isSuccess());
        assertEquals("confirm: 所选申请单中有1名候选人尚未入职，是否继续提交？", list.lastMessage());
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 提交成功。", list.lastMessage());
        assertEquals("B", Store.ref("hcdm_canddecapprbill", 501L).getString("billstatus"));
        // Bill 502 alone raises no question, so submit succeeds at once.
        list.select(502);
        assertTrue(list.op("submit").isSuccess());
        // Submit-effect asks two questions in order: the direct-effect question first, then the
        // not-onboarded one, here for 501, which is selected before answering.
        assertFalse(list.op("submiteffect").isSuccess());
        assertEquals("confirm: 点击后将会把候选人定薪申请直接提交生效，是否继续？", list.lastMessage());
        list.select(501).answer(MessageBoxResult.Yes);
        assertEquals("confirm: 所选申请单中有1名候选人尚未入职，是否继续提交生效？", list.lastMessage());
        // Answering No ends the chain; running the operation again starts over from the
        // direct-effect question rather than resuming at the second one.
        list.answer(MessageBoxResult.No).op("submiteffect");
        list.answer(MessageBoxResult.Yes);
        assertEquals("confirm: 点击后将会把候选人定薪申请直接提交生效，是否继续？", list.lastMessage());
    }

    @Test
    void submitEffectFromTheListAsksForCandidatesNotYetOnboardedOnce() {
        Client list = Client.openList("hcdm_canddecapprbill").select(501);
        list.op("submiteffect");
        // Two Yes answers take the bill through both questions; the count proves the not-onboarded
        // question is not asked again after the second Yes, and the bill ends in status C. The
        // message list is passed as the failure text.
        list.answer(MessageBoxResult.Yes).answer(MessageBoxResult.Yes);
        assertEquals(1, list.messages().stream().filter(m -> m.toString().contains("尚未入职")).count(), list.messages().toString());
        assertEquals("C", Store.ref("hcdm_canddecapprbill", 501L).getString("billstatus"));
    }

    @Test
    void exportingTheListIsCaptionedAsSalaryInfo() {
        Client list = Client.openList("hcdm_canddecapprbill");
        // Exporting sets the list view's caption to the salary-info title.
        list.op("exportlist_expt");
        assertEquals("定薪信息", list.view().getFormShowParameter().getCaption());
    }

    // ---- refresh from the onboarding data

    @Test
    void refreshingSelectedApplicationsAsksWithTheirCountFirst() {
        // Onboarding record 901 is rewritten with admin org 1002, so refreshing bill 501 has
        // something to change.
        onboardedAs("C001-A", 1002L);
        Client list = Client.openList("hcdm_canddecapprbill");
        // With no selection the operation fails and no confirmation form opens.
        assertFalse(list.op("refreshonbrd").isSuccess());
        assertNull(list.child());
        // With two bills the confirmation is a separate form: its content quotes the count, it is
        // asked to offer export, and the selected ids reach it through its page cache,
        // Base64-serialized under the ids key, in selection order.
        list.select(501, 502).op("refreshonbrd");
        FormShowParameter confirm = child(list);
        assertEquals("hcdm_comfirmandexport", confirm.getFormId());
        assertEquals("共选中2条记录，更新后将会使用最新的入职信息刷新对应的定薪信息，确定更新？", confirm.getCustomParam("centerContent"));
        assertEquals("1", confirm.getCustomParam("isNeedExport"));
        assertEquals(List.of(501L, 502L), SerializationUtils.deSerializeFromBase64(new PageCache(confirm.getPageId()).get("ids")));
        // Closing the confirmation with true runs the refresh, which copies the new admin org onto
        // bill 501 in the store.
        list.child().close(true);
        assertNull(list.child());
        assertEquals(1002L, Store.ref("hcdm_canddecapprbill", 501L).getLong("adminorg.id"));
    }

    @Test
    void refreshingOneApplicationShowsTheChangedFieldsAndRerunsOnConfirm() {
        // Bill 501 already matches its onboarding record, so there is nothing to refresh and only
        // a tip is shown.
        Client same = Client.open("hcdm_canddecapprbill", 501L);
        assertFalse(same.op("refreshonbrd").isSuccess());
        assertEquals("tip: 入职信息没有变化，无需更新。", same.lastMessage());
        // Bill 502 differs in three fields, which the confirmation lists. After confirming, the
        // entry row at index 3, a blank row added before the refresh, carries a non-zero id.
        Client c = Client.open("hcdm_canddecapprbill", 502L).addRow("entryentity");
        c.op("refreshonbrd");
        assertEquals("更新字段为：工号、员工、管理行政组织。", child(c).getCustomParam("leftDownContent"));
        c.child().close(true);
        assertNotEquals(0L, c.rows("entryentity").get(3).getLong("id"));
        // A new bill has no candidate, so refresh ends with an error that the onboarding data is
        // missing.
        Client none = Client.open("hcdm_canddecapprbill");
        none.op("refreshonbrd");
        assertEquals("error: 候选人的入职信息不存在，无法刷新。", none.lastMessage());
    }

    // ---- mobile page

    @Test
    void mobilePageSendsTheDetailInBatches() {
        // The mobile form is opened directly by its own form id on bill 501.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_canddecapprbill_mob");
        p.setPkId(501L);
        Client mob = Client.open(p);
        // The config panel is hidden on mobile, and the detail rows are pushed to the custom
        // control as a data state instead of being shown in a grid.
        assertFalse(mob.visible("configpanelap"));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) mob.state("canddecbillentry", "data");
        assertEquals("定薪信息", data.get("title"));
        // totalCount counts all rows of the bill, while rows holds one batch.
        assertEquals(2, data.get("totalCount"));
        @SuppressWarnings("unchecked")
        Map<String, Object> row = ((List<Map<String, Object>>) data.get("rows")).get(0);
        assertEquals("基本工资", row.get("standarditem.name"));
        // Amounts travel as value, currency symbol and precision so the page can format them; the
        // percent, the out-of-standard text and the start date as an ISO date string are already
        // formatted when sent.
        assertEquals(Map.of("value", new BigDecimal("8000.00"), "symbol", "¥", "precision", 2), row.get("amount"));
        assertEquals(new BigDecimal("0.13"), row.get("salarypercent"));
        assertEquals("高于上限", row.get("overstandardtype"));
        assertEquals("2026-01-01", row.get("startdate"));
        // Asking for more from offset 20 returns an empty batch, since the bill has only two rows.
        mob.event("canddecbillentry", "loadMore", "{\"offset\": 20}");
        assertEquals(Map.of("rows", List.of()), mob.state("canddecbillentry", "data"));
    }

    // ---- the bill hcdm_canddecapprbill

    static Client bill(Object pk) {
        // A null pk opens a new bill; a number opens that stored bill.
        return Client.open("hcdm_canddecapprbill", pk);
    }

    /**
     * Reads a field from the given row and, for reference fields, returns the referenced pk so
     * tests can compare with plain ids; row 0 is used for header fields too.
     */
    static Object row(Client c, int row, String key) {
        Object v = c.value(key, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    /** A new bill for the onboarded candidate 804 (org 100, adminorg 1001), with structure 301 and scheme 401 matched. */
    static Client matched() {
        // The candidate is set first so org and the person fields are filled before country and
        // scheme trigger the structure match.
        return bill(null).set("onbrdinfo", 904L).set("country", 1L).set("stdscm", 401L);
    }

    @Test
    void billShowsItsStatusNumberCreatorAndTotal() {
        // Bill 501 is in temporary-save state, so only the tempsave marker is shown, and its
        // number is pushed into the title label, QR code and tab. The total label sums row amounts
        // per currency: one currency gives a single amount, while bill 502 joins two currencies
        // with a plus sign.
        Client c = bill(501L);
        assertTrue(c.visible("tempsave"));
        assertFalse(c.visible("draft") || c.visible("submitted") || c.visible("approvaled"));
        assertEquals("CD001", c.state("billno1", "text"));
        assertEquals("CD001", c.state("qrcodeap", "url"));
        assertEquals("CD001", c.state("tab", "text"));
        assertEquals("¥10000.50", c.state("calconfirmedamountlab", "text"));
        assertEquals(Store.toDate("2026-01-02"), c.value("createdate"));
        // The recruitment preview stays hidden and the right pane of the split container is
        // collapsed.
        assertFalse(c.visible("recruittypepreview"));
        assertEquals(true, c.state("splitcontainerap", "hide_right"));
        Client submitted = bill(502L);
        assertTrue(submitted.visible("submitted"));
        assertEquals("$120.50+¥50.00", submitted.state("calconfirmedamountlab", "text"));
    }

    @Test
    void onlyTheAreasAndButtonsFittingTheStateCanBeUsed() {
        // A new bill carries the bill-type plugin first in its plugin list, and the person,
        // decision and detail areas stay disabled until a candidate is picked.
        Client c = bill(null);
        assertEquals("kd.swc.hcdm.formplugin.applybill.ApplyBillSetBillTypeParamEdit", c.view().getPlugins().get(0).getClass().getName());
        assertFalse(c.enabled("personinfo") || c.enabled("decinfo") || c.enabled("decdetail"));
        assertEquals(52, c.state("billtype", "l"));
        assertTrue(c.visible("additembar") && c.visible("bar_submit"));
        // A stored bill enables the detail area but still locks the currency on each row.
        assertTrue(bill(501L).enabled("decdetail"));
        assertEquals(false, bill(501L).state("currency#0", "enable"));
        // A submitted bill hides the add and match bars.
        Client submitted = bill(502L);
        assertFalse(submitted.visible("additembar") || submitted.visible("matchbar"));
        // A draft bill, after calculation and a fresh bind, hides submit and refresh.
        c.set("isdraft", true).op("calculate");
        c.view().fire(p -> p.afterBindData(null));
        assertFalse(c.visible("bar_submit") || c.visible("refresh"));
    }

    @Test
    void billTypeDefaultsFillEmptyFields() {
        // Choosing bill type 1701 fills the empty effective date and the country from the type's
        // defaults.
        Client c = bill(null).set("billtype", 1701L);
        assertEquals(Store.toDate("2026-03-01"), c.value("deceffectdate"));
        assertEquals(1L, row(c, 0, "country"));
    }

    @Test
    void pickingACandidateFillsTheBill() {
        Client c = bill(null);
        // The candidate lookup shows four onboarding records; closing it with null picks nothing.
        Client lookup = c.f7("onbrdinfo", 0);
        assertEquals("添加定薪人员", lookup.view().getFormShowParameter().getCaption());
        assertEquals(List.of(901L, 902L, 903L, 904L), FoundationTest_ids(lookup));
        lookup.close(null);
        // Picking 904 fills the person fields, the org and reason, the sync status and the
        // assignment, and unlocks the detail area.
        c.set("onbrdinfo", 904L);
        assertEquals("赵六", c.value("empname"));
        assertEquals(100L, row(c, 0, "org"));
        assertEquals(1060L, row(c, 0, "salaryadjrsn"));
        assertEquals("30", c.value("synchstatus"));
        assertEquals(1204L, c.value("assignment"));
        assertTrue(c.enabled("decdetail"));

        // Changing a chosen candidate asks first because it clears the person and salary panels;
        // No restores 904.
        c.set("onbrdinfo", 903L);
        assertEquals("confirm: 更改候选人，会清空“人员信息”和“定薪信息”面板的所有信息，是否继续？", c.lastMessage());
        c.answer(MessageBoxResult.No);
        assertEquals(904L, row(c, 0, "onbrdinfo"));
        // With Yes, 903's offer data fills structure, scheme, managing admin org and the
        // collaboration activity, plus one row taken from the offer with amount 9000.
        c.set("onbrdinfo", 903L).answer(MessageBoxResult.Yes);
        assertEquals(List.of(301L, 401L, 1002L, 603L), List.of(row(c, 0, "salarystructure"), row(c, 0, "stdscm"),
            row(c, 0, "manageadminorg"), row(c, 0, "candsetsalact")));
        assertEquals(1, c.rows("entryentity").size());
        assertEquals(true, c.value("isfromoffer", 0));
        assertEquals(0, dec("9000").compareTo((BigDecimal) c.value("amount", 0)));
    }

    /**
     * Returns the ids of the rows a lookup or list shows, in display order.
     */
    static List<Long> FoundationTest_ids(Client list) {
        return list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void aCandidateWithAnApplicationOrClearedResetsTheBill() {
        // Candidate 901 already has an application, so the value is refused and cleared.
        Client c = bill(null).set("onbrdinfo", 901L);
        assertEquals("error: 候选人定薪申请单已存在，无法再次创建。", c.lastMessage());
        assertNull(c.value("onbrdinfo"));
        // Clearing the candidate asks the same question; Yes empties the person fields and the
        // org.
        c.set("onbrdinfo", 904L).set("onbrdinfo", null).answer(MessageBoxResult.Yes);
        assertEquals("", c.value("empname"));
        assertNull(c.value("org"));
    }

    @Test
    void changingOrgOrCountryClearsSalaryDataOnlyWhenConfirmed() {
        // Changing the org on a filled bill asks first; No reverts to org 100 and keeps both rows,
        // Yes clears the structure and all rows.
        Client c = bill(501L).set("org", 200L);
        assertEquals("confirm: 修改薪酬管理组织，将清除单据信息，确定修改？", c.lastMessage());
        c.answer(MessageBoxResult.No);
        assertEquals(100L, row(c, 0, "org"));
        assertEquals(2, c.rows("entryentity").size());
        c.set("org", 200L).answer(MessageBoxResult.Yes);
        assertNull(c.value("salarystructure"));
        assertTrue(c.rows("entryentity").isEmpty());
        // Clearing the country asks its own question and clears the scheme on Yes.
        Client country = bill(501L).set("country", null);
        assertEquals("confirm: 修改或删除薪酬管理属地，将清除单据信息，确定修改？", country.lastMessage());
        country.answer(MessageBoxResult.Yes);
        assertNull(country.value("stdscm"));
    }

    @Test
    void choosingASchemeFillsItsStructureAndMatchesTheRows() {
        // Without org and country the scheme lookup does not open and a tip names what is missing.
        Client none = bill(null);
        assertNull(none.f7("stdscm", 0));
        assertEquals("tip: 请先选择薪酬管理组织和薪酬管理属地。", none.lastMessage());
        // For the matched bill the lookup offers only scheme 401; choosing it fills structure 301
        // and adds one row per scheme item, 201 and 202. Row 0 gets amount 10000 and minimum 8000,
        // which places it inside the standard (type 0), and the label total is 10000 plus row 1's
        // 2500, giving 12500.00.
        Client c = matched();
        assertEquals(List.of(401L), FoundationTest_ids(c.f7("stdscm", 0)));
        assertEquals(301L, row(c, 0, "salarystructure"));
        assertEquals(List.of(201L, 202L), c.rows("entryentity").stream().map(r -> r.getLong("standarditem.id")).collect(Collectors.toList()));
        assertEquals(0, dec("10000").compareTo((BigDecimal) c.value("amount", 0)));
        assertEquals(0, dec("8000").compareTo((BigDecimal) c.value("intervalmin", 0)));
        assertEquals("0", c.value("overstandardtype", 0));
        assertEquals("¥12500.00", c.state("calconfirmedamountlab", "text"));
        // Switching the structure asks before clearing the rows and then moves the scheme to 402,
        // the one paired with 302; setting the structure before the scheme gives the same pairing.
        c.set("salarystructure", 302L);
        assertEquals("confirm: 修改薪酬结构，以下存在关联关系的数据将被清空。\r\n定薪明细信息：列表中所有定薪人员定薪数据。", c.lastMessage());
        c.answer(MessageBoxResult.Yes);
        assertTrue(c.rows("entryentity").isEmpty());
        assertEquals(402L, ((DynamicObject) c.value("stdscm")).getLong("id"));
        Client s = bill(null).set("onbrdinfo", 904L).set("country", 1L).set("salarystructure", 302L);
        assertEquals(402L, row(s, 0, "stdscm"));
    }

    @Test
    void schemesAndStructuresWithoutAUsablePartnerAreRefused() {
        // Adds structure 303 and scheme 403 with no partner in org 100, so each is refused when
        // chosen.
        Store.loadJson("{\"hcdm_salaystructure\": [{\"id\": 303, \"name\": \"结构三\", \"status\": \"C\", \"enable\": \"1\", \"country\": 1, \"createorg\": 100}],"
            + "\"hcdm_stdscm\": [{\"id\": 403, \"name\": \"体系三\", \"status\": \"C\", \"enable\": \"1\", \"country\": 1, \"createorg\": 100}]}");
        Client c = bill(null).set("onbrdinfo", 904L).set("country", 1L).set("salarystructure", 303L);
        assertEquals("error: 薪酬结构所属薪酬管理组织没有可用的薪酬体系，请重新选择。", c.lastMessage());
        c = bill(null).set("onbrdinfo", 904L).set("country", 1L).set("stdscm", 403L);
        assertEquals("error: 薪酬体系没有对应组织的薪酬结构与之匹配，请重新选择薪酬体系。", c.lastMessage());
        // A range rule on this item limited to org 200 means choosing scheme 401 finds no usable
        // structure, leaving it empty with a tip.
        Store.loadJson("{\"perm_org\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"47156aff000000ac\", \"org\": 200}]}");
        c = bill(null).set("country", 1L).set("stdscm", 401L);
        assertEquals("tip: 数据不可用或没有薪酬结构的数据权限。", c.lastMessage());
        assertNull(c.value("salarystructure"));
    }

    @Test
    void addingItemsListsTheSchemeItemsNotYetOnRows() {
        Client c = matched();
        // Row 1 is removed and a blank row added, so item 201 is still used by row 0 and only 202
        // is offered.
        c.view().getModel().deleteEntryRow("entryentity", 1);
        c.addRow("entryentity");
        Client lookup = c.f7("standarditem", 1);
        assertEquals(List.of(202L), FoundationTest_ids(lookup));
        // Picking 202 fills its standard amount 2500.
        lookup.pick(202);
        assertEquals(202L, row(c, 1, "standarditem"));
        assertEquals(0, dec("2500").compareTo((BigDecimal) c.value("amount", 1)));
        // Without a structure the item lookup does not open.
        Client bare = bill(null);
        assertNull(bare.addRow("entryentity").f7("standarditem", 0));
        assertEquals("error: 请先选择薪酬结构。", bare.lastMessage());
    }

    @Test
    void choosingARankMatchesItsStandardAmountAndAClearedGradeLocksTheRank() {
        // Rank 1603 carries amount 12000, and the salary percent becomes 100.
        Client c = matched().set("salaryrank", 0, 1603L);
        assertEquals(0, dec("12000").compareTo((BigDecimal) c.value("amount", 0)));
        assertEquals(0, dec("100").compareTo((BigDecimal) c.value("salarypercent", 0)));
        // Clearing the grade clears and locks the rank; the grade lookup still offers grade 1501
        // first.
        c.set("salarygrade", 0, null);
        assertNull(c.value("salaryrank", 0));
        assertEquals(false, c.state("salaryrank#0", "enable"));
        assertEquals(1501L, FoundationTest_ids(c.f7("salarygrade", 0)).get(0));
    }

    @Test
    void editingAnAmountPlacesItAgainstTheStandard() {
        // 13000 lies above row 0's upper limit (type 1) and raises the total to 13000 + 2500 =
        // 15500; 7000 lies below the 8000 minimum (type 2). Deleting row 0 leaves only 2500 in the
        // total.
        Client c = matched().set("amount", 0, dec("13000"));
        assertEquals("1", c.value("overstandardtype", 0));
        assertEquals("¥15500.00", c.state("calconfirmedamountlab", "text"));
        c.set("amount", 0, dec("7000"));
        assertEquals("2", c.value("overstandardtype", 0));
        c.deleteRow("entryentity", 0);
        assertEquals("¥2500.00", c.state("calconfirmedamountlab", "text"));
    }

    @Test
    void theEffectiveDateGoesToEveryRowAndNewRows() {
        // The header effective date is copied onto each existing row and onto rows added later; a
        // new row also gets a far-future end date.
        Client c = matched().set("deceffectdate", Store.toDate("2026-05-01"));
        assertEquals(Store.toDate("2026-05-01"), c.value("startdate", 1));
        c.addRow("entryentity");
        assertEquals(Store.toDate("2026-05-01"), c.value("startdate", 2));
        assertEquals(Store.toDate("2999-12-31"), c.value("enddate", 2));
    }

    @Test
    void matchingNeedsTheHeaderAndRowsAndFillsTheStandard() {
        // Match requires all four header fields first, then at least one row.
        Client empty = bill(null);
        empty.op("match");
        assertEquals("error: 请填写薪酬管理组织、薪酬管理属地、薪酬结构、薪酬体系。", empty.lastMessage());
        Client c = matched();
        c.view().getModel().deleteEntryData("entryentity");
        c.op("match");
        assertEquals("tip: 请选择要执行的数据。", c.lastMessage());
        // On bill 501 an empty maximum on row 1 is refilled by match, along with the middle value
        // 2500.
        Client b = bill(501L);
        b.view().getModel().setValue("intervalmax", null, 1);
        b.op("match");
        assertEquals(0, dec("2500").compareTo((BigDecimal) b.value("stdmiddlevalue", 1)));
        assertEquals(0, dec("3000").compareTo((BigDecimal) b.value("intervalmax", 1)));
        assertEquals("success: 匹配成功。", b.lastMessage());
    }

    @Test
    void calculatingPlacesTheSelectedRows() {
        // Selected row 1 gets percent 80.02 and falls inside the standard, while row 0 still
        // reports above-limit.
        Client c = bill(501L);
        c.view().<kd.bos.form.control.EntryGrid>getControl("entryentity").selectRows(1);
        c.op("calculate");
        assertEquals(0, dec("80.02").compareTo((BigDecimal) c.value("salarypercent", 1)));
        assertEquals("0", c.value("overstandardtype", 1));
        assertEquals("1", c.value("overstandardtype", 0));
        assertEquals("success: 计算成功。", c.lastMessage());
    }

    @Test
    void aManagingOrgOtherThanTheAdminOrgMakesAnEscrowStaff() {
        // Candidate 904's admin org is 1001, so picking it leaves escrowstaff false; a different
        // managing org 1002 sets it.
        Client c = bill(null).set("onbrdinfo", 904L);
        assertEquals(false, c.value("escrowstaff"));
        c.set("manageadminorg", 1002L);
        assertEquals(true, c.value("escrowstaff"));
        // Clearing the flag puts the managing org back to the admin org 1001; setting it again
        // empties the managing org for a fresh choice.
        c.set("escrowstaff", false);
        assertEquals(1001L, row(c, 0, "manageadminorg"));
        c.set("escrowstaff", true);
        assertNull(c.value("manageadminorg"));
    }

    @Test
    void reasonAndGroupLookupsOfferValidValuesOnly() {
        // The reason lookup needs the org first; with org 100 it offers only reason 1060, and the
        // group lookup only 1901.
        Client c = bill(null);
        assertNull(c.f7("salaryadjrsn", 0));
        assertEquals("tip: 请先选择薪酬管理组织。", c.lastMessage());
        c.set("org", 100L);
        assertEquals(List.of(1060L), FoundationTest_ids(c.f7("salaryadjrsn", 0)));
        assertEquals(List.of(1901L), FoundationTest_ids(c.f7("empgroup", 0)));
    }

    @Test
    void onlyACompleteBillIsSavedAndASaveMakesItFormal() {
        // Save checks in order: a valid candidate first, then a non-empty detail; candidate 905
        // passes the first check but has no rows.
        Client c = bill(null);
        assertFalse(c.op("save").isSuccess());
        assertEquals("error: 请填写有效的候选人。", c.lastMessage());
        c.set("onbrdinfo", 905L);
        c.op("save");
        assertEquals("error: 定薪明细信息不能为空。", c.lastMessage());
        // A complete draft saves successfully and is stored with isdraft false.
        Client ok = bill(null).set("onbrdinfo", 903L).set("isdraft", true);
        assertTrue(ok.op("save").isSuccess());
        assertFalse(Store.ref("hcdm_canddecapprbill", ok.view().getModel().getDataEntity().getPkValue()).getBoolean("isdraft"));
    }

    @Test
    void amountsOutsideTheStandardStopOrAskBeforeSaving() {
        // Bill 501's row 0 is above its limit under a control that forbids it, so save stops with
        // an error naming the candidate and item.
        Client c = bill(501L);
        assertFalse(c.op("save").isSuccess());
        assertEquals("error: 张三（C001）：基本工资的金额超标准高于上限，请调整。", c.lastMessage());
        // With row 0's control set to 2 and row 1 lowered to 1000, both rows are out of range but
        // only warned about: a confirmation form lists both, and closing it with true saves,
        // storing row 1 as below the limit.
        c.set("excesscontrol", 0, "2").set("amount", 1, dec("1000"));
        c.op("save");
        FormShowParameter confirm = child(c);
        assertEquals("swc_operationconfirm", confirm.getFormId());
        assertEquals(List.of("张三（C001）：基本工资的金额高于上限。", "张三（C001）：岗位工资的金额低于下限。"), confirm.getCustomParam("details"));
        c.child().close(true);
        assertEquals("2", Store.ref("hcdm_canddecapprbill", 501L).getDynamicObjectCollection("entryentity").get(1).getString("overstandardtype"));
        // With control 1 on both rows, save shows a message form stating the items exceed the
        // standard.
        c.set("excesscontrol", 0, "1").set("excesscontrol", 1, "1");
        c.op("save");
        assertEquals("定调薪项目已超标准。", child(c).getCustomParam("message"));
    }

    @Test
    void savingLinksTheExistingAdjustmentFileAfterConfirming() {
        // Saving a matched bill finds the candidate's existing file F001 and asks before linking
        // it; after Yes the stored bill refers to file 401.
        Client c = matched();
        assertFalse(c.op("save").isSuccess());
        assertEquals("confirm: 已匹配到候选人的定调薪档案F001，定薪结果将记入该档案，是否继续？", c.lastMessage());
        c.answer(MessageBoxResult.Yes);
        assertEquals(401L, Store.ref("hcdm_canddecapprbill", c.view().getModel().getDataEntity().getPkValue()).getLong("adjfile.id"));
        // With file 402 added, the candidate behind onboarding 906 matches two files, and save
        // stops because it cannot choose between them.
        Store.loadJson("{\"hcdm_adjfileinfo\": [{\"id\": 402, \"number\": \"F002\", \"employee\": 1101, \"country\": 1}],"
            + "\"hom_onbrdinfo\": [{\"id\": 906, \"candidate\": 806, \"enrollstatus\": \"3\", \"ba_po_adminorg\": 1001, \"employee\": 1101}], \"hom_candidate\": [{\"id\": 806}]}");
        Client two = bill(null).set("onbrdinfo", 906L).set("country", 1L).set("stdscm", 401L);
        assertFalse(two.op("save").isSuccess());
        assertEquals("error: 候选人存在2个定调薪档案，无法匹配。", two.lastMessage());
    }

    @Test
    void submittingAsksForCandidatesNotOnboardedAndForDirectEffect() {
        // Candidate 903 has not onboarded yet, so submit asks first; Yes stores the bill in status
        // B.
        Client c = bill(null).set("onbrdinfo", 903L);
        assertFalse(c.op("submit").isSuccess());
        assertEquals("confirm: 候选人尚未入职，是否继续提交？", c.lastMessage());
        c.answer(MessageBoxResult.Yes);
        assertEquals("B", Store.ref("hcdm_canddecapprbill", c.view().getModel().getDataEntity().getPkValue()).getString("billstatus"));
        // Presetting the file means submit-effect asks only whether to take effect directly; Yes
        // stores status C.
        Client e = matched();
        e.view().getModel().setValue("adjfile", 401L);
        assertFalse(e.op("submiteffect").isSuccess());
        assertEquals("confirm: 点击确定后将直接生效候选人定薪申请单，是否继续？", e.lastMessage());
        e.answer(MessageBoxResult.Yes);
        assertEquals("C", Store.ref("hcdm_canddecapprbill", e.view().getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    void submitEffectWithAMatchedFileAsksEachQuestionOnce() {
        // Without a preset file, submit-effect asks the direct-effect question and then the file
        // question; after both Yes answers the count shows the first was not asked again, and the
        // bill is stored.
        Client e = matched();
        e.op("submiteffect");
        e.answer(MessageBoxResult.Yes);
        assertEquals("confirm: 已匹配到候选人的定调薪档案F001，定薪结果将记入该档案，是否继续？", e.lastMessage());
        e.answer(MessageBoxResult.Yes);
        assertEquals(1, e.messages().stream().filter(m -> m.toString().contains("直接生效")).count(), e.messages().toString());
        assertNotNull(Store.ref("hcdm_canddecapprbill", e.view().getModel().getDataEntity().getPkValue()));
    }

    @Test
    void refreshedOnboardingDataRecalculatesTheRowsSilently() {
        // Record 901 gets a new number only, so the refresh changes that field, recalculates row 0
        // to 80.00 percent without any message, and stores the new number.
        Store.loadJson("{\"hom_onbrdinfo\": [{\"id\": 901, \"name\": \"张三\", \"number\": \"C001-1\", \"candidate\": 801, "
            + "\"enrollstatus\": \"2\", \"ba_po_adminorg\": 1001}]}");
        Client b = bill(501L);
        b.op("refreshonbrd");
        b.child().close(true);
        assertEquals(0, dec("80.00").compareTo((BigDecimal) b.value("salarypercent", 0)));
        assertTrue(b.messages().isEmpty());
        assertEquals("C001-1", Store.ref("hcdm_canddecapprbill", 501L).getString("empnumber"));
    }

    @Test
    void onAWorkflowPageMatchIsRerunWithoutPermissionChecks() {
        // Opened under the workflow app in edit status, the bill still hides the right pane.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_canddecapprbill");
        p.setPkId(501L);
        p.setStatus(OperationStatus.EDIT);
        p.setAppId("wftask");
        Client c = Client.open(p);
        assertEquals(true, c.state("splitcontainerap", "hide_right"));
        List<String> seen = new java.util.ArrayList<>();
        // A recording plugin appended to the view captures, for each operation reaching
        // beforeDoOperation, its key and two option variables.
        c.view().getPlugins().add(new kd.bos.form.plugin.AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs args) {
                FormOperate op = (FormOperate) args.getSource();
                seen.add(op.getOperateKey() + ":" + op.getOption().getVariableValue("ishasright") + ":" + op.getOption().getVariableValue("approvewfpageflag"));
            }
        });
        // Clicking the match bar item runs match with ishasright set, while the workflow
        // validation operation carries approvewfpageflag instead; neither carries the other's
        // variable.
        c.item("advcontoolbarap", "matchbar", null);
        c.op("donothing_wfvalidate");
        assertEquals(List.of("match:true:null", "donothing_wfvalidate:null:true"), seen);
    }

    @Test
    void closingForgetsTheFieldsThePlugInRewrote() {
        // Opening a stored bill rewrites createdate, which marks it changed; closing the view
        // clears that mark on the same data entity.
        Client c = bill(501L);
        DynamicObject data = c.view().getModel().getDataEntity();
        int createdate = data.getDataEntityType().getProperty("createdate").getOrdinal();
        assertTrue(data.getDataEntityState().isBizChanged(createdate));
        c.view().close();
        assertFalse(data.getDataEntityState().isBizChanged(createdate));
    }

    /**
     * Runs an operation on the activity entity through the operation service directly, with
     * default options, and returns the raw result for tests to inspect or replay on the list.
     */
    static OperationResult serverOp(String opKey, Object... ids) {
        return new kd.bos.service.operation.OperationServiceImpl().localInvokeOperation(opKey, "hcdm_candsetsalact", ids, kd.bos.dataentity.OperateOption.create());
    }

    @Test
    void createdApplicationIsFilledFromTheOnboardingAndOpens() {
        // Activity 604 with the single candidate 804 is added for the server-side create.
        Store.loadJson("{\"hcdm_candsetsalact\": [{\"id\": 604, \"activitybase\": 701, \"entryentity\": [{\"id\": 614, \"candidate\": 804}]}]}");
        Client list = Client.openList("hcdm_candsetsalact");
        OperationResult r = serverOp("createappl", 604L);
        FormOperate op = new FormOperate("createappl", "donothing", null, list.view());
        // The real result is fed to the list's after-operation handling, which opens the created
        // bill; its employee number comes from onboarding, and the activity records the new bill
        // number.
        list.view().fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, "createappl", r)));
        DynamicObject created = Store.ref("hcdm_canddecapprbill", ((BillShowParameter) child(list)).getPkId());
        assertEquals(List.of("C004", created.getString("billno")), List.of(created.getString("empnumber"), Store.ref("hcdm_candsetsalact", 604L).getString("candsetsalapplnum")));
    }

    @Test
    void anEndedCollaborationCreatesNoApplication() {
        Store.loadJson("{\"hcdm_candsetsalact\": [{\"id\": 604, \"activitybase\": 701, \"entryentity\": [{\"id\": 614, \"candidate\": 804}]}]}");
        // Ending activity 601 first makes the server refuse to create an application for 604,
        // reported as one validation message.
        Client list = Client.openList("hcdm_candsetsalact").select(601);
        list.op("stopcandsetsalact");
        list.answer(MessageBoxResult.Yes);
        OperationResult r = serverOp("createappl", 604L);
        assertEquals(List.of("定薪协作已结束，无法创建申请单。"), r.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
    }

    static void onboardedAs(String number, long adminOrg) {
        // Replaces onboarding record 901 with the given number and admin org, so refresh tests
        // control which fields differ from the bill.
        Store.loadJson("{\"hom_onbrdinfo\": [{\"id\": 901, \"name\": \"张三\", \"number\": \"" + number + "\", \"candidate\": 801, "
            + "\"enrollstatus\": \"2\", \"ba_po_adminorg\": " + adminOrg + "}]}");
    }

    @Test
    void saveAndNewSavesTheDraftAsAFormalBill() {
        // Save-and-new returns the saved pk, and the stored bill is formal even though the form
        // had isdraft set.
        Client c = bill(null).set("onbrdinfo", 903L).set("isdraft", true);
        Object id = c.op("saveandnew").getSuccessPkIds().get(0);
        assertFalse(Store.ref("hcdm_canddecapprbill", id).getBoolean("isdraft"));
    }

    @Test
    void aRefusedSaveKeepsTheStoredDraftFlagAndSaysWhy() {
        // A bill is saved, then marked as a draft directly in storage, and the save right is
        // denied before reopening it.
        Object id = bill(null).set("onbrdinfo", 903L).op("save").getSuccessPkIds().get(0);
        DynamicObject stored = Store.ref("hcdm_canddecapprbill", id);
        stored.set("isdraft", true);
        Store.save(stored);
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"save\"}]}");
        Client c = bill((Long) id);
        // The refused save reports the missing right and leaves the form's draft flag as loaded,
        // true.
        assertFalse(c.op("save").isSuccess());
        assertEquals("error: 无“save”操作的权限。", c.lastMessage());
        assertEquals(true, c.value("isdraft"));
    }
}
