package kd.swc.hcdm.formplugin.adjapprbill;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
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
}
