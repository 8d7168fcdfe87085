/* Stand-in for the platform: entry grid helpers: locking cells through the client view proxy. */
package kd.swc.hsbp.common.util;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {
    /** Locks (or unlocks) the columns in the rows given; the rows replace those given before for the same columns. */
    public static void lockCell(IClientViewProxy proxy, String entryKey, int[] rows, String[] cols, boolean lock) {
        proxy.invokeControlMethod(entryKey, "setCellLock", rows, cols, lock);
    }
}
