/* 校验结果：是否通过及错误信息 */
package kd.swc.hcdm.business.domain.salarystandard.validator.bean;

import java.util.ArrayList;
import java.util.List;


public class ValidateResult {
    private final List<String> errorList = new ArrayList<>();

    public boolean isSuccess() {
        return errorList.isEmpty();
    }

    public List<String> getErrorList() {
        return errorList;
    }

    public void addErrorMsg(String msg) {
        errorList.add(msg);
    }
}
