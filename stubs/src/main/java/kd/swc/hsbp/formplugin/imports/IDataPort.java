/* Stand-in for the platform: an entry-grid import plug-in. openImportWindow opens the import start page
 * (swc_importstart) for the plug-in's page; closing it calls back "ImportStartCloseCallBack". EntryImport runs the
 * template download and the upload through the plug-in's events. */
package kd.swc.hsbp.formplugin.imports;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public interface IDataPort {
    static void openImportWindow(IFormView view, IDataPort port, String caption) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("swc_importstart");
        p.setCaption(caption);
        p.setCustomParam("dataport_pageid", view.getPageId());
        p.setCustomParam("dataport_class", port.getClass().getName());
        p.setCloseCallBack(new CloseCallBack(port, "ImportStartCloseCallBack"));
        view.showForm(p);
    }

    default void onGetImportConfig(OnGetImportConfigEvent evt) {
    }

    default void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
    }

    default void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
    }

    default void onValidateTemplate(DataImportEvent evt) {
    }

    default void beforeImport(DataImportEvent evt) {
    }

    default void dataImport(DataImportEvent evt) {
    }

    default void afterImport(DataImportEvent evt) {
    }
}
