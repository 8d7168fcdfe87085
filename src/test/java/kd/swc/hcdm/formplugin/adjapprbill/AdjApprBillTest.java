package kd.swc.hcdm.formplugin.adjapprbill;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entity.AdjConfirmProgressInfo;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

class AdjApprBillTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/adjapprbill.json"));
        SWCAppCache.get("LOGIN_PASSWORD_ERROR").clear();
        SWCAppCache.get("hcdm").clear();
    }

    static Client open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Client.open(p);
    }

    static String formId(Client c) {
        return c.view().getFormShowParameter().getFormId();
    }

    static String status(long personId) {
        return Store.ref("hcdm_decadjconfirm", personId).getString("confirmstatus");
    }

    static List<String> logs() {
        return Store.load("bos_operatelog").stream().map(o -> o.getString("opdesc")).collect(Collectors.toList());
    }

    static Client notice(long personId) {
        return open("hcdm_adjconfirmnotice", "adjConfirmPersonId", personId, "authtime", System.currentTimeMillis());
    }

    @Test
    void confirmationLinkLandsOnLoginPasswordInitOrExpiryPage() {
        Client login = open("hcdm_pcadjlogin", "pkId", "101");
        assertEquals("hcdm_pcadjlogin", formId(login));
        assertEquals("登录", login.view().getFormShowParameter().getCaption());
        assertEquals("定调薪确认查询密码", login.state("salaryquerylab", "text"));
        assertEquals("hcdm_adjnewpassword", formId(open("hcdm_pcadjlogin", "pkId", "104")));
        assertEquals("hcdm_h5adjpwdinit", formId(open("hcdm_h5adjlogin", "pkId", "104")));
        assertEquals("hcdm_uriexpiry", formId(open("hcdm_pcadjlogin", "pkId", "103")));
        assertEquals("hbss_safeuriexpiry", formId(open("hcdm_h5adjlogin", "pkId", "103")));
        assertEquals("hcdm_uriexpiry", formId(open("hcdm_pcadjlogin", "pkId", "999")));
    }

    @Test
    void loginWithTheQueryPasswordOpensTheNotice() {
        Client login = open("hcdm_pcadjlogin", "pkId", "101");
        login.set("password", "Abc12345!").click("login");
        Client notice = login.child();
        assertEquals("hcdm_adjconfirmnotice", formId(notice));
        assertEquals("<p>张三调薪</p>", notice.state("confirmtext", "text"));
        assertTrue(notice.visible("confirm") && notice.visible("refuse"));
        assertEquals(List.of("登录成功"), logs());
        Client h5 = open("hcdm_h5adjlogin", "pkId", "101").set("password", "Abc12345!").click("login");
        assertEquals("hcdm_h5adjnotice", formId(h5.child()));
    }

    @Test
    void wrongPasswordsCountDownToTheLimitAndBlankIsRefused() {
        Client login = open("hcdm_pcadjlogin", "pkId", "101");
        login.click("login");
        assertEquals("error: 请输入密码。", login.lastMessage());
        login.set("password", "bad");
        for (int i = 4; i >= 0; i--) {
            login.click("login");
            assertEquals("error: 登录密码错误，还可尝试" + i + "次。", login.lastMessage());
        }
        login.set("password", "Abc12345!").click("login");
        assertEquals("error: 密码错误次数已达上限，请1小时后再试或重置密码。", login.lastMessage());
        assertNull(login.child());
    }

    @Test
    void payslipPasswordTypeLogsInWithThePayslipPasswordAndHidesForgotPassword() {
        Client login = open("hcdm_pcadjlogin", "pkId", "102");
        assertEquals("工资条查询密码", login.state("salaryquerylab", "text"));
        assertFalse(login.visible("forgotpass"));
        login.set("password", "Abc12345!").click("login");
        assertEquals("error: 登录密码错误，还可尝试4次。", login.lastMessage());
        login.set("password", "Pay12345!").click("login");
        assertEquals("hcdm_adjconfirmnotice", formId(login.child()));
    }

    @Test
    void forgotPasswordOpensThePhoneCheck() {
        Client login = open("hcdm_h5adjlogin", "pkId", "101").click("forgotpass");
        assertEquals("hcdm_h5phonecheck", formId(login.child()));
        assertEquals(101L, (Long) login.child().view().getFormShowParameter().getCustomParam("adjConfirmPersonId"));
        assertEquals(List.of("忘记密码成功"), logs());
    }

    @Test
    void firstPasswordIsCheckedSavedAndThenLogsIn() {
        Client init = open("hcdm_pcadjlogin", "pkId", "104");
        init.set("newpassword", "abcdefgh").click("finish");
        assertEquals("error: 密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。", init.lastMessage());
        init.set("newpassword", "New12345!").click("finish");
        assertEquals("hcdm_adjopresulttip", formId(init.child()));
        assertEquals("密码修改", init.child().view().getFormShowParameter().getCustomParam("tipsContent"));
        assertEquals(List.of("密码修改成功"), logs());
        Client login = open("hcdm_pcadjlogin", "pkId", "104");
        assertEquals("hcdm_pcadjlogin", formId(login));
        login.set("password", "New12345!").click("login");
        assertEquals("hcdm_adjconfirmnotice", formId(login.child()));
    }

    @Test
    void resetToTheSamePasswordIsRefusedAndLogged() {
        Client reset = open("hcdm_adjnewpassword", "adjConfirmPersonId", 101L).set("newpassword", "Abc12345!").click("finish");
        assertEquals("error: 新密码不能与旧密码相同。", reset.lastMessage());
        assertNull(reset.child());
        assertEquals(List.of("新密码不能与旧密码相同。"), logs());
    }

    @Test
    void resetClearsTheFailureCounter() {
        Client login = open("hcdm_pcadjlogin", "pkId", "101").set("password", "bad");
        for (int i = 0; i < 5; i++) {
            login.click("login");
        }
        open("hcdm_adjnewpassword", "adjConfirmPersonId", 101L).set("newpassword", "Xyz12345!").click("finish");
        login.set("password", "Xyz12345!").click("login");
        assertEquals("hcdm_adjconfirmnotice", formId(login.child()));
    }

    @Test
    void noticeShowsTheTextAndTheTemplateButtonsOrTheAnswerGiven() {
        Client c = notice(101);
        assertEquals("定调薪确认通知单", c.view().getFormShowParameter().getCaption());
        assertTrue(c.visible("confirm") && c.visible("refuse"));
        assertFalse(c.visible("confirmalready") || c.visible("refusealready"));
        Client answered = notice(102);
        assertTrue(answered.visible("confirmalready") && !answered.enabled("confirmalready"));
        assertFalse(answered.visible("confirm"));
    }

    @Test
    void noticeWithoutARecentLoginAsksToLogInAndAnExpiredLinkIsRefused() {
        Client c = open("hcdm_h5adjnotice", "pkId", "101");
        assertEquals("hcdm_h5adjlogin", formId(c.child()));
        Client old = open("hcdm_adjconfirmnotice", "adjConfirmPersonId", 101L, "authtime", System.currentTimeMillis() - 31 * 60 * 1000L);
        assertEquals("hcdm_pcadjlogin", formId(old.child()));
        assertEquals("error: 链接已失效。", open("hcdm_adjconfirmnotice").lastMessage());
        assertEquals("error: 链接已失效。", open("hcdm_adjconfirmnotice", "adjConfirmPersonId", 103L, "authtime", 1L).lastMessage());
    }

    @Test
    void confirmingOnlineRecordsTheAnswerOnce() {
        Client c = notice(101).click("confirm");
        assertEquals("success: 确认成功。", c.lastMessage());
        assertEquals("1", status(101));
        assertFalse(c.visible("confirm") || c.enabled("refuse"));
        assertTrue(c.visible("confirmalready") && !c.enabled("confirmalready"));
        assertEquals(List.of("确认成功"), logs());
        c.click("refuse");
        assertEquals("error: 定调薪确认状态为已确认，不能再进行确认或放弃。", c.lastMessage());
        assertEquals("1", status(101));
    }

    @Test
    void givingUpOnlineRecordsTheRefusal() {
        Client c = notice(101).click("refuse");
        assertEquals("success: 放弃成功。", c.lastMessage());
        assertEquals("2", status(101));
        assertTrue(c.visible("refusealready") && !c.enabled("refusealready"));
        c.click("confirm");
        assertEquals("error: 定调薪确认状态为已放弃，不能再进行确认或放弃。", c.lastMessage());
    }

    @Test
    void answeringAfterTheSessionLapsedAsksToLogInAgain() {
        Client c = open("hcdm_adjconfirmnotice", "adjConfirmPersonId", 101L, "authtime", System.currentTimeMillis());
        c.view().getFormShowParameter().setCustomParam("authtime", System.currentTimeMillis() - 31 * 60 * 1000L);
        c.click("confirm");
        assertEquals("hcdm_pcadjlogin", formId(c.child()));
        assertEquals("0", status(101));
    }

    static Client offline(String operateType, String ids) {
        return open("hcdm_offlineconfirm", "operatetype", operateType, "adjconfirmpersonids", ids, "isBatch", "false");
    }

    /** The progress dialog of an offline task ticks until it closes. */
    static void runProgress(Client dialog) {
        Client progress = dialog.child();
        assertEquals("hcdm_adjconfirmprogress", formId(progress));
        ProgressBar bar = progress.view().getControl("progressbar");
        bar.tick();
        bar.tick();
        assertTrue(progress.view().isClosed());
    }

    static Map<String, Object> file(String name, String uid, long size, String url) {
        Map<String, Object> f = new HashMap<>();
        f.put("name", name);
        f.put("uid", uid);
        f.put("size", size);
        f.put("url", url);
        f.put("entityNum", "hcdm_offlineconfirm");
        f.put("billPkId", 0L);
        return f;
    }

    static String zip(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String e : entries) {
                zip.putNextEntry(new ZipEntry("dir/" + e));
                zip.closeEntry();
            }
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("a.zip", new ByteArrayInputStream(out.toByteArray()), 60);
    }

    static List<String> attachments(long personId) {
        return AttachmentServiceHelper.getAttachments("hcdm_decadjconfirm", personId, "attachmentpanel").stream()
            .map(a -> (String) a.get("name")).collect(Collectors.toList());
    }

    @Test
    void offlineFeedbackConfirmsTheUnansweredPersonsThroughTheBackgroundTask() {
        Client c = offline("offlineconfirm", "101,102,104");
        assertEquals("张三[E001];王五[E003]", c.value("selectpersontext"));
        assertTrue(c.visible("flexone") && !c.visible("flexbatch"));
        c.click("ok");
        runProgress(c);
        assertEquals("1", status(101));
        assertEquals("1", status(104));
        assertEquals("2", Store.ref("hcdm_decadjconfirm", 104L).getString("confirmtype"));
        assertTrue(c.view().isClosed());
    }

    @Test
    void offlineFeedbackNeedsAPersonAndAFinishedUpload() {
        Client c = offline("offlineconfirm", "102");
        c.click("ok");
        assertEquals("tip: 请选择要操作的人员。", c.lastMessage());
        Client d = offline("offlineconfirm", "101");
        d.view().getPageCache().put("isLock", "true");
        d.click("ok");
        assertEquals("tip: 附件正在上传，请上传成功后再点击确定。", d.lastMessage());
        assertNull(d.child());
        assertEquals("0", status(101));
    }

    @Test
    void feedbackPersonsArePickedAmongTheUnconfirmedAndShownAsText() {
        Client c = offline("offlineconfirm", "101,102,104");
        Client lookup = c.f7("selectperson", 0);
        assertEquals(List.of(101L, 104L), lookup.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        c.set("selectperson", List.of(104L));
        assertEquals("王五[E003]", c.value("selectpersontext"));
        c.set("selectpersontext", "");
        assertTrue(((List<?>) c.value("selectperson")).isEmpty());
    }

    @Test
    void uploadedFilesAreMatchedToThePersonsByName() throws Exception {
        Client c = offline("upload", "101");
        assertFalse(c.visible("personpanel"));
        AttachmentPanel panel = c.view().getControl("attachmentpanel");
        panel.upload(file("张三_E001.pdf", "u1", 10, "x"), file("王五_E003.pdf", "u2", 10, "y"),
            file("pack.zip", "u3", 10, zip("张三_E001_20260101.pdf")), file("bad.zip", "u4", 10, zip("张三_E001.pdf", "x.pdf")));
        assertEquals("tip: 附件匹配人员失败，文件需按按“姓名_工号或姓名_工号_生效日期”进行命名。", c.lastMessage());
        assertEquals(List.of("u1", "u3"), panel.getAttachmentData().stream().map(f -> f.get("uid")).collect(Collectors.toList()));
        c.click("ok");
        runProgress(c);
        assertEquals(List.of("张三_E001.pdf", "pack.zip"), attachments(101));
        assertEquals(2, Store.ref("hcdm_decadjconfirm", 101L).getInt("attachmentnum"));
        assertTrue(c.view().isClosed());
    }

    @Test
    void anUploadOverTwoHundredMegabytesIsRejectedWhole() {
        Client c = offline("upload", "101");
        AttachmentPanel panel = c.view().getControl("attachmentpanel");
        panel.upload(file("张三_E001.pdf", "u1", 150L << 20, "x"), file("张三_E001_2026-01-01.pdf", "u2", 60L << 20, "y"));
        assertEquals("tip: 单次上传总大小不能超过200MB。", c.lastMessage());
        assertTrue(panel.getAttachmentData().isEmpty());
    }

    @Test
    void removingAFileInUploadModeDetachesItFromThePerson() {
        Map<String, Object> f = file("张三_E001.pdf", "u1", 10, "x");
        AttachmentServiceHelper.upload("hcdm_decadjconfirm", 101L, "attachmentpanel", List.of(f));
        Client c = offline("upload", "101");
        AttachmentPanel panel = c.view().getControl("attachmentpanel");
        assertEquals(1, panel.getAttachmentData().size());
        panel.removeByUser(panel.getAttachmentData().get(0));
        assertTrue(attachments(101).isEmpty());
        assertEquals(0, Store.ref("hcdm_decadjconfirm", 101L).getInt("attachmentnum"));
    }

    @Test
    void batchFeedbackListCarriesEmployeeNamesOfTheTickedRows() {
        Client list = Client.openList("hcdm_decadjconfirm");
        list.list().rowClick(101L, 102L);
        assertEquals(List.of("张三", "李四"), list.list().getSelectedRows().stream().map(r -> r.getNumber()).collect(Collectors.toList()));
    }

    @Test
    void progressDialogShowsTheTaskProgressAndClosesOnceFinished() {
        AdjConfirmProgressInfo info = new AdjConfirmProgressInfo();
        info.setTotal(3);
        SWCAppCache.get("hcdm").put("t1_progress", info);
        Client c = open("hcdm_adjconfirmprogress", "taskUuId", "t1", "totalCount", 3);
        assertFalse(c.visible("btn_ok"));
        ProgressBar bar = c.view().getControl("progressbar");
        info.setFinish(1);
        bar.tick();
        assertEquals(33, c.state("progressbar", "progress"));
        info.setFinish(3);
        info.setStatus(1);
        bar.tick();
        assertEquals(99, c.state("progressbar", "progress"));
        assertFalse(c.view().isClosed());
        bar.tick();
        assertTrue(c.view().isClosed());
    }
}
