/* Stand-in for the platform: uploaded files kept in memory by url. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * The timeout is ignored, so files never expire, unlike the platform's cache.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + files.size() + "/" + name;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
