/* Stand-in for the platform: data states of historised base data. */
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {
    /** Valid states: effective ("1") and to be effective ("2"). */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
