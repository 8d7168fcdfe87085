package kd.swc.hcdm.business.domain.salarystandard.validator.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 一个校验项的结果：是否通过、错误级别与错误信息
 */
public class ValidateResult {
    private final boolean success;
    private final ErrorLevel level;
    private final List<String> errorList;

    public ValidateResult(boolean success, ErrorLevel level, List<String> errorList) {
        this.success = success;
        this.level = level;
        this.errorList = errorList == null ? new ArrayList<>() : errorList;
    }

    /** Successful unless it failed or holds messages. */
    public boolean isSuccess() {
        return success && errorList.isEmpty();
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    /** A result of the level, successful until a message is added. */
    public ValidateResult(ErrorLevel level) {
        this(true, level, null);
    }

    public void addErrorMsg(String msg) {
        errorList.add(msg);
    }
}
