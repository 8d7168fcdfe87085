/* Stand-in for the platform: the list operation that opens a bill (Modify); the bill form may be redirected. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class Modify extends FormOperate {
    public Modify(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }
}
