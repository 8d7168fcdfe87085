/* Stand-in for the platform: the attachment panel of a form; what it is bound to is recorded. */
package kd.bos.form.control;

import java.util.List;

public class AttachmentPanel extends Control {
    @SuppressWarnings("unchecked")
    public void bindData(List<?> attachments) {
        state("data", attachments);
        rows.clear();
        rows.addAll((List<java.util.Map<String, Object>>) attachments);
    }

    private final java.util.List<kd.bos.form.control.events.UploadListener> listeners = new java.util.ArrayList<>();
    private final java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
    private final java.util.Map<String, Object> customProperties = new java.util.HashMap<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        listeners.add(listener);
    }

    /** The files in the panel: those bound and those the user uploaded. */
    public java.util.List<java.util.Map<String, Object>> getAttachmentData() {
        return new java.util.ArrayList<>(rows);
    }

    public void remove(java.util.Map<String, Object> row) {
        rows.removeIf(r -> r.get("uid").equals(row.get("uid")));
        state("data", new java.util.ArrayList<>(rows));
    }

    public java.util.Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    /** The user uploads files: upload, the files join the panel, afterUpload. */
    @SafeVarargs
    public final void upload(java.util.Map<String, Object>... files) {
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, files);
        listeners.forEach(l -> l.upload(e));
        rows.addAll(java.util.Arrays.asList(files));
        state("data", new java.util.ArrayList<>(rows));
        listeners.forEach(l -> l.afterUpload(e));
    }

    /** The user removes files from the panel. */
    @SafeVarargs
    public final void removeByUser(java.util.Map<String, Object>... files) {
        java.util.Arrays.asList(files).forEach(this::remove);
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, files);
        listeners.forEach(l -> l.afterRemove(e));
    }
}
