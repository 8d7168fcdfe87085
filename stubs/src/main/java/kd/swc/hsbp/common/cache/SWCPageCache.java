/* Stand-in for the platform: the page cache of a view, holding values as JSON. */
package kd.swc.hsbp.common.cache;


/* Stand-in for the platform: typed values in a form's page cache, kept as JSON. */
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class SWCPageCache {
    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public <T> T get(String key, Class<T> type) {
        String json = view.getPageCache().get(key);
        return json == null ? null : JSON.parseObject(json, type);
        String v = view.getPageCache().get(key);
        return v == null ? null : JSON.parseObject(v, type);
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, value == null ? null : JSON.toJSONString(value));
    }

    public void remove(String key) {
        view.getPageCache().remove(key);
    }
}
