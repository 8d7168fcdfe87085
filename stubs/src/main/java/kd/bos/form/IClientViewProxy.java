/* Stand-in for the platform: what a plug-in sends to the browser client and reads of its grids. */
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);

    AbstractGrid.GridState getEntryState(String key);
}
