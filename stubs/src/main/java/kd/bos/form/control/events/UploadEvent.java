/* Stand-in for the platform: files uploaded into or removed from an attachment panel (maps with uid, name, url, size ...). */
package kd.bos.form.control.events;

import java.util.EventObject;


public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
