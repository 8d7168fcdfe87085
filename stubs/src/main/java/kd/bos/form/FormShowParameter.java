/* Stand-in for the platform: what a form is opened with: its id, status, custom parameters and close callback. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private static final java.util.concurrent.atomic.AtomicLong PAGE_SEQ = new java.util.concurrent.atomic.AtomicLong();
    /** A page id is given when the parameter is made, so a form's page cache can be reached before it opens. */
    private String pageId = "page" + PAGE_SEQ.incrementAndGet();
    private String parentPageId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** Custom parameters travel serialised to the page: a collection arrives as a list. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value instanceof java.util.Collection && !(value instanceof java.util.List)
            ? new java.util.ArrayList<>((java.util.Collection<?>) value) : value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    private OpenStyle openStyle = new OpenStyle();
    private String parentFormId;
    private String checkRightAppId;
    private String appId;
    private boolean hasRight;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    private final FormConfig formConfig = new FormConfig();

    /** The form's configuration: the plug-ins named by its metadata, with those added here. */
    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void addCustPlugin(String className) {
        formConfig.getPlugins().add(new kd.bos.entity.plugin.Plugin(className));
    }

    /** The form's name, from its metadata. */
    public String getFormName() {
        return kd.bos.standin.Meta.raw(getFormId()).getString("name");
    }

    private boolean showTitle = true;

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public String getServiceAppId() {
        return getAppId() == null ? "hcdm" : getAppId();
    }

    private boolean showFullScreen;

    public void setShowFullScreen(boolean showFullScreen) {
        this.showFullScreen = showFullScreen;
    }

    public boolean isShowFullScreen() {
        return showFullScreen;
    }
}
