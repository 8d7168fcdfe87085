package kd.swc.hcdm.common.applybill.entity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;

/**
 * 定调薪明细自动处理的上下文：查询字段、回写字段、消息显示方式等
 */
public class AdjAutoExecuteContext {
    private Set<String> queryFields;
    private Set<String> updateFields;
    private Set<String> userFilledFields;
    private Set<PersonAdjBizMsg> ignoreErrorMessages = Collections.emptySet();
    private boolean setValueOnError;
    private boolean showErrorMessage = true;
    private boolean showSuccessMessage = true;
    private boolean deleteEmptyItemRow;
    private boolean setValueByMap = true;
    private String operateName;
    private String triggerField;
    private String changeSourceField;
    private Function<Map<String, Object>, Object> resultCalFunction;

    public Set<String> getQueryFields() {
        return queryFields;
    }

    public Set<String> getUpdateFields() {
        return updateFields;
    }

    public Set<String> getUserFilledFields() {
        return userFilledFields;
    }

    public Set<PersonAdjBizMsg> getIgnoreErrorMessages() {
        return ignoreErrorMessages;
    }

    public boolean isSetValueOnError() {
        return setValueOnError;
    }

    public boolean isShowMessage() {
        return showErrorMessage;
    }

    public boolean isShowSuccessMsg() {
        return showSuccessMessage;
    }

    public boolean isDeleteEmptyItemRow() {
        return deleteEmptyItemRow;
    }

    public boolean isSetValueByMap() {
        return setValueByMap;
    }

    public boolean isModifyAmountByCurrencyPrecisionBeforeCalc() {
        return false;
    }

    public String getOperateName() {
        return operateName;
    }

    public String getTriggerField() {
        return triggerField;
    }

    public String getChangeSourceField() {
        return changeSourceField;
    }

    public Function<Map<String, Object>, Object> getResultCalFunction() {
        return resultCalFunction;
    }

    /**
     * 上下文构造器
     */
    public static class Builder {
        private final AdjAutoExecuteContext ctx = new AdjAutoExecuteContext();

        public Builder queryFields(Set<String> fields) {
            ctx.queryFields = fields;
            return this;
        }

        public Builder updateFields(Set<String> fields) {
            ctx.updateFields = fields;
            return this;
        }

        public Builder userFilledFields(Set<String> fields) {
            ctx.userFilledFields = fields;
            return this;
        }

        public Builder ignoreErrorMessages(Set<PersonAdjBizMsg> messages) {
            ctx.ignoreErrorMessages = messages;
            return this;
        }

        public Builder setValueOnError(boolean value) {
            ctx.setValueOnError = value;
            return this;
        }

        public Builder showErrorMessage(boolean value) {
            ctx.showErrorMessage = value;
            return this;
        }

        public Builder showSuccessMessage(boolean value) {
            ctx.showSuccessMessage = value;
            return this;
        }

        public Builder deleteEmptyItemRow(boolean value) {
            ctx.deleteEmptyItemRow = value;
            return this;
        }

        public Builder operateName(String name) {
            ctx.operateName = name;
            return this;
        }

        public Builder triggerField(String field) {
            ctx.triggerField = field;
            return this;
        }

        public Builder changeSourceField(String field) {
            ctx.changeSourceField = field;
            return this;
        }

        public Builder resultCalFunction(Function<Map<String, Object>, Object> function) {
            ctx.resultCalFunction = function;
            return this;
        }

        public AdjAutoExecuteContext build() {
            return ctx;
        }
    }
}
