/*
 * Runs the decision-record imports for the history, payroll and decision forms and checks the
 * per-row error log and the stored hcdm_decadjrecord rows. Each test starts from the same data
 * set, which load() reloads, and some tests add rows through Store.loadJson before importing. Most
 * tests go end to end: imp writes an in-memory spreadsheet with xlsx and hands it to the list's HR
 * import. The later tests call the validator's private stages and the plugin's hooks directly,
 * using rows built with row. Errors are keyed by sheet row: the header is row 1, so the first data
 * row reports under 2.
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.bos.exception.KDBizException;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeTempStoreInstoreArgs;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.DecAdjInfoHRImportPlugin;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.DecAdjGroupSuccessValidator;
import kd.swc.hcdm.formplugin.decadjrecord.file.impt.validator.DecAdjInfoHRImportValidator;
import kd.swc.hcdm.business.domain.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.domain.adjapprbill.enums.OverStandardTypeEnum;

/**
 * Tests share the static helpers and the global Store contents, so every assertion depends on the
 * reset done in load before each test.
 */
class DecAdjImportTest {

    @BeforeEach
    void load() throws Exception {
        // Clearing first removes what the previous test's import wrote. Counts such as
        // records().size() == 1 after a rejected row rely on the base data holding one record that
        // a failed row leaves alone.
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/decadjimport.json"));
    }

    /** An .xlsx: the first line the column keys, then the rows, cells split at ",". */
    static Path xlsx(String... lines) throws Exception {
        // The file keeps its .xlsx suffix so the importer reads it as an XSSF workbook.
        Path file = Files.createTempFile("decadj", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < lines.length; r++) {
                // A limit of -1 keeps trailing empty strings. So "a,b," yields three cells, "a",
                // "b" and "", not two. Likewise "E001,,I01" keeps its blank middle cell, and every
                // row lines up with the header's columns.
                String[] cells = lines[r].split(",", -1);
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells.length; c++) {
                    // Every cell is written as text, dates and amounts included, so all parsing is
                    // left to the importer.
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            wb.write(Files.newOutputStream(file));
        }
        return file;
    }

    static ImportLog imp(String form, String type, String tpl, String... lines) throws Exception {
        // The type is "import" or "delete". A null tpl runs the import without a template, as
        // hisImportWithoutTemplatePluginsAddsNoModeChecks relies on.
        return Client.openList(form).importHr(xlsx(lines), type, tpl);
    }

    static List<DynamicObject> records(QFilter... filters) {
        // The history, payroll and decision forms all store into this one entity, so this helper
        // sees what any of them wrote. With no filters it returns every record.
        return Store.load("hcdm_decadjrecord", filters);
    }

    /**
     * adjfile.number is a column of its own, so a row can leave it blank and let the importer find
     * the employee's file.
     */
    static final String HIS = "employee.empnumber,adjfile.number,standarditem.number,startdate,amount";

    // ---- history records with adjustment files

    @Test
    void hisImportWithFileLinksTheFileVersionAndPerson() throws Exception {
        // The file cell is blank, yet the record still gets file 800 and assignment 951, both
        // derived from employee E001.
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_FILE", HIS, "E001,,I01,2022-03-01,6000");
        // Copying the error values into a list makes a failing assertion print every row message.
        assertEquals(List.of(), List.copyOf(log.errors().values()));
        DynamicObject rec = records(new QFilter("startdate", "=", Store.toDate("2022-03-01"))).get(0);
        assertEquals(800L, rec.getLong("adjfile.id"));
        assertEquals(951L, rec.getLong("assignment.id"));
    }

    @Test
    void hisImportWithFileUpdatesOnlyInitialOrRevisedRecords() throws Exception {
        // The base record has the same employee, file, item and start date, so it is overwritten:
        // afterwards the only amount left is 6500.
        imp("hcdm_decadjrecord_his", "import", "TPL_HIS_FILE", HIS, "E001,F001,I01,2021-01-01,6500");
        assertEquals(List.of(new java.math.BigDecimal("6500")), records().stream().map(r -> r.getBigDecimal("amount")).collect(Collectors.toList()));
        // Record 701 is reloaded with datasource '3'. The second import does not overwrite it and
        // adds a record instead, so the count goes from 1 to 2.
        Store.loadJson("{hcdm_decadjrecord: [{id: 701, employee: 901, adjfile: 800, standarditem: 201, startdate: '2021-01-01', datasource: '3', isdeleted: false}]}");
        imp("hcdm_decadjrecord_his", "import", "TPL_HIS_FILE", HIS, "E001,F001,I01,2021-01-01,6600");
        assertEquals(2, records().size());
    }

    @Test
    void hisImportWithoutTemplatePluginsAddsNoModeChecks() throws Exception {
        // Without a template and without an adjfile column, the stored record's adjfile stays
        // null.
        imp("hcdm_decadjrecord_his", "import", null, "employee.empnumber,standarditem.number,startdate,amount", "E001,I01,2022-03-01,6000");
        assertNull(records(new QFilter("startdate", "=", Store.toDate("2022-03-01"))).get(0).get("adjfile"));
    }

    @Test
    void hisImportWithFileRejectsADateWithoutFileVersion() throws Exception {
        // A start date of 2010-01-01 lies before every version of the file. Row 2 fails and
        // nothing is stored.
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_FILE", HIS, "E001,,I01,2010-01-01,6000");
        assertEquals("定调薪档案在开始日期无有效版本。", log.errors().get(2));
        assertEquals(1, records().size());
    }

    @Test
    void hisDeleteByFileFindsTheOnlyFileOfTheEmployee() throws Exception {
        // The header has no adjfile column, so the file is found from the employee, and the base
        // record is deleted.
        ImportLog log = imp("hcdm_decadjrecord_his", "delete", "TPL_HIS_FILE", "employee.empnumber,standarditem.number,startdate", "E001,I01,2021-01-01");
        assertEquals(0, records().size());
    }

    @Test
    void hisDeleteByFileRejectsADraftFile() throws Exception {
        // F002 is a draft file, so deleting its record is refused and the record stays.
        ImportLog log = imp("hcdm_decadjrecord_his", "delete", "TPL_HIS_FILE", "employee.empnumber,adjfile.number,standarditem.number,startdate",
            "E002,F002,I01,2021-01-01");
        assertEquals("该人员定调薪档案状态为暂存，只有定调薪档案状态为已审核或已失效才能进行操作。", log.errors().get(2));
        assertEquals(1, records().size());
    }

    @Test
    void hisImportWithoutFileTakesThePersonFromThePositionRecord() throws Exception {
        // In position mode, P001 supplies both the assignment (951) and the position record (961)
        // of the new record.
        imp("hcdm_decadjrecord_his", "import", "TPL_HIS_POS", "employee.empnumber,empposorgrel.number,standarditem.number,startdate,amount",
            "E001,P001,I01,2022-05-01,7000");
        DynamicObject rec = records(new QFilter("startdate", "=", Store.toDate("2022-05-01"))).get(0);
        assertEquals(951L, rec.getLong("assignment.id"));
        assertEquals(961L, rec.getLong("empposorgrel.id"));
    }

    @Test
    void hisImportWithoutFileMatchesThePositionRecordOfTheDate() throws Exception {
        // Rows are checked one by one: row 3 (2010) finds no position record and fails, while row
        // 2 is still saved. Row 2 also takes admin org 100 from P001.
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_POS", "employee.empnumber,standarditem.number,startdate,amount",
            "E001,I01,2022-05-01,7000", "E001,I01,2010-05-01,7000");
        assertEquals("生效日期2010-05-01下未匹配到对应任职，请调整。", log.errors().get(3));
        DynamicObject rec = records(new QFilter("startdate", "=", Store.toDate("2022-05-01"))).get(0);
        assertEquals(961L, rec.getLong("empposorgrel.id"));
        assertEquals(100L, rec.getLong("adminorg.id"));
    }

    @Test
    void hisImportWithoutFileRejectsAnEmployeeWithoutAnyPositionRecord() throws Exception {
        // E002 has no position record at all, which gives the same per-date message as a date that
        // matches none.
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_POS", "employee.empnumber,standarditem.number,startdate,amount",
            "E002,I01,2022-05-01,7000");
        assertEquals("生效日期2022-05-01下未匹配到对应任职，请调整。", log.errors().get(2));
        assertEquals(1, records().size());
    }

    @Test
    void hisImportWithoutFileRejectsADiscardedPositionRecord() throws Exception {
        // Only the position number is given. P002 is discarded, so the row fails before any
        // employee is derived.
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_POS", "empposorgrel.number,standarditem.number,startdate,amount",
            "P002,I01,2022-05-01,7000");
        assertEquals("该人员的入职被撤回或任职被废弃，请调整。", log.errors().get(2));
    }

    @Test
    void hisDeleteWithoutFileFindsThePositionRecordOfTheRecord() throws Exception {
        // A delete in position mode finds the base record through the employee's position record
        // on that date.
        imp("hcdm_decadjrecord_his", "delete", "TPL_HIS_POS", "employee.empnumber,standarditem.number,startdate", "E001,I01,2021-01-01");
        assertEquals(0, records().size());
    }

    @Test
    void hisRowWithoutFileNeedsAPositionRecordOrAnOrg() throws Exception {
        // With neither a position number nor an admin org, the row cannot be placed.
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_POS", "standarditem.number,startdate,amount", "I01,2022-05-01,7000");
        assertEquals("任职编号与行政组织二者需填写其中一项。", log.errors().get(2));
    }

    /**
     * The payroll header starts with the position record and has no employee column; the employee
     * comes from the position.
     */
    static final String PAY = "empposorgrel.number,standarditem.number,startdate,amount";

    @Test
    void payImportFillsDefaultsAndThePersonFromThePositionRecord() throws Exception {
        // Besides employee 901 from P001, the row gets frequency 1010, currency 1 and end date
        // 2999-12-31 filled in.
        ImportLog log = imp("hcdm_decadjrecord_pay", "import", "TPL_PAY", PAY, "P001,I01,2023-01-01,8000");
        DynamicObject rec = records(new QFilter("startdate", "=", Store.toDate("2023-01-01"))).get(0);
        assertEquals(901L, rec.getLong("employee.id"));
        assertEquals(1010L, rec.getLong("frequency.id"));
        assertEquals(1L, rec.getLong("currency.id"));
        assertEquals(Store.toDate("2999-12-31"), rec.getDate("enddate"));
    }

    @Test
    void payDeleteFindsThePositionRecordOfTheRecord() throws Exception {
        // The delete header has no position column, so the position record is found from the base
        // record.
        imp("hcdm_decadjrecord_pay", "delete", "TPL_PAY", "employee.empnumber,standarditem.number,startdate", "E001,I01,2021-01-01");
        assertEquals(0, records().size());
    }

    @Test
    void payImportNeedsTheRightOnThePositionRecordsOrg() throws Exception {
        // This rule limits the current user to position records whose admin org is 200. P001 sits
        // under org 100 (see the position test above), so the row is refused for missing rights.
        Store.loadJson("{perm_datarule: [{user: " + kd.bos.context.RequestContext.get().getCurrUserId()
            + ", entity: 'hcdm_decadjrecord_pay', prop: 'empposorgrel', field: 'adminorg', cp: '=', value: 200}]}");
        ImportLog log = imp("hcdm_decadjrecord_pay", "import", "TPL_PAY", PAY, "P001,I01,2023-01-01,8000");
        assertEquals("无张三（E001）所属总部行政组织的权限。", log.errors().get(2));
    }

    @Test
    void payUpdateCannotMoveARecordToAnotherAssignment() throws Exception {
        // The row matches the existing 2021-01-01 record but names P003. That would tie the record
        // to another assignment, so the update is refused.
        ImportLog log = imp("hcdm_decadjrecord_pay", "import", "TPL_PAY_UPD", "employee.empnumber," + PAY, "E001,P003,I01,2021-01-01,9000");
        assertEquals("组织分配的值不能被修改，请调整员工任职。", log.errors().get(2));
    }

    @Test
    void payDeleteRejectsAPositionRecordOfAnotherEmployee() throws Exception {
        // P001 belongs to E001, not E002, so the delete fails and the record stays.
        ImportLog log = imp("hcdm_decadjrecord_pay", "delete", "TPL_PAY", "employee.empnumber,empposorgrel.number,standarditem.number,startdate",
            "E002,P001,I01,2021-01-01");
        assertEquals("所填写的员工“E002”与任职经历“P001”非同一员工，无法导入，请检查核对。", log.errors().get(2));
        assertEquals(1, records().size());
    }

    // ---- decision records

    static final String REC = "employee.empnumber,adjfile.number,standarditem.number,salaryadjustrsn.number,startdate,amount";

    @Test
    void recordImportChecksTheFileLicenceOfEachRow() throws Exception {
        // Without a template, every row goes through the licence check. Here it fails, so nothing
        // past it runs and the count stays 1; the later stages are therefore called directly
        // through later().
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E001,F001,I01,RSN_1070_S,2022-01-01,6000");
        assertTrue(log.errors().get(2).startsWith("许可证校验未通过"));
        assertEquals(1, records().size());
    }

    @Test
    void recordImportRejectsADraftFile() throws Exception {
        // For a draft file, row 2 carries the file-status message.
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E002,F002,I01,RSN_1070_S,2022-01-01,6000");
        assertEquals("定调薪档案状态为暂存，只有定调薪档案状态为已审核才能进行操作。", log.errors().get(2));
    }

    @Test
    void recordImportNeedsTheEmployeeNumber() throws Exception {
        // The employee column is given by name rather than number, which the decision import
        // refuses.
        ImportLog log = imp("hcdm_decadjrecord", "import", null, "employee.name,standarditem.number,salaryadjustrsn.number,startdate", "张三,I01,RSN_1070_S,2022-01-01");
        assertEquals("员工的导入属性必须为编码，请检查。", log.errors().get(2));
    }

    @Test
    void recordImportRejectsAnItemThatIsNoDecisionItem() throws Exception {
        // I02 is enabled but its biztype list holds only 2. The decision import treats it as
        // absent.
        Store.loadJson("{hsbs_standarditem: [{id: 202, number: 'I02', name: '津贴', enable: '1', status: 'C', biztype: ',2,'}]}");
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E001,,I02,RSN_1070_S,2022-01-01,6000");
        assertEquals("standarditem属性值不存在或者状态无效，请检查。", log.errors().get(2));
    }

    @Test
    void recordImportChecksTheDateRange() throws Exception {
        // The parsed date 1800-01-01 lies outside the allowed range of 1900 to 2999.
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E001,,I01,RSN_1070_S,1800-01-01,6000");
        assertEquals("“startdate”导入失败，解析后的日期（1800-01-01）不在可选日期范围（1900 ~ 2999）之内。", log.errors().get(2));
    }

    @Test
    void recordImportRejectsAnEmployeeWithoutFile() throws Exception {
        // Row 2's E003 has no file at all. Row 3 leaves the reason cell blank and fails as a
        // missing required field.
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E003,,I01,RSN_1070_S,2022-01-01,6000", "E001,,I01,,2022-01-01,6000");
        assertEquals("工号（E003）：该人员未匹配到定调薪档案，请调整。", log.errors().get(2));
        assertEquals("必填项：salaryadjustrsn未填写", log.errors().get(3));
    }

    @Test
    void recordImportRejectsSettingAndAdjustingOneFileTogether() throws Exception {
        // Both rows fall on E001's only file, one with RSN_1070_S and one with RSN_1080_S. Row 3
        // is flagged because one import may not both set and adjust the same file.
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E001,,I01,RSN_1070_S,2022-01-01,6000", "E001,,I01,RSN_1080_S,2023-01-01,6000");
        assertEquals("同一个档案不允许在同一个导入模板中既定薪又调薪，请调整。", log.errors().get(3));
    }

    @Test
    void recordDeleteByFileFindsTheFileOfTheRecord() throws Exception {
        // The delete template finds the record's file from the employee, item and start date.
        ImportLog log = imp("hcdm_decadjrecord", "delete", "TPL_REC_DEL", "employee.empnumber,standarditem.number,startdate", "E001,I01,2021-01-01");
        assertEquals(0, records().size());
    }

    @Test
    void recordDeleteGoesByPositionWhenTheTemplateKeysNameItFirst() throws Exception {
        // Under the position template, the delete checks that the employee and the position record
        // belong together, just as the payroll delete does.
        ImportLog log = imp("hcdm_decadjrecord", "delete", "TPL_REC_POS", "employee.empnumber,empposorgrel.number,standarditem.number,startdate",
            "E002,P001,I01,2021-01-01");
        assertEquals("所填写的员工“E002”与任职经历“P001”非同一员工，无法导入，请检查核对。", log.errors().get(2));
    }

    static ImportBillData row(String entity, int index, String json) {
        // The JSON goes under the entity key, the shape ImportBillData reads. fastjson's lenient
        // parser accepts the unquoted keys and single quotes used in the tests.
        JSONObject data = new JSONObject();
        data.put(entity, JSON.parseObject(json));
        return new ImportBillData(data, "sheet", index);
    }

    @Test
    void recordRowsOfOneEmployeeFailTogether() {
        ImportLog log = new ImportLog();
        // Row 2 already has an error before the validator runs.
        log.writeRowLog("sheet", 2, 2, "错误");
        new DecAdjGroupSuccessValidator().validate(List.of(row("hcdm_decadjrecord", 2, "{employee: {id: 901}}"),
            row("hcdm_decadjrecord", 3, "{employee: {id: 902}}"), row("hcdm_decadjrecord", 4, "{employee: {id: 901}}")), log);
        // Rows 2 and 4 share employee 901, so row 4 gets the linked-row message naming row 2. Row
        // 3 (employee 902) is left without an error.
        assertEquals("校验成功，导入失败，与之关联的数据行：第2行存在错误数据。", log.errors().get(4));
        assertNull(log.errors().get(3));
    }

    @Test
    void recordImportLimitsTheEmployeeToTheFile() throws Exception {
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E002,F001,I01,RSN_1070_S,2022-01-01,6000");
        // F001 belongs to E001, so the employee lookup, limited to the file's employee, reports
        // E002 as nonexistent.
        assertEquals("“employee”的值“E002”不存在或无效。", log.errors().get(2));
    }

    @Test
    void recordRowsArePushedGroupedByEmployee() {
        DecAdjInfoHRImportPlugin plugin = new DecAdjInfoHRImportPlugin();
        List<ImportBillData> rows = List.of(row("hcdm_decadjrecord", 2, "{employee: {empnumber: 'E001'}}"),
            row("hcdm_decadjrecord", 3, "{employee: {empnumber: 'E002'}}"), row("hcdm_decadjrecord", 4, "{employee: {empnumber: 'E001'}}"));
        // Each row is fed in as a Row lambda that returns the whole bill as JSON, whatever field
        // is asked for.
        BeforeTempStoreInstoreArgs args = new BeforeTempStoreInstoreArgs(
            Map.of("k", rows.stream().map(r -> (kd.bos.algo.Row) f -> JSON.toJSONString(r)).iterator())).of(new ImptPluginContext("import", null, "hcdm_decadjrecord"), null);
        plugin.beforeTempStoreInstore(args);
        // The first pushed batch holds rows 2, 4, 3: E001's rows together in their original order,
        // then E002's.
        assertEquals(List.of(2, 4, 3), args.getPushed().get(0).stream().map(ImportBillData::getStartIndex).collect(Collectors.toList()));
        // A row without any employee cannot be grouped. The hook then throws KDBizException with a
        // generic message.
        BeforeTempStoreInstoreArgs bad = new BeforeTempStoreInstoreArgs(Map.of("k", List.of(row("hcdm_decadjrecord", 2, "{}"))
            .stream().map(r -> (kd.bos.algo.Row) f -> JSON.toJSONString(r)).iterator())).of(new ImptPluginContext("import", null, "hcdm_decadjrecord"), null);
        assertEquals("导入失败，请联系管理员。", assertThrows(KDBizException.class, () -> plugin.beforeTempStoreInstore(bad)).getMessage());
    }

    @Test
    void newSettingRecordsEndTheEarlierRecordsOfTheAssignment() {
        // The new record has reason 1080 and starts 2023-01-01 on assignment 951. The hook must
        // end the assignment's earlier record the day before, on 2022-12-31.
        DynamicObject rec = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hcdm_decadjrecord"));
        rec.set("id", Store.newId());
        rec.set("assignment", 951L);
        rec.set("salaryadjustrsn", 1080L);
        rec.set("startdate", Store.toDate("2023-01-01"));
        new DecAdjInfoHRImportPlugin().beforeCallOperation(new BeforeCallOperationEventArgs(new java.util.HashMap<>(), List.of(),
            new DynamicObject[] {rec}).of(new ImptPluginContext("import", null, "hcdm_decadjrecord"), null));
        assertEquals(Store.toDate("2022-12-31"), records().get(0).getDate("enddate"));
    }

    // ---- later stages of the record import: they run behind the per-row licence check, so they are called directly

    /** Runs one later stage of the validator on row 2 of E001/F001/I01 as the earlier stages leave it: base data resolved, the match result under the row's key. */
    static ImportLog later(String stage, String rsn, String excel, Map<String, Object> result) throws Exception {
        // The excel text is spliced in before the closing brace, so it has to start with ", " or
        // be empty.
        ImportBillData bill = row("hcdm_decadjrecord", 2, "{employee: {number: 'E001', empnumber: 'E001'}, adjfile: {number: 'F001'}, standarditem: {number: 'I01'}, "
            + "salaryadjustrsn: {number: '" + rsn + "'}, startdate: '2023-01-01'" + excel + "}");
        // Base data is keyed first by field, then by the number typed in the row, holding the
        // matching records, as the earlier stages would leave it.
        Map<String, Map<String, List<DynamicObject>>> base = Map.of("employee", Map.of("E001", Store.load("hrpi_employee", new QFilter("id", "=", 901L))),
            "adjfile", Map.of("F001", Store.load("hcdm_adjfileinfo", new QFilter("id", "=", 800L))),
            "standarditem", Map.of("I01", Store.load("hsbs_standarditem", new QFilter("id", "=", 201L))),
            "salaryadjustrsn", Map.of(rsn, Store.load("hsbs_salaryadjustrsn", new QFilter("number", "=", rsn))));
        Map<Integer, String> unionIds = new HashMap<>();
        // The union id is derived from the row and the base data and is recorded in unionIds. The
        // match result is then filed under that id, where the stages look it up.
        String unionId = kd.swc.hcdm.business.domain.decadjrecord.adjfile.DecAdjRecordImportHelper.getUnionIdByBillData(bill, unionIds, base);
        ImportLog log = new ImportLog();
        // The first declared method with the given name is taken, so each stage name used here
        // must be unique within the validator.
        Method m = Arrays.stream(DecAdjInfoHRImportValidator.class.getDeclaredMethods()).filter(x -> x.getName().equals(stage)).findFirst().get();
        m.setAccessible(true);
        // Arguments are matched by generic type name, and the order of the checks matters. The
        // List of rows must match before the base map, whose type also contains "List<". The
        // Integer-keyed map gets unionIds. A type containing "Object>>" gets the result map.
        // Anything else receives null.
        Object[] args = Arrays.stream(m.getGenericParameterTypes()).map(t -> t.getTypeName()).map(t -> t.startsWith("java.util.List") ? List.of(bill)
            : t.endsWith("ImportLog") ? log : t.contains("Integer") ? unionIds : t.contains("List<") ? base : t.contains("Object>>") ? Map.of(unionId, result) : null).toArray();
        m.invoke(new DecAdjInfoHRImportValidator(new HashMap<>(), new HashMap<>()), args);
        return log;
    }

    @Test
    void recordRowRejectsAnItemOutsideTheSalaryScheme() throws Exception {
        // The match result puts the row in scheme 6 with structure 7, and I01 is not among that
        // scheme's items.
        Store.loadJson("{hcdm_stdscm: [{id: 6, number: 'SCM6', name: '体系A'}]}");
        ImportLog log = later("itemValidate", "RSN_1070_S", "", Map.of("stdscm", 6L, "salarystructure", 7L));
        assertEquals("工号E001：I01不属于该人员档案（F001）体系A中的定调薪项目或薪酬体系应用范围未设置，请调整。", log.errors().get(2));
    }

    @Test
    void recordRowRejectsAFileWhosePositionRecordIsDiscarded() throws Exception {
        // Position record 962 is discarded and gives an error. 961 is not discarded and gives
        // none.
        ImportLog log = later("checkEmpposorgrelAvailable", "RSN_1070_S", "", Map.of("employee", 901L, "empposorgrel", 962L));
        assertEquals("工号（E001）：档案关联的任职已废弃，请调整。", log.errors().get(2));
        assertNull(later("checkEmpposorgrelAvailable", "RSN_1070_S", "", Map.of("employee", 901L, "empposorgrel", 961L)).errors().get(2));
    }

    @Test
    void recordRowCompletesActualAmountAndRangeByReason() throws Exception {
        // The maps are mutable because the stage writes into them. With a preamount, the sheet's
        // actualamount (6000) is ignored and 5500 stays, while actualrange 10 is taken from the
        // sheet.
        Map<String, Object> withPre = new HashMap<>(Map.of("preamount", new BigDecimal("5000"), "actualamount", new BigDecimal("5500")));
        later("actualRangeAndAmountRepair", "RSN_1070_S", ", actualamount: '6000', actualrange: '10'", withPre);
        assertEquals(Map.of("preamount", new BigDecimal("5000"), "actualamount", new BigDecimal("5500"), "actualrange", new BigDecimal("10")), withPre);
        // Without a preamount, actualamount is copied from amount (6100), and the sheet's range 3
        // replaces 1.
        Map<String, Object> noPre = new HashMap<>(Map.of("amount", new BigDecimal("6100"), "actualrange", new BigDecimal("1")));
        later("actualRangeAndAmountRepair", "RSN_1070_S", ", actualrange: '3'", noPre);
        assertEquals(List.of(new BigDecimal("6100"), new BigDecimal("3")), List.of(noPre.get("actualamount"), noPre.get("actualrange")));
        // With reason RSN_1080_S, the sheet's actualamount 7000 replaces the matched 6500.
        Map<String, Object> setting = new HashMap<>(Map.of("actualamount", new BigDecimal("6500")));
        later("actualRangeAndAmountRepair", "RSN_1080_S", ", actualamount: '7000'", setting);
        assertEquals(new BigDecimal("7000"), setting.get("actualamount"));
    }

    @Test
    void recordRowNeedsCalculatedResultsWithinHardLimits() throws Exception {
        // The result has interval limits and a midpoint but no over-standard value, CR or PR, so
        // the row fails.
        ImportLog log = later("unCalCheck", "RSN_1070_S", "", Map.of("intervalmin", new BigDecimal("1000"), "intervalmax", new BigDecimal("9000"),
            "stdmiddlevalue", new BigDecimal("5000")));
        assertEquals("档案编号（F001）: 张三（E001）的超标准、薪酬比率（CR）、薪酬渗透率（PR）不能为空。", log.errors().get(2));
        // A result that must not exceed the standard yet lies below its lower limit is an error.
        log = later("checkIsOverStandard", "RSN_1070_S", "", Map.of("excesscontrol", ExcessControlEnum.CANNOT_EXCCONTROL.getCode(),
            "overstandardtype", OverStandardTypeEnum.BELOW_LIMIT.getCode()));
        assertEquals("张三（E001）：基本工资的金额低于下限。", log.errors().get(2));
    }

    @Test
    void recordRowFailsForAnEmployeeInAnOpenSalaryProcess() throws Exception {
        Map<String, Object> result = Map.of("employee", 901L, "adjFileNumber", "F001", "empName", "张三", "empnumber", "E001");
        // No open bill exists yet, so no error.
        assertNull(later("checkRepeatDecAdj", "RSN_1070_S", "", result).errors().get(2));
        // Once an enabled rule and a bill in status B for employee 901 exist, the same row fails
        // with the candidate-bill message naming CB001.
        Store.loadJson("{hrcs_bizrule: [{id: 1, bizrulelibrary: 2424721580954385408, enable: '1'}], "
            + "hcdm_canddecapprbill: [{id: 2, billno: 'CB001', employee: 901, billstatus: 'B'}]}");
        assertEquals(kd.swc.hcdm.common.enums.HCDMErrInfoEnum.ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE.getMsg("张三", "E001", "CB001"),
            later("checkRepeatDecAdj", "RSN_1070_S", "", result).errors().get(2));
    }

    @Test
    void recordRowWithAStandardTableNeedsTheFrequency() throws Exception {
        // A matched standard table (salarystdv 5, matchtype "1") makes the frequency required, and
        // the row gives none.
        ImportLog log = later("stdTableValidate", "RSN_1070_S", "", Map.of("salarystdv", 5L, "standarditem", 201L, "matchtype", "1"));
        assertEquals("请填写“频度”。", log.errors().get(2));
    }

    @Test
    void savedRecordsCarryTheMatchedResults() throws Exception {
        DecAdjInfoHRImportPlugin plugin = new DecAdjInfoHRImportPlugin();
        // The private cache is filled by reflection. Its key is employee id, item id and start
        // date joined with "&", so only a record with 901, 201 and 2023-01-01 picks up this
        // result.
        java.lang.reflect.Field field = DecAdjInfoHRImportPlugin.class.getDeclaredField("matchStdTableResult");
        field.setAccessible(true);
        ((Map<String, Map<String, Object>>) field.get(plugin)).put("901&201&2023-01-01", Map.of("amount", new BigDecimal("6000"), "stdcurrency", 1L, "hcdmorg", 100L));
        DynamicObject rec = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hcdm_decadjrecord"));
        rec.set("id", Store.newId());
        rec.set("employee", 901L);
        rec.set("standarditem", 201L);
        rec.set("startdate", Store.toDate("2023-01-01"));
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(new HashMap<>(), List.of(), new DynamicObject[] {rec})
            .of(new ImptPluginContext("import", null, "hcdm_decadjrecord"), null));
        // The hook copies amount, currency and hcdmorg from the cache, sets the default end date
        // 2999-12-31 and marks the record as imported.
        assertEquals(new BigDecimal("6000"), rec.getBigDecimal("amount"));
        assertEquals(1L, rec.getLong("currency.id"));
        assertEquals(Store.toDate("2999-12-31"), rec.getDate("enddate"));
        assertEquals(kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum.IMPORT.getCode(), rec.getString("datasource"));
        assertEquals(100L, rec.getLong("hcdmorg.id"));
    }

    // DecAdjInfoHisNonAdjFileHRImportPlugin J3
    @Test
    void theNoFileHistoryTemplateCarriesTheAdminOrgIndexColumn() throws Exception {
        // Downloads the position-mode history template. Its fifth column (index 4) is expected to
        // be keyed adminorg.number.
        Path tpl = kd.bos.standin.Import.templateHr("hcdm_decadjrecord_his", Files.createTempFile("tpl", ".xlsx"), "TPL_HIS_POS");
        try (XSSFWorkbook wb = new XSSFWorkbook(Files.newInputStream(tpl))) {
            assertEquals("adminorg.number", wb.getSheetAt(0).getRow(0).getCell(4).getStringCellValue());
        }
    }

    @Test
    void recordImportGivesABlankFileRowTheOnlyFileOfTheEmployee() throws Exception {
        // Row 3's blank file is filled with F001, E001's only file. So it reaches the licence
        // check instead of failing as fileless.
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E001,F001,I01,RSN_1070_S,2022-01-01,6000", "E001,,I01,RSN_1070_S,2022-02-01,6000");
        assertTrue(log.errors().get(3).startsWith("许可证校验未通过"), log.errors().get(3));
    }

    @Test
    void recordImportMergesEmployeesOfOneNumberAndName() throws Exception {
        // A second E001 with the same name is merged with the first, so the row still reaches the
        // licence check instead of failing as ambiguous.
        Store.loadJson("{hrpi_employee: [{id: 911, empnumber: 'E001', name: '张三'}]}");
        ImportLog log = imp("hcdm_decadjrecord", "import", null, REC, "E001,,I01,RSN_1070_S,2022-01-01,6000");
        assertTrue(log.errors().get(2).startsWith("许可证校验未通过"), log.errors().get(2));
    }

    @Test
    void recordDeleteByPositionFindsThePositionOfTheRowsDates() throws Exception {
        // P003 and record 702 are added for 2022-01-01. The delete row for that date must pick
        // P003's record, 702, and keep 701.
        Store.loadJson("{hrpi_empposorgrel: [{id: 963, number: 'P003', employee: 901}], hcdm_decadjrecord: [{id: 702, employee: 901, empposorgrel: 963, "
            + "standarditem: 201, startdate: '2022-01-01', enddate: '2999-12-31', isdeleted: false}]}");
        ImportLog log = imp("hcdm_decadjrecord", "delete", "TPL_REC_POS", "employee.empnumber,standarditem.number,startdate", "E001,I01,2022-01-01");
        // The error log is the failure message, so a failed assertion shows why the row was not
        // deleted.
        assertEquals(List.of(701L), records().stream().map(r -> r.getLong("id")).collect(Collectors.toList()), log.errors().toString());
    }

    @Test
    void recordDeleteByPositionFlagsABlankItemRowWithSeveralPositions() throws Exception {
        // E001 now has two position records, P001 and P003, and a second record 702 on item I02
        // under P003.
        Store.loadJson("{hsbs_standarditem: [{id: 202, number: 'I02', name: '岗位工资', enable: '1', status: 'C', biztype: ',1,'}], "
            + "hrpi_empposorgrel: [{id: 963, number: 'P003', employee: 901}], hcdm_decadjrecord: [{id: 702, employee: 901, empposorgrel: 963, "
            + "standarditem: 202, startdate: '2021-01-01', enddate: '2999-12-31', isdeleted: false}]}");
        ImportLog log = imp("hcdm_decadjrecord", "delete", "TPL_REC_POS", "employee.empnumber,standarditem.number,startdate",
            "E001,,2021-01-01", "E001,I02,2021-01-01");
        // Row 2 leaves the item blank, and with two positions the importer asks for the position
        // number. Row 3 names I02 and deletes 702, so only 701 remains.
        assertEquals("该人员存在多条任职，任职编号P001、P003，需先填写任职编号，再进行导入。", log.errors().get(2));
        assertEquals(List.of(701L), records().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void hisImportWithFileReportsAJobOtherThanTheFileVersions() throws Exception {
        // The appended job column is compared with the job in the file's version, and J02 does not
        // match J01.
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_FILE", HIS + ",job.number", "E001,F001,I01,2022-03-01,6000,J02");
        assertEquals("job：J02与档案内job：J01不符。", log.errors().get(2));
    }
}
