/*
 * Drives the standard-scheme edit page and list, the coefficient tree list and bill, and
 * coefficient import through Client, which opens forms and lists and plays user actions, and
 * Store, which holds the records those forms read and write. Before every test, load clears Store
 * and reloads the same fixture, and any loadJson a test calls adds permission rules or rows on top
 * of that fixture for that test only. The static helpers reduce list rows, entry columns and Store
 * queries to plain id lists, build throwaway spreadsheets for import, and pull the first log
 * message of a sheet row. Each test therefore asserts ids, messages or cell values against numbers
 * and texts from the fixture.
 */
package kd.swc.hcdm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Client;
import kd.bos.standin.Import;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

class SchemeCoefficientTest {

    /**
     * JUnit runs this before each test, so deny rules, data rules or extra rows that a test adds
     * with loadJson apply only until the next clear and reload.
     */
    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/scheme-coefficient.json"));
    }

    /**
     * A list can show one row per entry line, so the same bill id can appear several times.
     * distinct keeps the first occurrence and the list order, so rows 402, 401, 401 become [402,
     * 401].
     */
    static List<Long> ids(Client list) {
        return list.listRows().stream().map(r -> r.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * Reads one value per row of entryentity, with no de-duplication, so two rows under structure
     * 301 give [301, 301]. The key may be a dotted path such as "standarditem.id", which reads the
     * referenced record's id.
     */
    static List<Long> col(Client c, String key) {
        return c.rows("entryentity").stream().map(r -> r.getLong(key)).collect(Collectors.toList());
    }

    /**
     * Queries only the id field with every filter applied together and no order argument, so the
     * result follows Store's own order. An empty filter list passes an empty array.
     */
    static List<Long> matching(String entity, List<QFilter> filters) {
        return Store.query(entity, "id", filters.toArray(new QFilter[0]), null).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Each argument becomes one sheet row, and every cell is written as a string, so numbers such
     * as 1.5 reach the importer as text.
     */
    static Path xlsx(String... lines) throws Exception {
        Path file = Files.createTempFile("coef", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < lines.length; r++) {
                // The -1 limit keeps empty fields, so "T2,,1.7" gives three cells with an empty
                // middle one instead of two cells.
                String[] cells = lines[r].split(",", -1);
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            wb.write(Files.newOutputStream(file));
        }
        return file;
    }

    /**
     * The map is keyed by one-based sheet row. The header is row 1, so the third line passed to
     * xlsx is row 3. Calling this for a row with no log fails with a NullPointerException, because
     * get returns null.
     */
    static String log(Map<Integer, List<ImportLogger.ImportLog>> logs, int row) {
        return logs.get(row).get(0).getMsg();
    }

    // ---- standard scheme edit page

    @Test
    void structuresGiveOneRowPerItemAndRemovingOneAsksFirst() {
        // The row is added before any structure is chosen, and the toolbar stays hidden until a
        // structure exists.
        Client c = Client.open("hcdm_stdscm").addRow("entryentity");
        assertFalse(c.visible("advcontoolbarap"));
        c.set("salaystructure", List.of(301L));
        // Choosing structure 301 leaves exactly one row per item, 201 and 202, so the blank row
        // added above does not survive as a third row.
        assertEquals(List.of(201L, 202L), col(c, "standarditem.id"));
        assertTrue(c.visible("advcontoolbarap") && c.enabled("plansetting"));
        c.set("salaystructure", List.of(302L));
        // Changing a structure that already has rows must ask first. Cancel keeps both rows under
        // 301, and only an OK answer rebuilds the rows for 302.
        assertEquals("confirm: 修改薪酬结构，以下存在关联关系的数据将被清空。\n体系设置：结构一下所有数据。", c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals(List.of(301L, 301L), col(c, "salstructurent.id"));
        c.set("salaystructure", List.of(302L)).answer(MessageBoxResult.OK);
        assertEquals(List.of(302L), col(c, "salstructurent.id"));
    }

    @Test
    void structureLookupNeedsACountryAndKeepsToIt() {
        Client fresh = Client.open("hcdm_stdscm");
        // f7 returns null when the lookup is refused. Here the refusal happens because no country
        // is set yet, and the lookup then lists both structures of country 1.
        assertNull(fresh.f7("salaystructure", 0));
        assertEquals("tip: 请先填写“国家/地区”。", fresh.lastMessage());
        assertEquals(List.of(301L, 302L), ids(fresh.set("country", 1L).f7("salaystructure", 0)));
    }

    @Test
    void severalStandardsAreAddedAtOnceFromUnusedOnes() {
        // The toolbar item opens a lookup that offers only standard 703, the one not already on
        // scheme 401's rows. Picking it appends a third row at index 2.
        Client c = Client.open("hcdm_stdscm", 401L).item("advcontoolbarap", "addsalarystandard", null);
        assertEquals(List.of(703L), ids(c.child()));
        c.child().pick(703);
        assertEquals(703L, c.rows("entryentity").get(2).getLong("salarystandard.id"));
    }

    @Test
    void rowCellsUnlockStepByStepWithValidChoices() {
        // Scheme 401 already has two rows, so the new row is index 2. Each cell stays locked until
        // the cell before it has a value: structure, then item, then standard.
        Client c = Client.open("hcdm_stdscm", 401L).addRow("entryentity");
        assertTrue(c.locked("entryentity", "standarditem", 2));
        c.set("salstructurent", 2, 301L);
        assertFalse(c.locked("entryentity", "standarditem", 2));
        assertTrue(c.locked("entryentity", "salarystandard", 2));
        assertEquals(List.of(201L, 202L), ids(c.f7("standarditem", 2)));
        c.set("standarditem", 2, 201L);
        assertTrue(c.locked("entryentity", "matchstrategyid", 2));
        // Before a standard is chosen, only one match type is offered. Choosing 703 presets match
        // type "2", unlocks the match strategy and offers three types.
        assertEquals(1, c.comboItems("entryentity", "matchtype", 2).size());
        assertEquals(List.of(701L, 703L), ids(c.f7("salarystandard", 2)));
        c.set("salarystandard", 2, 703L);
        assertEquals("2", c.value("matchtype", 2));
        assertFalse(c.locked("entryentity", "matchstrategyid", 2));
        assertEquals(3, c.comboItems("entryentity", "matchtype", 2).size());
    }

    @Test
    void standardLookupNeedsAnEffectiveDate() {
        Client c = Client.open("hcdm_stdscm").set("country", 1L).addRow("entryentity");
        // The country is set but the effective date is not, so the standard lookup is refused with
        // an error instead of opening.
        assertNull(c.f7("salarystandard", 0));
        assertEquals("error: 请先填写生效日期。", c.lastMessage());
    }

    @Test
    void anEarlierDateClearsStandardsThatStartLaterOnlyWhenConfirmed() {
        // Moving the effective date earlier names every row whose standard starts later. Cancel
        // puts the old date back, and OK empties only that row's standard, which reads as id 0
        // while row 0 keeps 701.
        Client c = Client.open("hcdm_stdscm", 401L).set("bsed", "2026-03-01");
        assertEquals("confirm: 修改生效日期后，以下薪酬标准表将无法使用，系统将清空已填写的薪酬标准表，是否继续？\n结构一-岗位工资：标准B\r\n", c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals(Store.toDate("2026-07-01"), c.value("bsed"));
        c.set("bsed", "2026-03-01").answer(MessageBoxResult.OK);
        assertEquals(List.of(701L, 0L), col(c, "salarystandard.id"));
    }

    @Test
    void coefficientTablesShowTheirDimensionsAndSharedValuesAsk() {
        // Dimension names are joined with a full-width semicolon in the order the tables are
        // picked: 81 gives the workplace dimension and 83 the org dimension.
        Client c = Client.open("hcdm_stdscm", 401L).set("stdscmcoetab", 1, List.of(81L, 83L));
        assertEquals("工作地维度；组织维度", c.value("dimname", 1));
        // Tables 81 and 82 share a workplace value, so the prompt names both tables and the shared
        // value. Cancel restores row 1's earlier pick, and row 0 is untouched.
        c.set("stdscmcoetab", 1, List.of(81L, 82L));
        assertEquals("confirm: 多个薪酬标准系数表中存在相同系数维度值，确定是否继续？\n城市系数A、城市系数B中存在相同的“深圳”，"
            + "定调薪时会用标准金额*2个薪酬标准系数表中深圳的系数值。", c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals("工作地维度；组织维度", c.value("dimname", 1));
        assertEquals("工作地维度；工作地维度", c.value("dimname", 0));
    }

    /**
     * Registers an extra plugin on the view that appends each operation key after it runs. The
     * returned list fills in later, so a test can see which operations a dialog answer set off.
     */
    static List<String> ops(Client c) {
        List<String> ops = new ArrayList<>();
        c.view().getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                ops.add(args.getOperateKey());
            }
        });
        return ops;
    }

    @Test
    void changedStructureItemsOfferTheChangeOperation() {
        // Scheme 402's stored items differ from its structure's items, so the prompt appears as
        // soon as it opens. OK runs the "change" operation, after which confirmchange saves.
        // Scheme 401 opens with no prompt.
        Client c = Client.open("hcdm_stdscm", 402L);
        assertEquals("confirm: 系统校验出，薪酬结构中定调薪项目已经发生变化，是否变更薪酬体系？\n当前薪酬体系中包含定调薪项目有：基本工资\r\n"
            + "当前所选薪酬结构中包含定调薪项目有：基本工资、岗位工资", c.lastMessage());
        List<String> ops = ops(c);
        c.answer(MessageBoxResult.OK);
        assertEquals(List.of("change"), ops);
        assertTrue(c.set("name", "体系三").op("confirmchange").isSuccess());
        assertTrue(Client.open("hcdm_stdscm", 401L).messages().isEmpty());
    }

    @Test
    void theChangeNeedsTheModifyRightStillWhenConfirmed() {
        Client c = Client.open("hcdm_stdscm", 402L);
        // The modify right is denied after the page opens but before the answer, so the check runs
        // when OK is given. It then shows the permission error, and no operation runs.
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_stdscm\", \"permitem\": \"4715a0df000000ac\"}]}");
        List<String> ops = ops(c);
        c.answer(MessageBoxResult.OK);
        assertEquals("error: 您没有业务对象“薪酬体系”的“修改”操作的功能权限。", c.lastMessage());
        assertTrue(ops.isEmpty());
        assertTrue(Client.open("hcdm_stdscm", 402L).messages().isEmpty());
    }

    @Test
    void anotherCountryClearsStructuresAndRowsWhenConfirmed() {
        // Yes counts as consent just as OK does. The prompt lists the structure and the rows under
        // it, and both the structure field and the entry are emptied.
        Client c = Client.open("hcdm_stdscm", 401L).set("country", 2L);
        assertEquals("confirm: 修改国家/地区后，以下数据与新的国家/地区不一致，将被清空，是否继续？\n薪酬结构：结构一\n体系设置：结构一下所有数据",
            c.lastMessage());
        c.answer(MessageBoxResult.Yes);
        assertTrue(c.rows("entryentity").isEmpty());
        assertTrue(c.view().getModel().getDataEntity().getDynamicObjectCollection("salaystructure").isEmpty());
    }

    @Test
    void rowsOfTheFilesStandardsAreMarkedWhenOpenedFromAFile() {
        // Opened from an adjustment file's history with stdTableId [701], only the row whose
        // standard is 701 is marked "1" and given the highlight colour. A plain open hides the
        // mark column.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_stdscm");
        p.setPkId(401L);
        p.setParentFormId("hcdm_adjfileinfo");
        p.setCustomParam("sourceSign", "hcdm_adjfileinfo_stdscmhis");
        p.setCustomParam("stdTableId", List.of(701L));
        Client c = Client.open(p);
        assertEquals("1", c.value("salaryadjfilematch", 0));
        assertNull(c.value("salaryadjfilematch", 1));
        assertArrayEquals(new int[] {0}, (int[]) c.state("entryentity", "rowbackcolor #F2F6FF"));
        assertFalse(Client.open("hcdm_stdscm", 401L).visible("salaryadjfilematch"));
    }

    @Test
    void aCopyLosesItsApplicationScopes() {
        // Copying resets the bill id to 0 and empties each row's application scope, but both rows
        // keep a standard id above 0.
        Client c = Client.open("hcdm_stdscm", 401L);
        c.op("copy");
        assertEquals(0L, c.view().getModel().getDataEntity().getLong("id"));
        assertEquals(List.of(0L, 0L), col(c, "appscope"));
        assertEquals(2, col(c, "salarystandard.id").stream().filter(id -> id > 0).count());
    }

    // ---- standard scheme list

    @Test
    void schemeLinksOpenTheLinkedListsPreselected() {
        // link clicks a hyperlink cell of a list row, where the third argument is the entry row
        // id, and child is the list it opens. The structure list is narrowed to 301 and has it
        // preselected.
        Client list = Client.openList("hcdm_stdscm").link("salaystructure_name", 401L, null);
        assertEquals(List.of(301L), ids(list.child()));
        assertEquals(List.of(301L), List.of(list.child().list().getSelectedRows().getPrimaryKeyValues()));
        // The coefficient table link passes the row's table numbers and names as JSON arrays in
        // filterColumnParam. The list then shows exactly tables 81 and 82.
        list.link("coefficienttabent_name", 401L, 4011L);
        assertEquals(Map.of("number", "[\"T1\",\"T2\"]", "name", "[\"城市系数A\",\"城市系数B\"]"),
            list.child().view().getFormShowParameter().getCustomParam("filterColumnParam"));
        assertEquals(List.of(81L, 82L), ids(list.child()));
        list.link("salarystandard_name", 401L, 4012L);
        assertEquals(List.of(702L), List.of(list.child().list().getSelectedRows().getPrimaryKeyValues()));
        assertEquals(List.of(702L), ids(list.child()));
    }

    @Test
    void anUnusableCoefficientTableLinkOpensNothing() {
        // A link to a table that is unaudited or disabled shows an error and opens no list. The
        // same link on scheme 401 opens the coefficient table list.
        Client list = Client.openList("hcdm_stdscm").link("coefficienttab_name", 402L, null);
        assertEquals("error: 薪酬标准系数表“停用维度系数”未审核或已禁用，不可使用。", list.lastMessage());
        assertNull(list.child());
        assertEquals("hcdm_coefficienttab", list.link("coefficienttab_name", 401L, null).child().list().getBillFormId());
    }

    @Test
    void schemeListShowsNewestFirstAndPermittedFilterChoices() {
        Client list = Client.openList("hcdm_stdscm");
        // 402 comes before 401, so the list shows the newest first.
        assertEquals(List.of(402L, 401L), ids(list));
        assertEquals(List.of(301L, 302L, 303L), matching("hcdm_salaystructure", list.list().filterF7("salstructurent.name")));
        // With country rights only for country 2 and org rights only for org 999, the structure
        // filter lookup offers nothing, while the item filter is limited to item 203.
        Store.loadJson("{\"perm_country\": [{\"user\": 1, \"entity\": \"hcdm_stdscm\", \"permitem\": \"47150e89000000ac\", \"country\": 2}],"
            + "\"perm_org\": [{\"user\": 1, \"entity\": \"hcdm_stdscm\", \"permitem\": \"47150e89000000ac\", \"org\": 999}]}");
        assertEquals(List.of(), matching("hcdm_salaystructure", list.list().filterF7("salstructurent.name")));
        assertEquals(List.of(203L), matching("hsbs_standarditem", list.list().filterF7("standarditem.name")));
    }

    @Test
    void exportFillsTheDimensionNamesOfEachRow() throws Exception {
        // Export writes the dimension names that the list does not store. Rows 0 and 1 are
        // headers, and column 3 holds the joined names.
        Path file = Client.openList("hcdm_stdscm").export(Files.createTempFile("scm", ".xlsx"));
        try (Workbook wb = WorkbookFactory.create(file.toFile())) {
            Sheet s = wb.getSheetAt(0);
            // in the list's order: 402 first
            assertEquals("工作地维度；工作地维度", s.getRow(2).getCell(3).getStringCellValue());
            assertEquals("组织维度", s.getRow(3).getCell(3).getStringCellValue());
        }
    }

    // ---- coefficient tree list and bill

    @Test
    void treeShowsPermittedTablesByDimensionAndFiltersTheList() {
        // The tree has one root with dimension nodes in a configured order. The workplace
        // dimension, node 71, is second and holds tables 81 and 82.
        Client list = Client.openList("hcdm_coefficient");
        kd.bos.entity.tree.TreeNode root = list.view().<kd.bos.form.control.TreeView>getControl("treeview").getNodes().get(0);
        assertEquals("薪酬标准系数表", root.getText());
        assertEquals(List.of("组织维度", "工作地维度", "空维度", "停用维度"), root.getChildren().stream().map(n -> n.getText()).collect(Collectors.toList()));
        assertEquals(List.of("81", "82"), root.getChildren().get(1).getChildren().stream().map(n -> n.getId()).collect(Collectors.toList()));
        assertEquals(List.of(101L, 102L, 103L), ids(list));
        // Clicking a dimension filters the list to coefficients of its tables and caches that node
        // id as orderId.
        assertEquals(List.of(101L, 102L), ids(list.treeClick("71")));
        assertEquals("71", list.view().getPageCache().get("orderId"));
        // A table added under dimension 71 after the list opened shows up when the node is
        // refreshed, which gives three children.
        Store.loadJson("{\"hcdm_coefficienttab\": [{\"id\": 86, \"name\": \"新表\", \"coefficientdim\": 71, \"createorg\": 100}]}");
        assertEquals(3, list.view().<kd.bos.form.control.TreeView>getControl("treeview").refreshNode("71").size());
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_coefficient");
        // params_defaulttable opens the list already narrowed to table 83's coefficient 103.
        p.setCustomParam("params_defaulttable", "83");
        assertEquals(List.of(103L), ids(Client.open(p)));
    }

    @Test
    void treeDataRulesLimitTheDimensionValuesShown() {
        // A data rule that allows only workplace 92 hides coefficients 101 and 102, while 103
        // stays visible.
        Store.loadJson("{\"perm_datarule\": [{\"user\": 1, \"entity\": \"hcdm_coefficient\", \"prop\": \"hbss_workplace\", \"field\": \"id\", \"cp\": \"in\", \"value\": [92]}]}");
        assertEquals(List.of(103L), ids(Client.openList("hcdm_coefficient")));
    }

    @Test
    void aTreeDataRuleOnAnotherFieldThanIdMatchesItsBaseData() {
        // A rule on the workplace number instead of its id still keeps all three coefficients. The
        // rule is matched against the base data records, not against the id.
        Store.loadJson("{\"perm_datarule\": [{\"user\": 1, \"entity\": \"hcdm_coefficient\", \"prop\": \"hbss_workplace\", \"field\": \"number\", \"cp\": \"=\", \"value\": \"W1\"}]}");
        assertEquals(List.of(101L, 102L, 103L), ids(Client.openList("hcdm_coefficient")));
    }

    @Test
    void treeSearchCyclesThroughMatches() {
        // Repeating the same search moves the focus to the next matching node and wraps around:
        // 81, then 82, then 81. Focusing 82 also filters the list to 102.
        Client list = Client.openList("hcdm_coefficient");
        kd.bos.form.control.TreeView tree = list.view().getControl("treeview");
        assertEquals("81", list.search("城市").view().<kd.bos.form.control.TreeView>getControl("treeview").getTreeState().getFocusNodeId());
        list.search("城市");
        assertEquals("82", tree.getTreeState().getFocusNodeId());
        assertEquals(List.of(102L), ids(list));
        list.search("城市");
        assertEquals("81", tree.getTreeState().getFocusNodeId());
        list.search("没有");
        assertEquals("tip: 已完成搜索，没有找到搜索项。", list.lastMessage());
    }

    @Test
    void newCoefficientOnlyUnderATableWhichItPresets() {
        Client list = Client.openList("hcdm_coefficient");
        // Without a tree selection, new fails and opens an error page that carries the message. It
        // has to be closed before the next click.
        assertFalse(list.op("new").isSuccess());
        assertTrue(((String) list.child().view().getFormShowParameter().getCustomParam("errorMsg")).contains("请在“薪酬标准系数表”配置完成后，再到“薪酬标准系数”左树处选择相应的子节点进行新增。"));
        list.child().close(null);
        // A dimension node refuses new. Node 74 refuses with the text asking to finish the table
        // first. Table node 83 opens a bill preset to that table and its admin-org class, and the
        // preset does not count as a change.
        list.treeClick("71").op("new");
        assertEquals("error: 请选择相应的子节点进行新增。", list.lastMessage());
        list.treeClick("74").op("new");
        assertEquals("error: 请在“薪酬标准系数表”配置完成后再进行新增。", list.lastMessage());
        list.treeClick("83").op("new");
        Client bill = list.child();
        assertEquals(83L, bill.view().getModel().getDataEntity().getLong("coefficienttab.id"));
        assertEquals("haos_adminorghrf7", bill.value("dimclass"));
        assertFalse(bill.view().getModel().getDataChanged());
    }

    @Test
    void dimensionValueLookupShowsTheTablesBaseDataWithItsRules() {
        // The dimension value lookup lists the table's base data, here only 91. A workplace rule
        // limited to 92 then leaves it empty.
        Client c = Client.open("hcdm_coefficient", 101L);
        assertEquals(List.of(91L), ids(c.f7("dimvalue", 0)));
        Store.loadJson("{\"perm_datarule\": [{\"user\": 1, \"entity\": \"hcdm_coefficient\", \"prop\": \"hbss_workplace\", \"field\": \"id\", \"cp\": \"in\", \"value\": [92]}]}");
        assertEquals(List.of(), ids(c.f7("dimvalue", 0)));
    }

    @Test
    void dimensionValueIsFixedOnHistoryAndAfterAChange() {
        // ishispage opens the history view, where the dimension value is locked. The change
        // operation locks it on a live bill too.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_coefficient");
        p.setPkId(101L);
        p.setCustomParam("ishispage", true);
        assertFalse(Client.open(p).enabled("dimvalue"));
        Client c = Client.open("hcdm_coefficient", 101L);
        assertTrue(c.enabled("dimvalue"));
        c.op("change");
        assertFalse(c.enabled("dimvalue"));
    }

    @Test
    void tableDimensionLookupIsInItsConfiguredOrder() {
        // The lookup follows the configured order, so ids come as 72, 71, 73, 74 rather than
        // ascending.
        assertEquals(List.of(72L, 71L, 73L, 74L), ids(Client.open("hcdm_coefficienttab", 81L).f7("coefficientdim", 0)));
    }

    @Test
    void aCopiedTableLosesItsDimensionOnlyWhenDisabled() {
        // Copying table 85 clears its dimension, while copying 81 keeps dimension 71.
        Client c = Client.open("hcdm_coefficienttab", 85L);
        c.op("copy");
        assertNull(c.value("coefficientdim"));
        Client kept = Client.open("hcdm_coefficienttab", 81L);
        kept.op("copy");
        assertEquals(71L, kept.view().getModel().getDataEntity().getLong("coefficientdim.id"));
    }

    @Test
    void dimensionsAreBasedOnlyOnContrastPropertiesWithAnEntity() {
        // Only contrast properties 61 and 62 are offered for dimension 71.
        assertEquals(List.of(61L, 62L), ids(Client.open("hcdm_coefficientdim", 71L).f7("contrastpropconf", 0)));
    }

    // ---- coefficient import

    @Test
    void importStartKeepsTheOrgFilterOfTablesForTheImport() {
        // Starting an import stores a serialized QFilter in the app cache under key "1001".
        // Rebuilding it with fromSerializedString matches tables 81, 82, 83 and 85.
        Client.openList("hcdm_coefficient").op("importdata");
        String filter = SWCAppCache.get("hcdm_coefficient_appcache").get("1001", String.class);
        assertEquals(List.of(81L, 82L, 83L, 85L), matching("hcdm_coefficienttab", List.of(QFilter.fromSerializedString(filter))));
    }

    @Test
    void importSavesRowsOfPermittedTablesWithADimensionValue() throws Exception {
        // Lines: header, T1/W2, T9/W1 and T2 with no value. T9 gets the table error on row 3, the
        // blank value gets row 4, and only T1 is saved, with dimvalue 92 and dimclass
        // hbss_workplace.
        Map<Integer, List<ImportLogger.ImportLog>> logs = Client.openList("hcdm_coefficient").importFile(xlsx(
            "coefficienttab.number,dimvalue.number,coefficient", "T1,W2,1.5", "T9,W1,1.6", "T2,,1.7"));
        assertEquals("薪酬标准系数表数据不存在或者无薪酬标准系数表权限。", log(logs, 3));
        assertEquals("请填写系数维度值编码。", log(logs, 4));
        assertEquals(List.of(3, 4), List.copyOf(logs.keySet()));
        // Fixture coefficients have lower ids, so id > 1000 picks out only the rows the import
        // created.
        List<DynamicObject> saved = Store.load("hcdm_coefficient", new QFilter("id", ">", 1000L));
        assertEquals(List.of(92L), saved.stream().map(o -> o.getLong("dimvalue.id")).collect(Collectors.toList()));
        assertEquals("hbss_workplace", saved.get(0).getString("dimclass"));
    }

    @Test
    void aRowWithoutATableIsRejectedAloneOnImport() throws Exception {
        // A row with an empty table cell gets its own log on row 3, while the valid row beside it
        // is still saved.
        Map<Integer, List<ImportLogger.ImportLog>> logs = Client.openList("hcdm_coefficient").importFile(xlsx(
            "coefficienttab.number,dimvalue.number,coefficient", "T1,W2,1.5", ",W1,1.6"));
        assertEquals(List.of(3), List.copyOf(logs.keySet()));
        assertEquals(1, Store.load("hcdm_coefficient", new QFilter("id", ">", 1000L)).size());
    }

    @Test
    void importLooksUpAdminOrgsOfOneClassificationOnly() throws Exception {
        // For table T3, number O1 resolves to admin org 94 with no log, so the lookup searches a
        // single classification.
        assertTrue(Client.openList("hcdm_coefficient").importFile(xlsx("coefficienttab.number,dimvalue.number", "T3,O1")).isEmpty());
        assertEquals(94L, Store.load("hcdm_coefficient", new QFilter("id", ">", 1000L)).get(0).getLong("dimvalue.id"));
    }

    @Test
    void aMalformedBatchIsDroppedWhole() throws Exception {
        // The header "dimvalue" lacks ".number", so the whole batch fails with one log on row 2,
        // and Store keeps only its three fixture coefficients.
        Map<Integer, List<ImportLogger.ImportLog>> logs = Client.openList("hcdm_coefficient").importFile(xlsx(
            "coefficienttab.number,dimvalue,coefficient", "T1,W1,1.5", "T2,W1,1.6"));
        assertEquals("数据包校验出现异常，请查看日志分析。", log(logs, 2));
        assertEquals(3, Store.load("hcdm_coefficient").size());
    }

    @Test
    void importTemplateOffersTheTablesInDropDowns() throws Exception {
        // The generated template has two drop-down validations on the first sheet, and the first
        // list begins with the fixture's table entry.
        Path file = Import.template("hcdm_coefficient", Files.createTempFile("tpl", ".xlsx"));
        try (Workbook wb = WorkbookFactory.create(file.toFile())) {
            List<String[]> lists = wb.getSheetAt(0).getDataValidations().stream()
                .map(v -> v.getValidationConstraint().getExplicitListValues()).collect(Collectors.toList());
            assertEquals(2, lists.size());
            assertEquals("test20250715", lists.get(0)[0]);
        }
    }
}
