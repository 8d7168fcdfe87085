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

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(java.nio.file.Paths.get("src/test/resources/canddec.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    static List<Object> col(Client list, String key) {
        return list.listRows().stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    static FormShowParameter child(Client c) {
        return c.child().view().getFormShowParameter();
    }

    static void deny(String permItem) {
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_canddecapprbill\", \"permitem\": \"" + permItem + "\"}]}");
    }

    // ---- collaboration list hcdm_candsetsalact

    @Test
    void collaborationListShowsMyActivitiesWithTheirApplicationStatus() {
        Client list = Client.openList("hcdm_candsetsalact");
        assertEquals(List.of("CD001", "CD002"), col(list, "candsetsalapplnum"));
        assertEquals(List.of("A", "B"), col(list, "candsetsalapplstatus"));
    }

    @Test
    void creatingApplicationsStopsAtTheCertificateCheckAndNeedsRights() {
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

    static void created(Client list, int total, Object... successIds) {
        OperationResult r = new OperationResult();
        r.setBillCount(total);
        r.getSuccessPkIds().addAll(List.of(successIds));
        for (int i = successIds.length; i < total; i++) {
            r.getAllErrorOrValidateInfo().add(() -> "保存校验失败：\r\n候选人已有申请单");
        }
        FormOperate op = new FormOperate("createappl", "donothing", null, list.view());
        list.view().fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, "createappl", r)));
    }

    @Test
    void createdApplicationOpensAloneAndPartialFailuresAreSummedUp() {
        Client list = Client.openList("hcdm_candsetsalact");
        created(list, 1, 601L);
        assertEquals("success: 创建候选人定薪申请单成功。", list.lastMessage());
        BillShowParameter opened = (BillShowParameter) child(list);
        assertEquals(501L, opened.getPkId());
        assertEquals(OperationStatus.ADDNEW, opened.getStatus());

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
        assertFalse(list.op("deleteappl").isSuccess());
        assertTrue(list.messages().isEmpty());
        list.select(601, 602);
        assertFalse(list.op("deleteappl").isSuccess());
        assertEquals("confirm: 确定删除选中的2条记录吗？", list.lastMessage());
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 删除成功。", list.lastMessage());
    }

    @Test
    void endingACollaborationAsksThenReportsSuccess() {
        Client list = Client.openList("hcdm_candsetsalact").select(601);
        assertFalse(list.op("stopcandsetsalact").isSuccess());
        assertEquals("confirm: 当前操作会结束定薪协作，结束后将不可再创建申请单，是否继续？", list.lastMessage());
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 结束成功。", list.lastMessage());
    }

    @Test
    void applicationNumberOpensTheApplicationWhenAllowed() {
        Client list = Client.openList("hcdm_candsetsalact");
        list.link("candsetsalapplnum", 601L, 611L);
        BillShowParameter opened = (BillShowParameter) child(list);
        assertEquals("候选人定薪申请单-张三", opened.getCaption());
        assertEquals(501L, opened.getPkId());
        assertEquals(OperationStatus.EDIT, opened.getStatus());

        list.link("candsetsalapplnum", 603L, 613L);
        assertEquals("tip: 候选人定薪申请单不存在。", list.lastMessage());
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
        assertEquals("47150e89000000ac", list.view().getFormShowParameter().getCustomParam("customHRPermItemId"));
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
        list.link("adjfile_number", 501L, null);
        assertNull(list.child());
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
        assertFalse(list.op("new").isSuccess());
        assertEquals("error: " + SWCCertCommonHelper.REFUSED, list.lastMessage());
    }

    @Test
    void submittingFromTheListAsksForCandidatesNotYetOnboardedAndForDirectEffect() {
        Client list = Client.openList("hcdm_canddecapprbill").select(501, 502);
        assertFalse(list.op("submit").isSuccess());
        assertEquals("confirm: 所选申请单中有1名候选人尚未入职，是否继续提交？", list.lastMessage());
        list.answer(MessageBoxResult.Yes);
        assertEquals(1, list.messages().size());
        list.select(502);
        assertTrue(list.op("submit").isSuccess());
        assertFalse(list.op("submiteffect").isSuccess());
        assertEquals("confirm: 点击后将会把候选人定薪申请直接提交生效，是否继续？", list.lastMessage());
        list.select(501).answer(MessageBoxResult.Yes);
        assertEquals("confirm: 所选申请单中有1名候选人尚未入职，是否继续提交生效？", list.lastMessage());
    }

    @Test
    void exportingTheListIsCaptionedAsSalaryInfo() {
        Client list = Client.openList("hcdm_canddecapprbill");
        list.op("exportlist_expt");
        assertEquals("定薪信息", list.view().getFormShowParameter().getCaption());
    }

    // ---- refresh from the onboarding data

    @Test
    void refreshingSelectedApplicationsAsksWithTheirCountFirst() {
        Client list = Client.openList("hcdm_canddecapprbill");
        assertFalse(list.op("refreshonbrd").isSuccess());
        assertNull(list.child());
        list.select(501, 502).op("refreshonbrd");
        FormShowParameter confirm = child(list);
        assertEquals("hcdm_comfirmandexport", confirm.getFormId());
        assertEquals("共选中2条记录，更新后将会使用最新的入职信息刷新对应的定薪信息，确定更新？", confirm.getCustomParam("centerContent"));
        assertEquals("1", confirm.getCustomParam("isNeedExport"));
        assertEquals(List.of(501L, 502L), SerializationUtils.deSerializeFromBase64(new PageCache(confirm.getPageId()).get("ids")));
        list.child().close(true);
        assertNull(list.child());
    }

    @Test
    void refreshingOneApplicationShowsTheChangedFieldsAndRerunsOnConfirm() {
        Client same = Client.open("hcdm_canddecapprbill", 501L);
        assertFalse(same.op("refreshonbrd").isSuccess());
        assertEquals("tip: 入职信息没有变化，无需更新。", same.lastMessage());
        Client c = Client.open("hcdm_canddecapprbill", 502L).addRow("entryentity");
        c.op("refreshonbrd");
        assertEquals("更新字段为：工号、员工、管理行政组织。", child(c).getCustomParam("leftDownContent"));
        c.child().close(true);
        assertNotEquals(0L, c.rows("entryentity").get(0).getLong("id"));
        Client none = Client.open("hcdm_canddecapprbill");
        none.op("refreshonbrd");
        assertEquals("error: 候选人的入职信息不存在，无法刷新。", none.lastMessage());
    }

    // ---- mobile page

    @Test
    void mobilePageSendsTheDetailInBatches() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hcdm_canddecapprbill_mob");
        p.setPkId(501L);
        Client mob = Client.open(p);
        assertFalse(mob.visible("configpanelap"));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) mob.state("canddecbillentry", "data");
        assertEquals("定薪信息", data.get("title"));
        assertEquals(2, data.get("totalCount"));
        @SuppressWarnings("unchecked")
        Map<String, Object> row = ((List<Map<String, Object>>) data.get("rows")).get(0);
        assertEquals("基本工资", row.get("standarditem.name"));
        assertEquals(Map.of("value", new BigDecimal("8000.00"), "symbol", "¥", "precision", 2), row.get("amount"));
        assertEquals(new BigDecimal("0.13"), row.get("salarypercent"));
        assertEquals("高于上限", row.get("overstandardtype"));
        assertEquals("2026-01-01", row.get("startdate"));
        mob.event("canddecbillentry", "loadMore", "{\"offset\": 20}");
        assertEquals(Map.of("rows", List.of()), mob.state("canddecbillentry", "data"));
    }
}
