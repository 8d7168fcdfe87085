/* 定调薪确认服务：确认人员、登录密码、线上/线下反馈、附件、预览打印、确认模板变量 */
package kd.swc.hcdm.business.domain.adjapplication.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.util.ZipUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Every public method works on confirm-person records, which are loaded in batches by
 * queryConfirmPerson or one at a time by person(), which reloads on each call. Login passwords
 * live in a separate account entity, keyed by employee and password type, and are stored as
 * SHA-256 hex. Writes go through saveOne one record at a time.
 */
public class AdjApprovalApplicationService {

    /**
     * The confirm-person entity. Its name also serves as the form id when attachments are read or
     * uploaded and when records are printed.
     */
    private static final String CONFIRM = "hcdm_decadjconfirm";
    /**
     * Account records, each holding a password hash for one employee and one password type.
     */
    private static final String ACCOUNT = "hcdm_adjconfirmaccount";
    /**
     * The attachment panel key used for both reading and uploading a person's files.
     */
    private static final String ATTACH_KEY = "attachmentpanel";

    /**
     * Shared by all methods of this instance for loading and saving confirm persons.
     */
    private final SWCDataServiceHelper confirmHelper = new SWCDataServiceHelper(CONFIRM);

    /**
     * 按id查询确认人员，按传入顺序
     */
    public Map<Long, DynamicObject> queryConfirmPerson(List<Long> ids) {
        // The LinkedHashMap keeps the order of ids. Duplicate ids collapse into one key, and ids
        // with no record are left out, so an empty list yields an empty map.
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        // One query loads all rows, and they are matched to ids in memory below.
        DynamicObject[] rows = confirmHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
        for (Long id : ids) {
            for (DynamicObject row : rows) {
                // Comparing a primitive long with a Long unboxes id, so this compares values
                // rather than references. The nested loops cost ids times rows.
                if (row.getLong("id") == id) {
                    map.put(id, row);
                }
            }
        }
        return map;
    }

    private DynamicObject person(Long id) {
        // A null id returns null without a query; otherwise a one-element load is made.
        return id == null ? null : queryConfirmPerson(Collections.singletonList(id)).get(id);
    }

    /**
     * 链接有效：确认人员存在且未过失效时间
     */
    public boolean checkExpiryTime(Long personId) {
        DynamicObject person = person(personId);
        if (person == null) {
            return false;
        }
        Date expiry = person.getDate("expirytime");
        // A null expiry means the link never expires. An expiry equal to the current instant
        // already counts as expired, because after is strict.
        return expiry == null || expiry.after(new Date());
    }

    public AdjConfirmPasswordType getPasswordType(Long personId) {
        DynamicObject person = person(personId);
        // A missing person or an unknown code both give null.
        return person == null ? null : AdjConfirmPasswordType.getByCode(person.getString("passwordtype"));
    }

    private DynamicObject account(Long personId, AdjConfirmPasswordType type) {
        DynamicObject person = person(personId);
        if (person == null) {
            return null;
        }
        // The account is found by the person's employee id and the type code, so every confirm
        // person of the same employee reaches the same account.
        return new SWCDataServiceHelper(ACCOUNT).queryOne(new QFilter[] {
            new QFilter("employee", "=", person.getLong("employee.id")), new QFilter("passwordtype", "=", type.getCode())});
    }

    public boolean isAdjConfirmAccount(Long personId) {
        // This becomes true once resetPassword has created an ADJCONFIRM account for the employee.
        return account(personId, AdjConfirmPasswordType.ADJCONFIRM) != null;
    }

    public boolean payslipLogin(String password, Long personId) {
        return checkAccount(account(personId, AdjConfirmPasswordType.PAYSLIP), password);
    }

    public boolean adjConfirmQueryCountLogin(String password, Long personId) {
        return checkAccount(account(personId, AdjConfirmPasswordType.ADJCONFIRM), password);
    }

    private static boolean checkAccount(DynamicObject account, String password) {
        // Fails when the employee has no account; otherwise compares the SHA-256 hex of the given
        // password with the stored hash.
        return account != null && hash(password).equals(account.getString("password"));
    }

    /**
     * 设置或重置定调薪确认查询密码，新密码不能与旧密码相同
     */
    public ValidateResult resetPassword(String newPassword, Long personId) {
        DynamicObject person = person(personId);
        if (person == null) {
            return fail(ResManager.loadKDString("链接已失效。", "AdjApprovalApplicationService_0", "swc-hcdm-business"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ACCOUNT);
        DynamicObject account = account(personId, AdjConfirmPasswordType.ADJCONFIRM);
        // On a first reset there is nothing to compare, so a new account is prepared for the
        // employee with the ADJCONFIRM type.
        if (account == null) {
            account = helper.generateEmptyDynamicObject();
            account.set("employee", person.getLong("employee.id"));
            account.set("passwordtype", AdjConfirmPasswordType.ADJCONFIRM.getCode());
        } else if (hash(newPassword).equals(account.getString("password"))) {
            return fail(ResManager.loadKDString("新密码不能与旧密码相同。", "AdjApprovalApplicationService_1", "swc-hcdm-business"));
        }
        account.set("password", hash(newPassword));
        helper.saveOne(account);
        // A success result carries no error level and no messages.
        return new ValidateResult(true, null, null);
    }

    private static ValidateResult fail(String msg) {
        // The single message is placed in a new ArrayList rather than the immutable singleton
        // list.
        return new ValidateResult(false, ErrorLevel.Error, new ArrayList<>(Collections.singletonList(msg)));
    }

    private static String hash(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            // Hashes the UTF-8 bytes. Format %02x on a Byte prints it as unsigned with two
            // lowercase digits, so -1 becomes "ff" and the result is always 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new KDBizException(e, new ErrorCode("", "hash error"));
        }
    }

    /**
     * 通知单：正文、模板的显示选项、当前确认状态
     */
    public Map<String, Object> queryAdjConfirmNotify(long personId) {
        DynamicObject person = person(personId);
        Map<String, Object> map = new HashMap<>(4);
        // A missing person returns an empty map rather than null.
        if (person == null) {
            return map;
        }
        map.put("htmlText", person.getString("confirmtext"));
        String buttons = person.getString("confirmtpl.buttonselect");
        // A template without buttonselect gives "" here, so callers always get a string.
        map.put("buttonselect", buttons == null ? "" : buttons);
        map.put("confirmstatus", person.getString("confirmstatus"));
        return map;
    }

    public void onLineConfirmAgree(Long personId) {
        // This overwrites any earlier status without checking it, unlike offlineConfirm.
        feedback(Collections.singletonList(personId), AdjConfirmFeedbackStatus.CONFIRMED, AdjConfirmConfirmType.ONLINE);
    }

    public void onLineConfirmRefuse(Long personId) {
        feedback(Collections.singletonList(personId), AdjConfirmFeedbackStatus.REFUSED, AdjConfirmConfirmType.ONLINE);
    }

    /**
     * 线下反馈：仍未确认的人员记为已确认
     */
    public void offlineConfirm(List<Long> personIds) {
        List<Long> notConfirmed = new ArrayList<>();
        // Only persons still NOT_CONFIRM are collected, so confirmed or refused persons keep their
        // status and online type. A null status from an unknown code is skipped too.
        getAdjConfirmFeedbackStatus(personIds).forEach((id, status) -> {
            if (status == AdjConfirmFeedbackStatus.NOT_CONFIRM) {
                notConfirmed.add(id);
            }
        });
        // When nothing is collected, queryConfirmPerson returns an empty map and nothing is saved.
        feedback(notConfirmed, AdjConfirmFeedbackStatus.CONFIRMED, AdjConfirmConfirmType.OFF_LINE);
    }

    private void feedback(List<Long> personIds, AdjConfirmFeedbackStatus status, AdjConfirmConfirmType type) {
        // Ids with no record are skipped. Each record is saved separately with the same status,
        // type and current server time.
        for (DynamicObject person : queryConfirmPerson(personIds).values()) {
            person.set("confirmstatus", status.getCode());
            person.set("confirmtype", type.getCode());
            person.set("feedbacktime", new Date());
            confirmHelper.saveOne(person);
        }
    }

    public Map<Long, AdjConfirmFeedbackStatus> getAdjConfirmFeedbackStatus(List<Long> personIds) {
        Map<Long, AdjConfirmFeedbackStatus> map = new HashMap<>(personIds.size());
        // An unknown stored code maps to a null value, while ids with no record are absent.
        queryConfirmPerson(personIds).forEach((id, p) -> map.put(id, AdjConfirmFeedbackStatus.getByCode(p.getString("confirmstatus"))));
        return map;
    }

    /**
     * 文件名（姓名_工号 或 姓名_工号_生效日期）匹配不到所选人员的附件uid
     */
    public List<Object> matchFailAttachmentIds(DynamicObjectCollection selectPersons, Object[] files) {
        List<Long> personIds = new ArrayList<>();
        if (selectPersons != null) {
            // Each selected row gives its person id through fbasedataid_id. With no rows the
            // person map stays empty, so every file's uid is reported as failed.
            selectPersons.forEach(row -> personIds.add(row.getLong("fbasedataid_id")));
        }
        Map<Long, DynamicObject> persons = queryConfirmPerson(personIds);
        List<Object> fails = new ArrayList<>();
        for (Object file : files) {
            // Each file is expected to be a map carrying name and uid.
            Map<?, ?> map = (Map<?, ?>) file;
            // A file fails only when no selected person matches its name.
            if (persons.values().stream().noneMatch(p -> matches((String) map.get("name"), p))) {
                fails.add(map.get("uid"));
            }
        }
        return fails;
    }

    private static boolean matches(String fileName, DynamicObject person) {
        if (fileName == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        // The extension after the last dot is cut, except when the dot is the first character. For
        // example, "Name_No.pdf" becomes ["Name", "No"]. split drops trailing empty parts, so
        // "Name_No_.pdf" also gives two parts.
        String[] parts = (dot > 0 ? fileName.substring(0, dot) : fileName).split("_");
        // Names or numbers that contain "_" can never match, because the name is split at every
        // underscore.
        if (parts.length < 2 || parts.length > 3 || !parts[0].equals(person.getString("employee.name"))
            || !parts[1].equals(person.getString("employee.empnumber"))) {
            return false;
        }
        Date date = person.getDate("effectivedate");
        // Two parts match on name and number alone. A third part needs effectivedate set and equal
        // to it in either yyyyMMdd or yyyy-MM-dd, formatted per call in the default time zone.
        return parts.length == 2 || date != null && (parts[2].equals(new SimpleDateFormat("yyyyMMdd").format(date))
            || parts[2].equals(new SimpleDateFormat("yyyy-MM-dd").format(date)));
    }

    public Map<Long, List<Map<String, Object>>> getConfirmPersonAttachment(List<Long> personIds, boolean withUrl) {
        Map<Long, List<Map<String, Object>>> map = new HashMap<>(personIds.size());
        for (Long id : personIds) {
            List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(CONFIRM, id, ATTACH_KEY);
            // Persons with no attachments are left out of the map.
            if (!files.isEmpty()) {
                map.put(id, files);
            }
        }
        return map;
    }

    /**
     * 按文件名把附件挂到匹配的人员上（zip 按其中的文件名匹配），成功的附件记入 successList；再刷新人员的附件数
     */
    public void updateAttachment(List<Long> personIds, List<Map<String, Object>> attachments, List<Map<String, Object>> successList) {
        // Only the listed persons that have records can receive files.
        Map<Long, DynamicObject> persons = queryConfirmPerson(personIds);
        for (Map<String, Object> attachment : attachments) {
            String name = (String) attachment.get("name");
            // A zip is read from the temp file cache by its url, and its entry names are matched.
            // Any other file matches on its own name, and a null name never matches.
            List<String> names = name != null && name.toLowerCase().endsWith(".zip")
                ? ZipUtils.getEntryNames(() -> CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) attachment.get("url")))
                : Collections.singletonList(name);
            boolean matched = false;
            for (DynamicObject person : persons.values()) {
                if (names.stream().anyMatch(n -> matches(n, person))) {
                    // The whole attachment, a zip included, is uploaded to every matching person,
                    // so one file can reach several persons.
                    AttachmentServiceHelper.upload(CONFIRM, person.getLong("id"), ATTACH_KEY, Collections.singletonList(attachment));
                    matched = true;
                }
            }
            // It is recorded once even when several persons matched. successList is the caller's
            // list and is added to in place.
            if (matched) {
                successList.add(attachment);
            }
        }
        // Every loaded person is recounted from the attachment service, including those that got
        // nothing in this batch, so the count reflects all stored files.
        for (DynamicObject person : persons.values()) {
            person.set("attachmentnum", AttachmentServiceHelper.getAttachments(CONFIRM, person.getLong("id"), ATTACH_KEY).size());
            confirmHelper.saveOne(person);
        }
    }

    /**
     * 预览、打印用的人员信息及确认正文
     */
    public Map<Long, Map<String, Object>> queryAdjConfirmPreviewParam(List<Long> personIds) {
        Map<Long, Map<String, Object>> map = new HashMap<>(personIds.size());
        // Ids with no record are left out. feedbackstatus holds the raw status code rather than a
        // label.
        queryConfirmPerson(personIds).forEach((id, p) -> {
            Map<String, Object> param = new HashMap<>(16);
            param.put("employeename", p.getString("employee.name"));
            param.put("employeenumber", p.getString("employee.empnumber"));
            param.put("gender", p.getString("employee.gender"));
            // These fields are copied under the same key name as the record field.
            for (String key : new String[] {"company", "depempadminorg", "job", "position", "phone", "peremail", "joblevel",
                "jobgrade", "confirmtext"}) {
                param.put(key, p.getString(key));
            }
            param.put("feedbackstatus", p.getString("confirmstatus"));
            map.put(id, param);
        });
        return map;
    }

    public List<String> previewAdjConfirmPDF(List<Long> personIds) {
        // Identical to downloadAdjConfirmPDF: no printer is given, and the ids are copied into a
        // new list.
        return PrintServiceHelper.print(CONFIRM, new ArrayList<>(personIds), null, new HashMap<>(2));
    }

    public List<String> downloadAdjConfirmPDF(List<Long> personIds) {
        return PrintServiceHelper.print(CONFIRM, new ArrayList<>(personIds), null, new HashMap<>(2));
    }

    public void doPrintAdjConfirmPDF(List<Long> personIds, String printerId) {
        // Sends the records to the given printer, and the returned list is not used.
        PrintServiceHelper.print(CONFIRM, new ArrayList<>(personIds), printerId, new HashMap<>(2));
    }

    /**
     * 确认模板变量：应用于 -> (变量标识 -> 变量名称)
     */
    public Map<String, LinkedHashMap<String, String>> getVarParamMap() {
        Map<String, LinkedHashMap<String, String>> map = new HashMap<>(4);
        for (DynamicObject var : queryTplVars()) {
            // A variable whose applyscope is "a, b" is listed under both "a" and "b" after
            // trimming. A later variable with the same number replaces the name but keeps the
            // first position.
            for (String scope : var.getString("applyscope").split(",")) {
                map.computeIfAbsent(scope.trim(), k -> new LinkedHashMap<>()).put(var.getString("number"), var.getString("name"));
            }
        }
        return map;
    }

    /** 确认模板可用的变量：确认模板分组中已启用的变量配置 */
    public DynamicObject[] queryTplVars() {
        // Only enabled configurations ("1") in the confirm template group are returned.
        return new SWCDataServiceHelper("hcdm_adjvarcfg").loadDynamicObjectArray(new QFilter[] {
            new QFilter("group", "=", AdjConfirmTemplateService.GROUP_ID_ADJ_CONFIRM_TPL), new QFilter("enable", "=", "1")});
    }

    /**
     * 引用该模板且有未确认人员的申请单编号
     */
    public Set<String> queryNotConfirmByTplId(long tplId) {
        // Several unconfirmed persons on the same bill give a single bill id.
        Set<Long> billIds = new LinkedHashSet<>();
        for (DynamicObject p : confirmHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("confirmtpl", "=", tplId),
            new QFilter("confirmstatus", "=", AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode())})) {
            billIds.add(p.getLong("bizbillid"));
        }
        Set<String> billNos = new LinkedHashSet<>();
        // A second query turns the bill ids into bill numbers, which are deduplicated as well.
        for (DynamicObject bill : new SWCDataServiceHelper("hcdm_applybill").loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", billIds)})) {
            billNos.add(bill.getString("billno"));
        }
        return billNos;
    }

    public List<Long> queryConfirmPersonIds(Long tplId) {
        List<Long> ids = new ArrayList<>();
        // Returns every person on the template, whatever its status.
        for (DynamicObject p : confirmHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("confirmtpl", "=", tplId)})) {
            ids.add(p.getLong("id"));
        }
        return ids;
    }

    /** 保存申请单 */
    public void saveAdjBillData(DynamicObject bill) {
        new SWCDataServiceHelper("hcdm_applybill").saveOne(bill);
    }

    /** 申请单各确认人员改用新的确认模板 */
    public void updateAdjConfirmData(long billId, DynamicObject confirmTpl) {
        // Each person of the bill gets the template's primary key and is saved one by one.
        for (DynamicObject p : confirmHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("bizbillid", "=", billId)})) {
            p.set("confirmtpl", confirmTpl.getPkValue());
            confirmHelper.saveOne(p);
        }
    }

    /**
     * 单据的员工确认统计：总数、已确认、未确认、已放弃、待发送、已发送、线下确认
     */
    public Map<String, Integer> getEmployeeConfirmStatusNumber(Long billId) {
        Map<String, Integer> map = new HashMap<>(8);
        // All seven keys start at 0, so a category with no persons still reads 0.
        for (String key : new String[] {"total", "confirmed", "unconfirmed", "refused", "notsent", "hassent", "offlineconfirmed"}) {
            map.put(key, 0);
        }
        for (DynamicObject p : confirmHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("bizbillid", "=", billId)})) {
            String status = p.getString("confirmstatus");
            boolean offline = AdjConfirmConfirmType.OFF_LINE.getCode().equals(p.getString("confirmtype"));
            map.merge("total", 1, Integer::sum);
            // Any status other than confirmed or refused, null included, counts as unconfirmed, so
            // these three always add up to total.
            map.merge(AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(status) ? "confirmed"
                : AdjConfirmFeedbackStatus.REFUSED.getCode().equals(status) ? "refused" : "unconfirmed", 1, Integer::sum);
            // The chain adds each person to at most one of offlineconfirmed, hassent and notsent.
            // For example, an offline-confirmed person who was sent counts only as
            // offlineconfirmed, and an unsent refused person counts in none of them.
            if (offline && AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(status)) {
                map.merge("offlineconfirmed", 1, Integer::sum);
            } else if (AdjConfirmSendStatus.HAS_SENT.getCode().equals(p.getString("sendstatus"))) {
                map.merge("hassent", 1, Integer::sum);
            } else if (AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(status)) {
                map.merge("notsent", 1, Integer::sum);
            }
        }
        return map;
    }

    /**
     * 多个确认人员的通知单，按人员id
     */
    public Map<Long, Map<String, Object>> queryAdjConfirmNotify(List<Long> personIds) {
        Map<Long, Map<String, Object>> map = new LinkedHashMap<>();
        // Each id is reloaded separately through the single-person method, and a missing person
        // maps to an empty map. Entries follow list order, and a duplicate id keeps a single
        // entry.
        personIds.forEach(id -> map.put(id, queryAdjConfirmNotify(id.longValue())));
        return map;
    }
}
