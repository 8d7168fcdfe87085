/* 定调薪确认页面的公共方法：人员参数、PC/H5 表单选择、密码规则、模板变量插入、默认打印机 */
package kd.swc.hcdm.business.domain.adjapprbill.adjconfirm;

import java.util.regex.Pattern;


import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AdjConfirmHelper {

    private static final String MOBILE = "Mobile";

    private AdjConfirmHelper() {
    }

    /**
     * 从页面参数取定调薪确认人员id：adjConfirmPersonId，没有时取 pkId
     */
    public static Long getAdjConfirmPersonIdFromParam(FormShowParameter showParameter) {
        Object id = showParameter.getCustomParam("adjConfirmPersonId");
        // An empty string counts as missing, so adjConfirmPersonId set to an empty string with
        // pkId 123 gives 123.
        if (id == null || String.valueOf(id).isEmpty()) {
            id = showParameter.getCustomParam("pkId");
        }
        // A non-numeric value makes Long.valueOf throw NumberFormatException; no value in either
        // parameter gives null.
        return id == null || String.valueOf(id).isEmpty() ? null : Long.valueOf(String.valueOf(id));
    }

    /**
     * 移动端之外的来源都按PC处理
     */
    public static boolean isPcSource(String source) {
        // The comparison ignores case, and a null source is treated as PC.
        return !MOBILE.equalsIgnoreCase(source);
    }

    public static String formShowFormIdBySource(String source, String pcFormId, String h5FormId) {
        return isPcSource(source) ? pcFormId : h5FormId;
    }

    /**
     * 密码长度8~20个字符，包含大写字母、小写字母、数字、特殊字符中的至少3种
     */
    public static boolean checkPassword(String password) {
        if (password == null || password.length() < 8 || password.length() > 20) {
            return false;
        }
        int kinds = 0;
        // Pattern.matches must match the whole string, hence the .* around each class; the last
        // class counts any character outside ASCII letters and digits, spaces included. E.g.
        // abcdEFGH has two kinds and fails, abcdEF12 has three and passes.
        for (String regex : new String[] {".*[A-Z].*", ".*[a-z].*", ".*[0-9].*", ".*[^A-Za-z0-9].*"}) {
            if (Pattern.matches(regex, password)) {
                kinds++;
            }
        }
        return kinds >= 3;
    }

    /**
     * 在富文本编辑器内容末尾插入变量 {caption}
     */
    public static void setArgToContent(IFormView view, String caption, String editorKey) {
        RichTextEditor editor = view.getControl(editorKey);
        String text = editor.getText();
        // The variable always goes after the current text, not at the cursor; null text is treated
        // as empty.
        editor.setText((text == null ? "" : text) + "{" + caption + "}");
    }

    /**
     * 当前用户的默认云打印机，未设置时为 null
     */
    public static Long getDefaultPrinter() {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and(new QFilter("isdefault", "=", "1"));
        DynamicObject[] printers = BusinessDataServiceHelper.load("bos_cloudprinter", "id", new QFilter[] {filter});
        // If several printers are marked default for the user, the first one that load returns is
        // used.
        return printers.length == 0 ? null : printers[0].getLong("id");
    }
}
