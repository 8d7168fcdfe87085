/*
 * Drives the form hcdm_stdapitest through a Client to check the API methods it runs. Most tests
 * name a method in methodname, put JSON into codeeditap, click confirm1 and compare the text shown
 * in result1. The confirmation tests instead fill user ids and an operation count and click an
 * adjconfirm button. Records are reloaded from stdapitest.json before each test, so the edits one
 * test saves never reach the next, and stored reads records back to check what a call wrote.
 */
package kd.swc.hcdm.formplugin.salarystandard.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Client;
import kd.bos.standin.Store;

class StdApiTestPageTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/stdapitest.json"));
    }

    /**
     * Each call opens a fresh form, so no field value carries over between calls; a null result
     * means result1 showed nothing, as for blank input.
     */
    static String call(String method, String input) {
        Client c = Client.open("hcdm_stdapitest");
        c.set("methodname", method).text("codeeditap", input).click("confirm1");
        return (String) c.value("result1");
    }

    /**
     * users is a comma-separated id string such as "101,102", or null; the client is returned so
     * the caller can read its result text or last message.
     */
    static Client confirm(String button, Object users, Object count) {
        Client c = Client.open("hcdm_stdapitest");
        return c.set("adjconfirm_user", users).set("adjconfirm_opcount", count).click(button);
    }

    static kd.bos.dataentity.entity.DynamicObject stored(String entity, long id) {
        return Store.ref(entity, id);
    }

    @Test
    void aMethodCalledByNameWithJsonInputShowsItsJsonResult() {
        // The expected middle 1100.00 is the mean of grade 301's minimum 1000 and maximum 1200,
        // written with two decimals.
        assertEquals("[{\"amount\":1200,\"currency\":1,\"gradeMaxAmount\":1200,\"gradeMiddleAmount\":1100.00,\"gradeMinAmount\":1000,"
            + "\"param\":{\"gradeId\":301,\"rankId\":402,\"skipUseRankCheck\":false,\"stdItemId\":201,\"stdTableId\":501},\"success\":true}]",
            call("103matchStdTableData", "[{\"stdTableId\": 501, \"stdItemId\": 201, \"gradeId\": 301, \"rankId\": 402}]"));
    }

    @Test
    void aCellWithoutAnAmountIsLeftOutOfTheGradeInterval() {
        kd.bos.dataentity.entity.DynamicObject std = stored("hcdm_salarystandard", 501L);
        // Clearing the second row's amount is expected to shrink the interval to 1000..1000, so
        // that row must be the one that gave the 1200 maximum.
        std.getDynamicObjectCollection("salarystddata_a").get(1).set("amount", null);
        Store.save(std);
        assertTrue(call("103matchStdTableData", "[{\"stdTableId\": 501, \"stdItemId\": 201, \"gradeId\": 301, \"rankId\": 401}]")
            .startsWith("[{\"amount\":1000,\"currency\":1,\"gradeMaxAmount\":1000,\"gradeMiddleAmount\":1000.00,\"gradeMinAmount\":1000,"));
    }

    @Test
    void repeatedConfirmationCallsAreTimedAndStored() {
        Client c = confirm("adjconfirm_ack", "101,102", 2);
        // A count of 2 is expected to give three CRLF-separated lines, the first for call 0; the
        // status of 102 and the query of 101 show that both ids were confirmed.
        assertEquals(3, c.text("adjconfirm_result").split("\r\n").length);
        assertTrue(c.text("adjconfirm_result").startsWith("adjconfirm_ack opCount = 0 success"));
        assertEquals("1", stored("hcdm_decadjconfirm", 102L).getString("confirmstatus"));
        assertTrue(confirm("adjconfirm_query", "101", 1).text("adjconfirm_result").startsWith("{101:{\"confirmstatus\":\"1\""));
    }

    @Test
    void confirmationCallsNeedIdsAndACount() {
        assertEquals("tip: adjConfirm Id is null, please input adjConfirmId.", confirm("adjconfirm_giveup", null, 1).lastMessage());
        assertEquals("tip: adjConfirm opCount need >= 0, please input opCount.", confirm("adjconfirm_giveup", "101", 0).lastMessage());
        // Both refused calls leave record 101 at status "0", so a refusal writes nothing.
        assertEquals("0", stored("hcdm_decadjconfirm", 101L).getString("confirmstatus"));
    }

    @Test
    void blankInputOrAnUnknownMethodGivesNoResult() {
        // Blank input shows nothing, while an unknown method shows the JSON empty string.
        assertNull(call("103matchStdTableData", " "));
        assertEquals("\"\"", call("199unknown", "[]"));
    }

    @Test
    void rangesAreReadOneCharacterPerGradeAndRank() {
        // Characters run grade by grade, then by rank within a grade: for grades 301, 302 and
        // ranks 401, 402, "0110" sets 301/402 (second character) and 302/401 (third), giving
        // {301:[402],302:[401]}.
        assertEquals("{301:[402],302:[401]}", call("106convertBinaryStringToIdMap2", "{\"gradeRankRangeStr\": \"0110\", \"stdTableVid\": 501}"));
        assertEquals("\"一等(二档);二等(一档)\"", call("118convertBinaryStringToShow2", "{\"gradeRankRangeStr\": \"0110\", \"useRank\": true,"
            + " \"gradeEntities\": [{\"gradeId\": 301, \"name\": \"一等\"}, {\"gradeId\": 302, \"name\": \"二等\"}],"
            + " \"rankEntities\": [{\"rankId\": 401, \"name\": \"一档\"}, {\"rankId\": 402, \"name\": \"二档\"}]}"));
        assertEquals("{71:\"一等二档\"}", call("124getStdRangeNameByRangeId", "[{\"stdTableId\": 501, \"rangeId\": 71}]"));
    }

    @Test
    void overStandardComparesWithTheGradeInterval() {
        // Against grade 301's interval of 1000 to 1200, 1300 is marked "1" (above), 1100 null
        // (inside) and 900 "2" (below).
        assertEquals("[\"1\",null,\"2\"]", call("104calculateIsOverStandard", "[{\"stdTableId\": 501, \"stdItemId\": 201, \"gradeId\": 301, \"amount\": 1300},"
            + " {\"stdTableId\": 501, \"stdItemId\": 201, \"gradeId\": 301, \"amount\": 1100}, {\"stdTableId\": 501, \"stdItemId\": 201, \"gradeId\": 301, \"amount\": 900}]"));
        // With strategy "1", an amount of 1100, which lies between the 1000 and 1200 cells, is
        // expected to match the rank 401 cell of 1000.
        assertEquals("[{\"amount\":1000,\"gradeId\":301,\"itemId\":201,\"min\":1000,\"rankId\":401,\"salaryCount\":0,\"stdTableId\":501}]",
            call("108accurateMatchByStrategy", "[{\"stdTableId\": 501, \"stdItemId\": 201, \"amount\": 1100, \"strategy\": \"1\"}]"));
    }

    @Test
    void itemsAreSplitIntoStandardAndAuxiliaryAndRankUse() {
        assertEquals("{501:[202]}", call("109getSalarySpecialItemIds", "[501]"));
        assertEquals("[true,false]", call("116getItemIsUseRank", "[{\"stdTableId\": 501, \"stdItemId\": 201}, {\"stdTableId\": 501, \"stdItemId\": 202}]"));
    }

    @Test
    void anItemOfAnUnknownTableUsesNoRank() {
        assertEquals("[false]", call("116getItemIsUseRank", "[{\"stdTableId\": 999, \"stdItemId\": 201}]"));
    }

    @Test
    void revisionWritesTheCellAmount() {
        // {501:1} maps table 501 to one revised cell; compareTo is used because BigDecimal.equals
        // also compares scale, so 1050.00 would not equal 1050.
        assertEquals("{501:1}", call("126revisionStdTableData", "[{\"stdTableId\": 501, \"itemId\": 201, \"gradeId\": 301, \"rankId\": 401, \"amount\": 1050}]"));
        assertEquals(0, stored("hcdm_salarystandard", 501L).getDynamicObjectCollection("salarystddata_a").get(0).getBigDecimal("amount")
            .compareTo(new java.math.BigDecimal(1050)));
    }

    @Test
    void recordsAndFilesAreTerminatedAndMatchedByDate() {
        assertEquals("{\"count\":1,\"success\":true}", call("204terminateByFileItem", "{\"data\": [{\"adjFileId\": 1001, \"itemId\": 201, \"endDate\": \"2026-01-31\"}]}"));
        // The terminated record 81 takes the given end date, and file 1001 has a version on
        // 2025-06-01 but none on 2024-06-01.
        assertEquals("2026-01-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(stored("hcdm_decadjrecord", 81L).getDate("enddate")));
        assertFalse(call("304matchAdjFileVersion", "{\"data\": [{\"adjFileId\": 1001, \"date\": \"2024-06-01\"}]}").contains("adjFileVid"));
        assertTrue(call("304matchAdjFileVersion", "{\"data\": [{\"adjFileId\": 1001, \"date\": \"2025-06-01\"}]}").contains("\"adjFileVid\":1001"));
    }

    @Test
    void theApplyBillCheckLeavesOutTheCurrentBill() {
        // AB1, passed as the current bill, is left out, so only AB2 of employee 11 is reported in
        // transit; the candy bill check finds none.
        assertEquals("[{\"billEntityBillNoMap\":{\"hcdm_applybill\":[\"AB2\"]},\"inTransit\":true}]", call("401inTransitCheckForApplyBill",
            "{\"params\": [{\"employeeId\": 11}], \"curBillNos\": [\"AB1\"]}"));
        assertEquals("[{\"billEntityBillNoMap\":{},\"inTransit\":false}]", call("402inTransitCheckForCandyBill", "[{\"employeeId\": 11}]"));
    }
}
