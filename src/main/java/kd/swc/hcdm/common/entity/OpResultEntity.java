/*
 * Collects error messages for one operation. It counts as successful only while no message has
 * been added.
 */
package kd.swc.hcdm.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作结果：收集的错误信息
 */
public class OpResultEntity {
    private final List<String> errorMessages = new ArrayList<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        // Returns the live list, so anything a caller adds here also makes isSuccess false.
        return errorMessages;
    }

    public boolean isSuccess() {
        return errorMessages.isEmpty();
    }
}
