/*
 * Applies a confirmation-letter operation to each confirmation person after the transaction and
 * saves every changed record through one helper. Template edits first load the template named by
 * the tplId option; if none exists, the run ends before any person is touched. Each person then
 * gets that template, and when isUpdate is set, unconfirmed persons also get fresh text from fill.
 * Revoke and send skip persons based on their send and confirm statuses. fill resolves the
 * template variables from preview parameters and configured fields, then substitutes the {number}
 * placeholders.
 */
package kd.swc.hcdm.opplugin.adjapprbill;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪确认人员操作：改用模板（isUpdate 时未确认人员的正文随模板更新）、撤回、发送与重新发送确认函
 */
public class AdjConfirmPersonOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjconfirm");
        DynamicObject tpl = null;
        if ("donothing_edittpl".equals(opKey) || "donothing_batchedittpl".equals(opKey)) {
            // A missing or non-numeric tplId becomes 0 through NumberUtils.toLong before the load.
            tpl = new SWCDataServiceHelper("hcdm_adjconfirmtpl").loadSingle(NumberUtils.toLong(getOption().getVariableValue("tplId", "0")));
            // Without a template, nothing is saved for any person, including in batch edits.
            if (tpl == null) {
                return;
            }
        }
        for (DynamicObject person : e.getDataEntities()) {
            // Both flags are read once per person before the switch, from the values stored before
            // this operation changes anything.
            boolean notConfirmed = AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(person.getString("confirmstatus"));
            boolean sent = AdjConfirmSendStatus.HAS_SENT.getCode().equals(person.getString("sendstatus"));
            switch (opKey) {
                case "donothing_edittpl":
                case "donothing_batchedittpl":
                    person.set("confirmtpl", tpl);
                    // 更新内容：未确认人员的确认正文按模板重新生成，变量取人员信息及变量配置的取值来源
                    if (notConfirmed && "true".equals(getOption().getVariableValue("isUpdate", "false"))) {
                        // Passes the template content, not the old text, so earlier edits to
                        // confirmtext are replaced.
                        person.set("confirmtext", fill(tpl.getString("content"), person));
                    }
                    break;
                case "donothing_revoke":
                    // 只撤回已发送且未确认的人员，撤回后链接失效
                    if (!sent || !notConfirmed) {
                        continue;
                    }
                    person.set("sendstatus", AdjConfirmSendStatus.NOT_SENT.getCode());
                    person.set("expirytime", new Date());
                    break;
                case "donothing_sendconfirm":
                case "donothing_repeatsend":
                    // Send and resend share one path. Confirmed persons are skipped, while unsent
                    // and already-sent unconfirmed persons are both sent the letter.
                    if (!notConfirmed) {
                        continue;
                    }
                    // The title is the template name and the body is the stored confirmtext, so
                    // the text must already be filled. Entity number and id tie the message back
                    // to this record.
                    MessageInfo letter = new MessageInfo();
                    letter.setTitle(person.getString("confirmtpl.name"));
                    letter.setContent(person.getString("confirmtext"));
                    letter.setEntityNumber("hcdm_decadjconfirm");
                    letter.setBizDataId(person.getLong("id"));
                    MessageCenterServiceHelper.sendMessage(letter);
                    person.set("sendstatus", AdjConfirmSendStatus.HAS_SENT.getCode());
                    // Clearing expirytime undoes the timestamp left by an earlier revoke.
                    person.set("expirytime", null);
                    break;
                default:
                    // Unknown keys continue past the save, like skipped persons, so only records
                    // changed above are written.
                    continue;
            }
            helper.saveOne(person);
        }
    }

    /**
     * Starts from this person's preview parameters and overlays the values read from configured
     * sources, keyed by variable number. It then replaces each {number} in content with its
     * non-null value. For example, content "Salary {amt}" with amt=8000 becomes "Salary 8000".
     */
    private static String fill(String content, DynamicObject person) {
        String text = content == null ? "" : content;
        long personId = person.getLong("id");
        AdjApprovalApplicationService service = new AdjApprovalApplicationService();
        // The result is copied into a new HashMap, so later puts do not touch the service's map.
        // If the service returns no entry for this person, the copy throws NullPointerException.
        Map<String, Object> param = new HashMap<>(service.queryAdjConfirmPreviewParam(Collections.singletonList(personId)).get(personId));
        // 取数配置取值的变量：取数来源及取数字段；数据表取值的变量：实体及实体字段
        Map<Long, String[]> places = new HashMap<>(16);
        // Only enabled fetch configurations count. If two rows configure the same variable id, the
        // row read last wins.
        for (DynamicObject cfg : new SWCDataServiceHelper("hcdm_decadjfetchcfg").loadDynamicObjectArray(new QFilter[] {new QFilter("enable", "=", "1")})) {
            for (DynamicObject row : cfg.getDynamicObjectCollection("fetchfieldentry")) {
                places.put(row.getLong("adjvarcfg.id"), new String[] {cfg.getString("fetchsource.number"), row.getString("fetchfield")});
            }
        }
        for (DynamicObject var : service.queryTplVars()) {
            // A gettype of "1" looks the source up by variable id among the fetch configurations.
            // Any other value uses the variable's own entity and field.
            String[] place = "1".equals(var.getString("gettype")) ? places.get(var.getLong("id")) : new String[] {var.getString("entity"), var.getString("entityfield")};
            // Variables without a source entity are skipped and keep any preview value they
            // already have.
            if (place == null || StringUtils.isEmpty(place[0])) {
                continue;
            }
            // 来源为确认人员时取人员本身，否则取该申请单中该员工的数据（如调薪明细）
            DynamicObject from = "hcdm_decadjconfirm".equals(place[0]) ? person : new SWCDataServiceHelper(place[0]).queryOne(new QFilter[] {
                new QFilter("applybill", "=", person.getLong("bizbillid")), new QFilter("employee", "=", person.getLong("employee.id"))});
            // A configured value overrides the preview value of the same number only when the
            // source row exists and the field is non-null.
            if (from != null && from.get(place[1]) != null) {
                param.put(var.getString("number"), from.get(place[1]));
            }
        }
        for (Map.Entry<String, Object> var : param.entrySet()) {
            if (var.getValue() != null) {
                // Replacement is literal and covers every occurrence. Placeholders with no value
                // stay in the text as written.
                text = text.replace("{" + var.getKey() + "}", String.valueOf(var.getValue()));
            }
        }
        return text;
    }
}
