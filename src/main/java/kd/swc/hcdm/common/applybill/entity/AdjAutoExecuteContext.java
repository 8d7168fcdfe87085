/*
 * Options for one automated run of the adjustment steps. They cover which fields are queried and
 * written back, which messages are shown or ignored, and a function that can rewrite each written
 * value. Fields are set only through Builder. Defaults: showMessage true, the field sets empty,
 * updateFields and resultCalFunction null, operateName empty and the other flags false.
 */
package kd.swc.hcdm.common.applybill.entity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.swc.hcdm.common.applybill.enums.PersonAdjBizMsg;

/**
 * 自动执行定调薪步骤的上下文：写回哪些字段、是否提示、忽略哪些消息
 */
public class AdjAutoExecuteContext {

    /**
     * Defaults to false; set through Builder.setValueOnError.
     */
    private boolean setValueOnError;
    private boolean showSuccessMsg;
    /**
     * The only flag that defaults to true; it is set through Builder.showErrorMessage.
     */
    private boolean showMessage = true;
    private boolean deleteEmptyItemRow;
    /**
     * Empty by default rather than null; the builder stores whatever set it is given.
     */
    private Set<PersonAdjBizMsg> ignoreErrorMessages = Collections.emptySet();
    /**
     * Starts null, unlike the other sets; getUpdateFields explains what null means.
     */
    private Set<String> updateFields;
    private Set<String> userFilledFields = Collections.emptySet();
    private String changeSourceField;
    private String triggerField;
    private String operateName = "";

    /**
     * Empty by default; getQueryFields explains what empty means.
     */
    private Set<String> queryFields = Collections.emptySet();
    /**
     * Null unless the builder sets one.
     */
    private Function<Map<String, Object>, Object> resultCalFunction;

    /** 查询的明细字段，空时查询全部字段 */
    public Set<String> getQueryFields() {
        return queryFields;
    }

    /**
     * Fixed at true with no backing field; no builder option changes it.
     */
    public boolean isSetValueByMap() {
        return true;
    }

    /** 回写时改写新值的函数：参数 field、oldValue、newValue、row */
    public Function<Map<String, Object>, Object> getResultCalFunction() {
        return resultCalFunction;
    }

    /**
     * Fixed at false with no backing field.
     */
    public boolean isModifyAmountByCurrencyPrecisionBeforeCalc() {
        return false;
    }

    public boolean isSetValueOnError() {
        return setValueOnError;
    }

    public boolean isShowSuccessMsg() {
        return showSuccessMsg;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public boolean isDeleteEmptyItemRow() {
        return deleteEmptyItemRow;
    }

    public Set<PersonAdjBizMsg> getIgnoreErrorMessages() {
        return ignoreErrorMessages;
    }

    /** 写回的字段，null 时写回结果中的全部字段 */
    public Set<String> getUpdateFields() {
        return updateFields;
    }

    public Set<String> getUserFilledFields() {
        return userFilledFields;
    }

    public String getChangeSourceField() {
        return changeSourceField;
    }

    public String getTriggerField() {
        return triggerField;
    }

    public String getOperateName() {
        return operateName;
    }

    public static class Builder {
        /**
         * Every setter writes into this single instance, and build returns that same object.
         * Calling a setter after build therefore changes a context that has already been handed
         * out.
         */
        private final AdjAutoExecuteContext ctx = new AdjAutoExecuteContext();

        public Builder setValueOnError(boolean v) {
            ctx.setValueOnError = v;
            return this;
        }

        public Builder showSuccessMessage(boolean v) {
            ctx.showSuccessMsg = v;
            return this;
        }

        public Builder showErrorMessage(boolean v) {
            ctx.showMessage = v;
            return this;
        }

        public Builder deleteEmptyItemRow(boolean v) {
            ctx.deleteEmptyItemRow = v;
            return this;
        }

        /**
         * The given set is stored by reference; passing null replaces the empty default with null.
         */
        public Builder ignoreErrorMessages(Set<PersonAdjBizMsg> v) {
            ctx.ignoreErrorMessages = v;
            return this;
        }

        /**
         * Leaving this unset keeps the null default.
         */
        public Builder updateFields(Set<String> v) {
            ctx.updateFields = v;
            return this;
        }

        public Builder userFilledFields(Set<String> v) {
            ctx.userFilledFields = v;
            return this;
        }

        public Builder changeSourceField(String v) {
            ctx.changeSourceField = v;
            return this;
        }

        public Builder triggerField(String v) {
            ctx.triggerField = v;
            return this;
        }

        public Builder operateName(String v) {
            ctx.operateName = v;
            return this;
        }

        /**
         * Leaving this unset or passing an empty set keeps the empty default.
         */
        public Builder queryFields(Set<String> v) {
            ctx.queryFields = v;
            return this;
        }

        public Builder resultCalFunction(Function<Map<String, Object>, Object> v) {
            ctx.resultCalFunction = v;
            return this;
        }

        public AdjAutoExecuteContext build() {
            return ctx;
        }
    }
}
