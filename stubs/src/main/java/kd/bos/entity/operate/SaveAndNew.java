/* Stand-in for the platform: the save-and-new operation, which reports the operation it wraps. */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    public SaveAndNew(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }

    public String getOriOperateKey() {
        return getOperateKey();
    }
}
