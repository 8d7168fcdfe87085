/* Stand-in for the platform: an attachment panel: its rows, custom properties, and the user's upload and remove, which call the listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();
    private final Map<String, Object> customProperties = new HashMap<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }

    public void bindData(List<Map<String, Object>> rows) {
        data.clear();
        data.addAll(rows);
    }

    public void remove(Map<String, Object> row) {
        data.removeIf(r -> r.get("uid").equals(row.get("uid")));
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    /** The user uploads files: upload, the files join the panel, afterUpload. */
    @SafeVarargs
    public final void upload(Map<String, Object>... files) {
        UploadEvent e = new UploadEvent(this, files);
        listeners.forEach(l -> l.upload(e));
        data.addAll(Arrays.asList(files));
        listeners.forEach(l -> l.afterUpload(e));
    }

    /** The user removes files from the panel. */
    @SafeVarargs
    public final void removeByUser(Map<String, Object>... files) {
        Arrays.asList(files).forEach(this::remove);
        UploadEvent e = new UploadEvent(this, files);
        listeners.forEach(l -> l.afterRemove(e));
    }
}
