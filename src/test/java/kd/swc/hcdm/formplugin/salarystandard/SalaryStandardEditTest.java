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
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.mvc.cache.PageCache;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class SalaryStandardEditTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/salarystandard.json"));
    }

    static Client std(long id) {
        return Client.open("hcdm_salarystandard", id);
    }

    static Client page(long id, String tab) {
        Client c = std(id);
        ((Tab) c.view().getControl("tabap")).activeTab(tab);
        return c;
    }

    static List<Long> ids(Client c, String entry, String field) {
        return c.rows(entry).stream().map(r -> r.getLong(field + ".id")).collect(Collectors.toList());
    }

    static DynamicObject stored(long id) {
        return Store.ref("hcdm_salarystandard", id);
    }

    @Test
    void nextSavesTheChangedStepThenMovesOnAndLastMovesBack() {
        Client c = std(501).set("name", "新名称");
        assertTrue(c.op("donothing_nextpage").isSuccess());
        assertEquals("新名称", stored(501).getString("name"));
        assertEquals(2, ((BigDecimal) c.value("curpage")).intValue());
        assertEquals("secondpage", c.state("tabap", "activeTab"));
        assertTrue(c.visible("lastpage"));
        assertFalse(c.visible("bar_disable"));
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
        assertEquals(2, c.state("salarycountamount", "scale"));
        assertEquals("共2个定调薪项目、2薪等、2薪档。", c.value("basesum"));
        assertFalse(c.view().getModel().getDataChanged());
    }

    @Test
    void aLockedPageRefusesRequestsWhileSaveAndCalculateRuns() {
        FormShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_salarystandard");
        p.setPageId("locked-page");
        new PageCache("locked-page").put("calcLockPage", "true");
        KDBizException e = assertThrows(KDBizException.class, () -> Client.open(p));
        assertEquals("保存并计算中，请稍后再试。", e.getMessage());
    }

    @Test
    void aNewCurrencySetsItsPrecisionAndALowerPrecisionRoundsAndRecalculates() {
        Client c = std(501).set("salarycountamount", new BigDecimal("10.46"));
        c.set("currency", 2L);
        assertEquals(1010L, ((DynamicObject) c.value("amtprecision")).getLong("id"));
        assertEquals(new BigDecimal("10"), c.value("salarycountamount"));
        assertEquals(0, c.state("salarycountamount", "scale"));
        assertEquals(new BigDecimal("1000"), c.rows("salarystddata_a").get(0).getBigDecimal("amount"));
    }

    @Test
    void theFrequencyLookupOffersTheCountrysAndTheCommonFrequencies() {
        Client c = std(501);
        assertEquals(List.of(11L, 12L), c.f7("frequency", 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        Client fresh = Client.open("hcdm_salarystandard");
        assertNull(fresh.f7("frequency", 0));
        assertEquals("tip: 请填写基本信息中的“国家/地区”。", fresh.lastMessage());
    }

    @Test
    void changingTheCountryListsWhatGoesAndClearsItOnConfirm() {
        Client c = std(501).set("country", 2L);
        Client confirm = c.child();
        assertEquals("更改或删除国家/地区，相关数据将被清空。", confirm.view().getFormShowParameter().getCustomParam("message"));
        assertEquals(List.of("第二步设计标准表-定调薪项目：岗位工资", "第二步设计标准表-薪等:二等", "第二步设计标准表-薪档:二档"),
            confirm.view().getFormShowParameter().getCustomParam("details"));
        confirm.close(true);
        assertEquals(2L, ((DynamicObject) c.value("country")).getLong("id"));
        assertNull(c.value("frequency"));
        assertEquals(List.of(201L), ids(c, "salarystditem", "salaryitem"));
        assertEquals(List.of(301L), ids(c, "gradeentry", "grade"));
        assertEquals(List.of(401L), ids(c, "rankentry", "rank"));
        assertEquals(1, c.rows("salarystddata_a").size());
    }

    @Test
    void cancellingTheCountryChangeRestoresTheOldCountry() {
        Client c = std(501).set("country", 2L);
        c.child().close(false);
        assertEquals(1L, ((DynamicObject) c.value("country")).getLong("id"));
        assertEquals(2, c.rows("salarystditem").size());
    }

    @Test
    void aCountryChangeThatLosesNothingAppliesAtOnceAndClearsTheFrequency() {
        Client c = std(502).set("country", 2L);
        assertNull(c.child());
        assertEquals(2L, ((DynamicObject) c.value("country")).getLong("id"));
        assertNull(c.value("frequency"));
    }

    @Test
    void theChangeOfAStandardNeedsALicenceAndBeginsOnStepOne() {
        Client c = page(502, "secondpage");
        assertFalse(c.op("change").isSuccess());
        assertEquals(1, ((BigDecimal) c.value("curpage")).intValue());
        assertFalse(c.enabled("number"));
        assertFalse(c.enabled("country"));
    }

    static List<Long> listIds(Client list) {
        return list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void nextFromTheDesignAsksToContinuePastBlanksAndMovesOnWhenTheUserDoes() {
        Client c = page(501, "secondpage");
        assertFalse(c.op("donothing_nextpage").isSuccess());
        Client confirm = c.child();
        assertEquals("swc_operationconfirm", confirm.view().getFormShowParameter().getFormId());
        assertEquals("标准表设置存在未填写内容，是否继续？", confirm.view().getFormShowParameter().getCustomParam("message"));
        assertTrue(c.visible("bar_disable"));
        confirm.close(true);
        assertNull(c.child().view().getFormShowParameter().getCustomParam("message"));
        assertFalse(c.visible("bar_disable"));
    }

    @Test
    void nextFromAnIncompleteDesignShowsWhatIsMissingAndStays() {
        Client c = Client.open("hcdm_salarystandard").set("number", "STD-09");
        ((Tab) c.view().getControl("tabap")).activeTab("secondpage");
        assertFalse(c.op("donothing_nextpage").isSuccess());
        assertEquals("“STD-09”有内容未按要求填写。", c.child().view().getFormShowParameter().getCustomParam("message"));
        assertEquals(2, ((BigDecimal) c.value("curpage")).intValue());
        Client one = page(501, "secondpage").set("salarycountamount", null);
        assertFalse(one.op("save").isSuccess());
        assertEquals("tip: 请填写薪点值。", one.lastMessage());
    }

    @Test
    void saveKeepsTheGradeRankSequenceAndSubmitAndUnsubmitMoveTheStatus() {
        Client c = std(501);
        c.op("save");
        assertEquals("{\"grade\":{\"301\":1,\"302\":2},\"rank\":{\"401\":1,\"402\":2}}", stored(501).getString("graderankseqmap"));
        c.set("name", "x");
        c.op("submit");
        assertEquals("B", stored(501).getString("status"));
        assertFalse(c.view().getModel().getDataChanged());
        c.op("unsubmit");
        assertEquals(OperationStatus.ADDNEW, c.view().getFormShowParameter().getStatus());
    }

    @Test
    void theDesignStepShowsTheItemsTheUnitAndTheDisplaySettings() {
        Client c = page(501, "secondpage");
        assertEquals("人民币/月", c.value("monetarycurunit"));
        List<?> labels = (List<?>) c.state("salaryitemflex", "items");
        assertEquals(2, labels.size());
        Client setting = c.child();
        assertEquals("hcdm_standardsettingform", setting.view().getFormShowParameter().getFormId());
        assertEquals("1", setting.view().getFormShowParameter().getCustomParam("salary_std_type_to_tips"));
    }

    @Test
    void droppingAnItemInThePickerAsksAndThenRemovesItsData() {
        Client c = page(501, "secondpage");
        c.op("donothing_addsalaryitem");
        Client picker = c.child();
        assertEquals("hsbs_standarditemf7list", picker.view().getFormShowParameter().getFormId());
        assertEquals(List.of(201L, 202L, 203L), listIds(picker));
        picker.pick(201, 203);
        assertEquals("confirm: 删除定调薪项目，将同步删除对应标准表已填充的数据，是否继续？", c.lastMessage());
        c.answer(MessageBoxResult.OK);
        assertEquals(List.of(201L, 203L), ids(c, "salarystditem", "salaryitem"));
        assertEquals(1, c.rows("salarystddata_a").size());
        assertEquals("共2个定调薪项目、2薪等、2薪档。", c.value("basesum"));
    }

    @Test
    void addingGradesNeedsNoConfirmAndDroppingThemDoes() {
        Client c = page(501, "secondpage");
        c.click("setsalarygrade");
        c.child().pick(301, 302, 303);
        assertEquals(List.of(301L, 302L, 303L), ids(c, "gradeentry", "grade"));
        assertEquals(3, c.value("salarygradecount"));
        c.click("setsalarygrade");
        c.child().pick(303, 301);
        c.answer(MessageBoxResult.Cancel);
        assertEquals(3, c.rows("gradeentry").size());
    }

    @Test
    void ranksFollowThePickOrderAndTakeTheirDataWithThem() {
        Client c = page(501, "secondpage");
        c.click("setsalaryrank");
        c.child().pick(403, 401);
        assertEquals("confirm: 删除薪档，将同步删除对应标准表已填充的数据，确认继续？", c.lastMessage());
        c.answer(MessageBoxResult.Yes);
        assertEquals(List.of(403L, 401L), ids(c, "rankentry", "rank"));
        assertEquals(1, c.rows("salarystddata_a").size());
    }

    @Test
    void aPickBeyondTheDataVolumeLimitIsRefused() {
        Store.loadJson("{\"hsbs_stdtableparam\": [{\"id\": 1, \"step2num\": 8}]}");
        Client c = page(501, "secondpage");
        c.click("setsalarygrade");
        c.child().pick(301, 302, 303);
        assertEquals("tip: 领域参数中最大限制数据量定调薪项目x薪等x薪档为【8】，当前可选择【2】个薪等。", c.lastMessage());
        assertEquals(2, c.rows("gradeentry").size());
    }
}
