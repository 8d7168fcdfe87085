/*
 * Exercises the salary adjustment apply bill form end to end by opening bill 5001 through Client,
 * changing fields, answering dialogs and running operations, then checking values, control states
 * and messages. Store holds every record the form reads. Each test starts from the same JSON
 * fixture, and some tests first edit stored records so the next opened bill sees them. The static
 * helpers open the bill in its normal or approval view, read typed values and build the option
 * that batch adding people expects.
 */
package kd.swc.hcdm.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

/**
 * Tests depend on shared Store state, so the fixture reload before each test keeps them
 * independent of run order.
 */
class ApplyBillEditTest {

    @BeforeEach
    void load() throws Exception {
        // Clearing first drops records that earlier tests added with loadJson or save, which
        // loadFile would not overwrite.
        Store.clear();
        Store.loadFile(java.nio.file.Paths.get("src/test/resources/applybill.json"));
    }

    /**
     * Opens stored bill 5001 in the plain view, which applies the permission filter and licence
     * rules that approval() skips.
     */
    static Client bill() {
        return Client.open("hcdm_applybill", 5001L);
    }

    /** The bill opened from a workflow approval page. */
    static Client approval() {
        // The app id "wftask" is what makes the form treat the page as an approval page: there the
        // entry filter is absent, submit succeeds, and operations carry skipCheckDataPermission.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_applybill");
        p.setPkId(5001L);
        p.setStatus(OperationStatus.EDIT);
        p.setAppId("wftask");
        return Client.open(p);
    }

    /**
     * The cast throws ClassCastException if the field holds anything other than a BigDecimal, so a
     * wrong field type fails the test loudly.
     */
    static BigDecimal dec(Client c, String key, int row) {
        return (BigDecimal) c.value(key, row);
    }

    /**
     * Base data fields come back as objects or raw ids, and toLong reduces both to the id so tests
     * can compare plain longs.
     */
    static long id(Client c, String key, int row) {
        return DynamicObject.toLong(c.value(key, row));
    }

    /**
     * compareTo ignores scale, so eq("10000", 10000.00) passes where assertEquals on BigDecimal
     * would fail; the supplier builds the message only on failure.
     */
    static void eq(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
    }

    /**
     * Labels keep their shown value in the "text" client state, which is what the header summary
     * tests read instead of model values.
     */
    static Object label(Client c, String key) {
        return c.state(key, "text");
    }

    /**
     * The batch add operation reads its inputs as Base64-serialized Java objects, so the params
     * map and the boid set are copied into serializable HashMap and HashSet before encoding.
     */
    static OperateOption batchOption(Map<String, Object> params, Long... boids) {
        OperateOption o = OperateOption.create();
        o.setVariableValue("batchSetParams", SerializationUtils.serializeToBase64(new HashMap<>(params)));
        o.setVariableValue("adjfileboids", SerializationUtils.serializeToBase64(new HashSet<>(List.of(boids))));
        o.setVariableValue("closeafterdone", "true");
        return o;
    }

    static Date date(String s) {
        return Store.toDate(s);
    }

    /**
     * The two stored rows hold 10000 and 12000, so the header shows personnum 2 and totalamount
     * 22000; setting these on open must not mark the model as changed.
     */
    @Test
    void openingShowsTheHeaderLabelsTotalsAndLocksTheBillType() {
        Client c = bill();
        assertEquals("AB001", label(c, "billno1"));
        assertEquals("AB001", c.state("qrcodeap", "url"));
        assertEquals("2", label(c, "personnum"));
        assertEquals("22000", label(c, "totalamount"));
        assertEquals("管理员", label(c, "createname"));
        assertEquals("总部", label(c, "orgname"));
        assertEquals(52, c.state("billtype", "l"));
        assertEquals(true, c.state("applybillent", "addRowDisabled"));
        assertEquals(5001L, c.value("billid"));
        assertEquals(date("2025-06-01"), c.value("createdate"));
        assertFalse(c.view().getModel().getDataChanged());
        assertEquals(ApplyBillSetBillTypeParamEdit.class.getName(),
            c.view().getFormShowParameter().getFormConfig().getPlugins().get(0).getClassName());
        assertTrue(((String) c.view().getFormShowParameter().getCustomParam("needClearField")).contains("actualamount"));
    }

    /**
     * The permission row grants user 1 only admin org 801, so only the first row stays in scope
     * and the grid filter keeps its id plus the sentinel 0.
     */
    @Test
    void onlyRowsOfPermittedAdminOrgsAreInScope() {
        Store.loadJson("{\"perm_adminorg\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_applybill\", \"permitem\": \"4715a0df000000ac\", \"adminorg\": 801}]}");
        Client c = bill();
        List<?> filter = (List<?>) c.state("applybillent", "filter");
        long firstRow = c.rows("applybillent").get(0).getLong("id");
        assertEquals(firstRow + ",0", ((kd.bos.entity.filter.SimpleFilterRow) filter.get(0)).getValue().get(0).getValue());
        assertEquals(List.of(true, false), c.rows("applybillent").stream().map(r -> r.getBoolean("isinpermscope")).collect(Collectors.toList()));
        assertNull(approval().state("applybillent", "filter"));
    }

    /**
     * Each bill() call reloads from Store, so the status and the cleared standard on row 1 must be
     * saved before reopening; row 0 still has a standard and keeps frequency locked.
     */
    @Test
    void toolbarFollowsTheStatusAndFrequencyLocksOnStandardRows() {
        Client c = bill();
        assertTrue(c.visible("addpersonbar"));
        assertEquals(false, c.state("frequency#0", "enable"));
        DynamicObject stored = Store.ref("hcdm_applybill", 5001L);
        stored.set("billstatus", "B");
        stored.getDynamicObjectCollection("applybillent").get(1).set("salarystdv", null);
        Store.save(stored);
        Client submitted = bill();
        assertFalse(submitted.visible("importbar"));
        assertEquals(true, submitted.state("frequency#1", "enable"));
    }

    /**
     * Next step moves to the confirm tab and hides save; last step returns and shows the save and
     * submit buttons again.
     */
    @Test
    void wizardStepsBetweenApprovalAndConfirmPages() {
        Client c = bill();
        c.item("tbmain", "baritemaplnextstep", null);
        assertEquals("tabpageconfirm", c.state("tabap11", "activeTab"));
        assertTrue(c.visible("baritemaplaststep") && c.visible("flexpanelap14"));
        assertFalse(c.visible("bar_save"));
        c.item("tbmain", "baritemaplaststep", null);
        assertTrue(c.visible("bar_save") && c.visible("bar_submit") && c.visible("bar_submiteffect") && c.visible("baritemaplnextstep"));
        assertFalse(c.visible("baritemaplaststep") || c.visible("bar_viewflowchart"));
    }

    /**
     * A scheme with approval workflow and approval type "2" swaps the plain submit button for
     * submit-and-effect.
     */
    @Test
    void submitButtonsFollowTheSchemeApprovalType() {
        DynamicObject scm = Store.ref("hcdm_salaryadjscm", 601L);
        scm.set("isapprwf", true);
        scm.set("apprtype", "2");
        Store.save(scm);
        Client c = bill();
        c.item("tbmain", "baritemaplaststep", null);
        assertTrue(c.visible("bar_submiteffect"));
        assertFalse(c.visible("bar_submit"));
    }

    /**
     * Bill type 952 writes its default reason and send flag into every existing row, not just new
     * ones.
     */
    @Test
    void billTypeChangeResetsRowFieldsToItsDefaults() {
        Client c = bill().set("billtype", 952L);
        assertEquals("晋升调薪", c.value("reason", 0));
        assertEquals("晋升调薪", c.value("reason", 1));
        assertEquals(true, c.value("issend", 0));
    }

    @Test
    void countryChangeAsksThenClearsOrRestores() {
        Client c = bill().set("billcountry", 2L);
        assertEquals("confirm: 修改或删除国家/地区，相关数据将被清空。\n定调薪明细信息：列表中所有定调薪人员定调薪数据。\r\n定调薪方案：调薪方案", c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals(1L, id(c, "billcountry", 0));
        assertEquals(2, c.rows("applybillent").size());
        c.set("billcountry", 2L).answer(MessageBoxResult.Yes);
        assertTrue(c.rows("applybillent").isEmpty());
        assertNull(c.value("salaryadjscm"));
        assertEquals("0", label(c, "personnum"));
    }

    @Test
    void reasonOfAnotherTypeAsksThenDeletesRowsOrRestores() {
        // The template already changes to 651 before the confirm is answered; Cancel restores
        // reason 901 but the check above runs before that.
        Client c = bill().set("salaryadjrsn", 902L);
        assertEquals(651L, id(c, "decadjconfirmtpl", 0));
        assertTrue(c.lastMessage().startsWith("confirm: 修改定调薪类型，以下数据存在关联关系，将被清空。"));
        c.answer(MessageBoxResult.Cancel);
        assertEquals(901L, id(c, "salaryadjrsn", 0));
        c.set("salaryadjrsn", 902L).answer(MessageBoxResult.Yes);
        assertTrue(c.rows("applybillent").isEmpty());
        assertTrue(((String) c.state("exchangeratedate", "tips")).contains("定薪币种"));
    }

    @Test
    void schemeChangeSetsTheTemplateAndPushesTheSchemeToRows() {
        Client c = bill().set("salaryadjscm", 602L);
        assertNull(c.value("decadjconfirmtpl"));
        assertEquals(602L, id(c, "entsalaryadjscm", 1));
        c.set("salaryadjscm", 601L);
        assertEquals(652L, id(c, "decadjconfirmtpl", 0));
        assertNotNull(c.f7("salaryadjscm", 0));
    }

    @Test
    void schemeLookupNeedsACountry() {
        Client c = Client.open("hcdm_applybill");
        assertNull(c.f7("salaryadjscm", 0));
        assertEquals("tip: " + kd.swc.hcdm.common.enums.HCDMErrInfoEnum.COMMON_COUNTRY_NOT_EXISTS.getMsg(), c.lastMessage());
    }

    @Test
    void templateChangeCopiesButtonsAndOnAnAuditedBillUpdatesConfirmations() {
        Store.loadJson("{\"hcdm_decadjconfirm\": [{\"id\": 1201, \"bizbillid\": 5001, \"confirmtpl\": 652}]}");
        Client c = bill().set("decadjconfirmtpl", 651L);
        assertEquals("1", c.value("buttonselect"));
        DynamicObject stored = Store.ref("hcdm_applybill", 5001L);
        stored.set("billstatus", "C");
        Store.save(stored);
        Client audited = bill().set("decadjconfirmtpl", 651L);
        assertEquals("success: 修改模板成功。", audited.lastMessage());
        assertEquals(651L, Store.ref("hcdm_decadjconfirm", 1201L).getLong("confirmtpl.id"));
    }

    @Test
    void defaultItemsChangeAsksThenAddsRowsOrRestores() {
        Client c = bill().set("stditem", List.of(201L, 202L));
        assertTrue(c.lastMessage().contains("档案编号（DA001）"), c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals(1, ((List<?>) c.value("stditem")).size());
        c.set("stditem", List.of(201L, 202L)).answer(MessageBoxResult.Yes);
        assertEquals(4, c.rows("applybillent").size());
        assertEquals(202L, id(c, "standarditem", 3));
    }

    @Test
    void defaultItemsChangeTellsEveryPersonWhoGetsAnItem() {
        // 张三's file follows a scheme without the new item, 李四's still gets it
        Store.loadJson("{\"hcdm_salaystructure\": [{\"id\": 302, \"name\": \"结构二\", \"entryentity\": [{\"standarditem\": 201}]}],"
            + " \"hcdm_stdscm\": [{\"id\": 402, \"name\": \"体系二\", \"status\": \"C\", \"salaystructure\": [302]}]}");
        // The file must be saved back before bill() so the form reads the new scheme when it works
        // out who gets the item.
        DynamicObject file = Store.ref("hcdm_adjfileinfo", 1001L);
        file.set("stdscm", Store.ref("hcdm_stdscm", 402L));
        Store.save(file);
        Client c = bill().set("stditem", List.of(201L, 202L));
        assertTrue(c.lastMessage().contains("档案编号（DA002）"), c.lastMessage());
    }

    @Test
    void billCurrencyChangeConvertsRowAmounts() {
        Client c = bill().set("billcurrency", 2L);
        assertEquals(2L, id(c, "currency", 0));
        eq("1428.5714285714", dec(c, "amount", 0).setScale(10, java.math.RoundingMode.HALF_UP));
    }

    @Test
    void currencyConversionNeedsAnExchangeTableAndARate() {
        Client c = bill().set("exctable", null).set("billcurrency", 2L);
        assertEquals("tip: 未维护汇率表或汇率日期，无法进行币种换算。", c.lastMessage());
        Store.delete("bd_exrate");
        Client noRate = bill().set("currency", 1, 2L);
        assertEquals("tip: 汇率表-基准汇率表中未找到人民币->美元的汇率，请前往基础资料-公共数据-汇率进行设置。", noRate.lastMessage());
        eq("12000", dec(noRate, "amount", 1));
    }

    @Test
    void effectiveDateChangeMovesStartDatesAndRematches() {
        Client c = bill().set("effectivedate", date("2025-09-01"));
        assertEquals(date("2025-09-01"), c.value("startdate", 1));
        eq("10000", dec(c, "amount", 0));
        eq("1000", dec(c, "actualamount", 0));
        eq("11.11", dec(c, "actualrange", 0));
        eq("100", dec(c, "salarypercent", 0));
        assertEquals("0", c.value("overstandardtype", 0));
        // Clearing the effective date blanks the row start dates but deletes no rows.
        c.set("effectivedate", null);
        assertNull(c.value("startdate", 0));
        assertEquals(2, c.rows("applybillent").size());
    }

    @Test
    void rowsWhoseItemLeftTheSchemeAreDeletedOnRematch() {
        DynamicObject scm = Store.ref("hcdm_stdscm", 401L);
        scm.getDynamicObjectCollection("entryentity").get(0).set("appscope", "2");
        Store.save(scm);
        Client c = bill().set("effectivedate", date("2025-09-01"));
        assertTrue(c.rows("applybillent").isEmpty());
    }

    @Test
    void rowStartDateChangeRefreshesThatRow() {
        Client c = bill().set("startdate", 0, date("2019-06-01"));
        assertTrue(c.lastMessage().contains("定调薪档案在开始日期无有效版本"), c.lastMessage());
        c.set("startdate", 1, null);
        assertEquals(2, c.rows("applybillent").size());
    }

    @Test
    void rowStartDateChangeRecalculatesTheAdjustmentAmount() {
        // With grade 12 removed from standard 501, row 1 matches 9000 at the new date and its
        // actualamount is also 9000.
        DynamicObject std = Store.ref("hcdm_salarystandard", 501L);
        std.getDynamicObjectCollection("salarystddata_a").removeIf(r -> r.getLong("datagrade.id") == 12L);
        Store.save(std);
        Client c = bill().set("startdate", 1, date("2025-09-01"));
        eq("9000", dec(c, "amount", 1));
        eq("9000", dec(c, "actualamount", 1));
    }

    @Test
    void bulkStartDatesReadTheLastAdjustmentInOneBatch() {
        Client c = bill();
        EntryGrid grid = c.view().getControl("applybillent");
        Map<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> values = new HashMap<>();
        values.put("startdate", new java.util.ArrayList<>(List.of(new kd.bos.dataentity.Tuple<>(0, (Object) date("2023-06-01")))));
        grid.setRowData(values);
        assertFalse(values.containsKey("startdate"));
        assertEquals(date("2023-06-01"), c.value("startdate", 0));
        assertNull(c.value("preamount", 0));
    }

    @Test
    void itemLookupOffersSuitableItemsNotUsedByTheFile() {
        Client c = bill();
        Client lookup = c.f7("standarditem", 0);
        assertEquals(List.of(), lookup.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // 202 is left out while the scheme gives it to candidate bills only
        DynamicObject scm = Store.ref("hcdm_stdscm", 401L);
        scm.getDynamicObjectCollection("entryentity").get(1).set("appscope", "1,2");
        Store.save(scm);
        assertEquals(List.of(202L), bill().f7("standarditem", 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void itemChangeRematchesTheRowAndBlanksAnItemOutsideTheScheme() {
        Client c = bill().set("standarditem", 1, 202L);
        assertNull(c.value("standarditem", 1));
        assertTrue(c.lastMessage().contains("DA002") && c.lastMessage().contains("不适用于当前薪酬体系版本"), c.lastMessage());
    }

    @Test
    void gradeChangeClearsTheRankAndRankChangeLooksUpTheAmount() {
        Client c = bill().set("salarygrade", 0, 12L);
        assertNull(c.value("salaryrank", 0));
        assertEquals(true, c.state("salaryrank#0", "enable"));
        eq("13000", dec(c, "amount", 0));
        c.set("salaryrank", 0, 22L);
        eq("14000", dec(c, "amount", 0));
        eq("5000", dec(c, "actualamount", 0));
        assertEquals("0", c.value("overstandardtype", 0));
        c.set("salarygrade", 0, null);
        assertEquals(false, c.state("salaryrank#0", "enable"));
    }

    @Test
    void rowCurrencyChangeConvertsTheAmount() {
        Client c = bill().set("currency", 1, 2L);
        eq("1714.29", dec(c, "amount", 1).setScale(2, java.math.RoundingMode.HALF_UP));
    }

    @Test
    void typingAnAmountRecalculatesThePosition() {
        Client c = bill().set("amount", 0, new BigDecimal("11000"));
        assertEquals("1", c.value("overstandardtype", 0));
        eq("2000", dec(c, "actualamount", 0));
        c.set("actualrange", 0, new BigDecimal("10"));
        eq("9900", dec(c, "amount", 0));
    }

    @Test
    void matchOperationRematchesRowsInScope() {
        Client c = bill().set("salarygrade", 1, 11L);
        c.op("match_stdinfo");
        eq("10000", dec(c, "stdmiddlevalue", 0));
        eq("9000", dec(c, "stdmiddlevalue", 1));
    }

    @Test
    void operationsNeedTheRequiredHeaderFields() {
        Client c = bill().set("billcurrency", null);
        c.op("match_stdinfo");
        assertEquals("tip: 请填写“定调薪币种”。", c.lastMessage());
        assertFalse(c.op("import_multientry_hr").isSuccess());
    }

    @Test
    void updatePersonInfoReloadsTheLastAdjustment() {
        Client c = bill().set("preamount", 0, new BigDecimal("1"));
        c.op("updatepersoninfo_and_match");
        eq("9000", dec(c, "preamount", 0));
        ((EntryGrid) c.view().getControl("applybillent")).selectRows();
        c.rows("applybillent").forEach(r -> r.set("isinpermscope", false));
        c.op("updatepersoninfo_and_match");
        assertEquals("tip: 请选择要执行的数据。", c.lastMessage());
    }

    @Test
    void calculateWritesOnlyTheResults() {
        Client c = bill();
        ((EntryGrid) c.view().getControl("applybillent")).selectRows(1);
        c.op("calculate");
        eq("100", dec(c, "salarypercent", 1));
        eq("0", dec(c, "salarypercent", 0));
    }

    @Test
    void approverRunsOperationsWithoutDataPermission() {
        Client c = approval();
        List<String> ran = new java.util.ArrayList<>();
        c.view().getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs args) {
                kd.bos.form.operate.FormOperate op = (kd.bos.form.operate.FormOperate) args.getSource();
                ran.add(op.getOperateKey() + ":" + op.getOption().getVariableValue("skipCheckDataPermission", "false"));
            }
        });
        c.item("matchbar", "calbar", null);
        assertEquals(List.of("calculate:true"), ran);
        eq("100", dec(c, "salarypercent", 0));
    }

    @Test
    void addPersonOpensTheBatchDialogWithTheHeaderDefaults() {
        Client c = bill();
        c.op("add_adjfile");
        Client dialog = c.child();
        assertEquals("hcdm_addpersonbatchset", dialog.view().getFormShowParameter().getFormId());
        String param = dialog.view().getFormShowParameter().getCustomParam("parentBillParam");
        assertTrue(param.contains("\"stditem\":[201]") && param.contains("\"effectivedate\":\"2025-07-01\""), param);
    }

    @Test
    void batchAddAddsMatchedAndCalculatedRows() {
        Client c = Client.open("hcdm_applybill", 5001L);
        c.view().getModel().deleteEntryData("applybillent");
        Map<String, Object> params = new HashMap<>();
        params.put("startdate", date("2025-08-01"));
        params.put("stditem", new java.util.ArrayList<>(List.of(201L)));
        c.view().invokeOperation("donothing_batch_add_person", batchOption(params, 1001L, 1002L));
        assertEquals(2, c.rows("applybillent").size());
        DynamicObject row = c.rows("applybillent").stream().filter(r -> r.getLong("adjfile.id") == 1001L).findFirst().get();
        assertEquals(date("2025-08-01"), row.getDate("startdate"));
        assertEquals(0, new BigDecimal("10000").compareTo(row.getBigDecimal("amount")));
        assertEquals("年度调薪", row.getString("reason"));
        assertEquals("2", label(c, "personnum"));
    }

    @Test
    void batchAddRefusesFilesOfTheOtherAttributionType() {
        Client c = bill();
        Map<String, Object> params = new HashMap<>();
        params.put("entsalaryadjrsn.attributiontype", "1");
        params.put("stditem", new java.util.ArrayList<>(List.of(202L)));
        c.view().invokeOperation("donothing_batch_add_person", batchOption(params, 1001L));
        assertEquals(2, c.rows("applybillent").size());
    }

    @Test
    void largeAddsRunInTheBackgroundWithProgress() {
        StringBuilder json = new StringBuilder("{\"hcdm_adjfileinfo\": [");
        Long[] boids = new Long[100];
        for (int i = 0; i < 100; i++) {
            boids[i] = 3000L + i;
            json.append(i == 0 ? "" : ",").append("{\"id\": ").append(boids[i]).append(", \"boid\": ").append(boids[i])
                .append(", \"number\": \"F").append(i).append("\", \"employee\": 701, \"stdscm\": 401, \"salarystructure\": 301, \"bsed\": \"2020-01-01\", \"bsled\": \"2999-12-31\"}");
        }
        Store.loadJson(json.append("]}").toString());
        Client c = bill();
        Map<String, Object> params = new HashMap<>();
        params.put("stditem", new java.util.ArrayList<>(List.of(201L)));
        params.put("startdate", date("2025-07-01"));
        c.view().invokeOperation("donothing_batch_add_person", batchOption(params, boids));
        assertEquals(102, c.rows("applybillent").size());
        Client progress = c.child();
        assertEquals("hcdm_addadjprogress", progress.view().getFormShowParameter().getFormId());
        // the progress page hands the task's own result back to the bill
        DynamicObject task = Store.load("hbp_bgtask").get(0);
        // The task's customdata keeps JSON inside a string, hence the escaped quotes; writing an
        // error into errorMsgList makes closing the progress page show it on the bill.
        task.set("customdata", task.getString("customdata").replace("\\\"errorMsgList\\\":[]", "\\\"errorMsgList\\\":[\\\"档案编号（F1）：失败\\\"]"));
        Store.save(task);
        progress.close(null);
        assertEquals("tip: 数据校验失败：档案编号（F1）：失败", c.lastMessage());
    }

    @Test
    void exportNeedsRowsAndTellsTheAttributionType() {
        Client c = bill();
        assertTrue(c.op("export_multientry_hr").isSuccess());
        assertEquals("\"2\"", c.view().getPageCache().get("attributionType"));
        c.rows("applybillent").forEach(r -> r.set("isinpermscope", false));
        assertFalse(c.op("export_multientry_hr").isSuccess());
        assertEquals("tip: 请选择要执行的数据。", c.lastMessage());
    }

    @Test
    void saveIsRefusedByTheLicenceCheckOutsideTheApprovalView() {
        Client c = bill();
        assertFalse(c.op("save").isSuccess());
        Client approver = approval();
        assertTrue(approver.op("submit").isSuccess());
        assertEquals("B", Store.ref("hcdm_applybill", 5001L).getString("billstatus"));
        assertEquals(5001L, approver.value("billid"));
    }

    @Test
    void deletingRowsUpdatesTheTotals() {
        Client c = bill();
        ((EntryGrid) c.view().getControl("applybillent")).selectRows(1);
        c.op("deleteentry");
        assertEquals("1", label(c, "personnum"));
        assertEquals("10000", label(c, "totalamount"));
    }

    @Test
    void copyPointsTheSchemesAtTheirLatestVersion() {
        Client c = bill();
        c.op("copy");
        assertEquals(602L, id(c, "salaryadjscm", 0));
        assertEquals(602L, id(c, "entsalaryadjscm", 1));
    }
}
