/* 定调薪确认模板的显示选项（buttonselect）与通知单按钮的对应 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

import java.util.ArrayList;
import java.util.List;


/**
 * The code is the stored option value, and the key is the identifier of the matching notification
 * button.
 */
public enum AdjConfirmTplShow {
    CONFIRM("1", "confirm"), REFUSE("2", "refuse");

    private final String code;
    private final String key;

    AdjConfirmTplShow(String code, String key) {
        this.code = code;
        this.key = key;
    }

    /**
     * 显示选项编码转为按钮标识，未知编码忽略
     */
    public static List<String> getKeysByCode(List<String> codes) {
        // Sized for one key per code, but there can be fewer, since unknown codes add nothing.
        List<String> keys = new ArrayList<>(codes.size());
        for (String code : codes) {
            for (AdjConfirmTplShow show : values()) {
                // Each code is trimmed first. For example, ["1", " 2", "9"] gives ["confirm",
                // "refuse"], and duplicate codes give duplicate keys.
                if (show.code.equals(code.trim())) {
                    keys.add(show.key);
                }
            }
        }
        return keys;
    }
}
