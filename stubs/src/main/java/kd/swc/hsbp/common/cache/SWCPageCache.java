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
