/* Stand-in for the platform: the rows written into the template, which the import plug-in may set. */
package kd.swc.hsbp.formplugin.imports.event;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforeWriteTemplateEvent {
    private DynamicObjectCollection dynamicObjectCollection;

    public DynamicObjectCollection getDynamicObjectCollection() {
        return dynamicObjectCollection;
    }

    public void setDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        this.dynamicObjectCollection = dynamicObjectCollection;
    }
}
