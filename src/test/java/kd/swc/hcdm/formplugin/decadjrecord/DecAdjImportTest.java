package kd.swc.hcdm.formplugin.decadjrecord;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.hr.impt.common.dto.ImportLog;

class DecAdjImportTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/decadjimport.json"));
    }

    /** An .xlsx: the first line the column keys, then the rows, cells split at ",". */
    static Path xlsx(String... lines) throws Exception {
        Path file = Files.createTempFile("decadj", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < lines.length; r++) {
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

    static ImportLog imp(String form, String type, String tpl, String... lines) throws Exception {
        return Client.openList(form).importHr(xlsx(lines), type, tpl);
    }

    static List<DynamicObject> records(QFilter... filters) {
        return Store.load("hcdm_decadjrecord", filters);
    }

    static final String HIS = "employee.empnumber,adjfile.number,standarditem.number,startdate,amount";

    // ---- history records with adjustment files

    @Test
    void hisImportWithFileLinksTheFileVersionAndPerson() throws Exception {
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_FILE", HIS, "E001,,I01,2022-03-01,6000");
        assertEquals(List.of(), List.copyOf(log.errors().values()));
        DynamicObject rec = records(new QFilter("startdate", "=", Store.toDate("2022-03-01"))).get(0);
        assertEquals(800L, rec.getLong("adjfile.id"));
        assertEquals(951L, rec.getLong("assignment.id"));
    }

    @Test
    void hisImportWithFileRejectsADateWithoutFileVersion() throws Exception {
        ImportLog log = imp("hcdm_decadjrecord_his", "import", "TPL_HIS_FILE", HIS, "E001,,I01,2010-01-01,6000");
        assertEquals("定调薪档案在开始日期无有效版本。", log.errors().get(2));
        assertEquals(1, records().size());
    }

    @Test
    void hisDeleteByFileFindsTheOnlyFileOfTheEmployee() throws Exception {
        ImportLog log = imp("hcdm_decadjrecord_his", "delete", "TPL_HIS_FILE", "employee.empnumber,standarditem.number,startdate", "E001,I01,2021-01-01");
        assertEquals(0, records().size());
    }

    @Test
    void hisDeleteByFileRejectsADraftFile() throws Exception {
        ImportLog log = imp("hcdm_decadjrecord_his", "delete", "TPL_HIS_FILE", "employee.empnumber,adjfile.number,standarditem.number,startdate",
            "E002,F002,I01,2021-01-01");
        assertEquals("该人员定调薪档案状态为暂存，只有定调薪档案状态为已审核或已失效才能进行操作。", log.errors().get(2));
        assertEquals(1, records().size());
    }

    static final String PAY = "empposorgrel.number,standarditem.number,startdate,amount";

    @Test
    void payImportFillsDefaultsAndThePersonFromThePositionRecord() throws Exception {
        ImportLog log = imp("hcdm_decadjrecord_pay", "import", "TPL_PAY", PAY, "P001,I01,2023-01-01,8000");
        DynamicObject rec = records(new QFilter("startdate", "=", Store.toDate("2023-01-01"))).get(0);
        assertEquals(901L, rec.getLong("employee.id"));
        assertEquals(1010L, rec.getLong("frequency.id"));
        assertEquals(1L, rec.getLong("currency.id"));
        assertEquals(Store.toDate("2999-12-31"), rec.getDate("enddate"));
    }

    @Test
    void payDeleteRejectsAPositionRecordOfAnotherEmployee() throws Exception {
        ImportLog log = imp("hcdm_decadjrecord_pay", "delete", "TPL_PAY", "employee.empnumber,empposorgrel.number,standarditem.number,startdate",
            "E002,P001,I01,2021-01-01");
        assertEquals("所填写的员工“E002”与任职经历“P001”非同一员工，无法导入，请检查核对。", log.errors().get(2));
        assertEquals(1, records().size());
    }
}
