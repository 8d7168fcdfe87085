/* Stand-in for the platform: the page cache of a form, holding objects as JSON. */
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class SWCPageCache {
    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        return text == null ? null : type == String.class ? (T) text : JSON.parseObject(text, type);
    }
}
