/*
 * Tests for the salary standard edit page, which works as a step wizard whose current step is held
 * in the curpage field and shown on the tabap tab control. Before each test the record Store is
 * reset and reloaded from a JSON file. Each test then opens the page through Client, changes
 * values, runs operations, clicks controls or answers child forms. Assertions read back model
 * values, control state, messages and the records saved in Store. The static helpers open a
 * standard (directly or on a given tab), read row ids in order, read the saved record and reach
 * child forms. Any extra record a test needs, such as a parameter or a permission denial, must be
 * loaded into Store before the page is opened.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.cache.PageCache;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;

class SalaryStandardEditTest {

    @BeforeEach
    void load() throws Exception {
        // Clearing first keeps records that one test adds with Store.loadJson, such as a
        // data-volume parameter or a permission denial, from reaching the next test.
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/salarystandard.json"));
    }

    /**
     * Opens the saved standard with this id on the hcdm_salarystandard form; every later read and
     * action goes through the returned Client.
     */
    static Client std(long id) {
        return Client.open("hcdm_salarystandard", id);
    }

    /**
     * Switches the tab directly instead of running the next-page operation, so the test lands on
     * the design step (secondpage) or the analysis step (fourthpage) without that step's checks.
     */
    static Client page(long id, String tab) {
        Client c = std(id);
        ((Tab) c.view().getControl("tabap")).activeTab(tab);
        return c;
    }

    /**
     * Keeps row order, so comparing the result with a list also checks order; for example, ranks
     * picked as 403 then 401 must come back in that order.
     */
    static List<Long> ids(Client c, String entry, String field) {
        return c.rows(entry).stream().map(r -> r.getLong(field + ".id")).collect(Collectors.toList());
    }

    /**
     * Reads the saved record rather than the open page, so it only changes after an operation has
     * actually stored data.
     */
    static DynamicObject stored(long id) {
        return Store.ref("hcdm_salarystandard", id);
    }

    @Test
    void nextSavesTheChangedStepThenMovesOnAndLastMovesBack() {
        Client c = std(501).set("name", "新名称");
        // The next-page operation saves the changed step itself: the name reaches the store, yet
        // no save success message is shown.
        assertTrue(c.op("donothing_nextpage").isSuccess());
        assertEquals("新名称", stored(501).getString("name"));
        assertFalse(c.messages().contains("success: 保存成功。"));
        // curpage is held as a BigDecimal, hence intValue; the wizard moves from step 1 to step 2.
        assertEquals(2, ((BigDecimal) c.value("curpage")).intValue());
        assertEquals("secondpage", c.state("tabap", "activeTab"));
        assertTrue(c.visible("lastpage"));
        assertFalse(c.visible("bar_disable"));
        // Moving on also asks the client to scroll the content panel back to the top.
        assertEquals(List.of("conentpanel"), c.state("client", "panelScrollTop"));
        // Going back returns curpage to 1, and the back button is hidden again on the first step.
        c.op("donothing_lastpage");
        assertEquals(1, ((BigDecimal) c.value("curpage")).intValue());
        assertFalse(c.visible("lastpage"));
    }

    @Test
    void theBasicInfoStepOpensOnTabOneWithTheWizardLocked() {
        Client c = std(501);
        assertEquals("firstpage", c.state("tabap", "activeTab"));
        assertFalse(c.visible("hiddenap"));
        assertFalse(c.enabled("wizardap"));
        assertEquals(true, c.state("flexpanelap23", "collapse"));
        // The page narrows the amount property of its own view to scale 2, while the entity type
        // in EntityMetadataCache keeps scale 10, so the narrowing must stay local to this view.
        assertEquals(2, c.state("salarycountamount", "scale"));
        assertEquals(2, ((DecimalProp) c.view().getModel().getProperty("salarycountamount")).getScale());
        assertEquals(10, ((DecimalProp) EntityMetadataCache.getDataEntityType("hcdm_salarystandard").getProperty("salarycountamount")).getScale());
        // The summary counts the stored standard's two items, two grades and two ranks.
        assertEquals("共2个定调薪项目、2薪等、2薪档。", c.value("basesum"));
        // Filling basesum and the display state at load time must not mark the model as changed.
        assertFalse(c.view().getModel().getDataChanged());
    }

    @Test
    void aLockedPageRefusesRequestsWhileSaveAndCalculateRuns() {
        FormShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_salarystandard");
        p.setPageId("locked-page");
        // The calculation lock is a page-cache entry keyed by the page id, so it has to be put
        // before the page with that id is opened.
        new PageCache("locked-page").put("calcLockPage", "true");
        KDBizException e = assertThrows(KDBizException.class, () -> Client.open(p));
        assertEquals("保存并计算中，请稍后再试。", e.getMessage());
    }

    @Test
    void aNewCurrencySetsItsPrecisionAndALowerPrecisionRoundsAndRecalculates() {
        Client c = std(501).set("salarycountamount", new BigDecimal("10.46"));
        // Currency 2 brings precision 1010, which has zero digits: 10.46 becomes 10, the field's
        // scale becomes 0, and the first data row is recalculated to 1000, which is 10 times that
        // row's count of 100.
        c.set("currency", 2L);
        assertEquals(1010L, ((DynamicObject) c.value("amtprecision")).getLong("id"));
        assertEquals(new BigDecimal("10"), c.value("salarycountamount"));
        assertEquals(0, c.state("salarycountamount", "scale"));
        assertEquals(new BigDecimal("1000"), c.rows("salarystddata_a").get(0).getBigDecimal("amount"));
    }

    @Test
    void theFrequencyLookupOffersTheCountrysAndTheCommonFrequencies() {
        Client c = std(501);
        // The lookup on row 0 offers frequencies 11 and 12 for the standard's country.
        assertEquals(List.of(11L, 12L), c.f7("frequency", 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        Client fresh = Client.open("hcdm_salarystandard");
        // A new standard has no country yet, so the lookup does not open and a tip asks for the
        // country instead.
        assertNull(fresh.f7("frequency", 0));
        assertEquals("tip: 请填写基本信息中的“国家/地区”。", fresh.lastMessage());
    }

    @Test
    void changingTheCountryListsWhatGoesAndClearsItOnConfirm() {
        Client c = std(501).set("country", 2L);
        // The country change opens a confirmation child whose details list every item, grade, rank
        // and contrast row that depends on the old country.
        Client confirm = c.child();
        assertEquals("更改或删除国家/地区，相关数据将被清空。", confirm.view().getFormShowParameter().getCustomParam("message"));
        assertEquals(List.of("第二步设计标准表-定调薪项目：岗位工资", "第二步设计标准表-薪等:二等", "第二步设计标准表-薪档:二档",
            "第三步对照属性-职级：P1", "第三步对照属性-第1行:对应的薪等薪档数据将被清空。"),
            confirm.view().getFormShowParameter().getCustomParam("details"));
        // Closing with true confirms the change; the new country stays, the frequency is cleared
        // and only the first item, grade and rank survive.
        confirm.close(true);
        assertEquals(2L, ((DynamicObject) c.value("country")).getLong("id"));
        assertNull(c.value("frequency"));
        assertEquals(List.of(201L), ids(c, "salarystditem", "salaryitem"));
        assertEquals(List.of(301L), ids(c, "gradeentry", "grade"));
        assertEquals(List.of(401L), ids(c, "rankentry", "rank"));
        assertEquals(1, c.rows("salarystddata_a").size());
        // The contrast row keeps only its remaining entry, and its grade-rank range text is
        // emptied.
        assertEquals("{\"601\":[802]}", c.rows("contrastsumdata").get(0).getString("contrastdata"));
        assertEquals("", c.rows("contrastsumdata").get(0).getString("graderankrange"));
    }

    @Test
    void cancellingTheCountryChangeRestoresTheOldCountry() {
        Client c = std(501).set("country", 2L);
        // Closing with false rolls the country back to 1 and leaves both items in place.
        c.child().close(false);
        assertEquals(1L, ((DynamicObject) c.value("country")).getLong("id"));
        assertEquals(2, c.rows("salarystditem").size());
    }

    @Test
    void aCountryChangeThatLosesNothingAppliesAtOnceAndClearsTheFrequency() {
        Client c = std(502).set("country", 2L);
        // Standard 502 has nothing the country change would remove, so no confirmation child opens
        // and the frequency is cleared at once.
        assertNull(c.child());
        assertNull(c.value("frequency"));
    }

    @Test
    void theChangeOfAStandardNeedsALicenceAndBeginsOnStepOne() {
        Client c = page(502, "secondpage");
        // The change operation fails here, but the page still returns to step 1 and locks the
        // number and the country.
        assertFalse(c.op("change").isSuccess());
        assertEquals(1, ((BigDecimal) c.value("curpage")).intValue());
        assertFalse(c.enabled("number"));
        assertFalse(c.enabled("country"));
    }

    /**
     * Collects the ids of the rows a list client shows, in list order.
     */
    static List<Long> listIds(Client list) {
        return list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void nextFromTheDesignAsksToContinuePastBlanksAndMovesOnWhenTheUserDoes() {
        Client c = page(501, "secondpage");
        // While the confirmation is open, the next operation reports failure and bar_disable stays
        // visible so the wizard cannot be used.
        assertFalse(c.op("donothing_nextpage").isSuccess());
        Client confirm = c.child();
        assertEquals("swc_operationconfirm", confirm.view().getFormShowParameter().getFormId());
        assertEquals("标准表设置存在未填写内容，是否继续？", confirm.view().getFormShowParameter().getCustomParam("message"));
        assertTrue(c.visible("bar_disable"));
        confirm.close(true);
        // After OK, the page's current child has no message parameter, and the bar is hidden
        // again.
        assertNull(c.child().view().getFormShowParameter().getCustomParam("message"));
        assertFalse(c.visible("bar_disable"));
    }

    @Test
    void nextFromAnIncompleteDesignShowsWhatIsMissingAndStays() {
        Client c = Client.open("hcdm_salarystandard").set("number", "STD-09");
        ((Tab) c.view().getControl("tabap")).activeTab("secondpage");
        // A new standard with no design cannot move on; the message names its number and the page
        // stays on step 2.
        assertFalse(c.op("donothing_nextpage").isSuccess());
        assertEquals("“STD-09”有内容未按要求填写。", c.child().view().getFormShowParameter().getCustomParam("message"));
        assertEquals(2, ((BigDecimal) c.value("curpage")).intValue());
        Client one = page(501, "secondpage").set("salarycountamount", null);
        // Emptying the point value makes save fail with a tip that asks for it.
        assertFalse(one.op("save").isSuccess());
        assertEquals("tip: 请填写薪点值。", one.lastMessage());
    }

    @Test
    void saveKeepsTheGradeRankSequenceAndSubmitAndUnsubmitMoveTheStatus() {
        Client c = std(501);
        c.op("save");
        assertEquals("success: 保存成功。", c.lastMessage());
        // Saving stores each grade and rank id with its 1-based position, here 301→1, 302→2,
        // 401→1, 402→2.
        assertEquals("{\"grade\":{\"301\":1,\"302\":2},\"rank\":{\"401\":1,\"402\":2}}", stored(501).getString("graderankseqmap"));
        c.set("name", "x");
        c.op("submit");
        // Submitting moves the stored status to B and leaves the model marked unchanged, even
        // after the name was edited first.
        assertEquals("B", stored(501).getString("status"));
        assertFalse(c.view().getModel().getDataChanged());
        c.op("unsubmit");
        // Unsubmitting puts the page back into ADDNEW status.
        assertEquals(OperationStatus.ADDNEW, c.view().getFormShowParameter().getStatus());
    }

    @Test
    void theDesignStepShowsTheItemsTheUnitAndTheDisplaySettings() {
        Client c = page(501, "secondpage");
        // The unit label joins the currency name and the frequency.
        assertEquals("人民币/月", c.value("monetarycurunit"));
        assertEquals(true, c.state("baseinfocfgap", "collapse"));
        Client empty = Client.open("hcdm_salarystandard");
        ((Tab) empty.view().getControl("tabap")).activeTab("secondpage");
        // The basic-info panel is collapsed for a standard that already has a design and left open
        // for an empty one.
        assertEquals(false, empty.state("baseinfocfgap", "collapse"));
        // The item panel shows one label per item of the standard, two here.
        List<?> labels = (List<?>) c.state("salaryitemflex", "items");
        assertEquals(2, labels.size());
        Client setting = c.child();
        assertEquals("hcdm_standardsettingform", setting.view().getFormShowParameter().getFormId());
        // Opening the design step also opens the display-settings form, with its tips parameter
        // set to "1" for this standard.
        assertEquals("1", setting.view().getFormShowParameter().getCustomParam("salary_std_type_to_tips"));
    }

    @Test
    void droppingAnItemInThePickerAsksAndThenRemovesItsData() {
        Client c = page(501, "secondpage");
        c.op("donothing_addsalaryitem");
        Client picker = c.child();
        assertEquals("hsbs_standarditemf7list", picker.view().getFormShowParameter().getFormId());
        assertEquals(List.of(201L, 202L, 203L), listIds(picker));
        // Picking 201 and 203 leaves 202 out, which counts as a removal and needs a confirmation.
        picker.pick(201, 203);
        assertEquals("confirm: 删除定调薪项目，将同步删除对应标准表已填充的数据，是否继续？", c.lastMessage());
        c.answer(MessageBoxResult.OK);
        assertEquals(List.of(201L, 203L), ids(c, "salarystditem", "salaryitem"));
        // After OK, the data rows that belonged to 202 are gone, leaving one row; the summary
        // still counts two items.
        assertEquals(1, c.rows("salarystddata_a").size());
        assertEquals("共2个定调薪项目、2薪等、2薪档。", c.value("basesum"));
    }

    @Test
    void addingGradesNeedsNoConfirmAndDroppingThemDoes() {
        Client c = page(501, "secondpage");
        c.click("setsalarygrade");
        // A pick that only adds grade 303 is applied at once and raises salarygradecount to 3.
        c.child().pick(301, 302, 303);
        assertEquals(List.of(301L, 302L, 303L), ids(c, "gradeentry", "grade"));
        assertEquals(3, c.value("salarygradecount"));
        c.click("setsalarygrade");
        c.child().pick(303, 301);
        // A later pick without 302 asks for confirmation; Cancel keeps all three grades.
        c.answer(MessageBoxResult.Cancel);
        assertEquals(3, c.rows("gradeentry").size());
    }

    @Test
    void ranksFollowThePickOrderAndTakeTheirDataWithThem() {
        Client c = page(501, "secondpage");
        c.click("setsalaryrank");
        c.child().pick(403, 401);
        assertEquals("confirm: 删除薪档，将同步删除对应标准表已填充的数据，确认继续？", c.lastMessage());
        // Yes is accepted as a confirmation here, just as OK is for items.
        c.answer(MessageBoxResult.Yes);
        assertEquals(List.of(403L, 401L), ids(c, "rankentry", "rank"));
        assertEquals(1, c.rows("salarystddata_a").size());
    }

    @Test
    void aPickBeyondTheDataVolumeLimitIsRefused() {
        // Caps items × grades × ranks at 8; with two items and two ranks this leaves room for at
        // most 8 / (2 × 2) = 2 grades.
        Store.loadJson("{\"hsbs_stdtableparam\": [{\"id\": 1, \"step2num\": 8}]}");
        Client c = page(501, "secondpage");
        c.click("setsalarygrade");
        c.child().pick(301, 302, 303);
        assertEquals("tip: 领域参数中最大限制数据量定调薪项目x薪等x薪档为【8】，当前可选择【2】个薪等。", c.lastMessage());
        // The over-limit pick of three grades is refused as a whole, so the two stored grades
        // stay.
        assertEquals(2, c.rows("gradeentry").size());
    }

    @Test
    void turningRanksOffKeepsOnlySpecialRanksAndDropsTheirData() {
        // Turning ranks off empties the rank entry, sets each item's rank range to "0", drops all
        // data rows and removes ranks from the summary.
        Client c = page(501, "secondpage").set("isusesalaryrank", false);
        assertEquals(List.of(), ids(c, "rankentry", "rank"));
        assertEquals("0", c.rows("salarystditem").get(0).getString("userankrange"));
        assertEquals(0, c.rows("salarystddata_a").size());
        assertEquals("共2个定调薪项目、2薪等。", c.value("basesum"));
        assertFalse(c.visible("salaryrankinfoflex"));
    }

    @Test
    void aNewSalaryCountAmountRecalculatesTheTable() {
        Client c = page(501, "secondpage").set("salarycountamount", new BigDecimal("12.5"));
        // The new point value 12.5 times the first row's count of 100 gives 1250.00 at scale 2.
        assertEquals(new BigDecimal("1250.00"), c.rows("salarystddata_a").get(0).getBigDecimal("amount"));
    }

    @Test
    void switchingTheTypeClearsTheTableOnOkAndRestoresItOnCancel() {
        Client c = page(501, "secondpage").set("type", "2");
        assertEquals("confirm: 切换类型，将同步删除对应标准表已填充的数据，确认继续？", c.lastMessage());
        // Cancel puts the old type "1" back.
        c.answer(MessageBoxResult.Cancel);
        assertEquals("1", c.value("type"));
        c.set("type", "2").answer(MessageBoxResult.OK);
        // OK clears the items and ranks, turns ranks back on and hides the point panel.
        assertEquals(0, c.rows("salarystditem").size());
        assertEquals(0, c.rows("rankentry").size());
        assertEquals(true, c.value("isusesalaryrank"));
        assertFalse(c.visible("pointap"));
    }

    @Test
    void saveAndCalculateNeedsItemsAndGradesAndRecalculatesWithoutSaving() {
        Client empty = Client.open("hcdm_salarystandard");
        // Save-and-calculate is refused when no items or grades are set.
        assertFalse(empty.op("donothing_calcandsave").isSuccess());
        assertEquals("error: 请先设置定调薪项目和薪等。", empty.lastMessage());
        Client c = page(501, "secondpage");
        c.rows("salarystddata_a").get(0).set("salarycount", new BigDecimal(7));
        assertTrue(c.op("donothing_calcandsave").isSuccess());
        // The row is recalculated on the page as 7 × 10 = 70.00, while the saved amount stays
        // 1000, so this operation does not store.
        assertEquals(new BigDecimal("70.00"), c.rows("salarystddata_a").get(0).getBigDecimal("amount"));
        assertEquals(new BigDecimal(1000), stored(501).getDynamicObjectCollection("salarystddata_a").get(0).getBigDecimal("amount"));
    }

    @Test
    void theAnalysisStepShowsTheQueryViewThenTheChartOrTheTable() {
        Client c = page(502, "fourthpage");
        // The analysis step first shows the query view as a child form, with the list grid hidden.
        assertEquals("hcdm_contrastqueryview", c.child().view().getFormShowParameter().getFormId());
        assertFalse(c.visible("contrastgridflex1"));
        c.click("icon_special");
        // The special icon opens the chart form.
        assertEquals("hcdm_salarycountchar", c.child().view().getFormShowParameter().getFormId());
        c.click("icon_list");
        assertTrue(c.visible("contrastgridflex1"));
        // The list icon shows the grid panel and opens the table child inside it.
        assertEquals("contrastgridflex1", c.child().view().getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void leavingTheAnalysisStepForgetsUnsavedChanges() {
        // Closing the page on the analysis step leaves the model marked unchanged, so no
        // unsaved-changes state stays behind.
        Client c = page(502, "fourthpage").set("name", "x");
        c.view().close();
        assertFalse(c.view().getModel().getDataChanged());
    }

    /**
     * The settings form is the child that the design step opens first.
     */
    static Client setting(long id) {
        return page(id, "secondpage").child();
    }

    static int displayset(Client c, String property) {
        // Finds the first display row for the property and returns its value; get throws if no row
        // has that property.
        return c.rows("displayset").stream().filter(r -> property.equals(r.getString("displayproperty"))).findFirst().get().getInt("displaypropertyval");
    }

    @Test
    void theDisplaySettingsOfASalaryCountTableOfferTheCountBoxAndNoCalculationMethod() {
        Client s = setting(501);
        // For standard 501 the count box starts unchecked, ranks sort as "1", the calculation
        // panel is hidden and the grid view is opened inside the settings form.
        assertEquals(false, s.value("show_salary_count"));
        assertEquals("1", s.value("salary_rank_sort"));
        assertTrue(s.visible("settingap"));
        assertFalse(s.visible("calcap"));
        assertTrue(s.visible("flexpanelap1"));
        assertFalse(s.visible("flexpanelap22"));
        assertEquals("hcdm_salarystdgridview", s.child().view().getFormShowParameter().getFormId());
    }

    @Test
    void theDisplaySettingsOfABroadbandTableShowTheLockedCalculationMethodAndTheTips() {
        Client s = setting(502);
        // For standard 502 the settings model has no count property at all, and the calculation
        // panel is shown but disabled.
        assertNull(s.view().getModel().getProperty("show_salary_count"));
        assertTrue(s.visible("calcap"));
        assertFalse(s.enabled("calcap"));
        assertFalse(s.visible("flexpanelap1"));
        assertTrue(s.visible("flexpanelap22"));
        // The tips panel is left expanded for this table.
        assertEquals(false, s.state("tipscontentap", "collapse"));
    }

    @Test
    void aDisplayChangeGoesToTheMainPage() {
        Client c = page(501, "secondpage");
        Client s = c.child().set("salary_rank_sort", "2").set("show_salary_count", true);
        // Changes made in the settings child are written to the display rows of the main page:
        // rank sort 2 and count-only 1; the grid view is reopened.
        assertEquals(2, displayset(c, "displaySalaryRankSort"));
        assertEquals(1, displayset(c, "displayOnlySalaryCount"));
        assertEquals("hcdm_salarystdgridview", s.child().view().getFormShowParameter().getFormId());
    }

    @Test
    void aCalculationMethodNeedingSpecialRanksNamesTheMissingOnes() {
        Client c = page(502, "secondpage");
        Client s = c.child().set("calcmethod", "3");
        // The calculation method chosen in the settings form is copied to the main page at once.
        assertEquals("3", c.value("calcmethod"));
        assertEquals("tip: 高级设置中未配置辅助档：中位值、档差，请先在高级设置中配置。", s.lastMessage());
        c.rows("salarystditem").get(0).set("itemisusespecialrank", true);
        // Giving item 0 the special rank 1010 leaves a different missing rank, so method 2 gets
        // its own tip.
        c.view().getModel().setValue("itemusespecialrank", new Object[] {1010L}, 0);
        s.set("calcmethod", "2");
        assertEquals("tip: 高级设置中未配置辅助档：幅宽，请先在高级设置中配置。", s.lastMessage());
    }

    @Test
    void theMainPageRefreshesTheSettingsGridAfterARecalculation() {
        Client c = page(501, "secondpage");
        Client s = c.child();
        int grids = s.view().getChildren().size();
        c.set("salarycountamount", new BigDecimal(11));
        // A recalculation on the main page adds one more child grid to the settings form while it
        // stays visible.
        assertEquals(grids + 1, s.view().getChildren().size());
        assertTrue(s.visible("settingap"));
    }

    /**
     * Clicks the item-properties button and returns the form it opens.
     */
    static Client itemProps(Client c) {
        c.click("setsalaryitemprop");
        return c.child();
    }

    @Test
    void theItemPropertiesOpenWithTheItemsOfTheStandard() {
        Client p = itemProps(page(501, "secondpage"));
        assertEquals("hcdm_stditemprop", p.view().getFormShowParameter().getFormId());
        assertEquals(List.of(201L, 202L), ids(p, "entryentity", "stditem"));
        // Row 0 starts with rank range "1" and counts on, so its standard-rank field is locked.
        assertEquals("1", p.value("rankrange", 0));
        assertEquals(true, p.value("isusecount", 0));
        assertTrue(p.visible("isusecount"));
        assertFalse(p.enabled("stdrank#0"));
        // The rank-range column is set to dynamic options on the grid.
        assertArrayEquals(new Object[] {"rankrange", "isDynamicOption", true}, (Object[]) p.state("entryentity", "setColEditorProp"));
        EntryGrid grid = p.view().getControl("entryentity");
        // With ranks on, no options are packed for row 0; with ranks off only "0" is offered.
        assertNull(grid.packageData(p.view().getControl("rankrange"), 0));
        Client noRanks = itemProps(page(501, "secondpage").set("isusesalaryrank", false));
        List<Object> options = ((EntryGrid) noRanks.view().getControl("entryentity")).packageData(noRanks.view().getControl("rankrange"), 0);
        assertEquals(List.of("0"), options.stream().map(o -> ((ComboItem) o).getValue()).collect(Collectors.toList()));
    }

    @Test
    void viewingTheItemPropertiesReturnsNothing() {
        Client c = page(501, "secondpage");
        c.click("viewsalaryitemprop");
        assertEquals(OperationStatus.VIEW, c.child().view().getFormShowParameter().getStatus());
        // The view-only form is opened with no close callback, so closing it returns nothing to
        // the page.
        assertNull(c.child().view().getFormShowParameter().getCloseCallBack());
    }

    @Test
    void anAppointedRankRangeOpensTheStandardRanksOfTheTable() {
        // Rank range "2" unlocks row 0's standard ranks, and the lookup offers the table's ranks
        // 401 and 402.
        Client p = itemProps(page(501, "secondpage")).set("rankrange", 0, "2");
        assertTrue(p.enabled("stdrank#0"));
        assertEquals(List.of(401L, 402L), listIds(p.f7("stdrank", 0)));
        // Going back to range "1" locks the field and empties the ranks that were chosen.
        p.set("stdrank", 0, new Object[] {401L}).set("rankrange", 0, "1");
        assertFalse(p.enabled("stdrank#0"));
        assertEquals(0, p.rows("entryentity").get(0).getDynamicObjectCollection("stdrank").size());
    }

    @Test
    void specialRanksComeFromTheSpecialRankPickerWithinTheLimit() {
        // Turning special ranks on unlocks row 0's special-rank field, and its picker offers 1010,
        // 1020 and 1030.
        Client p = itemProps(page(501, "secondpage")).set("isusespecialrank", 0, true);
        assertTrue(p.enabled("specialrank#0"));
        Client picker = p.f7("specialrank", 0);
        assertEquals("hsbs_standarditemf7list", picker.view().getFormShowParameter().getFormId());
        assertEquals(List.of(1010L, 1020L, 1030L), listIds(picker));
        // With the cap at 12 and two items, two grades and two ranks, only one special rank fits:
        // 2 × 2 × (2 + 1) = 12; choosing two is refused and leaves the field empty.
        Store.loadJson("{\"hsbs_stdtableparam\": [{\"id\": 1, \"step2num\": 12}]}");
        p.set("specialrank", 0, new Object[] {1010L, 1020L});
        assertEquals("tip: 领域参数中最大限制数据量定调薪项目x薪等x薪档为【12】，当前可选择【1】个辅助档。", p.lastMessage());
        assertEquals(0, p.rows("entryentity").get(0).getDynamicObjectCollection("specialrank").size());
        p.set("isusespecialrank", 0, false);
        assertFalse(p.enabled("specialrank#0"));
    }

    @Test
    void anAuxiliaryItemIsAddedFromThePickerWithoutTheItemsAlreadyThere() {
        Client p = itemProps(page(501, "secondpage"));
        p.op("add_special_item");
        Client picker = p.child();
        // The auxiliary picker offers only 1020.
        assertEquals(List.of(1020L), listIds(picker));
        picker.pick(1020);
        assertEquals(List.of(201L, 202L, 1020L), ids(p, "entryentity", "stditem"));
        assertEquals("薪酬合计", p.rows("entryentity").get(2).getString("stditem.name"));
        assertEquals("1", p.value("rankrange", 2));
        // The new row gets rank range "1" with its special rank and count settings locked.
        assertFalse(p.enabled("specialrank#2"));
        assertFalse(p.enabled("isusecount#2"));
    }

    @Test
    void deletingAnItemRowAsksFirst() {
        Client p = itemProps(page(501, "secondpage"));
        ((EntryGrid) p.view().getControl("entryentity")).selectRows(1);
        assertFalse(p.op("deleteentry").isSuccess());
        assertEquals("confirm: 删除定调薪项目，会将已设置的薪酬标准及对照属性数据删除，确认是否删除？", p.lastMessage());
        p.answer(MessageBoxResult.OK);
        assertEquals(List.of(201L), ids(p, "entryentity", "stditem"));
    }

    @Test
    void confirmingTheItemPropertiesWritesThemToTheStandard() {
        Client c = page(501, "secondpage");
        Client p = itemProps(c).set("rankrange", 1, "2").set("stdrank", 1, new Object[] {402L});
        p.op("donothing_sure");
        // Confirming closes the form, and the page's current child no longer carries the item
        // parameter.
        assertNull(c.child().view().getFormShowParameter().getCustomParam("allSelectItemInfo"));
        DynamicObject item = c.rows("salarystditem").get(1);
        assertEquals("2", item.getString("userankrange"));
        // Row 1's rank range "2" and its rank 402 are written to the standard's item row.
        assertEquals(402L, item.getDynamicObjectCollection("itemuserank").get(0).getLong("fbasedataid_id"));
    }

    @Test
    void theItemPropertiesRefuseAnAppointedRangeWithoutRanksAndATableWithoutCounts() {
        Client p = itemProps(page(501, "secondpage")).set("rankrange", 0, "2");
        // The checks run in this order: appointed ranges need ranks, at least one item must use
        // counts, and at least one item must use ranks.
        assertFalse(p.op("donothing_sure").isSuccess());
        assertEquals("error: 薪档范围为指定薪档，薪档必填。", p.lastMessage());
        p.set("rankrange", 0, "1").set("isusecount", 0, false);
        assertFalse(p.op("donothing_sure").isSuccess());
        assertEquals("error: 薪点设置为必填，需有一个定调薪项目使用薪点。", p.lastMessage());
        p.set("rankrange", 0, "0").set("rankrange", 1, "0");
        p.op("donothing_sure");
        assertEquals("error: 薪档设置为必填，薪档范围需有一个定调薪项目使用薪档。", p.lastMessage());
    }

    @Test
    void aHistoryPageGetsItsOwnStepButtonsAndLocksTheCountry() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_salarystandard");
        p.setPkId(502L);
        p.setCustomParam("ishispage", true);
        Client c = Client.open(p);
        // A history page replaces the toolbar with its own buttons, in this order, and locks
        // country and frequency.
        List<?> items = (List<?>) c.state("tbmain", "items");
        assertEquals(List.of("lastpage", "nextpage", "tblclosehisnew"), items.stream().map(i -> ((java.util.Map<?, ?>) i).get("id")).collect(Collectors.toList()));
        assertFalse(c.enabled("country"));
        assertFalse(c.enabled("frequency"));
    }

    @Test
    void withoutTheAttachmentPermissionTheAttachmentsStayEmpty() {
        // The denial row removes the attachment permission for user 1, so the panel data for 501
        // is an empty list.
        Store.loadJson("{\"perm_deny\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_salarystandard\", \"permitem\": \"2NJ6+I0X0CJ8\"}]}");
        assertEquals(List.of(), std(501).state("attachmentpanelap1", "data"));
        Store.clear();
        Store.loadJson("{\"hcdm_salarystandard\": [{\"id\": 9}]}");
        // A standard with no attachments leaves the panel data null instead.
        assertNull(std(9).state("attachmentpanelap1", "data"));
    }

    @Test
    void aConfirmedChangeHidesSaveAndTheOldClose() {
        Client c = std(501);
        // After a confirmed change, both the save button and the old history close button are
        // hidden.
        assertTrue(c.op("confirmchange").isSuccess());
        assertFalse(c.visible("bar_save"));
        assertFalse(c.visible("tblclosehis"));
    }

    @Test
    void submittingTheDesignRedrawsItsSettings() {
        Client c = page(501, "secondpage");
        int children = c.view().getChildren().size();
        assertTrue(c.op("submit").isSuccess());
        // Submitting from the design step adds one child and reopens the settings form.
        assertEquals(children + 1, c.view().getChildren().size());
        assertEquals("hcdm_standardsettingform", c.child().view().getFormShowParameter().getFormId());
    }

    @Test
    void turningSalaryCountsOffTakesThemFromTheItemsAndTheDisplay() {
        // Turning counts off clears each item's count flag, sets the count-only display to -1 and
        // hides the count panel.
        Client c = page(501, "secondpage").set("isusesalarycount", false);
        assertEquals(false, c.rows("salarystditem").get(0).get("itemisusesalarycount"));
        assertEquals(-1, displayset(c, "displayOnlySalaryCount"));
        assertFalse(c.visible("salarysetcountflex"));
    }

    @Test
    void leavingTheBasicInfoStepClearsTheMarksOfTechnicalFields() {
        Client c = std(501);
        DynamicObject data = c.view().getModel().getDataEntity();
        // The set of changed fields is seeded with two technical fields and one real one.
        BizChangedHelper.operateBizChangedSet(data, List.of("basesum", "curpage", "name"), BizChangedHelper.OperateEnum.ADD);
        c.view().close();
        // Closing the page removes basesum and curpage and keeps only name.
        assertEquals(java.util.Set.of("name"), data.get("bizchangedset"));
    }

    @Test
    void aPreviewOpenedFromTheDesignMovesWithoutSaving() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_salarystandard");
        p.setPkId(501L);
        // The preview flag opens the standard with the wizard enabled.
        p.setCustomParam("tempPageStatusView", "1");
        Client c = Client.open(p).set("name", "x");
        assertTrue(c.enabled("wizardap"));
        c.op("donothing_nextpage");
        assertEquals(2, ((BigDecimal) c.value("curpage")).intValue());
        // Moving to step 2 in the preview saves nothing, so the stored name is unchanged.
        assertEquals("薪点表", stored(501).getString("name"));
    }
}
