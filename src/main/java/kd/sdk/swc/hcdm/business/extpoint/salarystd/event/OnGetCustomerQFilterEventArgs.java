/*
 * Event object that passes property configurations and a scene to an extension plugin and gathers
 * the filters the plugin adds. The caller sets the configuration list and the scene. The plugin
 * reads them and puts filter lists into the map from getCustomerQFilter, keyed by configuration
 * id. The caller then reads that same map back.
 */
package kd.sdk.swc.hcdm.business.extpoint.salarystd.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropConfigEntity;

/**
 * 取对照属性取值过滤条件的事件：属性配置、场景（beforeF7Select、downloadTemplate、importValidate），
 * 扩展插件按属性配置 id 放入过滤条件
 */
public class OnGetCustomerQFilterEventArgs extends EventObject {
    private List<ContrastPropConfigEntity> propCfgList = new ArrayList<>();
    private String scene;
    /**
     * This field is final and created once with no setter, so plugins must add to the returned map
     * rather than replace it.
     */
    private final Map<Long, List<QFilter>> customerQFilter = new HashMap<>();

    public OnGetCustomerQFilterEventArgs(Object source) {
        super(source);
    }

    public List<ContrastPropConfigEntity> getPropCfgList() {
        return propCfgList;
    }

    public void setPropCfgList(List<ContrastPropConfigEntity> propCfgList) {
        this.propCfgList = propCfgList;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public Map<Long, List<QFilter>> getCustomerQFilter() {
        return customerQFilter;
    }
}
