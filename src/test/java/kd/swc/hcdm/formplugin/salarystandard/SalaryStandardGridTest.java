/*
 * Drives the salary standard form and the forms it opens through a Client over a Store that is
 * reloaded from a JSON fixture before every test. Tests open standard 501 or 502 on a wizard tab
 * and then walk the child forms that tab opens. The secondpage tab leads to the standard grid,
 * thirdpage to the contrast grid and fourthpage to the chart and comparison views. Some tests add
 * Store rows with loadJson, such as parameters or permission denials, before the action that reads
 * them. Import and export tests write real .xlsx files to temp paths and edit them with Apache POI
 * between download and upload.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class SalaryStandardGridTest {

    /**
     * Runs before every test; clearing first means rows added by one test's loadJson calls never
     * reach the next test.
     */
    @BeforeEach
    void load() throws Exception {
        Store.clear();
        // The path is relative, so tests must run with the project root as the working directory.
        Store.loadFile(Paths.get("src/test/resources/salarystandardgrid.json"));
    }

    /**
     * Most tests depend on the tab being active, because their assertions read child forms and
     * entry state that exist only once that step is shown.
     */
    static Client page(long id, String tab) {
        Client c = Client.open("hcdm_salarystandard", id);
        ((Tab) c.view().getControl("tabap")).activeTab(tab);
        return c;
    }

    /**
     * Reads the referenced base-data id through "<field>.id" for each row, in row order, so
     * callers can compare the order of picked values as well as the values themselves.
     */
    static List<Long> ids(Client c, String entry, String field) {
        return c.rows(entry).stream().map(r -> r.getLong(field + ".id")).collect(Collectors.toList());
    }

    /**
     * Used throughout to check which form a parent opened, since a child is found by position
     * rather than by form id.
     */
    static String formId(Client c) {
        return c.view().getFormShowParameter().getFormId();
    }

    @Test
    void theContrastStepDrawsThePropertiesAndOpensTheContrastGrid() {
        // In the fixture, standard 501 has one contrast property and one summary row, so the flex
        // draws one item and the first row's sumrowindex starts at zero.
        Client c = page(501, "thirdpage");
        assertEquals(1, ((List<?>) c.state("contrastpsflex", "items")).size());
        assertEquals(0, c.rows("contrastsumdata").get(0).getInt("sumrowindex"));
        assertEquals("hcdm_contrastsetgridview", formId(c.child()));
        // The contrast grid is embedded in the page's contrastsetflex container rather than opened
        // as a separate window.
        assertEquals("contrastsetflex", c.child().view().getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void addingAContrastPropertyNeedsNoConfirmAndDroppingOneClearsItsValues() {
        Client c = page(501, "thirdpage");
        // Opens the contrast property F7 list; picking 601 then 602 appends them to contrastps in
        // pick order.
        c.op("donothing_addcontrastps");
        Client f7 = c.child();
        assertEquals("hcdm_contrastpropf7list", formId(f7));
        f7.pick(601, 602);
        assertEquals(List.of(601L, 602L), ids(c, "contrastps", "propconfig"));
        // Re-picking only 602 drops 601. Dropping a property asks for confirmation before its
        // column and values go, while adding never asks.
        c.op("donothing_addcontrastps");
        c.child().pick(602);
        assertEquals("confirm: 删除后，对应属性列及所填充的属性值将同步删除，确认继续？", c.lastMessage());
        c.answer(MessageBoxResult.OK);
        assertEquals(List.of(602L), ids(c, "contrastps", "propconfig"));
        // After OK, the summary row keeps the "601" key but with an empty value list, so the
        // dropped property's values are cleared rather than left behind.
        assertEquals("{\"601\":[]}", c.rows("contrastsumdata").get(0).getString("contrastdata"));
    }

    @Test
    void moreContrastPropertiesThanTheParameterAllowsAreRefused() {
        // A parameter row with step3confnum 1 caps the number of contrast properties; both numbers
        // in the tip are 1 because nothing is picked yet.
        Store.loadJson("{\"hsbs_stdtableparam\": [{\"id\": 1, \"step3confnum\": 1}]}");
        Client c = page(501, "thirdpage");
        c.op("donothing_addcontrastps");
        c.child().pick(601, 602);
        assertEquals("tip: 领域参数中最大对照属性个数限制【1】个，当前可选择【1】个对照属性。", c.lastMessage());
        // Only the first picked id is kept when the pick goes over the cap.
        assertEquals(List.of(601L), ids(c, "contrastps", "propconfig"));
    }

    @Test
    void savingTheContrastStepNeedsARangeForEveryFilledRow() {
        Client c = page(501, "thirdpage");
        // An empty JSON array means the row has no grade/rank range. The tip names row 1 because
        // it counts from one while the entry index is zero.
        c.rows("contrastsumdata").get(0).set("rangecode", "[]");
        assertFalse(c.op("save").isSuccess());
        assertEquals("tip: 对照数据第1行未设置薪等薪档范围。", c.lastMessage());
    }

    @Test
    void savingTheContrastStepMergesRowsWithTheSameValues() {
        Client c = page(501, "thirdpage");
        // The new row holds the same values as row 0 (801, 802) in reverse order. Save treats the
        // value sets as equal regardless of order.
        c.view().getModel().getEntryEntity("contrastsumdata").addNew().set("contrastdata", "{\"601\": [802, 801]}");
        c.rows("contrastsumdata").get(1).set("rangecode", "[{\"gradeId\": 302, \"rankId\": 402}]");
        assertTrue(c.op("save").isSuccess());
        assertEquals(1, c.rows("contrastsumdata").size());
        // The merged row's range is the union of both rows' ranges: row 0 had 301/401 and row 1
        // had 302/402.
        assertEquals("[{\"gradeId\":301,\"rankId\":401},{\"gradeId\":302,\"rankId\":402}]", c.rows("contrastsumdata").get(0).getString("rangecode"));
    }

    @Test
    void nextFromTheContrastStepAsksToContinuePastUnfilledValues() {
        Client c = page(501, "thirdpage");
        // Adding 602 leaves the existing row without a 602 value, which is the unfilled content
        // that next page checks for.
        c.op("donothing_addcontrastps");
        c.child().pick(601, 602);
        // The first next-page call fails and opens a confirm child form instead of moving on. Its
        // text is passed as the "message" custom parameter.
        assertFalse(c.op("donothing_nextpage").isSuccess());
        Client confirm = c.child();
        assertEquals("设置对照关系存在未填写内容，确认是否继续？", confirm.view().getFormShowParameter().getCustomParam("message"));
        confirm.close(true);
        // Closing the confirm with true carries on to step 4; curpage is held as a BigDecimal.
        assertEquals(4, ((BigDecimal) c.value("curpage")).intValue());
    }

    /**
     * The standard grid sits two levels below the standard page: the page's child form is the one
     * that opens the grid.
     */
    static Client grid(Client std) {
        return std.child().child();
    }

    @Test
    void theStandardGridShowsARowPerGradeWithAColumnPerItemRankAndSalaryPoints() {
        // Column keys follow the pattern <prefix>_<item>_<rank>_<suffix>. Item 201 has both salary
        // point (_c) and amount (_a) columns per rank, while item 202 has amount columns only.
        Client c = page(501, "secondpage");
        Client g = grid(c);
        assertEquals("hcdm_salarystdgridview", formId(g));
        assertEquals(List.of("一等", "二等"), g.rows("entryentity").stream().map(r -> r.getString("dgff_textfield_2_grade")).collect(Collectors.toList()));
        // Fixture row for grade one, item 201, rank 401 has 100 salary points and amount 1000.00,
        // so one point is worth 10 in these tests.
        assertEquals(new BigDecimal("1000.00"), g.rows("entryentity").get(0).get("dgdf_amount_201_401_a"));
        assertEquals(new BigDecimal("100"), g.rows("entryentity").get(0).getBigDecimal("dgdf_decimal_201_401_c"));
        assertEquals(new BigDecimal("2500.00"), g.rows("entryentity").get(1).get("dgdf_amount_202_402_a"));
        assertEquals(List.of("dgff_textfield_2_grade", "dgdf_decimal_201_401_c", "dgdf_amount_201_401_a", "dgdf_decimal_201_402_c", "dgdf_amount_201_402_a",
            "dgdf_amount_202_401_a", "dgdf_amount_202_402_a"), g.state("entryentity", "columns"));
        assertEquals("人民币/月", g.value("currencyamountstr"));
        assertTrue(g.visible("calcandsave"));
        // Turns off the platform's automatic row adding when rows are set by number, so the grid
        // stays at one row per grade.
        assertEquals("false", g.view().getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
    }

    @Test
    void salaryPointsTypedInTheGridGiveTheAmountAndReachTheStandard() {
        Client c = page(501, "secondpage");
        // Setting 20 points gives 20 × 10 = 200.00 in the amount column. The main page's first
        // standard data row receives both the amount and the point count.
        Client g = grid(c).set("dgdf_decimal_201_401_c", 0, new BigDecimal("20"));
        assertEquals(new BigDecimal("200.00"), g.rows("entryentity").get(0).get("dgdf_amount_201_401_a"));
        assertEquals(new BigDecimal("200.00"), c.rows("salarystddata_a").get(0).getBigDecimal("amount"));
        assertEquals(new BigDecimal("20"), c.rows("salarystddata_a").get(0).getBigDecimal("salarycount"));
        // Cell 202/401 had no standard data row, so typing an amount there adds a third row to
        // salarystddata_a; the fixture starts with two.
        g.set("dgdf_amount_202_401_a", 0, new BigDecimal("1800"));
        assertEquals(3, c.rows("salarystddata_a").size());
    }

    @Test
    void calculateAndSaveRecalculatesTheMainPageSavesItAndRefillsTheGrid() {
        Client c = page(501, "secondpage");
        // The point count is changed on the main page before the grid opens, so the grid alone
        // does not show the new value until calculate-and-save runs.
        c.rows("salarystddata_a").get(0).set("salarycount", new BigDecimal(7));
        Client g = grid(c);
        assertTrue(g.op("donothing_calcandsave").isSuccess());
        // The recalculated amount is 7 × 10 = 70.00. The stored standard is compared with
        // compareTo, so a different scale in the saved value does not fail the check.
        assertEquals(new BigDecimal("70.00"), g.rows("entryentity").get(0).get("dgdf_amount_201_401_a"));
        assertEquals(0, new BigDecimal(70).compareTo(Store.ref("hcdm_salarystandard", 501L).getDynamicObjectCollection("salarystddata_a").get(0).getBigDecimal("amount")));
        // Calculate-and-save leaves no calcLockPage entry in the standard page's cache once it
        // finishes.
        assertNull(c.view().getPageCache().get("calcLockPage"));
    }

    @Test
    void importFromTheGridNeedsTheRightOnTheStandard() {
        // The denial is keyed on the standard entity, not on the grid form. That shows the grid
        // checks the import right against hcdm_salarystandard for user 1.
        Store.loadJson("{\"perm_deny\": [{\"id\": 1, \"user\": 1, \"entity\": \"hcdm_salarystandard\", \"permitem\": \"donothing_import\"}]}");
        Client g = grid(page(501, "secondpage"));
        assertFalse(g.op("donothing_import").isSuccess());
        assertEquals("error: 无“donothing_import”操作的权限。", g.lastMessage());
    }

    /**
     * The chart opens from the icon_special control on the fourthpage tab and is that page's
     * child.
     */
    static Client chart(long id) {
        Client c = page(id, "fourthpage");
        c.click("icon_special");
        return c.child();
    }

    static List<String> seriesNames(Client chart) {
        // Returns series names in chart order; state values are cast because Client returns them
        // untyped.
        return ((List<?>) chart.state("customchartap", "series")).stream().map(s -> ((kd.bos.form.chart.Series) s).getName()).collect(Collectors.toList());
    }

    @Test
    void aSalaryPointTableIsChartedAsALinePerRankOverTheGrades() {
        // For a salary point table, only the single-item selector is shown and item 201 is chosen
        // by default.
        Client chart = chart(501);
        assertEquals("薪点表", chart.state("labelap", "text"));
        assertFalse(chart.visible("mulproject_type"));
        assertEquals("201", chart.value("project_type"));
        // One series per rank that has values for the chosen item; item 201 here yields a single
        // series.
        assertEquals(List.of("一档"), seriesNames(chart));
        kd.bos.form.chart.Axis x = ((java.util.Map<String, List<kd.bos.form.chart.Axis>>) chart.state("customchartap", "axes")).get("x").get(0);
        // Grades form the x-axis categories, in the same order as the grid rows.
        assertEquals(List.of("一等", "二等"), x.getCategorys());
        kd.bos.form.chart.Series one = (kd.bos.form.chart.Series) ((List<?>) chart.state("customchartap", "series")).get(0);
        // each value under its own grade, an empty point where a grade has none
        assertEquals(java.util.Arrays.asList("1000.00", null), one.getProps().get("data"));
        // The y-axis name combines a fixed label with the currency and period unit shown on the
        // grid.
        assertEquals("薪酬标准表 单位：人民币/月", ((java.util.Map<String, List<kd.bos.form.chart.Axis>>) chart.state("customchartap", "axes")).get("y").get(0).getName());
    }

    @Test
    void anotherItemOfTheSalaryPointTableRedrawsTheChart() {
        // Choosing item 202 rebuilds the series, so series 0 is now the 202 rank and the point for
        // grade one is empty.
        Client chart = chart(501).set("project_type", "202");
        kd.bos.form.chart.Series two = (kd.bos.form.chart.Series) ((List<?>) chart.state("customchartap", "series")).get(0);
        assertEquals("二档", two.getName());
        assertEquals(java.util.Arrays.asList(null, "2500.00"), two.getProps().get("data"));
    }

    @Test
    void aBroadbandTableIsChartedAsStackedBarsAndIgnoresUnknownItems() {
        // Standard 502 hides the single-item selector and shows the multi-item one instead.
        Client chart = chart(502);
        assertEquals("宽带表", chart.state("labelap", "text"));
        assertFalse(chart.visible("project_type"));
        assertTrue(seriesNames(chart).contains("基本工资Assist"));
        // An item id that matches nothing in the standard removes the existing series instead of
        // failing.
        chart.set("mulproject_type", "999");
        assertFalse(seriesNames(chart).contains("基本工资Assist"));
    }

    /**
     * With a style, a preview-style row for scene "3" sets the default layout. Passing null skips
     * the row, so the view falls back to its own default. main_id is passed as a string.
     */
    static Client contrastView(String style) {
        if (style != null) {
            Store.loadJson("{\"hcdm_previewstyle\": [{\"id\": 1, \"scene\": \"3\", \"defaultstyle\": \"" + style + "\"}]}");
        }
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("hcdm_constrastview");
        p.setCustomParam("main_id", "501");
        return Client.open(p);
    }

    @Test
    void theStandardOfAContrastRowOpensReadOnlyInTheDefaultLayout() {
        // With no style row the view opens the standard grid at once with DisplayStyle 1, filled
        // with all of standard 501's values.
        Client v = contrastView(null);
        Client g = v.child();
        assertEquals("hcdm_salarystdgridview", formId(g));
        assertEquals((Object) 1, g.view().getFormShowParameter().getCustomParam("DisplayStyle"));
        assertEquals(new BigDecimal("2500.00"), g.rows("entryentity").get(1).get("dgdf_amount_202_402_a"));
        // Default style "3" opens no grid child at all.
        assertNull(contrastView("3").child());
    }

    /**
     * Digs the column list out of the grid's meta state and returns the group of one column, or
     * null when it is ungrouped.
     */
    static Object columnGroup(Client grid, int column) {
        return ((java.util.Map<?, ?>) ((List<?>) ((java.util.Map<?, ?>) grid.state("entryentity", "meta")).get("columns")).get(column)).get("group");
    }

    @Test
    void theContrastRowViewSwitchesBetweenTheTwoLayouts() {
        Client v = contrastView(null);
        // In layout 1, column 1 has no group header.
        assertNull(columnGroup(v.child(), 1));
        // vectorap2 reopens the grid in layout 2, where column 1 sits under its item's group. The
        // preview part is hidden and the contrast grid container shown.
        v.click("vectorap2");
        assertEquals((Object) 2, v.child().view().getFormShowParameter().getCustomParam("DisplayStyle"));
        assertEquals("基本工资", columnGroup(v.child(), 1));
        assertTrue(v.visible("contrastgridflex"));
        assertFalse(v.visible("previewap"));
    }

    @Test
    void aBlankDefaultStyleOpensTheStandardOfTheRowInTheList() {
        // An empty default style is handled like no style row and gives layout 1.
        assertEquals((Object) 1, contrastView("").child().view().getFormShowParameter().getCustomParam("DisplayStyle"));
    }

    /**
     * Opens the given comparison form as a child of standard 501's fourthpage. main_page lets the
     * form read data from that page, and a null filter means no query filter.
     */
    static Client comparison(String formId, String filter) {
        Client c = page(501, "fourthpage");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("main_page", c.view().getPageId());
        p.setCustomParam("contrastFilterParam", filter);
        c.view().showForm(p);
        return c.child();
    }

    /**
     * Reads the grid's page data rather than entry rows. String.valueOf turns values into text, so
     * an empty cell appears as "null".
     */
    static List<String> pageColumn(Client grid, String column) {
        return ((List<?>) grid.state("entryentity", "pagedata")).stream().map(r -> String.valueOf(((kd.bos.dataentity.entity.DynamicObject) r).get(column))).collect(Collectors.toList());
    }

    @Test
    void theComparisonListShowsARowPerContrastValueAndGradeRankWithTheAmounts() {
        // Without a filter there is one row per contrast value and grade/rank pair, two in the
        // fixture. The page size is 5000 rows.
        Client g = comparison("hcdm_contrastgrid", null);
        assertEquals(2, g.state("entryentity", "rowcount"));
        assertEquals(5000, g.state("entryentity", "pagerow"));
        // Amount columns use rank 0 because each row already names its rank, so there is one
        // amount column per item.
        assertEquals(List.of("dgff_text_p601", "dgff_text_grade", "dgff_text_rank", "dgdf_amount_201_0_a", "dgdf_amount_202_0_a"), g.state("entryentity", "columns"));
        assertEquals(List.of("P1", "P2"), pageColumn(g, "dgff_text_p601"));
        assertEquals(List.of("1000.00", "1000.00"), pageColumn(g, "dgdf_amount_201_0_a"));
        assertEquals("人民币/月", g.value("currencyamountstr"));
    }

    @Test
    void theComparisonCrossTableShowsARowPerContrastValueAndGradeFilteredByTheQuery() {
        // Filtering property 601 to value 802 leaves one row. The cross table then shows grades as
        // rows with per-rank columns, as the standard grid does.
        Client g = comparison("hcdm_salstdcontrastview", "{\"propValues\": {\"601\": [802]}}");
        assertEquals(1, g.state("entryentity", "rowcount"));
        assertEquals(List.of("P2"), pageColumn(g, "dgff_text_p601"));
        assertEquals(List.of("一等"), pageColumn(g, "dgff_textfield_2_grade"));
        assertEquals(List.of("100"), pageColumn(g, "dgdf_decimal_201_401_c"));
    }

    @Test
    void theBlueprintShowsAColumnPerContrastPropertyAndTheRangeOfEachRow() {
        Client g = comparison("hcdm_salarystdgraph", "{\"propValues\": {\"601\": [801]}}");
        // With the 801 filter the row still lists both of its values joined, since the row holds
        // 801 and 802. Its range is shown as one grade/rank name.
        assertEquals("P1、P2", g.rows("entryentity").get(0).getString("dgff_text_p601"));
        assertEquals("一等一档", g.rows("entryentity").get(0).getString("dgff_text_graderank"));
        assertFalse(g.visible("flexpanelap2"));
        // Value 803 matches no row, so the blueprint grid is empty.
        assertEquals(0, comparison("hcdm_salarystdgraph", "{\"propValues\": {\"601\": [803]}}").rows("entryentity").size());
    }

    /**
     * The comparison page's child is the query view, which itself opens a list as its child.
     */
    static Client queryView() {
        return page(501, "fourthpage").child();
    }

    @Test
    void theComparisonPageOpensTheListWithAQueryFieldPerContrastProperty() {
        Client q = queryView();
        assertEquals("hcdm_contrastqueryview", formId(q));
        assertEquals("hcdm_contrastgrid", formId(q.child()));
        // Flag "1" marks the list view; clicking previewap later switches it to "3".
        assertEquals("1", q.view().getPageCache().get("contrast_view_flag"));
        // The query view adds one dynamic field per contrast property, named dqpdf_<property id>.
        assertNotNull(q.view().getModel().getProperty("dqpdf_601"));
        assertTrue(q.visible("show_salary_count"));
        assertEquals(false, q.value("show_salary_count"));
        assertEquals(true, q.state("filter_condition_panel", "collapse"));
    }

    @Test
    void theComparisonPageSwitchesBetweenTheListsAndTheChart() {
        Client q = queryView();
        // vectorap2 swaps the child for the cross table and previewap for the blueprint graph;
        // each click replaces the child form.
        q.click("vectorap2");
        assertEquals("hcdm_salstdcontrastview", formId(q.child()));
        q.click("previewap");
        assertEquals("hcdm_salarystdgraph", formId(q.child()));
        assertEquals("3", q.view().getPageCache().get("contrast_view_flag"));
        assertTrue(q.visible("previewchartflex"));
        assertFalse(q.visible("contrastgridflex"));
    }

    @Test
    void aQueryValueReopensTheShownViewFilteredAndItsLookupOffersOnlyValuesInTheData() {
        Client q = queryView();
        // The lookup offers only values used in the standard's contrast rows (801, 802) instead of
        // every value of the property.
        assertEquals(List.of(801L, 802L), q.f7("dqpdf_601", 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // Setting a query value reopens the shown view with the filter, so the new child has one
        // row.
        q.set("dqpdf_601", new Object[] {802L});
        assertEquals(1, q.child().state("entryentity", "rowcount"));
    }

    @Test
    void showingOnlySalaryPointsIsWrittenToTheStandardsDisplaySettings() {
        Client c = page(501, "fourthpage");
        Client q = c.child().set("show_salary_count", true);
        // The choice is stored as a displayset row keyed displayOnlySalaryCount with value 1.
        assertEquals(1, c.rows("displayset").stream().filter(r -> "displayOnlySalaryCount".equals(r.getString("displayproperty"))).findFirst().get().getInt("displaypropertyval"));
        assertEquals("hcdm_contrastgrid", formId(q.child()));
        // Writing the setting does not mark the standard page's model as changed.
        assertFalse(c.view().getModel().getDataChanged());
    }

    @Test
    void exportingTheCurrentPageAsksWithItsRowCountAndOpensTheProgressForItsRows() {
        Client g = comparison("hcdm_contrastgrid", null);
        // The confirm shows the current page's row count before anything is exported.
        g.op("export_curpagedata");
        assertEquals("confirm: 共2行数据，确认导出？", g.lastMessage());
        g.answer(MessageBoxResult.Yes);
        kd.bos.form.FormShowParameter p = g.child().view().getFormShowParameter();
        assertEquals("swc_exportprogress", p.getFormId());
        // On Yes an export progress form opens. Its parameters ask for the current page with data
        // fetched, from index 0 to 2, which matches the two rows.
        assertEquals(List.of("true", "true", "0", "2"), List.of(p.getCustomParam("CUSTOM_PARAM_EXPORT_CURPAGE"), p.getCustomParam("CUSTOM_PARAM_FETCH_DATA"),
            p.getCustomParam("CUSTOM_PARAM_START_INDEX"), p.getCustomParam("CUSTOM_PARAM_END_INDEX")));
        // Filtering on 803 leaves no rows, so export stops with a tip instead of asking.
        Client empty = comparison("hcdm_salstdcontrastview", "{\"propValues\": {\"601\": [803]}}");
        empty.op("export_curpagedata");
        assertEquals("tip: 没有可导出的数据。", empty.lastMessage());
    }

    @Test
    void exportingAllRowsCountsThemAndFetchesThemThroughThePlugin() {
        Client g = comparison("hcdm_salstdcontrastview", null);
        // Export-all on the cross table counts all rows for the same confirm and leaves fetching
        // to the progress form.
        g.op("donothing_export");
        assertEquals("confirm: 共2行数据，确认导出？", g.lastMessage());
        g.answer(MessageBoxResult.Yes);
        assertEquals("true", g.child().view().getFormShowParameter().getCustomParam("CUSTOM_PARAM_FETCH_DATA"));
    }

    /**
     * Finds the child by form id, because the thirdpage may hold several children at once.
     */
    static Client contrastGrid(Client std) {
        return std.child("hcdm_contrastsetgridview");
    }

    /**
     * Each multi-base-data cell is a collection of rows; fbasedataid_id holds the id of each
     * chosen value.
     */
    static List<Long> cell(Client g, String field, int row) {
        return g.rows("entryentity").get(row).getDynamicObjectCollection(field).stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Column key of property 601 in the contrast grid, shared by the tests below.
     */
    static final String P601 = "dgdf_mulbasedatafield_1_601";

    @Test
    void theContrastGridMirrorsTheContrastRowsAndIsEditableWhileTheStandardIs() {
        Client g = contrastGrid(page(501, "thirdpage"));
        // One multi-value column per contrast property, followed by a row index column.
        assertEquals(List.of(P601, "dgff_rowindex"), g.state("entryentity", "columns"));
        assertEquals(List.of(801L, 802L), cell(g, P601, 0));
        assertEquals("一等一档", g.rows("entryentity").get(0).getString("dgff_grade_rank"));
        assertEquals("查看详情", g.rows("entryentity").get(0).getString("dgff_lookup"));
        assertTrue(g.visible("advconbaritemap"));
        assertTrue(g.enabled("entryentity"));
        // Standard 502 hides the advanced toolbar item that 501 shows.
        assertFalse(contrastGrid(page(502, "thirdpage")).visible("advconbaritemap"));
    }

    @Test
    void aContrastValueChangedInTheGridIsWrittenToTheStandard() {
        Client c = page(501, "thirdpage");
        // A value changed in the contrast grid is written back to the matching summary row's
        // contrastdata JSON on the standard page.
        contrastGrid(c).set(P601, 0, new Object[] {801L});
        assertEquals("{\"601\":[801]}", c.rows("contrastsumdata").get(0).getString("contrastdata"));
    }

    @Test
    void clearingAContrastValueAsksBeforeTheLaterPropertiesLoseTheirsAndCancelRestoresIt() {
        Client c = page(501, "thirdpage");
        c.op("donothing_addcontrastps");
        c.child().pick(601, 602);
        Client g = contrastGrid(c).set("dgdf_mulbasedatafield_1_602", 0, new Object[] {901L});
        // Picking nothing clears the first property. Later properties depend on earlier ones, so
        // clearing asks before 602's value is cleared too.
        g.f7(P601, 0).pick();
        assertTrue(g.lastMessage().startsWith("confirm: 修改或删除对照属性，相关数据将被清空。"));
        g.answer(MessageBoxResult.Cancel);
        // Cancel puts the earlier values back into the cell.
        assertEquals(List.of(801L, 802L), cell(g, P601, 0));
        g.f7(P601, 0).pick();
        g.answer(MessageBoxResult.OK);
        assertEquals(List.of(), cell(g, "dgdf_mulbasedatafield_1_602", 0));
        // After OK, both properties are empty in the grid and in the standard's contrastdata.
        assertEquals("{\"601\":[],\"602\":[]}", c.rows("contrastsumdata").get(0).getString("contrastdata"));
    }

    @Test
    void theValueLookupKeepsTheColumnOrderTheCountryAndTheCellLimit() {
        Client c = page(501, "thirdpage");
        c.op("donothing_addcontrastps");
        c.child().pick(601, 602);
        Client g = contrastGrid(c);
        // The 602 lookup lists its values 901 and 902 in order.
        assertEquals(List.of(901L, 902L), g.f7("dgdf_mulbasedatafield_1_602", 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        g.op("newentry");
        // On the new row 601 is still empty, so the 602 lookup does not open and an error asks for
        // columns to be filled from the first.
        assertNull(g.f7("dgdf_mulbasedatafield_1_602", 1));
        assertEquals("error: 请按顺序从第一列开始填写对照属性。", g.lastMessage());
        Client level = contrastGrid(page(501, "thirdpage"));
        assertEquals(List.of(801L, 802L), level.f7(P601, 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // step3valuenum 1 caps values per cell, so setting two values gives a tip that starts with
        // the limit.
        Store.loadJson("{\"hsbs_stdtableparam\": [{\"id\": 1, \"step3valuenum\": 1}]}");
        level.set(P601, 0, new Object[] {801L, 802L});
        assertTrue(level.lastMessage().startsWith("tip: 领域参数中最大对照属性单元格值数据个数限制【1】个"));
    }

    @Test
    void theGradeRankRangeOfARowIsPickedInItsOwnFormAndShownAsNames() {
        Client c = page(501, "thirdpage");
        // The grade/rank cell is a hyperlink; clicking it opens the range picker, which receives
        // the current bound as JSON.
        Client g = contrastGrid(c).hyperlink("entryentity", "dgff_grade_rank", 0);
        Client form = g.child();
        assertEquals("hcdm_stdgraderankform", formId(form));
        kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound bound = com.alibaba.fastjson.JSON.parseObject(
            (String) form.view().getFormShowParameter().getCustomParam("setGradeRankBound"), kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound.class);
        // A carry bit of 2 means a position p maps to grade p / 2 and rank p % 2. Position 0 is
        // 301/401, 1 is 301/402, 2 is 302/401 and 3 is 302/402.
        assertEquals(2, bound.getCarryBit());
        kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue range = new kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue();
        range.setStart(0);
        range.setEnd(1);
        bound.setValueList(List.of(range));
        // Closing with range 0..1 returns grade one ranks one and two, shown as "start~end" names
        // and stored as two grade/rank pairs.
        form.close(bound);
        assertEquals("一等一档~一等二档", g.rows("entryentity").get(0).getString("dgff_grade_rank"));
        assertEquals("[{\"gradeId\":301,\"rankId\":401},{\"gradeId\":301,\"rankId\":402}]", c.rows("contrastsumdata").get(0).getString("rangecode"));
    }

    @Test
    void viewDetailsOpensTheStandardOfTheRowInANewTab() {
        Client c = page(501, "thirdpage");
        // View details opens the contrast view for standard 501 and passes an app cache parameter,
        // so the view can read the page's data.
        Client v = contrastGrid(c).hyperlink("entryentity", "dgff_lookup", 0).child();
        assertEquals("hcdm_constrastview", formId(v));
        assertEquals("501", v.view().getFormShowParameter().getCustomParam("main_id"));
        assertNotNull(v.view().getFormShowParameter().getCustomParam("hcdm_salarystandard_appcache"));
        assertEquals("hcdm_salarystdgridview", formId(v.child()));
        // The nested grid holds only the grades inside the clicked row's range, here 301 alone.
        assertEquals(List.of(301L), v.child().rows("entryentity").stream().map(r -> r.getLong("dgff_long_gradeid")).toList(), "only the row's range");
    }

    @Test
    void viewDetailsAfterADeletedRowOpensTheRangeOfTheClickedRow() {
        Client g = contrastGrid(page(501, "thirdpage"));
        g.op("newentry");
        Client form = g.hyperlink("entryentity", "dgff_grade_rank", 1).child();
        kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound bound = com.alibaba.fastjson.JSON.parseObject(
            (String) form.view().getFormShowParameter().getCustomParam("setGradeRankBound"), kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound.class);
        kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue range = new kd.sdk.swc.hcdm.common.dto.stdtab.GradeRankValue();
        // Position 3 with carry bit 2 is 302/402.
        range.setStart(3);
        range.setEnd(3);
        bound.setValueList(List.of(range));
        form.close(bound);
        ((kd.bos.form.control.EntryGrid) g.view().getControl("entryentity")).selectRows(0);
        // Deleting row 0 moves the new row to index 0. The lookup must then use that row's own
        // range, not the range of the row that was at index 0.
        g.op("deleteentry");
        Client v = g.hyperlink("entryentity", "dgff_lookup", 0).child();
        assertEquals(List.of(302L), v.child().rows("entryentity").stream().map(r -> r.getLong("dgff_long_gradeid")).toList());
    }

    @Test
    void contrastRowsAreAddedWithinTheLimitAndDeletedFromTheStandard() {
        Client c = page(501, "thirdpage");
        Client g = contrastGrid(c);
        g.op("newentry");
        // A new row's dgff_rowindex is its zero-based position.
        assertEquals(1, g.rows("entryentity").get(1).getInt("dgff_rowindex"));
        ((kd.bos.form.control.EntryGrid) g.view().getControl("entryentity")).selectRows(1);
        // Deleting a grid row also removes the matching summary row from the standard.
        g.op("deleteentry");
        assertEquals(1, c.rows("contrastsumdata").size());
        // Clearing the entry empties both the grid and the standard's contrastsumdata.
        g.op("donothing_clearentry");
        assertEquals(0, g.rows("entryentity").size());
        assertEquals(0, c.rows("contrastsumdata").size());
        // step3rownum 1 with one existing row leaves room for zero new rows, so newentry fails
        // with that count in the tip.
        Store.loadJson("{\"hsbs_stdtableparam\": [{\"id\": 2, \"step3rownum\": 1}]}");
        Client full = contrastGrid(page(501, "thirdpage"));
        assertFalse(full.op("newentry").isSuccess());
        assertEquals("tip: 领域参数中最大对照属性行数限制【1】行，当前可新增【0】行。", full.lastMessage());
    }

    @Test
    void theStandardTemplateHasTheGridsColumnsAndOnlyTheGradeNames() throws Exception {
        Client g = grid(page(501, "secondpage"));
        g.op("donothing_import");
        Client w = g.child();
        // The import wizard opens as the grid's child.
        assertEquals("薪酬标准表导入起始页", w.view().getFormShowParameter().getCaption());
        java.nio.file.Path file = java.nio.file.Files.createTempFile("std", ".xlsx");
        kd.swc.hsbp.business.export.entity.ImportConfig config = kd.swc.hsbp.formplugin.imports.EntryImport.downloadTemplate(w.view(), file);
        assertEquals("薪点表（STD-01）", config.getTemplateCaption());
        // The template allows one data row per grade, two here.
        assertEquals(2, config.getMaxRowCount());
        assertTrue(config.getTemplateFileName().startsWith("数据模板_薪酬标准表设计标准表导入模板_"));
        try (org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(file))) {
            assertEquals("薪酬标准表-标准表设置", wb.getSheetName(0));
            // Row 3 holds headers in "item-rank-points" form and data starts at row 4 with the
            // grade name. Cell 2 is left blank, so values are not exported.
            assertEquals("基本工资-一档-薪点", wb.getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
            assertEquals("一等", wb.getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
            assertNull(wb.getSheetAt(0).getRow(4).getCell(2));
        }
        // With salarycountamount cleared on the page, the import op opens no wizard.
        Client empty = grid(page(501, "secondpage").set("salarycountamount", null));
        empty.op("donothing_import");
        assertNull(empty.child());
    }

    @Test
    void downloadingTheTemplateLeavesTheGridsValues() throws Exception {
        Client g = grid(page(501, "secondpage"));
        g.op("donothing_import");
        kd.swc.hsbp.formplugin.imports.EntryImport.downloadTemplate(g.child().view(), java.nio.file.Files.createTempFile("std", ".xlsx"));
        // Downloading the template builds its content without changing the grid's values.
        assertEquals(new BigDecimal("1000.00"), g.rows("entryentity").get(0).get("dgdf_amount_201_401_a"));
    }

    @Test
    void anUploadedTemplateSetsTheValuesItHoldsAndReportsTheBadCells() throws Exception {
        Client c = page(501, "secondpage");
        Client g = grid(c);
        g.op("donothing_import");
        java.nio.file.Path file = java.nio.file.Files.createTempFile("std", ".xlsx");
        kd.swc.hsbp.formplugin.imports.EntryImport.downloadTemplate(g.child().view(), file);
        org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(file));
        // Row 4 column 1 is item 201 rank 401 points for grade one. Row 5 column 6 gets text in a
        // numeric cell.
        wb.getSheetAt(0).getRow(4).createCell(1).setCellValue("30");
        wb.getSheetAt(0).getRow(5).createCell(6).setCellValue("abc");
        try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            wb.write(out);
        }
        kd.swc.hsbp.formplugin.imports.ProgressHandler progress = kd.swc.hsbp.formplugin.imports.EntryImport.upload(g.child().view(), file);
        assertEquals(1, progress.getSuccessCount());
        // Errors are logged by sheet row index; row 5 is the second grade's row and names the item
        // and grade/rank of the bad cell.
        assertEquals(List.of("岗位工资二等二档：请填写数值。"), progress.getLogCache().get(5));
        // Thirty points give 30 × 10 = 300.00. The row left alone keeps its 2500 amount, and the
        // grid shows the new amount.
        assertEquals(new BigDecimal("300.00"), c.rows("salarystddata_a").get(0).getBigDecimal("amount"));
        assertEquals(0, new BigDecimal(2500).compareTo(c.rows("salarystddata_a").get(1).getBigDecimal("amount")));
        assertEquals(new BigDecimal("300.00"), g.rows("entryentity").get(0).get("dgdf_amount_201_401_a"));
        // Changing a header cell makes the file fail the template check, and the error is shown on
        // the grid.
        wb.getSheetAt(0).getRow(3).getCell(1).setCellValue("改过的标题");
        try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            wb.write(out);
        }
        kd.swc.hsbp.formplugin.imports.EntryImport.upload(g.child().view(), file);
        assertEquals("error: 导入模板格式错误，请上传正确格式的数据模板。", g.lastMessage());
    }

    @Test
    void anUploadedAmountKeepsTheSalaryPointsOfItsCell() throws Exception {
        Client c = page(501, "secondpage");
        Client g = grid(c);
        g.op("donothing_import");
        java.nio.file.Path file = java.nio.file.Files.createTempFile("std", ".xlsx");
        kd.swc.hsbp.formplugin.imports.EntryImport.downloadTemplate(g.child().view(), file);
        org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(file));
        // Only the amount cell for grade one, item 201, rank 401 is filled. The upload sets the
        // amount but leaves the existing 100 points as they were.
        wb.getSheetAt(0).getRow(4).createCell(2).setCellValue("1500");
        try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            wb.write(out);
        }
        kd.swc.hsbp.formplugin.imports.EntryImport.upload(g.child().view(), file);
        assertEquals(0, new BigDecimal(100).compareTo(c.rows("salarystddata_a").get(0).getBigDecimal("salarycount")));
    }

    /**
     * Opens the contrast import wizard and downloads its template to a new temp file, which is
     * returned for filling.
     */
    static java.nio.file.Path contrastTemplate(Client g) throws Exception {
        g.op("donothing_import");
        java.nio.file.Path file = java.nio.file.Files.createTempFile("contrast", ".xlsx");
        kd.swc.hsbp.formplugin.imports.EntryImport.downloadTemplate(g.child().view(), file);
        return file;
    }

    @Test
    void theContrastTemplateSplitsTheRangeAndListsTheAllowedValues() throws Exception {
        Client g = contrastGrid(page(501, "thirdpage"));
        g.op("donothing_import");
        java.nio.file.Path file = java.nio.file.Files.createTempFile("contrast", ".xlsx");
        kd.swc.hsbp.business.export.entity.ImportConfig config = kd.swc.hsbp.formplugin.imports.EntryImport.downloadTemplate(g.child().view(), file);
        assertEquals("薪酬标准表-对照属性", config.getTemplateCaption());
        // The contrast template allows up to 5999 data rows.
        assertEquals(5999, config.getMaxRowCount());
        try (org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(file))) {
            org.apache.poi.ss.usermodel.Row headers = wb.getSheetAt(0).getRow(3);
            // The stored range is split into start and end grade and rank columns after the
            // property's name column.
            assertEquals(List.of("职级.名称", "开始薪等", "开始薪档", "结束薪等", "结束薪档"), List.of(headers.getCell(0).getStringCellValue(),
                headers.getCell(1).getStringCellValue(), headers.getCell(2).getStringCellValue(), headers.getCell(3).getStringCellValue(), headers.getCell(4).getStringCellValue()));
            assertEquals("名称", wb.getSheet("职级").getRow(0).getCell(1).getStringCellValue());
            // The property's sheet lists only the values allowed for it: a header plus two value
            // rows.
            assertEquals(2, wb.getSheet("职级").getLastRowNum());
            assertEquals("P1", wb.getSheet("职级").getRow(1).getCell(1).getStringCellValue());
            assertEquals("二档", wb.getSheet("薪等薪档").getRow(2).getCell(1).getStringCellValue());
        }
        Client std = page(501, "thirdpage");
        // With the row's range cleared, the change is written into the page cache by page id
        // before the import. The grid then sees the empty range and refuses to build the template.
        std.rows("contrastsumdata").get(0).set("rangecode", "[]");
        kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper.putEntryData(std.view().getPageId(),
            kd.swc.hcdm.business.domain.salarystandard.EntityConverter.fetchEntityFromModel(std.view().getModel().getDataEntity()));
        contrastGrid(std).op("donothing_import");
        assertEquals("error: 请先完成必填项设置，再进行模板下载。", std.lastMessage());
    }

    /**
     * Writes each given row as text from sheet row 4, just below the header row, and overwrites
     * the file. A shorter row leaves its later cells empty.
     */
    static void fill(java.nio.file.Path file, String[]... rows) throws Exception {
        org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(java.nio.file.Files.newInputStream(file));
        for (int r = 0; r < rows.length; r++) {
            org.apache.poi.ss.usermodel.Row row = wb.getSheetAt(0).createRow(4 + r);
            for (int col = 0; col < rows[r].length; col++) {
                row.createCell(col).setCellValue(rows[r][col]);
            }
        }
        try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            wb.write(out);
        }
    }

    @Test
    void importedContrastRowsAreAddedAfterTheLastAndBadRowsAreReported() throws Exception {
        Client c = page(501, "thirdpage");
        Client g = contrastGrid(c);
        java.nio.file.Path file = contrastTemplate(g);
        // Row 4 is valid and the other three are not: an unknown value, an end before its start,
        // and a missing end.
        fill(file, new String[] {"P2", "一等", "一档", "二等", "一档"}, new String[] {"P9", "一等", "一档", "一等", "二档"},
            new String[] {"P1", "二等", "二档", "一等", "一档"}, new String[] {"P1", "一等"});
        kd.swc.hsbp.formplugin.imports.ProgressHandler progress = kd.swc.hsbp.formplugin.imports.EntryImport.upload(g.child().view(), file);
        // The log is keyed by sheet row, so the bad rows 5, 6 and 7 each get one message. The
        // missing-cells message names every empty column.
        assertEquals(List.of("“职级.名称-P9”不存在或者不符合字段筛选条件,请调整。"), progress.getLogCache().get(5));
        assertEquals(List.of("结束薪等薪档小于开始薪等薪档，请选择结束大于等于开始的薪等薪档。"), progress.getLogCache().get(6));
        assertEquals(List.of("开始薪档、结束薪等、结束薪档未填写,请调整。"), progress.getLogCache().get(7));
        // Only the valid row is imported, appended after the existing row.
        assertEquals(2, c.rows("contrastsumdata").size());
        assertEquals("{\"601\":[802]}", c.rows("contrastsumdata").get(1).getString("contrastdata"));
        // The range 一等一档~二等一档 covers positions 0 to 2 with carry bit 2, so three grade/rank pairs
        // are stored.
        assertEquals("[{\"gradeId\":301,\"rankId\":401},{\"gradeId\":301,\"rankId\":402},{\"gradeId\":302,\"rankId\":401}]",
            c.rows("contrastsumdata").get(1).getString("rangecode"));
        assertEquals("一等一档~二等一档", g.rows("entryentity").get(1).getString("dgff_grade_rank"));
        // A template downloaded for standard 502 does not match 501's grid and is rejected as a
        // wrong format.
        kd.swc.hsbp.formplugin.imports.EntryImport.upload(g.child().view(), contrastTemplate(contrastGrid(page(502, "thirdpage"))));
        assertEquals("error: 导入模板格式错误，请上传正确格式的数据模板。", g.lastMessage());
    }

    @Test
    void theGridsTheComparisonPageOpensReadTheStandardPage() {
        Client q = queryView();
        // Grids opened from the comparison page take the currency text from the standard page.
        assertEquals("人民币/月", q.child().value("currencyamountstr"));
        q.click("previewap");
        assertFalse(q.child().visible("flexpanelap2"));
    }

    @Test
    void withOnlySalaryCountsTheComparisonListsShowOnlyTheSalaryCountColumns() {
        Client q = queryView().set("show_salary_count", true);
        // With only points shown, the list keeps one points column per item that has points (201
        // only). Amount columns are dropped.
        assertEquals(List.of("dgff_text_p601", "dgff_text_grade", "dgff_text_rank", "dgdf_decimal_201_0_c"), q.child().state("entryentity", "columns"));
        assertEquals(List.of("100", "100"), pageColumn(q.child(), "dgdf_decimal_201_0_c"));
        q.click("vectorap2");
        // The cross table shows the points columns per rank of item 201 instead.
        assertEquals(List.of("dgff_text_p601", "dgff_textfield_2_grade", "dgdf_decimal_201_401_c", "dgdf_decimal_201_402_c"), q.child().state("entryentity", "columns"));
    }

    @Test
    void salaryCountsWithoutAnAmountShowInTheComparisonList() {
        kd.bos.dataentity.entity.DynamicObject std = Store.ref("hcdm_salarystandard", 501L);
        // The first standard data row's amount is removed and saved, yet its 100 points are still
        // listed.
        std.getDynamicObjectCollection("salarystddata_a").get(0).set("amount", null);
        Store.save(std);
        Client q = queryView().set("show_salary_count", true);
        assertEquals(List.of("100", "100"), pageColumn(q.child(), "dgdf_decimal_201_0_c"));
    }

    @Test
    void salaryPointsWhoseAmountIsTooLargeAreRefusedWhenOnlySalaryCountsShow() {
        // From secondpage, the child's show_salary_count switch reopens its own child grid, and
        // that grid is edited here.
        Client g = page(501, "secondpage").child().set("show_salary_count", true).child();
        // Points this large times the point value of 10 overflow the amount field, so the set
        // throws instead of storing a value.
        Exception e = assertThrows(kd.bos.exception.KDBizException.class, () -> g.set("dgdf_decimal_201_401_c", 0, new BigDecimal("999999999999999999")));
        assertTrue(e.getMessage().startsWith("字段“基本工资-一档-薪点” × “薪点” 的结果值过大。"), e.getMessage());
    }
}
