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

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/salarystandardgrid.json"));
    }

    static Client page(long id, String tab) {
        Client c = Client.open("hcdm_salarystandard", id);
        ((Tab) c.view().getControl("tabap")).activeTab(tab);
        return c;
    }

    static List<Long> ids(Client c, String entry, String field) {
        return c.rows(entry).stream().map(r -> r.getLong(field + ".id")).collect(Collectors.toList());
    }

    static String formId(Client c) {
        return c.view().getFormShowParameter().getFormId();
    }

    @Test
    void theContrastStepDrawsThePropertiesAndOpensTheContrastGrid() {
        Client c = page(501, "thirdpage");
        assertEquals(1, ((List<?>) c.state("contrastpsflex", "items")).size());
        assertEquals(0, c.rows("contrastsumdata").get(0).getInt("sumrowindex"));
        assertEquals("hcdm_contrastsetgridview", formId(c.child()));
        assertEquals("contrastsetflex", c.child().view().getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void addingAContrastPropertyNeedsNoConfirmAndDroppingOneClearsItsValues() {
        Client c = page(501, "thirdpage");
        c.op("donothing_addcontrastps");
        Client f7 = c.child();
        assertEquals("hcdm_contrastpropf7list", formId(f7));
        f7.pick(601, 602);
        assertEquals(List.of(601L, 602L), ids(c, "contrastps", "propconfig"));
        c.op("donothing_addcontrastps");
        c.child().pick(602);
        assertEquals("confirm: 删除后，对应属性列及所填充的属性值将同步删除，确认继续？", c.lastMessage());
        c.answer(MessageBoxResult.OK);
        assertEquals(List.of(602L), ids(c, "contrastps", "propconfig"));
        assertEquals("{\"601\":[]}", c.rows("contrastsumdata").get(0).getString("contrastdata"));
    }

    @Test
    void moreContrastPropertiesThanTheParameterAllowsAreRefused() {
        Store.loadJson("{\"hsbs_stdtableparam\": [{\"id\": 1, \"step3confnum\": 1}]}");
        Client c = page(501, "thirdpage");
        c.op("donothing_addcontrastps");
        c.child().pick(601, 602);
        assertEquals("tip: 领域参数中最大对照属性个数限制【1】个，当前可选择【1】个对照属性。", c.lastMessage());
        assertEquals(List.of(601L), ids(c, "contrastps", "propconfig"));
    }

    @Test
    void savingTheContrastStepNeedsARangeForEveryFilledRow() {
        Client c = page(501, "thirdpage");
        c.rows("contrastsumdata").get(0).set("rangecode", "[]");
        assertFalse(c.op("save").isSuccess());
        assertEquals("tip: 对照数据第1行未设置薪等薪档范围。", c.lastMessage());
    }

    @Test
    void savingTheContrastStepMergesRowsWithTheSameValues() {
        Client c = page(501, "thirdpage");
        c.view().getModel().getEntryEntity("contrastsumdata").addNew().set("contrastdata", "{\"601\": [802, 801]}");
        c.rows("contrastsumdata").get(1).set("rangecode", "[{\"gradeId\": 302, \"rankId\": 402}]");
        assertTrue(c.op("save").isSuccess());
        assertEquals(1, c.rows("contrastsumdata").size());
        assertEquals("[{\"gradeId\":301,\"rankId\":401},{\"gradeId\":302,\"rankId\":402}]", c.rows("contrastsumdata").get(0).getString("rangecode"));
    }

    @Test
    void nextFromTheContrastStepAsksToContinuePastUnfilledValues() {
        Client c = page(501, "thirdpage");
        c.op("donothing_addcontrastps");
        c.child().pick(601, 602);
        assertFalse(c.op("donothing_nextpage").isSuccess());
        Client confirm = c.child();
        assertEquals("设置对照关系存在未填写内容，确认是否继续？", confirm.view().getFormShowParameter().getCustomParam("message"));
        confirm.close(true);
        assertEquals(4, ((BigDecimal) c.value("curpage")).intValue());
    }
}
