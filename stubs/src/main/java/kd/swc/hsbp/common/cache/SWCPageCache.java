/* Stand-in for the platform: a view's page cache that keeps objects as JSON. */
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;


import kd.bos.form.IFormView;

public class SWCPageCache {
    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public Object get(String key, Class<?> type) {
        String json = view.getPageCache().get(key);
        return json == null || type == String.class ? json : JSON.parseObject(json, type);
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
    }
}
