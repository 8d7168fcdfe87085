/*
 * Drives the salary adjustment confirmation pages through Client and Store: the link and password
 * pages, the notice where a person confirms or gives up, offline feedback with uploads and a
 * progress dialog, and preview with print and download. It also covers confirmation templates,
 * variables, adjustment schemes, fetch configurations, the adjustment file lookup and the
 * background task click. load resets Store from one fixture and also empties two app caches, so
 * wrong-password counts and progress entries start fresh in each test. The helpers open forms from
 * key-value pairs and read a person's confirmstatus, the operation log texts, attachment names and
 * the data a closed page returned.
 */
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entity.AdjConfirmProgressInfo;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

class AdjApprBillTest {

    /**
     * The two app caches are emptied along with Store, so a wrong-password countdown or a cached
     * progress entry from one test cannot shift the next test's numbers.
     */
    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/adjapprbill.json"));
        SWCAppCache.get("LOGIN_PASSWORD_ERROR").clear();
        SWCAppCache.get("hcdm").clear();
    }

    /**
     * params alternate between key and value, so open(f, "pkId", "101") sets custom param pkId to
     * the string "101". An odd count throws ArrayIndexOutOfBoundsException, and a key that is not
     * a String throws ClassCastException.
     */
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

    /**
     * Throughout these tests "0" means unanswered, "1" means confirmed and "2" means given up.
     */
    static String status(long personId) {
        return Store.ref("hcdm_decadjconfirm", personId).getString("confirmstatus");
    }

    /**
     * Returns the opdesc of each bos_operatelog record in Store order, so tests compare the log
     * text and count.
     */
    static List<String> logs() {
        return Store.load("bos_operatelog").stream().map(o -> o.getString("opdesc")).collect(Collectors.toList());
    }

    /**
     * authtime set to now counts as a fresh login. An authtime more than 30 minutes old sends the
     * page to login instead.
     */
    static Client notice(long personId) {
        return open("hcdm_adjconfirmnotice", "adjConfirmPersonId", personId, "authtime", System.currentTimeMillis());
    }

    @Test
    void confirmationLinkLandsOnLoginPasswordInitOrExpiryPage() {
        // pkId carries the person id as a string. Person 101 has a password, 104 has none and gets
        // the set-password page, which differs between PC and H5. Person 103's link is expired,
        // and an unknown id such as 999 is treated as expired too.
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
        // A correct password opens the notice with the person's confirm text and both buttons, and
        // writes one login log.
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
        // A blank password is refused before it counts. Five wrong tries then count down from 4 to
        // 0 left.
        login.click("login");
        assertEquals("error: 请输入密码。", login.lastMessage());
        login.set("password", "bad");
        for (int i = 4; i >= 0; i--) {
            login.click("login");
            assertEquals("error: 登录密码错误，还可尝试" + i + "次。", login.lastMessage());
        }
        // After the limit, even the right password is refused and no notice opens.
        login.set("password", "Abc12345!").click("login");
        assertEquals("error: 密码错误次数已达上限，请1小时后再试或重置密码。", login.lastMessage());
        assertNull(login.child());
    }

    @Test
    void payslipPasswordTypeLogsInWithThePayslipPasswordAndHidesForgotPassword() {
        // Person 102 uses the payslip password type, so the query password counts as wrong and
        // uses up one try, and forgot-password is hidden.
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
        // Forgot-password passes the person id on as a Long and logs the action.
        Client login = open("hcdm_h5adjlogin", "pkId", "101").click("forgotpass");
        assertEquals("hcdm_h5phonecheck", formId(login.child()));
        assertEquals(101L, (Long) login.child().view().getFormShowParameter().getCustomParam("adjConfirmPersonId"));
        assertEquals(List.of("忘记密码成功"), logs());
    }

    @Test
    void firstPasswordIsCheckedSavedAndThenLogsIn() {
        Client init = open("hcdm_pcadjlogin", "pkId", "104");
        // "abcdefgh" meets the length but has only lowercase letters, one of the four classes
        // where three are required. "New12345!" has all four and passes.
        init.set("newpassword", "abcdefgh").click("finish");
        assertEquals("error: 密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。", init.lastMessage());
        init.set("newpassword", "New12345!").click("finish");
        assertEquals("hcdm_adjopresulttip", formId(init.child()));
        assertEquals("密码修改", init.child().view().getFormShowParameter().getCustomParam("tipsContent"));
        assertEquals(List.of("密码修改成功"), logs());
        // Once a password is saved, person 104 lands on the login page instead of set-password,
        // and the new password works.
        Client login = open("hcdm_pcadjlogin", "pkId", "104");
        assertEquals("hcdm_pcadjlogin", formId(login));
        login.set("password", "New12345!").click("login");
        assertEquals("hcdm_adjconfirmnotice", formId(login.child()));
    }

    @Test
    void resetToTheSamePasswordIsRefusedAndLogged() {
        // Reusing the current password is refused, no page opens, and the refusal text itself is
        // logged.
        Client reset = open("hcdm_adjnewpassword", "adjConfirmPersonId", 101L).set("newpassword", "Abc12345!").click("finish");
        assertEquals("error: 新密码不能与旧密码相同。", reset.lastMessage());
        assertNull(reset.child());
        assertEquals(List.of("新密码不能与旧密码相同。"), logs());
    }

    @Test
    void resetClearsTheFailureCounter() {
        // Five wrong tries reach the limit. Setting a new password resets the count, so the next
        // login with it succeeds.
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
        // Person 102 has already answered, so only the disabled confirmed badge shows in place of
        // the buttons.
        Client answered = notice(102);
        assertTrue(answered.visible("confirmalready") && !answered.enabled("confirmalready"));
        assertFalse(answered.visible("confirm"));
    }

    @Test
    void noticeWithoutARecentLoginAsksToLogInAndAnExpiredLinkIsRefused() {
        // Opened by pkId alone, with no authtime, the H5 notice asks to log in. A 31-minute-old
        // authtime sends the PC page to login.
        Client c = open("hcdm_h5adjnotice", "pkId", "101");
        assertEquals("hcdm_h5adjlogin", formId(c.child()));
        Client old = open("hcdm_adjconfirmnotice", "adjConfirmPersonId", 101L, "authtime", System.currentTimeMillis() - 31 * 60 * 1000L);
        assertEquals("hcdm_pcadjlogin", formId(old.child()));
        // With no person, or for expired person 103 even with an old authtime, the page shows the
        // invalid-link error instead of the login page.
        assertEquals("error: 链接已失效。", open("hcdm_adjconfirmnotice").lastMessage());
        assertEquals("error: 链接已失效。", open("hcdm_adjconfirmnotice", "adjConfirmPersonId", 103L, "authtime", 1L).lastMessage());
    }

    @Test
    void confirmingOnlineRecordsTheAnswerOnce() {
        // Two pages are opened before answering. The second one confirms, and the first still
        // shows buttons until clicked.
        Client before = notice(101);
        Client c = notice(101).click("confirm");
        assertEquals("success: 确认成功。", c.lastMessage());
        assertEquals("1", status(101));
        assertFalse(c.visible("confirm") || c.enabled("refuse"));
        assertTrue(c.visible("confirmalready") && !c.enabled("confirmalready"));
        assertEquals(List.of("确认成功"), logs());
        // a page opened before the answer still offers the buttons
        before.click("refuse");
        // The stale page's click is checked against the stored status, so it is refused and status
        // stays "1".
        assertEquals("error: 定调薪确认状态为已确认，不能再进行确认或放弃。", before.lastMessage());
        assertEquals("1", status(101));
    }

    @Test
    void givingUpOnlineRecordsTheRefusal() {
        Client before = notice(101);
        Client c = notice(101).click("refuse");
        assertEquals("success: 放弃成功。", c.lastMessage());
        assertEquals("2", status(101));
        assertTrue(c.visible("refusealready") && !c.enabled("refusealready"));
        before.click("confirm");
        assertEquals("error: 定调薪确认状态为已放弃，不能再进行确认或放弃。", before.lastMessage());
    }

    @Test
    void answeringAfterTheSessionLapsedAsksToLogInAgain() {
        // authtime is read again at click time. Moving it back past 30 minutes after opening sends
        // the click to login, and the status stays "0".
        Client c = open("hcdm_adjconfirmnotice", "adjConfirmPersonId", 101L, "authtime", System.currentTimeMillis());
        c.view().getFormShowParameter().setCustomParam("authtime", System.currentTimeMillis() - 31 * 60 * 1000L);
        c.click("confirm");
        assertEquals("hcdm_pcadjlogin", formId(c.child()));
        assertEquals("0", status(101));
    }

    /**
     * operatetype picks the mode, "offlineconfirm" or "upload". ids is a comma list, and isBatch
     * "false" shows the single-person panel.
     */
    static Client offline(String operateType, String ids) {
        return open("hcdm_offlineconfirm", "operatetype", operateType, "adjconfirmpersonids", ids, "isBatch", "false");
    }

    /** The progress dialog of an offline task ticks until it closes. */
    static void runProgress(Client dialog) {
        // Fails the caller unless the child is the progress form and it has closed after two
        // ticks.
        Client progress = dialog.child();
        assertEquals("hcdm_adjconfirmprogress", formId(progress));
        ProgressBar bar = progress.view().getControl("progressbar");
        bar.tick();
        bar.tick();
        assertTrue(progress.view().isClosed());
    }

    /**
     * Builds the map shape that upload accepts. It names the offline form, not the person record,
     * with billPkId 0, and url is where the content is read.
     */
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

    /**
     * Entries are empty and sit under "dir/", because only their file names take part in matching.
     * The archive is saved to the temp file cache, and its url is returned.
     */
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

    /**
     * Lists the file names held on the person record's attachmentpanel.
     */
    static List<String> attachments(long personId) {
        return AttachmentServiceHelper.getAttachments("hcdm_decadjconfirm", personId, "attachmentpanel").stream()
            .map(a -> (String) a.get("name")).collect(Collectors.toList());
    }

    @Test
    void offlineFeedbackConfirmsTheUnansweredPersonsThroughTheBackgroundTask() {
        // Person 102 has answered already, so the text lists only 101 and 104. The background task
        // confirms both and sets confirmtype "2".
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
        // With only 102, who has answered, no person is left, so the tip appears.
        Client c = offline("offlineconfirm", "102");
        c.click("ok");
        assertEquals("tip: 请选择要操作的人员。", c.lastMessage());
        Client d = offline("offlineconfirm", "101");
        // isLock "true" in the page cache marks an upload in progress, so OK is refused and no
        // task starts.
        d.view().getPageCache().put("isLock", "true");
        d.click("ok");
        assertEquals("tip: 附件正在上传，请上传成功后再点击确定。", d.lastMessage());
        assertNull(d.child());
        assertEquals("0", status(101));
    }

    @Test
    void feedbackPersonsArePickedAmongTheUnconfirmedAndShownAsText() {
        // The lookup offers only the unanswered persons 101 and 104. Picking updates the text, and
        // clearing the text empties the picked list.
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
        // Files must be named name_number or name_number_suffix after a selected person. 王五 is not
        // selected, and bad.zip holds x.pdf, so both are dropped with one tip, while pack.zip
        // passes because every entry matches.
        panel.upload(file("张三_E001.pdf", "u1", 10, "x"), file("王五_E003.pdf", "u2", 10, "y"),
            file("pack.zip", "u3", 10, zip("张三_E001_20260101.pdf")), file("bad.zip", "u4", 10, zip("张三_E001.pdf", "x.pdf")));
        assertEquals("tip: 附件匹配人员失败，文件需按按“姓名_工号或姓名_工号_生效日期”进行命名。", c.lastMessage());
        assertEquals(List.of("u1", "u3"), panel.getAttachmentData().stream().map(f -> f.get("uid")).collect(Collectors.toList()));
        // After the task, the person keeps the two accepted files and attachmentnum is 2.
        c.click("ok");
        runProgress(c);
        assertEquals(List.of("张三_E001.pdf", "pack.zip"), attachments(101));
        assertEquals(2, Store.ref("hcdm_decadjconfirm", 101L).getInt("attachmentnum"));
        assertTrue(c.view().isClosed());
    }

    @Test
    void uploadsBesideAnExistingFileKeepItOnceAndALaterMatchingBatchShowsNoTip() {
        // u0 is already on the person and shows in the panel. bad.pdf is dropped, and a later
        // batch whose every file matches adds no new message.
        AttachmentServiceHelper.upload("hcdm_decadjconfirm", 101L, "attachmentpanel", List.of(file("张三_E001.pdf", "u0", 10, "x")));
        Client c = offline("upload", "101");
        AttachmentPanel panel = c.view().getControl("attachmentpanel");
        panel.upload(file("张三_E001_20260101.pdf", "u1", 10, "y"), file("bad.pdf", "u2", 10, "z"));
        assertEquals(List.of("u0", "u1"), panel.getAttachmentData().stream().map(f -> f.get("uid")).collect(Collectors.toList()));
        int tips = c.messages().size();
        panel.upload(file("张三_E001.pdf", "u3", 10, "w"));
        assertEquals(tips, c.messages().size());
        assertEquals(List.of("u0", "u1", "u3"), panel.getAttachmentData().stream().map(f -> f.get("uid")).collect(Collectors.toList()));
    }

    @Test
    void anUploadOverTwoHundredMegabytesIsRejectedWhole() {
        Client c = offline("upload", "101");
        AttachmentPanel panel = c.view().getControl("attachmentpanel");
        // 150 MB plus 60 MB is 210 MB, over the 200 MB limit, so both files are refused although
        // each alone would fit. The shift by 20 multiplies by 1,048,576.
        panel.upload(file("张三_E001.pdf", "u1", 150L << 20, "x"), file("张三_E001_2026-01-01.pdf", "u2", 60L << 20, "y"));
        assertEquals("tip: 单次上传总大小不能超过200MB。", c.lastMessage());
        assertTrue(panel.getAttachmentData().isEmpty());
    }

    @Test
    void removingAFileInUploadModeDetachesItFromThePerson() {
        Map<String, Object> f = file("张三_E001.pdf", "u1", 10, "x");
        // In upload mode the panel starts with the person's files. Removing one deletes it from
        // the person and brings attachmentnum to 0.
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
        // getNumber of each selected row carries the employee name, not a bill number.
        list.list().rowClick(101L, 102L);
        assertEquals(List.of("张三", "李四"), list.list().getSelectedRows().stream().map(r -> r.getNumber()).collect(Collectors.toList()));
    }

    @Test
    void progressDialogShowsTheTaskProgressAndClosesOnceFinished() {
        // The dialog reads progress from the hcdm cache under the task id plus "_progress", so it
        // must be put there before opening.
        AdjConfirmProgressInfo info = new AdjConfirmProgressInfo();
        info.setTotal(3);
        SWCAppCache.get("hcdm").put("t1_progress", info);
        Client c = open("hcdm_adjconfirmprogress", "taskUuId", "t1", "totalCount", 3);
        assertFalse(c.visible("btn_ok"));
        ProgressBar bar = c.view().getControl("progressbar");
        info.setFinish(1);
        bar.tick();
        // 1 of 3 shows 33, because the percentage is truncated rather than rounded.
        assertEquals(33, c.state("progressbar", "progress"));
        info.setFinish(3);
        info.setStatus(1);
        bar.tick();
        // Even when all 3 are done and status is 1, the bar shows 99 and the dialog stays open.
        // The next tick closes it.
        assertEquals(99, c.state("progressbar", "progress"));
        assertFalse(c.view().isClosed());
        bar.tick();
        assertTrue(c.view().isClosed());
    }

    /**
     * This form takes the lowercase key adjconfirmpersonid, unlike the notice's camel-case key.
     */
    static Client preview(String personId) {
        return open("hcdm_adjconfirmpreview", "adjconfirmpersonid", personId);
    }

    static void deny(String permItem) {
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_decadjconfirm\", \"permitem\": \"" + permItem + "\"}]}");
    }

    static List<DynamicObject> printJobs() {
        return Store.load("bos_printjob");
    }

    @Test
    void previewShowsThePersonAndTheStatusOfTheAnswer() {
        // The gender icon depends on the person: male for 101, female for 102, and hidden for 104.
        // Person 101 is unanswered, so only the not-confirmed label shows.
        Client c = preview("101");
        assertEquals("张三", c.state("employeename", "text"));
        assertEquals("岗位A", c.state("position", "text"));
        assertEquals("/icons/pc/label/male.png", c.state("gender", "url"));
        assertEquals("<p>张三调薪</p>", c.state("confirmtext", "text"));
        assertEquals("未确认", c.value("notconfirm"));
        assertFalse(c.visible("confirmed") || c.visible("refused"));
        assertFalse(c.visible("vectorap2"));
        assertTrue(c.visible("vectorap"));
        Client other = preview("102");
        assertEquals("已确认", other.value("confirmed"));
        assertEquals("/icons/pc/label/female_16_16.png", other.state("gender", "url"));
        assertFalse(preview("104").visible("gender"));
    }

    @Test
    void previewOpensTheLetterPdfFilledByThePrintPlugin() {
        // Preview prints the letter through a print job whose rows hold the person's name and
        // answer status and whose hidden list names four template controls. One url is opened.
        Client c = preview("101").click("btnpreview");
        assertEquals(1, ((List<?>) c.state("urls", "opened")).size());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) printJobs().get(0).get("rows");
        assertEquals("张三", rows.get(0).get("personname"));
        assertEquals("未确认", rows.get(0).get("feedbackstatus"));
        assertEquals(List.of("Image8", "Text5", "Text8", "Text6"), printJobs().get(0).get("hidden"));
        // Once that item is denied, the next click shows the print-right error and adds no second
        // job.
        deny("QXX0014");
        c.click("btnpreview");
        assertEquals("error: 无“定调薪确认”的“打印”权限，请联系管理员。", c.lastMessage());
        assertEquals(1, printJobs().size());
    }

    @Test
    void downloadGetsTheLetterAndIsLoggedOrRefused() {
        // Download opens one url and logs success. Once that item is denied, the click is refused
        // and the refusal is logged as well, giving 2 entries.
        Client c = preview("101").click("download");
        assertEquals(1, ((List<?>) c.state("urls", "downloaded")).size());
        assertEquals(List.of("下载成功。"), logs());
        deny("QXXATTACH005");
        c.click("download");
        assertEquals("error: 无“定调薪确认”的“下载文件”权限，请联系管理员。", c.lastMessage());
        assertEquals(2, logs().size());
    }

    @Test
    void printGoesToThePrinterChosenInThePrintSetting() {
        // Print opens the print setting. OK without a printer gives a tip, and with printer 91 the
        // job is stored with printer "91". Both outcomes are logged.
        Client c = preview("101").click("btnprint");
        Client setting = c.child();
        assertEquals("bos_printsetting", formId(setting));
        setting.click("btnok");
        assertEquals("tip: 请先设置打印机。", c.lastMessage());
        c.click("btnprint").child().set("printer", 91L).click("btnok");
        assertEquals("success: 打印成功。", c.lastMessage());
        assertEquals("91", printJobs().get(0).getString("printer"));
        assertEquals(List.of("请先设置打印机。", "打印成功。"), logs());
    }

    @Test
    void printNeedsBothPrintRights() throws Exception {
        // Printing checks two separate rights. Denying the first shows an error, and denying the
        // other after a reload opens no setting and logs the print-right error.
        deny("QXX0014");
        Client c = preview("101").click("btnprint");
        assertEquals("error: 无“定调薪确认”的“打印”权限，请联系管理员。", c.lastMessage());
        assertNull(c.child());
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/adjapprbill.json"));
        deny("4730fc9e000000ac");
        Client d = preview("101").click("btnprint");
        assertNull(d.child());
        assertEquals(List.of("无“定调薪确认”的“打印”权限，请联系管理员。"), logs());
    }

    @Test
    void templateBodyIsWrittenWithVariableLabels() {
        // Variables show as bracketed labels, and the editor shows the stored {employeename} by
        // its display name.
        Client c = Client.open("hcdm_adjconfirmtpl", 51L);
        assertEquals(List.of("【员工姓名】", "【调薪金额】"), ((List<Map<String, Object>>) c.state("varflexpanelap", "items")).stream()
            .map(l -> l.get("text")).collect(Collectors.toList()));
        assertEquals("您好{员工姓名}", c.state("richtexteditorap", "text"));
        assertTrue(c.visible("bar_submit") && !c.visible("bar_delete"));
        // Clicking the amount variable adds {amount}, and save first opens the template-use
        // dialog.
        c.click("amount").item("tbmain", "bar_save", null);
        assertEquals("您好{employeename}{amount}", c.value("content"));
        assertEquals("hcdm_confirmtplop", formId(c.child()));
        // The editor's save event carries URL-encoded text, and the stored content becomes the
        // variable key {amount}.
        c.event("richtexteditorap", "save", "%7B%E8%B0%83%E8%96%AA%E9%87%91%E9%A2%9D%7D");
        assertEquals("{amount}", c.value("content"));
        kd.bos.bill.BillShowParameter view = new kd.bos.bill.BillShowParameter();
        view.setFormId("hcdm_adjconfirmtpl");
        view.setPkId(51L);
        view.setStatus(kd.bos.bill.OperationStatus.VIEW);
        // In view status, neither the variable panel nor the editor can be edited.
        Client v = Client.open(view);
        assertFalse(v.enabled("varflexpanelap") || v.enabled("richtexteditorap"));
    }

    @Test
    void changingWhatTheTemplateAppliesToClearsTheBodyOnlyWhenConfirmed() {
        // A changed apply scope asks first. Cancel restores "B" and the body, and Yes empties the
        // content and the editor and leaves a single variable in the panel.
        Client c = Client.open("hcdm_adjconfirmtpl", 51L).set("applyscope", "A");
        assertEquals("confirm: 更改定调薪确认应用于，会清空“定调薪确认正文配置”，是否继续？", c.lastMessage());
        c.answer(MessageBoxResult.Cancel);
        assertEquals("B", c.value("applyscope"));
        assertEquals("您好{employeename}", c.value("content"));
        c.set("applyscope", "A").answer(MessageBoxResult.Yes);
        assertNull(c.value("content"));
        assertEquals("", c.state("richtexteditorap", "text"));
        assertEquals(1, ((List<?>) c.state("varflexpanelap", "items")).size());
    }

    @Test
    void savingATemplateOpenBillsUseAsksWhetherTheirRecordsFollow() {
        // The fetch config maps the amount field to variable 72, and detail 611 gives apply bill
        // 61 an amount of 9000.
        Store.loadJson("{\"hcdm_decadjfetchcfg\": [{\"id\": 31, \"number\": \"F1\", \"fetchsource\": 1001, \"enable\": \"1\", \"fetchfieldentry\": [{\"fetchfield\": \"amount\", \"adjvarcfg\": 72}]}],"
            + "\"hcdm_decadjdetail\": [{\"id\": 611, \"applybill\": 61, \"employee\": 1, \"amount\": 9000}]}");
        Client c = Client.open("hcdm_adjconfirmtpl", 51L).set("name", "新模板").set("content", "新{employeename}{amount}");
        // Template 51 is used by bill AB001, so save stops and opens the dialog that lists it,
        // with hasMore false.
        assertFalse(c.op("save").isSuccess());
        Client ask = c.child();
        assertEquals("hcdm_confirmtplop", formId(ask));
        assertTrue(((String) ask.view().getFormShowParameter().getCustomParam("errorMsg")).contains("申请单单据编号：AB001"));
        assertEquals(false, ask.view().getFormShowParameter().getCustomParam("hasMore"));
        // Updating saves the template and runs donothing_batchedittpl on persons 101, 102 and 104.
        // For 101 the body becomes "新" + name + 9000, while answered 102 keeps its old text.
        ask.click("btnupdate");
        assertEquals("新模板", Store.ref("hcdm_adjconfirmtpl", 51L).getString("name"));
        DynamicObject call = Store.load("bos_operation").get(0);
        assertEquals("donothing_batchedittpl", call.getString("opkey"));
        assertEquals(List.of(101L, 102L, 104L), call.get("pkids"));
        assertEquals("新张三9000", Store.ref("hcdm_decadjconfirm", 101L).getString("confirmtext"));
        assertEquals("<p>李四调薪</p>", Store.ref("hcdm_decadjconfirm", 102L).getString("confirmtext"));
        // Closing the dialog with true on submit saves status "B" with no new batch operation.
        // Template 52, used by no bill, saves directly.
        Client keep = Client.open("hcdm_adjconfirmtpl", 51L).set("name", "三");
        keep.op("submit");
        keep.child().close(true);
        assertEquals("B", Store.ref("hcdm_adjconfirmtpl", 51L).getString("status"));
        assertEquals(1, Store.load("bos_operation").size());
        assertTrue(Client.open("hcdm_adjconfirmtpl", 52L).op("save").isSuccess());
    }

    @Test
    void aTemplateSaveThatFailsLeavesTheRecordsOfOpenBillsAsTheyWere() {
        // When the save itself is refused, the update button runs no batch and the person's text
        // stays as it was.
        Store.loadJson("{\"perm_deny\": [{\"user\": 1, \"entity\": \"hcdm_adjconfirmtpl\", \"permitem\": \"save\"}]}");
        Client c = Client.open("hcdm_adjconfirmtpl", 51L).set("content", "新{employeename}");
        c.op("save");
        c.child().click("btnupdate");
        assertTrue(Store.load("bos_operation").isEmpty());
        assertEquals("<p>张三调薪</p>", Store.ref("hcdm_decadjconfirm", 101L).getString("confirmtext"));
    }

    @Test
    void templateLookupsAreTitledAndLimitedToConfirmationMessages() {
        Client c = Client.open("hcdm_adjconfirmtpl", 51L);
        assertEquals("国家/地区", c.f7("country", 0).view().getFormShowParameter().getCaption());
        // The message template lookup is limited to templates of the confirmation entity.
        ListShowParameter sms = (ListShowParameter) c.f7("msgtemplate", 0).view().getFormShowParameter();
        assertEquals("[msgentity = hcdm_decadjconfirm]", sms.getListFilterParameter().getQFilters().toString());
    }

    /**
     * Opens the template picker that updates confirmations, passing an op and confirm ids that
     * come back unchanged with the pick.
     */
    static Client templateList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_adjconfirmtpl_update");
        p.setCustomParam("op", "donothing_batchedittpl");
        p.setCustomParam("confirmIds", "101,104");
        return Client.open(p);
    }

    @Test
    void templatePickedInTheListGoesBackWithWhetherToUpdate() {
        // OK returns isUpdate false, while a double click, a name link or the update op return
        // true. With nothing picked, tplId comes back null.
        Client list = templateList().select(51L);
        list.op("donothing_ok");
        Map<?, ?> back = (Map<?, ?>) ReflectUtils.getFieldValue("returnToParentData", list.view());
        assertEquals(Map.of("isUpdate", false, "op", "donothing_batchedittpl", "confirmIds", "101,104", "tplId", 51L), back);
        assertTrue(list.view().isClosed());
        Client dbl = templateList();
        dbl.doubleClick(52L);
        assertEquals(Map.of("isUpdate", true, "op", "donothing_batchedittpl", "confirmIds", "101,104", "tplId", 52L),
            ReflectUtils.getFieldValue("returnToParentData", dbl.view()));
        Client link = templateList();
        link.link("name", 51L, null);
        assertEquals(51L, ((Map<?, ?>) ReflectUtils.getFieldValue("returnToParentData", link.view())).get("tplId"));
        Client none = templateList();
        none.op("donothing_update");
        assertNull(((Map<?, ?>) ReflectUtils.getFieldValue("returnToParentData", none.view())).get("tplId"));
    }

    @Test
    void variableSourceFollowsHowItsValueIsTaken() {
        // Variable 71 takes its value from an entity, so the entity, number and field are locked.
        // gettype "1" hides the entity fields and "0" shows them again, while calculated variable
        // 72 hides the entity and keeps its number editable.
        Client c = Client.open("hcdm_adjvarcfg", 71L);
        assertEquals("hcdm_decadjdetail", c.value("entity"));
        assertFalse(c.enabled("entity") || c.enabled("number") || c.enabled("entityfield"));
        c.set("gettype", "1");
        assertFalse(c.visible("entity") || c.visible("entityfield"));
        c.set("gettype", "0");
        assertTrue(c.visible("entity"));
        Client calc = Client.open("hcdm_adjvarcfg", 72L);
        assertFalse(calc.visible("entity"));
        assertTrue(calc.enabled("number"));
    }

    static Client scheme() {
        return Client.open("hcdm_salaryadjscm", 81L);
    }

    @Test
    void employeeConfirmationSwitchDrivesTheConfirmationFields() {
        // With confirmation on, the template and password type are required. Turning it off clears
        // four fields and hides them, and data sync then offers only its first option.
        Client c = scheme();
        assertTrue(c.visible("adjconfirmtpl") && !c.visible("decconfirmtpl"));
        assertEquals(true, c.state("adjconfirmtpl", "mustinput"));
        assertEquals(true, c.state("passwordtype", "mustinput"));
        c.set("enableconfirm", false);
        assertNull(c.value("adjconfirmtpl"));
        assertNull(c.value("confirmapplyscope"));
        assertNull(c.value("passwordtype"));
        assertNull(c.value("datasyncondition"));
        assertFalse(c.visible("adjconfirmtpl") || c.visible("passwordtype") || c.visible("confirmapplyscope"));
        List<kd.bos.form.field.ComboItem> items = (List<kd.bos.form.field.ComboItem>) c.state("datasyncondition", "items");
        assertEquals(List.of(true, false), items.stream().map(kd.bos.form.field.ComboItem::isItemVisible).collect(Collectors.toList()));
        // Turning confirmation back on defaults the scope to "B".
        c.set("enableconfirm", true);
        assertEquals("B", c.value("confirmapplyscope"));
        // Scope "A" shows only the decision template and clears the adjustment template, while
        // "AB" shows both.
        c.set("decconfirmtpl", 51L).set("adjconfirmtpl", 51L).set("confirmapplyscope", "A");
        assertNull(c.value("adjconfirmtpl"));
        assertEquals(51L, c.view().getModel().getDataEntity().getLong("decconfirmtpl.id"));
        assertTrue(c.visible("decconfirmtpl") && !c.visible("adjconfirmtpl"));
        c.set("adjconfirmtpl", 51L).set("confirmapplyscope", "AB");
        assertTrue(c.visible("decconfirmtpl") && c.visible("adjconfirmtpl"));
    }

    @Test
    void transferConditionIsAskedOnlyWhenDataMovesAfterConfirmation() {
        Client c = scheme();
        assertTrue(c.visible("transcondition"));
        assertEquals(true, c.state("transcondition", "mustinput"));
        // Data sync "1" clears the transfer condition, hides it and makes it optional. A scheme
        // saved with confirmation off hides it on open but leaves it required.
        c.set("transcondition", "x").set("datasyncondition", "1");
        assertNull(c.value("transcondition"));
        assertFalse(c.visible("transcondition"));
        assertEquals(false, c.state("transcondition", "mustinput"));
        DynamicObject off = Store.ref("hcdm_salaryadjscm", 81L);
        off.set("enableconfirm", false);
        Store.save(off);
        Client hidden = scheme();
        assertFalse(hidden.visible("transcondition"));
        assertEquals(true, hidden.state("transcondition", "mustinput"));
    }

    @Test
    void schemeLookupsAreLimitedToApplicationWorkflowsAndTheCountrysTemplates() {
        Client c = scheme();
        // Only template 51, of the scheme's country, is offered, and the workflow lookup filters
        // on the application bill.
        assertEquals(List.of(51L), c.f7("adjconfirmtpl", 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        ListShowParameter wf = (ListShowParameter) c.f7("apprwf", 0).view().getFormShowParameter();
        assertEquals("[entrabill = hcdm_applybill]", wf.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void changingTheCountryClearsATemplateOfTheOldCountryOnlyWhenConfirmed() {
        // No keeps country 1 and template 51, while Yes on the same change clears the template.
        Client c = scheme().set("country", 2L);
        assertEquals("confirm: 修改国家/地区后，以下数据与新的国家/地区不一致，将被清空，是否继续？\n定调薪确认模板：模板一", c.lastMessage());
        c.answer(MessageBoxResult.No);
        assertEquals(1L, c.view().getModel().getDataEntity().getLong("country.id"));
        assertEquals(51L, c.view().getModel().getDataEntity().getLong("adjconfirmtpl.id"));
        c.set("country", 2L).answer(MessageBoxResult.Yes);
        assertNull(c.value("adjconfirmtpl"));
    }

    @Test
    void changingASchemeOpenBillsUseAsksFirst() {
        // The scheme is referenced by bill AB001, so the change first opens a confirm dialog
        // listing it. Closing it with true saves the new name.
        Client c = scheme().set("name", "方案二");
        assertFalse(c.op("confirmchange").isSuccess());
        Client ask = c.child();
        assertEquals("swc_operationconfirm", formId(ask));
        assertEquals("方案已被定调薪申请单引用，是否继续？", ask.view().getFormShowParameter().getCustomParam("message"));
        assertEquals(List.of("申请单单据编号：AB001"), ask.view().getFormShowParameter().getCustomParam("details"));
        assertEquals("确认变更", ask.view().getFormShowParameter().getCaption());
        ask.close(true);
        assertNull(c.child());
        assertEquals("方案二", Store.ref("hcdm_salaryadjscm", 81L).getString("name"));
        DynamicObject bill = Store.ref("hcdm_applybill", 61L);
        // Once bill 61 has status "C", it no longer blocks, so confirmchange succeeds directly.
        bill.set("billstatus", "C");
        Store.save(bill);
        assertTrue(scheme().op("confirmchange").isSuccess());
    }

    @Test
    void enableButtonsShowForSubmittedSchemesAndTheVersionCaptionIsKept() {
        // A submitted scheme shows both enable buttons and keeps its version caption in the page
        // cache, while a new saved draft shows neither.
        Client c = scheme();
        assertTrue(c.visible("bar_disable") && c.visible("bar_enable"));
        assertTrue(c.view().getPageCache().get("customParamMap").contains("定调薪方案-方案一版本"));
        Client draft = Client.open("hcdm_salaryadjscm").set("name", "新方案").set("enableconfirm", false);
        draft.op("save");
        assertFalse(draft.visible("bar_disable") || draft.visible("bar_enable"));
    }

    static Client fetchConfig() {
        return Client.open("hcdm_decadjfetchcfg", 31L);
    }

    /** Runs an operation or click that opens the field tree, and picks a field in it. */
    static Client pickField(Client c, String field) {
        // Fails unless the open child is the field tree, then closes it with a {entity.field}
        // expression as the pick.
        Client tree = c.child();
        assertEquals("hsbs_field", formId(tree));
        tree.close(field);
        return c;
    }

    /**
     * Returns one value per entry row, nulls included.
     */
    static List<Object> column(Client c, String entry, String field) {
        return c.rows(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void changingTheFetchSourceClearsTheLinkedEntriesOnlyWhenConfirmed() {
        // Changing the fetch source asks first. No keeps source 1001 with its one row, and Yes
        // empties the field entry.
        Client c = fetchConfig().set("fetchsource", 1002L);
        assertEquals("confirm: 更改取数来源，关联信息内容将被清空，确认更改？", c.lastMessage());
        c.answer(MessageBoxResult.No);
        assertEquals(1001L, c.view().getModel().getDataEntity().getLong("fetchsource.id"));
        assertEquals(1, c.rows("fetchfieldentry").size());
        c.set("fetchsource", 1002L).answer(MessageBoxResult.Yes);
        assertTrue(c.rows("fetchfieldentry").isEmpty());
    }

    @Test
    void fetchFieldsArePickedFromTheSourceTreeAndTyped() {
        Client empty = Client.open("hcdm_decadjfetchcfg");
        // Without a source the tree cannot open, so only a tip appears.
        empty.op("fetchentrynewentry");
        assertEquals("tip: 请先选择取数来源。", empty.lastMessage());
        Client c = fetchConfig();
        c.op("fetchentrynewentry");
        pickField(c, "{hcdm_decadjdetail.employee}");
        c.op("fetchentrynewentry");
        pickField(c, "{hcdm_decadjdetail.amount}");
        // The fixture row holds amount. A picked reference field is stored as employee.id with
        // type Long, and amount as Decimal.
        assertEquals(List.of("amount", "employee.id", "amount"), column(c, "fetchfieldentry", "fetchfield"));
        assertEquals(List.of("员工", "调薪金额"), column(c, "fetchfieldentry", "fetchfieldname").subList(1, 3));
        assertEquals(List.of("Long", "Decimal"), column(c, "fetchfieldentry", "fetchfielddatatype").subList(1, 3));
        ((EntryGrid) c.view().getControl("fetchfieldentry")).selectRows(0);
        c.click("fetchfieldname");
        pickField(c, "{hcdm_decadjdetail.effectivedate}");
        assertEquals("effectivedate", c.value("fetchfield", 0));
        assertEquals("Date", c.value("fetchfielddatatype", 0));
    }

    @Test
    void variableLookupLeavesOutVariablesAlreadyMapped() {
        // Variable 72 is mapped in this config already, so only 71 is offered.
        Client lookup = fetchConfig().f7("adjvarcfg", 0);
        assertEquals(List.of(71L), lookup.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // and those of the other enabled configurations of the same source
        Store.loadJson("{\"hcdm_decadjfetchcfg\": [{\"id\": 32, \"enable\": \"1\", \"fetchsource\": 1001, \"fetchfieldentry\": [{\"adjvarcfg\": 71}]}],"
            + "\"hcdm_adjvarcfg\": [{\"id\": 73, \"number\": \"job\", \"group\": 1010, \"applyscope\": \"A,B\", \"gettype\": \"0\"}]}");
        assertEquals(List.of(73L), fetchConfig().f7("adjvarcfg", 0).listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void filterConditionsAreNumberedAndFilledInOrder() {
        Client c = fetchConfig();
        // Conditions are numbered T01, T02 in the order they are added.
        c.op("addrelationentry");
        pickField(c, "{hcdm_decadjdetail.amount}");
        c.op("addrelationentry");
        pickField(c, "{hcdm_decadjdetail.employee}");
        assertEquals(List.of("T01", "T02"), column(c, "filterentry", "conditionnumber"));
        assertEquals(List.of("amount", "employee.id"), column(c, "filterentry", "filterfield"));
        ((EntryGrid) c.view().getControl("filterentry")).selectRows(0);
        // Each cell needs the one before it: compare type, then value type, then value.
        c.click("comparevaluetype");
        assertEquals("tip: 请先选择判断条件。", c.lastMessage());
        c.click("comparetype").child().close(Map.of("value", ">="));
        assertEquals("大于等于", c.value("comparetype", 0));
        c.click("comparevaluetext");
        assertEquals("tip: 请先选择比较值类型。", c.lastMessage());
        // Value type "1" is a fixed value taken from the text dialog. Switching to "2" clears it,
        // and a field picked from the confirmation entity is stored with its type.
        c.click("comparevaluetype").child().close(Map.of("value", "1"));
        assertEquals("固定值", c.value("comparevaluetype", 0));
        c.click("comparevaluetext").child().close(Map.of("name", "", "value", "100", "dataType", "Decimal"));
        assertEquals("100", c.value("comparevalue", 0));
        c.click("comparevaluetype").child().close(Map.of("value", "2"));
        assertNull(c.value("comparevalue", 0));
        c.click("comparevaluetext");
        pickField(c, "{hcdm_decadjconfirm.company}");
        assertEquals("company", c.value("comparevalue", 0));
        assertEquals("String", c.value("comparedatatype", 0));
        // "is null" needs no value, so the value type is cleared and row 0's value cell is
        // disabled.
        c.click("comparetype").child().close(Map.of("value", "is null"));
        assertNull(c.value("comparevaluetype", 0));
        assertEquals(false, c.state("comparevaluetext#0", "enable"));
    }

    @Test
    void aConditionNeedsItsFieldFirst() {
        // A new row without a field refuses the compare type and opens nothing.
        Client c = fetchConfig().addRow("filterentry");
        ((EntryGrid) c.view().getControl("filterentry")).selectRows(0);
        c.click("comparetype");
        assertEquals("tip: 请先选择条件字段。", c.lastMessage());
        assertNull(c.child());
    }

    @Test
    void sortFieldsAreAddedOnceAndNotByReference() {
        Client c = fetchConfig();
        c.op("adddatasortentry");
        pickField(c, "{hcdm_decadjdetail.amount}");
        c.op("adddatasortentry");
        // A field already used for sorting is left out of the tree offered next time. Picking a
        // reference field adds no sort row, so only amount remains.
        assertFalse(((String) c.child().view().getFormShowParameter().getCustomParam("treenodes")).contains("hcdm_decadjdetail.amount"));
        pickField(c, "{hcdm_decadjdetail.employee}");
        assertEquals(List.of("amount"), column(c, "fetchsortentry", "sortfield"));
        assertEquals(List.of("调薪金额"), column(c, "fetchsortentry", "sortfieldname"));
    }

    static Client adjFileLookup(String date) {
        // effectiveDate must be a year-month-day string. Another layout makes opening throw a
        // KDBizException.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_adjfilef7");
        p.setCustomParam("effectiveDate", date);
        p.setCustomParam("_sourceEntity", "hcdm_applybill");
        return Client.open(p);
    }

    static Map<?, ?> returned(Client c) {
        return (Map<?, ?>) ReflectUtils.getFieldValue("returnToParentData", c.view());
    }

    @Test
    void adjustmentFilesAreListedForTheChosenEffectiveDate() {
        // The first date is cached, and changing the date shows a tip, drops the selection and
        // updates the custom param.
        Client c = adjFileLookup("2026-01-01");
        assertEquals("2026-01-01", c.view().getPageCache().get("firstEffectiveDate"));
        assertEquals(Store.toDate("2026-01-01"), c.value("datefield"));
        c.select(11L, 12L).set("datefield", "2026-02-01");
        assertEquals("tip: 切换日期，已选的人员将被清空。", c.lastMessage());
        assertTrue(c.list().getSelectedRows().isEmpty());
        assertEquals("2026-02-01", c.view().getFormShowParameter().getCustomParam("effectiveDate"));
        kd.bos.exception.KDBizException e = assertThrows(kd.bos.exception.KDBizException.class, () -> adjFileLookup("01/02/2026"));
        assertEquals("effectiveDate parse error.", e.getMessage());
    }

    @Test
    void chosenFilesGoBackWithTheDate() {
        // OK closes the page and returns the date as bsed along with the selected rows. The
        // double-click path, flagged in the page cache, returns bsed the same way.
        Client c = adjFileLookup("2026-01-01").select(11L);
        c.click("btnok");
        assertTrue(c.view().isClosed());
        assertEquals(Store.toDate("2026-01-01"), returned(c).get("bsed"));
        assertEquals(1, ((kd.bos.entity.datamodel.ListSelectedRowCollection) returned(c).get("selectedRows")).size());
        Client dbl = adjFileLookup("2026-01-01");
        dbl.view().getPageCache().put("listRowDoubleClick", "true");
        dbl.close(new kd.bos.entity.datamodel.ListSelectedRowCollection());
        assertEquals(Store.toDate("2026-01-01"), returned(dbl).get("bsed"));
    }

    @Test
    void filesNeedADateARowAndAtMostTwentyThousandRows() {
        // No selection gives a tip, and 20,001 rows exceed the 20,000 limit.
        Client c = adjFileLookup("2026-01-01").click("btnok");
        assertEquals("tip: 请选择一行数据。", c.lastMessage());
        Object[] many = new Object[20001];
        for (int i = 0; i < many.length; i++) {
            many[i] = (long) i;
        }
        c.select(many).click("btnok");
        assertEquals("tip: 添加定调薪人员，请确保数据量不超过20,000条。", c.lastMessage());
        // Without a date, both OK and the double-click path stay open and show the date tip.
        c.set("datefield", null).select(11L).click("btnok");
        assertEquals("tip: 请按要求填写“生效日期”。", c.lastMessage());
        assertFalse(c.view().isClosed());
        Client dbl = adjFileLookup("2026-01-01").set("datefield", null);
        dbl.view().getPageCache().put("listRowDoubleClick", "true");
        dbl.close(new kd.bos.entity.datamodel.ListSelectedRowCollection());
        assertFalse(dbl.view().isClosed());
        assertEquals("tip: 请按要求填写“生效日期”。", dbl.lastMessage());
    }

    @Test
    void backgroundTaskClickReopensTheAddPersonProgressOnce() {
        // Clicking running task T1 opens the add-person progress page with the task data,
        // isFromBgTask "true" and a close callback. A second click opens no second page.
        Client list = open("bos_bgtasklist");
        DecAdjAddPersonTaskClick running = new DecAdjAddPersonTaskClick();
        running.click(list.view(), "T1");
        FormShowParameter p = list.child().view().getFormShowParameter();
        assertEquals("hcdm_addadjprogress", p.getFormId());
        assertEquals("{\"total\":3}", p.getCustomParam("ADD_ADJ_PERSON_DATA"));
        assertEquals("true", p.getCustomParam("isFromBgTask"));
        assertNull(p.getCustomParam("isTaskEnd"));
        assertEquals("CALLBACK_CLOSE_ASYNC_ADD_PERSON", p.getCloseCallBack().getActionId());
        running.click(list.view(), "T1");
        assertEquals(1, list.view().getChildren().size());
        // Task T2 opens the same page with isTaskEnd "true".
        new DecAdjAddPersonTaskClick().click(list.view(), "T2");
        assertEquals("true", list.child().view().getFormShowParameter().getCustomParam("isTaskEnd"));
    }

    @Test
    void aTemplateThatOffersOnlyGivingUpHidesConfirm() {
        // buttonselect "2" on the template leaves only the give-up button on the notice.
        kd.bos.dataentity.entity.DynamicObject tpl = Store.ref("hcdm_adjconfirmtpl", 51L);
        tpl.set("buttonselect", "2");
        Store.save(tpl);
        assertFalse(notice(101).visible("confirm"));
    }
}
