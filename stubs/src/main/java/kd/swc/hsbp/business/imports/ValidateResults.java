/* Stand-in for the platform: the result of an import check: its level, whether it failed and its messages. */
package kd.swc.hsbp.business.imports;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResults {
    private final ErrorLevel level;
    private boolean success = true;
    private final List<Object> errorList = new ArrayList<>();

    public ValidateResults(ErrorLevel level) {
        this.level = level;
    }

    public void failed() {
        success = false;
    }

    public void failed(String msg) {
        success = false;
        errorList.add(msg);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getErrorList() {
        return errorList;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
