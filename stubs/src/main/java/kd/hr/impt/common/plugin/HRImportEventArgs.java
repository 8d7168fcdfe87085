/* Stand-in for the platform: what every HR import event carries: the import's context and its custom parameters, shared by all plug-ins. */
package kd.hr.impt.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.common.dto.ImptPluginContext;

public class HRImportEventArgs {
    private ImptPluginContext context;
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();

    public ImptPluginContext getContext() {
        return context;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    /** Binds the event to its import (the stand-in's runner calls it). */
    public <T extends HRImportEventArgs> T of(ImptPluginContext context, ConcurrentHashMap<String, Object> customParams) {
        this.context = context;
        this.customParams = customParams;
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }
}
