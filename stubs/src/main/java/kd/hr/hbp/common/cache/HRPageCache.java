/* Stand-in for the platform: a page cache that keeps objects as JSON. */
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;


import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache pageCache;

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void put(String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }
}
