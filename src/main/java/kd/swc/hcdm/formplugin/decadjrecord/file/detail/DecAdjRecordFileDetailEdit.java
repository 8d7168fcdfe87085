/*
 * Edit-form plugin that takes all its behaviour from SWCDataBaseEdit; it registers as an F7
 * selection listener, but its beforeF7Select handler leaves the event unchanged.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.detail;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public final class DecAdjRecordFileDetailEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

}
