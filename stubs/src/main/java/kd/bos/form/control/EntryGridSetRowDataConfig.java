/* Stand-in for the platform: how an entry grid takes rows the user writes. */
package kd.bos.form.control;


public class EntryGridSetRowDataConfig {
    private boolean addRowDisabled;

    public boolean isAddRowDisabled() {
        return addRowDisabled;
    }

    public void setAddRowDisabled(boolean addRowDisabled) {
        this.addRowDisabled = addRowDisabled;
    }
}
